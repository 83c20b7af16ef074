/*
 * Builds a table of names at class load and uses it to register a BukkitCommand with nine aliases
 * in the server's CommandMap, reached through a reflected field of the plugin manager.
 * Construction checks a config boolean, default true, and if it is set calls unregister, which
 * removes an earlier command when a key is present and then registers a fresh one. The static key
 * is read before that step, and PluginMain markers are set or checked around it.
 */
package ixveza;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandMap;
import org.bukkit.command.defaults.BukkitCommand;

public class CommandHider {
    private static String key;
    public BukkitCommand bukkitCommand;
    /**
     * Filled by the static block in decode order; any slot not reached stays null.
     */
    private static final String[] names;

    static {
        final String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk length is fixed; each later length is the char right after the previous
        // chunk.
        int chunkLength = 16;
        int xorKey = 90;
        boolean lastBlock = false;
        setKey("");
        int index = -1;

        // Each chunk is prefixed by the length of the next one
        while (packedLength > 0) {
            // index starts at -1 and is bumped past the length char, so each substring starts
            // right after it. Example: with length 16 the first chunk spans 0 to 15, char 16 gives
            // the next length and that chunk starts at 17.
            index++;
            decoded[count++] = decode(packed.substring(index, index + chunkLength), xorKey);

            // Passing the end of the first block switches to the second with its own length and
            // key; passing the end of the second ends the loop.
            if ((index += chunkLength) < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }

            if (lastBlock) {
                break;
            }

            // The remaining names are packed in a second block with its own key
            packed = "";
            packedLength = packed.length();
            chunkLength = 4;
            xorKey = 6;
            index = -1;
            lastBlock = true;
        }

        names = decoded;
    }

    public CommandHider() {
        final String currentKey = getKey();

        if (PluginMain.configManager.getBoolean(names[4], true)) {
            this.unregister();
        }

        // The key was read before unregister ran, so a null here reflects the state on entry.
        if (currentKey == null) {
            PluginMain.setMarker(new int[1]);
        }
    }

    public void unregister() {
        final String currentKey = getKey();

        // Removal needs both a key and an earlier command, so the first call only registers.
        if (currentKey != null && this.bukkitCommand != null) {
            this.bukkitCommand.unregister(this.getCommandMap());
        }

        this.registerCommand();

        // The key is reset only while no marker has been set.
        if (PluginMain.getMarker() == null) {
            setKey("");
        }
    }

    private void registerCommand() {
        final List<String> aliases = new ArrayList<>();
        aliases.add(names[9]);
        aliases.add(names[6]);
        aliases.add(names[13]);
        aliases.add(names[5]);
        aliases.add(names[10]);
        aliases.add(names[7]);
        aliases.add(names[3]);
        aliases.add(names[11]);
        aliases.add(names[12]);
        // The first alias is passed on its own as well as inside the full list.
        this.bukkitCommand = new CommandInfo(names[0], aliases.get(0), names[8], names[1], aliases);
        // the map is found by a field name of the string table: where it is not found, the command stays unregistered
        final CommandMap commandMap = this.getCommandMap();
        if (commandMap != null) {
            commandMap.register(PluginMain.plugin.getDescription().getName(), this.bukkitCommand);
        }
    }

    public CommandMap getCommandMap() {
        CommandMap commandMap = null;

        try {
            // String.valueOf turns a null entry into the text null, so a missing name gives
            // NoSuchFieldException rather than a NullPointerException.
            final Field commandMapField = Bukkit.getPluginManager().getClass().getDeclaredField(String.valueOf(names[2]));
            commandMapField.setAccessible(true);
            commandMap = (CommandMap) commandMapField.get(Bukkit.getPluginManager());
        }
        catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException | SecurityException e) {
            // Failures are printed and null is returned; registerCommand checks for null before
            // registering.
            e.printStackTrace();
        }

        return commandMap;
    }

    public static void setKey(String key) {
        CommandHider.key = key;
    }

    public static String getKey() {
        return key;
    }

    /**
     * Each char is XORed with xorKey and its position's value from mask, then interned so equal
     * names share one instance.
     */
    private static String decode(final String value, final int xorKey) {
        final char[] chars = value.toCharArray();
        int position = 0;

        do {
            chars[position] = (char) (chars[position] ^ (xorKey ^ mask(position)));
            position++;
        } while (position < chars.length);

        return new String(chars).intern();
    }

    private static int mask(final int position) {
        switch (position % 7) {
            case 0:
                return 10;
            case 1:
                return 33;
            case 2:
                return 74;
            case 3:
                return 119;
            case 4:
                return 109;
            case 5:
                return 52;
            default:
                return 101;
        }
    }
}
