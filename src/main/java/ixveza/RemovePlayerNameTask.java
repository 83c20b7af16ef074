package ixveza;

import org.bukkit.entity.Player;

class RemovePlayerNameTask implements Runnable {
    final Alerts manager;
    private final Player player;

    RemovePlayerNameTask(final Alerts m, final Player p) {
        this.manager = m;
        this.player = p;
    }

    @Override
    public void run() {
        this.manager.pendingNames.remove(this.player.getName());
    }
}
