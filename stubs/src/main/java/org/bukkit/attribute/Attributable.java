// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.attribute;

public interface Attributable {
	// The attribute's instance, or null where the holder has no such attribute.
	AttributeInstance getAttribute(Attribute attribute);
}
