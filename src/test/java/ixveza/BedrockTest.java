/*
 * Checks that a player the Floodgate hook treats as a Bedrock player raises no movement flag and
 * is exempt from the movement, knockback and AutoBow modules, but is still checked by Accuracy.
 */
package ixveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BedrockTest extends ServerTestBase {

	@Override
	String[] present() {
		return new String[] { "floodgate" };
	}

	@Test
	void bedrockPlayersAreNotCheckedByTheMovementChecks() {
		// (the name prefix setting is hidden: its coded default "" starts every name, so with Floodgate present
		// every player counts as a Bedrock player)
		run("bedrock be", "join be", "tick 5");
		// A two-block rise ending in the air, then twenty ticks each moving 0.8 blocks along x.
		// The test expects none of these moves to raise a flag.
		run("tick", "move be 0.5 5 0.5", "tick", "move be 0.5 7 0.5 air");
		for (int i = 1; i <= 20; i++) {
			run("tick", "move be " + (0.5 + 0.8 * i) + " 5 0.5");
		}
		assertEquals(List.of(), this.flags);
		for (CheatType type : new CheatType[] { CheatType.Speed, CheatType.Flight, CheatType.Spider, CheatType.NoFall,
				CheatType.Jump, CheatType.Elytra, CheatType.Knockback, CheatType.AutoBow }) {
			assertTrue(Module.getModule(type).isExemptPlayer(this.server.getPlayer("be")), type.name());
		}
		// Accuracy is not among the modules that exempt Bedrock players.
		assertFalse(Module.getModule(CheatType.Accuracy).isExemptPlayer(this.server.getPlayer("be")));
	}
}
