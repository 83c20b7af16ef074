/*
 * Logs one violation for a player through the owner's loader logger, then clears one row of that
 * player's distance history. The detail text is a table string, the message, a second table string
 * and the delimiter, and the min and max values go to the logger. The logger's boolean result
 * picks where clearing starts. The row is chosen by index, and clearing runs up to the owner's
 * network count.
 */
package ixveza;

import java.util.Objects;

import org.bukkit.entity.Player;

class ViolationNotifier implements Runnable {
   private final Player player;
   private final String message;
   /**
    * Appended last to the detail text, after the second table string.
    */
   private final char delimiter;
   private final double minValue;
   private final double maxValue;
   private final PlayerData data;
   /**
    * Row of the player's distanceHistory that is cleared after logging.
    */
   private final int index;
   final ChatNetworkTrainer owner;
   /**
    * Four entries; entries 0 and 3 go to the logger as separate arguments, and entries 2 and 1
    * come before and after the message.
    */
   private static final String[] strings;

   // Unpacks the message table: two packed blocks, each a run of length-prefixed parts
   static {
      // Both blocks write into this array in turn, since count carries over from the first loop to
      // the second.
      String[] decoded = new String[4];
      int count = 0;
      String packed = "";
      int length = packed.length();
      char partLength = '3';
      int pos = -1;

      while(length > 0) {
         pos++;
         // Each part starts just past its length character: pos begins at -1 and is bumped first,
         // so a first part of length L spans 0 to L, its successor's length sits at L, and that
         // part starts at L+1.
         String part = packed.substring(pos, pos + partLength);
         decoded[count++] = decode(part, 4);
         if ((pos += partLength) >= length) {
            break;
         }

         partLength = packed.charAt(pos);
      }

      packed = "";
      length = packed.length();
      partLength = '\b';
      pos = -1;

      while(length > 0) {
         pos++;
         String part = packed.substring(pos, pos + partLength);
         decoded[count++] = decode(part, 15);
         if ((pos += partLength) >= length) {
            break;
         }

         partLength = packed.charAt(pos);
      }

      strings = decoded;
   }

   /**
    * Needs at least one character, because the do-while converts chars[0] before it tests the
    * length.
    */
   private static String decode(String part, int key) {
      char[] chars = part.toCharArray();
      int i = 0;

      do {
         int mask;
         switch(i % 7) {
         case 0:
            mask = 73;
            break;
         case 1:
            mask = 113;
            break;
         case 2:
            mask = 43;
            break;
         case 3:
            mask = 56;
            break;
         case 4:
            mask = 69;
            break;
         case 5:
            mask = 21;
            break;
         default:
            mask = 72;
         }

         chars[i] = (char)(chars[i] ^ (key ^ mask));
         i++;
      } while(i < chars.length);

      return (new String(chars)).intern();
   }

   ViolationNotifier(ChatNetworkTrainer owner, Player player, String message, char delimiter, double minValue, double maxValue, PlayerData data, int index) {
      this.owner = owner;
      this.player = player;
      this.message = message;
      this.delimiter = delimiter;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.data = data;
      this.index = index;
   }

   @Override
   public void run() {
      String[] table = ChatNetworkTrainer.getStrings();
      // The logger's boolean becomes 1 or 0 and is then reused as the starting column for
      // clearing.
      int i = this.owner.loader.logger.logViolation(this.player, strings[0], (new StringBuilder(Objects.toString(strings[2], ""))).append(this.message).append(strings[1]).append(this.delimiter).append("").toString(), strings[3], this.minValue, this.maxValue) ? 1 : 0;
      // With a table present, a false result leaves the row untouched and a true result clears it
      // from column 0.
      if (table != null) {
         if (i == 0) {
            return;
         }

         i = 0;
      } else {
         this.data.distanceHistory[this.index][i++] = 0.0D;
      }

      // Reset this row of the history
      while(i < this.owner.networks.size()) {
         // Every column below the owner's network count is zeroed, so the row must be at least
         // that long.
         this.data.distanceHistory[this.index][i] = 0.0D;
         i++;
      }
   }
}
