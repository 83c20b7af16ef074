package ixveza;

import org.bukkit.entity.Player;

class RemoveChPlayerTask implements Runnable {
	final AimCheck owner;
	private final Player player;

	RemoveChPlayerTask(AimCheck a1, Player player) {
		owner = a1;
		this.player = player;
	}

	@Override
	public void run() {
		owner.core.chPlayers.remove(player);
	}
}
