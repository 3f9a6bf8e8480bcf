package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.SpiritVeinConfig;

/**
 * The shared model of how far a cultivator senses: the stage their realm and sub-stage have
 * reached, and the radius in chunks around them. Every spirit-sense feature (HUD reading, page,
 * map markers, channel and treasure commands) reads it from here so they always agree.
 *
 * <p>The realm is the effective one, so a cultivator whose progression is handed to a provider is
 * judged by the provider's equivalent realm.</p>
 */
public final class SpiritSenseRange {

    private SpiritSenseRange() {
    }

    /**
     * The sense stage for the cultivator's effective realm and current sub-stage. A threshold is
     * met when the realm is above the configured realm, or equal to it with the sub-stage at or
     * above the configured stage. The server-wide switch is not checked here.
     */
    @Nonnull
    public static SpiritSenseStage stageOf(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull CultivationComponent cultivation,
                                           @Nonnull SpiritVeinConfig config) {
        CultivationRealm realm = CultivationManager.getEffectiveRealm(accessor, ref, cultivation);
        int realmOrdinal = realm == null ? 0 : realm.ordinal();
        int stageOrdinal = cultivation.getStage().ordinal();
        if (reached(realmOrdinal, stageOrdinal,
                config.getSpiritSensePreciseMinRealm(), config.getSpiritSensePreciseMinStage())) {
            return SpiritSenseStage.PRECISE;
        }
        if (reached(realmOrdinal, stageOrdinal,
                config.getSpiritSenseQualitativeMinRealm(), config.getSpiritSenseQualitativeMinStage())) {
            return SpiritSenseStage.QUALITATIVE;
        }
        return SpiritSenseStage.LOCKED;
    }

    /**
     * Chunks sensed in every direction from the cultivator's own: the base radius at the first
     * sensing realm plus the per-realm growth for every realm beyond it, capped. 0 while the sense
     * is locked. For example base 1, +1 per realm, cap 4: the first sensing realm reads a 3x3 area,
     * two realms later a 7x7 one.
     */
    public static int radiusChunks(@Nonnull ComponentAccessor<EntityStore> accessor,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull CultivationComponent cultivation,
                                   @Nonnull SpiritVeinConfig config) {
        if (!stageOf(accessor, ref, cultivation, config).isUnlocked()) {
            return 0;
        }
        CultivationRealm realm = CultivationManager.getEffectiveRealm(accessor, ref, cultivation);
        int realmOrdinal = realm == null ? 0 : realm.ordinal();
        int realmsBeyond = Math.max(0, realmOrdinal - config.getSpiritSenseQualitativeMinRealm());
        int radius = config.getSpiritSenseBaseRadiusChunks() + realmsBeyond * config.getSpiritSenseRadiusPerRealm();
        return Math.min(config.getSpiritSenseMaxRadiusChunks(), radius);
    }

    private static boolean reached(int realm, int stage, int minRealm, int minStage) {
        return realm > minRealm || (realm == minRealm && stage >= minStage);
    }
}
