// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

// Damage dealt by another entity (a hit, a projectile's shooter is not resolved here). Shares EntityDamageEvent's handler list.
public class EntityDamageByEntityEvent extends EntityDamageEvent {
	private final Entity damager;

	public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
		super(damagee, cause, damage);
		this.damager = damager;
	}

	public Entity getDamager() {
		return this.damager;
	}
}
