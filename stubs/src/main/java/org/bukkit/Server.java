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

public interface Server {
	String getName();

	String getVersion();

	int getViewDistance();

	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	ConsoleCommandSender getConsoleSender();

	Collection<? extends Player> getOnlinePlayers();

	// The online player of this exact name (case ignored), or null.
	Player getPlayer(String name);

	List<World> getWorlds();

	World getWorld(String name);

	int broadcastMessage(String message);

	boolean dispatchCommand(CommandSender sender, String commandLine);

	Logger getLogger();
}
