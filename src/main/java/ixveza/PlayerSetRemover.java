/*
 * Scheduled task that removes the Player object itself, not its name, from the plugin's
 * hiddenPlayers collection.
 */
package ixveza;

import org.bukkit.entity.Player;

class PlayerSetRemover implements Runnable {

	final PluginMain plugin;
	private final Player player;

	PlayerSetRemover(PluginMain plugin, Player player) {
		this.plugin = plugin;
		this.player = player;
	}

	@Override
	public void run() {
		plugin.hiddenPlayers.remove(player);
	}
}
