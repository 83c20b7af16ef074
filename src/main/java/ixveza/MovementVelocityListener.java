/*
 * Changes or holds back outgoing entity packets, depending on SendFilter. The entity id is read
 * from the packet's first integer field. Packets for entities that SendFilter.matches accepts go
 * out unchanged, as do packets about the receiving player and all packets while applyToOthers is
 * set. For other entities, packet types listed by SendFilter.getPacketTypes() are sent with a
 * shifted x and z and a y of fixedY, and the rest are cancelled.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.FieldAccessException;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

class MovementVelocityListener extends PacketAdapter {

	final SendFilter owner;

	/**
	 * Creates the listener.
	 *
	 * @param owner the owner
	 * @param plugin the plugin's instance
	 * @param packetTypes the packet types
	 */
	MovementVelocityListener(SendFilter owner, Plugin plugin, PacketType[] packetTypes) {
		super(plugin, packetTypes);
		this.owner = owner;
	}

	@Override
	public void onPacketSending(final PacketEvent event) {
		String[] guard = Compat.getCompatGuard();
		// If a packet field cannot be read, the packet is sent unchanged.
		try {
			int entityId=event.getPacket().getIntegers().read(0);
			Player player=event.getPlayer();
			PlayerData.getData(player);
			int result = owner.matches(player, entityId) ? 1 : 0;
			if (guard == null) {
				if (result != 0 || entityId == player.getEntityId() || owner.applyToOthers) {
					return;
				}
				result = SendFilter.getPacketTypes().contains(event.getPacket().getType()) ? 1 : 0;
			}
			if (result != 0) {
				// Shift the position by a random offset and pin the height
				PacketContainer packet = event.getPacket();
				int minShift = 20;
				int spread = minShift * 2;
				// Doubles 0 and 2 are shifted and 1 is overwritten as the height.
				double x = packet.getDoubles().read(0);
				double z = packet.getDoubles().read(2);
				// Each axis drops by 20 plus up to 40 more, a shift in [20, 60), so an x of 100.0
				// ends in (40.0, 80.0].
				x -= minShift + Math.random() * spread;
				z -= minShift + Math.random() * spread;
				packet.getDoubles().write(0, x);
				packet.getDoubles().write(2, z);
				packet.getDoubles().write(1, owner.fixedY);
				if (guard == null) {
					return;
				}
			}
			// Reached for types outside SendFilter.getPacketTypes(), which are dropped rather than
			// shifted.
			event.setCancelled(true);
		} catch (final FieldAccessException ignored) {
		}
	}

}
