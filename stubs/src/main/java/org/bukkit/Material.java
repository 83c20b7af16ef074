// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.data.BlockData;

// Block and item kinds. Flags: B = a block, S = solid (stops movement), O = occluding (a full opaque cube), A = air.
public enum Material {
	AIR("BA"), CAVE_AIR("BA"), VOID_AIR("BA"),
	STONE("BSO"), DIRT("BSO"), GRASS_BLOCK("BSO"), BEDROCK("BSO"), COBBLESTONE("BSO"), OAK_PLANKS("BSO"), OAK_LOG("BSO"),
	SAND("BSO"), GRAVEL("BSO"), OBSIDIAN("BSO"), NETHERRACK("BSO"), END_STONE("BSO"), SOUL_SAND("BSO"), SNOW_BLOCK("BSO"),
	TNT("BSO"), COAL_ORE("BSO"), IRON_ORE("BSO"), GOLD_ORE("BSO"), DIAMOND_ORE("BSO"), EMERALD_ORE("BSO"),
	REDSTONE_ORE("BSO"), LAPIS_ORE("BSO"),
	GLASS("BS"), ICE("BS"), PACKED_ICE("BS"), SLIME_BLOCK("BS"), HONEY_BLOCK("BS"), CHEST("BS"), SPAWNER("BS"),
	OAK_LEAVES("BS"), OAK_SLAB("BS"), OAK_STAIRS("BS"), OAK_FENCE("BS"), BARRIER("BS"),
	WATER("B"), LAVA("B"), LADDER("B"), VINE("B"), COBWEB("B"), TORCH("B"), FIRE("B"),
	DIAMOND_SWORD(""), IRON_SWORD(""), DIAMOND_PICKAXE(""), BOW(""), ARROW(""), SHIELD(""), ELYTRA(""),
	FIREWORK_ROCKET(""), TRIDENT(""), ENDER_PEARL(""), POTION(""), SPLASH_POTION("");

	private static final Map<String, Material> BY_NAME = new HashMap<>();

	static {
		for (Material material : values()) {
			BY_NAME.put(material.name(), material);
		}
	}

	private final boolean block;
	private final boolean solid;
	private final boolean occluding;
	private final boolean air;

	Material(String flags) {
		this.block = flags.indexOf('B') >= 0;
		this.solid = flags.indexOf('S') >= 0;
		this.occluding = flags.indexOf('O') >= 0;
		this.air = flags.indexOf('A') >= 0;
	}

	public boolean isBlock() {
		return this.block;
	}

	public boolean isSolid() {
		return this.solid;
	}

	public boolean isOccluding() {
		return this.occluding;
	}

	public boolean isAir() {
		return this.air;
	}

	public BlockData createBlockData() {
		if (!this.block) {
			throw new IllegalArgumentException("Cannot create BlockData for non-block " + this);
		}
		return new Data(this);
	}

	// The material of exactly this name, or null for null or an unknown name.
	public static Material getMaterial(String name) {
		if (name == null) {
			return null;
		}
		// Only names of the constants in this stub are found, so a name that Bukkit's Material has
		// but this enum lacks, such as DIAMOND_AXE, gives null here.
		return BY_NAME.get(name);
	}

	// Block data that holds nothing but its material.
	private static final class Data implements BlockData {
		private final Material material;

		Data(Material material) {
			this.material = material;
		}

		@Override
		public Material getMaterial() {
			return this.material;
		}

		@Override
		public BlockData clone() {
			return new Data(this.material);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof BlockData && ((BlockData) obj).getMaterial() == this.material;
		}

		@Override
		public int hashCode() {
			return this.material.hashCode();
		}

		@Override
		public String toString() {
			return "BlockData{" + this.material + "}";
		}
	}
}
