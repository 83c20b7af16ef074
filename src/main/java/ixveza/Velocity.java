/*
 * Examines the knockback vectors the server applies to players and sets up follow-up checks on
 * them. onVelocity passes each vector through settings, exemption and threshold filters. It then
 * casts rays from points around the player's body along the push direction. Only when no counted
 * block stands in the way does it schedule a per-tick ProximityTask carrying the expected vector,
 * tolerance and time window. Outgoing ENTITY_VELOCITY packets are recorded into PlayerData through
 * readVelocityPacket, and spawnTrail/spawnMarker start EffectTask timers. Config keys and messages
 * come from the static strings5 table, and the static active flag is shared by every instance.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.ArrayList;
import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.util.Vector;

public class Velocity extends Module implements Listener {

    /**
     * Raw map keyed by player name; onPlayer drops the player's entry.
     */
    HashMap trackedPlayers = new HashMap();
    BlockType excludedBlock = BlockType.COBWEB;
    /**
     * Set by the constructor, so it refers to the most recently constructed module.
     */
    public static Velocity instance;
    public Velocity(String name, String fileName) {
        super(name, fileName, strings5[4]);
        super.enable(this, true);
        instance = this;
    }
    @Override
    public void onSetup() {
        // Each call adds another packet listener instance, so setup should run once per enable.
        registerPacketListener();
    }
    @Override
    public void onDisable() {
        // Removes this module from the PlayerVelocityEvent handler list only.
        PlayerVelocityEvent.getHandlerList().unregister(this);
    }
    /**
     * Stops one repeating check: its Window leaves the player's list and the scheduler task with
     * that id is cancelled.
     */
    public void cancelRepeat(int taskId, PlayerData data, Window window) {
        data.windows.remove(window);
        Bukkit.getScheduler().cancelTask(taskId);
    }

    @Override
    public void onPlayer(Player player) {
        trackedPlayers.remove(player.getName());
    }

    public void registerPacketListener() {
        // Subscribes only to server-bound-to-client ENTITY_VELOCITY packets at NORMAL priority,
        // wrapped in a PacketVelocityListener.
        protocolManager.addPacketListener(
                new PacketVelocityListener(this, PluginMain.plugin,
                        ListenerPriority.NORMAL, new PacketType[]{PacketType.Play.Server.ENTITY_VELOCITY}));
    }

    /**
     * With no count in flagCounts[0], only the plain half-horizontal marker is spawned. Otherwise
     * slot 1 gets half the stored velocity plus the halved input, slot 0 the plain marker, and
     * slots from 2 a grid of horizontal offsets. Because slots run up to 20, flagCounts must hold
     * at least 21 entries.
     */
    public void spawnTrail(Player player, Location l, double x, double y, double z) {
        PlayerData data = PlayerData.getData(player);
        long time = System.nanoTime();
        if (data.flagCounts[0] <= 0) {
            spawnMarker(player, l, x / 2d, y, z / 2d, time, 0);
            return;
        }
        Vector dt = data.velocity.clone();
        // A falling stored velocity is flattened when the new push goes upward, so it cannot
        // cancel the lift.
        if (dt.getY() < 0 && y > 0) {
            dt.setY(0);
        }
        // divide works in place, so dt and alteredStartVector are the same vector from here on.
        Vector alteredStartVector = dt.divide(new Vector(2,2,2));
        alteredStartVector.add(new Vector(x / 2d, y, z / 2d));
        spawnMarker(player, l, alteredStartVector.getX(),  alteredStartVector.getY(), alteredStartVector.getZ(), time, 1);

        spawnMarker(player, l, x / 2d, y, z / 2d, time, 0);
        int i = 2;
        // The grid spans ±spread with step spread/2, where spread is (|x/2|+|z/2|)/8. For x=0.8,
        // z=0, spread is 0.05 and the step 0.025, giving about four values per axis. When x and z
        // are both zero, spread is 0 and no grid marker is spawned.
        for(double lower = -((Math.abs(x / 2d) + Math.abs(z / 2d)) / 8d); lower < ((Math.abs(x / 2d) + Math.abs(z / 2d)) / 8d); lower += (((Math.abs(x / 2d) + Math.abs(z / 2d)) / 8d) / 2d)) {
            for (double lowerInner = -((Math.abs(x / 2d) + Math.abs(z / 2d)) / 8d); lowerInner < ((Math.abs(x / 2d) + Math.abs(z / 2d)) / 8d); lowerInner += (((Math.abs(x / 2d) + Math.abs(z / 2d)) / 8d) / 2d)) {
                // Caps slots at 20; the break leaves only the inner loop, so the remaining outer
                // passes end immediately.
                if (i > 20) {
                    break;
                }
                spawnMarker(player, l, x / 2d + lower, y, z / 2d + lowerInner, time, i++);
            }
        }
    }

    /**
     * Spawns a 2048-health villager at the target only when the setting is on (default off). It
     * then counts the slot and starts an EffectTask whose first run comes one tick later.
     */
    public void spawnMarker(Player p, Location target, double nx, double ny, double nz, long time, int i) {
        PlayerData data = PlayerData.getData(p);
        boolean inactive = isInactive();
        LivingEntity e = null;
        if (settings.getBoolean(strings5[3], false)) {
            e = (LivingEntity) target.getWorld().spawnEntity(target, EntityType.VILLAGER);
            e.setMaxHealth(2048);
            e.setHealth(2048);
        }
        ShotRecord record = new ShotRecord(true);
        data.lastTime = time;
        data.flagCounts[i]++;
        record.taskId = Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(PluginMain.plugin, new EffectTask(this, target, nx, ny, nz, p, data, time, i, e, record), 1, 0);
        if (PluginMain.getInstance() == null) {
            setActive(!inactive);
        }
    }
    public void onPacketEvent(PacketEvent e) {
        // Packets are ignored unless this setting is true.
        if (!settings.getBoolean(strings5[18])) return;
        Player player = e.getPlayer();
        // Reads go through a shallow clone instead of the event's own packet.
        PacketContainer packet = e.getPacket().shallowClone();
        readVelocityPacket(player, packet);
    }
    public void readVelocityPacket(Player p, PacketContainer packet) {
        // The three doubles are read before the null check, so a packet without three double
        // fields throws even for a null player.
        double x = packet.getDoubles().read(0);
        double y = packet.getDoubles().read(1);
        double z = packet.getDoubles().read(2);
        if (p == null) {
            return;
        }
        PlayerData data = PlayerData.getData(p);
        Location location = new Location(p.getWorld(), x, y, z);
        // Values within sqrt(0.32), about 0.57 blocks, of the last respawn point are skipped;
        // distanceSquared throws if lastRespawn is in another world.
        if (data.lastRespawn != null && data.lastRespawn.distanceSquared(location) < 0.32) {
            return;
        }
        data.interactions.add(location);
    }
    public void onVelocity(final Player player, final Vector vec) {
        if (!settings.getBoolean(strings5[5]) || isExemptPlayer(player)) return;
        PlayerData data = PlayerData.getData(player);

        if (data.breaking) return;
        try {
            if (data.mount == null) return;
            if (player.isDead() || logger.shouldIgnore(player)) return;
            if (logger.isExcluded(player)) return;
            Vector horizontal = vec.clone().setY(0).normalize();
            // Horizontal Manhattan size, e.g. (0.3, 0.4, -0.2) gives 0.5; the threshold defaults
            // to 0.1.
            double sum = Math.abs(vec.getX()) + Math.abs(vec.getZ());

            if (sum < settings.getDouble(strings5[17], 0.1d)) return;
            // When the first setting is off or the second on, only players in checkedPlayers are
            // examined.
            if (!settings.getBoolean(strings5[19]) || settings.getBoolean(strings5[14])) {
                if (!PluginMain.checkedPlayers.contains(player.getName())) return;
            }
            Location origin = player.getLocation();
            Location position = player.getLocation();
            boolean blocked = false;
            // Rays run twice the push length, e.g. a 0.5 push is traced over 1.0 block.
            double testDistance = vec.length() * 2d;
            Vector direction = vec.clone().normalize();

            // A downward component is dropped and the rest renormalized so the rays stay level,
            // e.g. (0.6, -0.8, 0) becomes (1, 0, 0).
            if (direction.getY() < 0) {
                direction.setY(0);
                direction = direction.normalize();
            }
            // Ten starts at heights 0.5 and 1.5, at the centre and four ±0.25 corners; the
            // optional setting adds eight corner starts at feet and head height, for 18 in all.
            if (settings.getBoolean(strings5[13], true)) {
                Location testStartOrigin = player.getLocation();
                ArrayList<Location> testStartOrigins = new ArrayList<>();
                testStartOrigins.add(testStartOrigin.clone().add(0, 0.5, 0));
                testStartOrigins.add(testStartOrigin.clone().add(0, 1.5, 0));
                testStartOrigins.add(testStartOrigin.clone().add(0.25, 0.5, 0.25));
                testStartOrigins.add(testStartOrigin.clone().add(0.25, 1.5, 0.25));
                testStartOrigins.add(testStartOrigin.clone().add(-0.25, 0.5, -0.25));
                testStartOrigins.add(testStartOrigin.clone().add(-0.25, 1.5, -0.25));
                testStartOrigins.add(testStartOrigin.clone().add(-0.25, 0.5, 0.25));
                testStartOrigins.add(testStartOrigin.clone().add(-0.25, 1.5, 0.25));
                testStartOrigins.add(testStartOrigin.clone().add(0.25, 0.5, -0.25));
                testStartOrigins.add(testStartOrigin.clone().add(0.25, 1.5, -0.25));
                if (settings.getBoolean(strings5[0], true)) {
                    testStartOrigins.add(testStartOrigin.clone().add(0.25, 0, 0.25));
                    testStartOrigins.add(testStartOrigin.clone().add(0.25, 2, 0.25));
                    testStartOrigins.add(testStartOrigin.clone().add(-0.25, 0, -0.25));
                    testStartOrigins.add(testStartOrigin.clone().add(-0.25, 2, -0.25));
                    testStartOrigins.add(testStartOrigin.clone().add(-0.25, 0, 0.25));
                    testStartOrigins.add(testStartOrigin.clone().add(-0.25, 2, 0.25));
                    testStartOrigins.add(testStartOrigin.clone().add(0.25, 0, -0.25));
                    testStartOrigins.add(testStartOrigin.clone().add(0.25, 2, -0.25));
                }
                for (Location rayStart : testStartOrigins) {
                    Location rayEnd = rayStart.clone().add(direction.clone().multiply(testDistance));
                    try {
                        rayStart.checkFinite();
                        rayEnd.checkFinite();
                    } catch (IllegalArgumentException i) {
                        return;       // non-finite locations cannot be traced
                    } catch (NoSuchMethodError no) {
                    }
                    if (!Raycast.isBlocked(rayStart, rayEnd, false)) {
                        continue;
                    }
                    // lastHit is static state written by isBlocked, so it must be read right after
                    // the call.
                    String hit = Raycast.lastHit.toString();
                    // When this setting is on, hits whose text contains any of the five listed
                    // strings do not count as obstruction.
                    if (settings.getBoolean(strings5[1], true)
                            && (hit.contains(strings5[7])
                            || hit.contains(strings5[9])
                            || hit.contains(strings5[2])
                            || hit.contains(strings5[16])
                            || hit.contains(strings5[10]))
                    ) {
                        if (PluginMain.debugPlayers.contains(player.getName())) player.sendMessage(strings5[12]);
                        continue;
                    }
                    if (PluginMain.debugPlayers.contains(player.getName())) {
                        player.sendMessage(strings5[6] + Raycast.lastHit + strings5[11]
                                + Raycast.lastHit);
                        player.sendMessage("" + direction);
                    }
                    // The loop keeps running after a block, so debug players get messages for
                    // every blocking ray.
                    blocked = true;
                }
            }
            // Exempt players are handled like blocked ones: no check is scheduled.
            if (PluginMain.isPlayerExempt(player)) blocked = true;
            if (blocked) {
                return;
            }
            // Converts the configured tick count to milliseconds at 50 ms per tick, e.g. 4 ticks
            // become 200 ms.
            int checkTime = 50 * settings.getInt(strings5[8], true);
            long time = System.currentTimeMillis();
            ShotRecord record = new ShotRecord(true);
            double allowed = settings.getDouble(strings5[15], 1.0, true);
            long tick = logger.currentTick();
            // Runs every tick from the next tick on; the returned id is stored in the record for
            // later cancelling.
            record.taskId = Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(PluginMain.plugin, new ProximityTask(this, player, tick, record, data, new Window(data), position, vec, horizontal, allowed, sum, time, checkTime, origin), 1, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Static, so the flag is shared by every Velocity instance.
     */
    private static boolean active;
    /**
     * Twenty entries, indexed 0 to 19 by the lookups above.
     */
    private static final String[] strings5;

    // decodes the string table from its length-prefixed, XOR-masked blocks
    static {
        // Has room for twenty blocks; more blocks across both sources would overflow the array.
        String[] decoded = new String[20];
        int index = 0;
        // Sets the shared flag when the class loads, before any instance exists.
        setActive(true);
        String data = "";
        int length = data.length();
        int partLength = 18;
        int key = 118;
        boolean lastBlock = false;
        int pos = -1;
        while (length > 0) {
            pos++;
            char[] chars = data.substring(pos, pos + partLength).toCharArray();
            int j = 0;
            do {
                int mask;
                // The mask cycles by position with period 7, so positions 0 and 7 use the same
                // mask.
                switch (j % 7) {
                    case 0:
                        mask = 123;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 74;
                        break;
                    case 3:
                        mask = 113;
                        break;
                    case 4:
                        mask = 118;
                        break;
                    case 5:
                        mask = 3;
                        break;
                    default:
                        mask = 81;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            // Each finished block becomes one interned table entry, in order.
            decoded[index++] = new String(chars).intern();
            pos += partLength;
            if (pos < length) {
                // After each block, the next character's code gives the following block's length;
                // the pos++ at the top of the loop steps past it.
                partLength = data.charAt(pos);
                continue;
            }
            // After the first source ends, a second source with its own length and key is read,
            // and then decoding stops.
            if (lastBlock) {
                break;
            }
            data = "";
            length = data.length();
            partLength = 13;
            key = 34;
            pos = -1;
            lastBlock = true;
        }
        strings5 = decoded;
    }

    public static void setActive(boolean active) {
        Velocity.active = active;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Simply the negation of the shared active flag.
     */
    public static boolean isInactive() {
        boolean active = isActive();
        if (!active) {
            return true;
        }
        return false;
    }

}
