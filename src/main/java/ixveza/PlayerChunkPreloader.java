/*
 * Keeps, for each player in the plugin's player list, a cache of chunk snapshots covering the
 * loaded chunks in a square around that player. The cache is keyed by a Location that holds the
 * chunk's world and chunk coordinates. Each call to run adds snapshots for chunks that have come
 * into range and drops entries outside the square, so the cache follows the player as they move.
 * The setting keys that run reads are built once, when the class loads.
 */
package ixveza;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.entity.Player;

class PlayerChunkPreloader implements Runnable
{
    /**
     * Three setting keys used by run: index 2 switches the feature on, index 1 picks the radius
     * mode, and index 0 gives an explicit radius.
     */
    private static final String[] keys;

    // Decodes the setting keys
    static {
        final String[] decoded = new String[3];
        int index = 0;
        final String packed = "";
        final int length = packed.length();
        char count = '\u0016';
        int start = -1;
        // Each segment's length is taken from the char just after the previous segment; the first
        // segment's length is fixed at 22.
        while (length > 0) {
            // Steps past the length char so that the substring starts at the segment's first char.
            ++start;
            final char[] array = packed.substring(start, start + count).toCharArray();
            int i = 0;
            do {
                final char c = array[i];
                int mask = 0;
                switch (i % 7) {
                    case 0: {
                        mask = 88;
                        break;
                    }
                    case 1: {
                        mask = 46;
                        break;
                    }
                    case 2: {
                        mask = 4;
                        break;
                    }
                    case 3: {
                        mask = 125;
                        break;
                    }
                    case 4: {
                        mask = 29;
                        break;
                    }
                    case 5: {
                        mask = 121;
                        break;
                    }
                    default: {
                        mask = 22;
                        break;
                    }
                }
                // Each char is XORed with 98 combined with a mask that repeats every seven
                // positions.
                array[i] = (char)(c ^ (98 ^ mask));
                ++i;
            } while (i < array.length);
            decoded[index++] = new String(array).intern();
            if ((start += count) >= length) {
                break;
            }
            count = packed.charAt(start);
        }
        keys = decoded;
    }
    
    final ChunkUpdater plugin;
    
    PlayerChunkPreloader(final ChunkUpdater plugin) {
        super();
        this.plugin = plugin;
    }
    
    /**
     * Caches snapshots of the loaded chunks around each player and drops
     * cached snapshots that are no longer in range.
     */
    @Override
    public void run() {
        final String[] flags = Compat.getFlags();
        for (final Player player : this.plugin.core.players) {
            final PlayerData data = PlayerData.getData(player);
            final boolean enabled = this.plugin.settings.getBoolean(PlayerChunkPreloader.keys[2], false);
            if (flags != null) {
                continue;
            }
            if (!enabled) {
                continue;
            }
            // A negative or missing value makes the radius the server view distance minus one. For
            // example, a view distance of 10 gives radius 9, which is a 19 by 19 chunk square. Any
            // other value makes the radius come from keys[0], which defaults to 5.
            int configured = this.plugin.settings.getInt(PlayerChunkPreloader.keys[1], -1);
            if (configured < 0) {
                configured = Bukkit.getViewDistance() - 1;
            }
            else {
                configured = this.plugin.settings.getInt(PlayerChunkPreloader.keys[0], 5);
            }
            final int radius = configured;
            final CopyOnWriteArrayList<Location> list = new CopyOnWriteArrayList<Location>();
            for (int x = -radius; x <= radius; ++x) {
                for (int y = -radius; y <= radius; ++y) {
                    // Each offset step is 16 blocks, one chunk width, along X and Z.
                    final Location at = player.getLocation().add(16 * x, 0.0, 16 * y);
                    // Only chunks that are already loaded are cached or kept; unloaded positions
                    // are skipped.
                    if (at.getWorld().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
                        final Chunk chunk = at.getChunk();
                        // The key uses chunk coordinates with Y fixed at 0, so every position
                        // inside the same chunk gives an equal key.
                        final Location key = new Location(chunk.getWorld(), chunk.getX(), 0.0, chunk.getZ());
                        // The key is recorded before the cache check so that chunks already cached
                        // still count as in range in the removal pass.
                        list.add(key);
                        if (data.entityCache.containsKey(key)) {
                            continue;
                        }
                        final ChunkSnapshot chunkSnapshot = player.getLocation().add(16 * x, 0.0, 16 * y)
                                .getChunk().getChunkSnapshot();
                        data.entityCache.put(key, chunkSnapshot);
                    }
                }
            }
            // Stale keys are gathered first and removed afterwards, instead of being removed
            // during the keySet iteration.
            final ArrayList<Location> staleKeys = new ArrayList<Location>();
            for (final Location cached : data.entityCache.keySet()) {
                if (!list.contains(cached)) {
                    staleKeys.add(cached);
                }
            }
            for (final Location stale : staleKeys) {
                data.entityCache.remove(stale);
            }
        }
    }
}
