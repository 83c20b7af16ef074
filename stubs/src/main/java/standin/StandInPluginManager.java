// Stand-in server (not a real Minecraft server): the plug-in manager and event bus.
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.StandInProtocolManager;

import org.bukkit.command.CommandMap;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.UnknownDependencyException;
import org.bukkit.plugin.java.JavaPlugin;

// Holds the loaded plug-ins (the one from the command line, jars loaded later, and "present" stand-ins named by a
// console line) and calls the @EventHandler methods of registered listeners: by priority, LOWEST first and MONITOR last
// (registration order within one priority); a handler with ignoreCancelled is skipped once the event is cancelled; a
// listener taken off the event's HandlerList (HandlerList.unregister) is no longer called. An exception in a handler
// is reported and the next handler is called.
public class StandInPluginManager implements PluginManager {
	private final StandInServer server;
	// the name of this field is the one the real server's plug-in manager uses (some plug-ins reach it by reflection)
	private final CommandMap commandMap;
	private final Map<String, Plugin> plugins = new LinkedHashMap<>();
	private final Map<HandlerList, List<Registered>> handlers = new IdentityHashMap<>();

	StandInPluginManager(StandInServer server, CommandMap commandMap) {
		this.server = server;
		this.commandMap = commandMap;
	}

	synchronized void add(Plugin plugin) {
		this.plugins.put(plugin.getName(), plugin);
	}

	// Marks another plug-in present and enabled (a plain Plugin with that name); returns it.
	synchronized Plugin addPresent(String name) {
		Plugin existing = getPlugin(name);
		if (existing != null) {
			return existing;
		}
		PresentPlugin plugin = new PresentPlugin(this.server, name);
		this.plugins.put(name, plugin);
		this.server.print("[server] Plug-in " + name + " is present (stand-in)");
		return plugin;
	}

	// The plug-in of exactly this name (spaces read as '_', as the real server does); null for null or an unknown name.
	@Override
	public synchronized Plugin getPlugin(String name) {
		if (name == null) {
			return null;
		}
		return this.plugins.get(name.replace(' ', '_'));
	}

	public boolean isPluginEnabled(String name) {
		Plugin plugin = getPlugin(name);
		return plugin != null && plugin.isEnabled();
	}

	@Override
	public synchronized Plugin[] getPlugins() {
		return this.plugins.values().toArray(new Plugin[0]);
	}

	@Override
	public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException, UnknownDependencyException {
		// Bukkit's manager rejects a null file with IllegalArgumentException, not
		// InvalidPluginException.
		if (file == null) {
			throw new InvalidPluginException("File cannot be null");
		}
		if (file.isDirectory()) {
			throw new InvalidPluginException(file + " is not a jar");
		}
		Plugin plugin = this.server.loadPlugin(file);
		this.server.print("[server] Loaded " + plugin.getDescription().getFullName() + " from " + file.getName());
		return plugin;
	}

	// Enables it (onEnable); an exception from onEnable is reported and the plug-in is left as it is.
	@Override
	public void enablePlugin(Plugin plugin) {
		if (plugin == null || plugin.isEnabled()) {
			return;
		}
		// No PluginEnableEvent is called here, unlike Bukkit's plug-in loader.
		this.server.print("[server] Enabling " + plugin.getDescription().getFullName());
		try {
			if (plugin instanceof JavaPlugin) {
				((JavaPlugin) plugin).setEnabled(true);
			} else if (plugin instanceof PresentPlugin) {
				((PresentPlugin) plugin).enabled = true;
			}
		} catch (Throwable e) {
			if (e instanceof VirtualMachineError) {
				throw (VirtualMachineError) e;
			}
			this.server.error("Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
		}
	}

	// Disables it (onDisable), cancels its tasks and takes off its event and packet listeners.
	@Override
	public void disablePlugin(Plugin plugin) {
		if (plugin == null || !plugin.isEnabled()) {
			return;
		}
		// No PluginDisableEvent is called, and the plug-in's registered services and plug-in
		// channels are left in place; Bukkit clears both when it disables a plug-in.
		this.server.print("[server] Disabling " + plugin.getDescription().getFullName());
		try {
			if (plugin instanceof JavaPlugin) {
				((JavaPlugin) plugin).setEnabled(false);
			} else if (plugin instanceof PresentPlugin) {
				((PresentPlugin) plugin).enabled = false;
			}
		} catch (Throwable e) {
			if (e instanceof VirtualMachineError) {
				throw (VirtualMachineError) e;
			}
			this.server.error("Error occurred while disabling " + plugin.getDescription().getFullName(), e);
		}
		this.server.scheduler.cancelTasks(plugin);
		unregisterAll(plugin);
		((StandInProtocolManager) ProtocolLibrary.getProtocolManager()).removePacketListeners(plugin);
	}

	void disableAll() {
		List<Plugin> all = new ArrayList<>(List.of(getPlugins()));
		for (int i = all.size() - 1; i >= 0; i--) {
			disablePlugin(all.get(i));
		}
	}

	private void unregisterAll(Plugin plugin) {
		Set<Listener> listeners = new LinkedHashSet<>();
		synchronized (this.handlers) {
			for (List<Registered> list : this.handlers.values()) {
				for (Registered registered : list) {
					if (registered.plugin.equals(plugin)) {
						listeners.add(registered.listener);
					}
				}
				list.removeIf(registered -> registered.plugin.equals(plugin));
			}
		}
		for (Listener listener : listeners) {
			HandlerList.unregisterAll(listener);
		}
	}

	@Override
	public void callEvent(Event event) throws IllegalStateException {
		// No thread check is made and no lock is held while handlers run; Bukkit's manager throws
		// IllegalStateException for a synchronous event called off the main thread.
		HandlerList list = event.getHandlers();
		List<Registered> registered;
		synchronized (this.handlers) {
			List<Registered> all = this.handlers.get(list);
			if (all == null) {
				return;
			}
			registered = new ArrayList<>(all);
		}
		for (Registered handler : registered) {
			if (!list.isRegistered(handler.listener) || !handler.eventClass.isInstance(event) || !handler.plugin.isEnabled()) {
				continue;
			}
			if (handler.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
				continue;
			}
			try {
				handler.method.invoke(handler.listener, event);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof VirtualMachineError) {
					throw (VirtualMachineError) e.getCause();
				}
				this.server.error("Could not pass event " + event.getEventName() + " to " + handler.plugin.getDescription().getFullName(), e);
			} catch (IllegalAccessException e) {
				this.server.error("Could not call " + handler.method, e);
			}
		}
	}

	// Registers each method of the listener that has @EventHandler and takes one Event: its event class's HandlerList
	// (the nearest class declaring getHandlerList) gets the listener.
	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		if (plugin == null || listener == null) {
			throw new IllegalArgumentException("Listener and plugin cannot be null");
		}
		if (!plugin.isEnabled()) {
			// Bukkit throws IllegalPluginAccessException here, not IllegalStateException, so code
			// that catches one type does not catch the other.
			throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
		}
		Set<Method> methods = new LinkedHashSet<>();
		for (Method method : listener.getClass().getMethods()) {
			methods.add(method);
		}
		for (Method method : listener.getClass().getDeclaredMethods()) {
			methods.add(method);
		}
		for (Method method : methods) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if (annotation == null || method.isBridge() || method.isSynthetic()) {
				continue;
			}
			Class<?>[] parameters = method.getParameterTypes();
			if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
				this.server.print("[server] " + plugin.getName() + " attempted to register an invalid EventHandler method signature \""
						+ method.toGenericString() + "\" in " + listener.getClass());
				continue;
			}
			Class<? extends Event> eventClass = parameters[0].asSubclass(Event.class);
			HandlerList list = handlerList(eventClass);
			// Printed and skipped here; on a Bukkit server a missing handler list makes
			// registerEvents throw IllegalPluginAccessException.
			if (list == null) {
				this.server.print("[server] " + plugin.getName() + ": unable to find handler list for event " + eventClass.getName()
						+ "; static getHandlerList method required");
				continue;
			}
			method.setAccessible(true);
			list.register(listener);
			Registered registered = new Registered(listener, plugin, method, eventClass, annotation.priority(), annotation.ignoreCancelled());
			synchronized (this.handlers) {
				List<Registered> forList = this.handlers.computeIfAbsent(list, k -> new ArrayList<>());
				int at = forList.size();
				while (at > 0 && forList.get(at - 1).priority.getSlot() > registered.priority.getSlot()) {
					at--;
				}
				forList.add(at, registered);
			}
		}
	}

	// The HandlerList of the nearest class (this one or a superclass) that declares a static getHandlerList().
	private static HandlerList handlerList(Class<?> eventClass) {
		for (Class<?> c = eventClass; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod("getHandlerList");
				if (Modifier.isStatic(method.getModifiers())) {
					method.setAccessible(true);
					return (HandlerList) method.invoke(null);
				}
			} catch (NoSuchMethodException e) {
				// look further up
			} catch (ReflectiveOperationException | RuntimeException e) {
				return null;
			}
		}
		return null;
	}

	private static final class Registered {
		final Listener listener;
		final Plugin plugin;
		final Method method;
		final Class<? extends Event> eventClass;
		final EventPriority priority;
		final boolean ignoreCancelled;

		Registered(Listener listener, Plugin plugin, Method method, Class<? extends Event> eventClass, EventPriority priority,
				boolean ignoreCancelled) {
			this.listener = listener;
			this.plugin = plugin;
			this.method = method;
			this.eventClass = eventClass;
			this.priority = priority;
			this.ignoreCancelled = ignoreCancelled;
		}
	}
}
