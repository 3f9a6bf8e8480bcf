package com.hypixel.hytale.codec;

// Stand-in for the game server's codec failure (see stubs/README.md).

/**
 * Thrown when JSON cannot be decoded. The message names the path of keys down to the bad value,
 * e.g. {@code Sects[2].Name: expected a string but found {}}.
 */
public class CodecException extends RuntimeException {

	private final String path;
	private final String problem;

	public CodecException(String problem) {
		this(null, problem, null);
	}

	public CodecException(String problem, Throwable cause) {
		this(null, problem, cause);
	}

	private CodecException(String path, String problem, Throwable cause) {
		super(path == null ? problem : path + ": " + problem, cause);
		this.path = path;
		this.problem = problem;
	}

	/** Wraps a failure found below {@code key} (a field name or {@code [index]}). */
	public static CodecException at(String key, RuntimeException failure) {
		if (failure instanceof CodecException inner) {
			String path = inner.path == null ? key
					: inner.path.startsWith("[") ? key + inner.path : key + "." + inner.path;
			return new CodecException(path, inner.problem, inner.getCause());
		}
		return new CodecException(key, String.valueOf(failure), failure);
	}
}
