// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

// The kinds of potion effect, under their pre-1.20.5 names and ids.
public abstract class PotionEffectType {
	private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

	public static final PotionEffectType SPEED = new Named(1, "SPEED");
	public static final PotionEffectType SLOW = new Named(2, "SLOW");
	public static final PotionEffectType FAST_DIGGING = new Named(3, "FAST_DIGGING");
	public static final PotionEffectType SLOW_DIGGING = new Named(4, "SLOW_DIGGING");
	public static final PotionEffectType INCREASE_DAMAGE = new Named(5, "INCREASE_DAMAGE");
	public static final PotionEffectType HEAL = new Named(6, "HEAL");
	public static final PotionEffectType HARM = new Named(7, "HARM");
	public static final PotionEffectType JUMP = new Named(8, "JUMP");
	public static final PotionEffectType CONFUSION = new Named(9, "CONFUSION");
	public static final PotionEffectType REGENERATION = new Named(10, "REGENERATION");
	public static final PotionEffectType DAMAGE_RESISTANCE = new Named(11, "DAMAGE_RESISTANCE");
	public static final PotionEffectType FIRE_RESISTANCE = new Named(12, "FIRE_RESISTANCE");
	public static final PotionEffectType WATER_BREATHING = new Named(13, "WATER_BREATHING");
	public static final PotionEffectType INVISIBILITY = new Named(14, "INVISIBILITY");
	public static final PotionEffectType BLINDNESS = new Named(15, "BLINDNESS");
	public static final PotionEffectType NIGHT_VISION = new Named(16, "NIGHT_VISION");
	public static final PotionEffectType HUNGER = new Named(17, "HUNGER");
	public static final PotionEffectType WEAKNESS = new Named(18, "WEAKNESS");
	public static final PotionEffectType POISON = new Named(19, "POISON");
	public static final PotionEffectType WITHER = new Named(20, "WITHER");
	public static final PotionEffectType HEALTH_BOOST = new Named(21, "HEALTH_BOOST");
	public static final PotionEffectType ABSORPTION = new Named(22, "ABSORPTION");
	public static final PotionEffectType SATURATION = new Named(23, "SATURATION");
	public static final PotionEffectType GLOWING = new Named(24, "GLOWING");
	public static final PotionEffectType LEVITATION = new Named(25, "LEVITATION");
	public static final PotionEffectType LUCK = new Named(26, "LUCK");
	public static final PotionEffectType UNLUCK = new Named(27, "UNLUCK");
	public static final PotionEffectType SLOW_FALLING = new Named(28, "SLOW_FALLING");
	public static final PotionEffectType CONDUIT_POWER = new Named(29, "CONDUIT_POWER");
	/**
	 * DOLPHINS_GRACE is the last type in this stub, so getByName gives null for later names such
	 * as BAD_OMEN or HERO_OF_THE_VILLAGE, which Bukkit does define.
	 */
	public static final PotionEffectType DOLPHINS_GRACE = new Named(30, "DOLPHINS_GRACE");

	private final int id;

	protected PotionEffectType(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public abstract String getName();

	// The type of this name (case ignored), or null.
	public static PotionEffectType getByName(String name) {
		// A null name gives null in this stub, unlike Bukkit, which rejects a null name with an
		// IllegalArgumentException.
		return name == null ? null : BY_NAME.get(name.toUpperCase(java.util.Locale.ROOT));
	}

	public static PotionEffectType[] values() {
		return BY_NAME.values().toArray(new PotionEffectType[0]);
	}

	@Override
	public String toString() {
		return "PotionEffectType[" + this.id + ", " + getName() + "]";
	}

	private static final class Named extends PotionEffectType {
		private final String name;

		Named(int id, String name) {
			super(id);
			this.name = name;
			BY_NAME.put(name, this);
		}

		@Override
		public String getName() {
			return this.name;
		}
	}
}
