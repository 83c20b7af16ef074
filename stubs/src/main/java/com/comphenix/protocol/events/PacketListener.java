// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.events;

import org.bukkit.plugin.Plugin;

// Receives the packets of the types in its whitelists: server packets in onPacketSending, client packets in onPacketReceiving.
public interface PacketListener {
	void onPacketSending(PacketEvent event);

	void onPacketReceiving(PacketEvent event);

	ListeningWhitelist getSendingWhitelist();

	ListeningWhitelist getReceivingWhitelist();

	Plugin getPlugin();
}
