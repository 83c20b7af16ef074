package ixveza;

import org.bukkit.event.Listener;

/**
 * The Ghosthand module. The project shows only its registration, so it holds a module's on/off
 * state and nothing else.
 */
public class Ghosthand extends Module implements Listener {

	public Ghosthand(String name, String configKey) {
		super(name, configKey, name);
		super.register(this);
	}
}
