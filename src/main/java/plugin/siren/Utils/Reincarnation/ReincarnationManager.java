/*
 * Runs the reincarnation ritual from start to finish and supplies the bloodline qi-gain bonus that
 * it earns. begin checks the player and starts an attempt on the ReincarnationComponent. tick then
 * moves progress forward, refreshes the storm, deals escalating strikes and calls complete once
 * progress reaches the configured time, while onAbandonedByStanding handles an early exit. Both
 * endings end the storm, may set a cooldown and reset the attempt. Success records bloodline
 * points in ReincarnationLedger, and getBloodlineMultiplier reads them back through a per-player
 * cache that a shared queue refreshes a few entries per call.
 */
package plugin.siren.Utils.Reincarnation;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationBonus;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.CultivationModifierSource;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Components.ReincarnationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.ReincarnationConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.CultivationModifiers;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceGraph;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tribulation.TribulationStormManager;
import plugin.siren.Utils.Tribulation.TribulationTier;

/**
 * The Reincarnation ritual: a timed ritual under a tribulation storm with
 * escalating lightning strikes. Surviving to the end drops the cultivator a
 * configurable number of realms, banks bloodline points in the
 * {@link ReincarnationLedger} and starts a cooldown; abandoning the ritual
 * demotes the cultivator and starts a failure cooldown.
 *
 * <p>Banked bloodline points, summed across the cultivator's DAO inheritance
 * group, feed the {@code cultivation:reincarnation} qi-gain multiplier
 * ({@code 1 + min(cap, perPointPercent * points) / 100}).
 */
public final class ReincarnationManager {

    /**
     * Looked up in the SoundEvent asset map on every strike; when the lookup gives
     * Integer.MIN_VALUE, both the 3D and the 2D thunder are skipped.
     */
    private static final String STRIKE_SOUND_EVENT_ID = "SFX_Global_Weather_Thunder";
    /**
     * Volume and pitch apply only to the positional thunder heard by bystanders; the ritual
     * player's 2D copy is played without them.
     */
    private static final float STRIKE_THUNDER_VOLUME = 1.2f;
    private static final float STRIKE_THUNDER_PITCH = 0.8f;
    /**
     * The storm pulse's lifetime spans this many meditation tick intervals
     * (see {@link #pulseStorm}), but never less than {@link #STORM_MIN_TTL_MILLIS}.
     */
    private static final int STORM_TTL_TICKS = 3;
    /**
     * Floor on the pulse lifetime: with a 0.5 s tick interval the computed 1500 ms is raised to
     * this 3000 ms.
     */
    private static final long STORM_MIN_TTL_MILLIS = 3000L;

    /** Fractional ritual-progress milestones worth a callout (not every tick). */
    private static final float[] MILESTONE_FRACTIONS = {0.25f, 0.5f, 0.75f};

    /**
     * Static members only; no instances.
     */
    private ReincarnationManager() {
    }

    /**
     * Result of {@link #begin}. {@link #CANCELLED} means a listener vetoed the
     * {@link CultivationEvents.PreReincarnationEvent}.
     */
    public enum BeginResult {
        /**
         * Checked last among the refusals, after every config and state check has passed.
         */
        CANCELLED,
        /**
         * The attempt flag is set and the title, personal message and broadcast have been sent.
         */
        SUCCESS,
        /**
         * First check in begin: a registered progression provider blocks the ritual, and tick
         * likewise does nothing while one exists.
         */
        PROVIDER_ACTIVE,
        /**
         * The reincarnation config's feature switch is off.
         */
        DISABLED,
        /**
         * The current realm ordinal is below the configured minimum, which is clamped to at least
         * 0.
         */
        REALM_TOO_LOW,
        /**
         * Either this ritual is already running or a breakthrough, advancement, refinement, beast
         * evolution, retreat or ascension attempt is; both cases send the same message.
         */
        ALREADY_ATTEMPTING,
        /**
         * The cooldown end, set by an earlier success or failure, is still in the future.
         */
        ON_COOLDOWN,
        /**
         * The entity has no ReincarnationComponent to hold the attempt.
         */
        NO_COMPONENT
    }

    /**
     * Registers the {@code cultivation:reincarnation} modifier source and the
     * {@code Cultivation:Reincarnation} admin config section.
     */
    public static void registerBuiltins() {
        registerModifierSource();
        registerAdminConfigSection();
    }

    /**
     * Advances the ritual timer, pulses the storm, fires whichever strike
     * interval has been crossed and completes the ritual once the required time
     * has elapsed. Does nothing while a progression provider is active.
     */
    public static void tick(float dt,
                            @Nonnull CommandBuffer<EntityStore> commandBuffer,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull CultivationComponent cultivation,
                            @Nonnull PlayerRef playerRef,
                            @Nonnull Vector3d pos) {
        // Same provider check as in begin; the ritual freezes with its progress kept until no
        // provider remains.
        if (CultivationAPI.getProgressionProvider() != null) {
            return;
        }

        // Read through the command buffer, so this is the same component object that complete
        // later resets.
        ReincarnationComponent reincarnation = commandBuffer.getComponent(ref, ReincarnationComponent.getComponentType());
        if (reincarnation == null || !reincarnation.isAttempting()) {
            return;
        }
        ReincarnationConfig config = Cultivation.getReincarnationConfig().get();
        if (!config.isReincarnationEnabled()) {
            // The feature was switched off mid-ritual — void the attempt.
            reincarnation.resetAttempt();
            // Ends the storm at once instead of waiting for its pulse lifetime to lapse; this path
            // applies no cooldown and no demotion.
            endStorm(playerRef);
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.disabledMidRitual"));
            }
            return;
        }

        // Pulsed before progress is added, so the storm is refreshed on every tick of an active
        // attempt, including the tick that completes it, after which complete ends the storm.
        pulseStorm(commandBuffer, playerRef, pos, config);

        float before = reincarnation.getProgressSeconds();
        // addProgress returns the new total; before and after bracket this tick so that the
        // milestone and strike checks detect crossings rather than exact hits.
        float after = reincarnation.addProgress(dt);
        // The 0.5 s floor keeps the milestone fractions and the completion test defined when the
        // config holds zero or a negative time.
        float required = Math.max(0.5f, config.getReincarnationBaseSeconds());

        milestoneCallout(playerRef, before, after, required);

        // Same 0.5 s floor. At most one strike fires per tick even if a long dt crosses several
        // intervals: with a 10 s interval, progress jumping from 9 to 31 strikes once, with index
        // 3.
        float strikeInterval = Math.max(0.5f, config.getReincarnationStrikeIntervalSeconds());
        if (crossedInterval(before, after, strikeInterval)) {
            // The index counts whole intervals reached: with a 10 s interval the first crossing at
            // 10.2 gives index 1, and 20.4 gives 2. computeDamage uses it as the escalation
            // exponent, so even the first strike is escalated once.
            int strikeIndex = (int) (after / strikeInterval);
            strike(commandBuffer, ref, playerRef, pos, strikeIndex, config);
        }

        // A strike due on this same tick is dealt before completion, so the final strike still
        // lands.
        if (after >= required) {
            complete(commandBuffer, ref, cultivation, reincarnation, playerRef);
        }
    }

    /**
     * Begins (or refuses to begin) a reincarnation ritual for {@code ref}. Every
     * refusal except a vetoed pre-event tells the player why.
     */
    @Nonnull
    public static BeginResult begin(@Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull CultivationComponent cultivation,
                                    @Nonnull PlayerRef playerRef) {
        // Checked before the config, so a provider refuses the ritual whatever the feature switch
        // says.
        if (CultivationAPI.getProgressionProvider() != null) {
            playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.providerActive"));
            return BeginResult.PROVIDER_ACTIVE;
        }
        ReincarnationConfig config = Cultivation.getReincarnationConfig().get();
        if (!config.isReincarnationEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.featureDisabled"));
            return BeginResult.DISABLED;
        }
        // Example: with a minimum ordinal of 3, a cultivator at ordinal 2 is refused, and the
        // message names the realm at ordinal 3.
        if (cultivation.getRealm().ordinal() < Math.max(0, config.getReincarnationMinRealmOrdinal())) {
            playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.realmTooLow")
                    .param("realm", Text.of(CultivationRealm.get(Math.max(0, config.getReincarnationMinRealmOrdinal())).getTranslationKey())));
            return BeginResult.REALM_TOO_LOW;
        }
        // Looked up after the realm check, so a low-realm player without the component gets
        // realmTooLow, not noComponent.
        ReincarnationComponent reincarnation = store.getComponent(ref, ReincarnationComponent.getComponentType());
        if (reincarnation == null) {
            playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.noComponent"));
            return BeginResult.NO_COMPONENT;
        }
        if (reincarnation.isAttempting()) {
            playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.alreadyAttempting"));
            return BeginResult.ALREADY_ATTEMPTING;
        }

        // Refuse to start while any other ritual is in progress on this player.
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        AscensionComponent ascension = store.getComponent(ref, AscensionComponent.getComponentType());
        // A missing state or ascension component counts as no other ritual running.
        boolean otherRitualAttempting = (state != null && (state.isBreakthroughAttempting()
                || state.isAdvancementAttempting()
                || state.isRefinementAttempting()
                || state.isBeastEvolutionAttempting()
                || state.isRetreatAttempting()))
                || (ascension != null && ascension.isAttempting());
        if (otherRitualAttempting) {
            playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.alreadyAttempting"));
            return BeginResult.ALREADY_ATTEMPTING;
        }

        long cooldownUntil = reincarnation.getCooldownUntilMillis();
        // Wall-clock milliseconds, the same clock both endings use when they set the cooldown.
        long nowMillis = System.currentTimeMillis();
        if (cooldownUntil > nowMillis) {
            // Integer division truncates: 1999 ms left shows 1 second, and under 1000 ms shows 0.
            long remainingSeconds = (cooldownUntil - nowMillis) / 1000L;
            playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.onCooldown")
                    .param("seconds", String.valueOf(remainingSeconds)));
            return BeginResult.ON_COOLDOWN;
        }

        // Fired only after every other check passes; a false return leaves the component untouched
        // and sends the player no message.
        if (!CultivationEvents.firePreReincarnation(new CultivationEvents.PreReincarnationEvent(ref, playerRef))) {
            return BeginResult.CANCELLED;
        }

        // Sets the state that tick reads through isAttempting.
        reincarnation.startAttempt();
        // The title and personal message reach only a valid player ref, while the server-wide
        // announce below is sent either way.
        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.reincarnation.title.begin"),
                    Text.of("server.cultivation.reincarnation.title.beginSub"),
                    true);
            playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.begun"));
        }
        // Sent to every valid player, including the ritual player.
        announce(Text.of("server.cultivation.reincarnation.broadcast.begin")
                .param("player", Message.raw(playerRef.getUsername())));
        return BeginResult.SUCCESS;
    }

    /**
     * The player stood up before the ritual completed: ends the storm, demotes
     * the cultivator, starts the failure cooldown, reports and broadcasts the
     * failure and resets the attempt.
     */
    public static void onAbandonedByStanding(@Nonnull Store<EntityStore> store,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull CultivationComponent cultivation,
                                             @Nonnull ReincarnationComponent reincarnation,
                                             @Nonnull PlayerRef playerRef) {
        endStorm(playerRef);
        // The stage demotion happens before the cooldown, whatever the cooldown setting is.
        CultivationManager.demoteStage(store, ref, cultivation, playerRef, true);

        ReincarnationConfig config = Cultivation.getReincarnationConfig().get();
        // A negative setting clamps to 0, and then no failure cooldown is written and any earlier
        // cooldown value stays; 30 s gives now + 30000 ms.
        float cooldownSeconds = Math.max(0f, config.getReincarnationCooldownSecondsOnFailure());
        if (cooldownSeconds > 0f) {
            reincarnation.setCooldownUntilMillis(System.currentTimeMillis() + (long) (cooldownSeconds * 1000f));
        }
        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.reincarnation.title.failed"),
                    Text.of("server.cultivation.reincarnation.title.failedSub"),
                    true);
            playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.abandoned"));
        }
        announce(Text.of("server.cultivation.reincarnation.broadcast.failed")
                .param("player", Message.raw(playerRef.getUsername())));
        // Fired before resetAttempt, so listeners still see the component in its attempting state.
        CultivationEvents.fireReincarnationFailed(new CultivationEvents.ReincarnationFailedEvent(ref, playerRef, true));
        // Cleared last; from the next call on, tick no longer acts on this player.
        reincarnation.resetAttempt();
    }

    private static void complete(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                 @Nonnull Ref<EntityStore> ref,
                                 @Nonnull CultivationComponent cultivation,
                                 @Nonnull ReincarnationComponent reincarnation,
                                 @Nonnull PlayerRef playerRef) {
        // Meditation is stopped first, so meditation-stop listeners run before the realm changes.
        standUp(commandBuffer, ref, cultivation, playerRef);
        endStorm(playerRef);

        ReincarnationConfig config = Cultivation.getReincarnationConfig().get();
        // Captured before setRealm, because the grant and the messages use the realm the ritual
        // started from.
        CultivationRealm fromRealm = cultivation.getRealm();
        // Example: ordinal 5 with 2 realms dropped gives 3; dropping 4 from ordinal 2 gives -2,
        // which is clamped up to BODY_REFINEMENT's ordinal. A negative drop setting counts as 0,
        // leaving the realm as it was while stage and qi are still reset.
        int newOrdinal = Math.max(CultivationRealm.BODY_REFINEMENT.ordinal(),
                fromRealm.ordinal() - Math.max(0, config.getReincarnationRealmsDropped()));
        CultivationRealm toRealm = CultivationRealm.get(newOrdinal);

        cultivation.setRealm(toRealm);
        cultivation.setStage(CultivationStage.EARLY);
        // Stage, qi, the purity and difficulty tracking and the strength percentages are all
        // zeroed, so no progress or bonus from the old realm carries into the new one.
        cultivation.setQi(0f);
        cultivation.setMeditatedQiSinceRankUp(0f);
        CultivationManager.resetQiPurityTracking(cultivation);
        CultivationManager.resetDifficultyTracking(cultivation);
        cultivation.setDifficultyStrengthPercent(0f);
        cultivation.setLocationStrengthPercent(0f);
        cultivation.setTribulationPerformancePercent(0f);
        cultivation.setAuspiciousTimingPercent(0f);
        cultivation.setSacrificePenaltyPercent(0f);

        // Stats and HUD are refreshed only after every field is set, so they reflect the new
        // realm.
        CultivationManager.applyRealmStats(commandBuffer, ref, cultivation);
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);

        // Points scale with the realm left, not with the size of the drop: ordinal 4 at 3 points
        // per realm gives 12, which a per-event max of 10 cuts to 10; ordinal 0 always grants 0.
        int grant = Math.min(
                Math.max(0, config.getReincarnationBloodlinePointsMaxPerEvent()),
                fromRealm.ordinal() * Math.max(0, config.getReincarnationBloodlinePointsPerRealm()));

        // Test profiles never write to the ledger; the title and message still
        // show the grant.
        CultivationProfilesComponent profiles = commandBuffer.getComponent(ref, CultivationProfilesComponent.getComponentType());
        // A missing profiles component counts as a normal profile, so the grant is recorded.
        boolean sandboxProfile = profiles != null && profiles.isTestActive();
        if (!sandboxProfile) {
            // Cached multipliers for this player and their group take in the new points only when
            // their entries are next recomputed, which can lag up to REFRESH_MILLIS plus the queue
            // wait.
            ReincarnationLedger.record(playerRef.getUuid(), playerRef.getUsername(), grant);
        }

        // Hours become milliseconds: 2 hours gives now + 7,200,000 ms; 0 or a negative value
        // leaves the cooldown unchanged.
        float cooldownHours = Math.max(0f, config.getReincarnationCooldownHoursOnSuccess());
        if (cooldownHours > 0f) {
            reincarnation.setCooldownUntilMillis(System.currentTimeMillis() + (long) (cooldownHours * 3600f * 1000f));
        }

        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.reincarnation.title.success"),
                    Text.of("server.cultivation.reincarnation.title.successSub").param("points", String.valueOf(grant)),
                    true);
            playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.success")
                    .param("fromRealm", Text.of(fromRealm.getTranslationKey()))
                    .param("toRealm", Text.of(toRealm.getTranslationKey()))
                    .param("points", String.valueOf(grant)));
        }
        announce(Text.of("server.cultivation.reincarnation.broadcast.success")
                .param("player", Message.raw(playerRef.getUsername()))
                .param("fromRealm", Text.of(fromRealm.getTranslationKey()))
                .param("toRealm", Text.of(toRealm.getTranslationKey())));
        // Fired before resetAttempt, as on the failure path.
        CultivationEvents.fireReincarnation(new CultivationEvents.ReincarnationEvent(ref, playerRef, fromRealm, toRealm, grant));
        reincarnation.resetAttempt();
    }

    /**
     * Stands the player up from meditation on ritual completion, unless a
     * listener vetoes the meditation stop.
     */
    private static void standUp(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                @Nonnull Ref<EntityStore> ref,
                                @Nonnull CultivationComponent cultivation,
                                @Nonnull PlayerRef playerRef) {
        CultivationStateComponent state = commandBuffer.getComponent(ref, CultivationStateComponent.getComponentType());
        // Nothing to stop if the state component is missing or the player is no longer meditating.
        if (state == null || !state.isMeditating()) {
            return;
        }
        // A vetoed stop leaves meditation running, yet complete still goes on with the realm drop.
        if (!CultivationEvents.firePreMeditationStop(new CultivationEvents.PreMeditationStopEvent(
                ref, playerRef, CultivationEvents.MeditationStopReason.RITUAL_COMPLETE))) {
            return;
        }
        // The streak end is recorded while the meditating flag is still true, before it is
        // cleared.
        CultivationManager.recordMeditationStreakEnd(commandBuffer, ref, cultivation, state);
        state.setMeditating(false);
        CultivationManager.setMeditationAnimation(commandBuffer, ref, false);
        CultivationEvents.fireMeditationStop(new CultivationEvents.MeditationStopEvent(
                ref, playerRef, CultivationEvents.MeditationStopReason.RITUAL_COMPLETE));
    }

    private static void strike(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull Vector3d pos,
                               int strikeIndex,
                               @Nonnull ReincarnationConfig config) {
        // Damage is computed first, but the bolt and thunder below play whatever its result or any
        // shield.
        float computed = computeDamage(commandBuffer, ref, strikeIndex, config);
        // NaN marks an entity without a health stat; it still sees the bolt and hears the thunder
        // but takes no damage.
        boolean resolved = !Float.isNaN(computed);

        // The bolt and thunder always play; others hear the thunder in 3D, the
        // ritual player gets it in 2D.
        ParticleUtil.spawnParticleEffect(TribulationTier.forAscension().boltParticleId(), pos, commandBuffer);
        int soundIndex = SoundEvent.getAssetMap().getIndex(STRIKE_SOUND_EVENT_ID);
        if (soundIndex != Integer.MIN_VALUE) {
            // The 3D filter compares each listener's index with the ritual entity's, so the ritual
            // player does not also get the positional copy.
            int ritualIndex = ref.getIndex();
            SoundUtil.playSoundEvent3d(soundIndex, SoundCategory.SFX, pos.x, pos.y, pos.z, STRIKE_THUNDER_VOLUME, STRIKE_THUNDER_PITCH,
                    listener -> listener.getIndex() != ritualIndex, commandBuffer);
            if (playerRef.isValid()) {
                SoundUtil.playSoundEvent2dToPlayer(playerRef, soundIndex, SoundCategory.SFX);
            }
        }

        // A tribulation shield charge absorbs the whole strike.
        PillEffectComponent pillEffects = commandBuffer.getComponent(ref, PillEffectComponent.getComponentType());
        // The shield check comes before the damage checks, so a charge is consumed even on a
        // strike that would have dealt 0.
        if (pillEffects != null && pillEffects.consumeTribulationShieldCharge()) {
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.wardAbsorbed")
                        .param("charges", String.valueOf(pillEffects.getTribulationShieldCharges())));
            }
            return;
        }
        // Skips entities without health and non-lethal strikes that were capped to nothing.
        if (!resolved || computed <= 0f) {
            return;
        }
        // Environment damage with no source entity, passed through DamageSystems like any other
        // hit.
        DamageSystems.executeDamage(ref, commandBuffer, new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, computed));
    }

    /**
     * Strike damage as a percentage of max health, compounding per strike and
     * scaled by the ritual difficulty. Returns {@link Float#NaN} when the entity
     * has no health stat. When {@code reincarnationLethal} is false the hit is
     * capped so the entity keeps at least 1 health above its minimum.
     */
    private static float computeDamage(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull Ref<EntityStore> ref,
                                       int strikeIndex,
                                       @Nonnull ReincarnationConfig config) {
        // A missing stat map and a missing health stat both yield NaN.
        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        if (statMap == null) {
            return Float.NaN;
        }
        EntityStatValue health = statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null) {
            return Float.NaN;
        }
        // Escalation below 1 is raised to 1, so the percentage before difficulty never falls from
        // one strike to the next.
        float escalation = Math.max(1f, config.getReincarnationDamageEscalationPerStrike());
        // Example: a 5 % base, escalation 1.5 and strike index 2 give 5 × 2.25 = 11.25 %; with
        // difficulty 1 and 200 max health the hit is 22.5.
        float percent = config.getReincarnationDamagePercentOfMaxHealth() * (float) Math.pow(escalation, strikeIndex);
        percent *= CultivationModifiers.ritualDifficulty(commandBuffer, ref);
        float amount = health.getMax() * (percent / 100f);
        if (!config.isReincarnationLethal()) {
            // Example: health 15 with minimum 0 allows at most 14; at 0.5 above the minimum the
            // cap clamps to 0.
            float survivableMax = health.get() - health.getMin() - 1f;
            amount = Math.min(amount, Math.max(0f, survivableMax));
        }
        return amount;
    }

    /** Refreshes the storm pulse; a lapsed pulse simply ends the storm. */
    private static void pulseStorm(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                   @Nonnull PlayerRef playerRef,
                                   @Nonnull Vector3d pos,
                                   @Nonnull ReincarnationConfig config) {
        // The storm switch is read from the breakthrough config, so turning it off there also
        // removes the reincarnation storm.
        if (!Cultivation.getBreakthroughConfig().get().isTribulationStormEnabled() || !playerRef.isValid()) {
            return;
        }
        // The world name keys the storm; without a world no pulse is sent, and any existing storm
        // runs out on its lifetime.
        World world = commandBuffer.getStore().getExternalData().getWorld();
        if (world == null) {
            return;
        }
        float tickSeconds = Cultivation.getSpiritVeinConfig().get().getMeditationTickIntervalSeconds();
        // Example: a 1.5 s tick interval × 3 ticks = 4500 ms; 0.5 s gives 1500 ms, which is raised
        // to the 3000 ms floor.
        long ttl = Math.max(STORM_MIN_TTL_MILLIS, (long) (tickSeconds * STORM_TTL_TICKS * 1000f));
        // Keyed by the player's UUID, the same key that endStorm uses.
        TribulationStormManager.pulse(playerRef.getUuid(), world.getName(), pos,
                config.getReincarnationStormRadius(), ttl, TribulationTier.forAscension());
    }

    private static void endStorm(@Nonnull PlayerRef playerRef) {
        // Skipped for an invalid player ref; that storm then ends only when its pulse lapses.
        if (playerRef.isValid()) {
            TribulationStormManager.end(playerRef.getUuid());
        }
    }

    /**
     * Posts a callout when a tick carries the ritual's progress across a
     * milestone fraction — per milestone, not per tick.
     */
    private static void milestoneCallout(@Nonnull PlayerRef playerRef, float before, float after, float required) {
        if (required <= 0f || !playerRef.isValid()) {
            return;
        }
        float beforeFraction = before / required;
        float afterFraction = after / required;
        for (float milestone : MILESTONE_FRACTIONS) {
            // Example: required 60 s and progress from 14.9 to 15.1 move the fraction from 0.248
            // to 0.252 and announce 25; a large enough tick can cross several milestones and send
            // one message for each.
            if (beforeFraction < milestone && afterFraction >= milestone) {
                playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.milestone")
                        .param("percent", String.valueOf(Math.round(milestone * 100f))));
            }
        }
    }

    /**
     * True when the ritual has crossed a fresh multiple of {@code intervalSeconds}
     * since the last tick.
     */
    private static boolean crossedInterval(float progressBefore, float progressAfter, float intervalSeconds) {
        if (intervalSeconds <= 0f) {
            return false;
        }
        // Compares whole-interval counts: with a 10 s interval, 9.8 to 10.3 gives 0 against 1 and
        // returns true, while 10.3 to 19.9 gives 1 against 1 and returns false.
        return (int) (progressBefore / intervalSeconds) != (int) (progressAfter / intervalSeconds);
    }

    private static void announce(@Nonnull Message message) {
        // Without a universe, nothing is broadcast.
        Universe universe = Universe.get();
        if (universe == null) {
            return;
        }
        for (PlayerRef playerRef : universe.getPlayers()) {
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(message);
            }
        }
    }

    // ------------------------------------------------------------------
    // Bloodline helpers
    // ------------------------------------------------------------------

    /** {@code MULTIPLIER_CACHE} entry: value + when it was computed. */
    private record CachedMultiplier(float multiplier, long computedAtMillis) {
    }

    /**
     * Per-player memo of {@link #computeMultiplier}; entries are refreshed once
     * older than {@link #REFRESH_MILLIS}.
     */
    private static final Map<UUID, CachedMultiplier> MULTIPLIER_CACHE = new ConcurrentHashMap<>();
    /**
     * Refresh worklist, drained a couple of entries per call from
     * {@link #getBloodlineMultiplier} instead of recomputing inline.
     */
    private static final Deque<UUID> RECOMPUTE_QUEUE = new ConcurrentLinkedDeque<>();
    /** Guards against double-queueing a player between cache refreshes. */
    private static final Set<UUID> QUEUED_FOR_RECOMPUTE = ConcurrentHashMap.newKeySet();
    /**
     * Budget of queued players recomputed in each getBloodlineMultiplier call, which spreads the
     * group walks over many calls.
     */
    private static final int RECOMPUTES_PER_CALL = 2;
    /**
     * An entry this old or older is still returned once more, and its player is queued for a
     * refresh.
     */
    private static final long REFRESH_MILLIS = 53_000L;

    /**
     * Qi-gain multiplier from the bloodline points of the player's DAO
     * inheritance group, capped by config; {@code 1.0} while reincarnation is
     * disabled or before a value has been computed. Returns the cached value and
     * queues a recompute when it is missing or stale.
     */
    public static float getBloodlineMultiplier(@Nonnull UUID uuid) {
        ReincarnationConfig config = Cultivation.getReincarnationConfig().get();
        if (!config.isReincarnationEnabled()) {
            return 1f;
        }
        long now = System.currentTimeMillis();
        // The queue is drained before this player's lookup, so a call may refresh other players'
        // entries, and a refresh queued by an earlier call can land just in time for this one.
        drainRecomputeQueue(config, RECOMPUTES_PER_CALL);
        CachedMultiplier cached = MULTIPLIER_CACHE.get(uuid);
        // Example: an entry computed 40 s ago is returned directly; at 60 s the old value is still
        // returned on this call and the player is queued.
        if (cached != null && now - cached.computedAtMillis() < REFRESH_MILLIS) {
            return cached.multiplier();
        }
        enqueueRecompute(uuid);
        // A player without an entry gets 1 until a later drain computes one.
        return cached == null ? 1f : cached.multiplier();
    }

    /** Queues {@code uuid} for a cache refresh unless one is already pending. */
    private static void enqueueRecompute(@Nonnull UUID uuid) {
        // Set.add returns false for a UUID that is already pending, which keeps at most one queue
        // entry per player.
        if (QUEUED_FOR_RECOMPUTE.add(uuid)) {
            RECOMPUTE_QUEUE.add(uuid);
        }
    }

    /** Recomputes up to {@code budget} queued multipliers against the current config. */
    private static void drainRecomputeQueue(@Nonnull ReincarnationConfig config, int budget) {
        for (int i = 0; i < budget; i++) {
            UUID next = RECOMPUTE_QUEUE.poll();
            if (next == null) {
                return;
            }
            // Remove before recomputing: a change during the compute re-queues
            // rather than losing the update.
            QUEUED_FOR_RECOMPUTE.remove(next);
            // Uses the config passed in by the caller, so changes to the bonus settings take
            // effect as entries refresh.
            float multiplier = computeMultiplier(next, config);
            // Stamped after computing, so the entry's age counts from when its value was ready.
            MULTIPLIER_CACHE.put(next, new CachedMultiplier(multiplier, System.currentTimeMillis()));
        }
    }

    /**
     * Sum of bloodline points across {@code uuid}'s connected DAO inheritance
     * group ({@code DaoInheritanceGraph.getConnectedMembers(uuid, true)}).
     */
    private static int combinedBloodlinePoints(@Nonnull UUID uuid) {
        // The members come as a set, so each member's points are counted once.
        Set<UUID> connected = DaoInheritanceGraph.getConnectedMembers(uuid, true);
        int combined = 0;
        for (UUID member : connected) {
            combined += ReincarnationLedger.getBloodlinePoints(member);
        }
        return combined;
    }

    /** {@code 1 + min(cap, perPointPercent * points) / 100} over the group's combined points. */
    private static float computeMultiplier(@Nonnull UUID uuid, @Nonnull ReincarnationConfig config) {
        int combined = combinedBloodlinePoints(uuid);
        float capPercent = Math.max(0f, config.getReincarnationBloodlineBonusCapPercent());
        float perPointPercent = Math.max(0f, config.getReincarnationBloodlineBonusPerPointPercent());
        // Example: 2 % per point, a 40 % cap and 30 points give min(40, 60) = 40 and a multiplier
        // of 1.4; zero points give exactly 1.
        float bonusPercent = Math.min(capPercent, perPointPercent * combined);
        return 1f + bonusPercent / 100f;
    }

    /**
     * The {@code cultivation:reincarnation} modifier source: the bloodline
     * qi-gain multiplier; lists no bonuses while the multiplier adds nothing.
     */
    private static void registerModifierSource() {
        // Each query reads through getBloodlineMultiplier, so querying the source also advances
        // the recompute queue.
        CultivationAPI.registerModifierSource("cultivation:reincarnation", new CultivationModifierSource() {
            @Override
            public float qiGainMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref) {
                return multiplierOf(accessor, ref);
            }

            @Override
            @Nonnull
            public List<CultivationBonus> bonuses(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                  @Nonnull Ref<EntityStore> ref) {
                float multiplier = multiplierOf(accessor, ref);
                // Example: a multiplier of 1.4 shows as 40 %; with no points, or a zero setting,
                // the multiplier stays 1 and no bonus is listed.
                float percent = (multiplier - 1f) * 100f;
                if (percent <= 0f) {
                    return List.of();
                }
                List<CultivationBonus> bonuses = new ArrayList<>();
                bonuses.add(CultivationAPI.newBonus("server.cultivation.reincarnation.bonus.source",
                        CultivationAPI.BonusStats.QI_GAIN_PERCENT, percent, true));
                return bonuses;
            }

            private float multiplierOf(@Nonnull ComponentAccessor<EntityStore> accessor,
                                       @Nonnull Ref<EntityStore> ref) {
                PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
                // An entity without a PlayerRef gets 1, meaning no bonus.
                if (playerRef == null) {
                    return 1f;
                }
                return ReincarnationManager.getBloodlineMultiplier(playerRef.getUuid());
            }
        });
    }

    /** Registers the {@code Cultivation:Reincarnation} admin config section. */
    private static void registerAdminConfigSection() {
        // The holder is captured once; the getter lambdas call holder.get() on each read.
        var holder = Cultivation.getReincarnationConfig();
        // Int fields round admin input with Math.rint, which rounds halves to even: 2.5 becomes 2
        // and 3.5 becomes 4. Float fields narrow the double with a cast. The two boolean setters
        // are method references on holder.get(), which bind the config object current at
        // registration, while every other setter calls holder.get() each time.
        CultivationAPI.registerAdminConfigSection(CultivationAPI.newAdminConfigSection(
                "Cultivation:Reincarnation",
                "server.customUI.cultivation.admin.section.reincarnation",
                "server.customUI.cultivation.admin.section.reincarnationHint",
                100_000,
                holder::save,
                List.of(
                        CultivationAPI.newAdminBooleanField(
                                "Cultivation:ReincarnationEnabled",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationEnabled"),
                                () -> holder.get().isReincarnationEnabled(),
                                holder.get()::setReincarnationEnabled),
                        CultivationAPI.newAdminIntField(
                                "Cultivation:ReincarnationMinRealmOrdinal",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationMinRealmOrdinal"),
                                () -> holder.get().getReincarnationMinRealmOrdinal(),
                                value -> holder.get().setReincarnationMinRealmOrdinal((int) Math.rint(value))),
                        CultivationAPI.newAdminIntField(
                                "Cultivation:ReincarnationRealmsDropped",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationRealmsDropped"),
                                () -> holder.get().getReincarnationRealmsDropped(),
                                value -> holder.get().setReincarnationRealmsDropped((int) Math.rint(value))),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:ReincarnationBaseSeconds",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationBaseSeconds"),
                                () -> holder.get().getReincarnationBaseSeconds(),
                                value -> holder.get().setReincarnationBaseSeconds((float) value)),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:ReincarnationStrikeIntervalSeconds",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationStrikeIntervalSeconds"),
                                () -> holder.get().getReincarnationStrikeIntervalSeconds(),
                                value -> holder.get().setReincarnationStrikeIntervalSeconds((float) value)),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:ReincarnationDamagePercent",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationDamagePercent"),
                                () -> holder.get().getReincarnationDamagePercentOfMaxHealth(),
                                value -> holder.get().setReincarnationDamagePercentOfMaxHealth((float) value)),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:ReincarnationDamageEscalationPerStrike",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationDamageEscalationPerStrike"),
                                () -> holder.get().getReincarnationDamageEscalationPerStrike(),
                                value -> holder.get().setReincarnationDamageEscalationPerStrike((float) value)),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:ReincarnationStormRadius",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationStormRadius"),
                                () -> holder.get().getReincarnationStormRadius(),
                                value -> holder.get().setReincarnationStormRadius((float) value)),
                        CultivationAPI.newAdminBooleanField(
                                "Cultivation:ReincarnationLethal",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationLethal"),
                                () -> holder.get().isReincarnationLethal(),
                                holder.get()::setReincarnationLethal),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:ReincarnationCooldownSecondsOnFailure",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationCooldownSecondsOnFailure"),
                                () -> holder.get().getReincarnationCooldownSecondsOnFailure(),
                                value -> holder.get().setReincarnationCooldownSecondsOnFailure((float) value)),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:ReincarnationCooldownHoursOnSuccess",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationCooldownHoursOnSuccess"),
                                () -> holder.get().getReincarnationCooldownHoursOnSuccess(),
                                value -> holder.get().setReincarnationCooldownHoursOnSuccess((float) value)),
                        CultivationAPI.newAdminIntField(
                                "Cultivation:ReincarnationBloodlinePointsPerRealm",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationBloodlinePointsPerRealm"),
                                () -> holder.get().getReincarnationBloodlinePointsPerRealm(),
                                value -> holder.get().setReincarnationBloodlinePointsPerRealm((int) Math.rint(value))),
                        CultivationAPI.newAdminIntField(
                                "Cultivation:ReincarnationBloodlinePointsMaxPerEvent",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationBloodlinePointsMaxPerEvent"),
                                () -> holder.get().getReincarnationBloodlinePointsMaxPerEvent(),
                                value -> holder.get().setReincarnationBloodlinePointsMaxPerEvent((int) Math.rint(value))),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:ReincarnationBloodlineBonusPerPointPercent",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationBloodlineBonusPerPointPercent"),
                                () -> holder.get().getReincarnationBloodlineBonusPerPointPercent(),
                                value -> holder.get().setReincarnationBloodlineBonusPerPointPercent((float) value)),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:ReincarnationBloodlineBonusCapPercent",
                                Message.translation("server.customUI.cultivation.admin.field.reincarnationBloodlineBonusCapPercent"),
                                () -> holder.get().getReincarnationBloodlineBonusCapPercent(),
                                value -> holder.get().setReincarnationBloodlineBonusCapPercent((float) value)))));
    }
}
