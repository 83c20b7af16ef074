/*
 * Runs repeatedly after a player receives knockback and checks whether the player actually moved
 * away along the knockback direction before a time limit ends. Each run stops the repetition
 * through the owner's cancelRepeat if a later set-back happened, the player changed world, or a
 * recorded velocity points against the knockback vector. Otherwise it compares the positions
 * gathered in the player's interactions list with the start position, and marks the shared
 * ShotRecord as moved. Once start plus duration has passed, the outcome raises or lowers a
 * per-player level in the owner's trackedPlayers map, may log a violation and set the player back,
 * then cancels the repetition.
 */
package ixveza;

import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

class ProximityTask implements Runnable {

    final Velocity owner;
    private final Player player;
    private final long timestamp;
    private final ShotRecord record;
    private final PlayerData playerData;
    private final Window window;
    private final Location position;
    private final Vector vector;
    private final Vector relative;
    private final double closeness;
    private final double tolerance;
    private final long start;
    private final int duration;
    private final Location location;
    boolean sign;
    /**
     * Horizontal |dx|+|dz| distance from the start position to the last examined location. It is
     * kept across runs and checked against the set-back limit when time runs out.
     */
    double distance;
    /**
     * Cosine between the direction from a reached location back to the start and the relative
     * vector; a negative value means the player went along relative.
     */
    double offset;
    private static final String[] STRINGS;

    static {
        String[] strings = new String[9];
        int count = decode("", '\u001b', 56, strings, 0);
        decode("", '\u001b', 11, strings, count);
        STRINGS = strings;
    }

    ProximityTask(Velocity owner, Player player, long timestamp, ShotRecord record, PlayerData playerData, Window window, Location position, Vector vector, Vector relative, double closeness, double tolerance, long start, int duration, Location location) {
        this.owner = owner;
        this.player = player;
        this.timestamp = timestamp;
        this.record = record;
        this.playerData = playerData;
        this.window = window;
        this.position = position;
        this.vector = vector;
        this.relative = relative;
        this.closeness = closeness;
        this.tolerance = tolerance;
        this.start = start;
        this.duration = duration;
        this.location = location;
        this.sign = false;
        // Starts just below zero, so until a location is examined the later distance test against
        // a non-negative limit cannot pass.
        this.distance = -0.001;
        this.offset = 0.0D;
    }

    // Decodes length-prefixed XOR-encoded strings; the first chunk length is given, later ones are read from the data
    private static int decode(String data, int firstLength, int key, String[] out, int count) {
        int length = data.length();
        if (length == 0) return count;
        int chunkLength = firstLength;
        int index = -1;
        do {
            index++;
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 48;
                        break;
                    case 1:
                        mask = 21;
                        break;
                    case 2:
                        mask = 13;
                        break;
                    case 3:
                        mask = 118;
                        break;
                    case 4:
                        mask = 110;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 44;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            out[count++] = new String(chars).intern();
            index += chunkLength;
            if (index < length) {
                chunkLength = data.charAt(index);
            }
        } while (index < length);
        return count;
    }

    @Override
    public void run() {
        try {
            // A set-back at or after this knockback's timestamp replaces the check, so it stops
            // here.
            if (this.owner.logger.setBackTicks.containsKey(this.player.getName()) && this.timestamp <= (Long) this.owner.logger.setBackTicks.get(this.player.getName())) {
                this.owner.cancelRepeat(this.record.taskId, this.playerData, this.window);
                return;
            }

            if (!this.player.getWorld().equals(this.position.getWorld())) {
                this.owner.cancelRepeat(this.record.taskId, this.playerData, this.window);
                return;
            }

            Iterator velocities = this.window.entries.iterator();

            while (velocities.hasNext()) {
                Vector velocity = (Vector) velocities.next();
                // normalize() changes this.vector and each window entry in place. A zero-length
                // vector gives NaN, which is skipped; any negative cosine (opposed direction) ends
                // the check.
                double dot = this.vector.normalize().dot(velocity.normalize());

                if (!Double.isNaN(dot) && dot < 0.0D) {
                    this.owner.cancelRepeat(this.record.taskId, this.playerData, this.window);
                    return;
                }
            }

            if (!this.sign) {
                PlayerData data = PlayerData.getData(this.player);

                // The current location is appended so at least one position is examined; clearing
                // at the end means each run only sees positions added since the previous run.
                data.interactions.add(this.player.getLocation());
                Iterator positions = data.interactions.iterator();

                while (positions.hasNext()) {
                    Location reached = (Location) positions.next();
                    Location fromStart = this.position.clone().subtract(reached.clone());

                    double dy = fromStart.getY();

                    // Example: start (0,64,0), reached (2,64,0) gives fromStart (-2,0,0); with
                    // relative (1,0,0) offset is -1, below the default -0.3, so the move counts as
                    // along the knockback.
                    this.offset = fromStart.toVector().normalize().dot(this.relative);

                    if (Double.isNaN(this.offset)) {
                        // NaN comes from a zero vector when the reached location equals the start;
                        // 0.95 is above the default threshold, so that case is not along the
                        // knockback.
                        this.offset = 0.95D;
                    }

                    boolean alongKnockback = true;

                    if (this.offset > this.owner.settings.getDouble(STRINGS[0], -0.3D)) {
                        alongKnockback = false;
                    }

                    fromStart.setX(Math.abs(fromStart.getX()));
                    fromStart.setY(0.0D);
                    fromStart.setZ(Math.abs(fromStart.getZ()));
                    // Example: fromStart (-2,0,1.5) gives distance 2 + 1.5 = 3.5; height is
                    // ignored.
                    this.distance = fromStart.getX() + fromStart.getZ();

                    double factor = this.closeness;

                    // A negative dy means the reached spot is higher than the start. With a rise
                    // under 0.7, small closeness and a slight upward knockback, the required
                    // distance shrinks to a tenth of tolerance.
                    if (dy < 0.0D && dy > -0.7D && this.closeness < 1.5D && this.vector.getY() > 0.0D && this.vector.getY() < 0.3D) {
                        factor = 0.1D;
                    }

                    // Example: tolerance 0.4 and factor 2 need distance above 0.8.
                    boolean farEnough = this.distance > this.tolerance * factor;

                    if (farEnough && alongKnockback) {
                        // moved is only set here and never reset, so one qualifying position
                        // settles the outcome for all later runs.
                        this.record.moved = true;
                    }
                }

                data.interactions.clear();
            }
        } catch (Exception exception) {
            return;
        }

        try {
            // Before start + duration nothing else happens in this run.
            if (System.currentTimeMillis() > this.start + this.duration) {
                double setBackLevel = this.owner.settings.getDouble(STRINGS[7], 3.0D);

                if (!this.record.moved) {
                    double level = 1.0D;

                    // The first failure stores level 1, and each later failure adds 1.
                    if (!this.owner.trackedPlayers.containsKey(this.player.getName())) {
                        this.owner.trackedPlayers.put(this.player.getName(), level);
                    } else {
                        level = (Double) this.owner.trackedPlayers.get(this.player.getName()) + 1.0D;
                        this.owner.trackedPlayers.put(this.player.getName(), level);
                    }

                    this.owner.logger.logViolation(this.player, STRINGS[3], STRINGS[1], STRINGS[4], level, this.owner.settings.getDouble(STRINGS[6], 5.0D));
                    double maxDistance = this.owner.settings.getDouble(STRINGS[8], 2.5D);

                    // Example: with the default set-back level 3, the third failure in a row
                    // without decay sets the player back, as does a distance over the limit.
                    if (level >= setBackLevel || this.distance > maxDistance) {
                        this.location.setDirection(this.player.getLocation().getDirection());

                        // The target is the stored location pushed tolerance along relative,
                        // facing the player's current direction. multiply changes relative in
                        // place.
                        Location setBackLocation = this.location.clone().add(this.relative.multiply(this.tolerance));

                        this.owner.logger.setBack(this.player, setBackLocation, STRINGS[2], true);
                    }
                } else if (this.owner.trackedPlayers.containsKey(this.player.getName())) {
                    double level = (Double) this.owner.trackedPlayers.get(this.player.getName());
                    double decay = this.owner.settings.getDouble(STRINGS[5], true);

                    // Example: level 3 at set-back level 3 with decay 1 drops to 2.5 instead of 2,
                    // so high levels fall more slowly.
                    if (level >= setBackLevel) {
                        decay /= 2.0D;
                    }

                    level -= decay;
                    this.owner.trackedPlayers.put(this.player.getName(), level);
                    // An entry is dropped only below zero; a level of exactly zero stays.
                    if (level < 0.0D) {
                        this.owner.trackedPlayers.remove(this.player.getName());
                    }
                }

                // Reached only after the time limit, so the task stops once it is resolved either
                // way.
                this.owner.cancelRepeat(this.record.taskId, this.playerData, this.window);
            }
        } catch (Exception exception) {
            // ignored
        }
    }
}
