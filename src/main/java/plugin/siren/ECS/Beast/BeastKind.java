/*
 * Enumerates four beast roles, each carrying the translation key for its display text, and
 * resolves a role from a free-text name.
 */
package plugin.siren.ECS.Beast;

import javax.annotation.Nullable;

/**
 * The roles a bound beast can occupy.
 */
public enum BeastKind {
    GUARDIAN("server.cultivation.beast.kind.guardian"),
    GATHERER("server.cultivation.beast.kind.gatherer"),
    WARDEN("server.cultivation.beast.kind.warden"),
    FAMILIAR("server.cultivation.beast.kind.familiar");

    private final String translationKey;

    BeastKind(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    @Nullable
    public static BeastKind fromName(@Nullable String name) {
        // Null or blank input returns null. Otherwise the name is trimmed and compared
        // case-insensitively, so " guardian " returns GUARDIAN and an unknown name falls through
        // to null.
        if (name == null || name.isBlank()) return null;
        for (BeastKind kind : values()) {
            if (kind.name().equalsIgnoreCase(name.trim())) {
                return kind;
            }
        }
        return null;
    }
}
