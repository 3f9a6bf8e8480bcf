package plugin.siren.API;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The rungs of the {@code /sect ally} diplomacy ladder, lowest first. Every rung stops war between
 * the two sects; TRADE adds the auction-cut discount and ALLIANCE the trusted-guest and
 * tribulation-assist benefits. Stored by constant name.
 */
public enum SectRelationKind {
    NON_AGGRESSION("nonaggression"),
    TRADE("trade"),
    ALLIANCE("alliance");

    private final String token;

    SectRelationKind(String token) {
        this.token = token;
    }

    /** The word players type for this rung, e.g. "nonaggression". */
    @Nonnull
    public String token() {
        return token;
    }

    /** The language key of the name players see for this rung, e.g. "Non-Aggression Pact". */
    @Nonnull
    public String getTranslationKey() {
        return "server.cultivation.alliance.kind." + token;
    }

    /**
     * Parses a typed rung. Letter case, spaces, dashes and underscores are ignored, so
     * "nonaggression", "Non-Aggression" and "NON_AGGRESSION" all give NON_AGGRESSION. Returns null
     * for anything else.
     */
    @Nullable
    public static SectRelationKind fromToken(@Nullable String input) {
        if (input == null) {
            return null;
        }
        String wanted = input.replaceAll("[\\s_-]", "").toLowerCase(Locale.ROOT);
        for (SectRelationKind kind : values()) {
            if (kind.token.equals(wanted)) {
                return kind;
            }
        }
        return null;
    }

    /**
     * Resolves a stored constant name, ignoring case. A missing or unknown name reads as ALLIANCE,
     * the kind every arrangement had before the ladder gained other rungs.
     */
    @Nonnull
    public static SectRelationKind fromName(@Nullable String name) {
        if (name != null) {
            for (SectRelationKind kind : values()) {
                if (kind.name().equalsIgnoreCase(name.trim())) {
                    return kind;
                }
            }
        }
        return ALLIANCE;
    }
}
