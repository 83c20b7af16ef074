package ixveza;

import org.bukkit.entity.Player;

class ClearPendingTask implements Runnable {
	final PluginMain plugin;
	private final Player player;

	ClearPendingTask(PluginMain plugin, Player player) {
		this.plugin = plugin;
		this.player = player;
	}

	@Override
	public void run() {
		while (plugin.pendingClear.contains(player.getName()))
			plugin.pendingClear.remove(player.getName());
	}
}
