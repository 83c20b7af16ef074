/*
 * Hands received packets of the registered types to DamageShieldListener.instance.handlePacket and
 * does nothing else with them.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.plugin.Plugin;

class PacketForwardListener extends PacketAdapter {

	final PluginMain owner;

	@Override
	public void onPacketReceiving(PacketEvent event) {
		String[] flags = Module.getStrings();
		// Forward the received packet to the Accuracy module (DamageShieldListener) if initialized
		if ((flags != null) || DamageShieldListener.instance != null) {
			// When Module.getStrings() is null, the packet is forwarded only if
			// DamageShieldListener.instance has been set.
			DamageShieldListener.instance.handlePacket(event);
		}
	}

	PacketForwardListener(PluginMain owner, Plugin plugin, ListenerPriority listenerPriority,
					   PacketType[] packetTypes) {
		// The priority sets the order in which ProtocolLib runs this listener relative to others
		// for the same packets.
		super(plugin, listenerPriority, packetTypes);
		this.owner = owner;

	}
	
}
