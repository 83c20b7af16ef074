// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginBase;
import org.bukkit.plugin.PluginDescriptionFile;

// Base of a plug-in's main class. The server makes it with the no-argument constructor, then calls init before onLoad.
public abstract class JavaPlugin extends PluginBase {
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private Logger logger;
	private boolean isEnabled;

	/**
	 * Empty in this stub; Bukkit's constructor throws IllegalStateException unless its plug-in
	 * class loader loaded the class.
	 */
	public JavaPlugin() {
	}

	// Hook for the server: hands the plug-in its server, plugin.yml contents and data folder.
	public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
		// A plain named logger in this stub; Bukkit's plug-in logger also puts the plug-in's name
		// before each message.
		this.logger = Logger.getLogger(description.getName());
	}

	@Override
	public final Server getServer() {
		return this.server;
	}

	@Override
	public final PluginDescriptionFile getDescription() {
		return this.description;
	}

	@Override
	public final File getDataFolder() {
		return this.dataFolder;
	}

	@Override
	public Logger getLogger() {
		return this.logger;
	}

	protected final ClassLoader getClassLoader() {
		return getClass().getClassLoader();
	}

	// The resource from the plug-in's class loader, read fresh (not cached), or null if there is none.
	@Override
	public InputStream getResource(String filename) {
		if (filename == null) {
			throw new IllegalArgumentException("Filename cannot be null");
		}
		try {
			URL url = getClassLoader().getResource(filename);
			if (url == null) {
				return null;
			}
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);
			return connection.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	// Copies the embedded resource to the same path under the data folder; an existing file is kept unless replace is set.
	public void saveResource(String resourcePath, boolean replace) {
		if (resourcePath == null || resourcePath.isEmpty()) {
			throw new IllegalArgumentException("ResourcePath cannot be null or empty");
		}
		resourcePath = resourcePath.replace('\\', '/');
		InputStream in = getResource(resourcePath);
		if (in == null) {
			throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
		}
		File outFile = new File(this.dataFolder, resourcePath);
		try (InputStream source = in) {
			File outDir = outFile.getParentFile();
			if (outDir != null) {
				outDir.mkdirs();
			}
			if (!outFile.exists() || replace) {
				Files.copy(source, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				getLogger().log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
			}
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
		}
	}

	@Override
	public final boolean isEnabled() {
		return this.isEnabled;
	}

	// Hook for the server: a change of state calls onEnable or onDisable.
	public final void setEnabled(boolean enabled) {
		if (this.isEnabled != enabled) {
			this.isEnabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	@Override
	public void onLoad() {
	}

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}

	@Override
	public String toString() {
		return this.description == null ? getClass().getName() : this.description.getFullName();
	}
}
