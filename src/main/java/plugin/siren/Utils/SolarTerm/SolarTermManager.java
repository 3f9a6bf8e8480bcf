package plugin.siren.Utils.SolarTerm;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.SolarTermConfig;

/**
 * Pure time bookkeeping, no per-player state. {@link #current()} answers from
 * the clock by cycling through {@link #TERMS}, so every player sees the same
 * term at the same time.
 */
public final class SolarTermManager {

	private SolarTermManager() {}

	private static final SolarTerm[] TERMS = SolarTerm.values();
	/**
	 * Terms are counted from the Unix epoch, so every server with the same length setting shows
	 * the same term, across restarts too.
	 */
	private static final long EPOCH_ANCHOR_MILLIS = 0L;

	public static boolean isEnabled() {
		return Cultivation.getSolarTermConfig().get().isSolarTermEnabled();
	}

	private static long termLengthMillis() {
		// Converts hours to millis at 3.6e6 ms per hour, e.g. 2.5 hours gives 9,000,000 ms. The
		// result must be at least 1 ms, since a zero length makes floorDiv and floorMod below
		// throw ArithmeticException.
		return (long) (Cultivation.getSolarTermConfig().get().getSolarTermLengthHours() * 3.6e6);
	}

	/**
	 * The solar term currently in force. Always available, even when the
	 * system is disabled.
	 */
	@Nonnull
	public static SolarTerm current() {
		final long termLength = termLengthMillis();
		final long elapsed = System.currentTimeMillis() - EPOCH_ANCHOR_MILLIS;
		// Example with 5 terms and a 1-hour length: 7.5 hours elapsed floors to 7 terms, and 7 % 5
		// = 2 selects EARTH_REPOSE.
		int termIndex = (int) (Math.floorDiv(elapsed, termLength) % TERMS.length);
		// A negative elapsed gives a negative floorDiv and remainder, and this wraps it back into
		// 0..TERMS.length-1.
		if (termIndex < 0) termIndex += TERMS.length;
		return TERMS[termIndex];
	}

	/** The Dao element of a specific term. */
	@Nonnull
	public static DaoElement elementOf(@Nonnull SolarTerm term) {
		return term.getElement();
	}

	/** Convenience: the Dao element of the term currently in force. */
	@Nonnull
	public static DaoElement elementOf() {
		return current().getElement();
	}

	/**
	 * How far through the current term we are, as a 0.0-1.0 fraction of the
	 * way from one boundary to the next.
	 */
	public static double fractionThroughTerm() {
		final long termLength = termLengthMillis();
		final long elapsed = System.currentTimeMillis() - EPOCH_ANCHOR_MILLIS;
		// floorMod keeps the position in [0, termLength), so the result is in [0.0, 1.0) and never
		// reaches 1.0.
		final long positionInTerm = Math.floorMod(elapsed, termLength);
		return (double) positionInTerm / (double) termLength;
	}
}
