/*
 * Measures player latency from keep-alive packets. onSetup registers listeners for keep-alive
 * packets sent by the server and for those the client returns. updatePing reads the send time
 * stored in PlayerData.keepAliveTimes under a packet id. It then writes the elapsed milliseconds
 * to pingMillis. updateOldestPing does the same for the first id in the map's iteration order.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class PingModule extends Module implements Listener {
    public static PingModule instance;
    private final static String key;

    static {
        char[] chars = "".toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 10;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 105;
                    break;
                case 3:
                    mask = 69;
                    break;
                case 4:
                    mask = 126;
                    break;
                case 5:
                    mask = 122;
                    break;
                default:
                    mask = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (37 ^ mask));
            i++;
        } while (i < chars.length);
        // The key is null when there are no chars to decode; otherwise it is the XOR-decoded,
        // interned string.
        key = chars.length > 0 ? new String(chars).intern() : null;
    }

    public PingModule(String name, String configKey) {
        super(name, configKey, key);
        super.register(this);
        instance = this;
    }

    // Listens to keep-alive packets in both directions
    @Override
    public void onSetup() {
        protocolManager.addPacketListener(new OutboundPacketListener(this, PluginMain.plugin, ListenerPriority.NORMAL, new PacketType[]{PacketType.Play.Server.KEEP_ALIVE}));
        protocolManager.addPacketListener(new InboundPacketListener(this, PluginMain.plugin, ListenerPriority.NORMAL, new PacketType[]{PacketType.Play.Client.KEEP_ALIVE}));
    }


    public void updateOldestPing(PlayerData data) {
        if (data.keepAliveTimes.isEmpty())
            return;
        // An empty map leaves pingMillis unchanged. Otherwise the first key in keySet order is
        // used.
        updatePing(data, (Long) data.keepAliveTimes.keySet().toArray()[0]);

    }
    public void updatePing(PlayerData data, Long id) {
        // If id has no entry, get returns null, and unboxing it on the next line throws a
        // NullPointerException.
        Long sentAt = (Long) data.keepAliveTimes.get(id);
        // The entry is not removed, so later calls with the same id measure from the same send
        // time. The long difference is cast to int.
        data.pingMillis = (int)(System.currentTimeMillis()-sentAt);

    }

    @Override
    public void onDisable() {

    }

    @Override
    public void onPlayer(Player p) {

    }
}
