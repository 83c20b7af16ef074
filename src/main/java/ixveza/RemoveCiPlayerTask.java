/*
 * Removes the given player from the ciPlayers collection held by the owning AimCheck's core when
 * run.
 */
package ixveza;

import org.bukkit.entity.Player;

class RemoveCiPlayerTask implements Runnable {
	final AimCheck owner;
	private final Player player;

	RemoveCiPlayerTask(AimCheck owner, Player player) {
		this.owner = owner;
		this.player = player;
	}

	@Override
	public void run() {
		owner.core.ciPlayers.remove(player);
	}
}
