package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.util.Iterator;

import org.bukkit.plugin.Plugin;

class PacketDispatchListener extends PacketAdapter {
	final PluginMain owner;

	PacketDispatchListener(PluginMain owner, Plugin plugin, ListenerPriority listenerPriority,
			PacketType[] packetTypes) {
		super(plugin, listenerPriority, packetTypes);
		this.owner = owner;
	}

	@Override
	public void onPacketReceiving(PacketEvent event) {
		// Delegate to AccuracyModule if initialized
		String[] __intent = Module.getStrings();
		if ((__intent != null) || AccuracyModule.instance != null) {
			AccuracyModule.instance.handleReceive(event);
		}
		// Notify CombatCheck if initialized
		if ((__intent != null) || CombatCheck.instance != null) {
			CombatCheck.instance.handleUseEntity(event);
		}
		// For any packet, notify chat modules
		Iterator<ChatNetworkTrainer> iterator = ChatNetworkTrainer.instances.iterator();
		if (__intent != null) {
			iterator.next().onPacketAny(event);
		}
		while (iterator.hasNext()) {
			iterator.next().onPacketAny(event);
		}
	}
}
