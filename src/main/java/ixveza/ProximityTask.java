package ixveza;

import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

class ProximityTask implements Runnable {

    final Velocity tiles;
    private final Player player;
    private final long timestamp;
    private final ShotRecord variables;
    private final PlayerData playerData;
    private final Window window;
    private final Location position;
    private final Vector vector;
    private final Vector relative;
    private final double closeness;
    private final double tolerance;
    private final long start;
    private final int trap;
    private final Location location;
    boolean sign;
    double maxPitch;
    double offset;
    private static final String[] STRINGS;

    static {
        String[] strings = new String[9];
        int count = decode("", '\u001b', 56, strings, 0);
        decode("", '\u001b', 11, strings, count);
        STRINGS = strings;
    }

    ProximityTask(Velocity tiles, Player player, long newClick, ShotRecord variables, PlayerData playerData, Window window, Location position, Vector vector, Vector relative, double closeness, double tolerance, long start, int trap, Location location) {
        this.tiles = tiles;
        this.player = player;
        this.timestamp = newClick;
        this.variables = variables;
        this.playerData = playerData;
        this.window = window;
        this.position = position;
        this.vector = vector;
        this.relative = relative;
        this.closeness = closeness;
        this.tolerance = tolerance;
        this.start = start;
        this.trap = trap;
        this.location = location;
        this.sign = false;
        this.maxPitch = -0.001;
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
            if (this.tiles.logger.latestTimes.containsKey(this.player.getName()) && this.timestamp <= (Long) this.tiles.logger.latestTimes.get(this.player.getName())) {
                this.tiles.cancelRepeat(this.variables.taskId, this.playerData, this.window);
                return;
            }

            if (!this.player.getWorld().equals(this.position.getWorld())) {
                this.tiles.cancelRepeat(this.variables.taskId, this.playerData, this.window);
                return;
            }

            Iterator matrix = this.window.entries.iterator();

            while (matrix.hasNext()) {
                Vector iter = (Vector) matrix.next();
                double plugin = this.vector.normalize().dot(iter.normalize());

                if (!Double.isNaN(plugin) && plugin < 0.0D) {
                    this.tiles.cancelRepeat(this.variables.taskId, this.playerData, this.window);
                    return;
                }
            }

            if (!this.sign) {
                PlayerData iterator = PlayerData.getData(this.player);

                iterator.interactions.add(this.player.getLocation());
                Iterator configs = iterator.interactions.iterator();

                while (configs.hasNext()) {
                    Location move = (Location) configs.next();
                    Location x = this.position.clone().subtract(move.clone());

                    double setProxy = x.getY();

                    this.offset = x.toVector().normalize().dot(this.relative);

                    if (Double.isNaN(this.offset)) {
                        this.offset = 0.95D;
                    }

                    boolean phase = true;

                    if (this.offset > this.tiles.settings.getDouble(STRINGS[0], -0.3D)) {
                        phase = false;
                    }

                    x.setX(Math.abs(x.getX()));
                    x.setY(0.0D);
                    x.setZ(Math.abs(x.getZ()));
                    this.maxPitch = x.getX() + x.getZ();

                    double tag = this.closeness;

                    if (setProxy < 0.0D && setProxy > -0.7D && this.closeness < 1.5D && this.vector.getY() > 0.0D && this.vector.getY() < 0.3D) {
                        tag = 0.1D;
                    }

                    boolean whitelist = this.maxPitch > this.tolerance * tag;

                    if (whitelist && phase) {
                        this.variables.moved = true;
                    }
                }

                iterator.interactions.clear();
            }
        } catch (Exception exception) {
            return;
        }

        try {
            if (System.currentTimeMillis() > this.start + (long) this.trap) {
                double ignore = this.tiles.settings.getDouble(STRINGS[7], 3.0D);

                if (!this.variables.moved) {
                    double setProxy = 1.0D;

                    if (!this.tiles.trackedPlayers.containsKey(this.player.getName())) {
                        this.tiles.trackedPlayers.put(this.player.getName(), setProxy);
                    } else {
                        setProxy = (Double) this.tiles.trackedPlayers.get(this.player.getName()) + 1.0D;
                        this.tiles.trackedPlayers.put(this.player.getName(), setProxy);
                    }

                    this.tiles.logger.logViolation(this.player, STRINGS[3], STRINGS[1], STRINGS[4], setProxy, this.tiles.settings.getDouble(STRINGS[6], 5.0D));
                    double chooser = this.tiles.settings.getDouble(STRINGS[8], 2.5D);

                    if (setProxy >= ignore || this.maxPitch > chooser) {
                        this.location.setDirection(this.player.getLocation().getDirection());

                        Location setBackLocation = this.location.clone().add(this.relative.multiply(this.tolerance));

                        this.tiles.logger.setBack(this.player, setBackLocation, STRINGS[2], true);
                    }
                } else if (this.tiles.trackedPlayers.containsKey(this.player.getName())) {
                    double level = (Double) this.tiles.trackedPlayers.get(this.player.getName());
                    double chooser = this.tiles.settings.getDouble(STRINGS[5], true);

                    if (level >= ignore) {
                        chooser /= 2.0D;
                    }

                    level -= chooser;
                    this.tiles.trackedPlayers.put(this.player.getName(), level);
                    if (level < 0.0D) {
                        this.tiles.trackedPlayers.remove(this.player.getName());
                    }
                }

                this.tiles.cancelRepeat(this.variables.taskId, this.playerData, this.window);
            }
        } catch (Exception exception) {
            // ignored
        }
    }
}
