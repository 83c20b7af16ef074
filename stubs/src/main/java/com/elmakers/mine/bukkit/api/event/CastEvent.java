// Stand-in for the Magic API (not the real library): only the members this plug-in calls.
package com.elmakers.mine.bukkit.api.event;

import com.elmakers.mine.bukkit.api.magic.Mage;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// A mage has cast a Magic spell (here by name).
public class CastEvent extends Event {
	private static final HandlerList handlers = new HandlerList();

	private final Mage mage;
	private final String spellName;

	public CastEvent(Mage mage, String spellName) {
		this.mage = mage;
		this.spellName = spellName;
	}

	public Mage getMage() {
		return this.mage;
	}

	public String getSpellName() {
		return this.spellName;
	}

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
