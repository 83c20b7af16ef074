/*
 * Checks how a flagged violation is reported: who receives the alert line and who does not, and
 * that the flagged player is teleported back. It also checks that Alerts.logViolation sends an
 * identical alert only once within a second, and that it returns true when the level passes the
 * limit it is given.
 */
package ixveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class AlertsTest extends ServerTestBase {
	@Override
	boolean fast() {
		return false;
	}

	// A wall climb (Spider) is flagged from its second catch on: the console and the staff are told, with its level
	// (which drops by one each second), the cheater is not, and the player is set back each time.
	@Test
	void aFlagReachesTheConsoleAndTheStaffAndSetsThePlayerBack() {
		// The first climb to y 12 is only the first catch and raises no alert. The second and
		// third climbs are the ones examined.
		run("join mod op", "join bob", "tick 20", "move bob 0.5 12 0.5", "tick 20");
		List<String> second = run("move bob 0.5 12 0.5", "tick 20");
		List<String> third = run("move bob 0.5 12 0.5", "tick 20");

		assertTrue(this.flags.contains("MovementListener"), this.flags.toString());
		// Exactly one console line for bob, apart from any line starting "bob null 7.0", is the
		// alert itself.
		assertEquals(1, count(second, "[console] bob") - count(second, "[console] bob null 7.0"), second.toString());
		assertTrue(second.stream().anyMatch(l -> l.startsWith("[console] bob") && l.endsWith("VL 1.0")), second.toString());
		assertTrue(second.stream().anyMatch(l -> l.startsWith("[to mod] bob") && l.endsWith("VL 1.0")), second.toString());
		assertEquals(0, count(second, "[to bob]"));
		// The setback puts bob back at ground level, y 5, below the climb.
		assertEquals(1, count(second, "[teleport bob] 0.5 5 0.5"), second.toString());
		assertTrue(third.stream().anyMatch(l -> l.startsWith("[to mod] bob") && l.endsWith("VL 1.0")), third.toString());
	}

	// The same alert within a second is told once; past the limit the caller is told to act.
	@Test
	void tellsTheSameAlertOnceASecond() {
		run("join mod op", "join bob");
		org.bukkit.entity.Player bob = this.server.getPlayer("bob");
		this.server.clearOutput();
		// Level 1 is under limit 5, so the call returns false and the alert is sent. The identical
		// call right after falls in the same second and is held back, so only one line appears.
		assertFalse(PluginMain.alerts.logViolation(bob, "c", "t", "i", 1, 5));
		PluginMain.alerts.logViolation(bob, "c", "t", "i", 1, 5);
		assertEquals(1, count(this.server.output(), "[to mod] bob c t (i) VL 1.0"));
		// Twenty ticks make one second, so the same alert may be told again.
		run("tick 20");
		this.server.clearOutput();
		PluginMain.alerts.logViolation(bob, "c", "t", "i", 1, 5);
		// Level 6 is over limit 5, so the call returns true. Its text ends "VL 6.0", so it counts
		// as a different alert and is sent in the same second as the level 1 line.
		assertTrue(PluginMain.alerts.logViolation(bob, "c", "t", "i", 6, 5));
		assertEquals(1, count(this.server.output(), "[to mod] bob c t (i) VL 1.0"));
		assertEquals(1, count(this.server.output(), "[to mod] bob c t (i) VL 6.0"));
	}
}
