/*
 * Checks whether a player's attacks line up with where that player last reported standing and
 * looking. Position and look packets passed in from elsewhere are stored on the player's
 * PlayerData. A use-entity packet turns that data into an eye location and direction and hands
 * them to an EntityAttackTask on the server thread. traceHit and rayHits test such a snapshot
 * against a target box from boundingBoxOf, which uses the reflection set up by loadReflection when
 * the Bukkit box method is absent. Violations raise a per-player score that decayViolations
 * lowers, and above a threshold they queue cancels that onEntityDamage uses up, one per damage
 * event.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.Vector;

public class CombatCheck extends Module implements Listener {
    /**
     * Found by loadReflection and left null if any lookup fails; boundingBoxOf checks this field
     * before using the reflective path.
     */
    static Method boundingBoxMethod;
    static Class boundingBoxClass;
    static Method handleMethod;

    public static CombatCheck instance;
    static Set<EntityType> ignoredEntityTypes;
    /**
     * Only set by the static initializer through setGuard; nothing in this class reads it.
     */
    private static int[] guard;
    private static final String[] strings;

    /**
     * The constructor registers the module and publishes it through the static instance field, so
     * a second construction replaces the earlier instance.
     */
    public CombatCheck(String name, String configKey) {
        super(name, configKey, strings[7]);
        super.register(this);
        instance = this;

    }

    @Override
    public void onSetup() {

        // Types in this set get the fixed 30-block cube in boundingBoxOf instead of their real
        // box.
        ignoredEntityTypes.add(EntityType.ENDER_DRAGON);
        ignoredEntityTypes.add(EntityType.UNKNOWN);
        this.loadReflection();
        // Runs PlayerTickTask every 2 server ticks, after a first delay of 2 ticks, which is ten
        // times a second at 20 ticks per second.
        Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(PluginMain.plugin, new PlayerTickTask(this, super.core), 2L, 2L);

    }

    @Override
    public void onDisable() {
    }

    @Override
    public void onPlayer(Player player) {
    }

    static  {
        // Builds the string table that every strings[i] lookup in this class depends on; it and
        // ignoredEntityTypes must exist before any instance method runs, which static
        // initialization guarantees.
        String[] decoded = new String[20];
        int count = 0;
        String s = "";
        int length = s.length();
        int[] guardArray = new int[5];
        int chunk = 21;
        setGuard(guardArray);
        int pos = -1;
        int key = 41;
        boolean secondPart = false;
        // each chunk is prefixed by the length of the next; the second source uses another key
        while (length > 0) {
            ++pos;
            char[] chars = s.substring(pos, pos + chunk).toCharArray();
            int n6 = chars.length;
            int i = 0;
            do {
                char c = chars[i];
                int n7 = i % 7;
                // The position of each character modulo 7 picks one of seven constants, which is
                // combined with the current key before the XOR.
                int n8 = n7 != 0 ? (n7 != 1 ? (n7 != 2 ? (n7 != 3 ? (n7 != 4 ? (n7 != 5 ? 35 : 108) : 5) : 126) : 85) : 22) : 102;
                chars[i] = (char)(c ^ (key ^ n8));
                ++i;
            } while (n6 > i);
            decoded[count++] = new String(chars).intern();
            // The character that follows a chunk gives the length of the next chunk; when the
            // first source runs out, the loop restarts once on the second source with chunk 43 and
            // key 45.
            if ((pos += chunk) < length) {
                chunk = s.charAt(pos);
                continue;
            }
            if (secondPart) break;
            s = "";
            length = s.length();
            chunk = 43;
            pos = -1;
            key = 45;
            secondPart = true;
        }
        strings = decoded;
        ignoredEntityTypes = new HashSet<EntityType>();
    }

    public void handlePositionPacket(PacketEvent packetEvent) {
        if (!settings.getBoolean(CombatCheck.strings[10], true)) return;
        // Reads from a shallow clone so that the values stored on PlayerData come from a separate
        // container rather than the live packet.
        this.applyPosition(packetEvent.getPlayer(), packetEvent.getPacket().shallowClone());
    }

    public void handleLookPacket(PacketEvent packetEvent) {
        if (!settings.getBoolean(CombatCheck.strings[1], true)) return;
        this.applyLook(packetEvent.getPlayer(), packetEvent.getPacket().shallowClone());
    }

    public void applyPosition(Player player, PacketContainer packetContainer) {
        double x = packetContainer.getDoubles().read(0);
        double y = packetContainer.getDoubles().read(1);
        double z = packetContainer.getDoubles().read(2);
        if (player == null) return;
        PlayerData playerData = PlayerData.getData(player);
        // Uses the player's current world with the packet's raw x, y and z; the result becomes the
        // start point for the next use-entity check.
        Location location = new Location(player.getWorld(), x, y, z);
        if (location == null) return;
        playerData.lastBlock = location;
    }

    public void applyLook(Player player, PacketContainer packetContainer) {
        float yaw = packetContainer.getFloat().read(0);
        float pitch = packetContainer.getFloat().read(1);
        if (player == null) return;
        PlayerData playerData = PlayerData.getData(player);
        Vector vector = this.toDirection(yaw, pitch);
        if (vector == null) return;
        playerData.lastBlockVector = vector;
    }

    /**
     * Converts Minecraft yaw and pitch in degrees to a unit vector: yaw 0 and pitch 0 give (0, 0,
     * 1), yaw 90 gives x = -1, and pitch 90 gives y = -1, which is straight down.
     */
    public Vector toDirection(double yaw, double pitch) {
        Vector vector = new Vector();
        vector.setY(-Math.sin(Math.toRadians(pitch)));
        double horizontal = Math.cos(Math.toRadians(pitch));
        vector.setX(-horizontal * Math.sin(Math.toRadians(yaw)));
        vector.setZ(horizontal * Math.cos(Math.toRadians(yaw)));
        return vector;
    }

    public void handleUseEntity(PacketEvent packetEvent) {
        if (!settings.getBoolean(CombatCheck.strings[10], true)) return;
        PacketContainer packetContainer = packetEvent.getPacket();
        Player player = packetEvent.getPlayer();
        if (this.isExemptPlayer(player)) return;
        PlayerData playerData = PlayerData.getData(player);
        // Without an earlier position packet there is no start point, so the attack is not
        // checked.
        if (playerData.lastBlock == null) return;
        Location location = playerData.lastBlock.clone();
        Location eyeLocation = this.toEyeLocation(location);
        // When the live eye location is within 1.0 of the feet, the fixed 1.62 eye offset would
        // overshoot, so the server's own eye location is used instead.
        if (player.getLocation().distance(player.getEyeLocation()) < 1.0) {
            eyeLocation = player.getEyeLocation();
        }
        Vector direction = playerData.lastBlockVector.clone();
        if (packetEvent.getPacketType() != PacketType.Play.Client.USE_ENTITY) return;
        // A delay of 0 runs the task on the next server tick, on the main thread, with the
        // location and direction captured now.
        Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new EntityAttackTask(this, packetContainer, packetEvent, playerData, player, eyeLocation, direction), 0L);
    }

    public int roundToHundred(int n) {
        // Rounds half away from zero on the hundreds: 250 becomes 2.5, rounds to 3 and gives 300;
        // 249 gives 200.
        return (int)Math.round(n / 100.0) * 100;
    }

    // 2 when the ray towards the box misses, 1 when the look direction misses, 0 otherwise
    public int traceHit(double d, Player player, BoundingBox boundingBox, Location location, Vector vector) {
        BoundingBox boundingBox2 = boundingBox.copy();
        // Survival reach 3.0 less the 0.5 probe radius gives a ray of 2.5, and creative gives 4.5.
        // The second pass reuses that length with a 2.0 radius along the player's own look
        // direction.
        double reach = 3.0;
        if (player.getGameMode().equals(GameMode.CREATIVE)) {
            reach = 5.0;
        }
        double radius = 0.5;
        double rayLength = reach - radius;
        boolean hit = this.rayHits(rayLength, boundingBox2, location, boundingBox2.getCenter().subtract(location.toVector()).normalize(), radius);
        if (!hit) {
            return 2;
        }
        if (!this.rayHits(rayLength, boundingBox2, location.clone(), vector, radius * 4.0)) return 1;
        return 0;
    }

    public void loadReflection() {
        Class entityClass;
        try {
            // Each class name is built from table entries with the server version placed between
            // them. A missing class or method stops the lookups early, and the fields that were
            // not reached stay null.
            entityClass = Class.forName(ReflectNames.resolveClassName(strings[19] + PluginMain.instance.getVersion() + strings[17]));
            Class handleClass = Class.forName(ReflectNames.resolveClassName(strings[2] + PluginMain.instance.getVersion() + strings[16]));
            Class[] classArray = new Class[0];
            handleMethod = handleClass.getMethod(ReflectNames.resolveMethodName(strings[8], handleClass, classArray), classArray);
            boundingBoxClass = Class.forName(ReflectNames.resolveClassName(strings[0] + PluginMain.instance.getVersion() + strings[11]));
            Class[] classArray2 = new Class[0];
            boundingBoxMethod = entityClass.getMethod(ReflectNames.resolveMethodName(strings[12], entityClass, classArray2), classArray2);
            return;
        }
        catch (NoSuchMethodException | SecurityException | ClassNotFoundException classNotFoundException) {}
    }

    public static BoundingBox boundingBoxOf(Entity entity) {
        try {
            // Ignored types get a box reaching 15 blocks out on every axis from the entity's
            // location, so almost any nearby ray counts as a hit.
            if (ignoredEntityTypes.contains(entity.getType())) {
                Location location = entity.getLocation();
                int n = 15;
                return new BoundingBox(location.getX() - n, location.getY() - n, location.getZ() - n, location.getX() + n, location.getY() + n, location.getZ() + n);
            }
            return new BoundingBox(entity.getBoundingBox());
        }
        catch (NoSuchMethodError e) {
            // Entity#getBoundingBox is missing: read the box through reflection
            Object result = null;
            try {
                // If reflection failed in loadReflection, an empty default box is returned rather
                // than null.
                if (boundingBoxMethod == null) return new BoundingBox();
                result = handleMethod.invoke(entity, new Object[0]);
            }
            catch (Exception ex) {
                System.out.println(strings[15]);
                ex.printStackTrace();
                return null;
            }
            try {
                Object source = result;
                Field field0 = boundingBoxClass.getField("");
                Field field = boundingBoxClass.getField("");
                Field field2 = boundingBoxClass.getField("");
                Field field3 = boundingBoxClass.getField("");
                Field field4 = boundingBoxClass.getField("");
                Field field5 = boundingBoxClass.getField("");
                result = boundingBoxMethod.invoke(source, new Object[0]);
                // The first three fields form one corner and the last three the opposite corner;
                // any failure logs a message and returns null, so callers must handle a null box.
                Vector vector = new Vector(field0.getDouble(result), field.getDouble(result), field2.getDouble(result));
                Vector vector2 = new Vector(field3.getDouble(result), field4.getDouble(result), field5.getDouble(result));
                return new BoundingBox(vector, vector2);
            }
            catch (Exception ex) {
                System.out.println(strings[15]);
                ex.printStackTrace();
            }
            return null;
        }
    }

    public void addViolation(PlayerData playerData, boolean option) {
        // Each violation adds 1.0. Once the score passes the threshold, which defaults to 3.0,
        // every further violation queues one damage cancel; for example, the fourth violation in a
        // row gives 4.0 and queues one.
        playerData.placeDistance = playerData.placeDistance + 1.0;
        if (PluginMain.instance.debugPlayers.contains(playerData.player.getName())) {
            playerData.player.sendMessage(String.valueOf(new StringBuilder(Objects.toString(strings[14], ""))) + playerData.placeDistance);
        }
        String string = strings[6];
        if (option) {
            string = String.valueOf(new StringBuilder(Objects.toString(string, ""))) + strings[9];
        } else {
            string = String.valueOf(new StringBuilder(Objects.toString(string, ""))) + strings[13];
        }
        if (playerData.placeDistance > settings.getDouble(strings[5], 3.0)) {
            ++playerData.tickCount;
        }
        // The score is reset to 0 only when the logger reports that it acted on this violation;
        // the default limit passed to it is 8.0.
        if (!this.logger.logViolation(playerData.player, strings[18], strings[7], string, playerData.placeDistance, settings.getDouble(strings[3], 8.0))) return;
        playerData.placeDistance = 0.0;
    }

    /**
     * ignoreCancelled=false means events cancelled earlier still reach this handler and still use
     * up a queued cancel.
     */
    @EventHandler(priority=EventPriority.HIGHEST, ignoreCancelled=false)
    public void onEntityDamage(EntityDamageByEntityEvent entityDamageByEntityEvent) {
        Entity entity;
        if (!((entity = entityDamageByEntityEvent.getDamager()) instanceof Player)) return;
        PlayerData playerData = PlayerData.getData((Player)(entity = entityDamageByEntityEvent.getDamager()));
        // Each damage event a player causes while cancels are queued uses one cancel, until the
        // count reaches 0.
        if (playerData.tickCount <= 0) return;
        --playerData.tickCount;
        entityDamageByEntityEvent.setCancelled(true);
    }

    public void decayViolations(PlayerData playerData) {
        double decay = settings.getDouble(strings[4], 0.4);
        // With the default setting of 0.4, each call removes 0.32, and the score is clamped so it
        // never drops below 0.
        playerData.placeDistance = playerData.placeDistance - decay * 0.8;
        if (!(playerData.placeDistance < 0.0)) return;
        playerData.placeDistance = 0.0;
    }


    public Location toEyeLocation(Location location) {
        // Adds 1.62, the standing eye height, to a feet position.
        return location.clone().add(0.0, 1.62, 0.0);
    }

    // steps along the ray in 0.1 increments until the box is touched or the distance is passed
    public boolean rayHits(double maxDistance, BoundingBox boundingBox, Location location, Vector vector, double radius) {
        boolean hit = false;
        double distance = 0.0;
        while (distance <= maxDistance) {
            BoundingBox target = boundingBox.copy();
            // The probe is a cube with half-width radius, centred at the given distance along the
            // ray. With a length of 2.5 that means about 26 probes, from 0 to 2.5.
            BoundingBox probe = this.expandedBox(location.clone().add(vector.clone().multiply(distance)), radius);
            if (probe.intersects(target)) {
                hit = true;
                return hit;
            }
            distance += 0.1;
        }
        return hit;
    }

    public BoundingBox expandedBox(Location location, double radius) {
        Location max = location.clone().add(radius, radius, radius);
        Location min = location.clone().subtract(radius, radius, radius);
        // Both corners are passed to BoundingBox in the order (radius added, radius subtracted).
        return new BoundingBox(max.getX(), max.getY(), max.getZ(), min.getX(), min.getY(), min.getZ());
    }

    public static void setGuard(int[] guardArray) {
        guard = guardArray;
    }

    public static int[] getGuard() {
        return guard;
    }

}
