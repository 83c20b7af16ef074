/*
 * Limits how fast and where a player may place blocks, cancelling placements and keeping a
 * violation level per player name. Each placement goes through onBlockPlace, which counts
 * placements per name, counts placements not above the player and near them, and adds names to the
 * shared warned and blocked lists. decayViolations later takes and clears those counts, then
 * raises or lowers each player's level. The constructor schedules a repeating task that is given
 * this module, and onPlayer drops all state for a name. Settings keys and log text come from the
 * string table built in the static initializer, which also creates the two shared lists.
 */
package ixveza;

import java.util.ArrayList;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class BlockPlaceListener extends Module implements Listener {
    public static BlockPlaceListener instance;
    /**
     * Placements per player name since the last decay pass; the first placement stores 1, and the
     * blocking paths overwrite it with the rate limit.
     */
    HashMap placeCounts = new HashMap();
    /**
     * Placements that were both not above the player and within the configured gap, per name;
     * cleared together with placeCounts.
     */
    HashMap flyCounts = new HashMap();
    /**
     * Static and created in the static initializer, so every instance shares it; decayViolations
     * uses whether a name was present to pick the logged type.
     */
    public static ArrayList blockedPlayers;
    public static ArrayList warnedPlayers;
    /**
     * Violation level per name, stored as a Double; only decayViolations changes it.
     */
    public HashMap violationLevels = new HashMap();

    public BlockPlaceListener(String name, String configKey) {
        super(name, configKey, strings3[23]);
        super.register(this);
        instance = this;
        // Repeats every 20 server ticks, starting at once.
        Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(PluginMain.plugin, new OwnerUpdateTask(this), 0L, 20L);
    }

    @Override
    public void onDisable() {
        BlockPlaceEvent.getHandlerList().unregister(this);
    }

    @Override
    public void onPlayer(Player player) {
        // Clears all five per-name stores, so a later player with this name starts from zero
        // counts and no level.
        placeCounts.remove(player.getName());
        flyCounts.remove(player.getName());
        violationLevels.remove(player.getName());
        warnedPlayers.remove(player.getName());
        blockedPlayers.remove(player.getName());
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        // Recorded before the enabled and player checks, so it is updated for every placement,
        // even while the module is off.
        PluginMain.alerts.lastPlacedBlock.put(player, event.getBlock().getLocation());
        if (!settings.getBoolean(strings3[20])) {
            return;
        }
        if (!core.players.contains(player)) {
            return;
        }
        int maxFlyRate = settings.getInt(strings3[18], true);
        // The first placement in a cycle only stores 1; every check below runs only from the
        // second placement on.
        if (!placeCounts.containsKey(player.getName())) {
            placeCounts.put(player.getName(), 1);
        } else {
            int count = (int) placeCounts.get(player.getName());
            count++;
            placeCounts.put(player.getName(), count);
            // With a limit of 8, the ninth placement in one cycle is cancelled; exempt players are
            // still counted but not cancelled.
            if (count > maxFlyRate) {
                boolean playerExempt = PluginMain.alerts.isExempt(player);
                if (!playerExempt) {
                    event.setCancelled(true);
                    log(player.getName() + strings3[8] + count + strings3[4] + maxFlyRate);
                }
            }

            Block placed = event.getBlock();

            double jumpUpGap = 0;
            for (PotionEffect e : player.getActivePotionEffects()) {
                if (!e.getType().equals(PotionEffectType.JUMP)) {
                    continue;
                }
                double level = e.getAmplifier();
                if (level < 1) {
                    level = 1;
                }
                if (level > 2) {
                    level = 2.0;
                }
            }
            if (!player.isFlying()) {
                if (!settings.hasValue(strings3[0]) || settings.getBoolean(strings3[22])) {
                    double maxGap = 1.5;
                    maxGap = settings.getDouble(strings3[12], true);
                    // Counts only blocks whose Y is not above the player's and that
                    // PluginMain.getDistance reports as nearer than maxGap.
                    if (placed.getLocation().getY() <= player.getLocation().getY()
                            && PluginMain.getDistance(placed.getLocation(), player.getLocation()) < maxGap) {
                        if (!flyCounts.containsKey(player.getName())) {
                            flyCounts.put(player.getName(), 1);
                        } else {
                            int tooHigh = (int) flyCounts.get(player.getName());
                            tooHigh++;
                            flyCounts.put(player.getName(), tooHigh);
                            double maxFlyThrees = 2;
                            maxFlyThrees = settings.getDouble(strings3[2], true);
                            // With maxFlyThrees 2, the first qualifying placement stores 1 and the
                            // third makes tooHigh 3 and is cancelled; unlike the rate check, this
                            // cancel ignores exemption.
                            if (tooHigh > maxFlyThrees) {
                                // Raise the count to the limit so further placements this cycle exceed it
                                placeCounts.put(player.getName(), maxFlyRate);
                                if (!warnedPlayers.contains(player.getName())) {
                                    warnedPlayers.add(player.getName());
                                }
                                event.setCancelled(true);
                                log(player.getName() + strings3[13] + tooHigh + strings3[3] + maxFlyThrees);
                            }
                        }
                    }
                }
            }

            // Applies only to players in PluginMain.trackedPlayers; every blocking path below sets
            // the count to the limit, so the next placement trips the rate check.
            if (count > 1 && PluginMain.trackedPlayers.contains(player)
                    && (!settings.hasValue(strings3[14]) || settings.getBoolean(strings3[19]))) {
                if (settings.hasValue(strings3[5]) && !settings.getBoolean(strings3[21])) {
                    placeCounts.put(player.getName(), maxFlyRate);
                    if (!blockedPlayers.contains(player.getName())) {
                        blockedPlayers.add(player.getName());
                    }
                    event.setCancelled(true);
                } else if (placed.getLocation().getY() < player.getLocation().getY()) {
                    if (PluginMain.getDistance(placed.getLocation(), player.getLocation()) < 2) {
                        placeCounts.put(player.getName(), maxFlyRate);
                        if (!blockedPlayers.contains(player.getName())) {
                            blockedPlayers.add(player.getName());
                        }
                        event.setCancelled(true);
                    } else if (count > 3) {
                        placeCounts.put(player.getName(), maxFlyRate);
                        if (!blockedPlayers.contains(player.getName())) {
                            blockedPlayers.add(player.getName());
                        }
                        event.setCancelled(true);
                        log(player.getName() + strings3[15] + count + strings3[16]);
                    }
                }
            }
        }
        // isCancelled also reflects cancellation by earlier handlers, so targetBlock only follows
        // placements that went through.
        PlayerData data = PlayerData.getData(player);
        if (!event.isCancelled())
            data.targetBlock = event.getBlock();
    }

    public void decayViolations() {
        // Read before the enabled check; a count above this value raises the level, and any other
        // count lowers it.
        int decayOver = settings.getInt(strings3[9], true);
        if (!settings.getBoolean(strings3[1])) {
            return;
        }
        // Only players in core.players with a placement since the last pass are handled; the
        // others keep their level unchanged.
        for (Player player : core.players) {
            if (!placeCounts.containsKey(player.getName())) {
                continue;
            }
            int count = (int) placeCounts.get(player.getName());
            placeCounts.remove(player.getName());
            flyCounts.remove(player.getName());
            // ArrayList.remove returns whether the name was present, and that decides the logged
            // type below.
            boolean warned = warnedPlayers.remove(player.getName());
            boolean blocked = blockedPlayers.remove(player.getName());
            if (count > decayOver) {
                if (violationLevels.containsKey(player.getName())) {
                    double level = (double) violationLevels.get(player.getName());
                    level += 1;
                    violationLevels.put(player.getName(), level);

                    String type = strings3[6];
                    if (warned) {
                        type = strings3[10];
                    }
                    // Blocked takes precedence over warned when a name was in both lists.
                    if (blocked) {
                        type = strings3[17];
                    }
                    logger.logViolation(player, strings3[11], strings3[6], type, level, settings.getDouble(strings3[7], true));
                } else {
                    // A first offence only sets the level to 1 without logging, so logging starts
                    // when the level reaches 2.
                    violationLevels.put(player.getName(), 1.);
                }
            } else {
                // A first quiet pass creates the entry at 0 and skips the decrement.
                if (!violationLevels.containsKey(player.getName())) {
                    violationLevels.put(player.getName(), 0.);
                    continue;
                }
                double vl = (double) violationLevels.get(player.getName());
                vl -= 1;
                // A negative result is not stored, so a level floors at 0: 2 becomes 1, then 0,
                // then stays 0.
                if (vl >= 0) {
                    violationLevels.put(player.getName(), vl);
                }
            }
        }
    }

    static private final String[] strings3;

    // Decodes the string table: pieces of the first data string use key 35, those of the second key 6
    static {
        String[] decoded = new String[24];
        int index = 0;
        String data = "";
        int dataLength = ("").length();
        char pieceLength = 20;
        int pos = -1;
        int key = 35;
        boolean secondData = false;

        // Each pass decodes one piece; the char after a piece gives the next piece's length, and
        // the pos++ at the top steps past that char.
        while (true) {
            pos++;
            if (dataLength > 0) {
            String piece = data.substring(pos, pos + pieceLength);
            char[] chars = piece.toCharArray();
            int j = 0;
            // A piece of at most one char is decoded once before the length is checked
            boolean decodeFirst = chars.length <= 1;
            while (decodeFirst || chars.length > j) {
                decodeFirst = false;
                int mask;
                // The mask repeats every seven chars, with position 6 falling to the default.
                switch (j % 7) {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 73;
                        break;
                    case 2:
                        mask = 102;
                        break;
                    case 3:
                        mask = 74;
                        break;
                    case 4:
                        mask = 60;
                        break;
                    case 5:
                        mask = 79;
                        break;
                    default:
                        mask = 73;
                }
                // XOR with key ^ mask, so applying the same step again restores the input.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            }

            // intern makes equal decoded values share one String instance.
            String value = (new String(chars)).intern();
            decoded[index++] = value;
            }
            if ((pos += pieceLength) < dataLength) {
                pieceLength = data.charAt(pos);
                continue;
            }
            // Once the second data string is done, the table and the shared lists are published;
            // otherwise the state is reset for the second pass.
            if (secondData) {
                strings3 = decoded;
                blockedPlayers = new ArrayList();
                warnedPlayers = new ArrayList();
                break;
            }
            data = "";
            dataLength = ("").length();
            pieceLength = 20;
            pos = -1;
            key = 6;
            secondData = true;
        }
    }
}
