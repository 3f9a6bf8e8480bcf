package plugin.siren.Utils.Dungeon;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Config.DungeonConfig;

/**
 * Boss HP-fraction phases. Thresholds are read from {@link DungeonConfig}.
 */
public enum DungeonBossPhaseConfig {

    /** Phase 1 — above {@code phase2Threshold}. */
    PHASE_1(1),

    /** Phase 2 — unlocks the hazard. Between {@code phase3Threshold} and {@code phase2Threshold}. */
    PHASE_2(2),

    /** Phase 3 — hazard plus enrage. At or below {@code phase3Threshold}. */
    PHASE_3(3);

    private final int number;

    /**
     * number is 1 to 3 and round-trips through fromNumber.
     */
    DungeonBossPhaseConfig(int number) {
        this.number = number;
    }

    public int getNumber() { return number; }

    /** True when this phase unlocks the arena hazard (PHASE_2 + PHASE_3). */
    public boolean hasHazard() { return this == PHASE_2 || this == PHASE_3; }

    /** True when this phase is enraged (PHASE_3 only). */
    public boolean hasEnrage() { return this == PHASE_3; }

    /** Resolve the active phase for a given boss HP fraction (0.0 dead → 1.0 full). */
    @Nonnull
    public static DungeonBossPhaseConfig forFraction(float hpFraction, @Nonnull DungeonConfig config) {
        // Phase 3 is tested first and both bounds are inclusive. With thresholds 0.6 and 0.3: a
        // fraction of 0.3 gives PHASE_3, 0.45 gives PHASE_2 and 0.61 gives PHASE_1.
        if (hpFraction <= config.getPhase3Threshold()) return PHASE_3;
        if (hpFraction <= config.getPhase2Threshold()) return PHASE_2;
        return PHASE_1;
    }

    /**
     * Resolve a typed phase from its number. Anything other than 2 or 3 falls back to PHASE_1.
     */
    @Nonnull
    public static DungeonBossPhaseConfig fromNumber(int number) {
        return switch (number) {
            case 2 -> PHASE_2;
            case 3 -> PHASE_3;
            default -> PHASE_1;
        };
    }
}
