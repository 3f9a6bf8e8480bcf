package com.hypixel.hytale.logger;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.io.PrintStream;
import java.util.IllegalFormatException;
import java.util.logging.Level;

/**
 * A named logger printing to standard output as {@code [Name] LEVEL message}. Messages logged
 * with arguments are formatted with {@link String#format}; a message without arguments is
 * printed as written. Levels below the threshold (INFO unless set) are dropped.
 */
public class HytaleLogger {

	private static volatile Level threshold = Level.INFO;
	private static volatile PrintStream out = System.out;

	private final String name;

	protected HytaleLogger(String name) {
		this.name = name;
	}

	/** A logger named after the class whose static initializer or method calls this. */
	public static HytaleLogger forEnclosingClass() {
		Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		return new HytaleLogger(caller.getSimpleName());
	}

	public static HytaleLogger get(String name) {
		return new HytaleLogger(name);
	}

	/** Lowest level that is printed, for every logger. */
	public static void setLevel(Level level) {
		threshold = level;
	}

	/** Where every logger prints (standard output unless the host redirects it). */
	public static void setOutput(PrintStream stream) {
		out = stream;
	}

	public String getName() {
		return name;
	}

	public Api at(Level level) {
		return new Api(this, level);
	}

	public Api atSevere() {
		return at(Level.SEVERE);
	}

	public Api atWarning() {
		return at(Level.WARNING);
	}

	public Api atInfo() {
		return at(Level.INFO);
	}

	public Api atConfig() {
		return at(Level.CONFIG);
	}

	public Api atFine() {
		return at(Level.FINE);
	}

	public Api atFinest() {
		return at(Level.FINEST);
	}

	void print(Level level, String message, Throwable cause) {
		if (level.intValue() < threshold.intValue()) {
			return;
		}
		PrintStream stream = out;
		synchronized (stream) {
			stream.println("[" + name + "] " + level.getName() + " " + message);
			for (Throwable t = cause; t != null; t = t.getCause() == t ? null : t.getCause()) {
				stream.println("    " + (t == cause ? "cause: " : "caused by: ") + t);
				StackTraceElement[] trace = t.getStackTrace();
				if (trace.length > 0) {
					stream.println("        at " + trace[0]);
				}
			}
		}
	}

	/** One log statement being built: a level, an optional cause, then {@link #log}. */
	public static class Api {
		private final HytaleLogger logger;
		private final Level level;
		private Throwable cause;

		Api(HytaleLogger logger, Level level) {
			this.logger = logger;
			this.level = level;
		}

		public Api withCause(Throwable cause) {
			this.cause = cause;
			return this;
		}

		public boolean isEnabled() {
			return level.intValue() >= threshold.intValue();
		}

		public void log(String message) {
			logger.print(level, String.valueOf(message), cause);
		}

		public void log(String format, Object... args) {
			if (args == null || args.length == 0) {
				log(format);
				return;
			}
			String message;
			try {
				message = String.format(format, args);
			} catch (IllegalFormatException e) {
				StringBuilder sb = new StringBuilder(String.valueOf(format));
				for (Object arg : args) {
					sb.append(" | ").append(arg);
				}
				message = sb.toString();
			}
			logger.print(level, message, cause);
		}
	}
}
