/*
 * Records the send time of each outgoing KEEP_ALIVE by its id in PlayerData.keepAliveTimes, under
 * the same lock InboundPacketListener takes.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.plugin.Plugin;

/**
 * The server's KEEP_ALIVE: keeps the time each keep-alive id is sent to the player
 * (PlayerData.keepAliveTimes, id to milliseconds), for PingModule to measure the reply against.
 */
class OutboundPacketListener extends PacketAdapter {
	final PingModule owner;

	OutboundPacketListener(PingModule owner, Plugin plugin, ListenerPriority listenerPriority, PacketType[] packetTypes) {
		super(plugin, listenerPriority, packetTypes);
		this.owner = owner;
	}

	@Override
	public void onPacketSending(PacketEvent event) {
		PlayerData data = PlayerData.getData(event.getPlayer());
		Long id = event.getPacket().getLongs().read(0);
		synchronized (data.keepAliveTimes) {
			// A repeated id overwrites the earlier time, so the ping is measured from the latest
			// send.
			data.keepAliveTimes.put(id, System.currentTimeMillis());
		}
	}
}
