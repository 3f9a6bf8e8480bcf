package plugin.siren.Utils.QiDeviation;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.QiDeviationConfig;
import plugin.siren.Utils.CultivationManager;

/**
 * The breakthrough-rush risk: how much of the pending rank-up's Qi was meditated (stability), and
 * the chance that a ritual completed on unearned Qi deviates. See the Deviation-Rush-* settings of
 * {@link QiDeviationConfig}.
 */
public final class QiDeviationRiskManager {

    private QiDeviationRiskManager() {
    }

    /** Deviation-Rush-Enabled is the master switch of the whole rush layer. */
    public static boolean isEnabled(@Nonnull QiDeviationConfig config) {
        return config.isDeviationRushEnabled();
    }

    /**
     * Stability in [0, 1]: the meditated Qi against the share of the rank-up's cost that must be
     * meditated. For example, a 1000 Qi cost at an earned fraction of 0.5 needs 500 meditated; 400
     * meditated gives 0.8. A cost that cannot be measured (none, or max level) counts as stable.
     */
    public static float getStability(float meditatedQi, float costMax, @Nonnull QiDeviationConfig config) {
        if (!(costMax > 0f) || costMax == Float.MAX_VALUE || !Float.isFinite(costMax)) {
            return 1f;
        }
        float needed = costMax * config.getDeviationRushEarnedQiFraction();
        if (!(needed > 0f)) {
            return 1f;
        }
        return Math.max(0f, Math.min(1f, meditatedQi / needed));
    }

    /**
     * The chance (0-1) that a rushed ritual deviates. Instability (1 - stability) up to the grace
     * is forgiven; past it the chance climbs along the curve to the maximum chance at full
     * instability, then is multiplied by the realm multiplier once per realm index. For example,
     * grace 0.35, max 0.35, exponent 2 and instability 0.675 give 0.35 x 0.5^2 = 0.0875 at realm 0.
     */
    public static float getRiskChance(float stability, int realmIndex, @Nonnull QiDeviationConfig config) {
        float instability = 1f - Math.max(0f, Math.min(1f, stability));
        float grace = config.getDeviationRushGrace();
        if (instability <= grace) {
            return 0f;
        }
        float span = 1f - grace;
        float progress = span > 0f ? (instability - grace) / span : 1f;
        double chance = config.getDeviationRushMaxChance()
                * Math.pow(progress, config.getDeviationRushCurveExponent())
                * Math.pow(config.getDeviationRushRealmMultiplier(), Math.max(0, realmIndex));
        return (float) Math.max(0.0, Math.min(1.0, chance));
    }

    /**
     * Rolls the rush risk at ritual completion; true means the ritual deviates. Admin bypass never
     * deviates. A Clarity Pill in effect steadies the foundation by the configured instability.
     */
    public static boolean roll(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull QiDeviationConfig config) {
        if (!isEnabled(config) || AdminBypass.isActive(playerRef) || AdminBypass.isActive(commandBuffer, ref)) {
            return false;
        }
        CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return false;
        }
        float cost = CultivationManager.getQiRequiredForNext(commandBuffer, ref, cultivation);
        float stability = getStability(cultivation.getMeditatedQiSinceRankUp(), cost, config);
        PillEffectComponent pills = commandBuffer.getComponent(ref, PillEffectComponent.getComponentType());
        // The Clarity Pill is in effect while it shortens rituals.
        if (pills != null && pills.getActiveRitualMultiplier(System.currentTimeMillis()) < 1f) {
            stability = Math.min(1f, stability + config.getDeviationRushClarityPillInstability());
        }
        float chance = getRiskChance(stability, cultivation.getRealm().ordinal(), config);
        return chance > 0f && ThreadLocalRandom.current().nextFloat() < chance;
    }
}
