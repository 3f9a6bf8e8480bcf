package plugin.siren;

import com.hypixel.hytale.server.console.ConsoleServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The plugin booted once per test run through the console start, in a temporary data dir. Tests
 * run console lines on it; each test joins its own players so they don't meet.
 */
public final class Console {

	private static Path dataDirectory;
	private static ConsoleServer server;

	private Console() {
	}

	public static synchronized ConsoleServer server() {
		if (server == null) {
			try {
				dataDirectory = Files.createTempDirectory("cultivation");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			boot();
		}
		return server;
	}

	public static synchronized Path dataDirectory() {
		server();
		return dataDirectory;
	}

	/** Shuts the plugin down and starts it again on the same data dir. */
	public static synchronized void restart() {
		server().stop();
		boot();
	}

	/** Runs each line and returns everything they printed. */
	public static String run(String... lines) {
		StringBuilder out = new StringBuilder();
		for (String line : lines) {
			out.append(server().run(line));
		}
		return out.toString();
	}

	/** Runs {@code tp X Y Z} as {@code name}, then gives the console back to its current player. */
	public static String tp(String name, double x, double y, double z) {
		String back = server().getCurrentPlayer().getUsername();
		return run("as " + name, "tp " + x + " " + y + " " + z, "as " + back);
	}

	private static void boot() {
		server = new ConsoleServer(dataDirectory);
		if (!server.boot()) {
			throw new IllegalStateException("the plugin did not load");
		}
	}
}
