// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.potion.PotionEffect;

public interface PotionMeta extends ItemMeta {
	List<PotionEffect> getCustomEffects();

	// Adds the effect; an effect of the same type is replaced only when overwrite is set. True when changed.
	boolean addCustomEffect(PotionEffect effect, boolean overwrite);

	@Override
	PotionMeta clone();
}
