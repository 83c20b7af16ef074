/*
 * Runnable that sends a server transaction packet to each player in the module's player
 * collection, with an action number taken from a per-player counter. It records the send time in
 * that player's clickTimes slot for the counter. The counter steps by one each run, wrapping to 0
 * at 99, and is reset every time when Velocity is not active.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.bukkit.entity.Player;

class TransactionSender implements Runnable {
    final TransactionModule context;

    TransactionSender(final TransactionModule module) {
        this.context = module;
    }

    @Override
    public void run() {
        final boolean active = Velocity.isActive();
        final Iterator iterator = context.core.players.iterator();
        // Without the flag the first player is taken before hasNext is checked
        boolean checkNext = active;

        while (!checkNext || iterator.hasNext()) {
            checkNext = true;
            final Player player = (Player) iterator.next();
            final PlayerData data = PlayerData.getData(player);
            ++data.blockCount;

            // Example: a counter at 98 becomes 99 and is reset to 0, so with Velocity active it
            // cycles through 0 to 98.
            if (!active || data.blockCount >= 99) {
                data.blockCount = 0;
            }

            final PacketType type = PacketType.Play.Server.TRANSACTION;
            final PacketContainer packet = new PacketContainer(type);
            // The action number is the counter offset by context.delay; the short cast wraps
            // values above 32767.
            packet.getShorts().write(0, (short) (data.blockCount + context.delay));
            packet.getIntegers().write(0, 0);
            packet.getBooleans().write(0, false);

            try {
                context.protocolManager.sendServerPacket(player, packet);
                // The time is stored only after a send that did not throw, in the slot matching
                // the counter used in the packet.
                data.clickTimes[data.blockCount] = System.currentTimeMillis();
            }
            catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
}
