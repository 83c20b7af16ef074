package ixveza;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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

	@BeforeEach
	void startServer() {
		this.server = StandInServer.start(null, this.folder, this.fast(), this.present());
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
