// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

// A player places a block (already set in the world when fired); cancelling puts the replaced state back.
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	private final BlockState replacedBlockState;
	private final Block placedAgainst;
	private final ItemStack itemInHand;
	private final Player player;
	private boolean canBuild;
	private boolean cancel;

	@Override
	public boolean isCancelled() {
		return this.cancel;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancel = cancel;
	}

	public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand, Player thePlayer, boolean canBuild) {
		super(placedBlock);
		this.replacedBlockState = replacedBlockState;
		this.placedAgainst = placedAgainst;
		this.itemInHand = itemInHand;
		this.player = thePlayer;
		this.canBuild = canBuild;
	}

	public Player getPlayer() {
		return this.player;
	}

	public Block getBlockPlaced() {
		return getBlock();
	}

	public BlockState getBlockReplacedState() {
		return this.replacedBlockState;
	}

	public Block getBlockAgainst() {
		return this.placedAgainst;
	}

	public ItemStack getItemInHand() {
		return this.itemInHand;
	}

	public boolean canBuild() {
		return this.canBuild;
	}

	public void setBuild(boolean canBuild) {
		this.canBuild = canBuild;
	}
}
