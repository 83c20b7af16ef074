// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

// A tree of values read by dotted paths ("a.b.c"). A null path is absent.
public interface ConfigurationSection {
	Set<String> getKeys(boolean deep);

	boolean contains(String path);

	boolean isSet(String path);

	Object get(String path);

	Object get(String path, Object def);

	void set(String path, Object value);

	String getString(String path);

	String getString(String path, String def);

	int getInt(String path);

	int getInt(String path, int def);

	boolean getBoolean(String path);

	boolean getBoolean(String path, boolean def);

	double getDouble(String path);

	double getDouble(String path, double def);

	long getLong(String path);

	long getLong(String path, long def);

	List<String> getStringList(String path);

	ConfigurationSection getConfigurationSection(String path);
}
