// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
	int getTaskId();

	Plugin getOwner();

	// True for a task run on the main thread.
	boolean isSync();

	boolean isCancelled();

	void cancel();
}
