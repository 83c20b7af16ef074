/*
 * Runnable that defers sending one chunk to one player, handing the whole job to the plugin's
 * sendChunk when the scheduler runs it.
 */
package ixveza;

import org.bukkit.Chunk;
import org.bukkit.entity.Player;

class ChunkSendTask implements Runnable {
    final Compat plugin;
    private final Chunk chunk;
    private final Player player;
    
    ChunkSendTask(Compat plugin, Chunk chunk, Player player) {
        super();
        this.plugin = plugin;
        this.chunk = chunk;
        this.player = player;
    }

    @Override
    public void run() {
        this.plugin.sendChunk(this.chunk, this.player);
    }
}
