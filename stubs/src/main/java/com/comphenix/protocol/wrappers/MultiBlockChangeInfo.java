// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.wrappers;

import org.bukkit.Location;
import org.bukkit.World;

// One block of a MULTI_BLOCK_CHANGE packet: its place in the chunk (packed as x << 12 | z << 8 | y), the chunk, and the new block.
public class MultiBlockChangeInfo {
	private final short location;
	private final ChunkCoordIntPair chunk;
	private final WrappedBlockData data;

	public MultiBlockChangeInfo(Location location, WrappedBlockData data) {
		int x = (int) Math.floor(location.getX());
		int y = (int) Math.floor(location.getY());
		int z = (int) Math.floor(location.getZ());
		this.chunk = new ChunkCoordIntPair(x >> 4, z >> 4);
		this.location = (short) ((x & 15) << 12 | (z & 15) << 8 | (y & 255));
		this.data = data;
	}

	public int getX() {
		return (this.chunk.getChunkX() << 4) + (this.location >> 12 & 15);
	}

	public int getY() {
		return this.location & 255;
	}

	public int getZ() {
		return (this.chunk.getChunkZ() << 4) + (this.location >> 8 & 15);
	}

	public Location getLocation(World world) {
		return new Location(world, getX(), getY(), getZ());
	}

	public ChunkCoordIntPair getChunk() {
		return this.chunk;
	}

	public WrappedBlockData getData() {
		return this.data;
	}

	@Override
	public String toString() {
		return "MultiBlockChangeInfo[x=" + getX() + ", y=" + getY() + ", z=" + getZ() + ", data=" + this.data + "]";
	}
}
