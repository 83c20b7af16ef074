// Stand-in server (not a real Minecraft server): a captured copy of a block's type.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class StandInBlockState implements BlockState {
	private final StandInBlock block;
	private final Material type;

	StandInBlockState(StandInBlock block, Material type) {
		this.block = block;
		this.type = type;
	}

	@Override
	public Block getBlock() {
		return this.block;
	}

	@Override
	public Material getType() {
		return this.type;
	}

	// Without force, writes only while the block still has the captured type (so nothing changes); with force, puts the
	// captured type back.
	@Override
	public boolean update(boolean force) {
		if (!force && this.block.getType() != this.type) {
			return false;
		}
		// Restores only the type; Bukkit's update also writes back the captured block data.
		this.block.setType(this.type);
		return true;
	}

	@Override
	public String toString() {
		return "StandInBlockState{" + this.block.getX() + "," + this.block.getY() + "," + this.block.getZ() + "=" + this.type + "}";
	}
}
