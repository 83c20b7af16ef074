/*
 * Scheduled task that despawns the single living entity stored for the player in pendingEntities
 * and then drops that map entry; it does nothing when no entry exists.
 */
package ixveza;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

class EntityRemover implements Runnable {
	final PluginMain plugin;
	private final Player player;

	EntityRemover(PluginMain plugin, Player player) {
		this.plugin = plugin;
		this.player = player;
	}

	@Override
	public void run() {
		if (plugin.pendingEntities.containsKey(player.getName())) {
			((LivingEntity) plugin.pendingEntities.get(player.getName())).remove();
			plugin.pendingEntities.remove(player.getName());
		}
	}
}
