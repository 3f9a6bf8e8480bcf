package com.hypixel.hytale.server.core.util;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;

/**
 * A JSON file {@code <directory>/<name>.json} holding one object of a {@link BuilderCodec}.
 * Until the file is loaded (or when it does not exist) the value is the codec's default object;
 * keys missing from the file keep their default. {@link #save()} writes the current value.
 * A file that cannot be read is logged, copied to {@code <name>.json.broken} and replaced by
 * defaults, so the next save does not lose it silently.
 */
public class Config<T> {

	private static final HytaleLogger LOGGER = HytaleLogger.get("Config");
	private static final Gson GSON = new GsonBuilder()
			.setPrettyPrinting()
			.disableHtmlEscaping()
			.serializeSpecialFloatingPointValues()
			.create();

	private final Path path;
	private final String name;
	private final BuilderCodec<T> codec;
	private T value;

	public Config(Path directory, String name, BuilderCodec<T> codec) {
		this.path = directory.resolve(name + ".json");
		this.name = name;
		this.codec = codec;
	}

	public Path getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	/** The current value; the first call loads the file if nothing has loaded it yet. */
	public synchronized T get() {
		if (value == null) {
			loadNow();
		}
		return value;
	}

	/** Reads the file (or takes defaults when it does not exist) and completes with the value. */
	public CompletableFuture<T> load() {
		try {
			return CompletableFuture.completedFuture(loadNow());
		} catch (RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
	}

	private synchronized T loadNow() {
		if (!Files.isRegularFile(path)) {
			value = codec.getDefaultValue();
			return value;
		}
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			JsonElement json = JsonParser.parseReader(reader);
			T decoded = codec.decode(json);
			value = decoded != null ? decoded : codec.getDefaultValue();
		} catch (IOException | JsonParseException | IllegalStateException | CodecException e) {
			Path broken = path.resolveSibling(path.getFileName() + ".broken");
			LOGGER.atSevere().withCause(e).log("Could not read %s; using defaults (the file is kept as %s)", path, broken);
			try {
				Files.copy(path, broken, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException copyFailure) {
				LOGGER.atSevere().withCause(copyFailure).log("Could not keep a copy of %s", path);
			}
			value = codec.getDefaultValue();
		}
		return value;
	}

	/** Writes the current value to the file, creating its directories. */
	public CompletableFuture<Void> save() {
		try {
			String text;
			synchronized (this) {
				text = GSON.toJson(codec.encode(get()));
			}
			Files.createDirectories(path.getParent());
			Path temp = path.resolveSibling(path.getFileName() + ".tmp");
			try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
				writer.write(text);
				writer.write(System.lineSeparator());
			}
			Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
			return CompletableFuture.completedFuture(null);
		} catch (IOException e) {
			LOGGER.atSevere().withCause(e).log("Could not write %s", path);
			return CompletableFuture.failedFuture(new UncheckedIOException(e));
		}
	}
}
