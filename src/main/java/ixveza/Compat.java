/*
 * Hides entities a player has no line of sight to and feeds TileESP the chunks near each player.
 * onSetup starts three tasks every tick, then schedules PluginReloadTask and ActivationTask one
 * after the other. trackEntity records an entity in the player's cooldowns map, and
 * updateVisibility later decides it with isVisible, a ray that steps 0.1 blocks through the world.
 * refresh re-runs the visibility test, sends newly reached chunks through ChunkSendTask to
 * sendChunk, and trims each player's chunk set and the shared trackedChunks map to what is still
 * in range.
 */
package ixveza;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * The Map module: hides from each player the entities around him that he cannot see (through
 * PluginMain.sendFilter), and hands TileESP the chunks around each player. It is also the ray
 * test the other parts ask whether one place can be seen from another.
 */
public class Compat extends Module implements Listener {
	// the module, as the ray test the anti-xray and TileESP ask
	public static Compat visibility;
	// the chunks around the players that TileESP keeps
	public static ConcurrentHashMap<ChunkCoord, Chunk> trackedChunks = new ConcurrentHashMap<>();
	// obfuscator guard: null for the whole run
	private static String[] flags;

	// the box around a player in which entities are tracked
	public int horizontalRange;
	public int verticalRange;
	// read from the settings by EntityTrackingTask, as are viewDistance and strictMode
	public int primaryOffset;
	public int secondaryOffset;
	public int updateInterval;
	// the chunk radius around a player handed to TileESP (refresh keeps it within the server's view distance)
	public int viewDistance;
	public boolean strictMode;
	// tells the entities that are never hidden
	public Compat entityChecker;

	public Compat(String name, String configKey) {
		super(name, configKey, name);
		super.register(this);
	}

	@Override
	public void onSetup() {
		visibility = this;
		// The module is its own checker, so check decides for every entity tracked here.
		this.entityChecker = this;
		this.updateInterval = 4;
		// All three tasks are scheduled with no delay and a period of 1 tick; TrackingTask also
		// receives the interval of 4.
		Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(PluginMain.plugin, new TrackingTask(this, this.updateInterval), 0L, 1L);
		Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(PluginMain.plugin, new EntityTrackingTask(this), 0L, 1L);
		Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(PluginMain.plugin, new EntityCleanupTask(this), 0L, 1L);
		// once started: off unless the settings keep it on, then on if they switch it on
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new PluginReloadTask(this), 1L);
		// A delay of 1 tick against 2 ticks keeps the reload ahead of the activation.
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new ActivationTask(this), 2L);
	}

	@Override
	public void onDisable() {
		this.setEnabled(false);
	}

	public static String[] getFlags() {
		return flags;
	}

	public static String[] getCompatGuard() {
		return flags;
	}

	// Switches the entity hiding; switched off, every entity hidden so far is shown again.
	public void setEnabled(boolean on) {
		// Work is done only on a switch from on to off. Every entity tracked for a player is shown
		// again, and the map is cleared so nothing is left marked hidden.
		if (this.enabled && !on) {
			for (Player player : this.core.players) {
				PlayerData data = PlayerData.getData(player);
				for (Entity entity : data.cooldowns.keySet()) {
					PluginMain.sendFilter.showEntity(player, entity);
				}
				data.cooldowns.clear();
			}
		}
		this.enabled = on;
	}

	// Starts tracking an entity near a player; its visibility is decided on the next tick.
	public TrackedEntity trackEntity(Entity entity, PlayerData data) {
		// Returns null while disabled; callers must test for it before use.
		if (!this.enabled) {
			return null;
		}
		Location location = entity.getLocation();
		// Living entities are aimed at by their eyes, and anything else by its location.
		Location target = entity instanceof LivingEntity ? ((LivingEntity) entity).getEyeLocation() : location;
		TrackedEntity tracked = new TrackedEntity(this, entity, true, true, entity.getWorld(), location, target,
				entity.isDead(), this.entityChecker.check(entity), entity.getCustomName() != null, entity.getType(), 0);
		// A put replaces any earlier record for the same entity and player, so an entity is
		// tracked once per player.
		data.cooldowns.put(entity, tracked);
		// The one-tick delay lets the entity's first position settle before EntityVisibilityTask
		// runs.
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new EntityVisibilityTask(this, data.player, entity), 1L);
		return tracked;
	}

	// Whether an entity is never hidden: anything but a living entity.
	public boolean check(Entity entity) {
		return !(entity instanceof LivingEntity);
	}

	// Decides whether the player can see a tracked entity: its eyes or its feet in his line of sight.
	public void updateVisibility(Player player, Entity entity) {
		TrackedEntity tracked = PlayerData.getData(player).cooldowns.get(entity);
		// Untracked and persistent entities keep their current state.
		if (tracked == null || tracked.persistent) {
			return;
		}
		Location eye = player.getEyeLocation();
		// silent skips both rays. Otherwise the ray to getLocation(true) is tried first, and the
		// second ray only runs if the first is blocked.
		tracked.sent = tracked.silent || this.isVisible(player, eye, tracked.getLocation(true))
				|| this.isVisible(player, eye, tracked.getLocation(false));
		tracked.queued = true;
	}

	/**
	 * Whether nothing opaque stands between two places: the blocks the line from one to the other
	 * crosses, except the block the line ends in, must all let light through.
	 */
	public boolean isVisible(Player player, Location from, Location to) {
		World world = from.getWorld();
		// Places in different worlds are never visible from each other.
		if (world != to.getWorld()) {
			return false;
		}
		double dx = to.getX() - from.getX();
		double dy = to.getY() - from.getY();
		double dz = to.getZ() - from.getZ();
		double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// The target's own block is never tested, so an entity standing in an opaque block can
		// still be seen.
		int endX = to.getBlockX();
		int endY = to.getBlockY();
		int endZ = to.getBlockZ();
		int lastX = Integer.MIN_VALUE;
		int lastY = Integer.MIN_VALUE;
		int lastZ = Integer.MIN_VALUE;
		// Samples fall every 0.1 blocks, about ten per block; a 5-block line gives about 50
		// samples. The first sample is the viewer's own block, so an occluding block there hides
		// everything.
		for (double travelled = 0; travelled < length; travelled += 0.1) {
			int x = (int) Math.floor(from.getX() + dx * travelled / length);
			int y = (int) Math.floor(from.getY() + dy * travelled / length);
			int z = (int) Math.floor(from.getZ() + dz * travelled / length);
			// Consecutive samples in the same block are skipped, so each block crossed is looked
			// up once in a row.
			if ((x == lastX && y == lastY && z == lastZ) || (x == endX && y == endY && z == endZ)) {
				continue;
			}
			lastX = x;
			lastY = y;
			lastZ = z;
			if (new Location(world, x, y, z).getBlock().getType().isOccluding()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs every few ticks: decides again which tracked entities each player can see, and hands
	 * TileESP the chunks that came into his range (dropping the ones that left it).
	 */
	public void refresh() {
		// Collects every chunk in range of any player, so that trackedChunks can be trimmed once
		// after the loop.
		ArrayList<ChunkCoord> kept = new ArrayList<>();
		for (Player player : this.core.players) {
			PlayerData data = PlayerData.getData(player);
			if (this.enabled) {
				for (Entity entity : data.cooldowns.keySet()) {
					this.updateVisibility(player, entity);
				}
			}
			// With TileESP off the player adds nothing to kept. Unless another player keeps them,
			// all tracked chunks are dropped at the end.
			if (!TileEspModule.enabled) {
				continue;
			}
			ArrayList<ChunkCoord> inRange = new ArrayList<>();
			// only the chunks his client has been sent: none past the server's view distance
			int radius = Math.min(this.viewDistance, Bukkit.getViewDistance());
			for (int x = -radius; x <= radius; x++) {
				for (int z = -radius; z <= radius; z++) {
					Location at = player.getLocation().add(16 * x, 0.0, 16 * z);
					// Shifting by 4 turns block coordinates into chunk coordinates. Chunks that
					// are not loaded are skipped rather than loaded by getChunk.
					if (!at.getWorld().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
						continue;
					}
					Chunk chunk = at.getChunk();
					ChunkCoord coord = new ChunkCoord(this, chunk.getWorld(), chunk.getX(), chunk.getZ(), chunk);
					inRange.add(coord);
					// Only chunks new to this player's attackHistory are sent; one he already had
					// is not sent again.
					if (!data.attackHistory.contains(coord)) {
						data.attackHistory.add(coord);
						Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new ChunkSendTask(this, chunk, player), 2L);
					}
				}
			}
			// Chunks that left the range are removed, so a chunk that comes back is sent again.
			data.attackHistory.retainAll(inRange);
			kept.addAll(inRange);
		}
		// Only chunks still in some player's range this run stay in the shared map.
		trackedChunks.keySet().retainAll(kept);
	}

	// A chunk came into a player's range: TileESP hides the tile entities in it he cannot see.
	public void sendChunk(Chunk chunk, Player player) {
		PlayerData data = PlayerData.getData(player);
		trackedChunks.put(new ChunkCoord(this, chunk.getWorld(), chunk.getX(), chunk.getZ(), chunk), chunk);
		// The refresh is scheduled with a delay of 0 ticks, so it runs on the next tick, after
		// this chunk has been added to trackedChunks.
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new ChunkRefreshTask(this, data, chunk), 0L);
	}
}
