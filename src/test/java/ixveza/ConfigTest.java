/*
 * Checks that a setting absent from the loaded files reads as the default the caller passes, and
 * that after a restart on the same data folder a value written into the loaded file is picked up
 * by reloadConfigs.
 */
package ixveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class ConfigTest extends ServerTestBase {

	// The setting keys are hidden strings: a check reads each setting's coded default.
	@Test
	void hiddenKeysReadTheirCodedDefaults() {
		ConfigManager config = PluginMain.configManager;
		// A null key is never found, so each getter returns the default passed in. With no
		// default, getBoolean gives false.
		assertTrue(config.getBoolean(null, true));
		assertFalse(config.getBoolean(null));
		assertEquals(2.5, config.getDouble(null, 2.5));
		assertEquals(2.5, config.getDouble(null, 2.5, true));
		// Here the boolean is not a default, so the absent key reads 0.0.
		assertEquals(0.0, config.getDouble(null, true));
		assertEquals(7, config.getInt(null, 7));
		assertEquals(9L, config.getLong(null, 9L));
		assertEquals("d", config.getString(null, "d"));
		assertFalse(config.hasValue(null));
		Module flight = Module.getModule(CheatType.Flight);
		assertTrue(flight.isConfigEnabled());
		assertEquals(4.0, flight.getConfigDouble(null, 4.0));
	}

	@Test
	void startsAgainOnItsExistingDataFolderAndReloadsWhatItLoaded() throws Exception {
		File dataFolder = PluginMain.instance.getDataFolder();
		assertTrue(dataFolder.isDirectory());
		this.server.stop();
		// Starting again on this.folder reuses the data folder the first start created.
		this.server = StandInServer.start(null, this.folder, true);
		assertTrue(this.server.plugin().isEnabled());

		// the file the settings were loaded from (its name is hidden) now holds a setting
		Field field = ConfigManager.class.getDeclaredField("mainConfigFile");
		field.setAccessible(true);
		File loaded = (File) field.get(null);
		assertEquals(dataFolder, loaded.getParentFile());
		// The key is not in the file yet, so the default 1.0 comes back.
		assertEquals(1.0, PluginMain.configManager.getDouble("limits.speed", 1.0));
		Files.writeString(loaded.toPath(), "limits:\n  speed: 3.5\n");
		assertTrue(PluginMain.configManager.reloadConfigs());
		assertEquals(3.5, PluginMain.configManager.getDouble("limits.speed", 1.0));
		// The same 3.5 read through getInt gives 3.
		assertEquals(3, PluginMain.configManager.getInt("limits.speed", 0));
		assertTrue(PluginMain.configManager.hasValue("limits.speed"));
	}
}
