/*
 * Reads four integer fields from each outgoing packet, scales them by 1/8000 into a velocity, and
 * feeds it to the owner's trail and velocity handlers and to every window in the player's data.
 * While Velocity is active, only packets for the player's own entity count.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

class PacketVelocityListener extends PacketAdapter {
	final Velocity owner;
	PacketVelocityListener(Velocity owner, Plugin plugin, ListenerPriority listenerPriority, PacketType[] types) {
		super(plugin, listenerPriority, types);
        this.owner = owner;
	}

	@Override
	public void onPacketSending(PacketEvent event) {
		final boolean active = Velocity.isActive();
		// Any exception from these steps is printed and swallowed, and the event is not cancelled
		// here.
		try{
			final Player player = event.getPlayer();
			final PlayerData data = PlayerData.getData(player);
			// The flag is raised once per player until cleared; the task gets the same data object
			// and runs one tick later, off the main thread.
			if(!data.sprinting && active){
				data.sprinting = true;
				Bukkit.getScheduler().scheduleAsyncDelayedTask(PluginMain.plugin, new ResetFlagTask(this, data), 1);
			}
			final PacketContainer packet = event.getPacket();
			final int entityId = packet.getIntegers().read(0);
			int x = entityId;
			if(active){
				// only handle packets addressed to this player's own entity
				if(player.getEntityId() != entityId)
					return;
				x = packet.getIntegers().read(1);
			}
			final int 
			y = packet.getIntegers().read(2), 
			z = packet.getIntegers().read(3);
			// A raw 8000 becomes 1.0 and -4000 becomes -0.5, while the windows below receive the
			// unscaled integers.
			final Vector velocity = new Vector((x / 8000.0),(y / 8000.0),(z / 8000.0));
			owner.spawnTrail(player, player.getLocation(), velocity.getX(), velocity.getY(), velocity.getZ());
			for(Window window : (java.util.List<Window>) data.windows){
				window.entries.add(new Vector(x, y, z));
			}
			if(active)
				owner.onVelocity(player, velocity);
		} catch (Exception t) {t.printStackTrace(); System.out.println(errorMessage);}
	}
	private final static String errorMessage = "";
}
