/*
 * Runs once, as a scheduled job for one captured move event, and decides whether a grounded player
 * is penalised. It compares the block below the player with the location stored in the shared
 * PlayerData field lastDeath. A grounded player who is not on that block and is neither exempt nor
 * bypassing is set back or has the event cancelled, may take damage, and has a per-name violation
 * count raised. When Checks.primaryState() is 0, or the player is exempt or bypassing, the block
 * below is stored for the next run instead.
 */
package ixveza;

import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

class LandingCheckTask implements Runnable {
   final FallDamageListener plugin;
   private final PlayerData data;
   private final Player player;
   private final double damage;
   private final PlayerMoveEvent event;
   /**
    * Seven strings looked up by index below as settings keys and log arguments, filled once by the
    * static decoder.
    */
   private static final String[] STRINGS;

   static {
      String[] values = new String[7];
      int count = 0;
      String packed = "";
      int length = packed.length();
      // Length of the first part; the length of each later part is read from the char that follows
      // the part before it in packed.
      char partLength = '\u0013';
      int offset = -1;
      // Each char is XORed with key ^ mask, so with key 85 the first position uses 85 ^ 25 = 76.
      int key = 85;
      boolean secondPart = false;

      while (length > 0) {
         offset++;
         char[] chars = packed.substring(offset, offset + partLength).toCharArray();
         int index = 0;
         // a part of at most one char is decoded once before the length is checked
         boolean decode = chars.length <= 1;
         while (decode || index < chars.length) {
            decode = false;
            int mask;
            // The mask cycles with period 7 over the char's position within the current part.
            switch (index % 7) {
               case 0:
                  mask = 25;
                  break;
               case 1:
                  mask = 84;
                  break;
               case 2:
                  mask = 119;
                  break;
               case 3:
                  mask = 44;
                  break;
               case 4:
                  mask = 3;
                  break;
               case 5:
                  mask = 93;
                  break;
               default:
                  mask = 10;
                  break;
            }

            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
         }

         values[count++] = new String(chars).intern();
         // Skip past this part; the char now at offset holds the next part's length, and the
         // offset++ at the top of the loop steps over it.
         offset += partLength;
         if (offset < length) {
            partLength = packed.charAt(offset);
         } else if (secondPart) {
            break;
         } else {
            // Once the first text is used up, switch a single time to a second text with its own
            // first length and key; the secondPart flag ends the loop after that text.
            packed = "";
            length = packed.length();
            partLength = '\u0014';
            offset = -1;
            key = 76;
            secondPart = true;
         }
      }

      STRINGS = values;
   }

   LandingCheckTask(FallDamageListener plugin, PlayerData data, Player player, double damage, PlayerMoveEvent event) {
      this.plugin = plugin;
      this.data = data;
      this.player = player;
      this.damage = damage;
      this.event = event;
   }

   @Override
   public void run() {
      // State 0 skips every check below and only records the block under the player.
      int state = Checks.primaryState();
      boolean onLastBlock = false;
      Location lastBlock = this.data.lastDeath;
      if (state == 0) {
         // in this state the comparison result is not used
         lastBlock.equals(this.player.getLocation().add(0.0D, -1.0D, 0.0D));
      } else if (lastBlock != null) {
         // True when the player stands directly above the block stored by an earlier run, in which
         // case the run ends below without action.
         onLastBlock = this.data.lastDeath.equals(this.player.getLocation().add(0.0D, -1.0D, 0.0D));
      }

      boolean onGround = this.player.isOnGround();
      if (state != 0) {
         // Airborne players, and players on the stored block, leave without any penalty and
         // without updating lastDeath.
         if (!onGround || onLastBlock) {
            return;
         }

         // Exempt or bypassing players fall through to the final line, so their current block is
         // stored instead.
         if (!this.plugin.logger.isExempt(this.player) && !this.plugin.logger.hasBypass(this.player)) {
            if (this.plugin.settings.getBoolean(STRINGS[4])) {
               // Moves the player to one block above the ground found under the current location,
               // then may apply the damage passed in by the listener.
               this.plugin.logger.setBack(this.player, this.plugin.logger.getGroundLocation(this.player.getLocation()).add(0.0D, 1.0D, 0.0D), STRINGS[1], true);
               if (this.plugin.settings.getBoolean(STRINGS[0]) && !this.plugin.logger.isProtected(this.player)) {
                  this.player.damage(this.damage);
               }
            } else {
               // In this branch the move is cancelled instead, and the optional damage is a flat
               // 1.0 rather than this.damage.
               this.event.setCancelled(true);
               if (this.plugin.settings.getBoolean(STRINGS[2]) && !this.plugin.logger.isProtected(this.player)) {
                  this.player.damage(1.0D);
               }
            }

            HashMap violations = this.plugin.logger.violationLevels;
            // Counts are keyed by player name. A first offence only stores 1.0 and logs nothing,
            // while a repeat adds one (for example 1.0 becomes 2.0) and logs the new count with a
            // value read from settings.
            if (violations.containsKey(this.player.getName())) {
               double count = (Double) this.plugin.logger.violationLevels.get(this.player.getName()) + 1.0D;
               this.plugin.logger.violationLevels.put(this.player.getName(), count);
               this.plugin.logger.logViolation(this.player, STRINGS[5], STRINGS[6], STRINGS[6], count, this.plugin.settings.getDouble(STRINGS[3], true));
               return;
            }

            this.plugin.logger.violationLevels.put(this.player.getName(), 1.0D);
            return;
         }
      }

      // Stored one block below the feet so that it compares equal to the location computed at the
      // start of a later run.
      this.data.lastDeath = this.player.getLocation().add(0.0D, -1.0D, 0.0D);
   }
}
