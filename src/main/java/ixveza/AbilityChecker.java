package ixveza;

import com.gmail.nossr50.api.AbilityAPI;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class AbilityChecker implements Listener {

    public boolean hasMiningAbility(Player p) {
        boolean active = SpellEventListener.isActive();
        boolean b = PluginMain.defaultAbilityState;
        // while the spell listener is inactive only the plugin-wide default counts
        if (!active) {
            return b;
        }

        try {
            b = b || AbilityAPI.superBreakerEnabled(p);

            b = b || AbilityAPI.gigaDrillBreakerEnabled(p);

            b = b || AbilityAPI.berserkEnabled(p);

            b = b || AbilityAPI.greenTerraEnabled(p);

            b = b || AbilityAPI.treeFellerEnabled(p);
        } catch (Exception e) {
            return false;
        }

        return b;
    }


    public boolean hasCombatAbility(Player p) {
        boolean notActive = SpellEventListener.isNotActive();
        boolean b = PluginMain.defaultAbilityState;
        // while the spell listener is inactive only the plugin-wide default counts
        if (notActive) {
            return b;
        }

        try {
            b = b || AbilityAPI.berserkEnabled(p);

            b = b || AbilityAPI.serratedStrikesEnabled(p);

            b = b || AbilityAPI.skullSplitterEnabled(p);

            b = b || AbilityAPI.superBreakerEnabled(p);

            b = b || AbilityAPI.gigaDrillBreakerEnabled(p);
        } catch (Exception e) {
            return false;
        }

        return b;
    }

}
