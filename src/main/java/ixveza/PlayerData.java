/*
 * Keeps the per-player state that checks read and write: movement, rotation, combat, block, ping
 * and effect fields, most of them public and written directly by other classes. Entries live in
 * PluginMain.instance.playerData keyed by player name. getData and getOrCreate look them up there
 * and create and register one on a miss. setPlayer rebinds an entry to the current Player with a
 * fresh PlayerSession. Window, MotionSample and TimedSample add themselves to lists here when
 * built, taking ids from static counters that all players share. A twenty-slot flag array keeps a
 * cached any-flag bit that setFlag recomputes.
 */
package ixveza;

import com.comphenix.protocol.wrappers.BlockPosition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class PlayerData {

	/**
	 * Static, so window ids run across all players, not per player; each Window reads and
	 * increments it in its field initializer.
	 */
	static int windowIdCounter = 0;
	// Every Window created for this player registers itself here
	public CopyOnWriteArrayList windows = new CopyOnWriteArrayList();
	/**
	 * Id sequence for TimedSample, shared by all players.
	 */
	static int sampleIdCounter = 0;
	/**
	 * Id sequence for MotionSample, shared by all players.
	 */
	static long motionIdCounter = 0;
	public int tickCount = 0;
	// Snapshots of nearby entities
	public List nearbyEntityHistory = new ArrayList();
	public List entityHistory = new ArrayList();
	ArrayList recentAlerts = new ArrayList();
	/**
	 * Cached OR of every entry in flags, brought up to date only by setFlag; writes straight into
	 * the public array leave it stale.
	 */
	private boolean anyFlagSet = false;
	/**
	 * Twenty slots, so setFlag accepts indices 0 to 19 and throws ArrayIndexOutOfBoundsException
	 * outside that range.
	 */
	public boolean[] flags = new boolean[20];

	// Records a snapshot of the entities within 10 blocks of the player, keeping the last 20.
	public void scanNearbyEntities() {
		Player self = this.player;
		// Without a bound player there is nothing to scan, so no snapshot array is added and the
		// history is left as it was.
		if (self == null) {
			return;
		}
		int range = 10;
		// Bukkit treats the three arguments as half-sizes of a box, so this covers 10 blocks along
		// each axis, a cube rather than a sphere.
		List<Entity> entities = self.getNearbyEntities(range, range, range);
		// Sized to the list so each entity fills one slot; an empty list still adds an empty
		// array, which counts toward the 20-scan limit.
		EntitySnapshot[] snapshots = new EntitySnapshot[entities.size()];
		int index = 0;
		for (Entity entity : entities) {
			Vector pos = entity.getLocation().toVector();
			BoundingBox state = CombatCheck.boundingBoxOf(entity);
			boolean living = entity instanceof LivingEntity;
			snapshots[index++] = new EntitySnapshot(this, entity.getEntityId(), pos, state, living);
		}
		// One array per call, oldest first; the 21st call drops the first array, so at most 20
		// scans are kept.
		nearbyEntityHistory.add(snapshots);
		if (nearbyEntityHistory.size() > 20) {
			nearbyEntityHistory.remove(0);
		}
	}

	// True if any flag is set
	public boolean isAnyFlagSet() {
		return anyFlagSet;
	}

	/**
	 * Stores one flag, then rescans all twenty so clearing works as well as setting; for example,
	 * clearing index 3 when it was the only set flag makes isAnyFlagSet false again.
	 */
	public void setFlag(boolean flag, int index) {
		flags[index] = flag;
		boolean any = false;
		for (boolean b : this.flags) {
			if (b) {
				any = true;
				break;
			}
		}
		this.anyFlagSet = any;
	}

	public boolean sprinting = false;
	public int[] flagCounts = new int[20];

	public long lastTime = 0;
	public Vector velocity = new Vector(0,0,0);
	public Location lastLocation;
	public Player lastPlayer = null;
	public boolean onGround = false;
	public int airTicks = 0;
	/**
	 * A single row of 20 values; the outer dimension is 1.
	 */
	public double[][] distanceHistory = new double[1][20];
	public List yawHistory = new ArrayList();
	public List pitchHistory = new ArrayList();

	public CopyOnWriteArrayList hitSamples = new CopyOnWriteArrayList();
	public double averageSpeed = 0;
	public int speedTicks = 0;
	public List xHistory = new ArrayList();
	public List zHistory = new ArrayList();
	public CopyOnWriteArrayList sampleWindows = new CopyOnWriteArrayList();
	public double lastDistance = 0;
	public double lastDeltaY = 0;
	public int fallTicks = 0;
	public double lastSpeed = 0;
	public CopyOnWriteArrayList targetEntities = new CopyOnWriteArrayList();
	public Entity target = null;
	public double reachDistance = 0;
	public Entity lastTarget = null;
	public int hitCount = 0;
	/**
	 * NaN until first written, and every numeric comparison against NaN is false, so threshold
	 * tests stay false until a real reach arrives.
	 */
	public double lastReach = Double.NaN;
	public double lastAngle = 0;
	public CopyOnWriteArrayList angleSamples = new CopyOnWriteArrayList();
	public double angleSum = 0;
	public List yawDeltas = new ArrayList();
	public List pitchDeltas = new ArrayList();
	public CopyOnWriteArrayList tickSamples = new CopyOnWriteArrayList();
	public double scratchValue = 0;
	public long lastAttackTime = 0;
	public int clickCount = 0;
	public int blockCount = 0;
	/**
	 * Fixed room for 100 click timestamps.
	 */
	public long[] clickTimes = new long[100];
	/**
	 * LinkedHashMap keeps entries in insertion order, so iteration runs from the oldest keep-alive
	 * entry to the newest.
	 */
	public LinkedHashMap keepAliveTimes = new LinkedHashMap();
	public int pingMillis = 0;
	public List placeHistory = new ArrayList();
	public List interactHistory = new ArrayList();

	public double placeDistance = 0;
	public Location lastBlock = null;

	public Vector lastBlockVector = null;
	public boolean breaking = false;
	/**
	 * Two slots, both null until assigned.
	 */
	public ProjectileState[] stateSides = new ProjectileState[2];
	public boolean inventoryOpen = false;
	public int heldSlot = 0;
	public double fallDistance = 0;
	public BlockPosition lastBlockPos = null;
	public boolean digging = false;
	// Every MotionSample created for this player registers itself here
	public CopyOnWriteArrayList motionSamples = new CopyOnWriteArrayList();

	// Every TimedSample created for this player registers itself here
	public ArrayList samples = new ArrayList();
	public DesignLocation lastResult = null;
	// the design the player is marking: where it starts, and its points (DesignLocation)
	public Location origin = null;
	public ArrayList points = new ArrayList();
	public CopyOnWriteArrayList pendingSamples = new CopyOnWriteArrayList();
	public boolean jumped = false;

	public GameMode gameMode = null;
	public CopyOnWriteArrayList teleports = new CopyOnWriteArrayList();
	public CopyOnWriteArrayList packetQueue = new CopyOnWriteArrayList();
	public Location teleportTo;
	public boolean swinging = false;
	public boolean flying = false;
	public boolean elytra = false;
	public boolean riding = false;
	public boolean inWater = false;
	public Location lastEyeLocation = null;
	public Location lastFeetLocation = null;
	public boolean inLiquid = false;
	public int ticksSinceHit = 0;
	public long lastHitTime = 0;
	public int ticksSinceVelocity = 0;
	public int ticksSinceTeleport = 0;
	public double verticalVelocity = 0;
	public boolean respawned = false;
	public boolean dead = false;
	public long respawnRequestTime = 0;
	public Material lastBlockType = Material.AIR;
	/**
	 * ConcurrentHashMap rejects null keys and values, so an entity or tracked state must be
	 * present before it is stored.
	 */
	public ConcurrentHashMap<Entity, TrackedEntity> cooldowns = new ConcurrentHashMap<>();
	public CopyOnWriteArrayList damageSamples = new CopyOnWriteArrayList();
	public CopyOnWriteArrayList attackHistory = new CopyOnWriteArrayList();
	public int ping = 0;
	int shotCount = 0;
	public CopyOnWriteArrayList attackQueue = new CopyOnWriteArrayList();
	public ConcurrentHashMap<Location, org.bukkit.ChunkSnapshot> entityCache = new ConcurrentHashMap<>();
	public Player player;
	public CopyOnWriteArrayList blockHistory = new CopyOnWriteArrayList();
	public double speedMultiplier = 1.0;
	public Entity lastEntity = null;
	public Location respawnLocation;
	public double lastHorizontal = 0;
	CopyOnWriteArrayList pendingActions = new CopyOnWriteArrayList();
	ArrayList pendingHits = new ArrayList();
	boolean blocking = false;
	double lastVertical = 0;
	public long lastMoveTime = 0;
	public Location lastTo = null;
	public long lastBreakTime = 0;
	// movement checks (nanoTime): when the flight check last found the player in the clear, and a time the
	// climb check leaves him alone for two intervals after; and the jump effect level the climb check allows for
	public long lastFlagTime = 0;
	public long lastCheckTime = 0;
	public double jumpBoost = 0;
	// levels from 0 to 1 that StaminaTask moves each tick towards 1 while their state holds and towards 0 otherwise
	public double blockLevel = 0, sprintLevel = 0, sneakLevel = 0, trackedLevel = 0, fixedDecayLevel = 0, halfDecayLevel = 0;
	public boolean trackedState = false, fixedDecayState = false, halfDecayState = false;
	public int lastSlot = 0;
	boolean blockedAbove = false;
	boolean vehicle = false;
	boolean gliding = false;
	public Location lastRespawn = null;
	public CopyOnWriteArrayList interactions = new CopyOnWriteArrayList();
	public boolean hidden = false;
	public int riptideBoosts = 0;
	public double maxSpeed = 0;
	public double jumpHeight = 0;
	public double fallSpeed = 0;
	public double predictedX = 0;
	public double predictedZ = 0;
	public Location predictedLocation;

	public boolean attackedRecently = false;
	public boolean placing = false;
	public int placeCount = 0;
	public double maxReach = 2.0;
	public boolean exempt = false;
	public Location bedLocation = null;
	public int ticksAlive = 0;
	public int ticksSinceGround = 0;

	public int ticksSinceFly = 0;
	public double yawSpeed = 0;
	public boolean spectating = false;
	public double pitchSpeed = 0;
	public double yawDelta = 0;
	public double pitchDelta = 0;
	public double accelX = 0;
	public double accelZ = 0;
	public double accelY = 0;
	public boolean climbing = false;
	public double lastStep = 0;
	public double stepHeight = 0;
	public double offsetX = 0;
	public double offsetZ = 0;
	public double offsetY = 0;
	/**
	 * Both vectors start at (0, 100, 0) but are separate objects, so mutating one in place does
	 * not change the other.
	 */
	public Vector ceilingVector = new Vector(0,100, 0);
	public Vector floorVector = new Vector(0,100, 0);
	public double gravity = 0;
	public Vector pendingVelocity;
	public Location lastSafe = null;

	/**
	 * Returns a clone so callers can move the result without changing the stored location. The
	 * chosen location must already be set, through setPlayer or a setter; an instance built with a
	 * null player has neither.
	 */
	public Location getEyeOrFeetLocation(boolean eye) {
		return eye ? eyeLocation.clone() : feetLocation.clone();
	}
	/**
	 * Keeps the caller's Location reference without copying, so later changes the caller makes to
	 * it show through here.
	 */
	public void setFeetLocation(Location location) {
		this.feetLocation = location;
	}

	public void setEyeLocation(Location location) {
		this.eyeLocation = location;
	}

	public Location teleportTarget = null;
	public boolean fullyLoaded = false;

	double fallDamage = 0;
	public Entity mount = null;
	public Entity attacker = null;
	public Entity vehicleEntity = null;
	public Entity projectile = null;
	public double lastDamage = 0;
	public long damageTime = 0;
	public double knockback = 0;
	public ArrayList knockbackHistory = new ArrayList();
	public double lastRotation = 0;
	public double lastKnockback = 0;
	public int hurtTime = 0;
	public double motionX = 0;
	public Location lastDeath = null;
	public boolean sleeping = false;
	public double lastBlockDistance = 0;
	// lowered and reset by PlayerEffectGuard on each of its runs
	public double decayingLevel = 0;
	public int triggerCount = 0;
	public long lastActiveTime = 0;
	public boolean recentlyActive = false;
	public int eventCount = 0;
	public double violationLevel = 0;
	public int lastCount = 0;
	public long lastPacketTime = 0;
	public long lastKeepAlive = 0;
	public int keepAliveCount = 0;
	public double motionZ = 0;
	public double pathLength = 0;
	public boolean stuck = false;
	public boolean swimming = false;
	public Location lastWater = null;
	public long lastEffectTime = 0;
	public double effectStrength = 0;
	public Vector effectVector = new Vector(0, 100, 0);
	public double lastEffect = 0;
	public ConcurrentHashMap effects = new ConcurrentHashMap();
	public Location lastPortal = null;
	public Location cachedEye;
	public Location prevLocation;
	public Entity targetEntity = null;
	public double targetDistance = 0;
	public Vector deltaVector = new Vector(0, 0, 0);
	public Vector lastDeltaVector = new Vector(0, 0, 0);
	public Vector previousVelocity = new Vector(0, 0, 0);
	public Vector currentVelocity = new Vector(0, 0, 0);
	public long lastVelocityTime = 0;
	public Location lastPosition = null;
	public Location lastGround = null;
	public double groundDistance = 0;
	public double groundHeight = 0;
	public boolean groundCollision = false;
	public Location lastCollision = null;
	public long collisionTime = 0;
	public Location lastTeleport = null;
	public Block targetBlock = null;
	/**
	 * Filled by setPlayer from the live player and by the two setters; read only through
	 * getEyeOrFeetLocation.
	 */
	private Location feetLocation;
	private Location eyeLocation;


	public String playerName;
	public long lastLogin;
	public int loginTicks;
	public boolean afk;
	public int afkTicks;
	double sprintDistance;
	double walkDistance;
	int walkTicks;
	public PlayerSession handler;
	public boolean alive;

	/**
	 * With a null player the entry stays unbound: player, handler, playerName and both locations
	 * remain null. alive starts false either way.
	 */
	public PlayerData(Player player) {
		this.alive = false;
		if (player != null) {
			this.setPlayer(player);
		}
	}

	/**
	 * On a hit the stored entry is returned as it is, without rebinding to the given Player
	 * object, unlike getOrCreate. On a miss it delegates to getOrCreate, which also registers the
	 * new entry.
	 */
	public static PlayerData getData(Player player) {
		if (PluginMain.instance.playerData.containsKey(player.getName())) {
			return (PlayerData) PluginMain.instance.playerData.get(player.getName());
		} else {
			return getOrCreate(player);
		}
	}

	/**
	 * Only checks whether the name is a key; never creates or registers an entry.
	 */
	public static boolean hasData(Player player) {
		if (PluginMain.instance.playerData.containsKey(player.getName())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * On a hit, the entry is rebound through setPlayer, which leaves it unchanged when its current
	 * session reports no player. On a miss, the constructor's setPlayer already made one session;
	 * the one built here replaces it as data.handler, and both point back to data.
	 */
	public static PlayerData getOrCreate(Player player) {
		if (PluginMain.instance.playerData.containsKey(player.getName())) {
			PlayerData data = (PlayerData) PluginMain.instance.playerData.get(player.getName());
			data.setPlayer(player);
			return data;
		} else {
			PlayerData data = new PlayerData(player);
			PluginMain.instance.playerData.put(player.getName(), data);
			PlayerSession handler = new PlayerSession(player);
			handler.data = data;
			data.handler = handler;
			return data;
		}
	}

	/**
	 * Builds an instance with a null player without reading the name and without storing it in the
	 * plugin map, so it is unbound and cannot be found through getData or hasData.
	 */
	public static PlayerData fromName(String name) {
		return new PlayerData(null);
	}

	/**
	 * Rebinds this entry to a Player and gives it a new PlayerSession. A first call, with handler
	 * still null, always goes through. A later call returns without changes when the existing
	 * session reports no player. Feet and eye locations are reloaded from the player, replacing
	 * any values set through the setters.
	 */
	public void setPlayer(Player player) {
		if (this.handler != null && !this.handler.hasPlayer()) {
			return;
		}
		this.walkTicks = 0;
		this.player = player;
		// Always a fresh session, linked back to this data.
		this.handler = new PlayerSession(player);
		this.handler.data = this;
		// Matches the key that getData and getOrCreate use for the plugin map.
		this.playerName = player.getName();

		this.feetLocation = player.getLocation();
		this.eyeLocation = player.getEyeLocation();
	}

	/**
	 * Adds one, clamped at 3; for example, four calls from zero leave 3, not 4.
	 */
	public void capCounter() {
		keepAliveCount++;
		if (keepAliveCount > 3) {
			keepAliveCount = 3;
		}
	}

	// Takes two from the counter; true if it dropped below zero, in which case it is reset to zero.
	public boolean hasOddCounter() {
		// From the cap of 3, one call leaves 1 and returns false. A second gives -1, so the
		// counter is reset to 0 and the method returns true.
		this.keepAliveCount -= 2;
		if (keepAliveCount >= 0) {
			return false;
		}
		keepAliveCount = 0;
		return true;
	}
}
