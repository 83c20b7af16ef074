// Stand-in server (not a real Minecraft server): another plug-in that a console line says is installed.
package standin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

// Only a name: it is enabled, has no code, classes or resources; the events "it" fires come from console lines.
public class PresentPlugin implements Plugin {
	private final StandInServer server;
	private final PluginDescriptionFile description;
	boolean enabled = true;

	PresentPlugin(StandInServer server, String name) {
		this.server = server;
		this.description = new PluginDescriptionFile(name, "1.0", "standin.PresentPlugin");
	}

	@Override
	public File getDataFolder() {
		return new File(this.server.workDir, "plugins" + File.separator + this.description.getName());
	}

	@Override
	public PluginDescriptionFile getDescription() {
		return this.description;
	}

	@Override
	public Server getServer() {
		return this.server;
	}

	@Override
	public Logger getLogger() {
		return Logger.getLogger(this.description.getName());
	}

	@Override
	public String getName() {
		return this.description.getName();
	}

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public InputStream getResource(String filename) {
		// Always null here, so every resource reads as missing; a Bukkit JavaPlugin instead
		// returns a stream for a file packed in its jar.
		return null;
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
		return this.description.getFullName();
	}
}
