/*
 * Scheduled task that, when run, removes the player's name from the plugin's pendingJoins
 * collection.
 */
package ixveza;

import org.bukkit.entity.Player;

class QueueRemover implements Runnable {

	final PluginMain plugin;
	private final Player player;

	QueueRemover(PluginMain plugin, Player player) {
		this.plugin = plugin;
		this.player = player;
	}

	@Override
	public void run() {
		plugin.pendingJoins.remove(player.getName());
	}

}
