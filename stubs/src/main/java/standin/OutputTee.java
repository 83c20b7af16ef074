// Stand-in server (not a real Minecraft server): passes the plug-in's System.out through and records its lines.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// Collects bytes up to each line end, then hands the line to the server, which prints it unchanged and records it.
final class OutputTee extends OutputStream {
	private final StandInServer server;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	OutputTee(StandInServer server) {
		this.server = server;
	}

	@Override
	public synchronized void write(int b) {
		if (b == '\n') {
			String text = new String(this.line.toByteArray(), StandardCharsets.UTF_8);
			this.line.reset();
			if (text.endsWith("\r")) {
				text = text.substring(0, text.length() - 1);
			}
			this.server.recordOut(text);
		} else {
			this.line.write(b);
		}
	}

	@Override
	public synchronized void write(byte[] bytes, int off, int len) {
		// Unlike OutputStream, there is no range check first: a range past the array's end fails
		// after the earlier bytes are written.
		for (int i = off; i < off + len; i++) {
			write(bytes[i]);
		}
	}

	// A last line without its line end is handed on too.
	@Override
	public synchronized void flush() {
		if (this.line.size() > 0) {
			write('\n');
		}
	}
}
