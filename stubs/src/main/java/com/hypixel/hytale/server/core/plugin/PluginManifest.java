package com.hypixel.hytale.server.core.plugin;

// Stand-in for the game server's plugin manifest (see stubs/README.md).

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.common.plugin.PluginIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a plugin's manifest.json declares: {@code Group}, {@code Name}, {@code Version},
 * {@code Description}, {@code Main} (the plugin class), {@code Dependencies} and
 * {@code OptionalDependencies} (maps of {@code Group:Name} to version range).
 */
public final class PluginManifest {

	private final String group;
	private final String name;
	private final String version;
	private final String description;
	private final String main;
	private final Map<String, String> dependencies;
	private final Map<String, String> optionalDependencies;

	public PluginManifest(String group, String name, String version, String description, String main,
			Map<String, String> dependencies, Map<String, String> optionalDependencies) {
		this.group = group;
		this.name = name;
		this.version = version;
		this.description = description;
		this.main = main;
		this.dependencies = Collections.unmodifiableMap(new LinkedHashMap<>(dependencies));
		this.optionalDependencies = Collections.unmodifiableMap(new LinkedHashMap<>(optionalDependencies));
	}

	public static PluginManifest fromJson(JsonObject json) {
		return new PluginManifest(
				require(json, "Group"), require(json, "Name"), require(json, "Version"),
				json.has("Description") ? json.get("Description").getAsString() : "",
				require(json, "Main"),
				readMap(json.get("Dependencies")), readMap(json.get("OptionalDependencies")));
	}

	public static PluginManifest read(Reader reader) {
		return fromJson(JsonParser.parseReader(reader).getAsJsonObject());
	}

	/** Reads {@code resource} (e.g. {@code manifest.json}) from the class path. */
	public static PluginManifest fromClasspath(ClassLoader loader, String resource) {
		try (InputStream in = loader.getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalStateException("no " + resource + " on the class path");
			}
			return read(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String require(JsonObject json, String key) {
		JsonElement element = json.get(key);
		if (element == null || element.isJsonNull()) {
			throw new IllegalArgumentException("manifest.json has no " + key);
		}
		return element.getAsString();
	}

	private static Map<String, String> readMap(JsonElement element) {
		Map<String, String> map = new LinkedHashMap<>();
		if (element != null && element.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				map.put(entry.getKey(), entry.getValue().getAsString());
			}
		}
		return map;
	}

	public PluginIdentifier getIdentifier() {
		return new PluginIdentifier(group, name);
	}

	public String getGroup() {
		return group;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}

	/** Fully qualified name of the plugin's main class. */
	public String getMain() {
		return main;
	}

	public Map<String, String> getDependencies() {
		return dependencies;
	}

	public Map<String, String> getOptionalDependencies() {
		return optionalDependencies;
	}
}
