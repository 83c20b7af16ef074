/*
 * Loads a Bukkit plugin's main and data YAML configurations from its data folder and answers typed
 * lookups, checking the main configuration first and then falling back to the data configuration.
 * A static block fills a string table with resource and file names. The constructor resolves the
 * data folder, builds the two File handles and calls loadAll, which loads the main file, then the
 * data file, then asks PluginMain.instance.saveDefault for missing companion files. The
 * configurations and the scramble key are static, so all instances share them, and a null scramble
 * key selects the branches that read and write real files.
 */
package ixveza;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
	/**
	 * Static and replaced wholesale by loadConfig, so every instance and every getter sees the
	 * most recently loaded main configuration.
	 */
	public static YamlConfiguration mainConfig;
	public static YamlConfiguration dataConfig;
	private static File mainConfigFile;
	private static File dataConfigFile;
	public static boolean initialized;
	public static InputStream defaultsStream, dataStream;
	/**
	 * Table that getValue consults with an index read from the main configuration when a path is
	 * missing and dataOnly is set.
	 */
	public ixveza.ValueTable defaults;
	/**
	 * Each character names one pair of companion files that migrateFiles builds as prefix +
	 * character + suffix.
	 */
	char[] keyChars;
	/**
	 * When true, loadConfig asks saveDefault to write a default and then loads, even if the file
	 * already exists.
	 */
	boolean useDefaults;
	static File dataFolder;
	private static String scrambleKey;
	private static final String[] strings;

	// The string table is kept in two XOR-scrambled blocks of length-prefixed chunks.
	static {
		final String[] decoded = new String[19];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 26;
		int index = -1;
		// Starts with a null key, which every method treats as the normal file-reading mode.
		setScrambleKey(null);
		int xorKey = 115;
		boolean secondBlock = false;
		while (dataLength > 0) {
			index++;
			// Each chunk is read from the position after its length character, which is why index
			// starts at -1.
			final char[] chars = data.substring(index, index + chunkLength).toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
				case 0:
					mask = 79;
					break;
				case 1:
					mask = 54;
					break;
				case 2:
					mask = 78;
					break;
				case 3:
					mask = 8;
					break;
				case 4:
					mask = 50;
					break;
				case 5:
					mask = 60;
					break;
				default:
					mask = 23;
					break;
				}
				// Every character is XORed with the block key combined with a mask chosen by its
				// position modulo 7.
				chars[pos] = (char) (chars[pos] ^ (xorKey ^ mask));
				pos++;
			} while (pos < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((index += chunkLength) < dataLength) {
				// The character just past a chunk gives the next chunk's length, so the block is a
				// run of length-prefixed chunks.
				chunkLength = data.charAt(index);
				continue;
			}
			if (secondBlock) {
				break;
			}
			// After the first block is exhausted, the same loop decodes a second block with its
			// own starting length and key, then stops.
			secondBlock = true;
			data = "";
			dataLength = data.length();
			chunkLength = 12;
			index = -1;
			xorKey = 118;
		}
		strings = decoded;
		initialized = true;
	}

	public static void main(String[] args) {
		// The two resource streams are only stored in static fields here; nothing in this class
		// reads them.
		defaultsStream = PluginMain.class.getResourceAsStream(strings[14]);
		dataStream = PluginMain.class.getResourceAsStream(strings[8]);
		new ConfigManager();
	}

	private static void copyStream(InputStream in, File file) throws IOException {
		// The output file is opened before the try, so the finally block can close it along with
		// the input stream.
		final FileOutputStream out = new FileOutputStream(file);

		try {
			final byte[] buf = new byte[1024];
			int len;
			// Copies 1024 bytes at a time until read reports end of stream with -1. Copy errors
			// are printed rather than rethrown, but errors from the close calls still propagate to
			// the caller.
			while ((len = in.read(buf)) != -1)
				out.write(buf, 0, len);
		} catch (final Exception e) {
			System.out.println(strings[5]);
			e.printStackTrace();
		} finally {
			if (in != null)
				in.close();
			out.close();
		}
	}

	public ConfigManager() {
		// A null table entry yields an empty array, so migrateFiles then checks no companion
		// files.
		keyChars = (strings[0] != null ? strings[0] : "").toCharArray();
		useDefaults = false;
		try {
			// A failed lookup is only printed, so dataFolder keeps whatever value it held before
			// and the File handles below are built against it.
			dataFolder = Bukkit.getServer().getPluginManager().getPlugin(PluginMain.plugin.getDescription().getName()).getDataFolder();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		mainConfigFile = new File(dataFolder, "" + strings[11]);
		dataConfigFile = new File(dataFolder, "" + strings[13]);
		defaults = new ixveza.ValueTable();
		// The lookup above has to come first, because loadAll and everything it calls resolve
		// files against dataFolder.
		loadAll();
        if(PluginMain.getSy() == null){
            // Sets a non-null key, so calls made after construction take the key != null branches
            // instead of the file-based ones.
            setScrambleKey("");
        }
	}

	public void loadAll() {
		// The main file is loaded first, then the data file, and only then are the companion files
		// created.
		saveMainConfig();
		saveDataConfig();
		migrateFiles();
	}

	public void migrateFiles() {
		String key = getScrambleKey();
		try {
			// Ensures the single base file before the per-character pairs.
			ensureFile(new File(dataFolder, "" + strings[2]), strings[3]);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		for (int i = 0;; i++) {
			// with a scramble key set, the first entry is tried without a bounds check
			if (i >= this.keyChars.length && (key == null || i != 0)) {
				if (key == null) {
					return;
				}
				continue;
			}
			try {
				final char c = this.keyChars[i];
				final String confFile = strings[7] + c + strings[4];
				final String dataFile = strings[10] + c + strings[18];
				// With a null key, the loop returns at the first file that cannot be provided. For
				// keyChars "ab" it checks the pair built with 'a', then the pair built with 'b',
				// and returns once i reaches 2.
				boolean result = ensureFile(new File(dataFolder, confFile), confFile);
				if (key == null) {
					if (!result) {
						return;
					}
					result = ensureFile(new File(dataFolder, dataFile), dataFile);
					if (!result) {
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void saveMainConfig() {
		// Despite its name, this method loads the main file from disk through loadConfig; isData
		// is false, so the result goes to mainConfig.
		loadConfig(mainConfigFile, mainConfig, strings[12], false);
	}

	public void saveDataConfig() {
		// Also loads rather than saves; isData is true, so the result goes to dataConfig.
		loadConfig(dataConfigFile, dataConfig, strings[9], true);
	}

	public boolean ensureFile(File f, String loc) {
		String key = ConfigManager.getScrambleKey();
		boolean exists = f.exists();
		if (key != null) {
		} else {
			// With a null key, an existing file counts as present, and nothing is written.
			if (exists) {
				return true;
			}
			dataFolder.mkdirs();
		}
		if (strings[6] != null) new File(dataFolder, strings[6]).mkdirs();
		// Returns saveDefault's result, which migrateFiles treats as whether the file is now
		// available.
		return PluginMain.instance.saveDefault(loc);
	}

	public void loadConfig(File f, YamlConfiguration current, String loc, boolean isData) {
		YamlConfiguration config = current;
		String key = ConfigManager.getScrambleKey();
		boolean exists = f.exists();
		// Parses the existing file only when no defaults are forced. A parse failure is printed,
		// and the fresh, possibly partially filled YamlConfiguration is still stored.
		if (key == null && exists && !useDefaults) {
			config = new YamlConfiguration();
			try {
				config.load(f);
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			} catch (final InvalidConfigurationException e) {
				e.printStackTrace();
			}
		} else {
			try {
				if (key == null) {
					dataFolder.mkdirs();
					// Asks for the bundled default to be written first, so that the load below has
					// a file to read.
					PluginMain.instance.saveDefault(loc);
				}
				config = new YamlConfiguration();
				config.load(f);
			} catch (Exception e) {
				System.out.println(strings[16]);
				e.printStackTrace();
			}
		}
		// With a null key, data results go only to dataConfig. Otherwise they fall through and
		// also overwrite mainConfig.
		if (isData) {
			dataConfig = config;
			if (key == null) {
				return;
			}
		}
		mainConfig = config;
	}

	public boolean reloadConfigs() {
		try {
			// Reloads both configurations in place; if the main file fails, the data file is not
			// reloaded and the method returns false.
			mainConfig.load(mainConfigFile);
			dataConfig.load(dataConfigFile);
			return true;
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final InvalidConfigurationException e) {
			e.printStackTrace();
		}
		return false;
	}

	// Reads a path from the main config; with dataOnly set, falls back to the defaults table.
	public Object getValue(String path, boolean dataOnly) {
		String key = getScrambleKey();
		boolean calc = mainConfig.contains(path);
		if (key != null) {
		} else {
			// A value present in the main configuration always wins, so the defaults table is
			// consulted only for absent paths.
			if (calc) {
				return mainConfig.get(path);
			}
			calc = dataOnly && path != null;
			if (!calc) {
				return null;
			}
		}
		int lastRef = path.lastIndexOf("");
		final String[] pathSplit = new String[]{path.substring(0, lastRef), path.substring(lastRef)};
		// A sibling key built from pathSplit[0] holds the index into the defaults table. The first
		// suffix is tried, then the second.
		String dataF = (pathSplit[0]) + strings[17];
		boolean dataChose = mainConfig.contains(dataF);
		if (key != null) {
			return mainConfig;
		}
		if (!dataChose) {
			dataF = (pathSplit[0]) + strings[15];
		}
		calc = mainConfig.contains(dataF);
		if (!calc) {
			return null;
		}
		lastRef = mainConfig.getInt(dataF);
		// When this boolean flag in the main configuration is true, the stored index is replaced
		// with -1 before the defaults lookup.
		if (mainConfig.getBoolean(strings[1], false)) {
			lastRef = -1;
		}
		return defaults.getValue(path, lastRef);
	}

	public boolean getBoolean(String path) {
		String key = getScrambleKey();
		final Object mainConfigV = getValue(path, false);
		if (key != null) {
		} else {
			if (mainConfigV == null) {
				// Falls back to the data configuration only when the main lookup finds nothing. A
				// non-Boolean main value fails the cast below.
				return dataConfig.getBoolean(path);
			}
		}
		return (boolean) mainConfigV;
	}

	public boolean getBoolean(String path, boolean defaultV) {
		final Object mainConfigV = getValue(path, false);
		String key = ConfigManager.getScrambleKey();
		if (key != null) {
		} else {
			if (mainConfigV == null) {
				return dataConfig.getBoolean(path, defaultV);
			}
		}
		return (boolean) mainConfigV;
	}

	public String getString(String path) {
		return getString(path, false);
	}

	public String getString(String path, String defaultV) {
		return getString(path, defaultV, false);
	}

	/**
	 * Reads only the data configuration, skipping the main one and the defaults table.
	 */
	public Object getRaw(String path) {
		return dataConfig.get(path);
	}

	public double getDouble(String path) {
		return getDouble(path, false);
	}

	public double getDouble(String path, double defaultV) {
		return getDouble(path, defaultV, false);
	}

	public int getInt(String path) {
		return getInt(path, false);
	}

	public int getInt(String path, int defaultV) {
		return getInt(path, defaultV, false);
	}

	public long getLong(String path) {
		return getLong(path, false);
	}

	public long getLong(String path, long defaultV) {
		return getLong(path, defaultV, false);
	}

	/**
	 * Checks only the main configuration through getValue (dataOnly false), then falls back to the
	 * data configuration.
	 */
	public boolean hasValue(String path) {
		final Object value = getValue(path, false);
		if (value != null) {
			return true;
		}
		return dataConfig.contains(path);
	}

	public String getString(String path, boolean dataOnly) {
		final Object mainConfigV = getValue(path, dataOnly);
		String key = ConfigManager.getScrambleKey();
		if (key != null) {
		} else {
			if (mainConfigV == null) {
				return dataConfig.getString(path);
			}
		}
		return (String) mainConfigV;
	}

	public String getString(String path, String defaultV, boolean dataOnly) {
		final Object mainConfigV = getValue(path, dataOnly);
		String key = ConfigManager.getScrambleKey();
		if (key != null) {
		} else {
			if (mainConfigV == null) {
				return dataConfig.getString(path, defaultV);
			}
		}
		return (String) mainConfigV;
	}

	public double getDouble(String path, boolean dataOnly) {
		final Object mainConfigV = getValue(path, dataOnly);
		String key = getScrambleKey();
		if (key != null) {
		} else {
			if (mainConfigV == null) {
				return dataConfig.getDouble(path);
			}
		}
		key = getScrambleKey();
		if (key != null) {
		} else {
			// YAML whole numbers arrive as Integer, so a main value of 5 is widened to 5.0 instead
			// of failing the cast to Double.
			if (mainConfigV instanceof Integer) {
				return (double) ((int) mainConfigV);
			}
		}
		return (double) mainConfigV;
	}

	public double getDouble(String path, double defaultV, boolean dataOnly) {
		final Object mainConfigV = getValue(path, dataOnly);
		String key = ConfigManager.getScrambleKey();
		if (key != null) {
		} else {
			if (mainConfigV == null) {
				return dataConfig.getDouble(path, defaultV);
			}
		}
		key = getScrambleKey();
		if (key != null) {
		} else {
			if (mainConfigV instanceof Integer) {
				return (double) ((int) mainConfigV);
			}
		}
		return (double) mainConfigV;
	}

	public int getInt(String path, boolean dataOnly) {
		final Object mainConfigV = getValue(path, dataOnly);
		String key = ConfigManager.getScrambleKey();
		if (key != null) {
		} else {
			if (mainConfigV == null) {
				return dataConfig.getInt(path);
			}
		}
		boolean isD;
		isD = mainConfigV instanceof Double;
		if (key != null) {
			return isD ? 1 : 0;
		} else {
			if (isD) {
				// A Double is truncated toward zero: 2.9 becomes 2 and -2.9 becomes -2.
				return (int) ((double) mainConfigV);
			}
		}
		return (int) mainConfigV;
	}

	public int getInt(String path, int defaultV, boolean dataOnly) {
		final Object mainConfigV = getValue(path, dataOnly);
		String key = ConfigManager.getScrambleKey();
		if (key != null) {
		} else {
			if (mainConfigV == null) {
				return dataConfig.getInt(path, defaultV);
			}
		}
		boolean isD;
		isD = mainConfigV instanceof Double;
		if (key != null) {
			return isD ? 1 : 0;
		} else {
			if (isD) {
				return (int) ((double) mainConfigV);
			}
		}
		return (int) mainConfigV;
	}

	public long getLong(String path, boolean dataOnly) {
		final Object mainConfigV = getValue(path, dataOnly);
		String key = ConfigManager.getScrambleKey();
		if (key != null) {
		} else {
			if (mainConfigV == null) {
				return dataConfig.getLong(path);
			}
		}
		key = getScrambleKey();
		if (key != null) {
		} else {
			if (mainConfigV instanceof Double) {
				// A Double is truncated toward zero, so 7.8 becomes 7.
				return (long) ((double) mainConfigV);
			}
		}
		return (long) mainConfigV;
	}

	public long getLong(String path, long defaultV, boolean dataOnly) {
		final Object mainConfigV = getValue(path, dataOnly);
		String key = ConfigManager.getScrambleKey();
		if (key != null) {
		} else {
			if (mainConfigV == null) {
				return dataConfig.getLong(path, defaultV);
			}
		}
		key = getScrambleKey();
		if (key != null) {
		} else {
			if (mainConfigV instanceof Double) {
				return (long) ((double) mainConfigV);
			}
		}
		return (long) mainConfigV;
	}

	/**
	 * Static and shared by all instances; a null key selects the file-reading branches throughout.
	 */
	public static void setScrambleKey(String scrambleKey) {
		ConfigManager.scrambleKey = scrambleKey;
	}

	public static String getScrambleKey() {
		return scrambleKey;
	}
}
