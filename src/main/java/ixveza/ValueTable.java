/*
 * Maps each setting path to an Object array holding one value per preset index, and answers a
 * lookup for a path and preset, with null when nothing applies.
 */
package ixveza;

import java.util.HashMap;

// The per-preset default values ConfigManager falls back on: for each path, one value per preset index.
public class ValueTable {
	/**
	 * Keys are path strings. Values must be Object arrays indexed by preset, because getValue
	 * casts every entry it finds to Object[].
	 */
	HashMap values = new HashMap();

	// The value of a path under the preset at index, or null when the table has none (also for index -1, no preset).
	public Object getValue(String path, int index) {
		Object[] presets = (Object[]) this.values.get(path);
		if (presets == null || index < 0 || index >= presets.length) {
			return null;
		}
		return presets[index];
	}
}
