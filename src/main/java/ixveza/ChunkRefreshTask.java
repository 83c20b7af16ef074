/*
 * Runnable that asks the tile renderer to refresh one chunk for one player's data, but only while
 * a boolean setting, read each time it runs, is on.
 */
package ixveza;

import org.bukkit.Chunk;

class ChunkRefreshTask implements Runnable {
    final Compat plugin;
    private final PlayerData playerData;
    private final Chunk chunk;
    private static final String key;
    
    ChunkRefreshTask(Compat plugin, PlayerData playerData, Chunk chunk) {
        super();
        this.plugin = plugin;
        this.playerData = playerData;
        this.chunk = chunk;
    }

    @Override
    public void run() {
        // With a default of true, a missing setting still lets the refresh go ahead.
        if (this.plugin.settings.getBoolean(key, true)) {
            // Passes the chunk and no coordinate, the reverse of the periodic per-player pass,
            // which passes a coordinate and no chunk.
            TileEspModule.renderer.refreshTile(this.playerData, false, null, this.chunk, true);
        }
    }

    
    /**
     * Builds the setting key when the class loads by XORing each character with xorKey combined
     * with one of seven constants, picked by the character's index modulo 7. An empty array yields
     * a null key rather than a string.
     */
    static
    {
        // XOR-decodes the string constant
        char[] out = "".toCharArray();
        int xorKey = 91;
        int i_key = 0;
        int i = 0;
        if (out.length > 0) do
        {
            switch (i % 7)
            {
                case 0:
                    i_key = xorKey ^ 'Z';
                    break;
                case 1:
                    i_key = xorKey ^ '5';
                    break;
                case 2:
                    i_key = xorKey ^ 'S';
                    break;
                case 3:
                    i_key = xorKey ^ 'E';
                    break;
                case 4:
                    i_key = xorKey ^ '\r';
                    break;
                case 5:
                    i_key = xorKey ^ 'D';
                    break;
                default:
                    i_key = xorKey ^ 'z';
            }
            out[i] = (char)(out[i] ^ i_key);
            ++i;
        }
        while (i < out.length);
        key = out.length > 0 ? new String(out).intern() : null;
    }
}
