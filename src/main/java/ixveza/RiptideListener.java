/*
 * Reacts to riptide trident use by finding the matching enchantment on the used item and granting
 * the player a speed allowance for the launch. For each match it spawns a trail and may add upward
 * velocity to the per-name map in PluginMain.alerts. It also lowers the speed of the stored motion
 * samples and raises the riptide boost count. A RiptideCooldownTask then lowers that count again
 * 20 ticks later.
 */
package ixveza;

import java.util.Iterator;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;

public class RiptideListener implements Listener {
   /**
    * Text searched for in each enchantment's string form; it is null when the decoded text is
    * empty, and then no enchantment matches.
    */
   private static final String ENCHANTMENT_NAME;

   static {
      char[] chars = "".toCharArray();
      int index = 0;
      // a text of one char is decoded once before the length is checked
      boolean decode = chars.length <= 1;
      while (decode && chars.length > 0 || index < chars.length) {
         decode = false;
         int mask;
         switch (index % 7) {
            case 0:
               mask = 40;
               break;
            case 1:
               mask = 126;
               break;
            case 2:
               mask = 80;
               break;
            case 3:
               mask = 19;
               break;
            case 4:
               mask = 34;
               break;
            case 5:
               mask = 125;
               break;
            default:
               mask = 125;
               break;
         }

         // Each char is XORed with 118 ^ mask, with the mask cycling with period 7 by position.
         chars[index] = (char) (chars[index] ^ (118 ^ mask));
         index++;
      }

      ENCHANTMENT_NAME = chars.length > 0 ? new String(chars).intern() : null;
   }

   @EventHandler
   public void onRiptide(PlayerRiptideEvent e) {
      int state = Checks.secondaryState();
      Player player = e.getPlayer();
      Map enchantments = e.getItem().getEnchantments();
      Iterator it = enchantments.keySet().iterator();
      // With state 0 the loop alternates between a hasNext check and examining the next
      // enchantment, and it returns once the iterator is exhausted.
      boolean checkNext = state == 0;

      while (true) {
         boolean found;
         if (checkNext) {
            found = it.hasNext();
         } else {
            Enchantment ench = (Enchantment) it.next();
            found = ENCHANTMENT_NAME != null && ench.toString().contains(ENCHANTMENT_NAME);
            if (state == 0) {
               if (found) {
                  int level = ((Integer) enchantments.get(ench)).intValue();
                  // The allowance grows with level: level 3 gives 3 + 6 * 4 = 27.
                  double maxMult = 3.0D + 6 * (level + 1);
                  PlayerData data = PlayerData.getData(player);
                  Vector vForward = player.getLocation().getDirection();
                  double v = 0.9D;
                  // The trail vector is the look direction scaled by 0.9 times (level + 1), for
                  // example 3.6 at level 3.
                  v *= level + 1;
                  vForward.multiply(v);
                  Velocity.instance.spawnTrail(player, player.getLocation(), vForward.getX(), vForward.getY(), vForward.getZ());
                  double multiplier = player.getEyeLocation().getDirection().getY();
                  // Only upward looks add vertical allowance; the Y component is raised by 0.5 and
                  // capped at 1, so 0.3 gives 0.8 and 0.7 gives 1.0.
                  if (multiplier > 0.0D) {
                     multiplier += 0.5D;
                     if (multiplier > 1.0D) {
                        multiplier = 1.0D;
                     }

                     double y = player.getLocation().getY();
                     Vector newVelocity = new Vector(0, 0, 0);
                     // An existing entry is reused so its Y accumulates; otherwise a fresh vector
                     // starts from the player's current Y coordinate.
                     if (PluginMain.alerts.velocities.containsKey(player.getName())) {
                        newVelocity = (Vector) PluginMain.alerts.velocities.get(player.getName());
                        y = newVelocity.getY();
                     }

                     newVelocity.setY(y + maxMult * multiplier);
                     PluginMain.alerts.velocities.put(player.getName(), newVelocity);
                  }

                  Iterator samples = data.motionSamples.iterator();

                  while (samples.hasNext()) {
                     MotionSample sample = (MotionSample) samples.next();
                     // Each stored sample's speed is lowered by the same allowance.
                     sample.speed -= maxMult;
                  }

                  ++data.riptideBoosts;
                  data.maxSpeed = maxMult;
                  BukkitScheduler scheduler = Bukkit.getServer().getScheduler();
                  // Twenty ticks later the cooldown task decrements riptideBoosts, pairing with
                  // the increment above.
                  scheduler.scheduleSyncDelayedTask(PluginMain.instance, new RiptideCooldownTask(this, data), 20L);
               }

               // After one examined enchantment the loop goes back to the hasNext check, so it
               // does not stop at the first match.
               checkNext = true;
               continue;
            }
         }

         if (!found) {
            if (state == 0) {
               return;
            }

            checkNext = true;
            continue;
         }

         checkNext = false;
      }
   }
}
