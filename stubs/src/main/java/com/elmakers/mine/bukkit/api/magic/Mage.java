// Stand-in for the Magic API (not the real library): only the members this plug-in calls.
package com.elmakers.mine.bukkit.api.magic;

import org.bukkit.entity.Player;

// Whoever casts Magic spells; for a player, getPlayer() is that player.
public interface Mage {
	Player getPlayer();
}
