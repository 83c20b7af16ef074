/*
 * Scheduled task that walks a list of living entities and, for each one, broadcasts a fixed
 * server-wide message and then removes the entity, so one message goes out per entity.
 */
package ixveza;

import java.util.ArrayList;
import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;

class EntityBroadcastRemover implements Runnable {
	final PluginMain plugin;
	private final ArrayList entities;
	/**
	 * Built once in the static block by XOR-ing each character with a fixed value combined with a
	 * mask that repeats every seven characters.
	 */
	private static final String message;

	static {
		char[] chars = "".toCharArray();
		int index = 0;
		if (chars.length > 0) do {
			int mask;
			switch (index % 7) {
				case 0 :
					mask = 30;
					break;
				case 1 :
					mask = 109;
					break;
				case 2 :
					mask = 40;
					break;
				case 3 :
					mask = 90;
					break;
				case 4 :
					mask = 73;
					break;
				case 5 :
					mask = 95;
					break;
				default :
					mask = 55;
			}
			chars[index] = (char) (chars[index] ^ (89 ^ mask));
			index++;
		} while (index < chars.length);
		message = chars.length > 0 ? new String(chars).intern() : null;
	}

	EntityBroadcastRemover(PluginMain plugin, ArrayList entities) {
		this.plugin = plugin;
		this.entities = entities;
	}

	@Override
	public void run() {
		for (Iterator iterator = entities.iterator(); iterator.hasNext();) {
			LivingEntity entity = (LivingEntity) iterator.next();
			Bukkit.getServer().broadcastMessage(message);
			entity.remove();
		}
	}
}
