/*
 * Marks a player as recently active on a spell cast, then schedules a cooldown task after tickRate
 * times two ticks; at a tickRate of 20 that is 40 ticks.
 */
package ixveza;

import com.elmakers.mine.bukkit.api.event.CastEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class SpellCastListener implements Listener {
   @EventHandler
   public void onSpellCast(CastEvent event) {
      Player player = event.getMage().getPlayer();
      PluginMain.recentlyActive.add(player.getName());
      (new SpellCooldownTask(this, player)).runTaskLater(PluginMain.plugin, (long)(PluginMain.tickRate * 40.0D / 20.0D));
   }
}
