package plugin.siren.Utils.Faction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.FactionConfig;

/**
 * Standing tiers, lowest first. The floors of the upper three come from {@link FactionConfig} and
 * are read on every call, so a config change applies at once. The faction page derives each tier's
 * translation key from its constant name.
 */
public enum FactionTier {
    NEUTRAL,
    FRIENDLY,
    HONORED,
    EXALTED;

    /**
     * The standing at which this tier begins. NEUTRAL begins at 0.
     */
    public float threshold() {
        FactionConfig config = Cultivation.getFactionConfig().get();
        return switch (this) {
            case NEUTRAL -> 0f;
            case FRIENDLY -> config.getFriendlyThreshold();
            case HONORED -> config.getHonoredThreshold();
            case EXALTED -> config.getExaltedThreshold();
        };
    }

    /** The tier above this one, or null for EXALTED. */
    @Nullable
    public FactionTier next() {
        FactionTier[] tiers = values();
        return ordinal() + 1 < tiers.length ? tiers[ordinal() + 1] : null;
    }

    /**
     * The highest tier whose floor {@code standing} has reached. Tiers are tested from the top, so
     * with thresholds out of order the highest one reached still wins. Negative standing is
     * NEUTRAL.
     */
    @Nonnull
    public static FactionTier of(float standing) {
        FactionTier[] tiers = values();
        for (int i = tiers.length - 1; i > 0; i--) {
            if (standing >= tiers[i].threshold()) {
                return tiers[i];
            }
        }
        return NEUTRAL;
    }
}
