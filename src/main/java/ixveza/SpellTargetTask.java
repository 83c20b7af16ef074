/*
 * A task that keeps the player given at construction and, when it runs, drops that player's name
 * from the shared PluginMain.recentlyActive collection.
 */
package ixveza;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

// Ends the exemption a MagicSpells spell aimed at an entity gave: takes the player off the list once.
class SpellTargetTask extends BukkitRunnable {
	final SpellEventListener owner;
	private final Player player;

	SpellTargetTask(SpellEventListener owner, Player player) {
		this.owner = owner;
		this.player = player;
	}

	@Override
	public void run() {
		// Removal goes by name, not by the Player object, so that name's entry is cleared.
		PluginMain.recentlyActive.remove(this.player.getName());
	}
}
