// Stand-in server (not a real Minecraft server): a mob (or, as the base of StandInPlayer, a player).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

// Health, attributes and potion effects; damage goes through EntityDamageEvent, death through EntityDeathEvent.
public class StandInLivingEntity extends StandInEntity implements LivingEntity {
	protected double health;
	protected boolean gliding;
	// type -> {amplifier, ticks left}
	private final Map<PotionEffectType, int[]> effects = new LinkedHashMap<>();
	private final Map<Attribute, StandInAttribute> attributes = new LinkedHashMap<>();
	long lastSwingTick = -1;

	StandInLivingEntity(StandInWorld world, int id, UUID uuid, EntityType type, Location location) {
		super(world, id, uuid, type, location);
		this.health = Size.of(type).health;
	}

	// The base value of an attribute for this kind, or NaN where the kind has no such attribute.
	double baseValue(Attribute attribute) {
		switch (attribute) {
		case GENERIC_MAX_HEALTH:
			return Size.of(getType()).health;
		case GENERIC_MOVEMENT_SPEED:
			return getType() == EntityType.ZOMBIE ? 0.23 : 0.25;
		default:
			// Only max health and movement speed exist here, so getAttribute gives null for armor
			// or knockback resistance, which every living entity has in the game, and for a
			// zombie's attack damage.
			return Double.NaN;
		}
	}

	// The attribute's value with what the entity's state adds: effects here, the held item and sprinting for players.
	double attributeValue(Attribute attribute, double base) {
		switch (attribute) {
		case GENERIC_MAX_HEALTH:
			return base + 4.0 * level(PotionEffectType.HEALTH_BOOST);
		case GENERIC_MOVEMENT_SPEED:
			return base * (1.0 + 0.2 * level(PotionEffectType.SPEED)) * Math.max(0.0, 1.0 - 0.15 * level(PotionEffectType.SLOW));
		default:
			return base;
		}
	}

	// 0 without the effect, else its amplifier + 1.
	int level(PotionEffectType type) {
		synchronized (this.effects) {
			int[] effect = this.effects.get(type);
			return effect == null ? 0 : effect[0] + 1;
		}
	}

	void addEffect(PotionEffectType type, int amplifier, int ticks) {
		synchronized (this.effects) {
			this.effects.put(type, new int[] { amplifier, ticks });
		}
	}

	void clearEffects() {
		synchronized (this.effects) {
			this.effects.clear();
		}
	}

	@Override
	void tick() {
		super.tick();
		synchronized (this.effects) {
			this.effects.values().removeIf(effect -> --effect[1] <= 0);
		}
	}

	// Damage from the server's own causes (fall, a plug-in's damage call); see PlayerActions.damage.
	void hurt(EntityDamageEvent.DamageCause cause, double amount) {
		this.server.actions.damage(this, null, cause, amount);
	}

	void setHealthQuietly(double health) {
		this.health = health;
	}

	// --- org.bukkit.entity.Damageable ---

	@Override
	public void damage(double amount) {
		hurt(EntityDamageEvent.DamageCause.CUSTOM, amount);
	}

	@Override
	public double getHealth() {
		return this.health;
	}

	// 0 kills the entity; outside 0..max throws IllegalArgumentException.
	@Override
	public void setHealth(double health) {
		if (health < 0 || health > getMaxHealth()) {
			throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", but was " + health);
		}
		this.health = health;
		if (health == 0 && !this.dead) {
			this.server.actions.die(this);
		}
	}

	@Override
	@Deprecated
	public double getMaxHealth() {
		return getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
	}

	@Override
	@Deprecated
	public void setMaxHealth(double health) {
		if (health <= 0) {
			throw new IllegalArgumentException("Max health must be greater than 0");
		}
		getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(health);
		if (this.health > getMaxHealth()) {
			this.health = getMaxHealth();
		}
	}

	// --- org.bukkit.attribute.Attributable ---

	@Override
	public AttributeInstance getAttribute(Attribute attribute) {
		if (attribute == null) {
			return null;
		}
		synchronized (this.attributes) {
			StandInAttribute instance = this.attributes.get(attribute);
			if (instance == null) {
				double base = baseValue(attribute);
				if (Double.isNaN(base)) {
					return null;
				}
				instance = new StandInAttribute(this, attribute, base);
				this.attributes.put(attribute, instance);
			}
			return instance;
		}
	}

	// --- org.bukkit.entity.LivingEntity ---

	@Override
	public Location getEyeLocation() {
		Location eye = getLocation();
		eye.setY(eye.getY() + eyeHeight());
		return eye;
	}

	double eyeHeight() {
		return height() * 0.85;
	}

	@Override
	public Collection<PotionEffect> getActivePotionEffects() {
		Collection<PotionEffect> result = new ArrayList<>();
		synchronized (this.effects) {
			for (Map.Entry<PotionEffectType, int[]> entry : this.effects.entrySet()) {
				// Ambient, particle and icon flags are not kept, so every effect comes back with
				// PotionEffect's defaults; Bukkit reports the flags the effect was given.
				result.add(new PotionEffect(entry.getKey(), entry.getValue()[1], entry.getValue()[0]));
			}
		}
		return result;
	}

	@Override
	public boolean isGliding() {
		return this.gliding;
	}

	// Sets the state (no event, as in the game when a plug-in sets it).
	@Override
	public void setGliding(boolean gliding) {
		this.gliding = gliding;
	}

	// Remembers the swing; the stand-in has no animation packet to show it to others.
	@Override
	public void swingMainHand() {
		this.lastSwingTick = this.server.currentTick;
	}
}
