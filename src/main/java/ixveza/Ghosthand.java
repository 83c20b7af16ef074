/*
 * On every block break, tests whether the player's eyes have a clear line to a face of the block
 * turned towards them, and cancels the break when they do not. A per-name violation level falls by
 * one on a passing break and rises by one on a cancelled one.
 */
package ixveza;

import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * Ghosthand. A block may be broken only when a line from the player's eyes reaches one of its faces turned to them
 * (just off the face's middle) with no solid block in the way. A break that reaches none is cancelled and raises the
 * player's level by one, which is reported; one that reaches a face takes one off.
 */
public class Ghosthand extends Module implements Listener {
	// player name -> violation level (Double)
	HashMap violations = new HashMap();

	public Ghosthand(String name, String configKey) {
		super(name, configKey, name);
		super.register(this);
	}

	@Override
	public void onDisable() {
		BlockBreakEvent.getHandlerList().unregister(this);
	}

	@Override
	public void onPlayer(Player player) {
		this.violations.remove(player.getName());
	}

	@EventHandler
	public void onBreak(BlockBreakEvent event) {
		Player player = event.getPlayer();
		// The level is read before the test so both branches start from the same value.
		double vl = (Double) this.violations.getOrDefault(player.getName(), 0.0);
		// An exempt player is treated as reaching the block, so his level also falls.
		if (reaches(player.getEyeLocation(), event.getBlock()) || this.logger.isExempt(player)) {
			this.violations.put(player.getName(), Math.max(0.0, vl - 1.0));
			return;
		}
		event.setCancelled(true);
		vl += 1.0;
		this.violations.put(player.getName(), vl);
		// The limit is the config value ".limit", or 8 when it is not set.
		this.logger.logViolation(player, this.name, event.getBlock().getType().toString(), String.valueOf(Raycast.lastHit), vl,
				this.getConfigDouble(".limit", 8.0));
	}

	// True when a face of the block turned to the eyes is in their sight, or none is turned to them (eyes in the block).
	static boolean reaches(Location eye, Block block) {
		// Offsets are taken from the block's centre, so a component beyond ±0.5 means the eyes are
		// outside the block on that axis and that face is turned to them.
		Location centre = block.getLocation().add(0.5, 0.5, 0.5);
		double[] off = { eye.getX() - centre.getX(), eye.getY() - centre.getY(), eye.getZ() - centre.getZ() };
		boolean faced = false;
		for (int axis = 0; axis < 3; axis++) {
			if (Math.abs(off[axis]) <= 0.5) {
				continue;
			}
			faced = true;
			// The target sits 0.51 from the centre, just outside the face, so the ray does not end
			// inside the block itself. For example, eyes 3 blocks off on +x test the point centre
			// + 0.51 on x.
			double push = Math.signum(off[axis]) * 0.51;
			// One clear face is enough; up to three faces are tried.
			if (!Raycast.intersects(eye, centre.clone().add(axis == 0 ? push : 0, axis == 1 ? push : 0, axis == 2 ? push : 0))) {
				return true;
			}
		}
		// faced stays false only when all three offsets are within 0.5, that is, the eyes are
		// inside the block.
		return !faced;
	}
}
