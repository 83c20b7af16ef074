// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

// The contents of a plug-in's plugin.yml: name, version and main are required.
public final class PluginDescriptionFile {
	private String name;
	private String version;
	private String main;
	private String description;
	private List<String> authors = new ArrayList<>();
	private List<String> depend = new ArrayList<>();
	private List<String> softDepend = new ArrayList<>();

	public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
		this(new InputStreamReader(stream, StandardCharsets.UTF_8));
	}

	public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
		Object input;
		try {
			input = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
		} catch (YAMLException e) {
			throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
		}
		if (!(input instanceof Map)) {
			throw new InvalidDescriptionException("plugin.yml is not a map");
		}
		Map<?, ?> map = (Map<?, ?>) input;
		this.name = required(map, "name");
		if (!this.name.matches("[A-Za-z0-9 _.-]+")) {
			throw new InvalidDescriptionException("name '" + this.name + "' contains invalid characters.");
		}
		this.name = this.name.replace(' ', '_');
		this.version = required(map, "version");
		this.main = required(map, "main");
		if (this.main.startsWith("org.bukkit.")) {
			throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
		}
		this.description = map.get("description") == null ? null : map.get("description").toString();
		if (map.get("author") != null) {
			this.authors.add(map.get("author").toString());
		}
		this.authors.addAll(list(map, "authors"));
		this.depend = list(map, "depend");
		// Other keys, such as commands, permissions, api-version, load and loadbefore, are ignored
		// in this stub, while Bukkit reads and checks them.
		this.softDepend = list(map, "softdepend");
	}

	public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
		this.name = pluginName.replace(' ', '_');
		this.version = pluginVersion;
		this.main = mainClass;
	}

	private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
		Object value = map.get(key);
		if (value == null) {
			throw new InvalidDescriptionException(key + " is not defined");
		}
		return value.toString();
	}

	private static List<String> list(Map<?, ?> map, String key) throws InvalidDescriptionException {
		Object value = map.get(key);
		List<String> result = new ArrayList<>();
		if (value == null) {
			return result;
		}
		if (!(value instanceof List)) {
			throw new InvalidDescriptionException(key + " is of wrong type");
		}
		for (Object item : (List<?>) value) {
			// Keeps spaces in depend and softdepend names; Bukkit turns them into underscores, as
			// it does for the plug-in's own name.
			result.add(String.valueOf(item));
		}
		return result;
	}

	public String getName() {
		return this.name;
	}

	public String getVersion() {
		return this.version;
	}

	public String getMain() {
		return this.main;
	}

	public String getDescription() {
		return this.description;
	}

	public List<String> getAuthors() {
		return Collections.unmodifiableList(this.authors);
	}

	public List<String> getDepend() {
		return Collections.unmodifiableList(this.depend);
	}

	public List<String> getSoftDepend() {
		return Collections.unmodifiableList(this.softDepend);
	}

	// "name vversion", as the server shows it.
	public String getFullName() {
		return this.name + " v" + this.version;
	}
}
