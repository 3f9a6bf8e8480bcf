/*
 * Runs the retreat loop: begin checks gates in a fixed order and, only once all pass, puts the
 * player into meditation and starts the retreat on CultivationStateComponent. complete pays out qi
 * scaled by realm, heavenly Dao insight and a chance at a technique, then records a per-player
 * cooldown. The three interruption handlers return early unless a retreat is running, and
 * otherwise reset its progress. The static cooldown map keyed by UUID is the only state kept here:
 * begin reads it and complete writes it. RetreatConfig is fetched again on each call, so edits
 * made through the admin section apply to the next begin or complete.
 */
package plugin.siren.Utils.Retreat;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.ReincarnationComponent;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.RetreatConfig;
import plugin.siren.Utils.CultivationAchievements;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Dao.DaoEnlightenmentManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;

/**
 * Manages the retreat (闭关) passive cultivation grind loop.
 */
public final class RetreatManager {

    private RetreatManager() {
    }

    /** Per-player time (epoch millis) until which a new retreat cannot begin. */
    private static final Map<UUID, Long> COOLDOWN_UNTIL_MILLIS = new ConcurrentHashMap<>();

    /**
     * Must run only once the retreat config holder exists, because registration calls
     * Cultivation.getRetreatConfig() and holder.get() immediately.
     */
    public static void registerBuiltins() {
        registerAdminConfigSection();
    }

    /**
     * Each value except SUCCESS names the first gate in begin that refused, and every one of those
     * paths also sends the player a matching message before returning.
     */
    public enum BeginResult {
        SUCCESS,
        DISABLED,
        ALREADY_ATTEMPTING,
        ON_COOLDOWN,
        NO_COMPONENT,
        SEA_OF_CONSCIOUSNESS
    }

    /**
     * Failing gates return without changing any component, so a refused call leaves the player
     * exactly as before; state is only mutated after the cooldown check passes.
     */
    @Nonnull
    public static BeginResult begin(@Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull PlayerRef playerRef) {
        RetreatConfig config = Cultivation.getRetreatConfig().get();
        if (!config.isRetreatEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.disabled"));
            return BeginResult.DISABLED;
        }
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        if (state == null) {
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.noComponent"));
            return BeginResult.NO_COMPONENT;
        }

        // Block during Sea of Consciousness
        World world = store.getExternalData().getWorld();
        // When the world is null the Sea of Consciousness check is skipped and the remaining gates
        // still run.
        if (world != null && SeaOfConsciousnessManager.isSeaWorld(world.getName())) {
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.seaOfConsciousness"));
            return BeginResult.SEA_OF_CONSCIOUSNESS;
        }

        // Check if already busy
        if (state.isRetreatAttempting() || state.isBreakthroughAttempting()
                || state.isAdvancementAttempting() || state.isRefinementAttempting()
                || state.isBeastEvolutionAttempting()) {
            // Reached when any of the five attempt flags on the state component is set, including
            // a retreat that is already running.
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.alreadyAttempting"));
            return BeginResult.ALREADY_ATTEMPTING;
        }
        
        // Check other modules
        AscensionComponent asc = store.getComponent(ref, AscensionComponent.getComponentType());
        // Ascension and reincarnation keep their attempts on separate optional components; a
        // missing component counts as not attempting.
        if (asc != null && asc.isAttempting()) {
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.alreadyAttempting"));
            return BeginResult.ALREADY_ATTEMPTING;
        }
        ReincarnationComponent reinc = store.getComponent(ref, ReincarnationComponent.getComponentType());
        if (reinc != null && reinc.isAttempting()) {
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.alreadyAttempting"));
            return BeginResult.ALREADY_ATTEMPTING;
        }

        // Keyed by UUID rather than by entity ref, so a cooldown outlasts a reconnect while the
        // server keeps running; expired entries are never removed here and simply fail the
        // greater-than-now test.
        Long cooldownUntil = COOLDOWN_UNTIL_MILLIS.get(playerRef.getUuid());
        long now = System.currentTimeMillis();
        if (cooldownUntil != null && cooldownUntil > now) {
            // Integer division truncates, so 2,500 ms remaining is shown as 2 seconds and anything
            // under 1,000 ms as 0.
            long seconds = (cooldownUntil - now) / 1000L;
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.onCooldown")
                    .param("seconds", String.valueOf(seconds)));
            return BeginResult.ON_COOLDOWN;
        }

        // A player who is already meditating keeps the existing anchor and animation; only a
        // player who is not yet meditating gets a new anchor from the current position.
        if (!state.isMeditating()) {
            state.setMeditating(true);
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            // Without a transform component the anchor is left unchanged, though meditation and
            // the animation are still switched on.
            if (transform != null) {
                Vector3d pos = transform.getPosition();
                state.setAnchor(pos.x, pos.y, pos.z);
            }
            CultivationManager.setMeditationAnimation(store, ref, true);
        }

        state.startRetreat();
        
        // If the player ref is no longer valid the message is skipped but the retreat has still
        // started; the (int) cast truncates the duration, so 2.5 minutes is shown as 2.
        if (playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.started")
                    .param("minutes", String.valueOf((int)config.getRetreatDurationMinutes())));
        }
        return BeginResult.SUCCESS;
    }

    /**
     * Expects to be called while a retreat is running; it does not check isRetreatAttempting
     * itself and always grants the rewards.
     */
    public static void complete(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                 @Nonnull Ref<EntityStore> ref,
                                 @Nonnull CultivationComponent cultivation,
                                 @Nonnull CultivationStateComponent state,
                                 @Nonnull PlayerRef playerRef) {
        RetreatConfig config = Cultivation.getRetreatConfig().get();

        // Realm ordinal is the exponent, so the payout depends on the declaration order of the
        // realm enum.
        int realmIndex = cultivation.getRealm().ordinal();
        float base = config.getRetreatQiPayoutBase();
        // The multiplier is clamped to at least 1, so the payout never shrinks at higher realms:
        // base 100, multiplier 1.5 and ordinal 2 give 100 × 1.5² = 225, while a configured 0.8
        // acts as 1 and every realm gets 100.
        float multiplier = (float) Math.pow(Math.max(1.0f, config.getRetreatQiPayoutRealmMultiplier()), realmIndex);
        float qi = base * multiplier;

        CultivationManager.addQi(commandBuffer, ref, cultivation, qi, playerRef);
        DaoEnlightenmentManager.gainHeavenly(commandBuffer, ref,
                config.getRetreatHeavenlyDaoInsightGain(), playerRef);

        // nextFloat returns a value in [0, 1), so a chance of 0 never grants and 1 or more always
        // tries; even then nothing is granted when no comprehensible technique is returned.
        if (ThreadLocalRandom.current().nextFloat() < config.getRetreatGuaranteedEnlightenmentChance()) {
            Technique pick = TechniqueUnlockManager.pickComprehensible(commandBuffer, ref);
            if (pick != null) {
                TechniqueUnlockManager.grant(commandBuffer, ref, playerRef, pick,
                        "server.cultivation.retreat.playerMsg.insight");
            }
        }

        // Progress is reset before the achievement hook and the cooldown, so anything those touch
        // already sees the retreat as finished.
        state.resetRetreatProgress();
        CultivationAchievements.onRetreatCompleted(commandBuffer, ref, playerRef);

        // Negative values count as 0 and write no entry; 30.5 seconds becomes now + 30,500 ms,
        // truncated to whole milliseconds by the long cast.
        float cooldownSecs = Math.max(0.0f, config.getRetreatCooldownSecondsAfterSuccess());
        if (cooldownSecs > 0.0f) {
            COOLDOWN_UNTIL_MILLIS.put(playerRef.getUuid(),
                    System.currentTimeMillis() + (long) (cooldownSecs * 1000.0f));
        }

        // Math.round rounds the float payout, so 224.6 qi is reported as 225.
        if (playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.completed")
                    .param("qi", String.valueOf(Math.round(qi))));
        }
    }

    /**
     * Does nothing unless a retreat is running; it sets no cooldown, since only complete writes
     * one, and unlike the other handlers it refreshes the HUD after the reset.
     */
    public static void onInterruptedByDamage(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull CultivationComponent cultivation,
                                             @Nonnull CultivationStateComponent state,
                                             @Nonnull PlayerRef playerRef) {
        if (!state.isRetreatAttempting()) return;
        state.resetRetreatProgress();
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
        if (playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.interruptedDamage"));
        }
    }

    /**
     * Fetches the state component itself and returns quietly when it is missing; it sends no
     * message and refreshes no HUD.
     */
    public static void onInterruptedByDisconnect(@Nonnull Store<EntityStore> store,
                                                  @Nonnull Ref<EntityStore> ref) {
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        if (state == null || !state.isRetreatAttempting()) return;
        state.resetRetreatProgress();
    }

    /**
     * Same guarded reset as the damage case, with a different message and no HUD refresh; store
     * and cultivation are accepted but unused.
     */
    public static void onAbandonedByStanding(@Nonnull Store<EntityStore> store,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull CultivationComponent cultivation,
                                             @Nonnull CultivationStateComponent state,
                                             @Nonnull PlayerRef playerRef) {
        if (!state.isRetreatAttempting()) return;
        state.resetRetreatProgress();
        if (playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.interruptedStanding"));
        }
    }

    /**
     * Changes made through the section are written by holder::save. The two boolean setters are
     * method references bound to the config object that holder.get() returns at registration,
     * whereas every getter and numeric setter calls holder.get() on each use. Numeric values
     * arrive from the admin field and are narrowed with a float cast.
     */
    private static void registerAdminConfigSection() {
        Config<RetreatConfig> holder = Cultivation.getRetreatConfig();
        CultivationAPI.registerAdminConfigSection(CultivationAPI.newAdminConfigSection(
                "Cultivation:Retreat",
                "server.customUI.cultivation.admin.section.retreat",
                "server.customUI.cultivation.admin.section.retreatHint",
                100_000,
                holder::save,
                List.of(
                        CultivationAPI.newAdminBooleanField("Cultivation:RetreatEnabled",
                                Message.translation("server.customUI.cultivation.admin.field.retreatEnabled"),
                                () -> holder.get().isRetreatEnabled(),
                                holder.get()::setRetreatEnabled),
                        CultivationAPI.newAdminConfigField("Cultivation:RetreatDurationMinutes",
                                Message.translation("server.customUI.cultivation.admin.field.retreatDurationMinutes"),
                                () -> holder.get().getRetreatDurationMinutes(),
                                v -> holder.get().setRetreatDurationMinutes((float) v)),
                        CultivationAPI.newAdminConfigField("Cultivation:RetreatQiPayoutBase",
                                Message.translation("server.customUI.cultivation.admin.field.retreatQiPayoutBase"),
                                () -> holder.get().getRetreatQiPayoutBase(),
                                v -> holder.get().setRetreatQiPayoutBase((float) v)),
                        CultivationAPI.newAdminConfigField("Cultivation:RetreatQiPayoutRealmMultiplier",
                                Message.translation("server.customUI.cultivation.admin.field.retreatQiPayoutRealmMultiplier"),
                                () -> holder.get().getRetreatQiPayoutRealmMultiplier(),
                                v -> holder.get().setRetreatQiPayoutRealmMultiplier((float) v)),
                        CultivationAPI.newAdminConfigField("Cultivation:RetreatHeavenlyDaoInsightGain",
                                Message.translation("server.customUI.cultivation.admin.field.retreatHeavenlyDaoInsightGain"),
                                () -> holder.get().getRetreatHeavenlyDaoInsightGain(),
                                v -> holder.get().setRetreatHeavenlyDaoInsightGain((float) v)),
                        CultivationAPI.newAdminConfigField("Cultivation:RetreatGuaranteedEnlightenmentChance",
                                Message.translation("server.customUI.cultivation.admin.field.retreatGuaranteedEnlightenmentChance"),
                                () -> holder.get().getRetreatGuaranteedEnlightenmentChance(),
                                v -> holder.get().setRetreatGuaranteedEnlightenmentChance((float) v)),
                        CultivationAPI.newAdminBooleanField("Cultivation:RetreatTrialEnabled",
                                Message.translation("server.customUI.cultivation.admin.field.retreatTrialEnabled"),
                                () -> holder.get().isRetreatTrialEnabled(),
                                holder.get()::setRetreatTrialEnabled),
                        CultivationAPI.newAdminConfigField("Cultivation:RetreatTrialCheckFraction",
                                Message.translation("server.customUI.cultivation.admin.field.retreatTrialCheckFraction"),
                                () -> holder.get().getRetreatTrialCheckFraction(),
                                v -> holder.get().setRetreatTrialCheckFraction((float) v)),
                        CultivationAPI.newAdminConfigField("Cultivation:RetreatTrialChance",
                                Message.translation("server.customUI.cultivation.admin.field.retreatTrialChance"),
                                () -> holder.get().getRetreatTrialChance(),
                                v -> holder.get().setRetreatTrialChance((float) v)),
                        CultivationAPI.newAdminConfigField("Cultivation:RetreatCooldownSecondsAfterSuccess",
                                Message.translation("server.customUI.cultivation.admin.field.retreatCooldownSecondsAfterSuccess"),
                                () -> holder.get().getRetreatCooldownSecondsAfterSuccess(),
                                v -> holder.get().setRetreatCooldownSecondsAfterSuccess((float) v))
                )));
    }
}
