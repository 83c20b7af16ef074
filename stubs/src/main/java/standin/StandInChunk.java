// Stand-in server (not a real Minecraft server): a 16x16 column of the flat world.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public class StandInChunk implements org.bukkit.Chunk {
	private final StandInWorld world;
	private final int x;
	private final int z;

	StandInChunk(StandInWorld world, int x, int z) {
		this.world = world;
		this.x = x;
		this.z = z;
	}

	@Override
	public int getX() {
		return this.x;
	}

	@Override
	public int getZ() {
		return this.z;
	}

	@Override
	public World getWorld() {
		return this.world;
	}

	// A copy of the chunk's blocks as they are now.
	@Override
	public ChunkSnapshot getChunkSnapshot() {
		return new StandInChunkSnapshot(this.x, this.z, this.world.changesIn(this.x, this.z));
	}

	// The entities (players too) whose position lies in this chunk.
	@Override
	public Entity[] getEntities() {
		List<Entity> result = new ArrayList<>();
		for (StandInEntity entity : this.world.entities()) {
			if (entity.loc().getBlockX() >> 4 == this.x && entity.loc().getBlockZ() >> 4 == this.z) {
				result.add(entity);
			}
		}
		return result.toArray(new Entity[0]);
	}

	// The blocks of this chunk that hold a block entity (chests and spawners).
	@Override
	public BlockState[] getTileEntities() {
		List<BlockState> result = new ArrayList<>();
		for (Map.Entry<Integer, Material> entry : this.world.changesIn(this.x, this.z).entrySet()) {
			// Only chests and spawners count here; Bukkit lists every block entity of the chunk,
			// such as furnaces, signs and hoppers.
			if (entry.getValue() == Material.CHEST || entry.getValue() == Material.SPAWNER) {
				int key = entry.getKey();
				result.add(this.world.getBlockAt(this.x * 16 + (key & 15), key >> 8, this.z * 16 + (key >> 4 & 15)).getState());
			}
		}
		return result.toArray(new BlockState[0]);
	}

	@Override
	public String toString() {
		return "StandInChunk{x=" + this.x + ",z=" + this.z + "}";
	}
}
