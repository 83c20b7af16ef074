/*
 * For every player known to PluginMain, walks that player's per-entity cooldown map and, for each
 * entry whose TrackedEntity is marked queued, shows the entity to the player through the shared
 * SendFilter if it is marked sent and hides it otherwise.
 */
package ixveza;

import java.util.Iterator;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

class EntityCleanupTask implements Runnable {
    final Compat owner;

    EntityCleanupTask(Compat compat) {
        this.owner = compat;
    }

    @Override
    public void run() {
        SendFilter sendFilter = PluginMain.instance.sendFilter;
        Iterator<Player> it = PluginMain.instance.players.iterator();
        while (it.hasNext()) {
            Player player = it.next();
            PlayerData data = PlayerData.getData(player);
            Iterator<Entity> it2 = data.cooldowns.keySet().iterator();
            while (true) {
                if (it2.hasNext()) {
                    Entity entity = it2.next();
                    TrackedEntity trackedEntity = data.cooldowns.get(entity);
                    // Entries mapped to null are skipped, so an entity whose record was never
                    // filled in is left as it is.
                    if (trackedEntity == null) {
                        continue;
                    } else if (trackedEntity.queued) {
                        if (trackedEntity.sent) {
                            sendFilter.showEntity(player, entity);
                        } else {
                            sendFilter.hideEntity(player, entity);
                        }
                    }
                } else {
                    break;
                }
            }
        }
    }
}
