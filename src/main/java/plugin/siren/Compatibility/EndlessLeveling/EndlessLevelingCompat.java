package plugin.siren.Compatibility.EndlessLeveling;

import java.util.UUID;

import javax.annotation.Nonnull;

import airijko.endlessleveling.api.EndlessLevelingAPI;

/**
 * The only class that touches the optional Endless Leveling API, so its classes are resolved only
 * when this class is used. {@link plugin.siren.Cultivation} calls {@link #probe()} once the plugin
 * is known to be loaded; {@link plugin.siren.Utils.EndlessLevelingBridge} calls the rest only
 * after the probe succeeded. Everything Cultivation hands over is filed under {@value #SOURCE}.
 */
public final class EndlessLevelingCompat {

    /** The source name Cultivation's bonuses are filed under in Endless Leveling. */
    private static final String SOURCE = "cultivation";

    private EndlessLevelingCompat() {
    }

    /**
     * Resolves the Endless Leveling API. Throws (a linkage error when it cannot be resolved, or
     * whatever the API throws when the plugin is not running) when it cannot be used.
     */
    public static void probe() {
        EndlessLevelingAPI.getVersion();
    }

    /** Hands over Cultivation's max-health bonus for the player. */
    public static void setHealthBonus(@Nonnull UUID player, float amount) {
        EndlessLevelingAPI.setExternalHealthBonus(player, SOURCE, amount);
    }

    /** Hands over Cultivation's outgoing damage multiplier for the player. */
    public static void setDamageMultiplier(@Nonnull UUID player, float multiplier) {
        EndlessLevelingAPI.setExternalDamageMultiplier(player, SOURCE, multiplier);
    }

    /** Reports the body-tempering damage reduction Cultivation applies for the player. */
    public static void setDamageReduction(@Nonnull UUID player, float percent) {
        EndlessLevelingAPI.setExternalDamageReduction(player, SOURCE, percent);
    }

    /** Withdraws everything handed over for the player. */
    public static void clear(@Nonnull UUID player) {
        EndlessLevelingAPI.clearExternal(player, SOURCE);
    }
}
