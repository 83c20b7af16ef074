/*
 * Module that registers itself as an event listener when constructed and keeps the last
 * constructed object in a static field. Its damage handler only screens out events whose damager
 * is not a player, and its lifecycle hooks have empty bodies.
 */
package ixveza;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class DamageListener extends Module implements Listener {
	public static DamageListener instance;

	/**
	 * Passes the statically built tag to the Module superclass, hands itself to register, then
	 * overwrites instance, so a second construction replaces the first.
	 */
	public DamageListener(String name, String description) {
		super(name, description, tag);
		register(this);
		instance = this;
	}

	@Override
	public void onSetup() {
	}

	ArrayList history = new ArrayList();
	List hits;
	List misses;

	int hitCount = 0;
	float minX = 0;
	float minY = 0;
	float minZ = 0;
	float maxSpeed = 0;

	@EventHandler
	public void onEntityDamageByEntity(EntityDamageByEntityEvent evt) {
		// Damage caused by non-players stops here; player damage also ends without further action.
		if (!(evt.getDamager() instanceof Player))
			return;
	}

	@Override
	public void onDisable() {
	}

	@Override
	public void onPlayer(Player p) {
	}

	private static final String tag;

	static {
		char[] chars = "".toCharArray();
		int i = 0;
		// each character is xor-ed with the key and a seven-entry table
		if (chars.length > 0) do {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 63;
				break;
			case 1:
				mask = 20;
				break;
			case 2:
				mask = 48;
				break;
			case 3:
				mask = 61;
				break;
			case 4:
				mask = 126;
				break;
			case 5:
				mask = 89;
				break;
			default:
				mask = 121;
				break;
			}
			chars[i] = (char) (chars[i] ^ (47 ^ mask));
			i++;
		} while (i < chars.length);
		tag = chars.length > 0 ? new String(chars).intern() : null;
	}

}
