/*
 * Scheduled task that, when run, removes the player's name from the plugin's nameList.
 */
package ixveza;

import org.bukkit.entity.Player;

class NameListRemover implements Runnable {

	final PluginMain plugin;
	private final Player player;

	NameListRemover(PluginMain plugin, Player player) {
		this.plugin = plugin;
		this.player = player;
	}

	@Override
	public void run() {
		plugin.nameList.remove(player.getName());
	}
}
