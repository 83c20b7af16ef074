/*
 * Scheduled task that despawns two lists of living entities tied to a player. It then schedules a
 * PlayerEntityCleanup for that player and drops the player's entries from the plugin's
 * playerEntityLists and playerEntities maps. The follow-up delay comes from a config integer
 * divided by 5 and multiplied by PluginMain.delayMultiplier.
 */
package ixveza;

import java.util.ArrayList;
import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

class DelayedCleanup implements Runnable {
	final PluginMain plugin;
	private final ArrayList entities;
	private final ArrayList otherEntities;
	private final Player player;
	/**
	 * Config key for the delay, built once by the static block below by XOR-ing each character
	 * with a mask that repeats every seven positions.
	 */
	private static final String configKey;

	static {
		char[] chars = "".toCharArray();
		int index = 0;
		if (chars.length > 0) do {
			int mask;
			switch (index % 7) {
				case 0 :
					mask = 7;
					break;
				case 1 :
					mask = 60;
					break;
				case 2 :
					mask = 41;
					break;
				case 3 :
					mask = 73;
					break;
				case 4 :
					mask = 32;
					break;
				case 5 :
					mask = 3;
					break;
				default :
					mask = 75;
			}
			chars[index] = (char) (chars[index] ^ (103 ^ mask));
			index++;
		} while (index < chars.length);
		configKey = chars.length > 0 ? new String(chars).intern() : null;
	}

	DelayedCleanup(PluginMain plugin, ArrayList entities,
			ArrayList otherEntities, Player player) {
		this.plugin = plugin;
		this.entities = entities;
		this.otherEntities = otherEntities;
		this.player = player;
	}

	@Override
	public void run() {
		for (Iterator iterator = entities.iterator(); iterator.hasNext();)
			((LivingEntity) iterator.next()).remove();
		for (Iterator it = otherEntities.iterator(); it.hasNext();)
			((LivingEntity) it.next()).remove();
		// The integer division runs before the multiply, so a config value of 12 gives 12 / 5 = 2
		// times the multiplier, and any value under 5 gives a zero-tick delay.
		Bukkit.getServer().getScheduler()
				.scheduleSyncDelayedTask(
						PluginMain.plugin,
						new PlayerEntityCleanup(this, player),
						(long) (Long.valueOf(PluginMain.configManager
								.getInt(configKey))
								/ 5L
								* PluginMain.delayMultiplier));
		for (Iterator it = entities.iterator(); it.hasNext();)
			((Entity) it.next()).remove();
		plugin.playerEntityLists.remove(player.getName());
		plugin.playerEntities.remove(player.getName());
	}

	/**
	 * Accessor that PlayerEntityCleanup uses to reach the owning plugin's maps.
	 */
	static PluginMain getPlugin(DelayedCleanup cleanup) {
		return cleanup.plugin;
	}
}
