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
	void startServer() {
		this.server = StandInServer.start(null, this.folder, this.fast(), this.present());
		Alerts recording = new Alerts() {
			@Override
			public boolean logViolation(Player p, String check, String type, String info, double vl, double limit) {
				flags.add(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
						.walk(frames -> frames.map(f -> f.getDeclaringClass()).filter(c -> !Alerts.class.isAssignableFrom(c))
								.findFirst().get().getSimpleName()));
				return super.logViolation(p, check, type, info, vl, limit);
			}
		};
		PluginMain.alerts = recording;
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
		this.server.clearOutput();
		for (String line : lines) {
			this.server.console(line);
		}
		return new ArrayList<>(this.server.output());
	}

	static long count(List<String> output, String part) {
		return output.stream().filter(line -> line.contains(part)).count();
	}
}
