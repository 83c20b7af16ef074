/*
 * Holds one player's snapshot, filler material and world, and replays the owning refresher
 * plugin's sendChunk with exactly those values once the scheduler runs it after its delay.
 */
package ixveza;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

class DelayedChunkSender implements Runnable {
	final ChunkRefresher outer;
    private final Player player;
    private final ChunkSnapshot snapshot;
    private final Material material;
    private final World world;

    DelayedChunkSender(ChunkRefresher outer, Player player, ChunkSnapshot snapshot, Material material, World world) {
        this.outer = outer;
        this.player = player;
        this.snapshot = snapshot;
        this.material = material;
        this.world = world;
    }

    @Override
    public void run() {
        // Uses the values captured at scheduling time, not the player's current world or material.
        outer.plugin.sendChunk(player, snapshot, material, world);
    }
}
