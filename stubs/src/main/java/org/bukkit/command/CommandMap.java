// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.command;

public interface CommandMap {
	// Registers the command under its name and aliases (and fallbackPrefix:name); false if its name was already taken.
	boolean register(String fallbackPrefix, Command command);

	// The command for this label or alias, or null.
	Command getCommand(String name);

	// Runs the command line (without the leading slash); false if no command has that label.
	boolean dispatch(CommandSender sender, String commandLine);
}
