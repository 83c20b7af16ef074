package ixveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.StandInProtocolManager;
import com.comphenix.protocol.events.PacketContainer;

class BlockNetworkTest extends ServerTestBase {
	@Override
	String[] present() {
		return new String[] { "mcMMO" };
	}

	long flagged(String by) {
		return this.flags.stream().filter(by::equals).count();
	}

	static void noErrors(List<String> out) {
		assertFalse(out.stream().anyMatch(l -> l.startsWith("[server]") && (l.contains("xception") || l.contains("Could not"))),
				out.toString());
	}

	// BreakSpeed: a break must finish the dig started on the same block. A stop with no start, on another block, or
	// after an abort is cancelled (the block stays) and flagged a tick later; a dig in order breaks the block and
	// brings the level back down. A player with mcMMO's Super Breaker on is let through.
	@Test
	void breakSpeedFlagsABreakThatDoesNotFinishItsDig() {
		run("join dan");
		PlayerData data = PlayerData.getData(this.server.getPlayer("dan"));
		List<String> legal = run("dig dan start 1 4 0", "break dan 1 4 0", "tick 2");
		assertTrue(count(legal, "dan broke GRASS") == 1, legal.toString());
		assertEquals(0, flagged("DelayedActionTask"));

		List<String> noStart = run("break dan 2 4 0");
		assertEquals(0, flagged("DelayedActionTask"));
		assertEquals(Material.GRASS_BLOCK, this.server.world().getBlockAt(2, 4, 0).getType(), noStart.toString());
		run("tick 1");
		assertEquals(1, flagged("DelayedActionTask"));
		run("dig dan start 3 4 0", "break dan 2 4 0", "dig dan start 3 4 0", "dig dan abort 3 4 0", "break dan 3 4 0", "tick 1");
		assertEquals(3, flagged("DelayedActionTask"));
		assertEquals(3.0, data.fallDistance);
		run("dig dan start 3 4 0", "break dan 3 4 0", "tick 1");
		assertEquals(3, flagged("DelayedActionTask"));
		assertEquals(2.0, data.fallDistance);

		List<String> ability = run("mcmmo dan SUPER_BREAKER on", "break dan 4 4 0", "tick 1");
		assertEquals(3, flagged("DelayedActionTask"));
		assertTrue(count(ability, "dan broke GRASS") == 1, ability.toString());
		noErrors(ability);
	}
}
