// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidDescriptionException() {
	}

	public InvalidDescriptionException(String message) {
		super(message);
	}

	public InvalidDescriptionException(Throwable cause) {
		super(cause);
	}

	public InvalidDescriptionException(Throwable cause, String message) {
		super(message, cause);
	}
}
