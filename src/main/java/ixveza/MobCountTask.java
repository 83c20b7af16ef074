/*
 * Settles one mob for a player. If the mob is still in the owner's trackedMobs when the task runs,
 * the player's tally in playerCounts rises by one and a violation is logged with a multiplier that
 * can be set in config. Otherwise the tally falls by one and is deleted once it goes negative.
 * After either branch the entity is removed from the world and from the owner's mobTasks. The
 * label table built at class load supplies the config keys and the log arguments.
 */
package ixveza;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

class MobCountTask implements Runnable {
    private final Player player;
    final PluginMain owner;
    private final LivingEntity entity;
    /**
     * Filled once by the static block. Index 0 is read as a config boolean key, index 2 as a
     * config double key, and indexes 1, 3 and 4 are passed to logViolation.
     */
    private static final String[] labels;

    static {
        // Decodes the label table from two encoded parts with different seeds.
        String[] decoded = new String[5];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunk = '\u001f';
        int pos = -1;
        int seed = 43;
        boolean secondPart = false;

        // Each pass XORs one chunk with the seed combined with a key picked by the character's
        // position modulo 7. The character after a chunk gives the next chunk's length, and the
        // loop restarts at most once, on the second part.
        while (encodedLength > 0) {
            ++pos;
            char[] chars = encoded.substring(pos, pos + chunk).toCharArray();
            int count = chars.length;
            int k = 0;
            boolean checkEnd = count > 1;

            while (true) {
                if (checkEnd) {
                    if (count <= k) {
                        break;
                    }

                    checkEnd = false;
                } else {
                    int key;
                    switch (k % 7) {
                        case 0:
                            key = 43;
                            break;
                        case 1:
                            key = 66;
                            break;
                        case 2:
                            key = 51;
                            break;
                        case 3:
                            key = 27;
                            break;
                        case 4:
                            key = 127;
                            break;
                        case 5:
                            key = 5;
                            break;
                        default:
                            key = 57;
                    }

                    chars[k] = (char) (chars[k] ^ (seed ^ key));
                    ++k;
                    checkEnd = true;
                }
            }

            decoded[index++] = new String(chars).intern();
            if ((pos += chunk) < encodedLength) {
                chunk = encoded.charAt(pos);
                continue;
            }

            if (secondPart) {
                break;
            }

            encoded = "";
            encodedLength = "".length();
            chunk = '\n';
            pos = -1;
            seed = 36;
            secondPart = true;
        }

        labels = decoded;
    }

    MobCountTask(PluginMain owner, LivingEntity entity, Player player) {
        this.owner = owner;
        this.entity = entity;
        this.player = player;
    }

    @Override
    public void run() {
        String[] flags = Module.getStrings();

        try {
            LivingEntity entity = this.entity;
            boolean contains = this.owner.trackedMobs.contains(entity);
            if (flags == null && contains) {
                // Loops so that every copy of the entity leaves the collection, not just the first
                // one.
                while (this.owner.trackedMobs.contains(entity)) {
                    this.owner.trackedMobs.remove(entity);
                }

                if (!this.owner.playerCounts.containsKey(this.player.getName())) {
                    this.owner.playerCounts.put(this.player.getName(), 0.0);
                }

                // Example: a stored 2.0 becomes 3.0, and that new tally is the value the log
                // receives.
                double count = (Double)this.owner.playerCounts.get(this.player.getName()) + 1.0;
                this.owner.playerCounts.put(this.player.getName(), count);
                double multiplier = 1.0;
                if (PluginMain.configManager.getBoolean(labels[0])) {
                    multiplier = PluginMain.configManager.getDouble(labels[2]);
                }

                PluginMain.alerts.logViolation(this.player, labels[4], labels[3], labels[1], count, multiplier);
            } else {
                if (flags == null) {
                    contains = this.owner.playerCounts.containsKey(this.player.getName());
                }

                if (!contains) {
                    this.owner.playerCounts.put(this.player.getName(), 0.0);
                }

                // Example: a player with no entry starts at 0.0 and drops to -1.0, which the
                // negative check below then deletes.
                double count = (Double)this.owner.playerCounts.get(this.player.getName()) - 1.0;
                this.owner.playerCounts.put(this.player.getName(), count);
                // When getStrings returned an array, the task stops here and skips the entity
                // cleanup at the end.
                if (flags != null) {
                    return;
                }

                if (count < 0.0) {
                    this.owner.playerCounts.remove(this.player.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after either branch and after a caught exception, unless the early return above
        // fired.
        this.entity.remove();
        this.owner.mobTasks.remove(this.entity);
    }
}
