/*
 * Runs a per-player airborne movement check. scheduleTask starts a CheckTask every server tick,
 * and checkMovement collects exemption reasons, a height-above-ground figure and potion-adjusted
 * limits for one player. PlayerData timestamps carry state between calls, so a flying player, or
 * one still inside the cooldown window, leaves early. The constructor registers the module and
 * publishes it through the static instance. The strings table it reads is filled by the static
 * initializer before any constructor runs.
 */
package ixveza;

import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class MovementCheck extends Module implements Listener {
   /**
    * Set by the constructor, so it holds the most recently constructed module and stays null until
    * one exists.
    */
   public static MovementCheck instance;
   /**
    * Nine entries built once at class load, used as settings keys, a potion type name and a debug
    * message prefix.
    */
   private static final String[] strings;

   public MovementCheck(String name, String permission) {
      super(name, permission, strings[2]);
      super.register(this);
      instance = this;
   }

   @Override
   public void onSetup() {
      // Each call schedules another repeating task, so this should run once per enable.
      this.scheduleTask();
   }

   @Override
   public void onDisable() {
      // Only removes this listener from the move event handler list; the scheduled task is not
      // cancelled here.
      PlayerMoveEvent.getHandlerList().unregister(this);
   }

   @Override
   public void onPlayer(Player p) {
   }

   public void checkMovement(Player player) {
      int mode = Checks.getMode();
      if (mode == 0) {
         // Reduced path: only performs the lookups and always exits before any check runs.
         if (settings.getBoolean(strings[3])) {
            return;
         }
         PlayerData.getData(player);
         PluginMain.alerts.shouldIgnore(player);
         PluginMain.alerts.heightAboveGround(player.getLocation(), player);
         player.isFlying();
         player.getFlySpeed();
         return;
      }

      // Outside mode 0 this setting must be true for the check to run, the opposite of the mode 0
      // test.
      if (!settings.getBoolean(strings[3])) {
         return;
      }
      if (this.isExemptPlayer(player)) {
         return;
      }

      PlayerData data = PlayerData.getData(player);
      // Collects every exemption reason; once true it forces both flag and record below, whatever
      // the height.
      boolean nearby = false;
      if (PluginMain.alerts.shouldIgnore(player)) {
         nearby = true;
      }
      if (this.logger.isIgnored(player, true)) {
         nearby = true;
      }
      if (PluginMain.isPlayerExempt(player)) {
         nearby = true;
      }
      if (PluginMain.alerts.isExcluded(player)) {
         nearby = true;
      }
      if (player.getGameMode().getValue() == 3) {
         nearby = true;
      }
      if (settings.getBoolean(strings[7], true) && data.isAnyFlagSet()) {
         nearby = true;
      }

      double dist = PluginMain.alerts.heightAboveGround(player.getLocation(), player);
      boolean breaking = false;
      boolean extra = false;
      // Digging with accelX above 0.5 adjusts dist. Gliding leaves it as is, the disabled setting
      // lowers it by 0.3, and a clear ray 1.3 blocks down raises it by 0.3, so 1.0 becomes 0.7 or
      // 1.3.
      if (data.accelX > 0.5 && data.digging) {
         breaking = true;
         if (PluginMain.isGliding(player)) {
            dist += 0.0;
         } else if (!settings.getBoolean(strings[5], true)) {
            dist -= 0.3;
         } else if (!Raycast.intersects(player.getLocation(), player.getLocation().add(0.0, -1.3, 0.0))) {
            dist += 0.3;
         }

         DebugLogger.instance.logToPlayer(player, strings[6] + dist, LogLevel.DEVELOPER, this.prefix);
      }

      // Only a boosted player who is already below ground level (negative dist) gets this
      // allowance.
      if (data.accelX > 0.2 && PluginMain.alerts.isBoosted(player) && dist < 0.0) {
         extra = true;
      }

      if (PluginMain.alerts.lastLocations.containsKey(player.getName())) {
         Location last = ((Location) PluginMain.alerts.lastLocations.get(player.getName())).getBlock().getLocation();
         // Last known block lies within two blocks below the player and close by
         if (last.getY() < player.getLocation().getY() && last.getY() > player.getLocation().getY() - 2.0 && PluginMain.getDistance(last, player.getLocation()) < 1.3) {
            // Standing just above the last stored block lowers dist, so 1.4 becomes 0.9 and falls
            // under the 1.1 threshold.
            dist -= 0.5;
         }
      }

      if (player.isFlying()) {
         // Flying refreshes the timestamp, which starts the cooldown checked below once the player
         // stops flying.
         data.lastBreakTime = System.nanoTime();
         return;
      }

      // With a multiplier of 0 the window is empty, so the next test returns only if lastBreakTime
      // lies ahead of now. A fly speed above 0.3 widens it to eight intervals.
      int multiplier = 0;
      if (player.getFlySpeed() > 0.3F) {
         multiplier = 8;
      }
      if (data.lastBreakTime + this.intervalNanos * multiplier > System.nanoTime()) {
         return;
      }
      if (PluginMain.alerts.exemptNames.contains(player.getName())) {
         return;
      }

      Location location = player.getLocation();
      long interval = 10L;
      try {
         // If reading the setting throws, interval stays 10 and the breaking quarter is skipped; a
         // read value of 20 becomes 5 while breaking.
         interval = settings.getLong(strings[0], true);
         if (breaking) {
            interval /= 4L;
         }
      } catch (Exception e) {
         // keep the default interval
      }
      interval = (long)(interval * PluginMain.averageTps);
      settings.getDouble(strings[4], 0.5);
      double threshold = 1.1;
      long blocksInDuration = 1L;
      double speedFactor = 10.0;
      double jumpMultiplier = 0.0;
      double speedMultiplier = 0.0;
      double slowness = 1.0;
      // Amplifiers below 1 are raised to 1, so a level-one effect (amplifier 0) still counts. The
      // named effect multiplies the limit tenfold.
      Iterator iterator = player.getActivePotionEffects().iterator();

      while (iterator.hasNext()) {
         PotionEffect pe = (PotionEffect) iterator.next();
         if (pe.getType().equals(PotionEffectType.JUMP)) {
            jumpMultiplier = pe.getAmplifier();
            if (jumpMultiplier < 1.0) {
               jumpMultiplier = 1.0;
            }
         }

         if (pe.getType().equals(PotionEffectType.SPEED)) {
            speedMultiplier = pe.getAmplifier();
            if (speedMultiplier < 1.0) {
               speedMultiplier = 1.0;
            }
         }

         if (pe.getType().getName().equals(strings[8])) {
            slowness = 10.0;
         }
      }

      jumpMultiplier += speedMultiplier;
      speedFactor += 5.0 * jumpMultiplier;
      // Each cast truncates. Jump amplifier 1 plus speed amplifier 2 gives 3, speedFactor 25, (1 +
      // 25) × 1 = 26, and at an average of 20 TPS that is 520.
      blocksInDuration = (long)((long)((long)(blocksInDuration + speedFactor) * slowness) * PluginMain.averageTps);
      double value = blocksInDuration;

      DebugLogger.instance.logToPlayer(player, "", LogLevel.DEVELOPER, this.prefix);
      // Any exemption, a height at or below threshold, a blocked or safe location, or an exempt
      // name without the boost allowance marks the player as flagged now.
      boolean flag = nearby
            || dist <= threshold
            || PluginMain.alerts.isBlocked(player)
            || PluginMain.alerts.isSafe(player.getLocation(), false)
            || (PluginMain.alerts.exemptNames.contains(player.getName()) && !extra);
      if (flag) {
         data.lastFlagTime = System.nanoTime();
      }
      DebugLogger.instance.logToPlayer(player, "", LogLevel.DEVELOPER, this.prefix);

      boolean record;
      // When this setting is true, recording happens for any height at or above threshold or when
      // no exemption source applies. Otherwise both conditions are needed, unless nearby already
      // holds.
      if (settings.getBoolean(strings[1], false)) {
         record = nearby
               || dist >= threshold
               || !(PluginMain.alerts.isBlocked(player)
                     || PluginMain.alerts.isSafe(player.getLocation(), false)
                     || PluginMain.alerts.exemptNames.contains(player.getName())
                     || extra);
      } else {
         record = nearby
               || (dist >= threshold
                     && !(PluginMain.alerts.isBlocked(player)
                           || PluginMain.alerts.isSafe(player.getLocation(), false)
                           || PluginMain.alerts.exemptNames.contains(player.getName())
                           || extra));
      }
      DebugLogger.instance.logToPlayer(player, "", LogLevel.DEVELOPER, this.prefix);

      // Time in hundredths of a second, used as the sample timestamp.
      long time = System.currentTimeMillis() / 10L;
      if (record) {
         // The sample keeps the potion-adjusted limit, the timestamp, the breaking state and the
         // location read before the potion scan.
         TimedSample sample = new TimedSample(data);
         sample.value = value;
         sample.time = time;
         sample.flag = breaking;
         sample.location = location;
      }
   }

   public void scheduleTask() {
      // Starts with no delay and repeats every tick on the main thread.
      Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(PluginMain.plugin, new CheckTask(this), 0L, 1L);
   }

   static {
      // Each segment is XORed character by character with key ^ mask, where the mask cycles
      // through seven values by position. Segment lengths are read from the character after each
      // segment, and results are interned into decoded in order.
      String[] decoded = new String[9];
      int count = 0;
      String encoded = "";
      int length = encoded.length();
      int chunk = 19;
      int pos = -1;
      int key = 85;
      boolean secondPart = false;

      while (length > 0) {
         ++pos;
         char[] chars = encoded.substring(pos, pos + chunk).toCharArray();
         int index = 0;
         do {
            int mask;
            switch (index % 7) {
            case 0:
               mask = 77;
               break;
            case 1:
               mask = 15;
               break;
            case 2:
               mask = 66;
               break;
            case 3:
               mask = 110;
               break;
            case 4:
               mask = 32;
               break;
            case 5:
               mask = 63;
               break;
            default:
               mask = 52;
               break;
            }
            chars[index] = (char)(chars[index] ^ (key ^ mask));
            ++index;
         } while (index < chars.length);

         decoded[count++] = new String(chars).intern();
         pos += chunk;
         if (pos < length) {
            // The next segment length is the numeric value of this character.
            chunk = encoded.charAt(pos);
         } else if (secondPart) {
            break;
         } else {
            // switch to the second encoded block, which uses another key
            encoded = "";
            length = encoded.length();
            // The second block starts with a segment length of 34, the value of the quote
            // character, and uses key 119.
            chunk = '"';
            pos = -1;
            key = 119;
            secondPart = true;
         }
      }

      strings = decoded;
   }
}
