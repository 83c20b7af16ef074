/*
 * Removes the given player from the cfPlayers collection held by the owning AimCheck's core when
 * run.
 */
package ixveza;

import org.bukkit.entity.Player;

class RemoveCfPlayerTask implements Runnable {
	final AimCheck owner;
	private final Player player;

	RemoveCfPlayerTask(AimCheck owner, Player player) {
		this.owner = owner;
		this.player = player;
	}

	@Override
	public void run() {
		owner.core.cfPlayers.remove(player);
	}
}
