// Stand-in server (not a real Minecraft server): a block of the flat world, read and written live.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

// A place in the world; its type is read from the world each time, and setType changes the world (players who see
// the chunk get a BLOCK_CHANGE).
public class StandInBlock implements Block {
	private final StandInWorld world;
	private final int x;
	private final int y;
	private final int z;

	StandInBlock(StandInWorld world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public World getWorld() {
		return this.world;
	}

	@Override
	public int getX() {
		return this.x;
	}

	@Override
	public int getY() {
		return this.y;
	}

	@Override
	public int getZ() {
		return this.z;
	}

	@Override
	public Material getType() {
		return this.world.getType(this.x, this.y, this.z);
	}

	@Override
	public void setType(Material type) {
		this.world.setType(this.x, this.y, this.z, type, true);
	}

	@Override
	public BlockData getBlockData() {
		// Gives the material's default data, since only the type is read; Bukkit returns the
		// block's actual state, such as a chest's facing.
		return getType().createBlockData();
	}

	@Override
	public Location getLocation() {
		return new Location(this.world, this.x, this.y, this.z);
	}

	@Override
	public BlockState getState() {
		return new StandInBlockState(this, getType());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StandInBlock)) {
			return false;
		}
		StandInBlock other = (StandInBlock) obj;
		return this.world == other.world && this.x == other.x && this.y == other.y && this.z == other.z;
	}

	@Override
	public int hashCode() {
		return ((this.y << 24) ^ (this.x * 31 + this.z)) ^ this.world.hashCode();
	}

	@Override
	public String toString() {
		return "StandInBlock{x=" + this.x + ",y=" + this.y + ",z=" + this.z + ",type=" + getType() + "}";
	}
}
