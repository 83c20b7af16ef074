package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.bukkit.entity.Player;

class TransactionSender implements Runnable {
    final TransactionModule context;

    TransactionSender(final TransactionModule t) {
        this.context = t;
    }

    @Override
    public void run() {
        final boolean isLag = Velocity.isActive();
        final Iterator iterator = context.core.players.iterator();
        // Without the flag the first player is taken before hasNext is checked
        boolean checkNext = isLag;

        while (!checkNext || iterator.hasNext()) {
            checkNext = true;
            final Player player = (Player) iterator.next();
            final PlayerData data = PlayerData.getData(player);
            ++data.blockCount;

            if (!isLag || data.blockCount >= 99) {
                data.blockCount = 0;
            }

            final PacketType ptt = PacketType.Play.Server.TRANSACTION;
            final PacketContainer tr = new PacketContainer(ptt);
            tr.getShorts().write(0, (short) (data.blockCount + context.delay));
            tr.getIntegers().write(0, 0);
            tr.getBooleans().write(0, false);

            try {
                context.protocolManager.sendServerPacket(player, tr);
                data.clickTimes[data.blockCount] = System.currentTimeMillis();
            }
            catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
}
