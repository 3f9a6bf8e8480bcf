package plugin.siren.Utils.InnerDemon;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.InnerDemonConfig;
import plugin.siren.Utils.Config.RivalConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.Rival.RivalNemesisData;
import plugin.siren.Utils.Rival.RivalNemesisManager;
import plugin.siren.Utils.Text;

/**
 * Runtime logic for <b>inner demon trials</b>: entry checks and cooldowns, the per-pulse strike,
 * and the success and failure outcomes.
 *
 * <p>Trial progress lives on {@link CultivationStateComponent}; this class only keeps the
 * end-of-attempt timestamps used for the cooldown, in memory per player UUID. Tuning values are
 * read from {@code InnerDemonConfig} via {@code Cultivation.getInnerDemonConfig().get()}.</p>
 */
public final class InnerDemonManager {

    private static final String INNER_DEMON_PARTICLE_ID = "VoidImpact";
    private static final float INNER_DEMON_APPARITION_SCALE = 2.5f;

    private InnerDemonManager() {}

    /**
     * Outcome of trying to start an inner-demon trial via {@link #enter}. Callers switch on this to
     * decide what the player should see, and no trial state changes for any value except
     * {@link #ENTERED}.
     *
     * <ul>
     *   <li>{@link #DISABLED} - the feature is turned off in config.</li>
     *   <li>{@link #REALM_TOO_LOW} - the player hasn't reached the minimum realm to attempt one.</li>
     *   <li>{@link #ALREADY_IN_TRIAL} - a trial (or meditation) is already running.</li>
     *   <li>{@link #COOLDOWN} - an attempt ended recently; see
     *       {@link #cooldownRemainingSeconds}.</li>
     *   <li>{@link #ENTERED} - the trial started and state has been armed.</li>
     * </ul>
     */
    public enum EnterResult {
        DISABLED,
        REALM_TOO_LOW,
        ALREADY_IN_TRIAL,
        COOLDOWN,
        ENTERED
    }

    /** Latest known end-of-attempt wall-clock time per player; used by {@link #cooldownRemainingSeconds}. */
    private static final Map<UUID, Long> LAST_ATTEMPT_END_MS = new ConcurrentHashMap<>();

    /** Clears all in-memory cooldown timestamps. */
    public static void clearAll() {
        // Lifts every player's cooldown at once; trial progress on the components is not touched.
        LAST_ATTEMPT_END_MS.clear();
    }

    /** True if inner-demon trials are enabled in config. */
    public static boolean isEnabled() {
        return Cultivation.getInnerDemonConfig().get().isInnerDemonEnabled();
    }

    /** Seconds of cooldown still remaining for a player, or 0 if they are free to attempt. */
    public static float cooldownRemainingSeconds(@Nonnull UUID uuid) {
        Long lastEndMs = LAST_ATTEMPT_END_MS.get(uuid);
        if (lastEndMs == null) return 0.0f;
        float cooldownSeconds = Cultivation.getInnerDemonConfig().get().getInnerDemonCooldownSeconds();
        // A non-positive configured cooldown turns the cooldown off even when an end time is
        // recorded.
        if (cooldownSeconds <= 0.0f) return 0.0f;
        // Example: cooldown 60 s, attempt ended 15 s ago, so 45 s remain; after 60 s the result is
        // clamped to 0.
        float elapsedSeconds = (System.currentTimeMillis() - lastEndMs) / 1000.0f;
        return Math.max(0.0f, cooldownSeconds - elapsedSeconds);
    }

    /**
     * Try to start a trial. Admin bypass ignores both the realm gate and the cooldown.
     * On success the trial is started on the state component.
     */
    public static EnterResult enter(@Nonnull Store<EntityStore> store,
                                    @Nonnull ComponentAccessor<EntityStore> accessor,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull PlayerRef playerRef,
                                    @Nonnull CultivationStateComponent state,
                                    int realmOrdinal) {
        InnerDemonConfig config = Cultivation.getInnerDemonConfig().get();
        if (!config.isInnerDemonEnabled()) return EnterResult.DISABLED;
        // Checked before the admin bypass, so even bypassing players cannot start a second trial
        // or start one while meditating.
        if (state.isInnerDemonAttempting() || state.isMeditating()) return EnterResult.ALREADY_IN_TRIAL;

        // Bypass skips only the realm gate and the cooldown; the disabled and already-running
        // checks above still apply.
        boolean bypassing = AdminBypass.isActive(accessor, ref);
        if (!bypassing) {
            if (realmOrdinal < config.getInnerDemonMinEntryRealm()) {
                return EnterResult.REALM_TOO_LOW;
            }
            if (cooldownRemainingSeconds(playerRef.getUuid()) > 0.0f) {
                return EnterResult.COOLDOWN;
            }
        }

        // Snapshot the active nemesis into the trial: its name and an echo intensity derived
        // from tier progress (0..1).
        RivalNemesisData.NemesisRecord activeNemesis = RivalNemesisManager.getActive(playerRef.getUuid().toString());
        // An empty name, never null, is what marks "no nemesis"; strikeInnerDemon tests it with
        // isEmpty().
        String receivedNemesisName = "";
        float receivedNemesisIntensity = 0f;
        if (activeNemesis != null) {
            receivedNemesisName = activeNemesis.getName();
            int maxTier = Math.max(1, Cultivation.getRivalConfig().get().getRivalNemesisMaxTier());
            // With one tier there is no range to divide by, so any nemesis counts as full
            // intensity and the division by zero is avoided.
            if (maxTier <= 1) {
                receivedNemesisIntensity = 1f;
            } else {
                // Maps tier 1 to 0 and the max tier to 1, e.g. maxTier 5 and tier 3 give (3-1)/4 =
                // 0.5; the clamp keeps tiers outside 1..maxTier within 0..1.
                float progress = (activeNemesis.getTier() - 1f) / (float) (maxTier - 1);
                receivedNemesisIntensity = Math.max(0f, Math.min(1f, progress));
            }
        }
        state.startInnerDemonTrial(receivedNemesisName, receivedNemesisIntensity);
        return EnterResult.ENTERED;
    }

    /**
     * One pulse of the trial: shows the apparition and torment title, applies the debuff and
     * drains composure unless a Clear Mind charge absorbs the pulse. Returns true when composure
     * is broken.
     */
    public static boolean strikeInnerDemon(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                          @Nonnull Ref<EntityStore> ref,
                                          @Nonnull CultivationStateComponent state,
                                          @Nonnull PlayerRef playerRef,
                                          @Nonnull Vector3d pos,
                                          int pulseIndex) {
        InnerDemonConfig config = Cultivation.getInnerDemonConfig().get();
        float receivedNemesisIntensity = state.getInnerDemonEchoIntensity();
        String receivedNemesisName = state.getInnerDemonEchoName();
        // An empty echo name means no nemesis was active when the trial was entered.
        boolean receivedNemesisActive = !receivedNemesisName.isEmpty();
        // Base drain scales with the echo strength: x0.50 with no echo up to x1.50 at full intensity.
        float baseDrain = config.getInnerDemonComposureDrainPerPulse() * (0.5f + receivedNemesisIntensity);
        // Applied before the pre-event is built, so listeners see the drain with the reclusive
        // multiplier already included.
        if (ReclusiveManager.isEnabled()) {
            baseDrain *= ReclusiveManager.getTribulationDamageMultiplier();
        }
        CultivationEvents.PreInnerDemonTrialEvent preEvent = new CultivationEvents.PreInnerDemonTrialEvent(
            ref, playerRef, baseDrain, receivedNemesisIntensity, pulseIndex, receivedNemesisActive);
        // A cancelled pre-event ends the pulse before any effect: no particles, title, debuff or
        // drain, and the pulse never counts as broken.
        if (!CultivationEvents.firePreInnerDemonTrial(preEvent)) return false;

        ParticleUtil.spawnParticleEffect(
            INNER_DEMON_PARTICLE_ID, pos, 0.0f, 0.0f, 0.0f, INNER_DEMON_APPARITION_SCALE, 0.0f, commandBuffer);
        for (int[] offset : FIRST_PERSON_RING_OFFSETS) {
            ParticleUtil.spawnParticleEffect(
                INNER_DEMON_PARTICLE_ID,
                new Vector3d(pos.x + offset[0], pos.y, pos.z + offset[1]),
                0.0f, 0.0f, 0.0f,
                INNER_DEMON_APPARITION_SCALE, 0.0f, commandBuffer);
        }

        // Cycle through the torment lines by pulse index.
        if (playerRef.isValid()) {
            // floorMod keeps the suffix within 0..3 even for negative pulse indices, e.g. -1 gives
            // 3.
            String bodyKey = "server.cultivation.innerDemon.torment." + Math.floorMod(pulseIndex, INNER_DEMON_TORMENT_LINES);
            Message title = receivedNemesisActive
                ? Text.of("server.cultivation.innerDemon.title.primaryNemesis").param("name", receivedNemesisName)
                : Text.of("server.cultivation.innerDemon.title.primaryGeneric");
            EventTitleUtil.showEventTitleToPlayer(
                playerRef,
                title,
                Text.of(bodyKey),
                true);
        }

        applyInnerDemonDebuff(commandBuffer, ref, config);

        float maxComposure = config.getInnerDemonMaxComposure();
        // Arming runs before the Clear Mind check, so the absorbed-pulse event can still report
        // the current composure.
        float composureBefore = state.armInnerDemonComposure(maxComposure);
        PillEffectComponent pillEffects = commandBuffer.getComponent(ref, PillEffectComponent.getComponentType());
        // A Clear Mind charge spares only the drain; the apparition, title and debuff above have
        // already been applied for this pulse.
        if (pillEffects != null && pillEffects.consumeClearMindCharge()) {
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.innerDemon.playerMsg.clearMind")
                    .param("charges", String.valueOf(pillEffects.getClearMindCharges())));
            }
            CultivationEvents.fireInnerDemonTrial(new CultivationEvents.InnerDemonTrialEvent(
                ref, playerRef, composureBefore, false, receivedNemesisIntensity, receivedNemesisActive));
            return false;
        }
        // The drain comes from the event, so listeners may change it; negative values are clamped
        // to 0 so a pulse can never restore composure.
        float composureAfter = state.drainInnerDemonComposure(Math.max(0.0f, preEvent.composureDrain()));
        boolean destroyed = composureAfter <= 0.0f;
        CultivationEvents.fireInnerDemonTrial(new CultivationEvents.InnerDemonTrialEvent(
            ref, playerRef, composureAfter, destroyed, receivedNemesisIntensity, receivedNemesisActive));
        return destroyed;
    }

    /**
     * Apply the configured entity-effect debuff, extending it if already present. The asset id is
     * read from config; if it's missing, empty or unknown the debuff is silently skipped.
     */
    private static void applyInnerDemonDebuff(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull InnerDemonConfig config) {
        String effectId = config.getInnerDemonDebuffEffect();
        if (effectId == null || effectId.isBlank()) return;
        int idx = EntityEffect.getAssetMap().getIndex(effectId);
        // getIndex returns Integer.MIN_VALUE for an id that is not in the asset map, so an unknown
        // effect is skipped here.
        if (idx == Integer.MIN_VALUE) return;
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(idx);
        EffectControllerComponent controller = commandBuffer.getComponent(ref, EffectControllerComponent.getComponentType());
        if (effect == null || controller == null) return;
        // EXTEND makes each pulse lengthen the running debuff instead of stacking a second copy.
        controller.addEffect(ref, effect, config.getInnerDemonDebuffDurationSeconds(),
            OverlapBehavior.EXTEND, commandBuffer);
    }

    /**
     * Successful trial: show the success title and apply the configured qi reward, scaled by the
     * echo intensity.
     */
    public static void completeInnerDemonTrial(@Nonnull Store<EntityStore> store,
                                              @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                              @Nonnull Ref<EntityStore> ref,
                                              @Nonnull CultivationComponent cultivation,
                                              @Nonnull CultivationStateComponent state,
                                              @Nonnull PlayerRef playerRef) {
        InnerDemonConfig config = Cultivation.getInnerDemonConfig().get();
        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                Text.of("server.cultivation.innerDemon.title.held"),
                Text.of("server.cultivation.innerDemon.title.heldSub"),
                true);
        }
        // The reward grows with echo strength, e.g. a reward of 100 at intensity 0.5 gives 150; a
        // negative configured value becomes 0 and skips addQi.
        float qiReward = Math.max(0f, config.getInnerDemonSuccessQiReward()
            * (1f + state.getInnerDemonEchoIntensity()));
        if (qiReward > 0f) {
            CultivationManager.addQi(commandBuffer, ref, cultivation, qiReward, playerRef);
        }
        // Runs last, after the reward, because it resets the echo intensity that the reward reads.
        endAttempt(state, playerRef);
    }

    /**
     * Failure path. Applies one of QI_LOSS / DEMOTE / INJURY based on config (unknown modes use
     * QI_LOSS), then sets the cooldown and resets the trial.
     */
    public static void failInnerDemonTrial(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                          @Nonnull Ref<EntityStore> ref,
                                          @Nonnull CultivationComponent cultivation,
                                          @Nonnull CultivationStateComponent state,
                                          @Nonnull PlayerRef playerRef) {
        InnerDemonConfig config = Cultivation.getInnerDemonConfig().get();
        // A null mode falls back to QI_LOSS; trimming and Locale.ROOT upper-casing let " demote "
        // match while avoiding locale-specific case rules.
        String mode = config.getInnerDemonFailureMode() == null ? "QI_LOSS" :
            config.getInnerDemonFailureMode().trim().toUpperCase(Locale.ROOT);

        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                Text.of("server.cultivation.innerDemon.title.broken"),
                Text.of("server.cultivation.innerDemon.title.brokenSub"),
                true);
        }

        switch (mode) {
            case "DEMOTE" -> CultivationManager.demoteStage(commandBuffer, ref, cultivation,
                playerRef, false);
            case "INJURY" -> MeridianInjuryManager.roll(commandBuffer, ref, playerRef,
                MeridianInjuryManager.InjuryPool.HEART_DEVIL,
                config.getInnerDemonFailureInjuryChance(),
                "innerDemon");
            default -> {
                float percent = Math.max(0f, config.getInnerDemonFailureQiLossPercent());
                // Loss is a percentage of current qi, e.g. 200 qi at 25% loses 50 and leaves 150;
                // the floor below keeps qi from going negative.
                float loss = cultivation.getQi() * (percent / 100f);
                cultivation.setQi(Math.max(0f, cultivation.getQi() - loss));
                CultivationManager.refreshHud(commandBuffer, ref, cultivation);
                if (playerRef.isValid()) {
                    int lostInt = Math.round(loss);
                    playerRef.sendMessage(Text.of("server.cultivation.innerDemon.playerMsg.failed")
                        .param("qi", String.valueOf(lostInt)));
                }
            }
        }
        endAttempt(state, playerRef);
    }

    /** Reset trial-local state and start the cooldown timer that blocks re-entry. */
    private static void endAttempt(@Nonnull CultivationStateComponent state, @Nonnull PlayerRef playerRef) {
        state.resetInnerDemonProgress();
        // Runs on both success and failure, so every finished attempt starts the cooldown; entries
        // stay in memory until clearAll.
        LAST_ATTEMPT_END_MS.put(playerRef.getUuid(), System.currentTimeMillis());
    }

    /**
     * Each pair is {dx, dz}: four extra bursts 3 blocks out along the x and z axes, all at the
     * apparition's height.
     */
    private static final int[][] FIRST_PERSON_RING_OFFSETS = {
        {3, 0}, {-3, 0}, {0, 3}, {0, -3}
    };

    /**
     * Torment keys run from 0 to this value minus 1, so it must match the number of torment lines
     * defined in the text resources.
     */
    private static final int INNER_DEMON_TORMENT_LINES = 4;
}
