/*
 * Gives the checks one shared service for reporting violations, throttling alerts, setting players
 * back, and answering exemption and block-geometry questions. A report goes from logViolation or
 * alert to broadcast, which drops repeats and flooding players, and then to send, which writes to
 * the console and to every viewer among PluginMain.players. setBack stamps setBackTicks with
 * PluginMain.tickCounter, and isIgnored reads that stamp to skip a player for 20 ticks. The ground
 * helpers scan downward through groundTop, at most SCAN_DEPTH blocks, and sample the player's
 * footprint on a 3 by 3 grid spaced HALF_WIDTH apart. The state sits in plain public collections
 * with no locking; the tasks broadcast schedules run on the server's main thread.
 */
package ixveza;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * The violation service the checks share (PluginMain.alerts, Module.logger): it tells the console and
 * the staff about a violation, sets players back, keeps the per-player maps the movement checks read
 * and answers the exemption and ground tests they ask.
 */
public class Alerts {

	// one second in nanoseconds, the span the checks measure "recently" in
	public long interval = 1000000000L;

	// alert throttling: one entry per alert sent lately (a player with too many is held), and the held players
	public ArrayList<String> pendingNames = new ArrayList<>();
	/**
	 * broadcast adds a name here and schedules ClearPlayerEntriesTask; from then on every alert
	 * for that name is dropped before any other test.
	 */
	public ArrayList<String> heldNames = new ArrayList<>();

	// per-player state the checks keep here, by player name
	public HashMap<String, Location> lastLocations = new HashMap<>();
	public HashMap<String, Location> groundPositions = new HashMap<>();
	public HashMap<String, Location> groundMarkers = new HashMap<>();
	public HashMap<String, Double> violationLevels = new HashMap<>();
	public HashMap<String, Double> lastFall = new HashMap<>();
	public HashMap<String, Vector> velocities = new HashMap<>();
	public HashMap<String, Long> recentPlayers = new HashMap<>();
	public HashMap<String, Long> exemptUntil = new HashMap<>();
	// the tick of each player's latest set-back
	public HashMap<String, Long> setBackTicks = new HashMap<>();
	/**
	 * Keyed by the Player object, unlike the name-keyed maps above.
	 */
	public HashMap<Player, Location> lastPlacedBlock = new HashMap<>();
	public ArrayList<String> exemptNames = new ArrayList<>();

	// blocks that hold a player up or slow them: liquids, climbables and cobweb; and those a flight is not judged in
	public ArrayList<Material> safeBlocks = new ArrayList<>();
	/**
	 * Holds BlockType values, not Material, so it is compared with BlockType.fromMaterial results.
	 */
	public ArrayList<BlockType> ignoredBlocks = new ArrayList<>();
	// blocks where a climb was caught
	public HashSet<Location> markedBlocks = new HashSet<>();

	// ticks: the same alert again, the span alerts are counted over, and how long a flooding player is held
	private static final long REPEAT_DELAY = 20L;
	/**
	 * At the standard 20 ticks a second, REPEAT_DELAY is one second, COUNT_DELAY five seconds and
	 * HOLD_DELAY ten seconds.
	 */
	private static final long COUNT_DELAY = 100L;
	private static final long HOLD_DELAY = 200L;
	/**
	 * Hold is triggered when the count of pending entries for one name goes past this, that is, on
	 * the 11th.
	 */
	private static final int MAX_ALERTS = 10;
	// how far down the ground is looked for, in blocks
	private static final int SCAN_DEPTH = 256;
	// half the width of a player
	private static final double HALF_WIDTH = 0.3D;

	/**
	 * Cobweb is in both lists: it counts as safe footing, and it is also a block in which flight
	 * is not judged.
	 */
	public Alerts() {
		this.safeBlocks.add(Material.WATER);
		this.safeBlocks.add(Material.LAVA);
		this.safeBlocks.add(Material.LADDER);
		this.safeBlocks.add(Material.VINE);
		this.safeBlocks.add(Material.COBWEB);
		this.ignoredBlocks.add(BlockType.COBWEB);
	}

	/**
	 * Reports a violation of a check: the staff and the console are told the player, the check and the
	 * violation level (a level of 0 is no violation). Past the limit true is returned, so the caller can set
	 * back, punish or reset.
	 */
	public boolean logViolation(Player p, String check, String type, String info, double vl, double limit) {
		// A level of zero or below is never broadcast, but the limit test below still runs.
		// Rounding keeps one decimal: vl 2.36 becomes Math.round(23.6) = 24, shown as 2.4.
		if (vl > 0.0D) {
			this.broadcast(p, p.getName() + " " + check + " " + type + " (" + info + ") VL " + Math.round(vl * 10.0D) / 10.0D);
		}
		// The comparison is strict, so a level equal to the limit returns false. The result does
		// not depend on whether broadcast dropped the message.
		return vl > limit;
	}

	// A notice about a player without a violation level.
	public void alert(Player p, String check, String message) {
		this.broadcast(p, p.getName() + " " + check + " " + message);
	}

	// Sends to the console and the staff.
	public void send(String msg) {
		this.info(msg);
		// Only online players in PluginMain.players are scanned, and each one is passed through
		// canView.
		Iterator<Player> iterator = PluginMain.players.iterator();
		while (iterator.hasNext()) {
			Player viewer = iterator.next();
			if (this.canView(viewer)) {
				viewer.sendMessage(msg);
			}
		}
	}

	public void info(String msg) {
		Bukkit.getConsoleSender().sendMessage(msg);
	}

	// Staff who see alerts: operators and the players on the viewer lists.
	public boolean canView(Player p) {
		return p.isOp() || PluginMain.primaryViewers.contains(p.getName())
				|| PluginMain.secondaryViewers.contains(p.getName());
	}

	// Throttles, then sends: the same text for a player once a second, and a player with too many alerts is held a while.
	private void broadcast(Player p, String msg) {
		String name = p.getName();
		// A held player's alerts are dropped outright; they are not counted or queued.
		if (this.heldNames.contains(name)) {
			return;
		}
		PlayerData data = PlayerData.getData(p);
		// The message's hash code stands in for the text. The same Integer key goes to
		// RemovePlayerDataTask, which runs REPEAT_DELAY ticks later, so an identical text is
		// suppressed until then.
		Integer key = msg.hashCode();
		if (data.recentAlerts.contains(key)) {
			return;
		}
		data.recentAlerts.add(key);
		Bukkit.getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new RemovePlayerDataTask(this, data, key), REPEAT_DELAY);
		this.pendingNames.add(name);
		Bukkit.getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new RemovePlayerNameTask(this, p), COUNT_DELAY);
		// The count includes the entry just added. With 10 earlier entries for the name this makes
		// 11, which is more than MAX_ALERTS, so the player is held, and this alert is still sent.
		int count = 0;
		for (String pending : this.pendingNames) {
			if (pending.equals(name)) {
				count++;
			}
		}
		if (count > MAX_ALERTS) {
			this.heldNames.add(name);
			Bukkit.getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new ClearPlayerEntriesTask(this, p), HOLD_DELAY);
		}
		this.send(msg);
	}

	/**
	 * Sets a player back to a location for a check. The tick is kept, so knockback tests begun before
	 * it stop; with resetFall the fall distance the set-back would carry is cleared.
	 */
	public void setBack(Player p, Location loc, String check, boolean resetFall) {
		if (resetFall) {
			p.setFallDistance(0.0F);
		}
		// The tick is stored before the teleport, so a move event raised by the teleport already
		// sees the player as ignored in isIgnored.
		this.setBackTicks.put(p.getName(), this.currentTick());
		// teleport gets a clone, so the caller's Location object is not handed on.
		p.teleport(loc.clone());
	}

	// time in hundredths of a second, the unit of the movement samples
	public long getTime() {
		// Example: 12,345 ms gives 1,234, one unit per 10 ms.
		return System.currentTimeMillis() / 10L;
	}

	// the server tick, as PluginMain counts it
	public long currentTick() {
		return PluginMain.tickCounter;
	}

	// --- exemptions ---

	// On an exempt list, or moved by another plug-in lately.
	public boolean isExempt(Player p) {
		// Any one of the three sources is enough; the name list is tested first.
		return this.exemptNames.contains(p.getName()) || PluginMain.isPlayerExempt(p) || this.hasMovementExemption(p);
	}

	// A gun, a spell or a skill of another plug-in moved the player lately.
	public boolean hasMovementExemption(Player p) {
		// A positive shotCount counts even when the name is not in recentlyActive.
		return PluginMain.recentlyActive.contains(p.getName()) || PlayerData.getData(p).shotCount > 0;
	}

	// Back on the ground, the exemption for being moved no longer applies.
	public boolean hasExemptionOverride(Player p) {
		return p.isOnGround();
	}

	// Levitation lifts the player whatever else holds.
	public boolean hasForcedExemption(Player p) {
		for (PotionEffect effect : p.getActivePotionEffects()) {
			if (effect.getType().equals(PotionEffectType.LEVITATION)) {
				return true;
			}
		}
		return false;
	}

	// Standing inside a solid block (a slab, stairs): a set-back goes one block up.
	public boolean needsRaisedSetBack(Player p) {
		return p.getLocation().getBlock().getType().isSolid();
	}

	// The game mode lets the player fly or pass through.
	public boolean hasBypass(Player p) {
		return p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR || p.getAllowFlight();
	}

	// The player cannot be hurt.
	public boolean isProtected(Player p) {
		return p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR || p.isDead();
	}

	// Gliding or riding: the movement is not the player's own.
	public boolean shouldIgnore(Player p) {
		return PluginMain.isGliding(p) || PlayerData.getData(p).vehicle;
	}

	// In a liquid, on a climbable or in cobweb, at the feet or the eyes.
	public boolean isExcluded(Player p) {
		Location loc = p.getLocation();
		return this.safeBlocks.contains(loc.getBlock().getType())
				|| this.safeBlocks.contains(loc.clone().add(0.0D, 1.0D, 0.0D).getBlock().getType());
	}

	// A solid block over the player's head, as the tick task finds it.
	public boolean isBlocked(Player p) {
		return PlayerData.getData(p).blockedAbove;
	}

	// Set back within the last second, or (withBoost) boosted by a riptide.
	public boolean isIgnored(Player p, boolean withBoost) {
		Long tick = this.setBackTicks.get(p.getName());
		// Example: a set-back at tick 100 keeps the player ignored through tick 119; at tick 120
		// the difference is 20, which is not below 20.
		if (tick != null && this.currentTick() - tick < 20L) {
			return true;
		}
		// With withBoost false, a riptide never makes the player ignored.
		return withBoost && this.isBoosted(p);
	}

	// A riptide boost is under way.
	public boolean isBoosted(Player p) {
		return PlayerData.getData(p).riptideBoosts > 0;
	}

	// --- blocks and ground ---

	public boolean isSafeBlock(Block b) {
		// Solid blocks are accepted as well as the safeBlocks materials, so isSafe finds walls and
		// floors too.
		return b.getType().isSolid() || this.safeBlocks.contains(b.getType());
	}

	// A solid, liquid or climbable block touches the body at this location (with below, also under the feet).
	public boolean isSafe(Location loc, boolean below) {
		// The offsets are below the feet, at the feet, at mid-body and at the head. With the 3 by
		// 3 horizontal grid this gives 27 probes, or 36 with below; the first match returns.
		double[] heights = below ? new double[] { -0.5D, 0.1D, 1.0D, 1.9D } : new double[] { 0.1D, 1.0D, 1.9D };
		for (double dy : heights) {
			// Steps of 0.5 are exact in binary, so the loop visits exactly -0.5, 0 and 0.5.
			for (double dx = -0.5D; dx <= 0.5D; dx += 0.5D) {
				for (double dz = -0.5D; dz <= 0.5D; dz += 0.5D) {
					if (this.isSafeBlock(loc.clone().add(dx, dy, dz).getBlock())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// A solid block under the player's feet within the given depth.
	public boolean isNearBlock(Player p, Location loc, double depth) {
		// -0.3 + 0.3 is exactly 0 and 0 + 0.3 is 0.3, so the probes are the four corners, four
		// edge midpoints and centre of the 0.6-wide footprint. The player argument is not read.
		for (double dx = -HALF_WIDTH; dx <= HALF_WIDTH; dx += HALF_WIDTH) {
			for (double dz = -HALF_WIDTH; dz <= HALF_WIDTH; dz += HALF_WIDTH) {
				if (loc.clone().add(dx, -depth, dz).getBlock().getType().isSolid()) {
					return true;
				}
			}
		}
		return false;
	}

	// On the ground, or in one of the given blocks.
	public boolean isOnSafeBlock(Player p, Location loc, Collection<Material> blocks) {
		// With a 0.1 depth, isNearBlock reads ground touching the soles. The material list is
		// checked both at the location and just below it.
		return this.isNearBlock(p, loc, 0.1D) || blocks.contains(loc.getBlock().getType())
				|| blocks.contains(loc.clone().add(0.0D, -0.1D, 0.0D).getBlock().getType());
	}

	// Water or lava at the location (withHead: or a block above it).
	public boolean isInLiquid(Location loc, boolean withHead) {
		if (this.isLiquid(loc.getBlock().getType())) {
			return true;
		}
		return withHead && this.isLiquid(loc.clone().add(0.0D, 1.0D, 0.0D).getBlock().getType());
	}

	private boolean isLiquid(Material type) {
		return type == Material.WATER || type == Material.LAVA;
	}

	// Remembers a block where a climb was caught.
	public void markBlock(Location loc) {
		// The block's own location is stored, so any point inside that block matches in
		// isValidLocation.
		this.markedBlocks.add(loc.getBlock().getLocation());
	}

	// A place the player can be: in the player's world, not inside a solid block and not where a climb was caught.
	public boolean isValidLocation(Location loc, Player p) {
		if (loc.getWorld() != p.getWorld()) {
			return false;
		}
		Block block = loc.getBlock();
		// A location fails if its block is solid or if markBlock recorded that block.
		return !block.getType().isSolid() && !this.markedBlocks.contains(block.getLocation());
	}

	// Where one stands on the ground under the location: on top of the first solid block at or below it.
	public Location getGroundLocation(Location loc) {
		// With no solid block within SCAN_DEPTH, the copy comes back with its height unchanged.
		// Example: y 70.4 over a solid block at y 68 becomes y 69.
		Location ground = loc.clone();
		double top = this.groundTop(loc.getWorld(), loc.getX(), loc.getY(), loc.getZ());
		if (!Double.isNaN(top)) {
			ground.setY(top);
		}
		return ground;
	}

	// How high the player is over the ground under any part of their feet.
	public double heightAboveGround(Location loc, Player p) {
		// The starting value sits SCAN_DEPTH below, so with no ground under any probe the result
		// is large. Example: y 70.4 gives highest 70 − 256 = −186 and a height of 256.4.
		double highest = loc.getBlockY() - SCAN_DEPTH;
		for (double dx = -HALF_WIDTH; dx <= HALF_WIDTH; dx += HALF_WIDTH) {
			for (double dz = -HALF_WIDTH; dz <= HALF_WIDTH; dz += HALF_WIDTH) {
				double top = this.groundTop(loc.getWorld(), loc.getX() + dx, loc.getY(), loc.getZ() + dz);
				// The highest ground under any of the nine probes wins, so a single corner over a
				// ledge makes the height small.
				if (!Double.isNaN(top) && top > highest) {
					highest = top;
				}
			}
		}
		return loc.getY() - highest;
	}

	// The top of the first solid block at or below the point; NaN when there is none within the scan depth.
	private double groundTop(World world, double x, double y, double z) {
		int bx = Location.locToBlock(x);
		int by = Location.locToBlock(y);
		int bz = Location.locToBlock(z);
		// The scan includes the start block and stops after SCAN_DEPTH blocks; NaN is returned if
		// none of them is solid.
		for (int cy = by; cy > by - SCAN_DEPTH; cy--) {
			if (world.getBlockAt(bx, cy, bz).getType().isSolid()) {
				// The top of the block cell is returned. Example: a solid block at cy 64 gives 65,
				// the height at which a player stands on it.
				return cy + 1;
			}
		}
		return Double.NaN;
	}

	// --- gliding ---

	// The distance a glide may win from the height it lost between the two locations.
	public double getAllowedDistance(Location to, Location from) {
		// The result is positive when the player went down between the two locations and negative
		// when they climbed.
		return from.getY() - to.getY();
	}

	// A slime block at or under the block launches a glider higher.
	public boolean isBoostBlock(Block block) {
		// Block.getLocation returns a new Location, so add does not move the block being tested.
		return block.getType() == Material.SLIME_BLOCK
				|| block.getLocation().add(0.0D, -1.0D, 0.0D).getBlock().getType() == Material.SLIME_BLOCK;
	}

	// A glide is over: where it ended is the player's last good location.
	public void endCheck(Player p, Location loc) {
		this.lastLocations.put(p.getName(), loc);
	}

	// The location moved to the middle of its block, at the block's floor.
	public Location normalize(Location loc) {
		// Example: (10.7, 64.3, −3.2) becomes (10.5, 64, −3.5), because getBlockZ floors −3.2 to
		// −4. Yaw and pitch are kept.
		return new Location(loc.getWorld(), loc.getBlockX() + 0.5D, loc.getBlockY(), loc.getBlockZ() + 0.5D, loc.getYaw(), loc.getPitch());
	}

	// How far the location is above the floor of the block.
	public double getOffset(Block block, Location loc) {
		// Example: y 64.3 in the block at y 64 gives 0.3. A location below the block's floor gives
		// a negative value.
		return loc.getY() - block.getY();
	}
}
