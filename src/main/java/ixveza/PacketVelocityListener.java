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
		try{
			final Player player = event.getPlayer();
			final PlayerData data = PlayerData.getData(player);
			if(!data.sprinting && active){
				data.sprinting = true;
				Bukkit.getScheduler().scheduleAsyncDelayedTask(PluginMain.plugin, new ResetFlagTask(this, data), 1);
			}
			final PacketContainer packet = event.getPacket();
			final int intint = (int)((Integer)packet.getIntegers().read(0));
			int x0 = intint;
			if(active){
				// only handle packets addressed to this player's own entity
				if(player.getEntityId() != intint)
					return;
				x0 = (int)((Integer)packet.getIntegers().read(1));
			}
			final int 
			x1 = (int) ((Integer)packet.getIntegers().read(2)), 
			x2 = (int) ((Integer)packet.getIntegers().read(3));
			final Vector v = new Vector(((double)x0 / 8000.0),((double)x1 / 8000.0),((double)x2 / 8000.0));
			owner.spawnTrail(player, player.getLocation(), v.getX(), v.getY(), v.getZ());
			for(Window t : (java.util.List<Window>) data.windows){
				t.entries.add(new Vector(x0, x1, x2));
			}
			if(active)
				owner.onVelocity(player, v);
		} catch (Exception t) {t.printStackTrace(); System.out.println(errorMessage);}
	}
	private final static String errorMessage = "";
}
