/*
 * Runs once per call over every player in the manager's player collection: it feeds a stationary
 * move event through the shared movement listener, then moves several per-player levels held in
 * PlayerData toward 1.0 or 0.0 depending on what the player is doing. Blocking, sprinting and
 * sneaking come from the Player; the tracked and decay flags are read from PlayerData, where other
 * code sets them. The step size scales with PluginMain.staminaSpeed. Level updates only run when
 * Module.getStrings() returns null. The two chat messages used here are built once, when the class
 * is initialised.
 */
package ixveza;

import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

class StaminaTask implements Runnable
{
    /**
     * Shared plugin object whose players, playerData and notifiedPlayers collections this task
     * reads on every run.
     */
    final PluginMain manager;
    /**
     * Index 0 is sent to notified players while they block, index 1 while they sprint.
     */
    private static final String[] MESSAGES;
    
    StaminaTask(final PluginMain manager) {
        this.manager = manager;
    }
    
    @Override
    public void run() {
        final double tick = 0.05 * PluginMain.staminaSpeed;
        final String[] strings = Module.getStrings();
        // With staminaSpeed 1.0, tick is 0.05 and step is 0.2, so a level climbs from 0.0 to 1.0
        // in five runs.
        final double step = tick * 4.0;
        final Iterator iterator = this.manager.players.iterator();
        // when strings is set, the first player is taken without a hasNext check
        boolean checkNext = strings == null;
        while (!checkNext || iterator.hasNext()) {
            checkNext = true;
            // Elements of manager.players are cast to Player, so the collection must hold only
            // Player objects.
            final Player player = (Player) iterator.next();
            // The paired markTiming(3) calls bracket the move replay, and the paired markTiming(5)
            // calls bracket the level update.
            this.manager.markTiming(3);
            try {
                final Location location = player.getLocation();
                // From and to are the same location, so the listener sees a move of zero distance.
                final PlayerMoveEvent event = new PlayerMoveEvent(player, location, location);
                // lastReach is true only for this synthetic call and is set back to false after it
                // returns.
                MovementListener.instance.lastReach = true;
                MovementListener.instance.onPlayerMove(event);
                MovementListener.instance.lastReach = false;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.manager.markTiming(3);
            this.manager.markTiming(5);
            try {
                // Stamina data is looked up by player name, so it must have been stored under the
                // same name.
                final PlayerData stamina = (PlayerData) this.manager.playerData.get(player.getName());
                final boolean blocking = player.isBlocking();
                if (strings == null) {
                    // each level moves towards 1.0 while its state is active and towards 0.0 otherwise
                    if (blocking) {
                        // The message is sent on every run while the player blocks, not just once
                        // when blocking starts.
                        if (this.manager.notifiedPlayers.contains(player.getName())) {
                            player.sendMessage(StaminaTask.MESSAGES[0]);
                        }
                        // Because the clamp sets the level to exactly 1.0, this check stops
                        // further additions once it is full; the matching != 0.0 checks do the
                        // same when falling.
                        if (stamina.blockLevel != 1.0) {
                            stamina.blockLevel += step;
                            if (stamina.blockLevel > 1.0) {
                                stamina.blockLevel = 1.0;
                            }
                        }
                    }
                    else if (stamina.blockLevel != 0.0) {
                        stamina.blockLevel -= step;
                        if (stamina.blockLevel < 0.0) {
                            stamina.blockLevel = 0.0;
                        }
                    }
                    if (player.isSprinting()) {
                        if (this.manager.notifiedPlayers.contains(player.getName())) {
                            player.sendMessage(StaminaTask.MESSAGES[1]);
                        }
                        if (stamina.sprintLevel != 1.0) {
                            stamina.sprintLevel += step;
                            if (stamina.sprintLevel > 1.0) {
                                stamina.sprintLevel = 1.0;
                            }
                        }
                    }
                    else if (stamina.sprintLevel != 0.0) {
                        stamina.sprintLevel -= step;
                        if (stamina.sprintLevel < 0.0) {
                            stamina.sprintLevel = 0.0;
                        }
                    }
                    if (stamina.trackedState) {
                        if (stamina.trackedLevel != 1.0) {
                            stamina.trackedLevel += step;
                            if (stamina.trackedLevel > 1.0) {
                                stamina.trackedLevel = 1.0;
                            }
                        }
                    }
                    else if (stamina.trackedLevel != 0.0) {
                        stamina.trackedLevel -= step;
                        if (stamina.trackedLevel < 0.0) {
                            stamina.trackedLevel = 0.0;
                        }
                    }
                    if (stamina.fixedDecayState) {
                        if (stamina.fixedDecayLevel != 1.0) {
                            stamina.fixedDecayLevel += step;
                            if (stamina.fixedDecayLevel > 1.0) {
                                stamina.fixedDecayLevel = 1.0;
                            }
                        }
                    }
                    else if (stamina.fixedDecayLevel != 0.0) {
                        // This decay is a fixed 0.025 per run that ignores staminaSpeed, so a full
                        // level needs 40 runs to reach 0.0.
                        stamina.fixedDecayLevel -= 0.025;
                        if (stamina.fixedDecayLevel < 0.0) {
                            stamina.fixedDecayLevel = 0.0;
                        }
                    }
                    if (stamina.halfDecayState) {
                        if (stamina.halfDecayLevel != 1.0) {
                            stamina.halfDecayLevel += step;
                            if (stamina.halfDecayLevel > 1.0) {
                                stamina.halfDecayLevel = 1.0;
                            }
                        }
                    }
                    else if (stamina.halfDecayLevel != 0.0) {
                        // Falls at half of step; with step 0.2 that is 0.1 per run, so ten runs
                        // from 1.0 to 0.0.
                        stamina.halfDecayLevel -= step / 2.0;
                        if (stamina.halfDecayLevel < 0.0) {
                            stamina.halfDecayLevel = 0.0;
                        }
                    }
                    if (player.isSneaking()) {
                        if (stamina.sneakLevel != 1.0) {
                            // Sneaking fills at half of step and drains at one and a half times
                            // step; with step 0.2 it takes ten runs to fill, while draining goes
                            // 1.0, 0.7, 0.4, 0.1, then clamps to 0.0.
                            stamina.sneakLevel += step * 0.5;
                            if (stamina.sneakLevel > 1.0) {
                                stamina.sneakLevel = 1.0;
                            }
                        }
                    }
                    else if (stamina.sneakLevel != 0.0) {
                        stamina.sneakLevel -= step * 1.5;
                        if (stamina.sneakLevel < 0.0) {
                            stamina.sneakLevel = 0.0;
                        }
                    }
                }
            }
            catch (Exception ex2) {}
            // Any exception in the level update is dropped, so the closing timing mark still runs
            // and the loop moves on to the next player.
            this.manager.markTiming(5);
        }
    }
    
    static {
        // The array holds two entries, so the data must split into at most two chunks.
        final String[] decoded = new String[2];
        int count = 0;
        final String data = "";
        final int dataLength = data.length();
        // The first chunk's length is fixed here; after that, the character just past each chunk
        // gives the next chunk's length.
        char chunkLength = '\t';
        int offset = -1;
        while (dataLength > 0) {
            ++offset;
            // offset is raised by one before each substring, which skips the length character that
            // comes before the chunk.
            final char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            // each chunk is xor-decoded with a rotating seven-value key
            do {
                final int key;
                switch (pos % 7) {
                    case 0:
                        key = 28;
                        break;
                    case 1:
                        key = 35;
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 111;
                        break;
                    case 4:
                        key = 19;
                        break;
                    case 5:
                        key = 86;
                        break;
                    default:
                        key = 64;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (8 ^ key));
                ++pos;
            } while (chars.length > pos);
            // Each decoded chunk is interned and stored at the next free index, in the order the
            // chunks appear.
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset >= dataLength) {
                break;
            }
            // The loop stops once offset reaches the end of the data; otherwise it reads the next
            // length from this position.
            chunkLength = data.charAt(offset);
        }
        // The array is assigned once here and never replaced, so run() always indexes the same two
        // entries.
        MESSAGES = decoded;
    }
}
