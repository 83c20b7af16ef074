// Stand-in for the MagicSpells API (not the real library): only the members this plug-in calls.
package com.nisovin.magicspells.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

// Base of the MagicSpells events: a spell (here by name) and the player casting it.
public abstract class SpellEvent extends Event {
	protected final String spellName;
	protected final Player caster;

	public SpellEvent(String spellName, Player caster) {
		this.spellName = spellName;
		this.caster = caster;
	}

	public String getSpellName() {
		return this.spellName;
	}

	public Player getCaster() {
		return this.caster;
	}
}
