/*
 * Steps a player through a sequence of named markers as a repeating Bukkit task. Each run looks up
 * the marker named by points[stepIndex] in the player's world, holds a spawned entity at that
 * marker, and moves on to the next index. The first step also saves the player's game mode,
 * switches the player to spectator and brings them near. Once the index runs past the end, the
 * entity is held at the last location for twenty more runs. The task then removes the entity,
 * re-applies the listed blocks, restores the saved mode and cancels itself.
 */
package ixveza;

import java.util.Iterator;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

class SpectatorTask extends BukkitRunnable {
    private static final String[] messages;
    LivingEntity entity;
    /**
     * Starts at 5, so the first marker shown is points[5]. The index only ever increases, so lower
     * entries are never read.
     */
    int stepIndex = 5;
    int removeCounter = 0;
    private final String[] points;
    private final Player player;
    private final String label;
    private final List blocks;
    boolean spectating = false;
    final DesignPreviewTask spawner;
    private final PlayerData state;
    /**
     * Holds the last marker location, where the entity is kept during the closing runs.
     */
    Location location;
    boolean messageSent = false;

    static {
        // Decodes the message table chunk by chunk.
        String[] decoded = new String[3];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunk = '\u0014';
        int pos = -1;

        // Each chunk is XORed with 44 combined with a key chosen by position modulo 7. The
        // character after a chunk gives the next chunk's length.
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
                            key = 10;
                            break;
                        case 1:
                            key = 26;
                            break;
                        case 2:
                            key = 93;
                            break;
                        case 3:
                            key = 122;
                            break;
                        case 4:
                            key = 109;
                            break;
                        case 5:
                            key = 49;
                            break;
                        default:
                            key = 47;
                    }

                    chars[k] = (char) (chars[k] ^ (44 ^ key));
                    ++k;
                    checkEnd = true;
                }
            }

            decoded[index++] = new String(chars).intern();
            if ((pos += chunk) >= encodedLength) {
                break;
            }

            chunk = encoded.charAt(pos);
        }

        messages = decoded;
    }

    SpectatorTask(DesignPreviewTask spawner, Player player, String[] points, String label, List blocks, PlayerData state) {
        Module.getStrings();
        this.spawner = spawner;
        this.player = player;
        this.points = points;
        this.label = label;
        this.blocks = blocks;
        this.state = state;
        // When no plugin instance is available, the shared Module strings are set to a fresh
        // five-slot array.
        if (PluginMain.getInstance() == null) {
            Module.setStrings(new String[5]);
        }
    }

    public void run() {
        tick: {
            String[] flags = Module.getStrings();
            int locked = 0;
            Location point;

            try {
                // An index past the end of points throws here and becomes a null point, and a null
                // point selects the closing phase below.
                DesignLocation marker = DesignPreviewTask.getManager(this.spawner).getMarker(this.player.getWorld(), this.points[this.stepIndex]);
                point = marker.location;
                locked = marker.useCondition ? 1 : 0;
            } catch (ArrayIndexOutOfBoundsException e) {
                point = null;
            }

            int i;
            if (point == null) {
                i = this.messageSent ? 1 : 0;
                if (flags == null) {
                    if (i == 0) {
                        this.player.sendMessage(messages[2] + this.label);
                        this.messageSent = true;
                    }

                    ++this.removeCounter;
                    i = this.entity.isValid() ? 1 : 0;
                }

                if (flags == null) {
                    // The entity may have died or despawned, so it is respawned at the last
                    // location when it is no longer valid.
                    if (i == 0) {
                        DesignManager manager = DesignPreviewTask.getManager(this.spawner);
                        this.entity = manager.spawnEntity(1, this.location);
                    }

                    this.entity.setHealth(20.0);
                    this.entity.teleport(this.location);
                    i = this.removeCounter;
                }

                if (flags == null) {
                    // removeCounter is incremented before this test, so closing runs 1 through 20
                    // return here and run 21 goes on to cleanup.
                    if (i <= 20) {
                        return;
                    }

                    this.entity.remove();
                    DesignPreviewTask.getManager(this.spawner).entities.remove(this.entity);
                    i = 0;
                }

                try {
                    Iterator iterator = this.blocks.iterator();
                    boolean checkNext = flags == null;

                    while(true) {
                        if (checkNext) {
                            if (!iterator.hasNext()) {
                                break;
                            }

                            checkNext = false;
                        }

                        org.bukkit.block.Block block = ((Location)iterator.next()).getBlock();
                        BlockState state = block.getState();
                        // A forced update writes each listed block's current state back to the
                        // world.
                        state.update(true);
                        checkNext = true;
                    }
                } catch (Exception e) {
                    // The first failure ends the loop, and its trace is printed once because i is
                    // then set to 1.
                    if (flags == null && i == 0) {
                        e.printStackTrace();
                        i = 1;
                    }
                }

                // Restores the mode saved on the first step, then clears it so that a later task
                // saves a fresh one.
                if (flags == null && this.state.gameMode != null) {
                    this.player.setGameMode(this.state.gameMode);
                }

                this.state.gameMode = null;
                this.cancel();
                this.player.sendMessage(messages[0]);
                if (flags == null) {
                    break tick;
                }
            }

            i = this.spectating ? 1 : 0;
            if (flags == null) {
                if (i == 0) {
                    // Saves only when nothing is stored yet, so an earlier saved mode is not
                    // overwritten with spectator.
                    if (this.state.gameMode == null) {
                        this.state.gameMode = this.player.getGameMode();
                    }

                    // NoSuchFieldError is swallowed on servers whose GameMode has no SPECTATOR
                    // constant.
                    try {
                        this.player.setGameMode(GameMode.SPECTATOR);
                    } catch (NoSuchFieldError e) {
                    }

                    this.player.sendMessage(messages[1]);
                    this.entity = DesignPreviewTask.getManager(this.spawner).spawnEntity(1, point);
                    this.spectating = true;
                    // The target is 0.7 above the marker and one unit back along its facing,
                    // because getDirection is a unit vector. For example, a marker at (0,64,0)
                    // facing +X gives (-1,64.7,0), and the player is moved there only when more
                    // than 17 blocks away.
                    Location target = point.clone().add(0.0, 0.7, 0.0).subtract(point.getDirection());
                    double dist = this.player.getLocation().distance(target);
                    if (dist > 17.0) {
                        this.player.teleport(target);
                    }

                    if (this.player.getAllowFlight()) {
                        this.player.setFlying(true);
                    }
                }

                i = this.entity.isValid() ? 1 : 0;
                // A dead or despawned entity is replaced here with kind 2, not the kind 1 used on
                // the first step.
                if (i == 0) {
                    this.entity = DesignPreviewTask.getManager(this.spawner).spawnEntity(2, point);
                }

                // Reset on each run so that damage and fall distance do not build up while the
                // entity is moved.
                this.entity.setFallDistance(0.0F);
                this.entity.setHealth(20.0);
                this.entity.teleport(point);
                i = locked;
            }

            // On the normal path, i holds the marker's useCondition, and when it is set the entity
            // swings its main hand. NoSuchMethodError is ignored on APIs that lack that method.
            if (i != 0) {
                try {
                    this.entity.swingMainHand();
                } catch (NoSuchMethodError e) {
                }
            }

            this.location = point;
            // Moves on to the next marker. Once the index is past the end of points, the next run
            // enters the closing phase.
            ++this.stepIndex;
        }
    }
}
