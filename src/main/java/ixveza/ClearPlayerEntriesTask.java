/*
 * Scheduled task that removes every occurrence of a player's name from the alert manager's
 * pendingNames and heldNames.
 */
package ixveza;

import org.bukkit.entity.Player;

class ClearPlayerEntriesTask implements Runnable {
    final Alerts manager;
    private final Player player;

    ClearPlayerEntriesTask(final Alerts manager, final Player player) {
        this.manager = manager;
        this.player = player;
    }

    @Override
    public void run() {
        final String[] strings = Module.getStrings();

        // When Module.getStrings() is non-null one entry is removed up front; the loop below
        // removes the rest, so the end state is the same either way.
        if (strings != null) {
            this.manager.pendingNames.remove(this.player.getName());
        }

        // Repeating until contains is false clears the name even if it was added more than once.
        while (this.manager.pendingNames.contains(this.player.getName())) {
            this.manager.pendingNames.remove(this.player.getName());
        }

        if (strings != null) {
            this.manager.heldNames.remove(this.player.getName());
        }

        while (this.manager.heldNames.contains(this.player.getName())) {
            this.manager.heldNames.remove(this.player.getName());
        }
    }
}
