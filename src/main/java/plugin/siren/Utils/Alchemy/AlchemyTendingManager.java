package plugin.siren.Utils.Alchemy;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.AlchemyConfig;

/**
 * Server-side state and math for Fire Watch tending.
 *
 * <ul>
 *   <li><b>Mastery-tier config getters</b> — read the {@code tend*} knobs on
 *       {@link AlchemyConfig} and interpolate them on the mastery ladder
 *       fraction.</li>
 *   <li><b>Open-window registry</b> ({@link #publish}, {@link #unpublish},
 *       {@link #currentWindow}) — the per-player open prompt window that
 *       {@link AlchemyTendInput#tryConsume} reads to classify a slot-swap.</li>
 *   <li><b>Scoring</b> ({@link #scorePrompt}, {@link #computeTendDelta}) —
 *       per-prompt scores and the grade-time tend delta.</li>
 * </ul>
 */
public final class AlchemyTendingManager {

  private AlchemyTendingManager() {
  }

  // ─── Mastery-tier config getters ──────────────────────────────────────────
  // Each getter linearly interpolates the named config knob on the ladder
  // fraction.

  /** @return {@code true} when tending is enabled in current config. */
  public static boolean isEnabled() {
    return Cultivation.getAlchemyConfig().get().isTendingEnabled();
  }

  private static float lerp(float a, float b, float t) {
    // t is not clamped, so fractions outside [0, 1] extrapolate. Example: lerp(8, 4, 0.25) is 7.
    return a + (b - a) * t;
  }

  /** Prompt window length in seconds, interpolated from the ladder. */
  public static int computeWindowSeconds(float ladderFraction) {
    AlchemyConfig c = Cultivation.getAlchemyConfig().get();
    // Example: novice 6, master 3 and fraction 0.5 give 4.5, which rounds to 5.
    return Math.round(lerp(
        c.getTendWindowSecondsNovice(),
        c.getTendWindowSecondsMaster(),
        ladderFraction));
  }

  /** Sharp band as a fraction of the whole window. */
  public static float computeSharpFraction(float ladderFraction) {
    AlchemyConfig c = Cultivation.getAlchemyConfig().get();
    return lerp(
        c.getTendSharpFractionNovice(),
        c.getTendSharpFractionMaster(),
        ladderFraction);
  }

  /** True (cue shown vaguely) below the reading-mastery threshold. */
  public static boolean computeCueVague(float ladderFraction) {
    // The comparison is strict, so a player exactly at the threshold sees the clear cue.
    return ladderFraction < Cultivation.getAlchemyConfig().get().getTendReadingMasteryThreshold();
  }

  /** {@code MISSED} penalty multiplier; 1.0 at fraction 0 → configured value at full mastery. */
  public static float computeMissScale(float ladderFraction) {
    // Example: a configured 0.5 at fraction 0.5 gives 0.75.
    return lerp(
        1.0f,
        Cultivation.getAlchemyConfig().get().getTendMissPenaltyAtMaxMastery(),
        ladderFraction);
  }

  /** {@code FUMBLE} penalty multiplier; 1.0 at fraction 0 → configured value at full mastery. */
  public static float computeFumbleScale(float ladderFraction) {
    return lerp(
        1.0f,
        Cultivation.getAlchemyConfig().get().getTendFumblePenaltyAtMaxMastery(),
        ladderFraction);
  }

  // ─── Grade-time tend math ────────────────────────────────────────────────

  /**
   * Per-prompt score: the configured score for SHARP / STEADY, the negated,
   * scaled penalty for MISSED / FUMBLE.
   */
  public static float scorePrompt(@Nonnull AlchemyTendOutcome outcome,
                                  float missScale,
                                  float fumbleScale) {
    AlchemyConfig c = Cultivation.getAlchemyConfig().get();
    // This switch has no default, so adding an outcome constant will not compile until a case is
    // added here.
    return switch (outcome) {
      case SHARP  -> c.getTendScoreSharp();
      case STEADY -> c.getTendScoreSteady();
      // Penalties are configured as magnitudes and negated here. Example: penalty 0.5 and scale
      // 0.8 give -0.4.
      case MISSED -> -c.getTendMissPenalty() * missScale;
      case FUMBLE -> -c.getTendFumblePenalty() * fumbleScale;
    };
  }

  /**
   * Grade-time tend delta. The average prompt score is clamped to
   * {@code [-0.8, 1.0]}; positive values scale the configured bonus maximum,
   * negative values scale the configured penalty maximum (full at -0.8).
   *
   * @param sumOfPromptScores sum of {@link #scorePrompt} over the prompts.
   * @param promptCount       number of prompts (the denominator).
   */
  public static float computeTendDelta(float sumOfPromptScores, int promptCount) {
    // Zero or negative counts return no delta instead of dividing by zero.
    if (promptCount <= 0) {
      return 0f;
    }
    float tendRatio = sumOfPromptScores / promptCount;
    // Example: a sum of -3 over 2 prompts gives -1.5, clamped to -0.8, which yields the full
    // penalty maximum. A ratio of -0.4 gives half of it.
    tendRatio = Math.max(-0.8f, Math.min(1.0f, tendRatio));
    AlchemyConfig c = Cultivation.getAlchemyConfig().get();
    // Example: a ratio of 0.6 gives 0.6 times the bonus maximum.
    return tendRatio >= 0f
        ? tendRatio * c.getGradeTendBonusMax()
        : tendRatio / 0.8f * c.getGradeTendPenaltyMax();
  }

  // ─── Per-player open-window registry (consumed by AlchemyTendInput) ──────
  //
  // Keyed by player UUID; holds only the currently-open window.

  /** One open prompt window for a single player. */
  public record Window(@Nonnull AlchemyTendAction action,
                       @Nonnull AlchemyTendGauge gauge,
                       long opensAtMillis,
                       long closesAtMillis) {
  }

  private static final ConcurrentHashMap<UUID, Window> OPEN_WINDOWS
      = new ConcurrentHashMap<>();

  /**
   * Latest close time of any window ever published. Lets callers
   * short-circuit with a single volatile read when no window can be open.
   */
  private static volatile long latestWindowCloseMillis = 0L;

  /** Publish an open window for {@code uuid}. Overwrites any earlier publish. */
  public static void publish(@Nonnull UUID uuid, @Nonnull Window window) {
    OPEN_WINDOWS.put(uuid, window);
    synchronized (AlchemyTendingManager.class) {
      if (window.closesAtMillis() > latestWindowCloseMillis) {
        latestWindowCloseMillis = window.closesAtMillis();
      }
    }
  }

  /** Clear the open window for {@code uuid}. */
  public static void unpublish(@Nonnull UUID uuid) {
    OPEN_WINDOWS.remove(uuid);
  }

  /** Erase the window state for {@code uuid}. */
  public static void clear(@Nonnull UUID uuid) {
    unpublish(uuid);
  }

  /** @return the open window for {@code uuid}, or {@code null}. */
  @Nullable
  public static Window currentWindow(@Nonnull UUID uuid) {
    return OPEN_WINDOWS.get(uuid);
  }

  /**
   * @return {@code true} if some window could still be open, based on the
   *     cached latest close time.
   */
  public static boolean mayBeOpen() {
    // Inclusive, matching tryConsume, which only rejects presses strictly after the close time.
    return System.currentTimeMillis() <= latestWindowCloseMillis;
  }
}
