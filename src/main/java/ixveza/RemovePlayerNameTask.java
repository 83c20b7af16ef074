/*
 * Runnable that, when run, makes a single remove call for the player's name on the manager's
 * pendingNames, unlike ClearPlayerEntriesTask, which repeats until none is left.
 */
package ixveza;

import org.bukkit.entity.Player;

class RemovePlayerNameTask implements Runnable {
    final Alerts manager;
    private final Player player;

    RemovePlayerNameTask(final Alerts manager, final Player player) {
        this.manager = manager;
        this.player = player;
    }

    @Override
    public void run() {
        this.manager.pendingNames.remove(this.player.getName());
    }
}
