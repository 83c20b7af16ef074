package ixveza;

import org.bukkit.entity.Player;

class RemoveCfPlayerTask implements Runnable {
	final AimCheck owner;
	private final Player player;

	RemoveCfPlayerTask(AimCheck a1, Player player) {
		owner = a1;
		this.player = player;
	}

	@Override
	public void run() {
		owner.core.cfPlayers.remove(player);
	}
}
