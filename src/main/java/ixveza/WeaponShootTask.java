/*
 * A scheduled task that, when run, takes the player's name off PluginMain.recentlyActive, ending
 * the shot's exemption after the delay it was scheduled with.
 */
package ixveza;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

// Ends the exemption a CrackShot shot gave: takes the player off the list once.
class WeaponShootTask extends BukkitRunnable {
	final CrackShotListener owner;
	private final Player player;

	WeaponShootTask(CrackShotListener owner, Player player) {
		this.owner = owner;
		this.player = player;
	}

	@Override
	public void run() {
		// Removal is by name. Running when the name is already gone leaves the list unchanged.
		PluginMain.recentlyActive.remove(this.player.getName());
	}
}
