/*
 * Keeps, for each player name, the set of tile-entity locations he was sent a fake block for, and
 * refreshTile flips them between fake and real by judging sight from his eyes. onSetup must run
 * before refreshTile, since it creates that map, fills the static tracker and renderer with this
 * instance and starts the repeating tasks. onDisable clears the static enabled flag, after which
 * refreshTile does nothing.
 */
package ixveza;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * TileESP: the tile entities (chests, spawners...) of the chunks around a player reach him as the
 * cover block of his world until he can see them. The Map module (Compat) hands it the chunks.
 */
public class TileEspModule extends Module implements Listener {
	// whether the module is on; ChunkUpdater then sends its block changes section by section
	public static boolean enabled;
	// packs a block's place in its chunk section
	public static TileEspModule tracker;
	// hides and shows the tile entities of a chunk
	public static TileEspModule renderer;

	// tiles this close to the eyes count as seen
	public int radius;
	// the cover block in each kind of world
	public Material normalType;
	public Material netherType;
	public Material endType;
	// the tiles each player was sent as the cover block, by player name
	private ConcurrentHashMap<String, HashSet<Location>> hiddenTiles;

	public TileEspModule(String name, String configKey) {
		super(name, configKey, name);
		super.register(this);
		// enabled is static: it is copied from the inherited flag once here and shared by every
		// user of the class.
		enabled = super.enabled;
	}

	@Override
	public void onSetup() {
		tracker = this;
		renderer = this;
		this.normalType = Material.STONE;
		this.netherType = BlockType.NETHERRACK.toMaterial();
		this.endType = BlockType.END_STONE.toMaterial();
		this.hiddenTiles = new ConcurrentHashMap<>();
		// WorldEnvironmentTask runs every 20 ticks and PlayerChunkUpdateTask every 2 ticks, and
		// both start at once.
		Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(PluginMain.plugin, new WorldEnvironmentTask(this), 0L, 20L);
		Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(PluginMain.plugin, new PlayerChunkUpdateTask(this), 0L, 2L);
	}

	@Override
	public void onDisable() {
		enabled = false;
	}

	// A block's index in its 16x16x16 chunk section, packed as the multi-block change since 1.16.2 has it.
	public int indexOf(Location location) {
		// For block (18, 70, -3): x & 15 = 2, z & 15 = 13 (negatives wrap), y & 15 = 6, which
		// gives 2<<8 | 13<<4 | 6 = 726.
		return (location.getBlockX() & 15) << 8 | (location.getBlockZ() & 15) << 4 | (location.getBlockY() & 15);
	}

	/**
	 * Goes through the tile entities of a chunk (given itself, or by its coordinate) for a player:
	 * with reveal, the hidden ones he can now see are sent to him as they are; with hide, the ones
	 * he cannot see are sent as his cover block (data.lastBlockType).
	 */
	public void refreshTile(PlayerData data, boolean reveal, ChunkCoord coord, Chunk chunk, boolean hide) {
		Player player = data.player;
		if (chunk == null) {
			// Callers may pass either the chunk itself or only its coordinate.
			chunk = coord.chunk;
		}
		if (!enabled || player == null || chunk.getWorld() != player.getWorld()) {
			return;
		}
		HashSet<Location> hidden = this.hiddenTiles.computeIfAbsent(player.getName(), name -> new HashSet<>());
		Location eye = player.getEyeLocation();
		for (BlockState tile : chunk.getTileEntities()) {
			Location location = tile.getBlock().getLocation();
			Location center = location.clone().add(0.5, 0.5, 0.5);
			// Distance is measured to the block's centre, and a tile within radius counts as seen
			// without asking Compat.visibility.
			boolean seen = eye.distance(center) <= this.radius || Compat.visibility.isVisible(player, eye, center);
			if (seen) {
				// remove returns true only for a tile that was faked before, so a visible tile
				// that was never faked is not resent.
				if (reveal && hidden.remove(location)) {
					player.sendBlockChange(location, location.getBlock().getBlockData());
				}
			} else if (hide) {
				// An unseen tile is faked again on every hide pass, even when it is already in the
				// set.
				hidden.add(location);
				player.sendBlockChange(location, data.lastBlockType.createBlockData());
			}
		}
	}
}
