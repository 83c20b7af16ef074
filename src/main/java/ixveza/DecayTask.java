/*
 * Runs as a repeating task that, for each tracked player, raises an alert and may kick flagged
 * players, records the current position, and then adjusts a per-player distance score: the score
 * grows and logs a violation while the sleeping flag is set, and otherwise decays toward zero by
 * the plugin's decay rate. It then counts down the shared timers by the same rate and removes
 * those at zero or below. Message texts and config keys come from a string table built once in the
 * static initializer.
 */
package ixveza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

class DecayTask implements Runnable {
    /**
     * Counts player iterations across all runs and is never reset, so the score logic is skipped
     * only for the first five players processed in total.
     */
    int count;
    final PluginMain plugin;

    DecayTask(final PluginMain plugin) {
        this.plugin = plugin;
        this.count = 0;
    }

    @Override
    public void run() {
        final Iterator<Player> iterator = this.plugin.players.iterator();
        while (iterator.hasNext()) {
            final Player player = iterator.next();
            if (this.plugin.flaggedPlayers.contains(player.getName())) {
                PluginMain.alerts.alert(player, strings[5], strings[4]);
                // A kick needs both an online player and the config flag enabled; the alert is
                // raised either way.
                if (player.isOnline()) {
                    if (PluginMain.configManager.getBoolean(strings[3])) {
                        player.kickPlayer(strings[0]);
                    }
                }
            }
            // The position is stored for every player, flagged or not, before the iteration count
            // check.
            this.plugin.lastPositions.put(player.getName(), player.getLocation().toVector());
            if (++this.count <= 5) {
                continue;
            }
            final PlayerData data = PlayerData.getData(player);
            // The flag is cleared at the end of each pass, so it must be set again before the next
            // run to keep raising the score. Example: a score of 3.0 with the flag set becomes 4.0
            // and is logged against the configured limit; without the flag and with a decay rate
            // of 0.5 it drops to 2.5, and it never goes below 0.
            if (data.sleeping) {
                data.lastBlockDistance += 1.0;
                PluginMain.alerts.logViolation(player, strings[6], strings[2], strings[7], data.lastBlockDistance, PluginMain.configManager.getInt(strings[1], true));
            }
            else {
                data.lastBlockDistance = Math.max(0.0, data.lastBlockDistance - 1.0 * PluginMain.decayRate);
            }
            data.sleeping = false;
        }
        final List<String> expired = new ArrayList<String>();
        final Map<String, Double> pending = new HashMap<String, Double>();
        // count positive timers down and collect the ones that ran out
        for (final String playerName : PluginMain.timers.keySet()) {
            final double timeLeft = PluginMain.timers.get(playerName);
            // Example: 2.0 with a rate of 1.0 becomes 1.0, then 0.0, and is removed on the run
            // after that, because only values above zero are decremented.
            if (timeLeft > 0.0) {
                PluginMain.timers.put(playerName, timeLeft - 1.0 * PluginMain.decayRate);
                continue;
            }
            expired.add(playerName);
        }
        // Removal waits until after the key set has been walked, so the map is not changed
        // structurally during iteration.
        for (final String playerName : expired) {
            PluginMain.timers.remove(playerName);
        }
        for (final String key : pending.keySet()) {
            PluginMain.timers.put(key, pending.get(key));
        }
    }
    
    /**
     * Filled once by the static initializer, and read by fixed index, so the entries must stay in
     * the order the decoder produces them.
     */
    private static final String[] strings;
    
    // decodes the string table
    static {
        final String[] decoded = new String[8];
        int index = 0;
        String data = "";
        int length = data.length();
        char segmentLength = '\u0011';
        int position = -1;
        outer:
        while (length > 0) {
            // Each segment's characters are XORed with the current key combined with a mask chosen
            // by position modulo 7, then interned and appended to the table. The character after a
            // segment gives the length of the next segment.
            int key = 122;
            String segment = data.substring(++position, position + segmentLength);
            int mode = -1;
            while (true) {
                final char[] charArray = segment.toCharArray();
                int i = 0;
                do {
                    int mask;
                    switch (i % 7) {
                        case 0: {
                            mask = 24;
                            break;
                        }
                        case 1: {
                            mask = 69;
                            break;
                        }
                        case 2: {
                            mask = 64;
                            break;
                        }
                        case 3: {
                            mask = 99;
                            break;
                        }
                        case 4: {
                            mask = 101;
                            break;
                        }
                        case 5: {
                            mask = 25;
                            break;
                        }
                        default: {
                            mask = 69;
                            break;
                        }
                    }
                    charArray[i] = (char)(charArray[i] ^ (key ^ mask));
                    ++i;
                } while (i < charArray.length);
                final String intern = new String(charArray).intern();
                switch (mode) {
                    case 0: {
                        decoded[index++] = intern;
                        if ((position += segmentLength) < length) {
                            segmentLength = data.charAt(position);
                            break;
                        }
                        break outer;
                    }
                    default: {
                        decoded[index++] = intern;
                        if ((position += segmentLength) < length) {
                            segmentLength = data.charAt(position);
                            continue outer;
                        }
                        // Once the first data string is used up, decoding moves to a second string
                        // with key 28 and mode 0, and in that mode the loop ends when the data
                        // runs out.
                        data = "";
                        length = data.length();
                        segmentLength = '\u0010';
                        position = -1;
                        break;
                    }
                }
                key = 28;
                segment = data.substring(++position, position + segmentLength);
                mode = 0;
            }
        }
        strings = decoded;
    }
}
