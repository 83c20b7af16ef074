/*
 * Covers what follows a flag: staff reports, the kick that never happens, once-a-second decay of
 * PluginMain's shared maps and PlayerData fields, trigger-count reports, the quit handler's score,
 * the quiet failure of update and statistics sending, and a command that stays unregistered. Tests
 * write PluginMain's static maps and PlayerData fields directly and then tick, and 20 ticks stand
 * for one run of the per-second tasks.
 */
package ixveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PunishmentTest extends ServerTestBase {

	@Test
	void aFlaggedPlayerIsReportedToStaffEverySecondButNotKicked() {
		run("join st op", "join bl", "tick 5");
		List<String> out = run("walk bl 1 0 10", "tick 40");
		// Legal walking sends nothing to staff, which sets the baseline for the flagged case
		// below.
		assertEquals(0, count(out, "[to st]"));
		// 25 blocks in one move: the packet is cancelled and the player flagged
		out = run("move bl 0.5 5 25.5");
		assertEquals(1, count(out, "bl's POSITION packet was cancelled"));
		assertTrue(PluginMain.flaggedPlayers.contains("bl"));
		out = run("tick 20");
		// One report per second: 20 ticks produce exactly one line to the op st.
		assertEquals(1, count(out, "[to st] bl "));
		// the kick is behind a hidden key (read as false): the player stays
		out = run("tick 60");
		assertEquals(0, count(out, "[kick bl]"));
		assertTrue(this.server.getPlayer("bl").isOnline());
	}

	@Test
	void levelsDecayEverySecond() {
		run("join de", "tick 5");
		PluginMain.timers.put("de", 1.5);
		PluginMain.decayingValues.put("de", 0.3);
		// DecayTask lowers the timers by one, PlayerEffectGuard these values by 0.2
		run("tick 20");
		// One run: the timer goes 1.5 to 0.5, and the decaying value goes 0.3 to 0.1.
		assertEquals(0.5, PluginMain.timers.get("de"), 1e-9);
		assertEquals(0.1, PluginMain.decayingValues.get("de"), 1e-9);
		run("tick 20");
		// On the second run 0.1 would drop below zero, so the entry is removed and not kept as a
		// negative value.
		assertFalse(PluginMain.decayingValues.containsKey("de"));
		run("tick 20");
		assertFalse(PluginMain.timers.containsKey("de"));
		// from its sixth run on, DecayTask lowers a player's distance by one too, down to nought
		PlayerData data = PlayerData.getData(this.server.getPlayer("de"));
		data.lastBlockDistance = 1.5;
		run("tick 60");
		// 3 runs have passed, so 60 ticks bring the sixth run and one decrement: 1.5 to 0.5. The
		// seventh run takes 0.5 to 0 and stops there, rather than going to -0.5.
		assertEquals(0.5, data.lastBlockDistance, 1e-9);
		run("tick 20");
		assertEquals(0.0, data.lastBlockDistance, 1e-9);
	}

	@Test
	void manyTriggersInASecondAreToldToStaff() {
		run("join st op", "join tg", "tick 5");
		// more triggers since the guard's last run than its coded limit of 10
		PlayerData data = PlayerData.getData(this.server.getPlayer("tg"));
		data.triggerCount = 11;
		List<String> out = run("tick 20");
		assertEquals(1, count(out, "[to st] tg "));
		// The report also resets the count, so the next second starts from 0.
		assertEquals(0, data.triggerCount);
	}

	@Test
	void anUntrackedPlayerWithoutAScoreIsLoweredFromZero() {
		run("join sc");
		PluginMain.knockbackLevels.remove("sc");
		new PlayerQuitHandler(PluginMain.instance, this.server.getPlayer("sc")).run();
		// The handler is built and run directly, without a quit. With no entry for the player, the
		// score counts from 0 and is lowered by 2.
		assertEquals(-2.0, (Double) PluginMain.knockbackLevels.get("sc"), 1e-9);
	}

	@Test
	void updateCheckAndStatisticsFailQuietly() {
		List<String> out = run("join up", "tick 40");
		assertFalse(PluginMain.updateAvailable);
		// every 2000th run the player count is sent: the token names no address, the send fails and is ignored
		DataFlushTask task = new DataFlushTask(PluginMain.instance);
		task.runCount = 2000;
		PluginMain.flushPending = true;
		// run is called directly on a new task, so its counter and PluginMain.flushPending can be
		// set to the send case beforehand.
		task.run();
		assertEquals(0, task.runCount);
		assertNotNull(DataSender.instance);
		assertFalse(PluginMain.flushPending);
		// "generated an exception" is the Bukkit scheduler's message for a task that threw; out
		// holds the 40 ticks' update checks.
		assertEquals(0, count(out, "generated an exception"));
	}

	@Test
	void theCommandIsBuiltButStaysUnregistered() {
		run("join op1 op");
		Player op = this.server.getPlayer("op1");
		// the command map is looked up by a hidden field name: it is not found
		CommandHider hider = new CommandHider();
		assertNull(hider.getCommandMap());
		assertTrue(hider.bukkitCommand instanceof CommandInfo);
		assertFalse(hider.bukkitCommand.isRegistered());
		// run as it would be: it answers with its usage
		this.server.clearOutput();
		assertTrue(hider.bukkitCommand.execute(op, "x", new String[0]));
		assertEquals(1, count(this.server.output(), "[to op1] "));
	}
}
