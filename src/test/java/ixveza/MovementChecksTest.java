package ixveza;

import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class MovementChecksTest extends ServerTestBase {

	void show(String title) {
		System.out.println("=== " + title + " flags=" + flags);
		flags.clear();
	}

	@Test
	void legal() {
		run("join al", "tick 5", "walk al 1 0 20", "jump al", "sprint al on", "walk al 1 0 20", "tick 40"); show("walk");
		run("fly al on", "move al 9.8 6 0.5", "move al 9.8 7 0.5", "move al 9.8 8 0.5", "move al 9.8 9 0.5", "move al 9.8 10 0.5", "move al 9.8 11 0.5", "fly al off",
			"tick", "move al 9.8 10.5 0.5 air", "tick", "move al 9.8 9.5 0.5 air", "tick", "move al 9.8 8.3 0.5 air", "tick", "move al 9.8 7 0.5 air", "tick", "move al 9.8 5.6 0.5 air", "tick", "move al 9.8 5 0.5 ground", "tick 40"); show("legalfall");
		run("fly al on", "move al 9.8 6 0.5", "move al 9.8 7 0.5", "move al 9.8 8 0.5", "move al 9.8 9 0.5", "fly al off", "tick 60"); show("hover");
	}

	@Test
	void spider() {
		run("join sp", "tick 5", "setblock 2 5 0 STONE", "setblock 2 6 0 STONE", "setblock 2 7 0 STONE", "setblock 2 8 0 STONE", "setblock 2 9 0 STONE", "move sp 1.6 5 0.5", "tick");
		for (int k = 0; k < 3; k++) {
			for (int i = 1; i <= 8; i++) {
				run("tick", "move sp 1.6 " + (5 + 0.42 * i) + " 0.5 air");
			}
			show("climb " + k);
			run("tick 20");
		}
	}

	@Test
	void jump() {
		run("join ju", "tick 5", "tick", "move ju 0.5 5.42 0.5 air", "tick", "move ju 0.5 5.84 0.5 air", "tick", "move ju 0.5 6.26 0.5 air", "tick", "move ju 0.5 6.68 0.5 air", "tick 40");
		show("jump");
	}

	@Test
	void speed() {
		run("join spe", "tick 5");
		for (int i = 1; i <= 20; i++) run("tick", "move spe " + (0.5 + 0.8 * i) + " 5 0.5");
		run("tick 20");
		show("speed");
	}

	@Test
	void blink() {
		run("join bl", "tick 5", "move bl 0.5 5 25.5", "tick 25");
		show("blink");
	}

	@Test
	void recheck() {
		run("join re", "tick 5");
		server.getPlayer("re").teleport(new Location(server.world(), 0.5, 11, 0.5));
		run("tick 30");
		show("recheck");
	}
}
