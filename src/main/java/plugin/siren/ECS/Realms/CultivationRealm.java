package plugin.siren.ECS.Realms;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The seven major realms, lowest first. Declaration order is the progression: saved components
 * store the ordinal, levels are computed from it, and realm gates compare ordinals, so constants
 * must never be reordered.
 */
public enum CultivationRealm {
    BODY_REFINEMENT("server.cultivation.realm.bodyRefinement"),
    QI_CONDENSATION("server.cultivation.realm.qiCondensation"),
    FOUNDATION_ESTABLISHMENT("server.cultivation.realm.foundationEstablishment"),
    GOLDEN_CORE_FORMATION("server.cultivation.realm.goldenCoreFormation"),
    NASCENT_SOUL("server.cultivation.realm.nascentSoul"),
    SOUL_FORMATION("server.cultivation.realm.soulFormation"),
    VOID_REFINEMENT("server.cultivation.realm.voidRefinement");

    private static final CultivationRealm[] VALUES = values();

    private final String translationKey;

    CultivationRealm(String translationKey) {
        this.translationKey = translationKey;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }

    /**
     * The realm at {@code ordinal}, clamped into range: negative values give BODY_REFINEMENT and
     * values past the top give VOID_REFINEMENT, so stored data never decodes to null.
     */
    @Nonnull
    public static CultivationRealm get(int ordinal) {
        return VALUES[Math.max(0, Math.min(ordinal, VALUES.length - 1))];
    }

    /**
     * Resolves a configured realm. Accepts the constant name ("GOLDEN_CORE_FORMATION"), the name
     * without separators in any case ("GoldenCoreFormation", "golden core formation") or a
     * 1-based realm number ("4"). Returns null for blank, unknown or out-of-range input.
     */
    @Nullable
    public static CultivationRealm fromName(@Nullable String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String trimmed = name.trim();
        if (trimmed.chars().allMatch(Character::isDigit)) {
            try {
                int number = Integer.parseInt(trimmed);
                return number >= 1 && number <= VALUES.length ? VALUES[number - 1] : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        String wanted = normalize(trimmed);
        for (CultivationRealm realm : VALUES) {
            if (normalize(realm.name()).equals(wanted)) {
                return realm;
            }
        }
        return null;
    }

    /** Lower-cases and drops everything but letters, so "Qi Condensation" matches QI_CONDENSATION. */
    private static String normalize(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetter(c)) {
                out.append(c);
            }
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }
}
