/*
 * Each test gets its own server, started before and stopped after, with the plug-in's static
 * tick-timing fields reset. Every violation report goes through a recording Alerts subclass, so
 * tests can assert which classes flagged. Tests drive the server with run and inspect what it
 * printed.
 */
package ixveza;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server with the plug-in (its classes are on the test class path) in a fresh folder for each
 * test, and runs console lines on it.
 */
abstract class ServerTestBase {
	@TempDir
	File folder;
	StandInServer server;

	// The plug-ins present when the server starts.
	String[] present() {
		return new String[0];
	}

	// Real 50 ms ticks, for checks that measure the time between packets.
	boolean fast() {
		return true;
	}

	// Every flag of every check, by the class that raised it (the check names are hidden strings).
	final List<String> flags = new ArrayList<>();

	@BeforeEach
	void startServer() throws InterruptedException {
		// the plug-in measures ticks per wall-clock second, and the stand-in ticks only when told: each test starts
		// unmeasured, early in a second, so that its first ticks are counted before the second ends
		PluginMain.measuredTps = 0.0;
		PluginMain.tickRate = 20.0;
		PluginMain.averageTps = 1.0;
		PluginMain.lagTicks = 0;
		// Past the half second, the test waits for the next second, so a short test's ticks fall
		// within one measured second.
		if (System.currentTimeMillis() % 1000 > 500) {
			nextSecond();
		}
		this.server = StandInServer.start(null, this.folder, this.fast(), this.present());
		Alerts recording = new Alerts() {
			@Override
			public boolean logViolation(Player p, String check, String type, String info, double vl, double limit) {
				// The walk skips frames of Alerts and its subclasses, including this anonymous
				// one, so the first class left is the one that called logViolation.
				flags.add(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
						.walk(frames -> frames.map(f -> f.getDeclaringClass()).filter(c -> !Alerts.class.isAssignableFrom(c))
								.findFirst().get().getSimpleName()));
				// The report is still handled as usual, so levels, alerts and set-backs behave as
				// without recording.
				return super.logViolation(p, check, type, info, vl, limit);
			}
		};
		PluginMain.alerts = recording;
		// Modules hold their own logger reference, so without this, their flags would skip the
		// recording.
		for (Object module : Module.registry.values()) {
			((Module) module).logger = recording;
		}
	}

	@AfterEach
	void stopServer() {
		this.server.stop();
	}

	// Runs the lines and returns what they printed.
	List<String> run(String... lines) {
		// Output is cleared first, so the list returned holds only what these lines printed.
		this.server.clearOutput();
		for (String line : lines) {
			this.server.console(line);
		}
		// A copy is returned, so later runs that clear the output leave it as it was.
		return new ArrayList<>(this.server.output());
	}

	// Waits until the next wall-clock second has begun.
	static void nextSecond() throws InterruptedException {
		// At 700 ms past the second this sleeps 305 ms, waking about 5 ms into the next second.
		Thread.sleep(1005 - System.currentTimeMillis() % 1000);
	}

	static long count(List<String> output, String part) {
		return output.stream().filter(line -> line.contains(part)).count();
	}
}
