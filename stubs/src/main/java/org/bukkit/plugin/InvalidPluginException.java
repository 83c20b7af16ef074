// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidPluginException() {
	}

	public InvalidPluginException(String message) {
		super(message);
	}

	public InvalidPluginException(Throwable cause) {
		super(cause);
	}

	public InvalidPluginException(Throwable cause, String message) {
		super(message, cause);
	}
}
