/*
 * Main class of the plug-in. onEnable builds the shared services, records online players,
 * registers packet listeners, repeating tasks and optional integrations, then loads the modules;
 * onDisable disables them. The static fields hold state that the checks read and write from
 * anywhere. Join and quit keep players, playerData and the sprint and sneak lists in step, and
 * quit tells every registered module to drop the player.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The plug-in's main class: it creates the configuration, the loggers and the checks, and keeps
 * the state they share.
 */
public class PluginMain extends JavaPlugin implements Listener {
	public static PluginMain instance;
	public static PluginMain plugin;
	public static ProtocolManager protocolManager;
	public static ConfigManager configManager;
	public static Alerts alerts;

	// online players, and the per-player data by name
	public static ArrayList<Player> players = new ArrayList<>();
	public static HashMap playerData = new HashMap();

	// who sees which messages
	public static ArrayList<String> debugPlayers = new ArrayList<>();
	public static ArrayList<String> primaryViewers = new ArrayList<>();
	public static ArrayList<String> secondaryViewers = new ArrayList<>();

	// exemptions
	public static ArrayList<String> exemptPlayers = new ArrayList<>();
	public static ArrayList<String> recentlyActive = new ArrayList<>();
	// the players the knockback check is kept to when it is set to check listed players only
	public static ArrayList<String> checkedPlayers = new ArrayList<>();
	// the players whose ground marks the climb check keeps from one move to the next
	public static ArrayList<String> retainedPlayers = new ArrayList<>();
	// the region each player is in, by name; the NoFall check leaves a player alone inside his
	public static RegionTracker tracker = new RegionTracker();
	public static boolean checksPaused = false;
	public static boolean bedrockSupport = false;
	public static boolean legacyServer = false;
	public static boolean defaultAbilityState = false;

	// server timing: ticks per second as measured, and the factors the checks scale by
	public static double tickRate = 20.0;
	public static double measuredTps = 0.0;
	public static double averageTps = 1.0;
	public static int tickCounter = 0;
	public static int counter = 0;
	public static double staminaSpeed = 1.0;
	public static double decayRate = 1.0;
	public static double delayMultiplier = 1.0;
	public static double elevationFactor = 1.0;
	public static double hoverBoost = 0.0;
	public static int lagTicks = 0;

	// punishments and violation decay
	public static HashMap knockbackLevels = new HashMap();
	public static HashMap<String, Double> timers = new HashMap<>();
	public static HashMap playerStates = new HashMap();
	public static ArrayList<String> notifiedPlayers = new ArrayList<>();
	public static ArrayList<String> flaggedPlayers = new ArrayList<>();
	public static HashMap lastPositions = new HashMap();
	public static HashMap<String, Double> fallDistances = new HashMap<>();
	public static HashMap<String, Double> decayingValues = new HashMap<>();
	public static HashMap<String, Integer> counters = new HashMap<>();
	public static HashMap lastTimes = new HashMap();

	// update check and statistics
	public static boolean updateAvailable = false;
	public static String updateMessage;
	public static String latestVersion;
	public static ArrayList<String> cache = new ArrayList<>();
	public static boolean flushPending = false;
	public static String statsPrefix = "";

	// lists that only the removal tasks read
	public static ArrayList<String> pendingPlayers = new ArrayList<>();
	public static ArrayList<String> nameList = new ArrayList<>();
	public static ArrayList<String> pendingJoins = new ArrayList<>();
	public static HashSet<Player> hiddenPlayers = new HashSet<>();

	// test bots
	public static ArrayList<LivingEntity> trackedMobs = new ArrayList<>();
	public static HashMap playerCounts = new HashMap();
	public static HashMap mobTasks = new HashMap();
	public static HashMap pendingEntities = new HashMap();
	public static HashMap playerEntityLists = new HashMap();
	public static HashMap playerEntities = new HashMap();

	// combat
	public static ArrayList<Player> trackedPlayers = new ArrayList<>();
	public static ArrayList<Player> cfPlayers = new ArrayList<>();
	public static ArrayList<Player> chPlayers = new ArrayList<>();
	public static ArrayList<Player> ciPlayers = new ArrayList<>();
	public static ArrayList<EntityType> ignoredTypes = new ArrayList<>();
	public static HashMap reachLevels = new HashMap();
	public static HashMap lastDirections = new HashMap();
	public static HashMap aimViolations = new HashMap();
	public static ArrayList<DamageCause> ignoredCauses = new ArrayList<>();
	public static ArrayList<EntityType> hitTypes = new ArrayList<>();
	public static ArrayList<EntityType> knockbackTypes = new ArrayList<>();
	public static ArrayList<Player> sprintingPlayers = new ArrayList<>();
	public static ArrayList<Player> sneakingPlayers = new ArrayList<>();
	public static HashMap<String, Double> pendingBoosts = new HashMap<>();
	// the mcMMO hook: combat and mining abilities that exempt a player from the checks
	public static boolean exemptionsEnabled = false;
	public static AbilityChecker exemptions;
	// hides entities from the players who cannot see them (the Map module drives it)
	public static SendFilter sendFilter;

	private static int[] marker = new int[0];

	public PluginMain() {
		// Set here as well as in onEnable, so the statics point at this plug-in from construction
		// onward.
		instance = this;
		plugin = this;
	}

	@Override
	public void onEnable() {
		instance = this;
		plugin = this;
		protocolManager = ProtocolLibrary.getProtocolManager();
		// The configuration, the debug logger and the alerts are created before any listener, task
		// or module that might use them.
		configManager = new ConfigManager();
		new DebugLogger();
		alerts = new Alerts();
		PluginManager pm = this.getServer().getPluginManager();
		BukkitScheduler scheduler = this.getServer().getScheduler();
		// The plug-in registers itself for the join, quit, velocity, sprint and sneak events.
		pm.registerEvents(this, this);
		// Players already online when the plug-in enables get no join event, so they are added
		// here.
		for (Player p : this.getServer().getOnlinePlayers()) {
			this.addPlayer(p);
		}
		// the packet listeners and the per-tick tasks the checks share
		protocolManager.addPacketListener(new PlayerTimestampListener(this, this, ListenerPriority.NORMAL,
				new PacketType[] { PacketType.Play.Client.CLIENT_COMMAND }));
		protocolManager.addPacketListener(new PacketDispatchListener(this, this, ListenerPriority.NORMAL,
				new PacketType[] { PacketType.Play.Client.USE_ENTITY, PacketType.Play.Client.POSITION,
						PacketType.Play.Client.LOOK, PacketType.Play.Client.POSITION_LOOK }));
		protocolManager.addPacketListener(new PacketForwardListener(this, this, ListenerPriority.NORMAL,
				new PacketType[] { PacketType.Play.Client.USE_ENTITY }));
		protocolManager.addPacketListener(new MovementListener2(this, this, ListenerPriority.NORMAL,
				new PacketType[] { PacketType.Play.Client.POSITION, PacketType.Play.Client.POSITION_LOOK }));
		// PlayerTickTask3 runs every tick from tick 0, and StaminaTask every tick from tick 1.
		scheduler.scheduleSyncRepeatingTask(this, new PlayerTickTask3(this), 0L, 1L);
		scheduler.scheduleSyncRepeatingTask(this, new StaminaTask(this), 1L, 1L);
		new AttackSpeedScaler();
		pm.registerEvents(new RiptideListener(), this);
		sendFilter = new SendFilter(this);
		// the two packet-layer hiders: each registers its listeners and hides the entities in its entityIds
		new TrackingState(this);
		new PacketSender(this);
		// integrations: each when its plug-in is present
		if (pm.getPlugin("CrackShot") != null) {
			pm.registerEvents(new CrackShotListener(), this);
		}
		if (pm.getPlugin("QualityArmory") != null) {
			new GunChargingHandler();
		}
		if (pm.getPlugin("MagicSpells") != null) {
			pm.registerEvents(new SpellEventListener(), this);
		}
		if (pm.getPlugin("Magic") != null) {
			pm.registerEvents(new SpellCastListener(), this);
		}
		if (pm.getPlugin("Heroes") != null) {
			pm.registerEvents(new SkillUseListener(), this);
		}
		if (pm.getPlugin("mcMMO") != null) {
			exemptions = new AbilityChecker();
			exemptionsEnabled = true;
		}
		// Either Floodgate plug-in name turns on Bedrock handling, which onJoin then checks for.
		if (pm.getPlugin("floodgate") != null || pm.getPlugin("floodgate-bukkit") != null) {
			bedrockSupport = true;
			new BedrockPlayerChecker(true);
		}
		// violation decay and statistics every second, the update check once off the main thread
		scheduler.scheduleSyncRepeatingTask(this, new DecayTask(this), 20L, 20L);
		scheduler.scheduleSyncRepeatingTask(this, new PenaltyDecayTask(this), 20L, 20L);
		scheduler.scheduleSyncRepeatingTask(this, new PlayerEffectGuard(this, new ArrayList<String>()), 20L, 20L);
		scheduler.scheduleSyncRepeatingTask(this, new DataFlushTask(this), 20L, 20L);
		scheduler.scheduleAsyncDelayedTask(this, new UpdateChecker(this), 0L);
		// Modules load last, after every shared service, listener and task exists.
		Module.loadModules();
		new CommandHider();
	}

	@Override
	public void onDisable() {
		Module.disableAll();
	}

	@EventHandler(priority = EventPriority.LOWEST)
	public void onJoin(PlayerJoinEvent e) {
		// LOWEST priority, so the player is registered before other handlers of the join event
		// run.
		this.addPlayer(e.getPlayer());
		if (bedrockSupport && BedrockPlayerChecker.getInstance().isBedrock(e.getPlayer())) {
			BedrockPlayerChecker.getInstance().disableFeatures(e.getPlayer());
		}
	}

	// half a second after a velocity (the ping PlayerCheckTask2 still excuses), did the player move with it
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onVelocity(PlayerVelocityEvent e) {
		Player p = e.getPlayer();
		// The velocity is cloned and the location is read now; the task compares them with the
		// player 10 ticks later.
		this.getServer().getScheduler().scheduleSyncDelayedTask(this, new PlayerCheckTask2(this, p, new ArrayList(), e.getVelocity().clone(), p.getLocation()), 10L);
	}

	// who sprints and who sneaks, as the server reports it (the Accuracy check reads them)
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onSprint(PlayerToggleSprintEvent e) {
		// Removing before adding keeps at most one entry per player however often the event fires.
		sprintingPlayers.remove(e.getPlayer());
		if (e.isSprinting()) {
			sprintingPlayers.add(e.getPlayer());
		}
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onSneak(PlayerToggleSneakEvent e) {
		sneakingPlayers.remove(e.getPlayer());
		if (e.isSneaking()) {
			sneakingPlayers.add(e.getPlayer());
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onQuit(PlayerQuitEvent e) {
		Player p = e.getPlayer();
		players.remove(p);
		sprintingPlayers.remove(p);
		sneakingPlayers.remove(p);
		playerData.remove(p.getName());
		// each check drops what it keeps about the player
		for (Object module : Module.registry.values()) {
			((Module) module).onPlayer(p);
		}
	}

	private void addPlayer(Player p) {
		// Guarded so that a player added in onEnable who then joins is not listed twice.
		if (!players.contains(p)) {
			players.add(p);
		}
		PlayerData.getOrCreate(p);
	}

	// Copies a default file from the jar into the data folder; false if there is no such file.
	public boolean saveDefault(String path) {
		try {
			// With replace set to false an existing file is left alone. A missing resource throws
			// IllegalArgumentException, which gives false.
			this.saveResource(path, false);
			// True also when the file was already there before.
			return new File(this.getDataFolder(), path).exists();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public String getVersion() {
		// The last segment of the server class's package: for a package a.b.c this gives c, and
		// with no dot the whole name.
		String name = this.getServer().getClass().getPackage().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	// per-tick cache, emptied at the end of every tick by PlayerTickTask3
	public static HashMap entityCache = new HashMap();
	// profiling: the first mark of a section starts its clock, the second adds the time since to its total
	public static long[] timingStarts = new long[8];
	public static long[] timingTotals = new long[8];

	public static void markTiming(int section) {
		// A zero start means no open section, so calls alternate start and stop. For example,
		// marks at 100 ns and 350 ns add 250 to the total. section must be below 8.
		if (timingStarts[section] == 0) {
			timingStarts[section] = System.nanoTime();
		} else {
			timingTotals[section] += System.nanoTime() - timingStarts[section];
			timingStarts[section] = 0;
		}
	}

	public static double getDistance(Location a, Location b) {
		if (a.getWorld() != b.getWorld()) {
			// Different worlds give Double.MAX_VALUE, so any distance limit treats them as out of
			// range.
			return Double.MAX_VALUE;
		}
		return a.distance(b);
	}

	public static boolean isPlayerExempt(Player p) {
		return exemptPlayers.contains(p.getName());
	}

	// Distance from a point to an upright entity standing at base, of the given height in blocks.
	public static double measureDistance(Location point, Location base, int height) {
		if (point.getWorld() != base.getWorld()) {
			return Double.MAX_VALUE;
		}
		// Clamps the point's height into the entity's span from base to base + height, then
		// measures to that point on the entity's axis. For example, a point at y 70 against base
		// 64 and height 2 is measured at y 66.
		double y = Math.max(base.getY(), Math.min(point.getY(), base.getY() + height));
		return point.distance(new Location(base.getWorld(), base.getX(), y, base.getZ()));
	}

	// Distance from an attacker's point to the point of the entity it hit.
	public static double getDistance(LivingEntity entity, Location from, Location to) {
		return getDistance(from, to);
	}

	// The two figures a DamageModifiedEvent reports about the attacker: its measured ping and its ping level.
	public static int getPrimaryStat(Player p) {
		return getPing(p);
	}

	public static int getSecondaryStat(Player p) {
		return PlayerData.getData(p).ping;
	}

	public static int getAttackCount(Player p) {
		return PlayerData.getData(p).hitCount;
	}

	public static void resetAttackCount(Player p) {
		PlayerData.getData(p).hitCount = 0;
	}

	// PlayerEffectGuard's per-run reset of a player; no file says what it resets, so it holds nothing yet.
	public static void reset(Player p) {
	}

	public static boolean isGliding(Player p) {
		return p.isGliding();
	}

	public static boolean isInVehicle(Player p) {
		return p.isInsideVehicle();
	}

	// the ping in milliseconds, as the ping module last measured it
	public static int getPing(Player p) {
		return PlayerData.getData(p).pingMillis;
	}

	public static double average(List values) {
		double sum = 0;
		for (Object v : values) {
			sum += ((Number) v).doubleValue();
		}
		// Each element must be a Number; an empty list gives 0 rather than NaN.
		return values.isEmpty() ? 0 : sum / values.size();
	}

	public static int[] getMarker() {
		return marker;
	}

	public static void setMarker(int[] value) {
		marker = value;
	}

	public static int[] getFlags() {
		return marker;
	}

	public static void setFlags(int[] value) {
		marker = value;
	}

	public static int[] getSy() {
		return marker;
	}

	public static int[] getState() {
		return marker;
	}

	public static int[] getStrings() {
		return marker;
	}

	public static PluginMain getInstance() {
		return instance;
	}
}
