/*
 * Checks, some time after a player was given a velocity, whether they moved away from a starting
 * location in the direction of that velocity, and keeps a per-player count in the shared map
 * PluginMain.knockbackLevels. When a config flag allows it, run first scans the blocks around the
 * player at foot and head level. It skips the check if anything there obstructs movement, or if
 * the player is sprinting or has a ping over 500. Otherwise a failed move raises the count, and
 * past a configured limit it notifies permitted players, may fire a quit event and runs console
 * commands. A move in the expected direction lowers the count.
 */
package ixveza;

import java.util.ArrayList;
import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;

class PlayerCheckTask2 implements Runnable
{
  /**
   * Supplies the player collection that gets notified, the ping lookup and the server used to
   * dispatch console commands.
   */
  final PluginMain plugin;
  private final Player player;
  /**
   * Block types that count as obstructions; contains is called with block.getType(), so entries
   * must be Material values to ever match.
   */
  private final ArrayList blockTypes;
  /**
   * The signs of its X and Z components choose which neighbouring blocks count as obstructions and
   * which direction of movement is expected.
   */
  private final Vector velocity;
  /**
   * Reference point: movement is judged by whether the player's current X or Z lies strictly
   * beyond this location's X or Z in the direction of the velocity.
   */
  private final Location origin;
  /**
   * Config keys and message texts, used by fixed index throughout run.
   */
  private static final String[] strings;

  // Builds the string table: each part is prefixed by its length and xor-decoded with a per-section key.
  static {
    String[] decoded = new String[13];
    int count = 0;
    String encoded = "";
    int length = encoded.length();
    int partLength = 31;
    int pos = -1;
    int key = 96;
    boolean secondSection = false;
    while (length > 0) {
      pos++;
      String part = encoded.substring(pos, pos + partLength);
      char[] chars = part.toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0: mask = 102; break; case 1: mask = 70; break; case 2: mask = 19; break;
          case 3: mask = 88; break; case 4: mask = 76; break; case 5: mask = 94; break;
          default: mask = 49;
        }
        // The mask depends on the character's position modulo 7, so the same input character
        // yields different output at different positions.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      pos += partLength;
      if (pos < length) {
        // The character after a part holds the next part's length; the pos++ at the top of the
        // loop steps past it.
        partLength = encoded.charAt(pos);
        continue;
      }
      if (secondSection) {
        break;
      }
      // After the first section, a second one is read with its own first length and key; the loop
      // then ends once that section runs out.
      encoded = "";
      length = encoded.length();
      partLength = 21;
      pos = -1;
      key = 14;
      secondSection = true;
    }
    strings = decoded;
  }

  /**
   * Only stores its arguments; all checking happens later, in run.
   */
  PlayerCheckTask2(PluginMain plugin, Player player, ArrayList blockTypes, Vector velocity, Location origin) {
    this.plugin = plugin;
    this.player=player;
    this.velocity=velocity;
    this.blockTypes=blockTypes;
    this.origin=origin;
  }

  @Override
  public void run()
  {
    boolean excused=false; boolean flagDistance=false; boolean movedAsExpected=false;
    boolean obstructed = false;
    Block block;

    // The scan runs only when this config boolean is true, which is also the default; otherwise
    // only sprinting and ping can skip the check.
    if (PluginMain.configManager.getBoolean(strings[8], true)) {
      obstructed |= PluginMain.isPlayerExempt(this.player);

      // The block at the player's feet counts if it is solid, a listed type or cobweb, whatever
      // the velocity.
      block = this.player.getLocation().add(0.0D, 0.0D, 0.0D).getBlock();

      obstructed |= block.getType().isSolid();
      obstructed |= (this.blockTypes.contains(block.getType())) ||(block.getType().equals(BlockType.COBWEB.getMaterial()));
      // Each of the eight horizontal neighbours counts if solid; a listed type counts only when
      // the velocity points toward it, e.g. offset (1, 0, -1) needs X > 0 and Z < 0.
      block = this.player.getLocation().add(1.0D, 0.0D, 0.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getX() > 0.0D);

      block = this.player.getLocation().add(1.0D, 0.0D, 1.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getX() > 0.0D) && (this.velocity.getZ() > 0.0D);

      block = this.player.getLocation().add(0.0D, 0.0D, 1.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getZ() > 0.0D);

      block = this.player.getLocation().add(-1.0D, 0.0D, 0.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getX() < 0.0D);

      block = this.player.getLocation().add(-1.0D, 0.0D, -1.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getX() < 0.0D) && (this.velocity.getZ() < 0.0D);

      block = this.player.getLocation().add(0.0D, 0.0D, -1.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getZ() < 0.0D);

      block = this.player.getLocation().add(1.0D, 0.0D, -1.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getX() > 0.0D) && (this.velocity.getZ() < 0.0D);

      block = this.player.getLocation().add(-1.0D, 0.0D, 1.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getX() < 0.0D) && (this.velocity.getZ() > 0.0D);

      // The same pattern is repeated one block higher, at head level.
      block = this.player.getLocation().add(0.0D, 1.0D, 0.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) ||(this.blockTypes.contains(block.getType()) | block.getType().equals(BlockType.COBWEB.getMaterial()));

      block = this.player.getLocation().add(1.0D, 1.0D, 0.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getX() > 0.0D);

      block = this.player.getLocation().add(1.0D, 1.0D, 1.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getX() > 0.0D) && (this.velocity.getZ() > 0.0D);

      block = this.player.getLocation().add(0.0D, 1.0D, 1.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getZ() > 0.0D);

      block = this.player.getLocation().add(-1.0D, 1.0D, 0.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getX() < 0.0D);

      block = this.player.getLocation().add(-1.0D, 1.0D, -1.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getX() < 0.0D) && (this.velocity.getZ() < 0.0D);

      block = this.player.getLocation().add(0.0D, 1.0D, -1.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getZ() < 0.0D);

      block = this.player.getLocation().add(1.0D, 1.0D, -1.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getX() > 0.0D) && (this.velocity.getZ() < 0.0D);

      block = this.player.getLocation().add(-1.0D, 1.0D, 1.0D).getBlock();

      obstructed |= block.getType().isSolid();

      obstructed |= (this.blockTypes.contains(block.getType())) && (this.velocity.getX() < 0.0D) && (this.velocity.getZ() > 0.0D);
    }

    excused |= this.player.isSprinting();

    excused |= this.plugin.getPing(this.player) > 500;

    // Skipped checks leave the stored count untouched.
    if (obstructed || excused) {
      return;
    }

    // Past the velocity limit on an axis: moving away from the origin that way is expected, anything else is flagged.
    if (this.velocity.getX() < -PluginMain.configManager.getDouble(strings[0])) {
      // Example: with X velocity -0.8 and a threshold of 0.5, a player at X 9.7 with origin X 10.0
      // moved as expected, while a player at exactly 10.0 is flagged.
      if (this.player.getLocation().getX() < this.origin.getX()) movedAsExpected = true; else flagDistance = true;
    }

    if (this.velocity.getZ() < -PluginMain.configManager.getDouble(strings[5])) {
      if (this.player.getLocation().getZ() < this.origin.getZ()) movedAsExpected = true; else flagDistance = true;
    }

    if (this.velocity.getX() > PluginMain.configManager.getDouble(strings[5])) {
      if (this.player.getLocation().getX() > this.origin.getX()) movedAsExpected = true; else flagDistance = true;
    }

    if (this.velocity.getZ() > PluginMain.configManager.getDouble(strings[5])) {
      if (this.player.getLocation().getZ() > this.origin.getZ()) movedAsExpected = true; else flagDistance = true;
    }

    // A flag on any axis wins over an expected move on another axis.
    if (flagDistance) {
      if (!PluginMain.knockbackLevels.containsKey(this.player.getName())) {
        // The first flag only creates the entry with 1 and takes no further action.
        PluginMain.knockbackLevels.put(this.player.getName(), Double.valueOf(1));
        return;
      }
      // The limit is compared with the value before the increment. With a limit of 3, a stored 3
      // becomes 4 and nothing happens; on the next flag the stored 4 exceeds 3 and triggers.
      double count = (Double) PluginMain.knockbackLevels.get(this.player.getName());
      PluginMain.knockbackLevels.put(this.player.getName(), count + 1.0D);

      if (count > PluginMain.configManager.getInt(strings[10], true)) {
        PluginMain.knockbackLevels.remove(this.player.getName());
        // Dividing the configured int by 2.0 keeps halves, so 5 resets the count to 2.5 rather
        // than to 0.
        PluginMain.knockbackLevels.put(this.player.getName(), PluginMain.configManager.getInt(strings[3], true) / 2.0D);
        // If the key is missing, the array is empty and no commands are dispatched.
        String[] command = PluginMain.configManager.hasValue(strings[9]) ? PluginMain.configManager.getString(strings[9]).replace(strings[6], this.player.getName()).split("") : new String[0];

        if (PluginMain.configManager.getBoolean(strings[1])) {
          // Only players in the plugin's collection who hold the permission get the message.
          Iterator viewers = this.plugin.players.iterator();
          while (viewers.hasNext())
          {
            Player viewer = (Player)viewers.next();

            if (viewer.hasPermission(strings[2])) {
              viewer.sendMessage(this.player.getName() + strings[4]);
            }
          }
        }
        boolean fireEvent = PluginMain.configManager.getBoolean(strings[12]);

        // The event is fired before any command is dispatched.
        if (fireEvent)
          Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(this.player, strings[7]));
        for (int i = 0; i < command.length; i++) {
          String line = command[i];

          // Each entry is run as a command from the console sender.
          this.plugin.getServer().dispatchCommand(this.plugin.getServer().getConsoleSender(), line);
        }
      }

    }
    else if (movedAsExpected)
    {
      // A player with no entry starts at 1 even when their move was as expected.
      if (!PluginMain.knockbackLevels.containsKey(this.player.getName()))
        PluginMain.knockbackLevels.put(this.player.getName(), Double.valueOf(1));
      else {
        double count = (Double) PluginMain.knockbackLevels.get(this.player.getName());
        // The count decreases only while it is positive, so it can drop below zero once. For
        // example, 0.5 minus a configured 1.0 gives -0.5, and it then stays there.
        if (count > 0.0D)
        {
          PluginMain.knockbackLevels.put(this.player.getName(), count - PluginMain.configManager.getDouble(strings[11], true));
        }
      }
    }
  }
}
