/*
 * Removes the given player from the chPlayers collection held by the owning AimCheck's core when
 * run.
 */
package ixveza;

import org.bukkit.entity.Player;

class RemoveChPlayerTask implements Runnable {
	final AimCheck owner;
	private final Player player;

	RemoveChPlayerTask(AimCheck owner, Player player) {
		this.owner = owner;
		this.player = player;
	}

	@Override
	public void run() {
		owner.core.chPlayers.remove(player);
	}
}
