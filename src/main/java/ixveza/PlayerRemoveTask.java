/*
 * When run, removes the given player from the trackedPlayers collection held by the owning check's
 * core.
 */
package ixveza;

import org.bukkit.entity.Player;

class PlayerRemoveTask implements Runnable {
    final AimCheck owner;
    private final Player player;

    PlayerRemoveTask(AimCheck owner, Player player) {
        this.owner = owner;
        this.player = player;
    }

    @Override
    public void run() {
        this.owner.core.trackedPlayers.remove(this.player);
    }
}
