/*
 * Sends one prepared packet to one player through the protocol manager obtained from
 * SendFilter.getProtocolManager, wrapped as a Runnable so the send can be scheduled and run later.
 * A checked InvocationTargetException from the send is rethrown as an unchecked RuntimeException,
 * carrying a message computed once at class load and the original exception as cause.
 */
package ixveza;

import com.comphenix.protocol.events.PacketContainer;

import java.lang.reflect.InvocationTargetException;

import org.bukkit.entity.Player;

class PacketSendTask3 implements Runnable {
    final SendFilter owner;
    private final Player player;
    private final PacketContainer packet;

    PacketSendTask3(SendFilter packetFilter, Player player, PacketContainer packet) {
        this.owner = packetFilter;
        this.player = player;
        this.packet = packet;
    }

    @Override
    public void run() {
        try {
            SendFilter.getProtocolManager(this.owner).sendServerPacket(this.player, this.packet);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(errorMessage, e);
        }
    }
    private static final String errorMessage = decodeMessage();

    // Decodes the obfuscated string constant.
    private static String decodeMessage() {
        // The message is built by XOR-ing each character with 9 combined with a value picked by
        // its index modulo 7, then interning it; a zero-length input yields null.
        char[] chars = "".toCharArray();
        int length = chars.length;
        if (length == 0) return null;
        int i = 0;
        int key = 9;
        do {
            int mask;
            switch (i % 7) {
                case 0 -> mask = 76;
                case 1 -> mask = 77;
                case 2 -> mask = 109;
                case 3 -> mask = 94;
                case 4 -> mask = 121;
                case 5 -> mask = 112;
                default -> mask = 125;
            }

            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        } while (i < length);
        return new String(chars).intern();
    }
}
