/*
 * A scheduled task that, when run, drops the player's name from PluginMain.recentlyActive, so the
 * exemption lasts only until the delay it was scheduled with.
 */
package ixveza;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

// Ends the exemption a CrackShot weapon hit gave: takes the player off the list once.
class WeaponDamageTask extends BukkitRunnable {
	final CrackShotListener owner;
	private final Player player;

	WeaponDamageTask(CrackShotListener owner, Player player) {
		this.owner = owner;
		this.player = player;
	}

	@Override
	public void run() {
		// Removal is by name, not by Player object. A name no longer on the list is left as it is.
		PluginMain.recentlyActive.remove(this.player.getName());
	}
}
