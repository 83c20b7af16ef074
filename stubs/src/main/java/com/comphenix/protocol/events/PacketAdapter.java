// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.events;

import java.util.LinkedHashSet;
import java.util.Set;

import com.comphenix.protocol.PacketType;

import org.bukkit.plugin.Plugin;

// A packet listener for the given types: the server's ones reach onPacketSending, the client's ones onPacketReceiving.
public abstract class PacketAdapter implements PacketListener {
	protected Plugin plugin;
	private final ListeningWhitelist sendingWhitelist;
	private final ListeningWhitelist receivingWhitelist;

	public PacketAdapter(Plugin plugin, PacketType... types) {
		this(plugin, ListenerPriority.NORMAL, types);
	}

	public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
		this.plugin = plugin;
		Set<PacketType> sending = new LinkedHashSet<>();
		Set<PacketType> receiving = new LinkedHashSet<>();
		for (PacketType type : types) {
			if (type.isClient()) {
				receiving.add(type);
			} else {
				sending.add(type);
			}
		}
		this.sendingWhitelist = new ListeningWhitelist(listenerPriority, sending);
		this.receivingWhitelist = new ListeningWhitelist(listenerPriority, receiving);
	}

	@Override
	public void onPacketSending(PacketEvent event) {
		throw new IllegalStateException("Override onPacketSending to get notifications of sent packets!");
	}

	@Override
	public void onPacketReceiving(PacketEvent event) {
		throw new IllegalStateException("Override onPacketReceiving to get notifications of received packets!");
	}

	@Override
	public ListeningWhitelist getSendingWhitelist() {
		return this.sendingWhitelist;
	}

	@Override
	public ListeningWhitelist getReceivingWhitelist() {
		return this.receivingWhitelist;
	}

	@Override
	public Plugin getPlugin() {
		return this.plugin;
	}
}
