/*
 * Maps Bukkit materials to the few block kinds the checks refer to by name, and back again,
 * matching only on the constant's name. Adding a constant makes fromMaterial recognise the
 * material of that exact name.
 */
package ixveza;

import org.bukkit.Material;

/**
 * The kinds of block and item the checks name. Any other material is UNKNOWN, so fromMaterial
 * never returns null.
 */
public enum BlockType {
	COBWEB, FIREWORK_ROCKET, NETHERRACK, END_STONE, UNKNOWN;

	// The type of the same name as the material; UNKNOWN for any other material or none.
	public static BlockType fromMaterial(Material material) {
		if (material == null) {
			return UNKNOWN;
		}
		for (BlockType type : values()) {
			// Names must match exactly and case-sensitively, so a constant named unlike its
			// Material is never matched and that material yields UNKNOWN.
			if (type.name().equals(material.name())) {
				return type;
			}
		}
		return UNKNOWN;
	}

	// The material of the same name; null for UNKNOWN.
	public Material toMaterial() {
		return Material.getMaterial(this.name());
	}

	/**
	 * Same result as toMaterial, including null for UNKNOWN.
	 */
	public Material getMaterial() {
		return this.toMaterial();
	}
}
