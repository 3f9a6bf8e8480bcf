package plugin.siren.Utils.War;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.Formation.FormationManager;

/**
 * Turns the defender's WARDING formations on a hall into a siege-accrual slowdown
 * for the attacker, expressed as a multiplier. No warding formation means a 1.0
 * multiplier.
 */
public final class SiegeFormationBridge {

    private SiegeFormationBridge() {}

    /**
     * The defender's warding status on one hall.
     *
     * @param tier       strongest WARDING tier reaching the hall, or {@code -1} when
     *                   none applies
     * @param multiplier the matching attacker accrual multiplier —
     *                   {@code 1.0f} unwarded, less when warded
     */
    public record WardingStatus(int tier, float multiplier) {
        public boolean isSlowed() { return multiplier < 1.0f; }
        /** Whole-percent slowdown, derived from the multiplier. */
        public int slowPercent() { return Math.round((1.0f - multiplier) * 100f); }
    }

    /**
     * Strongest WARDING tier reaching the hall, mapped to a multiplier.
     *
     * @param siege the active siege (carries the hall chunk + defender sect)
     * @return multiplier of at most 1.0; exactly 1.0 when no warding applies
     */
    public static float attackerAccrualMultiplier(@Nonnull Siege siege) {
        return wardingStatus(siege).multiplier();
    }

    /**
     * Full warding status for the hall — the strongest WARDING tier and the
     * matching multiplier.
     *
     * @return {@link WardingStatus} whose {@code tier} is {@code -1} (and multiplier
     *         {@code 1.0}) when no WARDING formation applies to the hall
     */
    @Nonnull
    public static WardingStatus wardingStatus(@Nonnull Siege siege) {
        // A live siege banner near the defender's hall nullifies warding.
        if (SiegeBannerManager.getSuppressionSteps(
                siege.getWorld(), siege.getChunkX(), siege.getChunkZ(),
                siege.getDefenderSect()) > 0) {
            // Suppression reports tier -1, the same as having no formation, so callers cannot tell
            // a suppressed hall from an unwarded one.
            return new WardingStatus(-1, 1.0f);
        }
        int tier = FormationManager.getStrongestTierFor(
            siege.getWorld(), siege.getChunkX(), siege.getChunkZ(),
            FormationType.WARDING, siege.getDefenderSect());
        // A negative tier from the formation lookup means no WARDING formation reaches the hall
        // for this defender.
        if (tier < 0) return new WardingStatus(-1, 1.0f);
        var cfg = Cultivation.getWarConfig().get();
        // Example: base 10, 5 per tier and tier 2 give 20%, so the multiplier is 0.8.
        float slowPct = cfg.getWarWardingSlowBasePercent()
            + tier * cfg.getWarWardingSlowPerTierPercent();
        // The sum is clamped to between 0 and the configured maximum. A negative sum therefore
        // yields 1.0, and large tiers stop at the max.
        slowPct = Math.max(0f, Math.min(slowPct, cfg.getWarWardingSlowMaxPercent()));
        return new WardingStatus(tier, 1.0f - slowPct / 100f);
    }
}
