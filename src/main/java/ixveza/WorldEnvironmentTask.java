/*
 * Periodic task that reloads the module's radius from a setting, defaulting to 1. It also records
 * each online player's dimension as an index in ping: 0 for the overworld, 1 for the nether and 2
 * for the end. Any other environment keeps the previous index. The per-player chunk pass reads
 * this index to pick a block type, so a dimension change only reaches that pass after this task
 * has run.
 */
package ixveza;

import org.bukkit.World.Environment;
import org.bukkit.entity.Player;

class WorldEnvironmentTask implements Runnable {
    final TileEspModule owner;
    private static final String configKey;

    WorldEnvironmentTask(TileEspModule owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        String[] strings = Compat.getStrings();
        this.owner.radius = this.owner.settings.getInt(configKey, 1);
        for (Player player : PluginMain.players) {
            // The index is written onto the shared data object, which is where the chunk pass
            // reads it later.
            PlayerData data = PlayerData.getData(player);
            Environment environment = player.getWorld().getEnvironment();
                if (environment.equals(Environment.NORMAL)) {
                    data.ping = 0;
                } else if (environment.equals(Environment.NETHER)) {
                    data.ping = 1;
                } else if (environment.equals(Environment.THE_END)) {
                    data.ping = 2;
                }
        }
    }

    /**
     * Builds the radius setting key when the class loads by XORing each character with xorKey and
     * a position-dependent constant that repeats every seven characters. An empty array leaves the
     * key null.
     */
    static
    {
        // XOR-decodes the string constant
        char[] out = "".toCharArray();
        int xorKey = 81;
        int i_key = 0;
        int i = 0;
        if (out.length > 0) do
        {
            switch (i % 7)
            {
                case 0:
                    i_key = xorKey ^ 'T';
                    break;
                case 1:
                    i_key = xorKey ^ 'c';
                    break;
                case 2:
                    i_key = xorKey ^ 'L';
                    break;
                case 3:
                    i_key = xorKey ^ 'R';
                    break;
                case 4:
                    i_key = xorKey ^ '\'';
                    break;
                case 5:
                    i_key = xorKey ^ '(';
                    break;
                default:
                    i_key = xorKey ^ '6';
            }
            out[i] = (char)(out[i] ^ i_key);
            ++i;
        }
        while (i < out.length);
        configKey = out.length > 0 ? new String(out).intern() : null;
    }
}
