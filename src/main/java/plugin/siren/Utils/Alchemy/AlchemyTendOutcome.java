package plugin.siren.Utils.Alchemy;

/**
 * The possible classifications for a Fire Watch prompt.
 *
 * <ul>
 *   <li>{@link #SHARP}  — correct slot, pressed inside the sharp band.
 *       Largest gauge correction.</li>
 *   <li>{@link #STEADY} — correct slot, pressed after the sharp band.
 *       Smaller correction than SHARP.</li>
 *   <li>{@link #MISSED} — the prompt went unanswered; scored with the miss
 *       penalty.</li>
 *   <li>{@link #FUMBLE} — wrong slot during a prompt window. Fumble penalty,
 *       gauge displacement further off-target, and a pending singe.</li>
 * </ul>
 *
 * Scores and penalties live in the config, not on the enum.
 */
public enum AlchemyTendOutcome {
  SHARP,
  STEADY,
  /**
   * tryConsume never yields MISSED; it only classifies presses.
   */
  MISSED,
  FUMBLE,
}
