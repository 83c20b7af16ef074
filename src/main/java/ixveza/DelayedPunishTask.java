/*
 * Runs a training-and-evaluation pass for one player off the owner's state: its data directory,
 * the label at its last index, and its log path. When that pass returns normally, a
 * PageAdvanceTask is scheduled on the server thread one tick later, passing this task along so it
 * can reach the owner. If anything throws, the player gets the failure message, the stack trace is
 * printed, and no follow-up task is scheduled.
 */
package ixveza;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

class DelayedPunishTask implements Runnable {
   private final Player player;
   final ChatNetworkTrainer owner;
   private static final String failureMessage;

   static {
      failureMessage = decode("", 83);
   }

   /**
    * XORs each character with the key combined with a mask that cycles through seven values by
    * position; the length guard stops the do-while from indexing an empty array.
    */
   private static String decode(String packed, int key) {
      char[] chars = packed.toCharArray();
      if (chars.length == 0) return null;
      int i = 0;

      do {
         int mask;
         switch(i % 7) {
         case 0:
            mask = 12;
            break;
         case 1:
            mask = 10;
            break;
         case 2:
            mask = 82;
            break;
         case 3:
            mask = 88;
            break;
         case 4:
            mask = 35;
            break;
         case 5:
            mask = 22;
            break;
         default:
            mask = 12;
         }

         chars[i] = (char)(chars[i] ^ (key ^ mask));
         i++;
      } while(i < chars.length);

      return (new String(chars)).intern();
   }

   DelayedPunishTask(ChatNetworkTrainer owner, Player player) {
      this.owner = owner;
      this.player = player;
   }

   @Override
   public void run() {
      try {
         TrainingPipeline pipeline = new TrainingPipeline();
         pipeline.trainAndEvaluate(this.player, this.owner.dataDir, this.owner.labels[this.owner.lastIndex], this.owner.logPath);
         Bukkit.getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new PageAdvanceTask(this, this.player), 1L);
      } catch (Exception e) {
         this.player.sendMessage(failureMessage);
         e.printStackTrace();
      }

   }

   /**
    * Static accessor that lets other classes in the package reach the owning trainer through a
    * task instance.
    */
   static ChatNetworkTrainer getOwner(DelayedPunishTask task) {
      return task.owner;
   }
}
