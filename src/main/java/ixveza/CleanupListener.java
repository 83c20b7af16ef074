/*
 * Forwards entity deaths, chunk unloads and player quits to a TrackingState so it can drop what it
 * keeps for them. Deaths pass true to removeEntity and unloads pass false; quits go to
 * removePlayer.
 */
package ixveza;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

class CleanupListener implements Listener {

    /**
     * Receives every removal; it is set once in the constructor.
     */
    final TrackingState owner;

    CleanupListener(TrackingState owner) {
        this.owner = owner;
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent e) {
        owner.removeEntity(e.getEntity(), true);
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent e) {
        String[] strings = Module.getStrings();
        Entity[] entities = e.getChunk().getEntities();
        int i = 0;
        // with the string table present the first entity is handled before the bounds check
        if (strings != null) {
            owner.removeEntity(entities[i++], false);
        }
        // Each remaining entity of the unloading chunk is removed in array order.
        while (i < entities.length) {
            owner.removeEntity(entities[i++], false);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        owner.removePlayer(e.getPlayer());
    }

}
