/*
 * Runs a timed rite that removes a player's deepest carried meridian injury. enter checks
 * eligibility, takes a Qi stake and records the target in both the cultivation state and the
 * injury component. strikeCleanseRite is then called once per pulse to drain composure and reports
 * whether it broke. completeCleanseRite cures the target or failCleanseRite inflicts it, each
 * clearing the pending mark and starting a per-player cooldown, while abandonCleanseRite resets
 * without any cooldown. Cooldowns live in one static concurrent map keyed by player UUID, shared
 * by every call and emptied only by clearAll.
 */
package plugin.siren.Utils.Meridian;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.CleanseRiteConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Partner.PartnerManager;
import plugin.siren.Utils.Text;

public final class CleanseRiteManager {

    /**
     * Outcomes of enter; only ENTERED means the state was changed and a Qi stake may have been
     * taken.
     */
    public enum EnterResult {
        DISABLED,
        REALM_TOO_LOW,
        ALREADY_IN_TRIAL,
        COOLDOWN,
        NOTHING_TO_CLEANSE,
        INSUFFICIENT_QI,
        ENTERED
    }

    private static final String CLEANSE_PARTICLE_ID = "Cultivation_QiGathering";
    /**
     * Count of torment subtitle keys; pulse indexes cycle through them, so pulse 5 shows key 1.
     */
    private static final int CLEANSE_TORMENT_LINES = 4;

    private CleanseRiteManager() {
    }

    /**
     * Cooldown expiry per player as epoch milliseconds; entries are only overwritten or dropped by
     * clearAll, and an expired entry simply reads as zero remaining.
     */
    private static final Map<UUID, Long> COOLDOWN_UNTIL_MS = new ConcurrentHashMap<>();

    public static void clearAll() {
        COOLDOWN_UNTIL_MS.clear();
    }

    public static boolean isEnabled() {
        return Cultivation.getCleanseRiteConfig().get().isCleanseEnabled();
    }

    /**
     * Unknown players and past expiries both give 0; an expiry 5,500 ms ahead gives 5.5 seconds.
     */
    public static float cooldownRemainingSeconds(@Nonnull UUID uuid) {
        Long untilMs = COOLDOWN_UNTIL_MS.get(uuid);
        if (untilMs == null) return 0f;
        return Math.max(0f, (untilMs - System.currentTimeMillis()) / 1000f);
    }

    /**
     * Stake is a percentage of the Qi needed for the next realm, e.g. 2,000 required at 10 percent
     * gives 200; a Float.MAX_VALUE requirement uses the flat fallback instead, and negative
     * results clamp to 0.
     */
    public static float getQiStake(@Nonnull ComponentAccessor<EntityStore> accessor,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull CultivationComponent cultivation) {
        CleanseRiteConfig config = Cultivation.getCleanseRiteConfig().get();
        float requiredForNext = CultivationManager.getQiRequiredForNext(accessor, ref, cultivation);
        if (requiredForNext == Float.MAX_VALUE) {
            return Math.max(0f, config.getCleanseQiStakeFlatFallback());
        }
        return Math.max(0f,
                requiredForNext * (config.getCleanseQiStakePercentOfNextRealm() / 100f));
    }

    /**
     * Checks run in a fixed order, so a player already in a trial gets ALREADY_IN_TRIAL before any
     * realm or cooldown result, and Qi is only taken after every check has passed.
     */
    public static EnterResult enter(@Nonnull Store<EntityStore> store,
                                    @Nonnull ComponentAccessor<EntityStore> accessor,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull PlayerRef playerRef,
                                    @Nonnull CultivationComponent cultivation,
                                    @Nonnull CultivationStateComponent state,
                                    int realmOrdinal) {
        CleanseRiteConfig config = Cultivation.getCleanseRiteConfig().get();
        if (!config.isCleanseEnabled()) return EnterResult.DISABLED;
        if (state.isMeditating() || state.isDreamTrialAttempting()
                || state.isInnerDemonAttempting() || state.isCleanseRiteAttempting()) {
            return EnterResult.ALREADY_IN_TRIAL;
        }
        // Admin bypass skips the realm, cooldown and Qi stake checks but not the enabled, busy or
        // injury checks.
        boolean bypassing = AdminBypass.isActive(accessor, ref);
        if (!bypassing) {
            if (realmOrdinal < config.getCleanseMinEntryRealm()) return EnterResult.REALM_TOO_LOW;
            if (cooldownRemainingSeconds(playerRef.getUuid()) > 0f) return EnterResult.COOLDOWN;
        }

        MeridianInjuryComponent injuries = MeridianInjuryManager.getIfPresent(accessor, ref);
        // A disabled injury system counts as nothing to cleanse even if injury data exists.
        if (!MeridianInjuryManager.isEnabled() || !MeridianRepairUtil.hasAnyInjury(injuries)) {
            return EnterResult.NOTHING_TO_CLEANSE;
        }
        MeridianInjury target = MeridianRepairUtil.deepestCarried(injuries);
        if (target == null) return EnterResult.NOTHING_TO_CLEANSE;

        if (!bypassing) {
            float stake = getQiStake(accessor, ref, cultivation);
            if (cultivation.getQi() < stake) return EnterResult.INSUFFICIENT_QI;
            // The HUD is refreshed only when Qi actually changed; a zero stake leaves Qi
            // untouched.
            if (stake > 0f) {
                cultivation.setQi(Math.max(0f, cultivation.getQi() - stake));
                CultivationManager.refreshHud(accessor, ref, cultivation);
            }
        }

        // Magnitude and carried count are snapshotted here, so every later pulse drains by entry
        // values even if injuries change mid-rite.
        float targetMagnitude = injuries.getMagnitude(target);
        int carriedCount = countCarried(injuries);
        state.startCleanseRite(target.ordinal(), targetMagnitude, carriedCount);
        // The target and arming time are mirrored onto the injury component; every exit method
        // below resets them through clearPendingCleanse.
        injuries.setPendingCleanseTargetOrdinal(target.ordinal());
        injuries.setPendingCleanseArmedMillis(System.currentTimeMillis());
        return EnterResult.ENTERED;
    }

    /**
     * Returns true when composure is broken and false when the pulse continues or a listener
     * cancelled it. Drain example: base 2 with magnitude 0.5 gives 2; burden 0.25 with 3 carried
     * multiplies by 1.5 to 3; a companion multiplier of 0.5 gives 1.5, before the injury drain
     * multiplier.
     */
    public static boolean strikeCleanseRite(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nonnull CultivationComponent cultivation,
                                            @Nonnull CultivationStateComponent state,
                                            @Nonnull PlayerRef playerRef,
                                            @Nonnull Vector3d pos,
                                            int pulseIndex) {
        CleanseRiteConfig config = Cultivation.getCleanseRiteConfig().get();
        MeridianInjury target = resolveTarget(state);
        if (target == null) return true; // defensive: treat lost target as an instant break

        float targetMagnitude = state.getCleanseRiteTargetMagnitudeAtEntry();
        // Clamped to 1 so a snapshot of zero cannot turn the burden factor below 1 and shrink the
        // drain.
        int carriedCount = Math.max(1, state.getCleanseRiteCarriedCountAtEntry());

        float drain = config.getCleanseComposureDrainPerPulse() * (0.5f + targetMagnitude);
        drain *= (1f + config.getCleanseBurdenDrainPerExtraInjury() * (carriedCount - 1));
        drain *= MeridianInjuryManager.getComposureDrainMultiplier(commandBuffer, ref);
        PlayerRef companionPlayerRef = resolveCompanionPlayerRef(
                commandBuffer, ref, playerRef, cultivation, pos, config);
        boolean companionPresent = companionPlayerRef != null;
        if (companionPresent) drain *= config.getCleanseCompanionDrainMultiplier();

        CultivationEvents.PreCleanseRiteEvent preEvent = new CultivationEvents.PreCleanseRiteEvent(
                ref, playerRef, drain, targetMagnitude, pulseIndex, companionPresent);
        // A cancelled pre-event skips particles, titles, the debuff and the drain entirely;
        // listeners may also change composureDrain, which is what actually drains below.
        if (!CultivationEvents.firePreCleanseRite(preEvent)) return false;

        ParticleUtil.spawnParticleEffect(CLEANSE_PARTICLE_ID, pos, commandBuffer);
        // Titles and messages are skipped when the player reference is no longer valid, but the
        // drain still applies.
        if (playerRef.isValid()) {
            String tormentKey = "server.cultivation.cleanseRite.torment."
                    + Math.floorMod(pulseIndex, CLEANSE_TORMENT_LINES);
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.cleanseRite.title.primary"),
                    Text.of(tormentKey), true);
        }
        applyCleanseDebuff(commandBuffer, ref, config);
        // Companion messages go out only on the first pulse so they are not repeated every tick.
        if (companionPresent && pulseIndex == 0 && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.cleanseRite.playerMsg.companionAssist"));
            companionPlayerRef.sendMessage(
                    Text.of("server.cultivation.cleanseRite.playerMsg.companionAssisting")
                            .param("player", playerRef.getUsername()));
        }

        state.armCleanseRiteComposure(config.getCleanseMaxComposure());
        // A negative drain from a listener is clamped to 0, so this call can never raise
        // composure.
        float remaining = state.drainCleanseRiteComposure(Math.max(0f, preEvent.composureDrain()));
        boolean broken = remaining <= 0f;
        CultivationEvents.fireCleanseRite(new CultivationEvents.CleanseRiteEvent(
                ref, playerRef, remaining, broken, targetMagnitude, companionPresent));
        return broken;
    }

    /**
     * Shows the success title, cures the resolved target, clears the pending mark and starts the
     * success cooldown; a lost target still gets the cooldown.
     */
    public static void completeCleanseRite(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull CultivationStateComponent state,
                                           @Nonnull PlayerRef playerRef) {
        CleanseRiteConfig config = Cultivation.getCleanseRiteConfig().get();
        MeridianInjury target = resolveTarget(state);

        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.cleanseRite.title.held"),
                    Text.of("server.cultivation.cleanseRite.title.heldSub"), true);
        }

        if (target != null) {
            MeridianInjuryManager.cure(commandBuffer, ref, playerRef, target, "cleanseRite");
        }
        clearPendingCleanse(commandBuffer, ref);
        endAttempt(state, playerRef, config.getCleanseCooldownSecondsAfterSuccess());
    }

    /**
     * Mirror of completeCleanseRite on failure: the target injury is inflicted with the same
     * source tag and the failure cooldown is used instead.
     */
    public static void failCleanseRite(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull CultivationStateComponent state,
                                       @Nonnull PlayerRef playerRef) {
        CleanseRiteConfig config = Cultivation.getCleanseRiteConfig().get();
        MeridianInjury target = resolveTarget(state);

        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.cleanseRite.title.broken"),
                    Text.of("server.cultivation.cleanseRite.title.brokenSub"), true);
        }

        if (target != null) {
            MeridianInjuryManager.inflict(commandBuffer, ref, playerRef, target,
                    "cleanseRite");
        }
        clearPendingCleanse(commandBuffer, ref);
        endAttempt(state, playerRef, config.getCleanseCooldownSecondsAfterFailure());
    }

    /**
     * Resets progress and the pending mark without a title, cooldown or refund of the Qi stake
     * taken in enter.
     */
    public static void abandonCleanseRite(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref,
                                          @Nonnull CultivationStateComponent state) {
        state.resetCleanseRiteProgress();
        clearPendingCleanse(accessor, ref);
    }

    /**
     * Turns the stored ordinal back into an injury; negative or past-the-end ordinals give null
     * rather than throwing.
     */
    @Nullable
    private static MeridianInjury resolveTarget(@Nonnull CultivationStateComponent state) {
        int ordinal = state.getCleanseRiteTargetInjuryOrdinal();
        MeridianInjury[] values = MeridianInjury.values();
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : null;
    }

    /**
     * Takes a ComponentAccessor so it can be called both with a CommandBuffer and with the plain
     * accessor from abandonCleanseRite; a missing injury component is ignored.
     */
    private static void clearPendingCleanse(@Nonnull ComponentAccessor<EntityStore> accessor,
                                            @Nonnull Ref<EntityStore> ref) {
        MeridianInjuryComponent injuries = MeridianInjuryManager.getIfPresent(accessor, ref);
        if (injuries != null) {
            injuries.setPendingCleanseTargetOrdinal(-1);
            injuries.setPendingCleanseArmedMillis(0L);
        }
    }

    private static void endAttempt(@Nonnull CultivationStateComponent state,
                                   @Nonnull PlayerRef playerRef,
                                   float cooldownSeconds) {
        state.resetCleanseRiteProgress();
        // Negative cooldowns clamp to 0, so the entry expires at once; 30 seconds stores now plus
        // 30,000 ms.
        long untilMs = System.currentTimeMillis() + (long) (Math.max(0f, cooldownSeconds) * 1000f);
        COOLDOWN_UNTIL_MS.put(playerRef.getUuid(), untilMs);
    }

    /**
     * Counts injuries with time left, which feeds the burden factor on each pulse.
     */
    private static int countCarried(@Nonnull MeridianInjuryComponent component) {
        int count = 0;
        for (MeridianInjury injury : MeridianInjury.values()) {
            if (component.getRemainingSeconds(injury) > 0f) count++;
        }
        return count;
    }

    /**
     * Re-adds the configured effect on every pulse with OverlapBehavior.EXTEND; it does nothing
     * when the id is blank, unknown, or the entity has no effect controller.
     */
    private static void applyCleanseDebuff(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull CleanseRiteConfig config) {
        String effectId = config.getCleanseDebuffEffect();
        if (effectId == null || effectId.isBlank()) return;
        int effectIndex = EntityEffect.getAssetMap().getIndex(effectId);
        // Integer.MIN_VALUE is how this lookup reports an id that is not in the asset map.
        if (effectIndex == Integer.MIN_VALUE) return;
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectIndex);
        EffectControllerComponent controller = commandBuffer.getComponent(
                ref, EffectControllerComponent.getComponentType());
        if (effect == null || controller == null) return;
        controller.addEffect(ref, effect, config.getCleanseDebuffDurationSeconds(),
                OverlapBehavior.EXTEND, commandBuffer);
    }

    /**
     * A partner is tried first and a master or disciple only if no partner is found; the companion
     * must then be within the configured radius and have a valid player reference.
     */
    @Nullable
    private static PlayerRef resolveCompanionPlayerRef(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                       @Nonnull Ref<EntityStore> ref,
                                                       @Nonnull PlayerRef playerRef,
                                                       @Nonnull CultivationComponent cultivation,
                                                       @Nonnull Vector3d pos,
                                                       @Nonnull CleanseRiteConfig config) {
        Ref<EntityStore> companionRef = null;
        if (PartnerManager.isEnabled()) {
            companionRef = PartnerManager.findPartnerPresent(
                    commandBuffer, ref, playerRef, cultivation, pos);
        }
        if (companionRef == null && MasterDiscipleManager.isEnabled()) {
            companionRef = MasterDiscipleManager.findCompanionPresent(commandBuffer, playerRef, pos);
        }
        if (companionRef == null || !companionRef.isValid()) return null;

        TransformComponent companionTransform = commandBuffer.getComponent(
                companionRef, TransformComponent.getComponentType());
        if (companionTransform == null) return null;
        Vector3d companionPos = companionTransform.getPosition();
        if (companionPos == null) return null;
        float radius = Math.max(0f, config.getCleanseCompanionRadius());
        // Squared distances avoid a square root; with radius 8, a companion 9 blocks away compares
        // 81 against 64 and is rejected.
        if (pos.distanceSquared(companionPos) > (double) radius * radius) return null;
        PlayerRef companionPlayerRef = commandBuffer.getComponent(
                companionRef, PlayerRef.getComponentType());
        return (companionPlayerRef != null && companionPlayerRef.isValid()) ? companionPlayerRef : null;
    }
}
