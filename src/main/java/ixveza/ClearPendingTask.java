/*
 * Scheduled task that, when run, removes every occurrence of the player's name from the plugin's
 * flaggedPlayers collection.
 */
package ixveza;

import org.bukkit.entity.Player;

class ClearPendingTask implements Runnable {
	final PluginMain plugin;
	private final Player player;

	ClearPendingTask(PluginMain plugin, Player player) {
		this.plugin = plugin;
		this.player = player;
	}

	@Override
	public void run() {
		while (plugin.flaggedPlayers.contains(player.getName()))
			plugin.flaggedPlayers.remove(player.getName());
	}
}
