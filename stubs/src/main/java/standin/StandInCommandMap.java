// Stand-in server (not a real Minecraft server): the command map.
package standin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

// Labels (lower case) to commands, as the real server's map: a command is known under its name, its aliases and
// "prefix:name"; an alias does not take a label another command already has. A null name or alias is left out.
public class StandInCommandMap implements CommandMap {
	private final StandInServer server;
	private final Map<String, Command> known = new LinkedHashMap<>();

	StandInCommandMap(StandInServer server) {
		this.server = server;
	}

	@Override
	public synchronized boolean register(String fallbackPrefix, Command command) {
		String prefix = fallbackPrefix == null ? "" : fallbackPrefix.toLowerCase(Locale.ROOT).trim();
		boolean registered = put(command.getName(), prefix, command, false);
		if (command.getAliases() != null) {
			for (String alias : command.getAliases()) {
				put(alias, prefix, command, true);
			}
		}
		command.register(this);
		return registered;
	}

	private boolean put(String label, String prefix, Command command, boolean alias) {
		if (label == null) {
			return false;
		}
		label = label.toLowerCase(Locale.ROOT).trim();
		if (label.isEmpty()) {
			return false;
		}
		if (!prefix.isEmpty()) {
			this.known.put(prefix + ":" + label, command);
		}
		// A name also yields to a label that another command holds only as an alias; Bukkit's map
		// lets the name take such a label over.
		if (this.known.containsKey(label) && (alias || this.known.get(label) != command)) {
			return false;
		}
		this.known.put(label, command);
		return true;
	}

	@Override
	public synchronized Command getCommand(String name) {
		return name == null ? null : this.known.get(name.toLowerCase(Locale.ROOT));
	}

	// Runs the line (a leading slash is dropped); an exception in the command is reported to the log and the sender.
	@Override
	public boolean dispatch(CommandSender sender, String commandLine) {
		String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
		// Runs of spaces are split as one, so no argument is ever empty; Bukkit's map splits on
		// each single space and passes the empty arguments on.
		String[] parts = line.trim().split(" +");
		if (parts.length == 0 || parts[0].isEmpty()) {
			return false;
		}
		String label = parts[0].toLowerCase(Locale.ROOT);
		Command command = getCommand(label);
		if (command == null) {
			return false;
		}
		try {
			command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
		} catch (Throwable e) {
			if (e instanceof VirtualMachineError) {
				throw (VirtualMachineError) e;
			}
			this.server.error("Unhandled exception executing '" + line + "' in " + command, e);
			sender.sendMessage("An internal error occurred while attempting to perform this command");
		}
		return true;
	}
}
