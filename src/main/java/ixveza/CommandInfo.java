/*
 * Gives the server's command map a command that checks the sender's permission and otherwise
 * replies with the usage text.
 */
package ixveza;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;

/**
 * The plug-in's command as CommandHider puts it into the server's command map. No file says what the command
 * does: past its permission it answers with its usage.
 */
public class CommandInfo extends BukkitCommand {

    public CommandInfo(String name, String description, String usage, String permission, List<String> aliases) {
        super(name, description, usage, aliases);
        this.setPermission(permission);
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // With no permission set, everyone passes. A sender who lacks the permission gets no
        // message and false.
        if (this.getPermission() != null && !sender.hasPermission(this.getPermission())) {
            return false;
        }
        sender.sendMessage(this.getUsage());
        return true;
    }
}
