/*
 * Registers BlockHitListener for USE_ITEM packets in onSetup. On each right-click of a block, it
 * walks from the eyes towards the clicked point in 0.05-block steps. Reaching the clicked block
 * first lowers PlayerData.effectStrength by one. Meeting an occluding block first cancels the
 * event, raises effectStrength by one and logs against a limit of 8.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.util.Vector;

/**
 * UnlikelyInteract. BlockHitListener keeps the point that a player's USE_ITEM packet says was
 * clicked (PlayerData.effectVector). When the interaction reaches the server, the line from the
 * player's eyes to that point must not pass through an opaque block before the clicked one.
 */
public class MovementMonitor extends Module implements Listener {
	public static MovementMonitor instance;
	// guard array: one value for the whole run, never null
	private static PluginMain[] pluginInstances = new PluginMain[2];
	// set once the clicked point cannot be read from the packet; nothing is judged after that
	boolean positionReadFailed;

	public MovementMonitor(String name, String configKey) {
		super(name, configKey, name);
		super.register(this);
		instance = this;
	}

	@Override
	public void onSetup() {
		this.protocolManager.addPacketListener(new BlockHitListener(this, PluginMain.plugin, ListenerPriority.NORMAL, new PacketType[] { PacketType.Play.Client.USE_ITEM }));
	}

	@Override
	public void onDisable() {
		PlayerInteractEvent.getHandlerList().unregister(this);
	}

	@EventHandler
	public void onInteract(PlayerInteractEvent event) {
		// Only right-clicks on a block are judged, and none at all once positionReadFailed has
		// been set.
		if (this.positionReadFailed || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
			return;
		}
		Player player = event.getPlayer();
		PlayerData data = PlayerData.getData(player);
		Block clicked = event.getClickedBlock();
		Location clickedAt = clicked.getLocation();
		Vector centre = clickedAt.toVector().add(new Vector(0.5, 0.5, 0.5));
		// Cloned so that the vector kept in PlayerData is not changed here.
		Vector target = data.effectVector.clone();
		// only a block position was in the packet: look at the middle of the block
		if (target.distanceSquared(clickedAt.toVector()) == 0) {
			target = centre;
		}
		// the point read from the packet is not on this block: nothing to judge
		if (target.distance(centre) > 0.9) {
			return;
		}
		Location eye = player.getEyeLocation();
		Vector step = target.clone().subtract(eye.toVector());
		double length = step.length();
		// Eyes exactly on the target leave no direction to walk.
		if (length == 0) {
			return;
		}
		// The direction is scaled to 0.05 blocks, so a 4-block line takes up to 80 steps.
		step.multiply(0.05 / length);
		Location point = eye.clone();
		boolean seen = true;
		for (double walked = 0; walked < length; walked += 0.05) {
			Block block = point.getBlock();
			// Reaching the clicked block ends the walk as seen.
			if (block.getLocation().distanceSquared(clickedAt) == 0) {
				break;
			}
			// isOccluding is false for transparent and partial blocks such as glass or slabs, so
			// only full opaque blocks hide the target.
			if (block.getType().isOccluding()) {
				seen = false;
				break;
			}
			point.add(step);
		}
		if (seen) {
			data.effectStrength -= 1.0D;
			// Clamped at 0 so that passing clicks do not build up credit.
			if (data.effectStrength < 0.0D) {
				data.effectStrength = 0.0D;
			}
			return;
		}
		// An exempt player is neither cancelled nor counted.
		if (PluginMain.alerts.isExempt(player)) {
			return;
		}
		event.setCancelled(true);
		data.effectStrength += 1.0D;
		this.logger.logViolation(player, this.name, clicked.getType().toString(), target.toString(), data.effectStrength, 8.0D);
	}

	public static PluginMain[] getPluginInstances() {
		return pluginInstances;
	}

	public static PluginMain[] getGuard() {
		return pluginInstances;
	}
}
