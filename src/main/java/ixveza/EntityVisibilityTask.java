/*
 * Runnable that asks the shared visibility handler on Compat to recompute whether one entity
 * should be shown to one player.
 */
package ixveza;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

class EntityVisibilityTask implements Runnable {
    final Compat plugin;

    private final Player player;

    private final Entity entity;

    EntityVisibilityTask(Compat plugin, Player player, Entity entity) {
        super();
        this.plugin = plugin;
        this.player = player;
        this.entity = entity;
    }

    @Override
    public void run() {
        Compat.visibility.updateVisibility(this.player, this.entity);
    }
}
