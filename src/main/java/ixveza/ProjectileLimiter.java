package ixveza;

import org.bukkit.event.Listener;

/**
 * The AutoBow module. The project shows only its registration, so it holds a module's on/off
 * state and nothing else.
 */
public class ProjectileLimiter extends Module implements Listener {

	public ProjectileLimiter(String name, String configKey) {
		super(name, configKey, name);
		super.register(this);
	}
}
