// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.plugin;

// Plug-ins are equal when their names are.
public abstract class PluginBase implements Plugin {
	@Override
	public final String getName() {
		return getDescription().getName();
	}

	@Override
	public final int hashCode() {
		return getName().hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		return this == obj || (obj instanceof Plugin && getName().equals(((Plugin) obj).getName()));
	}
}
