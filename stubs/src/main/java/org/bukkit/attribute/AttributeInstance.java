// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.attribute;

public interface AttributeInstance {
	Attribute getAttribute();

	double getBaseValue();

	void setBaseValue(double value);

	// The value with every modifier applied.
	double getValue();
}
