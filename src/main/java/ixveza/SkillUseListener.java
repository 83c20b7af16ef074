package ixveza;

import com.herocraftonline.heroes.api.events.SkillUseEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class SkillUseListener implements Listener {
   @EventHandler
   public void onSkillUse(SkillUseEvent event) {
      Player player = event.getPlayer();
      CheckCore.recentlyActive.add(player.getName());
      (new SkillCooldownTask(this, player)).runTaskLater(CheckCore.plugin, (long)((double)CheckCore.tickScale * 40.0D / 20.0D));
   }
}
