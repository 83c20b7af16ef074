/*
 * Holds back outgoing entity packets from players who should not see that entity, and keeps the
 * latest packet of each type per entity in the shared TrackingState. On each send it reads the
 * entity id from the packet's first integer field and caches the packet under that id. It then
 * asks TrackingState whether the receiving player tracks the entity.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.FieldAccessException;

import java.util.HashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

class EntityPacketFilter extends PacketAdapter {

	final TrackingState state;

	// Setting name, stored XOR-encoded.
	private static final String settingKey = decode("", 33, 107, 68, 11, 24, 73, 121, 100);

	EntityPacketFilter(TrackingState state, Plugin plugin, PacketType[] packetTypes) {
		super(plugin, packetTypes);
		this.state = state;
	}

	@Override
	public void onPacketSending(final PacketEvent event) {
		String[] strings = Module.getStrings();
		// Check if the entity packet filter should be handled based on settings
		boolean filterEnabled = PluginMain.configManager.getBoolean(settingKey, true);
		if (!filterEnabled && strings == null) {
			return; // Skip processing if the setting is disabled
		}
		int entityId = filterEnabled ? 1 : 0;
		// If a packet field cannot be read, the packet is sent unchanged.
		try {
			if (strings == null) {
				entityId = event.getPacket().getIntegers().read(0);
			}
			// The first packet for an entity id creates that id's map.
			if (strings == null && !state.packetsByEntity.containsKey(entityId)) {
				state.packetsByEntity.put(entityId, new HashMap<>());
			}
			// A later packet of the same type replaces the earlier one, so only the newest per
			// type is kept. This happens before the cancel check, so cancelled packets are cached
			// too.
			state.packetsByEntity.get(entityId).put(event.getPacketType(), event.getPacket());
			final Player player = event.getPlayer();
			int target = state.isTracking(player, entityId) ? 1 : 0;
			if (strings == null) {
				// The packet passes if the player tracks the entity or if the id is not among the
				// values of entityIds, and only other packets reach the cancel check.
				if (target != 0 || !state.entityIds.values().contains(entityId)) {
					return;
				}
				target = entityId;
			}
			// A packet whose id is the receiving player's own entity id is still sent.
			if (target != player.getEntityId()) {
				event.setCancelled(true);
			}
		} catch (FieldAccessException ignored) {
		}
	}

	// Decodes a string XOR-masked with the seed and a seven-value key cycle
	private static String decode(String encoded, int seed, int... keys) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 0) return null;
		int index = 0;
		do {
			// Each character is XORed with seed ^ keys[index % 7], so the key pattern repeats
			// every seven characters.
			chars[index] = (char) (chars[index] ^ (seed ^ keys[index % 7]));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
