// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.entity;

public enum EntityType {
	PLAYER(true), ZOMBIE(true), SKELETON(true), VILLAGER(true), PIG(true), COW(true), CHICKEN(true), WOLF(true),
	HORSE(true), BAT(true), SPIDER(true), CAVE_SPIDER(true), ENDERMAN(true), SLIME(true), MAGMA_CUBE(true),
	GHAST(true), WITHER(true), ENDER_DRAGON(true), ARMOR_STAND(true),
	ARROW(false), FIREWORK(false), TRIDENT(false), ITEM_FRAME(false), DROPPED_ITEM(false), UNKNOWN(false);

	private final boolean living;

	EntityType(boolean living) {
		this.living = living;
	}

	// True for kinds whose entities are LivingEntity.
	public boolean isAlive() {
		return this.living;
	}
}
