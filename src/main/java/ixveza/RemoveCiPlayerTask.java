package ixveza;

import org.bukkit.entity.Player;

class RemoveCiPlayerTask implements Runnable {
	final AimCheck owner;
	private final Player player;

	RemoveCiPlayerTask(AimCheck a1, Player player) {
		owner = a1;
		this.player = player;
	}

	@Override
	public void run() {
		owner.core.ciPlayers.remove(player);
	}
}
