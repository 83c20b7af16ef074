// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.wrappers;

import org.bukkit.util.Vector;

// Where a player's click hit a block: the block, the exact point, the face, and whether the eye was inside the block.
public class MovingObjectPositionBlock {
	private final BlockPosition position;
	private final Vector posVector;
	private final EnumWrappers.Direction direction;
	private final boolean insideBlock;

	public MovingObjectPositionBlock(BlockPosition position, Vector posVector, EnumWrappers.Direction direction,
			boolean insideBlock) {
		this.position = position;
		this.posVector = posVector;
		this.direction = direction;
		this.insideBlock = insideBlock;
	}

	public BlockPosition getBlockPosition() {
		return this.position;
	}

	public Vector getPosVector() {
		return this.posVector;
	}

	public EnumWrappers.Direction getDirection() {
		return this.direction;
	}

	public boolean isInsideBlock() {
		return this.insideBlock;
	}

	@Override
	public String toString() {
		return "MovingObjectPositionBlock[position=" + this.position + ", posVector=" + this.posVector + ", direction="
				+ this.direction + ", insideBlock=" + this.insideBlock + "]";
	}
}
