// Stand-in for the QualityArmory API (not the real library): only the members this plug-in calls.
package me.zombie_striker.qg.guns.chargers;

import me.zombie_striker.qg.guns.Gun;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

// Decides how a gun charges between shots; QualityArmory calls shoot when a gun using it fires.
public interface ChargingHandler {
	boolean isCharging(Player player);

	boolean shoot(Gun g, Player player, ItemStack stack);

	String getName();

	String getDefaultChargingSound();
}
