// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.attribute;

public enum Attribute {
	GENERIC_MAX_HEALTH, GENERIC_MOVEMENT_SPEED, GENERIC_ATTACK_SPEED
}
