// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
	File getDataFolder();

	PluginDescriptionFile getDescription();

	Server getServer();

	Logger getLogger();

	String getName();

	boolean isEnabled();

	// An embedded resource of the plug-in's jar, or null.
	InputStream getResource(String filename);

	void onLoad();

	void onEnable();

	void onDisable();
}
