package ixveza;

import java.util.List;

import org.junit.jupiter.api.Test;

class CombatChecksTest extends ServerTestBase {

	@Test
	void explore() {
		List<String> out = run("join alice", "tick 5", "look alice 270 0", "spawn ZOMBIE 3.3 5 0.5", "tick 10", "attack alice 2", "tick 2",
				"look alice 90 0", "attack alice 2", "tick 2", "spawn ZOMBIE 5.5 5 0.5", "look alice 270 0", "tick 4", "attack alice 3", "tick 2");
		out.forEach(System.out::println);
		System.out.println("FLAGS " + this.flags);
		PlayerData d = PlayerData.getData(this.server.getPlayer("alice"));
		System.out.println("PD " + d.placeDistance + " " + d.tickCount + " hist " + d.nearbyEntityHistory.size() + " lb " + d.lastBlock + " " + d.lastBlockVector + " lmt " + d.lastMoveTime);
		System.out.println("CF " + PluginMain.cfPlayers + PluginMain.chPlayers + PluginMain.ciPlayers + PluginMain.trackedPlayers + " kb " + d.knockback + " " + d.knockbackHistory);
	}
}
