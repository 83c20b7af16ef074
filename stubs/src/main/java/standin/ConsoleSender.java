// Stand-in server (not a real Minecraft server): the console as a command sender.
package standin;

import org.bukkit.command.ConsoleCommandSender;

// Messages to the console are printed "[console] ...". The console is op and holds every permission.
public class ConsoleSender implements ConsoleCommandSender {
	private final StandInServer server;

	ConsoleSender(StandInServer server) {
		this.server = server;
	}

	@Override
	public void sendMessage(String message) {
		if (message != null) {
			this.server.print("[console] " + message);
		}
	}

	@Override
	public String getName() {
		return "CONSOLE";
	}

	@Override
	public boolean isOp() {
		return true;
	}

	@Override
	public boolean hasPermission(String name) {
		// True for any non-null name; Bukkit's console lacks permissions whose default is false.
		return name != null;
	}

	@Override
	public String toString() {
		return "ConsoleSender";
	}
}
