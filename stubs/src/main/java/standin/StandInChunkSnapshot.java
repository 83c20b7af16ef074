// Stand-in server (not a real Minecraft server): an unchanging copy of a chunk's blocks.
package standin;

import java.util.Map;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;

// Holds the blocks that differed from the flat terrain when it was taken; the rest is the terrain.
public class StandInChunkSnapshot implements ChunkSnapshot {
	private final int x;
	private final int z;
	private final Map<Integer, Material> changes;

	StandInChunkSnapshot(int x, int z, Map<Integer, Material> changes) {
		this.x = x;
		this.z = z;
		this.changes = changes;
	}

	@Override
	public int getX() {
		return this.x;
	}

	@Override
	public int getZ() {
		return this.z;
	}

	// x and z 0..15, y 0..255 (else IllegalArgumentException).
	@Override
	public Material getBlockType(int x, int y, int z) {
		check(x, z);
		if (y < 0 || y > StandInWorld.MAX_Y) {
			throw new IllegalArgumentException("y out of range (expected 0-255, got " + y + ")");
		}
		Material type = this.changes.get(y << 8 | z << 4 | x);
		return type != null ? type : StandInWorld.terrain(y);
	}

	@Override
	public int getHighestBlockYAt(int x, int z) {
		check(x, z);
		for (int y = StandInWorld.MAX_Y; y >= 0; y--) {
			if (!getBlockType(x, y, z).isAir()) {
				return y + 1;
			}
		}
		return 0;
	}

	private static void check(int x, int z) {
		if (x < 0 || x > 15 || z < 0 || z > 15) {
			throw new IllegalArgumentException("x and z must be 0-15 (got " + x + ", " + z + ")");
		}
	}
}
