// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
	// The loaded plug-in of this name, or null.
	Plugin getPlugin(String name);

	Plugin[] getPlugins();

	// Loads (does not enable) the plug-in jar: reads its plugin.yml and makes its main class.
	Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException, UnknownDependencyException;

	void enablePlugin(Plugin plugin);

	void disablePlugin(Plugin plugin);

	// Calls the registered handlers for the event by priority (LOWEST first), skipping ignoreCancelled ones once it is cancelled.
	void callEvent(Event event) throws IllegalStateException;

	// Registers every @EventHandler method of the listener.
	void registerEvents(Listener listener, Plugin plugin);
}
