/*
 * Checks each player's bow shot against the time since his previous one, counted in the logger's
 * server ticks. The shot's force is turned back into the draw time it needs. A shot that came too
 * soon raises a violation level kept by player name, and the logger weighs that level against the
 * configured limit. A shot that passes, or an exempt one, lowers the level, and onPlayer clears
 * both name-keyed maps.
 */
package ixveza;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityShootBowEvent;

/**
 * AutoBow. A bow drawn for t ticks shoots with the force (f * f + 2 * f) / 3, f = t / 20, fully drawn (1) after 20
 * ticks. A draw begins at the earliest with the player's last shot, so a shot that comes sooner after it (in server
 * ticks, with a tolerance) than its force takes to draw raises the player's level by one and is flagged; past the
 * limit it is cancelled. A shot that could have been drawn takes one off.
 */
public class ProjectileLimiter extends Module implements Listener {
	// player name -> tick of the last shot (Long)
	HashMap lastShots = new HashMap();
	// player name -> violation level (Double)
	HashMap violations = new HashMap();

	public ProjectileLimiter(String name, String configKey) {
		super(name, configKey, name);
		super.register(this);
	}

	@Override
	public void onDisable() {
		EntityShootBowEvent.getHandlerList().unregister(this);
	}

	@Override
	public void onPlayer(Player player) {
		this.lastShots.remove(player.getName());
		this.violations.remove(player.getName());
	}

	@EventHandler
	public void onShoot(EntityShootBowEvent event) {
		if (!(event.getEntity() instanceof Player) || event.getBow() == null || event.getBow().getType() != Material.BOW) {
			return;
		}
		Player player = (Player) event.getEntity();
		long now = this.logger.currentTick();
		// put stores the new tick and returns the old one, so every shot becomes the next shot's
		// reference, even a cancelled or exempt one.
		Long last = (Long) this.lastShots.put(player.getName(), now);
		// This is the inverse of the force curve: force 1 gives 20 * (2 - 1) = 20 ticks, and force
		// 0.5 gives 20 * (1.58 - 1), about 11.6 ticks.
		double drawTicks = 20.0 * (Math.sqrt(1.0 + 3.0 * event.getForce()) - 1.0);
		double vl = (Double) this.violations.getOrDefault(player.getName(), 0.0);
		// With the default tolerance of 1, a force-0.5 shot 10 ticks after the last one fails,
		// since 10 + 1 < 11.6. A player's first shot always passes.
		if (last == null || now - last + this.getConfigInt(".tolerance", 1) >= drawTicks || this.isExemptPlayer(player)
				|| this.logger.isExempt(player)) {
			// A passing shot lowers the level by one, and it never goes below zero.
			this.violations.put(player.getName(), Math.max(0.0, vl - 1.0));
			return;
		}
		vl += 1.0;
		this.violations.put(player.getName(), vl);
		// The shot is cancelled only when logViolation returns true, and the limit defaults to 3.
		if (this.logger.logViolation(player, this.name, String.valueOf(event.getForce()), (now - last) + " < " + Math.round(drawTicks),
				vl, this.getConfigDouble(".limit", 3.0))) {
			event.setCancelled(true);
		}
	}
}
