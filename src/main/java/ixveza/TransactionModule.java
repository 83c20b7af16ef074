package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * PingSpoof. TransactionSender sends each player a TRANSACTION every second and keeps its send time
 * (PlayerData.clickTimes, by its action number less delay). The client's answer gives the round trip
 * of the transaction; a keep-alive ping (PingModule) more than LAG above it means the keep-alive
 * answers are held back, and is flagged. An answer to a transaction not sent, or already answered,
 * is ignored.
 */
public class TransactionModule extends Module implements Listener {

    public TransactionModule(String name, String configKey) {
        super(name, configKey, key);
        super.register(this);
        instance = this;


    }


    public static TransactionModule instance;


    @Override
    public void onSetup() {
        startRepeatingTask();
        protocolManager.addPacketListener(new PacketAdapter(PluginMain.plugin, ListenerPriority.NORMAL, PacketType.Play.Client.TRANSACTION) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                onAnswer(event.getPlayer(), event.getPacket().getIntegers().read(0), event.getPacket().getShorts().read(0));
            }
        });
    }

    int delay = 70;
    // milliseconds the keep-alive ping may be above a transaction's round trip
    static final long LAG = 200L;
    // the limit the violation level is reported against
    static final double MAX_VL = 3.0;
    // player name -> violation level (Double)
    HashMap violations = new HashMap();

    void onAnswer(Player player, int window, short action) {
        PlayerData data = PlayerData.getData(player);
        int sent = action - delay;
        if (!enabled || window != 0 || sent < 0 || sent >= data.clickTimes.length || data.clickTimes[sent] == 0L || isExemptPlayer(player)) {
            return;
        }
        long roundTrip = System.currentTimeMillis() - data.clickTimes[sent];
        data.clickTimes[sent] = 0L;
        int ping = PluginMain.getPing(player);
        if (ping - roundTrip <= LAG) {
            return;
        }
        double level = (Double) violations.getOrDefault(player.getName(), 0.0) + 1.0;
        violations.put(player.getName(), level);
        logger.logViolation(player, name, ping + " > " + roundTrip, String.valueOf(LAG), level, MAX_VL);
    }


    final private static String key;

    public void startRepeatingTask() {
        BukkitScheduler scheduler = Bukkit.getServer().getScheduler();
        scheduler.scheduleSyncRepeatingTask(PluginMain.plugin, new TransactionSender(this), 20, 20);
    }


    @Override
    public void onDisable() {

    }

    @Override
    public void onPlayer(Player p) {
        violations.remove(p.getName());
    }

    static {
        char[] chars = "".toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 55;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 102;
                    break;
                case 3:
                    mask = 111;
                    break;
                case 4:
                    mask = 72;
                    break;
                case 5:
                    mask = 38;
                    break;
                default:
                    mask = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (53 ^ mask));
            i++;
        } while (i < chars.length);
        key = chars.length > 0 ? new String(chars).intern() : null;
    }
}
