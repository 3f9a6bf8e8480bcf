package plugin.siren.ECS.Realms;

import javax.annotation.Nonnull;

/**
 * The four sub-stages of every realm, lowest first. Reaching PEAK is what makes a realm
 * breakthrough possible; the stage after PEAK is EARLY of the next realm. Saved as an ordinal, so
 * constants must never be reordered.
 */
public enum CultivationStage {
    EARLY("server.cultivation.stage.early"),
    MIDDLE("server.cultivation.stage.middle"),
    LATE("server.cultivation.stage.late"),
    PEAK("server.cultivation.stage.peak");

    private static final CultivationStage[] VALUES = values();

    private final String translationKey;

    CultivationStage(String translationKey) {
        this.translationKey = translationKey;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }

    /** The stage at {@code ordinal}, clamped into EARLY..PEAK. */
    @Nonnull
    public static CultivationStage get(int ordinal) {
        return VALUES[Math.max(0, Math.min(ordinal, VALUES.length - 1))];
    }
}
