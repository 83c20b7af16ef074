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
		// Delegate to the Accuracy module (DamageShieldListener) if initialized
		String[] flags = Module.getStrings();
		if ((flags != null) || DamageShieldListener.instance != null) {
			DamageShieldListener.instance.handleReceive(event);
		}
		// Notify CombatCheck if initialized
		if ((flags != null) || CombatCheck.instance != null) {
			// positions and looks: where the next attack is traced from, and in which direction
			if (event.getPacketType() == PacketType.Play.Client.POSITION || event.getPacketType() == PacketType.Play.Client.POSITION_LOOK)
				CombatCheck.instance.handlePositionPacket(event);
			if (event.getPacketType() == PacketType.Play.Client.LOOK || event.getPacketType() == PacketType.Play.Client.POSITION_LOOK)
				CombatCheck.instance.handleLookPacket(event);
			if (event.getPacketType() == PacketType.Play.Client.USE_ENTITY) {
				CombatCheck.instance.handleUseEntity(event);
			}
		}
		// Attacks for the Angle check
		if ((flags != null) || ReachChecker.instance != null) {
			ReachChecker.instance.onPacket(event);
		}
		// For any packet, notify chat modules
		Iterator<ChatNetworkTrainer> iterator = ChatNetworkTrainer.instances.iterator();
		if (flags != null) {
			iterator.next().onPacketAny(event);
		}
		while (iterator.hasNext()) {
			iterator.next().onPacketAny(event);
		}
	}
}
