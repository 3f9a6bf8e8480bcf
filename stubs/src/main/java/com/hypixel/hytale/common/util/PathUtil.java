package com.hypixel.hytale.common.util;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Path checks. The server writes only under its trusted roots: its working directory, plus
 * any root the host adds (e.g. the plugin data directory).
 */
public final class PathUtil {

	private static final List<Path> EXTRA_ROOTS = new CopyOnWriteArrayList<>();

	private PathUtil() {
	}

	public static void addTrustedRoot(Path root) {
		EXTRA_ROOTS.add(root.toAbsolutePath().normalize());
	}

	/** True when {@code path}, resolved and normalized, lies inside a trusted root. */
	public static boolean isInTrustedRoot(Path path) {
		Path normalized = path.toAbsolutePath().normalize();
		if (normalized.startsWith(Path.of("").toAbsolutePath().normalize())) {
			return true;
		}
		for (Path root : EXTRA_ROOTS) {
			if (normalized.startsWith(root)) {
				return true;
			}
		}
		return false;
	}
}
