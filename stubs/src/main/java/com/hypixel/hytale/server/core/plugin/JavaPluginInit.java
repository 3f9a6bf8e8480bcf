package com.hypixel.hytale.server.core.plugin;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.nio.file.Path;

/**
 * What the server hands a plugin's constructor: its manifest, its data directory (where
 * {@code withConfig} files live) and optionally the file it was loaded from.
 */
public final class JavaPluginInit {

	private final PluginManifest manifest;
	private final Path dataDirectory;
	private final Path file;

	public JavaPluginInit(PluginManifest manifest, Path dataDirectory, Path file) {
		this.manifest = manifest;
		this.dataDirectory = dataDirectory;
		this.file = file;
	}

	/** Reads manifest.json from the class path; the file is found from the main class. */
	public JavaPluginInit(Path dataDirectory) {
		this(PluginManifest.fromClasspath(JavaPluginInit.class.getClassLoader(), "manifest.json"), dataDirectory, null);
	}

	public PluginManifest getManifest() {
		return manifest;
	}

	public Path getDataDirectory() {
		return dataDirectory;
	}

	/** The plugin's jar or class directory, or null to work it out from the plugin class. */
	public Path getFile() {
		return file;
	}
}
