/*
 * Tracks MagicSpells activity. Every spell target, location target or cast adds the caster's name
 * to PluginMain.recentlyActive and schedules a follow-up task for that player. It also holds the
 * static active flag that AbilityChecker and GunChargingHandler read.
 */
package ixveza;

import com.nisovin.magicspells.events.SpellCastEvent;
import com.nisovin.magicspells.events.SpellTargetEvent;
import com.nisovin.magicspells.events.SpellTargetLocationEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class SpellEventListener implements Listener
{

    /**
     * Starts false, so the static block below always turns it on when the class loads.
     */
    private static boolean active;
    static
    {
        if (isNotActive())
        {
            setActive(true);
        }
    }

    @EventHandler
    public void onSpellTarget(final SpellTargetEvent e)
    {
        Player p = e.getCaster();
        PluginMain.recentlyActive.add(p.getName());
        // The delay is 40 * tickRate / 20, truncated to long: a tickRate of 20 gives 40, and 10
        // gives 20.
        new SpellTargetTask(this, p).runTaskLater(PluginMain.plugin, (long) (40.0 * PluginMain.tickRate / 20.0));
    }

    @EventHandler
    public void onSpellTargetLocation(final SpellTargetLocationEvent e)
    {
        Player p = e.getCaster();
        PluginMain.recentlyActive.add(p.getName());
        new SpellTargetLocationTask(this, p).runTaskLater(PluginMain.plugin, (long) (40.0 * PluginMain.tickRate / 20.0));
    }

    @EventHandler
    public void onSpellCast(final SpellCastEvent e)
    {
        Player p = e.getCaster();
        PluginMain.recentlyActive.add(p.getName());
        new SpellCastTask(this, p).runTaskLater(PluginMain.plugin, (long) (40.0 * PluginMain.tickRate / 20.0));
    }

    public static void setActive(boolean b)
    {
        active = b;
    }

    public static boolean isActive()
    {
        return active;
    }

    public static boolean isNotActive()
    {
        return !isActive();
    }
}
