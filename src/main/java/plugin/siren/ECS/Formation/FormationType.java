package plugin.siren.ECS.Formation;

import javax.annotation.Nullable;

/**
 * The three kinds of formation (spirit array). Stored by constant name, so renaming a constant
 * strands every saved formation of that kind.
 */
public enum FormationType {
    /** Raises meditation Qi regen for its controllers inside its radius. */
    QI_GATHERING("server.cultivation.formation.type.qiGathering"),
    /** Lowers outsiders' meditation regen and bars them from placing formations inside it. */
    WARDING("server.cultivation.formation.type.warding"),
    /** Roots and wounds intruders inside its radius on an interval. */
    TRAPPING("server.cultivation.formation.type.trapping");

    private final String translationKey;

    FormationType(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() { return translationKey; }

    /**
     * The constant for a stored or typed name, ignoring case and surrounding blanks;
     * {@code null} for a null or unknown name, so an unreadable record reads as typeless.
     */
    @Nullable
    public static FormationType fromName(@Nullable String name) {
        if (name == null) return null;
        String trimmed = name.trim();
        for (FormationType type : values()) {
            if (type.name().equalsIgnoreCase(trimmed)) return type;
        }
        return null;
    }
}
