// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.potion;

// An effect of a type for a duration (ticks) at an amplifier (0 = level I).
public class PotionEffect {
	private final PotionEffectType type;
	private final int duration;
	private final int amplifier;

	public PotionEffect(PotionEffectType type, int duration, int amplifier) {
		if (type == null) {
			throw new IllegalArgumentException("effect type cannot be null");
		}
		this.type = type;
		this.duration = duration;
		this.amplifier = amplifier;
	}

	public PotionEffectType getType() {
		return this.type;
	}

	public int getDuration() {
		return this.duration;
	}

	public int getAmplifier() {
		return this.amplifier;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PotionEffect)) {
			return false;
		}
		PotionEffect other = (PotionEffect) obj;
		return this.type.equals(other.type) && this.duration == other.duration && this.amplifier == other.amplifier;
	}

	@Override
	public int hashCode() {
		return (this.type.hashCode() * 31 + this.duration) * 31 + this.amplifier;
	}

	@Override
	public String toString() {
		return this.type.getName() + ":" + this.duration + "t-x" + this.amplifier;
	}
}
