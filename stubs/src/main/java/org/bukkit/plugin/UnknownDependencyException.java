// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.plugin;

public class UnknownDependencyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnknownDependencyException() {
	}

	public UnknownDependencyException(String message) {
		super(message);
	}

	public UnknownDependencyException(Throwable cause) {
		super(cause);
	}
}
