// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Enchantment {
	private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

	/**
	 * Only these seven are registered, so getByName gives null for any other name, unlike Bukkit,
	 * which knows every enchantment.
	 */
	public static final Enchantment DAMAGE_ALL = new Simple("sharpness", "DAMAGE_ALL", 5);
	public static final Enchantment KNOCKBACK = new Simple("knockback", "KNOCKBACK", 2);
	public static final Enchantment DURABILITY = new Simple("unbreaking", "DURABILITY", 3);
	public static final Enchantment ARROW_DAMAGE = new Simple("power", "ARROW_DAMAGE", 5);
	public static final Enchantment LOYALTY = new Simple("loyalty", "LOYALTY", 3);
	public static final Enchantment RIPTIDE = new Simple("riptide", "RIPTIDE", 3);
	public static final Enchantment CHANNELING = new Simple("channeling", "CHANNELING", 1);

	private final String key;

	protected Enchantment(String key) {
		this.key = key;
	}

	// The namespaced key, e.g. "minecraft:riptide".
	public String getKey() {
		// Gives a plain string here, whereas Bukkit's getKey returns a NamespacedKey.
		return "minecraft:" + this.key;
	}

	public abstract String getName();

	public abstract int getMaxLevel();

	public static Enchantment getByName(String name) {
		return name == null ? null : BY_NAME.get(name);
	}

	public static Enchantment[] values() {
		return BY_NAME.values().toArray(new Enchantment[0]);
	}

	@Override
	public String toString() {
		return "Enchantment[" + getKey() + ", " + getName() + "]";
	}

	private static final class Simple extends Enchantment {
		private final String name;
		private final int maxLevel;

		Simple(String key, String name, int maxLevel) {
			super(key);
			this.name = name;
			this.maxLevel = maxLevel;
			BY_NAME.put(name, this);
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public int getMaxLevel() {
			return this.maxLevel;
		}
	}
}
