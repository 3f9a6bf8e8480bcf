package plugin.siren.ECS;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How forgiving the world is to a cultivator.
 */
public enum CultivationDifficulty {
    SIMPLE,
    DEFAULT,
    DIFFICULT;

    /** Case-insensitive lookup; unknown or null names fall back to DEFAULT. */
    @Nonnull
    public static CultivationDifficulty fromName(@Nullable String name) {
        // Matching ignores case but not surrounding spaces, so " simple" falls through to DEFAULT.
        // The result is never null.
        if (name != null) {
            for (CultivationDifficulty difficulty : values()) {
                if (difficulty.name().equalsIgnoreCase(name)) {
                    return difficulty;
                }
            }
        }
        return DEFAULT;
    }
}
