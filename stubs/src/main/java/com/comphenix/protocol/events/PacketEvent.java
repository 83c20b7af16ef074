// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

// One packet on its way to (server packet) or from (client packet) a player, as the listeners see it.
public class PacketEvent implements Cancellable {
	private PacketContainer packet;
	private final Player player;
	private final boolean serverPacket;
	private boolean cancel;

	public PacketEvent(PacketContainer packet, Player player, boolean serverPacket) {
		this.packet = packet;
		this.player = player;
		this.serverPacket = serverPacket;
	}

	public PacketContainer getPacket() {
		return this.packet;
	}

	// Replaces the packet that goes on after the listeners.
	public void setPacket(PacketContainer packet) {
		this.packet = packet;
	}

	public PacketType getPacketType() {
		return this.packet.getType();
	}

	// The player who sends (client packet) or receives (server packet) this packet.
	public Player getPlayer() {
		return this.player;
	}

	public boolean isServerPacket() {
		return this.serverPacket;
	}

	@Override
	public boolean isCancelled() {
		return this.cancel;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancel = cancel;
	}
}
