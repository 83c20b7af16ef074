// Stand-in server (not a real Minecraft server): the scheduler, run tick by tick.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

// Tasks run at the start of a tick when their tick has come, ordered by that tick and then by id. A delay of 0 or 1
// both mean the next tick (as in Bukkit); a period of 0 means every tick, a negative one runs once. Async tasks run
// on the tick thread as well, in the same order, so that runs are repeatable. Ids are unique and positive.
public class StandInScheduler implements BukkitScheduler {
	private final StandInServer server;
	private final Map<Integer, Task> tasks = new LinkedHashMap<>();
	private int nextId = 1;

	StandInScheduler(StandInServer server) {
		this.server = server;
	}

	private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
		if (plugin == null) {
			throw new IllegalArgumentException("Plugin cannot be null");
		}
		if (runnable == null) {
			throw new IllegalArgumentException("Task cannot be null");
		}
		if (!plugin.isEnabled()) {
			// A disabled plug-in gets an IllegalStateException here, whereas Bukkit's scheduler
			// throws IllegalPluginAccessException, which is not an IllegalStateException, so a
			// catch written for one misses the other.
			throw new IllegalStateException("Plugin attempted to register task while disabled");
		}
		if (period == 0) {
			period = 1;
		} else if (period < 0) {
			period = -1;
		}
		Task task = new Task(this.nextId++, plugin, runnable, this.server.currentTick + Math.max(0, delay), period, sync);
		this.tasks.put(task.id, task);
		return task;
	}

	// Runs the tasks due at this tick (those scheduled while they run wait for the next tick).
	void heartbeat(long tick) {
		List<Task> due = new ArrayList<>();
		synchronized (this) {
			for (Task task : this.tasks.values()) {
				if (task.nextRun <= tick) {
					due.add(task);
				}
			}
		}
		due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
		for (Task task : due) {
			if (task.cancelled) {
				continue;
			}
			try {
				task.runnable.run();
			} catch (Throwable e) {
				if (e instanceof VirtualMachineError) {
					throw (VirtualMachineError) e;
				}
				this.server.error("Task #" + task.id + " for " + task.owner.getDescription().getFullName() + " generated an exception", e);
			}
			synchronized (this) {
				if (task.period > 0 && !task.cancelled) {
					task.nextRun = tick + task.period;
				} else {
					this.tasks.remove(task.id);
				}
			}
		}
	}

	synchronized void cancelAll() {
		for (Task task : this.tasks.values()) {
			task.cancelled = true;
		}
		this.tasks.clear();
	}

	// The number of tasks still waiting to run.
	public synchronized int pending() {
		return this.tasks.size();
	}

	@Override
	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		return schedule(plugin, task, delay, -1, true).id;
	}

	@Override
	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		return schedule(plugin, task, delay, period, true).id;
	}

	@Override
	public int scheduleAsyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		return schedule(plugin, task, delay, -1, false).id;
	}

	@Override
	public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		return schedule(plugin, task, delay, period, false).id;
	}

	@Override
	public BukkitTask runTask(Plugin plugin, Runnable task) {
		return schedule(plugin, task, 0, -1, true);
	}

	@Override
	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
		return schedule(plugin, task, delay, -1, true);
	}

	@Override
	public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
		return schedule(plugin, task, delay, period, true);
	}

	@Override
	public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
		return schedule(plugin, task, 0, -1, false);
	}

	@Override
	public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
		return schedule(plugin, task, delay, -1, false);
	}

	@Override
	public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
		return schedule(plugin, task, delay, period, false);
	}

	@Override
	public synchronized void cancelTask(int taskId) {
		Task task = this.tasks.remove(taskId);
		if (task != null) {
			task.cancelled = true;
		}
	}

	@Override
	public synchronized void cancelTasks(Plugin plugin) {
		for (Task task : new ArrayList<>(this.tasks.values())) {
			// A null plugin cancels nothing here, because equals against null is false, while
			// CraftBukkit's cancelTasks rejects a null plugin with IllegalArgumentException.
			if (task.owner.equals(plugin)) {
				cancelTask(task.id);
			}
		}
	}

	final class Task implements BukkitTask {
		final int id;
		final Plugin owner;
		final Runnable runnable;
		final long period;
		final boolean sync;
		long nextRun;
		volatile boolean cancelled;

		Task(int id, Plugin owner, Runnable runnable, long nextRun, long period, boolean sync) {
			this.id = id;
			this.owner = owner;
			this.runnable = runnable;
			this.nextRun = nextRun;
			this.period = period;
			this.sync = sync;
		}

		@Override
		public int getTaskId() {
			return this.id;
		}

		@Override
		public Plugin getOwner() {
			return this.owner;
		}

		@Override
		public boolean isSync() {
			return this.sync;
		}

		@Override
		public boolean isCancelled() {
			return this.cancelled;
		}

		@Override
		public void cancel() {
			cancelTask(this.id);
		}

		@Override
		public String toString() {
			return "Task#" + this.id + "(" + (this.sync ? "sync" : "async") + ", period " + this.period + ")";
		}
	}
}
