// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.wrappers;

import org.bukkit.Material;

// A block state as sent in block change packets: a material and its legacy data value.
public abstract class WrappedBlockData extends AbstractWrapper {
	public abstract Material getType();

	public abstract int getData();

	public abstract void setType(Material material);

	public static WrappedBlockData createData(Material type) {
		return new BlockData(type, 0);
	}

	public static WrappedBlockData createData(Material type, int data) {
		return new BlockData(type, data);
	}

	private static final class BlockData extends WrappedBlockData {
		private Material type;
		private int data;

		BlockData(Material type, int data) {
			this.type = type;
			this.data = data;
		}

		@Override
		public Material getType() {
			return this.type;
		}

		@Override
		public int getData() {
			return this.data;
		}

		@Override
		public void setType(Material material) {
			this.type = material;
			this.data = 0;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof BlockData)) {
				return false;
			}
			BlockData other = (BlockData) obj;
			return this.type == other.type && this.data == other.data;
		}

		@Override
		public int hashCode() {
			return (this.type == null ? 0 : this.type.hashCode()) * 31 + this.data;
		}

		@Override
		public String toString() {
			return "WrappedBlockData[type=" + this.type + ", data=" + this.data + "]";
		}
	}
}
