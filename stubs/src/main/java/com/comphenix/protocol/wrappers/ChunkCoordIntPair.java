// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.wrappers;

// The coordinates of a chunk (block coordinate >> 4).
public class ChunkCoordIntPair {
	private final int chunkX;
	private final int chunkZ;

	public ChunkCoordIntPair(int x, int z) {
		this.chunkX = x;
		this.chunkZ = z;
	}

	public int getChunkX() {
		return this.chunkX;
	}

	public int getChunkZ() {
		return this.chunkZ;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ChunkCoordIntPair)) {
			return false;
		}
		ChunkCoordIntPair other = (ChunkCoordIntPair) obj;
		return this.chunkX == other.chunkX && this.chunkZ == other.chunkZ;
	}

	@Override
	public int hashCode() {
		return 31 * this.chunkX + this.chunkZ;
	}

	@Override
	public String toString() {
		return "ChunkCoordIntPair [x: " + this.chunkX + ", z: " + this.chunkZ + "]";
	}
}
