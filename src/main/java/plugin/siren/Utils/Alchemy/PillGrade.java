package plugin.siren.Utils.Alchemy;

import javax.annotation.Nullable;

/**
 * The grade a pill is refined at, lowest first. The ordinal is the number of grade steps above
 * {@link #LOW}, which the mastery XP award multiplies by its per-step bonus.
 */
public enum PillGrade {
    LOW("server.cultivation.alchemy.grade.low"),
    MID("server.cultivation.alchemy.grade.mid"),
    HIGH("server.cultivation.alchemy.grade.high"),
    PERFECT("server.cultivation.alchemy.grade.perfect");

    /**
     * A new grade needs a matching translation entry under the same key prefix, and a case in
     * AlchemyConfig.getGradePotency.
     */
    private final String translationKey;

    PillGrade(String translationKey) {
        this.translationKey = translationKey;
    }

    /** The translation key of this grade's label. */
    public String getTranslationKey() {
        return translationKey;
    }

    /**
     * Matching ignores case and surrounding whitespace. Null, blank or unknown names return null,
     * so each caller picks its own fallback.
     */
    @Nullable
    public static PillGrade fromName(@Nullable String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        for (PillGrade grade : values()) {
            if (grade.name().equalsIgnoreCase(name.trim())) {
                return grade;
            }
        }
        return null;
    }
}
