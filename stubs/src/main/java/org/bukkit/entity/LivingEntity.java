// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Damageable, Attributable {
	// The location of the eyes, facing as the entity does.
	Location getEyeLocation();

	Collection<PotionEffect> getActivePotionEffects();

	boolean isGliding();

	void setGliding(boolean gliding);

	void swingMainHand();
}
