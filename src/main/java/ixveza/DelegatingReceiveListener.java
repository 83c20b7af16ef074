package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.plugin.Plugin;

/**
 * Passes received packets on to its owner.
 *
 * @see PacketEvent
 */
class DelegatingReceiveListener extends PacketAdapter {
	
	final ChatNetworkTrainer owner;
	/**
	 * Creates the listener.
	 *
	 * @param owner the object that handles received packets
	 * @param plugin the plugin's instance
	 * @param listenerPriority the listener's priority
	 * @param packetTypes the packet types to listen for
	 */
	DelegatingReceiveListener(ChatNetworkTrainer owner, Plugin plugin, ListenerPriority listenerPriority,
					   PacketType[] packetTypes) {
		super(plugin, listenerPriority, packetTypes);
		this.owner = owner;
	}

	@Override
	public void onPacketReceiving(PacketEvent event) {
        owner.onPacketSend(event);
	}

}
