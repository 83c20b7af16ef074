package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Records matching received packets in the player's interact history.
 *
 * @see PacketEvent
 */
class PacketHistoryLimiter extends PacketAdapter {
	
	final MovementLogger owner;
	// Packet type name fragment, stored XOR-encoded
	private static final String packetTypeMarker = decode("", 58, 103, 53, 45, 80, 9, 92, 70);
	
	/**
	 * Creates the listener.
	 *
	 * @param owner the owning object
	 * @param plugin the plugin's instance
	 * @param listenerPriority the listener's priority
	 * @param packetTypes the packet types to listen for
	 */
	PacketHistoryLimiter(MovementLogger owner, Plugin plugin, ListenerPriority listenerPriority,
					   PacketType[] packetTypes) {
		super(plugin, listenerPriority, packetTypes);
		this.owner = owner;
	}

	@Override
	public void onPacketReceiving(PacketEvent event) {
		Player player = event.getPlayer();
		int[] guard = CombatCheck.getGuard();
		PacketContainer packet = event.getPacket();
		if (packetTypeMarker != null && event.getPacketType().toString().toLowerCase().contains(packetTypeMarker)) {
			PlayerData data = PlayerData.getData(player);
			data.interactHistory.add(packet);
			if (guard == null) {
				data.interactHistory.remove(0);
			}
			// Keep at most 10 entries
			while (data.interactHistory.size() > 10) {
				data.interactHistory.remove(0);
			}
		}
	}

	// Decodes a string XOR-masked with the seed and a seven-value key cycle
	private static String decode(String encoded, int seed, int... keys) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 0) return null;
		int index = 0;
		do {
			chars[index] = (char) (chars[index] ^ (seed ^ keys[index % 7]));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

}
