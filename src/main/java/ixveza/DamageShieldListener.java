package ixveza;

import RentaVel.DamageModifiedEvent;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class DamageShieldListener extends Module implements Listener{

	public static DamageShieldListener instance;
	private static final String[] STRINGS;

	// Decodes the encoded string table, read in length-prefixed parts.
	static {
		String[] decoded = new String[13];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '$';
		int key = 16;
		boolean lastBlock = false;
		int position = -1;
		while (dataLength > 0) {
			position++;
			decoded[count++] = decode(data.substring(position, position + partLength), key);
			position += partLength;
			if (position < dataLength) {
				partLength = data.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			// second encoded block
			data = "";
			dataLength = data.length();
			partLength = '\u0005';
			key = 59;
			lastBlock = true;
			position = -1;
		}
		STRINGS = decoded;
	}

	private static String decode(String part, int key) {
		char[] chars = part.toCharArray();
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 34;
					break;
				case 1:
					mask = 50;
					break;
				case 2:
					mask = 17;
					break;
				case 3:
					mask = 115;
					break;
				case 4:
					mask = 19;
					break;
				case 5:
					mask = 71;
					break;
				default:
					mask = 14;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	public DamageShieldListener(String name,String configKey) {
		super(name,configKey,STRINGS[11]);
		super.register(this);
		instance=this;
	}
	@Override
	public void onSetup() {
		
	}
	@Override
	public void onDisable() {
		
	}
	@Override
	public void onPlayer(Player p) {
		
	}

	// Attack packets (from PacketDispatchListener): each attack is measured by an AttackTask on the main thread.
	public void handleReceive(PacketEvent event) {
		if (!this.enabled || event.getPacketType() != PacketType.Play.Client.USE_ENTITY || isExemptPlayer(event.getPlayer())) return;
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new AttackTask(this, event.getPacket(), event, event.getPlayer()), 0L);
	}

	// Packets from PacketForwardListener: the project shows no work for them.
	public void handlePacket(PacketEvent event) {
	}

	@EventHandler(priority=EventPriority.HIGH)
	public void onEntityDamage(EntityDamageByEntityEvent event) {
		if(event.isCancelled()||PluginMain.ignoredCauses.contains(event.getCause())) return;
		 Entity damager = event.getDamager();
		 Entity victim = event.getEntity();
		if(!(damager instanceof Player && victim instanceof LivingEntity)) return;
		Player player = (Player)damager;
		if(isExemptPlayer(player)) return;
		{
			if(PluginMain.exemptPlayers.contains(player.getName())) return;
			if(PluginMain.exemptionsEnabled&&(PluginMain.exemptions.hasCombatAbility(player)||PluginMain.checksPaused)) return;
		}
		PlayerData data = PlayerData.getData(player);
		if(data.afkTicks>0||(!settings.getBoolean(STRINGS[12]))) return;
		double distance;
		if(data.teleportTarget!=null) 
		{
			distance = PluginMain.getDistance((LivingEntity) victim, data.teleportTarget, victim.getLocation().add(0, 1,0));
		} 
		else
		{
			distance = PluginMain.getDistance((LivingEntity) victim, player.getEyeLocation(), victim.getLocation().add(0, 1,0));
		}
		// set once a DamageModifiedEvent has been fired for this hit
		boolean flag = false;
		if(distance > settings.getDouble(STRINGS[4], true)) {
			if(settings.getBoolean(STRINGS[5], true)
					&&data.pendingVelocity!=null&&player.getLocation().getDirection().angle(data.pendingVelocity)<Math.PI/2
					&&player.getLocation().getDirection().angle(victim.getLocation().getDirection())<Math.PI/2)
			{
				if(distance>settings.getDouble(STRINGS[3], true) * 1.1) 
				{
					int primaryStat = PluginMain.getPrimaryStat(player);
					int secondaryStat = PluginMain.getSecondaryStat(player);
					DamageModifiedEvent mod = new DamageModifiedEvent(player,data.mount,STRINGS[6],primaryStat,secondaryStat,event.getDamage(),-1.0d);
					Bukkit.getPluginManager().callEvent(mod);
					if(mod.isCancelled()) 
					{
						
					} 
					else 
					{
						event.setCancelled(true);
						if(settings.getBoolean(STRINGS[8], true))
						{
							((LivingEntity)victim).damage(0.0D);
						}
					}
					flag=true;
				}
			}
			else
			{
				int primaryStat = PluginMain.getPrimaryStat(player);
				int secondaryStat = PluginMain.getSecondaryStat(player);
				DamageModifiedEvent mod = new DamageModifiedEvent(player,data.mount,STRINGS[11],primaryStat,secondaryStat,event.getDamage(),-1.0d);
				Bukkit.getPluginManager().callEvent(mod);
				if(mod.isCancelled()) 
				{
					
				} 
				else 
				{
					event.setCancelled(true);
					if(settings.getBoolean(STRINGS[1], true))
					{
						((LivingEntity)victim).damage(0.0D);
					}
				}
				flag=true;
			}
		}
		if(flag) {
			if(distance>settings.getDouble(STRINGS[0]))
			{
				data.lastHorizontal+=1;
				if(this.logger.logViolation(player, STRINGS[2], STRINGS[11], STRINGS[10], data.lastHorizontal, settings.getDouble(STRINGS[7], 8.0D))) data.lastHorizontal=0;
				return;
			}
		}
		data.lastHorizontal-=settings.getDouble(STRINGS[9], 0.5D);
		if(data.lastHorizontal<0) data.lastHorizontal=0;
	}

}
