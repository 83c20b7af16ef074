// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

// Static access to the one running server; every call is handed to the server set with setServer.
public final class Bukkit {
	private static Server server;

	private Bukkit() {
	}

	public static Server getServer() {
		return server;
	}

	// Hook for the server: sets (or replaces) the server every static call goes to.
	public static void setServer(Server server) {
		// This stub lets a later call replace the server, unlike Bukkit, whose setServer throws
		// UnsupportedOperationException once a server is set.
		Bukkit.server = server;
	}

	public static String getVersion() {
		return server.getVersion();
	}

	public static int getViewDistance() {
		return server.getViewDistance();
	}

	public static PluginManager getPluginManager() {
		return server.getPluginManager();
	}

	public static BukkitScheduler getScheduler() {
		return server.getScheduler();
	}

	public static ConsoleCommandSender getConsoleSender() {
		return server.getConsoleSender();
	}

	public static Collection<? extends Player> getOnlinePlayers() {
		return server.getOnlinePlayers();
	}

	/**
	 * Bukkit's getPlayer also matches a unique name prefix; here the result depends only on the
	 * Server set.
	 */
	public static Player getPlayer(String name) {
		return server.getPlayer(name);
	}

	public static List<World> getWorlds() {
		return server.getWorlds();
	}

	public static World getWorld(String name) {
		return server.getWorld(name);
	}

	public static int broadcastMessage(String message) {
		return server.broadcastMessage(message);
	}

	public static boolean dispatchCommand(CommandSender sender, String commandLine) {
		return server.dispatchCommand(sender, commandLine);
	}

	public static Logger getLogger() {
		return server.getLogger();
	}
}
