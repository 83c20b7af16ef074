// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.entity;

public interface Damageable extends Entity {
	void damage(double amount);

	double getHealth();

	void setHealth(double health);

	@Deprecated
	double getMaxHealth();

	@Deprecated
	void setMaxHealth(double health);
}
