/*
 * Keeps in PlayerData.motionX the height a fall is measured from. On every downward move it either
 * runs MoveCheckTask for a move still in the air, or LandingCheckTask for a landing after an
 * unreported drop. Both run synchronously within the move event.
 */
package ixveza;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * NoFall. PlayerData.motionX holds the height a fall starts from: where the player last did not
 * go down, was in a liquid, on a climbable or in cobweb (which end a fall), or had been set back
 * within the last second (a set-back moves him without a fall), or higher up where a teleport put
 * him. A move down in the air runs MoveCheckTask: the drop since that height must show in the
 * fall distance the server counts, which a client that says it stands on the ground keeps at
 * nought. A move down that lands on a solid block, after a drop of more than SAFE_FALL blocks
 * that the fall distance does not show, runs LandingCheckTask, which sets the player back or
 * stops the move and hurts him by what the fall should have cost. Both run inside the handler,
 * so that stopping the move takes effect, and both see the player where the move starts and the
 * fall distance up to there, as the server has them while the event is handled.
 */
public class FallDamageListener extends Module implements Listener {
	public static FallDamageListener instance;
	// blocks a player falls without harm
	static final double SAFE_FALL = 3.0;

	public FallDamageListener(String name, String configKey) {
		super(name, configKey, name);
		super.register(this);
		instance = this;
	}

	@Override
	public void onDisable() {
		PlayerMoveEvent.getHandlerList().unregister(this);
	}

	@EventHandler
	public void onPlayerMove(PlayerMoveEvent event) {
		Player player = event.getPlayer();
		if (this.isExemptPlayer(player)) {
			return;
		}
		PlayerData data = PlayerData.getData(player);
		// above that height, as after a teleport up: a fall starts from where the player is
		if (player.getLocation().getY() > data.motionX) {
			data.motionX = player.getLocation().getY();
		}
		Location to = event.getTo();
		// A move that does not go down, or a player who is excluded or ignored, sets the fall
		// height to where the move ends, so no fall is counted across it.
		if (to.getY() >= event.getFrom().getY() || this.logger.isExcluded(player) || this.logger.isIgnored(player, false)) {
			data.motionX = to.getY();
			return;
		}
		// The drop is measured to the start of the move, to match the fall distance the server has
		// counted up to there.
		double drop = data.motionX - player.getLocation().getY();
		// Landing means the block 0.1 below the destination is solid.
		boolean landing = to.clone().add(0.0, -0.1, 0.0).getBlock().getType().isSolid();
		if (!landing) {
			new MoveCheckTask(this, player, data, event).run();
		} else if (drop > player.getFallDistance() + 0.1 && data.motionX - to.getY() > SAFE_FALL) {
			new LandingCheckTask(this, data, player, data.motionX - to.getY() - SAFE_FALL, event).run();
		}
	}
}
