// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// A section held in memory: a map from keys to values or to child sections.
public class MemorySection implements ConfigurationSection {
	protected final Map<String, Object> map = new LinkedHashMap<>();
	private final String path;

	protected MemorySection() {
		this.path = "";
	}

	protected MemorySection(MemorySection parent, String key) {
		this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
	}

	public String getCurrentPath() {
		return this.path;
	}

	@Override
	public Set<String> getKeys(boolean deep) {
		Set<String> keys = new LinkedHashSet<>();
		for (Map.Entry<String, Object> entry : this.map.entrySet()) {
			keys.add(entry.getKey());
			if (deep && entry.getValue() instanceof MemorySection) {
				for (String sub : ((MemorySection) entry.getValue()).getKeys(true)) {
					keys.add(entry.getKey() + "." + sub);
				}
			}
		}
		return keys;
	}

	@Override
	public boolean contains(String path) {
		return get(path) != null;
	}

	@Override
	public boolean isSet(String path) {
		return get(path) != null;
	}

	@Override
	public Object get(String path) {
		return get(path, null);
	}

	@Override
	public Object get(String path, Object def) {
		// A null path gives the default here, whereas Bukkit's MemorySection rejects a null path
		// with IllegalArgumentException.
		if (path == null) {
			return def;
		}
		if (path.isEmpty()) {
			return this;
		}
		MemorySection section = this;
		int start = 0;
		int dot;
		// The separator is always '.' in this stub; Bukkit takes it from the root's
		// options().pathSeparator().
		while ((dot = path.indexOf('.', start)) != -1) {
			Object next = section.map.get(path.substring(start, dot));
			if (!(next instanceof MemorySection)) {
				return def;
			}
			section = (MemorySection) next;
			start = dot + 1;
		}
		Object value = section.map.get(path.substring(start));
		return value == null ? def : value;
	}

	// Sets the value at the path, making the sections on the way; a null value removes it. A null or empty path sets nothing.
	@Override
	public void set(String path, Object value) {
		// Bukkit's set throws IllegalArgumentException for an empty path instead of ignoring it.
		if (path == null || path.isEmpty()) {
			return;
		}
		MemorySection section = this;
		int start = 0;
		int dot;
		while ((dot = path.indexOf('.', start)) != -1) {
			String key = path.substring(start, dot);
			Object next = section.map.get(key);
			if (!(next instanceof MemorySection)) {
				if (value == null) {
					return;
				}
				next = new MemorySection(section, key);
				section.map.put(key, next);
			}
			section = (MemorySection) next;
			start = dot + 1;
		}
		String key = path.substring(start);
		if (value == null) {
			section.map.remove(key);
		} else {
			section.map.put(key, value);
		}
	}

	@Override
	public String getString(String path) {
		return getString(path, null);
	}

	@Override
	public String getString(String path, String def) {
		Object value = get(path, def);
		return value != null ? value.toString() : def;
	}

	@Override
	public int getInt(String path) {
		// This stub has no defaults section, so a missing value always gives the fallback;
		// Bukkit's one-argument getters first look in the root's defaults.
		return getInt(path, 0);
	}

	@Override
	public int getInt(String path, int def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : def;
	}

	@Override
	public boolean getBoolean(String path) {
		return getBoolean(path, false);
	}

	@Override
	public boolean getBoolean(String path, boolean def) {
		Object value = get(path);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	@Override
	public double getDouble(String path) {
		return getDouble(path, 0.0);
	}

	@Override
	public double getDouble(String path, double def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).doubleValue() : def;
	}

	@Override
	public long getLong(String path) {
		return getLong(path, 0L);
	}

	@Override
	public long getLong(String path, long def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).longValue() : def;
	}

	// The list's strings, numbers, booleans and characters as strings; empty where there is no list.
	@Override
	public List<String> getStringList(String path) {
		List<String> result = new ArrayList<>();
		Object value = get(path);
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
					result.add(String.valueOf(item));
				}
			}
		}
		return result;
	}

	@Override
	public ConfigurationSection getConfigurationSection(String path) {
		Object value = get(path);
		return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
	}

	// Puts a parsed YAML map into this section, nested maps becoming child sections.
	protected void fromMap(Map<?, ?> input) {
		for (Map.Entry<?, ?> entry : input.entrySet()) {
			String key = String.valueOf(entry.getKey());
			if (entry.getValue() instanceof Map) {
				MemorySection child = new MemorySection(this, key);
				child.fromMap((Map<?, ?>) entry.getValue());
				this.map.put(key, child);
			} else {
				this.map.put(key, entry.getValue());
			}
		}
	}

	// This section as nested maps, for writing out.
	protected Map<String, Object> toMap() {
		Map<String, Object> result = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : this.map.entrySet()) {
			Object value = entry.getValue();
			result.put(entry.getKey(), value instanceof MemorySection ? ((MemorySection) value).toMap() : value);
		}
		return result;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[path='" + this.path + "']";
	}
}
