// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.metadata;

// Marker here: the plug-in stores no metadata on entities.
public interface Metadatable {
}
