package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.TechniqueBuffComponent;

/**
 * Starts and ends the timed technique buffs held on {@link TechniqueBuffComponent}: Iron Body's
 * damage reduction, Qi Infusion's damage bonus, Qi Barrier's shield, Cloud Step's speed and the
 * Hundred Trials Body's extra health. The combat systems read the component; TechniqueBuffSystem
 * ends the buffs whose time ran out.
 */
public final class TechniqueBuffManager {

    /** Stat modifier key of the Hundred Trials Body's health bonus. */
    private static final String HUNDRED_TRIALS_MODIFIER_KEY = "Cultivation_HundredTrialsBody";

    private TechniqueBuffManager() {
    }

    @Nonnull
    private static TechniqueBuffComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> store,
                                                     @Nonnull Ref<EntityStore> ref) {
        TechniqueBuffComponent buffs = store.getComponent(ref, TechniqueBuffComponent.getComponentType());
        if (buffs == null) {
            buffs = new TechniqueBuffComponent();
            store.putComponent(ref, TechniqueBuffComponent.getComponentType(), buffs);
        }
        return buffs;
    }

    private static long expiry(float durationSeconds) {
        return System.currentTimeMillis() + (long) (Math.max(0f, durationSeconds) * 1000f);
    }

    /** Incoming damage reduced by {@code reductionPercent} (capped at 90) for the duration. */
    public static void activateIronBody(@Nonnull ComponentAccessor<EntityStore> store,
                                        @Nonnull Ref<EntityStore> ref,
                                        float durationSeconds, float reductionPercent) {
        getOrCreate(store, ref).activateIronBody(expiry(durationSeconds),
                Math.max(0f, Math.min(90f, reductionPercent)));
    }

    /** Outgoing damage raised by {@code bonusPercent} for the duration. */
    public static void activateQiInfusion(@Nonnull ComponentAccessor<EntityStore> store,
                                          @Nonnull Ref<EntityStore> ref,
                                          float durationSeconds, float bonusPercent) {
        getOrCreate(store, ref).activateQiInfusion(expiry(durationSeconds), Math.max(0f, bonusPercent));
    }

    /** A shield soaking up to {@code amount} damage for the duration; any older shield is replaced. */
    public static void activateQiBarrier(@Nonnull ComponentAccessor<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref,
                                         float durationSeconds, float amount) {
        getOrCreate(store, ref).activateQiBarrier(expiry(durationSeconds), Math.max(0f, amount));
    }

    /**
     * Movement speed times {@code multiplier} for the duration. A Cloud Step still running is
     * taken off first, so recasting replaces the multiplier instead of stacking it.
     */
    public static void activateCloudStep(@Nonnull ComponentAccessor<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nullable PlayerRef playerRef,
                                         float durationSeconds, float multiplier) {
        TechniqueBuffComponent buffs = getOrCreate(store, ref);
        float applied = Math.max(0.1f, multiplier);
        float previous = buffs.isCloudStepActive(System.currentTimeMillis()) ? buffs.getCloudStepSpeedMultiplier() : 1f;
        scaleSpeed(store, ref, playerRef, applied / previous);
        buffs.activateCloudStep(expiry(durationSeconds), applied);
    }

    /** Ends Cloud Step, giving back the speed it added. */
    public static void endCloudStep(@Nonnull ComponentAccessor<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull TechniqueBuffComponent buffs,
                                    @Nullable PlayerRef playerRef) {
        float multiplier = buffs.getCloudStepSpeedMultiplier();
        buffs.clearCloudStep();
        if (multiplier > 0f && multiplier != 1f) {
            scaleSpeed(store, ref, playerRef, 1f / multiplier);
        }
    }

    /** Max health raised by {@code healthBonus} for the duration; a recast replaces the bonus. */
    public static void activateHundredTrials(@Nonnull ComponentAccessor<EntityStore> store,
                                             @Nonnull Ref<EntityStore> ref,
                                             float durationSeconds, float healthBonus) {
        TechniqueBuffComponent buffs = getOrCreate(store, ref);
        float bonus = Math.max(0f, healthBonus);
        buffs.activateHundredTrials(expiry(durationSeconds), bonus);
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        if (stats != null) {
            stats.putModifier(DefaultEntityStatTypes.getHealth(), HUNDRED_TRIALS_MODIFIER_KEY,
                    new StaticModifier(Modifier.ModifierTarget.MAX, StaticModifier.CalculationType.ADDITIVE, bonus));
        }
    }

    /** Ends the Hundred Trials Body, taking its health bonus back off. */
    public static void endHundredTrials(@Nonnull ComponentAccessor<EntityStore> store,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nonnull TechniqueBuffComponent buffs) {
        buffs.clearHundredTrials();
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        if (stats != null) {
            stats.removeModifier(DefaultEntityStatTypes.getHealth(), HUNDRED_TRIALS_MODIFIER_KEY);
        }
    }

    /** Multiplies the live base speed and pushes it to the client. */
    private static void scaleSpeed(@Nonnull ComponentAccessor<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nullable PlayerRef playerRef,
                                   float factor) {
        MovementManager movement = store.getComponent(ref, MovementManager.getComponentType());
        if (movement == null) {
            return;
        }
        MovementSettings settings = movement.getSettings();
        if (settings == null) {
            return;
        }
        settings.baseSpeed *= factor;
        if (playerRef != null && playerRef.isValid()) {
            movement.update(playerRef.getPacketHandler());
        }
    }
}
