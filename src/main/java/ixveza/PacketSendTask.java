/*
 * Defers sending one ProtocolLib packet to one player through the TrackingState owner's protocol
 * manager.
 */
package ixveza;

import com.comphenix.protocol.events.PacketContainer;

import java.lang.reflect.InvocationTargetException;

import org.bukkit.entity.Player;

class PacketSendTask implements Runnable {

    final TrackingState owner;
    private final Player player;
    private final PacketContainer packet;

    PacketSendTask(TrackingState owner, Player player, PacketContainer packet) {
        this.owner = owner;
        this.player = player;
        this.packet = packet;
    }

    @Override
    public void run() {
        try {
            // InvocationTargetException is checked and run cannot declare it, so it is rethrown
            // inside a RuntimeException carrying errorMessage.
            TrackingState.getProtocolManager(owner).sendServerPacket(player, packet);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(errorMessage, e);
        }
    }

    /**
     * Computed once at class load by XOR-ing each character of the source string with 81 combined
     * with a key chosen by index mod 7, then interned.
     */
    private static final String errorMessage;

    static {
        char[] c = "".toCharArray();

        int l = c.length;

        for (int i = 0; i < l; i++) {
            int x;
            switch (i % 7) {
                case 0:
                    x = 80;
                    break;
                case 1:
                    x = 3;
                    break;
                case 2:
                    x = 102;
                    break;
                case 3:
                    x = 21;
                    break;
                case 4:
                    x = 120;
                    break;
                case 5:
                    x = 124;
                    break;
                default:
                    x = 70;
                    break;
            }
            c[i] = (char) (c[i] ^ (81 ^ x));
        }
        errorMessage = new String(c).intern();
    }
}
