// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
	private final String name;
	private String label;
	private List<String> aliases;
	private String permission;
	private CommandMap commandMap;
	protected String description;
	protected String usageMessage;

	protected Command(String name) {
		this(name, "", "/" + name, new ArrayList<String>());
	}

	protected Command(String name, String description, String usageMessage, List<String> aliases) {
		this.name = name;
		this.label = name;
		this.description = description == null ? "" : description;
		this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
		this.aliases = aliases;
	}

	public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

	public String getName() {
		return this.name;
	}

	public String getLabel() {
		return this.label;
	}

	public List<String> getAliases() {
		return this.aliases;
	}

	public String getDescription() {
		return this.description;
	}

	public String getUsage() {
		return this.usageMessage;
	}

	public String getPermission() {
		return this.permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	// Called by a command map that takes this command; false if another map holds it.
	public boolean register(CommandMap commandMap) {
		if (this.commandMap != null && this.commandMap != commandMap) {
			return false;
		}
		this.commandMap = commandMap;
		return true;
	}

	// Lets go of the command map; false if the command is held by another map.
	public boolean unregister(CommandMap commandMap) {
		if (this.commandMap != null && this.commandMap != commandMap) {
			return false;
		}
		this.commandMap = null;
		return true;
	}

	public boolean isRegistered() {
		return this.commandMap != null;
	}

	@Override
	public String toString() {
		return getClass().getName() + "(" + this.name + ")";
	}
}
