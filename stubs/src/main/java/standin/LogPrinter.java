// Stand-in server (not a real Minecraft server): prints what the plug-in and the server log, as "[log] ..." lines.
package standin;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

// A java.util.logging handler put on the plug-in's logger and the server's: INFO lines are "[log] message", others
// "[log] LEVEL: message"; a logged exception is named on the line and its stack trace goes to standard error.
final class LogPrinter extends Handler {
	private static final SimpleFormatter FORMATTER = new SimpleFormatter();

	private final StandInServer server;
	private final Logger logger;

	private LogPrinter(StandInServer server, Logger logger) {
		this.server = server;
		this.logger = logger;
	}

	// Replaces any printer an earlier server put on this logger.
	static void attach(Logger logger, StandInServer server) {
		for (Handler handler : logger.getHandlers()) {
			if (handler instanceof LogPrinter) {
				logger.removeHandler(handler);
			}
		}
		logger.setUseParentHandlers(false);
		logger.addHandler(new LogPrinter(server, logger));
	}

	// Takes this server's printers off the loggers they were put on.
	static void detach(StandInServer server) {
		java.util.logging.LogManager manager = java.util.logging.LogManager.getLogManager();
		java.util.Enumeration<String> names = manager.getLoggerNames();
		while (names.hasMoreElements()) {
			Logger logger = manager.getLogger(names.nextElement());
			if (logger == null) {
				continue;
			}
			for (Handler handler : logger.getHandlers()) {
				if (handler instanceof LogPrinter && ((LogPrinter) handler).server == server) {
					logger.removeHandler(handler);
					logger.setUseParentHandlers(true);
				}
			}
		}
	}

	@Override
	public void publish(LogRecord record) {
		// Only the logger's level is checked: a level or filter set on this handler is ignored,
		// unlike StreamHandler.publish, which applies both.
		if (record == null || !this.logger.isLoggable(record.getLevel())) {
			return;
		}
		String message = FORMATTER.formatMessage(record);
		StringBuilder line = new StringBuilder("[log] ");
		if (record.getLevel() != Level.INFO) {
			line.append(record.getLevel().getName()).append(": ");
		}
		line.append(message);
		if (record.getThrown() != null) {
			line.append(" (").append(record.getThrown()).append(')');
		}
		this.server.print(line.toString());
		if (record.getThrown() != null) {
			record.getThrown().printStackTrace();
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
