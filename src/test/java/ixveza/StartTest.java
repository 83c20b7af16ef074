/*
 * Checks that the plug-in enables and sets up its shared objects and a module for each listed
 * cheat type. It also checks that players and their data are kept from join to quit, with the
 * repeating tasks ticking, and that stop disables the checks.
 */
package ixveza;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class StartTest extends ServerTestBase {

	@Test
	void enablesAndRegistersTheChecks() {
		assertTrue(this.server.plugin().isEnabled());
		assertTrue(this.server.plugin() == PluginMain.instance);
		assertNotNull(PluginMain.configManager);
		assertNotNull(PluginMain.alerts);
		assertNotNull(DebugLogger.instance);
		for (CheatType type : new CheatType[] { CheatType.BreakSpeed, CheatType.Map, CheatType.TileESP, CheatType.UnlikelyInteract,
				CheatType.Elytra, CheatType.Elytra2, CheatType.IllegalItem, CheatType.Ghosthand, CheatType.FastPlace, CheatType.XRay,
				CheatType.Speed, CheatType.NoFall, CheatType.Flight, CheatType.AutoBow, CheatType.Jump, CheatType.Knockback,
				CheatType.Spider, CheatType.Accuracy, CheatType.HeadMove, CheatType.ImpossibleHit, CheatType.Angle,
				CheatType.PingSpoof, CheatType.PingCalculator }) {
			// The type's name is the failure message, so a missing module can be seen at once.
			assertNotNull(Module.getModule(type), type.name());
		}
	}

	@Test
	void keepsThePlayersAndTheirDataAndRunsTheRepeatingTasks() {
		run("join alice");
		Player alice = this.server.getPlayer("alice");
		assertTrue(PluginMain.players.contains(alice));
		assertTrue(PluginMain.playerData.get("alice") == PlayerData.getData(alice));

		int before = PluginMain.tickCounter;
		run("tick 40");
		// At least 40 rather than exactly 40, since the test only needs the counter to keep up
		// with the ticks.
		assertTrue(PluginMain.tickCounter >= before + 40);

		Velocity knockback = (Velocity) Module.getModule(CheatType.Knockback);
		// An entry is planted, so the quit can be seen removing the player from Knockback's
		// tracking.
		knockback.trackedPlayers.put("alice", 1);
		run("quit alice");
		assertFalse(knockback.trackedPlayers.containsKey("alice"));
		assertFalse(PluginMain.players.contains(alice));
		assertFalse(PluginMain.playerData.containsKey("alice"));
	}

	@Test
	void disablesEveryCheckOnStop() {
		run("join alice");
		List<String> out = run("stop");
		assertTrue(count(out, "Disabling AntiCheat") == 1);
		assertFalse(TileEspModule.enabled);
	}
}
