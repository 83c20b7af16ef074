/*
 * Identifies a chunk by its world and chunk coordinates so it can key hash-based collections, such
 * as the tracked-chunk map the per-player refresh pass checks. The plugin and the optional loaded
 * chunk take no part in equality.
 */
package ixveza;

import org.bukkit.Chunk;
import org.bukkit.World;

public class ChunkCoord {
    public int chunkX;
    public int chunkZ;
    public World world;
    public Chunk chunk;
    final Compat plugin;

    public ChunkCoord(Compat plugin, World world, int chunkX, int chunkZ, Chunk chunk) {
        super();
        this.plugin = plugin;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.world = world;
        this.chunk = chunk;
    }

    @Override
    public int hashCode() {
        // The hash ignores the world but stays consistent with equals, because equal objects share
        // x and z; for example (3,5) and (5,3) both hash to 6.
        int code = this.chunkX ^ this.chunkZ;
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        ChunkCoord o = (ChunkCoord)obj;

        if (this.chunkX != o.chunkX) {
            return false;
        }
        if (this.chunkZ != o.chunkZ) {
            return false;
        }
        // Worlds are compared by reference, so two World objects for one world are treated as
        // unequal.
        if (this.world != o.world) {
            return false;
        }
        return true;
    }
}
