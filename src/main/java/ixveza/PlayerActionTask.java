package ixveza;

import org.bukkit.entity.Player;

class PlayerActionTask implements Runnable {
	final Elytra2Module handler;
	private final PlayerData data;
	private final ProjectileState target;
	private final Player player;
	PlayerActionTask(Elytra2Module handler, PlayerData data, ProjectileState target, Player player){
		this.handler = handler;
		this.data = data;
		this.target = target;
		this.player = player;
	}

	@Override
	public void run() {
		int flag = RuntimeFlags.getFlag();
		ProjectileState side = data.stateSides[0];
		if(flag != 0){
			// only act when the target occupies one of the two slots
			if(side != target && data.stateSides[1] != target)
				return;
			side = data.stateSides[1];
		}
		if(side != null){
			handler.releaseState(data, 0);
			// move the second state into the first slot
			data.stateSides[0] = data.stateSides[1];
		}
		handler.refreshStates(player, data, false);
	}

}
