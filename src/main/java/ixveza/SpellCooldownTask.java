/*
 * A task that keeps the player given at construction and, when it runs, drops that player's name
 * from the shared PluginMain.recentlyActive.
 */
package ixveza;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

// Ends the exemption a Magic cast gave: takes the player off the list once.
class SpellCooldownTask extends BukkitRunnable {
	final SpellCastListener owner;
	private final Player player;

	SpellCooldownTask(SpellCastListener owner, Player player) {
		this.owner = owner;
		this.player = player;
	}

	@Override
	public void run() {
		// Removal goes by name, not by the Player object.
		PluginMain.recentlyActive.remove(this.player.getName());
	}
}
