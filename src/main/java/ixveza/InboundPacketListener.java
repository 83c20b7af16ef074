/*
 * Answers each KEEP_ALIVE reply from the send times OutboundPacketListener stored in
 * PlayerData.keepAliveTimes, having PingModule update the ping before the entry is removed.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.plugin.Plugin;

/**
 * The client's KEEP_ALIVE reply: the ping is the time since the keep-alive with the same id was
 * sent; a reply with an id that was not sent answers the oldest keep-alive still waiting. The
 * answered keep-alive is then forgotten.
 */
class InboundPacketListener extends PacketAdapter {
	final PingModule owner;

	InboundPacketListener(PingModule owner, Plugin plugin, ListenerPriority listenerPriority, PacketType[] packetTypes) {
		super(plugin, listenerPriority, packetTypes);
		this.owner = owner;
	}

	@Override
	public void onPacketReceiving(PacketEvent event) {
		PlayerData data = PlayerData.getData(event.getPlayer());
		Long id = event.getPacket().getLongs().read(0);
		// The same lock OutboundPacketListener takes, so adding and removing send times never
		// interleave.
		synchronized (data.keepAliveTimes) {
			if (data.keepAliveTimes.containsKey(id)) {
				// The ping is updated and then the entry removed, so each keep-alive is answered
				// only once.
				this.owner.updatePing(data, id);
				data.keepAliveTimes.remove(id);
			} else if (!data.keepAliveTimes.isEmpty()) {
				this.owner.updateOldestPing(data);
				// The empty case is ruled out above, so next() always has a key to drop.
				data.keepAliveTimes.remove(data.keepAliveTimes.keySet().iterator().next());
			}
		}
	}
}
