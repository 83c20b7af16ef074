/*
 * Answers whether a player has an active ability from a fixed mcMMO set: a mining group and a
 * combat group. Both checks start from PluginMain.defaultAbilityState. Only while
 * SpellEventListener's static flag is set do they OR in the AbilityAPI results.
 */
package ixveza;

import com.gmail.nossr50.api.AbilityAPI;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class AbilityChecker implements Listener {

    /**
     * Short-circuiting || stops querying once any result is true. With a false default and berserk
     * on, greenTerra and treeFeller are never called.
     */
    public boolean hasMiningAbility(Player p) {
        boolean active = SpellEventListener.isActive();
        boolean hasAbility = PluginMain.defaultAbilityState;
        // while the spell listener is inactive only the plugin-wide default counts
        if (!active) {
            return hasAbility;
        }

        try {
            hasAbility = hasAbility || AbilityAPI.superBreakerEnabled(p);

            hasAbility = hasAbility || AbilityAPI.gigaDrillBreakerEnabled(p);

            hasAbility = hasAbility || AbilityAPI.berserkEnabled(p);

            hasAbility = hasAbility || AbilityAPI.greenTerraEnabled(p);

            hasAbility = hasAbility || AbilityAPI.treeFellerEnabled(p);
        } catch (Exception e) {
            return false;
        }

        return hasAbility;
    }


    public boolean hasCombatAbility(Player p) {
        boolean notActive = SpellEventListener.isNotActive();
        boolean hasAbility = PluginMain.defaultAbilityState;
        // while the spell listener is inactive only the plugin-wide default counts
        if (notActive) {
            return hasAbility;
        }

        // Uses the same result rules as hasMiningAbility, but over the combat ability set.
        try {
            hasAbility = hasAbility || AbilityAPI.berserkEnabled(p);

            hasAbility = hasAbility || AbilityAPI.serratedStrikesEnabled(p);

            hasAbility = hasAbility || AbilityAPI.skullSplitterEnabled(p);

            hasAbility = hasAbility || AbilityAPI.superBreakerEnabled(p);

            hasAbility = hasAbility || AbilityAPI.gigaDrillBreakerEnabled(p);
        } catch (Exception e) {
            return false;
        }

        return hasAbility;
    }

}
