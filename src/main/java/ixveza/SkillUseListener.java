/*
 * Marks a player as recently active when a skill is used, then schedules a cooldown task after
 * tickRate times two ticks, so 40 ticks at a tickRate of 20.
 */
package ixveza;

import com.herocraftonline.heroes.api.events.SkillUseEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class SkillUseListener implements Listener {
   @EventHandler
   public void onSkillUse(SkillUseEvent event) {
      Player player = event.getPlayer();
      PluginMain.recentlyActive.add(player.getName());
      (new SkillCooldownTask(this, player)).runTaskLater(PluginMain.plugin, (long)(PluginMain.tickRate * 40.0D / 20.0D));
   }
}
