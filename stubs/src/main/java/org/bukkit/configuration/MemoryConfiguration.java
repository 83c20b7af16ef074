// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection {
	public MemoryConfiguration() {
	}
}
