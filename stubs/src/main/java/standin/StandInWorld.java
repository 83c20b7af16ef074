// Stand-in server (not a real Minecraft server): the one flat world, its blocks, chunks and entities.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.world.ChunkUnloadEvent;

// A flat world: bedrock at y=0, stone at y=1..2, dirt at y=3, grass at y=4 and air above (players stand at y=5);
// heights 0..255. Blocks set since are kept in a map. A chunk is loaded when a player sees it or someone asks for it, and
// unloaded (ChunkUnloadEvent) once no player sees it.
public class StandInWorld implements World {
	static final int MAX_Y = 255;

	private final StandInServer server;
	private final String name;
	private final Map<Long, Material> changed = new ConcurrentHashMap<>();
	private final Map<Long, StandInChunk> chunks = new ConcurrentHashMap<>();
	private final Set<Long> loaded = ConcurrentHashMap.newKeySet();
	// every entity in the world (players too) by id, in spawning order
	private final Map<Integer, StandInEntity> entities = new LinkedHashMap<>();
	private int nextEntityId = 1;

	StandInWorld(StandInServer server, String name) {
		this.server = server;
		this.name = name;
	}

	// The material of the untouched flat world at this height.
	static Material terrain(int y) {
		if (y == 0) {
			return Material.BEDROCK;
		}
		if (y == 1 || y == 2) {
			return Material.STONE;
		}
		if (y == 3) {
			return Material.DIRT;
		}
		if (y == 4) {
			return Material.GRASS_BLOCK;
		}
		return Material.AIR;
	}

	static long key(int x, int y, int z) {
		return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
	}

	static long chunkKey(int cx, int cz) {
		return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
	}

	StandInServer server() {
		return this.server;
	}

	Material getType(int x, int y, int z) {
		if (y < 0 || y > MAX_Y) {
			return Material.AIR;
		}
		Material type = this.changed.get(key(x, y, z));
		return type != null ? type : terrain(y);
	}

	// Sets the block; with notify, players who see its chunk get a BLOCK_CHANGE.
	void setType(int x, int y, int z, Material type, boolean notify) {
		if (type == null || !type.isBlock()) {
			throw new IllegalArgumentException("Cannot set block to non-block " + type);
		}
		if (y < 0 || y > MAX_Y) {
			return;
		}
		if (type == terrain(y)) {
			this.changed.remove(key(x, y, z));
		} else {
			this.changed.put(key(x, y, z), type);
		}
		if (notify) {
			this.server.packets.blockChanged(x, y, z, type);
		}
	}

	boolean isSolid(int x, int y, int z) {
		return getType(x, y, z).isSolid();
	}

	// True when a solid block lies just under the feet (within 0.001) of a box this wide standing at loc.
	boolean isOnGround(Location loc, double width) {
		return groundTop(loc.getX(), loc.getY(), loc.getZ(), width) >= loc.getY() - 0.001;
	}

	// The top of the highest solid block under (or at) the feet of a box this wide, or -64 where there is none.
	double groundTop(double x, double y, double z, double width) {
		double half = width / 2.0;
		int minX = (int) Math.floor(x - half + 1e-7);
		int maxX = (int) Math.floor(x + half - 1e-7);
		int minZ = (int) Math.floor(z - half + 1e-7);
		int maxZ = (int) Math.floor(z + half - 1e-7);
		for (int by = Math.min(MAX_Y, (int) Math.floor(y - 0.001)); by >= 0; by--) {
			for (int bx = minX; bx <= maxX; bx++) {
				for (int bz = minZ; bz <= maxZ; bz++) {
					if (isSolid(bx, by, bz)) {
						return by + 1;
					}
				}
			}
		}
		return -64;
	}

	// True when a box of this size with its feet at (x, y, z) overlaps a solid block.
	boolean collides(double x, double y, double z, double width, double height) {
		double half = width / 2.0;
		for (int by = (int) Math.floor(y + 1e-7); by <= (int) Math.floor(y + height - 1e-7); by++) {
			for (int bx = (int) Math.floor(x - half + 1e-7); bx <= (int) Math.floor(x + half - 1e-7); bx++) {
				for (int bz = (int) Math.floor(z - half + 1e-7); bz <= (int) Math.floor(z + half - 1e-7); bz++) {
					if (isSolid(bx, by, bz)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// The changed blocks of one chunk, keyed by (y << 8 | z << 4 | x) with x and z inside the chunk.
	Map<Integer, Material> changesIn(int cx, int cz) {
		Map<Integer, Material> result = new HashMap<>();
		for (Map.Entry<Long, Material> entry : this.changed.entrySet()) {
			long k = entry.getKey();
			int x = (int) (k >> 38);
			int z = (int) (k << 26 >> 38);
			int y = (int) (k & 0xFFF);
			if (x >> 4 == cx && z >> 4 == cz) {
				result.put(y << 8 | (z & 15) << 4 | (x & 15), entry.getValue());
			}
		}
		return result;
	}

	// --- chunks ---

	@Override
	public boolean isChunkLoaded(int cx, int cz) {
		return this.loaded.contains(chunkKey(cx, cz));
	}

	void loadChunk(int cx, int cz) {
		this.loaded.add(chunkKey(cx, cz));
	}

	// Unloads (with ChunkUnloadEvent) every loaded chunk that no online player sees.
	void unloadUnseen() {
		List<StandInPlayer> players = this.server.onlinePlayers();
		// Chunks are unloaded as soon as this runs and no player sees them, spawn chunks included,
		// while a real server keeps the spawn area loaded by default and lets unseen chunks go
		// only after a delay.
		for (Long k : new ArrayList<>(this.loaded)) {
			int cx = (int) (k >> 32);
			int cz = (int) (long) k;
			boolean seen = false;
			for (StandInPlayer player : players) {
				if (Packets.inView(player.loc(), cx, cz)) {
					seen = true;
					break;
				}
			}
			if (!seen) {
				this.server.pluginManager.callEvent(new ChunkUnloadEvent(getChunkAt(cx, cz)));
				this.loaded.remove(k);
			}
		}
	}

	// --- entities ---

	synchronized int nextEntityId() {
		return this.nextEntityId++;
	}

	void addEntity(StandInEntity entity) {
		synchronized (this.entities) {
			this.entities.put(entity.getEntityId(), entity);
		}
	}

	void removeEntity(StandInEntity entity) {
		synchronized (this.entities) {
			this.entities.remove(entity.getEntityId());
		}
	}

	StandInEntity getEntity(int id) {
		synchronized (this.entities) {
			return this.entities.get(id);
		}
	}

	List<StandInEntity> entities() {
		synchronized (this.entities) {
			return new ArrayList<>(this.entities.values());
		}
	}

	// Counts down potion effects, riptide and fire on every living entity.
	void tickEntities() {
		for (StandInEntity entity : entities()) {
			entity.tick();
		}
	}

	Location getSpawnLocation() {
		return new Location(this, 0.5, 5.0, 0.5, 0.0F, 0.0F);
	}

	// --- org.bukkit.World ---

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Environment getEnvironment() {
		return Environment.NORMAL;
	}

	@Override
	public Block getBlockAt(int x, int y, int z) {
		return new StandInBlock(this, x, y, z);
	}

	// The chunk (always the same object for the same coordinates); asking for it loads it.
	@Override
	public Chunk getChunkAt(int x, int z) {
		loadChunk(x, z);
		return this.chunks.computeIfAbsent(chunkKey(x, z), k -> new StandInChunk(this, x, z));
	}

	// Spawns a mob (a LivingEntity) or another entity; players cannot be spawned. Players who see the place get its spawn packet.
	@Override
	public Entity spawnEntity(Location loc, EntityType type) {
		if (loc == null || type == null) {
			throw new IllegalArgumentException("Location and type cannot be null");
		}
		if (type == EntityType.PLAYER || type == EntityType.UNKNOWN) {
			throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
		}
		int id = nextEntityId();
		// The UUID is derived from the entity id, so the same spawn order gives the same UUIDs on
		// every run, where a real world gives each new entity a random UUID.
		UUID uuid = UUID.nameUUIDFromBytes(("standin-entity:" + id).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		Location at = loc.clone();
		at.setWorld(this);
		StandInEntity entity = type.isAlive() ? new StandInLivingEntity(this, id, uuid, type, at) : new StandInEntity(this, id, uuid, type, at);
		addEntity(entity);
		getChunkAt(at.getBlockX() >> 4, at.getBlockZ() >> 4);
		this.server.packets.track(entity, null, false);
		return entity;
	}

	@Override
	public String toString() {
		return "StandInWorld{name=" + this.name + "}";
	}
}
