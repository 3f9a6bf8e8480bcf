/*
 * Runs the ascension ritual for a player at max level. begin and beginLegacy check the
 * preconditions and mark the AscensionComponent as attempting. tick is then called repeatedly with
 * the elapsed time and the player's position. Each tick requires enough qi in the chunk's spirit
 * vein, refreshes the storm, adds progress, announces the 25/50/75 percent milestones, fires an
 * escalating strike whenever progress crosses a strike interval, and calls complete once
 * requiredSeconds is reached; onAbandonedByStanding is the failure path. complete either flags a
 * true ascension or, for prestige, raises the ascension count and resets the realm, then applies
 * any legacy grant and fires events. registerBuiltins wires three qi-gain modifier sources, the
 * profile-creation hook that spends banked legacy motes, and the admin config panel.
 */
package plugin.siren.Utils.Ascension;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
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
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationBonus;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.CultivationModifierSource;
import plugin.siren.API.ProfileEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.CultivationModifiers;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tribulation.TribulationStormManager;
import plugin.siren.Utils.Tribulation.TribulationTier;

/**
 * Drives the <b>Ascension</b> ritual, attempted at max level. While it runs, the player's chunk
 * spirit vein must hold enough qi, a storm is pulsed overhead, and lightning strikes land on a
 * fixed interval with damage that escalates strike by strike. When the required duration is
 * reached the ritual completes.
 * <p>
 * A <i>peak</i> ascension marks the player as truly ascended. A <i>prestige</i> ascension resets
 * the player to {@link CultivationRealm#BODY_REFINEMENT} and banks one more ascension count, which
 * feeds qi-gain and ritual-ease stacks, a dao alignment nudge, a starting technique on the first
 * prestige, and {@link Technique#TRANSCENDENT_RECKONING} once the Transcendent threshold is reached.
 * A <i>legacy</i> run additionally grants either a sect legacy stack or a self-held legacy mote
 * that is spent on the next profile creation.
 * </p>
 */
public final class AscensionManager {

    /**
     * The class holds only static methods and is never instantiated; all ritual state lives on the
     * player's components, not here.
     */
    private AscensionManager() {
        // util class
    }

    /** Ascension-count thresholds for prestige titles. */
    public static final int[] PRESTIGE_TITLE_THRESHOLDS = {1, 3, 5, 7, 10};

    // ── Strike thunder ──────────────────────────────────────────────────────────────────────
    // Each strike spawns the ascension tier's bolt particle plus a world-space thunder crack at the
    // struck point. The 3D sound excludes the ritual performer, who hears it as a 2D sound instead.
    /** Sound event played at each strike. */
    private static final String STRIKE_SOUND_EVENT_ID = "SFX_Global_Weather_Thunder";
    /** Volume of the strike thunder. */
    private static final float STRIKE_THUNDER_VOLUME = 1.2F;
    /** Pitch of the strike thunder, lowered for a heavier crack. */
    private static final float STRIKE_THUNDER_PITCH = 0.8F;
    /**
     * How many meditation tick intervals each {@link TribulationStormManager pulse} keeps the storm
     * alive for, so a storm refreshed every tick stays continuous.
     */
    private static final int STORM_TTL_TICKS = 3;
    /**
     * Floor on the storm lifetime so a tiny/zero configured tick interval can't collapse the TTL to
     * nothing and leave the cloud flickering between pulses.
     */
    private static final long STORM_MIN_TTL_MILLIS = 3000L;

    /**
     * Whether {@code ascension} has reached the configured
     * {@link BreakthroughConfig#getTranscendentAscensionThreshold() Transcendent threshold} of
     * completions. Reads the present config value, so a threshold change applies immediately.
     *
     * @param ascension the component to read; non-null.
     * @return {@code true} iff {@code ascension.getAscensionCount() >= config.getTranscendentAscensionThreshold()}.
     */
    public static boolean isTranscendent(@Nonnull AscensionComponent ascension) {
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        // The comparison is inclusive, so with a threshold of 3 a count of exactly 3 already
        // counts as Transcendent. complete uses the same rule when deciding to grant the reckoning
        // technique.
        return ascension.getAscensionCount() >= config.getTranscendentAscensionThreshold();
    }


    /** Fractions of the required ritual duration at which progress is called out. */
    private static final float[] MILESTONE_FRACTIONS = {0.25F, 0.5F, 0.75F};

    /**
     * Advances a running ritual for one tick: checks the vein, pulses the storm, adds progress,
     * calls out milestones, fires strikes on each interval, and completes the ritual once the
     * required duration is reached.
     */
    public static void tick(float dt, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                            @Nonnull CultivationComponent cultivation, @Nonnull PlayerRef playerRef,
                            @Nonnull ChunkStore chunkStore, @Nonnull Store<ChunkStore> chunkDataStore,
                            long worldSeed, long now, int centerChunkX, int centerChunkZ,
                            @Nonnull Vector3d pos) {
        // While an external progression provider is registered, the ritual is frozen. The attempt
        // flag, progress and storm are left as they are, so the ritual resumes from the same point
        // if the provider is removed.
        if (CultivationAPI.getProgressionProvider() != null) {
            return;
        }
        AscensionComponent ascension = commandBuffer.getComponent(ref, AscensionComponent.getComponentType());
        // Ticks run for every meditating player, so a missing component or an idle component
        // simply means there is no ritual to advance.
        if (ascension == null || !ascension.isAttempting()) {
            return;
        }
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        // Turning the feature off mid-ritual cancels the attempt without the demotion or cooldown
        // that onAbandonedByStanding applies. The storm is cleared so it does not linger over a
        // ritual that no longer exists.
        if (!config.isAscensionEnabled()) {
            ascension.resetAttempt();
            endStorm(playerRef);
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.disabledMidRitual"));
            }
            return;
        }
        // When the vein is short of qi, the method returns before the storm pulse and before
        // progress is added. Progress is paused rather than lost, and the next tick with enough qi
        // continues from the same value.
        if (!veinReady(chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ,
            config.getAscensionMinChunkQi(), ascension, playerRef)) {
            return;
        }
        // The storm is re-pulsed on every tick that passes the vein check, with a TTL longer than
        // one tick, so a steady ritual keeps one continuous storm. A paused ritual stops
        // refreshing it.
        pulseStorm(commandBuffer, playerRef, pos, config);
        // The value from before and after this tick's increment is what the milestone and strike
        // checks compare. Both rely on detecting a threshold that was crossed inside this single
        // step.
        float before = ascension.getProgressSeconds();
        float after = ascension.addProgress(dt);
        // The duration is recomputed every tick from the current count and the live config, so an
        // admin change to the base seconds or the multiplier takes effect mid-ritual.
        float required = requiredSeconds(ascension, config);
        milestoneCallout(playerRef, before, after, required);
        // The interval has a floor of 0.5 seconds. With an interval of 10, a tick that moves
        // progress from 9.9 to 10.05 changes the truncated quotient from 0 to 1 and fires strike
        // index 1. The first strike is therefore already escalated once, and a large dt that spans
        // several intervals still fires only one strike.
        float strikeInterval = Math.max(0.5f, config.getAscensionStrikeIntervalSeconds());
        if (crossedInterval(before, after, strikeInterval)) {
            strike(commandBuffer, ref, playerRef, pos, (int) (after / strikeInterval), config);
        }
        // Completion is checked after the strike, so the final tick can both land a strike and
        // finish the ritual. Reaching the required time exactly (after == required) completes.
        if (after >= required) {
            complete(commandBuffer, ref, cultivation, ascension, playerRef);
        }
    }

    /**
     * Outcome of begin. Every failure value except CANCELLED is matched by a chat message sent
     * before returning; CANCELLED means a pre-ascension listener vetoed the attempt and no message
     * is sent here.
     */
    public enum BeginResult {
        CANCELLED,
        SUCCESS,
        PROVIDER_ACTIVE,
        DISABLED,
        PRESTIGE_DISABLED,
        NOT_MAX_LEVEL,
        ALREADY_ATTEMPTING,
        ALREADY_TRUE_ASCENDED,
        ON_COOLDOWN,
        NO_COMPONENT
    }

    /**
     * Starts a peak or prestige attempt after running every precondition check, telling the player
     * which one failed.
     */
    @Nonnull
    public static BeginResult begin(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull CultivationComponent cultivation, @Nonnull PlayerRef playerRef,
                                    boolean prestige) {
        // The checks run in a fixed order and the first failure wins, so a player who is both on
        // cooldown and below max level is told only about max level.
        if (CultivationAPI.getProgressionProvider() != null) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.providerActive"));
            return BeginResult.PROVIDER_ACTIVE;
        }
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        if (!config.isAscensionEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.featureDisabled"));
            return BeginResult.DISABLED;
        }
        // A prestige attempt is allowed when either the prestige setting or ReclusiveManager is
        // enabled. Only when both are off does it return PRESTIGE_DISABLED. Peak attempts ignore
        // this check.
        if (prestige && !config.isAscensionPrestigeEnabled() && !ReclusiveManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.prestigeDisabled"));
            return BeginResult.PRESTIGE_DISABLED;
        }
        // Max level is checked before the component lookup, so a player without an
        // AscensionComponent who is also below max level gets NOT_MAX_LEVEL rather than
        // NO_COMPONENT.
        if (!CultivationManager.isMaxLevel(store, ref, cultivation)) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.notReady"));
            return BeginResult.NOT_MAX_LEVEL;
        }
        AscensionComponent ascension = store.getComponent(ref, AscensionComponent.getComponentType());
        if (ascension == null) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.noComponent"));
            return BeginResult.NO_COMPONENT;
        }
        if (ascension.isAttempting()) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.alreadyAttempting"));
            return BeginResult.ALREADY_ATTEMPTING;
        }
        // A finished true ascension blocks only further peak attempts. Prestige stays open,
        // because it resets the player and banks another count.
        if (!prestige && ascension.isTrueAscension()) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.alreadyTrueAscended"));
            return BeginResult.ALREADY_TRUE_ASCENDED;
        }
        // The cooldown is compared against wall-clock time, not the tick's now value. The
        // remaining seconds are truncated, so 2,500 ms left is shown as 2.
        long cooldownUntil = ascension.getCooldownUntilMillis();
        long nowMillis = System.currentTimeMillis();
        if (cooldownUntil > nowMillis) {
            long remainingSeconds = (cooldownUntil - nowMillis) / 1000L;
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.onCooldown")
                .param("seconds", String.valueOf(remainingSeconds)));
            return BeginResult.ON_COOLDOWN;
        }
        // The pre-ascension event fires only after every built-in check has passed, so listeners
        // see only attempts that would otherwise start. A veto leaves the component untouched.
        if (!CultivationEvents.firePreAscension(new CultivationEvents.PreAscensionEvent(ref, playerRef, prestige))) {
            return BeginResult.CANCELLED;
        }
        // From here the ritual is driven by tick. Nothing else in this method advances progress.
        ascension.startAttempt(prestige);
        // Personal feedback is guarded by isValid, but the server-wide broadcast below is sent
        // regardless and reads the username directly.
        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef, Text.of("server.cultivation.ascension.title.begin"),
                Text.of(prestige ? "server.cultivation.ascension.title.beginSubPrestige"
                    : "server.cultivation.ascension.title.beginSub"), true);
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.begun"));
        }
        announce(Text.of(prestige ? "server.cultivation.ascension.broadcast.beginPrestige"
            : "server.cultivation.ascension.broadcast.begin")
            .param("player", Message.raw(playerRef.getUsername())));
        return BeginResult.SUCCESS;
    }

    /**
     * Outcome of beginLegacy. Both the feature switch and the legacy switch map to DISABLED, and
     * they are told apart only by the message sent. NO_SECT applies only to a sect beneficiary.
     */
    public enum LegacyBeginResult {
        CANCELLED,
        SUCCESS,
        PROVIDER_ACTIVE,
        DISABLED,
        NOT_MAX_LEVEL,
        ALREADY_ATTEMPTING,
        ON_COOLDOWN,
        NO_COMPONENT,
        NO_SECT
    }

    /**
     * Starts a legacy attempt for {@code beneficiary} after running every precondition check. A sect
     * beneficiary requires the player to be in a sect.
     */
    @Nonnull
    public static LegacyBeginResult beginLegacy(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                @Nonnull CultivationComponent cultivation,
                                                @Nonnull PlayerRef playerRef,
                                                @Nonnull AscensionComponent.LegacyBeneficiary beneficiary) {
        // The checks mirror begin, but there is no prestige switch and no true-ascension check. A
        // legacy attempt can therefore start after a true ascension, as long as the legacy setting
        // is on.
        if (CultivationAPI.getProgressionProvider() != null) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.providerActive"));
            return LegacyBeginResult.PROVIDER_ACTIVE;
        }
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        if (!config.isAscensionEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.featureDisabled"));
            return LegacyBeginResult.DISABLED;
        }
        // The legacy switch is checked after the general ascension switch, so with both off the
        // player sees the feature-disabled message.
        if (!config.isAscensionLegacyEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.legacyDisabled"));
            return LegacyBeginResult.DISABLED;
        }
        if (!CultivationManager.isMaxLevel(store, ref, cultivation)) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.notReady"));
            return LegacyBeginResult.NOT_MAX_LEVEL;
        }
        AscensionComponent ascension = store.getComponent(ref, AscensionComponent.getComponentType());
        if (ascension == null) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.noComponent"));
            return LegacyBeginResult.NO_COMPONENT;
        }
        if (ascension.isAttempting()) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.alreadyAttempting"));
            return LegacyBeginResult.ALREADY_ATTEMPTING;
        }
        long cooldownUntil = ascension.getCooldownUntilMillis();
        long nowMillis = System.currentTimeMillis();
        if (cooldownUntil > nowMillis) {
            long remainingSeconds = (cooldownUntil - nowMillis) / 1000L;
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.onCooldown")
                .param("seconds", String.valueOf(remainingSeconds)));
            return LegacyBeginResult.ON_COOLDOWN;
        }
        // The sect check here reflects membership only at start. If the player leaves the sect
        // before completion, applyLegacyGrant falls back to a self-held mote instead of failing.
        if (beneficiary == AscensionComponent.LegacyBeneficiary.SECT
            && SectManager.getSectOf(playerRef.getUuid()) == null) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.legacyNoSect"));
            return LegacyBeginResult.NO_SECT;
        }
        // Listeners receive the prestige flag as true for every legacy attempt, so they cannot
        // tell a legacy start from a prestige start through this event's flag.
        if (!CultivationEvents.firePreAscension(new CultivationEvents.PreAscensionEvent(ref, playerRef, true))) {
            return LegacyBeginResult.CANCELLED;
        }
        // The start title and broadcast below reuse the prestige wording for every beneficiary.
        ascension.startLegacyAttempt(beneficiary);
        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef, Text.of("server.cultivation.ascension.title.begin"),
                Text.of("server.cultivation.ascension.title.beginSubPrestige"), true);
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.begun"));
        }
        announce(Text.of("server.cultivation.ascension.broadcast.beginPrestige")
            .param("player", Message.raw(playerRef.getUsername())));
        return LegacyBeginResult.SUCCESS;
    }

    /**
     * Fails the ritual after the player stood up: ends the storm, demotes a stage, applies the
     * failure cooldown, notifies and fires the failure event.
     */
    public static void onAbandonedByStanding(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                             @Nonnull CultivationComponent cultivation,
                                             @Nonnull AscensionComponent ascension,
                                             @Nonnull PlayerRef playerRef) {
        // The storm is ended before anything else so it does not keep pulsing once the attempt is
        // failed.
        endStorm(playerRef);
        CultivationManager.demoteStage(store, ref, cultivation, playerRef, true);
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        // A negative configured cooldown is clamped to zero, and zero leaves any earlier cooldown
        // value untouched. For example, 30 seconds sets the deadline to now plus 30,000 ms, which
        // begin later compares against the wall clock.
        float cooldownSeconds = Math.max(0f, config.getAscensionCooldownSecondsOnFailure());
        if (cooldownSeconds > 0f) {
            ascension.setCooldownUntilMillis(System.currentTimeMillis() + (long) (cooldownSeconds * 1000f));
        }
        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef, Text.of("server.cultivation.ascension.title.failed"),
                Text.of("server.cultivation.ascension.title.failedSub"), true);
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.abandoned"));
        }
        announce(Text.of("server.cultivation.ascension.broadcast.failed")
            .param("player", Message.raw(playerRef.getUsername())));
        // The failure event fires before resetAttempt, so listeners that read the
        // AscensionComponent still see the attempt as it was when it failed.
        CultivationEvents.fireAscensionFailed(new CultivationEvents.AscensionFailedEvent(ref, playerRef, true));
        ascension.resetAttempt();
    }

    /**
     * Finishes a ritual whose progress reached the required seconds. The prestige or peak effects
     * apply first, then the legacy grant, the rewards and the ascension event. Only after all of
     * that is the attempt reset.
     */
    private static void complete(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                 @Nonnull CultivationComponent cultivation, @Nonnull AscensionComponent ascension,
                                 @Nonnull PlayerRef playerRef) {
        // The prestige flag is read once, before any other changes, and reused for the
        // AscensionEvent near the end of this method.
        boolean prestige = ascension.isPrestigeRequested();
        // standUp can be vetoed by a pre-stop listener, and completion carries on either way. The
        // ritual can finish while the player is still flagged as meditating.
        standUp(commandBuffer, ref, cultivation, playerRef);
        endStorm(playerRef);
        if (prestige) {
            BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
            TechniqueManager.getOrCreate(commandBuffer, ref);
            // The count is stored before the dao nudge and the technique checks, so they all see
            // the new value. Example: a count going from 0 to 1 with 5 max stacks and a nudge of 2
            // per stack gives a nudge of 2.
            int newCount = ascension.getAscensionCount() + 1;
            ascension.setAscensionCount(newCount);
            DaoComponent dao = commandBuffer.getComponent(ref, DaoComponent.getComponentType());
            if (dao != null) {
                // prestigeStacks caps the count at the configured maximum, so the nudge stops
                // growing beyond that many prestiges. A zero or negative per-stack value skips the
                // shift entirely.
                float nudge = prestigeStacks(ascension, config) * config.getAscensionPrestigeDaoAffinityNudgePerStack();
                if (nudge > 0f) {
                    RaceConfig raceConfig = Cultivation.getRaceConfig(CultivationManager.getRace(commandBuffer, ref));
                    // Push further toward whichever polarity the body already leans to.
                    boolean towardYin = dao.getYinPercent() >= 50f;
                    DaoManager.shiftAlignment(dao, nudge, towardYin, raceConfig.getQiAlignmentYinBiasPercent());
                }
            }
            // The starting technique is offered only on the first prestige. The granted flag is
            // set only when the configured id resolves to a Technique; a blank or unknown id
            // grants nothing and leaves the flag as it was.
            if (newCount == 1) {
                String startingTechniqueId = config.getAscensionPrestigeStartingTechniqueId();
                if (startingTechniqueId != null && !startingTechniqueId.isBlank()) {
                    Technique startingTechnique = Technique.fromId(startingTechniqueId);
                    if (startingTechnique != null) {
                        TechniqueUnlockManager.grant(commandBuffer, ref, playerRef, startingTechnique,
                            "server.cultivation.ascension.playerMsg.prestigeStartingTechnique");
                        ascension.setStartingTechniqueGranted(true);
                    }
                }
            }
            // The reckoning technique is granted on every prestige at or above the threshold. The
            // title and broadcast fire only on the crossing: with a threshold of 3, going from 2
            // to 3 announces it, while going from 3 to 4 only grants again.
            int transcendentThreshold = config.getTranscendentAscensionThreshold();
            int oldCount = newCount - 1;
            if (newCount >= transcendentThreshold) {
                TechniqueUnlockManager.grantSanctioned(commandBuffer, ref, playerRef, Technique.TRANSCENDENT_RECKONING,
                    "server.cultivation.ascension.playerMsg.transcendentGranted");
                if (oldCount < transcendentThreshold) {
                    if (playerRef.isValid()) {
                        EventTitleUtil.showEventTitleToPlayer(playerRef,
                            Text.of("server.cultivation.ascension.title.transcendent"),
                            Text.of("server.cultivation.ascension.title.transcendentSub"), true);
                    }
                    announce(Text.of("server.cultivation.ascension.broadcast.transcendent")
                        .param("player", Message.raw(playerRef.getUsername())));
                }
            }
            // Prestige resets progression to Body Refinement Early with zero qi. Every tracked
            // percentage is cleared so nothing from the previous run carries into the new one. The
            // ascension count and spent legacy motes are left as they are.
            cultivation.setRealm(CultivationRealm.BODY_REFINEMENT);
            cultivation.setStage(CultivationStage.EARLY);
            cultivation.setQi(0f);
            cultivation.setMeditatedQiSinceRankUp(0f);
            CultivationManager.resetQiPurityTracking(cultivation);
            CultivationManager.resetDifficultyTracking(cultivation);
            cultivation.setDifficultyStrengthPercent(0f);
            cultivation.setLocationStrengthPercent(0f);
            cultivation.setTribulationPerformancePercent(0f);
            cultivation.setAuspiciousTimingPercent(0f);
            cultivation.setSacrificePenaltyPercent(0f);
            // Realm stats are reapplied only after the realm and stage are reset, so health and
            // other stats match the fresh realm before the HUD refresh displays them.
            CultivationManager.applyRealmStats(commandBuffer, ref, cultivation);
            CultivationManager.refreshHud(commandBuffer, ref, cultivation);
            if (playerRef.isValid()) {
                EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.ascension.title.prestigeSuccess"),
                    Text.of("server.cultivation.ascension.title.prestigeSuccessSub")
                        .param("count", String.valueOf(newCount)), true);
                playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.prestigeSuccess")
                    .param("count", String.valueOf(newCount)));
            }
            announce(Text.of("server.cultivation.ascension.broadcast.prestigeSuccess")
                .param("player", Message.raw(playerRef.getUsername()))
                .param("count", String.valueOf(newCount)));
        } else {
            // A peak completion leaves the realm and the ascension count unchanged. It only sets
            // the true-ascension flag, which blocks further peak attempts in begin.
            ascension.setTrueAscension(true);
            CultivationManager.refreshHud(commandBuffer, ref, cultivation);
            if (playerRef.isValid()) {
                EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.ascension.title.peakSuccess"),
                    Text.of("server.cultivation.ascension.title.peakSuccessSub"), true);
                playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.peakSuccess"));
            }
            announce(Text.of("server.cultivation.ascension.broadcast.peakSuccess")
                .param("player", Message.raw(playerRef.getUsername())));
        }
        // The legacy grant runs after either branch, so it is applied on top of whatever the
        // prestige or peak branch already did.
        if (ascension.isLegacyRequested()) {
            applyLegacyGrant(ref, ascension, playerRef);
        }
        // Rewards and the ascension event come after all component changes. The event reports the
        // count after any prestige increment, and resetAttempt runs last so that listeners still
        // see the attempt.
        AscensionRewards.onCompleted(commandBuffer, ref, playerRef);
        CultivationEvents.fireAscension(new CultivationEvents.AscensionEvent(ref, playerRef,
            ascension.getAscensionCount(), prestige));
        ascension.resetAttempt();
    }

    /**
     * Grants the legacy reward: a sect legacy stack when the sect beneficiary is still in a sect,
     * otherwise a banked self-held legacy mote.
     */
    private static void applyLegacyGrant(@Nonnull Ref<EntityStore> ref, @Nonnull AscensionComponent ascension,
                                         @Nonnull PlayerRef playerRef) {
        // A sect grant needs a requested sect beneficiary, a valid player and a current sect. If
        // any of these is missing, the grant falls back to a self mote and fellBack records that
        // it switched.
        AscensionComponent.LegacyBeneficiary requested = ascension.getLegacyBeneficiary();
        boolean grantSect = requested == AscensionComponent.LegacyBeneficiary.SECT;
        boolean fellBack = false;
        Sect sect = null;
        if (grantSect) {
            // An invalid player reference is treated as having no sect, which forces the fallback
            // even when the player might still belong to a sect.
            sect = playerRef.isValid() ? SectManager.getSectOf(playerRef.getUuid()) : null;
            if (sect == null) {
                grantSect = false;
                fellBack = true;
            }
        }
        String sectName = null;
        if (grantSect) {
            // The sect's legacy count is raised and then persisted through writeLibraryState. The
            // sect legacy modifier source reads this count live, so every member gains the bonus
            // from their next evaluation.
            sect.incrementLegacyCount();
            SectManager.writeLibraryState(sect);
            sectName = sect.getName();
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.legacySectInscribed")
                    .param("sect", sectName).param("count", String.valueOf(sect.getLegacyCount())));
            }
            announce(Text.of("server.cultivation.ascension.broadcast.legacySect")
                .param("player", Message.raw(playerRef.getUsername())).param("sect", sectName));
        } else {
            // The mote is only banked here. It adds nothing until
            // registerLegacyMoteProfileListener spends it on the next profile creation.
            ascension.addUnspentLegacyMote();
            if (playerRef.isValid()) {
                if (fellBack) {
                    playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.legacySectFallback"));
                }
                playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.legacySelfMoteBanked")
                    .param("motes", String.valueOf(ascension.getUnspentLegacyMotes())));
            }
        }
        // For a self or fallback grant, the event carries grantSect as false and sectName as null;
        // fellBack tells the two cases apart.
        CultivationEvents.fireAscensionLegacy(new CultivationEvents.AscensionLegacyEvent(ref, playerRef, grantSect,
            fellBack, sectName));
    }

    /**
     * Ends meditation for a completed ritual, following the same sequence as a normal stop:
     * pre-stop event, streak record, flag cleared, animation off, stop event. It does nothing if
     * the player is not meditating.
     */
    private static void standUp(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                @Nonnull CultivationComponent cultivation, @Nonnull PlayerRef playerRef) {
        CultivationStateComponent state = commandBuffer.getComponent(ref,
            CultivationStateComponent.getComponentType());
        if (state == null || !state.isMeditating()) {
            return;
        }
        // A listener may veto the stop, in which case the player stays meditating and no stop
        // event fires.
        if (!CultivationEvents.firePreMeditationStop(new CultivationEvents.PreMeditationStopEvent(ref, playerRef,
            CultivationEvents.MeditationStopReason.RITUAL_COMPLETE))) {
            return;
        }
        // The streak end is recorded while the state still reads as meditating, before the flag is
        // cleared on the next line.
        CultivationManager.recordMeditationStreakEnd(commandBuffer, ref, cultivation, state);
        state.setMeditating(false);
        CultivationManager.setMeditationAnimation(commandBuffer, ref, false);
        CultivationEvents.fireMeditationStop(new CultivationEvents.MeditationStopEvent(ref, playerRef,
            CultivationEvents.MeditationStopReason.RITUAL_COMPLETE));
    }

    /**
     * Whether the centre chunk's spirit vein holds at least {@code requiredQi}. Admin bypass always
     * passes. A blocked player is told once per block reason (too weak vs. depleted).
     */
    private static boolean veinReady(@Nonnull ChunkStore chunkStore, @Nonnull Store<ChunkStore> chunkDataStore,
                                     long worldSeed, long now, int centerChunkX, int centerChunkZ, float requiredQi,
                                     @Nonnull AscensionComponent ascension, @Nonnull PlayerRef playerRef) {
        // Admin bypass skips the vein lookup and clears the notice, so a later non-bypassed block
        // is announced again.
        if (AdminBypass.isActive(playerRef)) {
            ascension.setVeinBlockNotice(0);
            return true;
        }
        long chunkIndex = ChunkUtil.indexChunk(centerChunkX, centerChunkZ);
        Ref<ChunkStore> chunkRef = chunkStore.getChunkReference(chunkIndex);
        // An unloaded or invalid chunk blocks progress silently, without a notice, until the chunk
        // becomes available.
        if (chunkRef == null || !chunkRef.isValid()) {
            return false;
        }
        SpiritVeinComponent vein = SpiritVeinManager.getOrCreateVein(chunkDataStore, chunkRef, chunkIndex, worldSeed);
        // The vein is regenerated up to now before its qi is read, so the check sees qi restored
        // since the last tick. The ritual does not drain the vein here.
        SpiritVeinManager.regenerate(vein, now);
        if (vein.getQi() >= requiredQi) {
            ascension.setVeinBlockNotice(0);
            return true;
        }
        // A notice value of 1 means the vein's maximum can never reach the requirement, 2 means it
        // is only depleted right now, and 0 means no block. A message is sent only when the value
        // changes. Example: depleted for several ticks gives one message; after a refill resets it
        // to 0, a new depletion sends it again.
        boolean tooWeak = vein.getMaxQi() < requiredQi;
        int notice = tooWeak ? 1 : 2;
        if (ascension.getVeinBlockNotice() != notice) {
            ascension.setVeinBlockNotice(notice);
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of(tooWeak ? "server.cultivation.ascension.playerMsg.veinTooWeak"
                        : "server.cultivation.ascension.playerMsg.veinDepleted")
                    .param("qi", String.valueOf(Math.round(vein.getQi())))
                    .param("required", String.valueOf(Math.round(requiredQi))));
            }
        }
        return false;
    }

    /**
     * The strike's visuals and thunder always play, even when a ward later absorbs the damage. The
     * sound plays in 3D for everyone except the performer, who hears it in 2D.
     */
    private static void strike(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull Vector3d pos, int strikeIndex,
                               @Nonnull BreakthroughConfig config) {
        // Damage is computed before the effects. NaN means the health stat could not be read, and
        // in that case only the effects play.
        float computed = computeDamage(commandBuffer, ref, strikeIndex, config);
        boolean resolved = !Float.isNaN(computed);
        ParticleUtil.spawnParticleEffect(TribulationTier.forAscension().boltParticleId(), pos, commandBuffer);
        int soundIndex = SoundEvent.getAssetMap().getIndex(STRIKE_SOUND_EVENT_ID);
        // Integer.MIN_VALUE is what getIndex returns here for an unknown sound id. In that case
        // the thunder is skipped, but the particle and damage still apply.
        if (soundIndex != Integer.MIN_VALUE) {
            int ritualIndex = ref.getIndex();
            SoundUtil.playSoundEvent3d(soundIndex, SoundCategory.SFX, pos.x, pos.y, pos.z,
                STRIKE_THUNDER_VOLUME, STRIKE_THUNDER_PITCH,
                listener -> listener.getIndex() != ritualIndex, commandBuffer);
            if (playerRef.isValid()) {
                SoundUtil.playSoundEvent2dToPlayer(playerRef, soundIndex, SoundCategory.SFX);
            }
        }
        // A tribulation ward charge absorbs the whole strike.
        PillEffectComponent pillEffects = commandBuffer.getComponent(ref, PillEffectComponent.getComponentType());
        // A ward charge is consumed on every strike while charges remain, even when the computed
        // damage is zero or unreadable.
        if (pillEffects != null && pillEffects.consumeTribulationShieldCharge()) {
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.wardAbsorbed")
                    .param("charges", String.valueOf(pillEffects.getTribulationShieldCharges())));
            }
            return;
        }
        // Damage is dealt as environmental damage with no source entity, and only when it is a
        // real positive number.
        if (resolved && computed > 0f) {
            DamageSystems.executeDamage(ref, commandBuffer,
                new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, computed));
        }
    }

    /**
     * Strike damage as a percent of max health, compounded by the escalation factor per strike and
     * scaled by ritual difficulty. Non-lethal mode caps it to leave the player alive. Returns NaN
     * when health can't be read.
     */
    private static float computeDamage(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                       int strikeIndex, @Nonnull BreakthroughConfig config) {
        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        if (statMap == null) {
            return Float.NaN;
        }
        EntityStatValue health = statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null) {
            return Float.NaN;
        }
        // An escalation value below 1 is raised to 1, so strikes never get weaker. Example: 10
        // percent base, escalation 1.5, strike index 2 gives 10 × 2.25 = 22.5 percent. A ritual
        // difficulty of 0.8 lowers that to 18 percent, which is 36 damage against 200 max health.
        float escalation = Math.max(1f, config.getAscensionDamageEscalationPerStrike());
        float percent = config.getAscensionDamagePercentOfMaxHealth() * (float) Math.pow(escalation, strikeIndex);
        // The ritual difficulty comes from all registered modifier sources, including the prestige
        // ease source, whose factor never drops below 0.5.
        percent *= CultivationModifiers.ritualDifficulty(commandBuffer, ref);
        float amount = health.getMax() * (percent / 100f);
        if (!config.isAscensionLethal()) {
            // Non-lethal mode leaves at least one point above the stat's minimum. With 30 current
            // health and a minimum of 0, the cap is 29. Once health is at the minimum plus 1 or
            // lower, the cap is 0 and the strike deals nothing.
            float survivableMax = health.get() - health.getMin() - 1f;
            amount = Math.min(amount, Math.max(0f, survivableMax));
        }
        return amount;
    }

    /**
     * Keeps the player's storm alive for a few more tick intervals. The storm is keyed by the
     * player's UUID, so each ritual refreshes its own cloud. It is skipped when the storm feature
     * is off or the player is no longer valid.
     */
    private static void pulseStorm(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull PlayerRef playerRef,
                                   @Nonnull Vector3d pos, @Nonnull BreakthroughConfig config) {
        if (!config.isTribulationStormEnabled() || !playerRef.isValid()) {
            return;
        }
        World world = commandBuffer.getStore().getExternalData().getWorld();
        if (world == null) {
            return;
        }
        float tickSeconds = Cultivation.getSpiritVeinConfig().get().getMeditationTickIntervalSeconds();
        // Example: a 1-second meditation tick gives 1 × 3 × 1000 = 3,000 ms, and a 2-second tick
        // gives 6,000 ms. A 0.5-second tick gives 1,500 ms, which the floor raises to 3,000.
        long ttl = Math.max(STORM_MIN_TTL_MILLIS, (long) (tickSeconds * STORM_TTL_TICKS * 1000f));
        TribulationStormManager.pulse(playerRef.getUuid(), world.getName(), pos, config.getAscensionStormRadius(),
            ttl, TribulationTier.forAscension());
    }

    /**
     * Ending the storm needs the player's UUID, so it happens only for a valid player reference.
     */
    private static void endStorm(@Nonnull PlayerRef playerRef) {
        if (playerRef.isValid()) {
            TribulationStormManager.end(playerRef.getUuid());
        }
    }

    /** Ritual duration: the base seconds multiplied once per completed ascension. */
    public static float requiredSeconds(@Nonnull AscensionComponent ascension, @Nonnull BreakthroughConfig config) {
        // The multiplier is floored at 1, so repeat rituals never get shorter. Example: 60 base
        // seconds with a multiplier of 1.5 and 2 completed ascensions gives 60 × 2.25 = 135
        // seconds. A count of 0 gives the base duration.
        return config.getAscensionBaseSeconds() * (float) Math.pow(Math.max(1f,
            config.getAscensionDurationPerAscensionMultiplier()), ascension.getAscensionCount());
    }

    /**
     * Compares progress fractions before and after this tick against each milestone. One large
     * step can cross several milestones and announce all of them.
     */
    private static void milestoneCallout(@Nonnull PlayerRef playerRef, float before, float after, float required) {
        // A required time of zero or less skips the callouts, which also avoids dividing by zero
        // below.
        if (required <= 0f || !playerRef.isValid()) {
            return;
        }
        float beforeFraction = before / required;
        float afterFraction = after / required;
        for (float milestone : MILESTONE_FRACTIONS) {
            // Example: with 100 seconds required, moving from 24.9 to 25.1 crosses 0.25 and sends
            // "25". The next tick, from 25.1 onward, does not repeat it, because the before
            // fraction is already past the milestone.
            if (beforeFraction < milestone && afterFraction >= milestone) {
                playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.milestone")
                    .param("percent", String.valueOf(Math.round(milestone * 100f))));
            }
        }
    }

    /**
     * True when the truncated number of completed intervals changed during this tick. Example: an
     * interval of 5 with progress moving from 4.8 to 5.1 gives quotients 0 and 1, so it returns
     * true. A zero or negative interval never counts.
     */
    private static boolean crossedInterval(float progressBefore, float progressAfter, float intervalSeconds) {
        if (intervalSeconds <= 0f) {
            return false;
        }
        return (int) (progressBefore / intervalSeconds) != (int) (progressAfter / intervalSeconds);
    }

    /** Sends {@code message} to every valid online player. */
    private static void announce(@Nonnull Message message) {
        // Without a running universe there is no one to reach, so the broadcast is dropped.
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

    /**
     * Caps the count at the configured maximum, with a negative maximum treated as 0. Example: 7
     * ascensions with a maximum of 5 gives 5 stacks.
     */
    private static int prestigeStacks(@Nonnull AscensionComponent ascension, @Nonnull BreakthroughConfig config) {
        return Math.min(ascension.getAscensionCount(), Math.max(0, config.getAscensionPrestigeMaxStacks()));
    }

    /**
     * Registers the {@code cultivation:ascension} prestige-stack {@link CultivationModifierSource}:
     * qi-gain and ritual-ease bonuses scaling with the capped ascension count, plus a trait line for
     * an ascendant body or a true ascension.
     */
    private static void registerModifierSource() {
        // All four callbacks read the component and the config on every call, so changing the
        // count or the settings takes effect on the next evaluation without registering the source
        // again.
        CultivationAPI.registerModifierSource("cultivation:ascension",
            new CultivationModifierSource() {
                // Example: 3 stacks at 5 percent each gives a multiplier of 1.15. With no stacks
                // it returns the neutral factor 1.
                @Override
                public float qiGainMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                              @Nonnull Ref<EntityStore> ref) {
                    int stacks = stacksOf(accessor, ref);
                    if (stacks <= 0) {
                        return 1f;
                    }
                    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                    return 1f + stacks * (config.getAscensionPrestigeQiGainPercentPerStack() / 100f);
                }

                // Example: 3 stacks at 10 percent each gives 0.7. 6 stacks would give 0.4, which
                // the floor raises to 0.5.
                @Override
                public float ritualDifficultyMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                        @Nonnull Ref<EntityStore> ref) {
                    int stacks = stacksOf(accessor, ref);
                    if (stacks <= 0) {
                        return 1f;
                    }
                    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                    float reduction = stacks * (config.getAscensionPrestigeRitualEasePercentPerStack() / 100f);
                    // Floor the surviving fraction so a high stack count can't fully trivialise the
                    // confrontation; every ritual keeps meaningful danger.
                    return Math.max(0.5f, 1f - reduction);
                }

                // These percentages are for display and use the same per-stack values as the
                // multipliers. The ease bonus is reported under the ritual speed stat, and a value
                // of zero or less is left out.
                @Override
                @Nonnull
                public List<CultivationBonus> bonuses(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                      @Nonnull Ref<EntityStore> ref) {
                    int stacks = stacksOf(accessor, ref);
                    if (stacks <= 0) {
                        return List.of();
                    }
                    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                    List<CultivationBonus> bonuses = new ArrayList<>();
                    float qiPercent = stacks * config.getAscensionPrestigeQiGainPercentPerStack();
                    if (qiPercent > 0f) {
                        bonuses.add(CultivationAPI.newBonus(
                            "server.cultivation.ascension.bonus.source",
                            CultivationAPI.BonusStats.QI_GAIN_PERCENT, qiPercent, true));
                    }
                    float easePercent = stacks * config.getAscensionPrestigeRitualEasePercentPerStack();
                    if (easePercent > 0f) {
                        bonuses.add(CultivationAPI.newBonus(
                            "server.cultivation.ascension.bonus.source",
                            CultivationAPI.BonusStats.RITUAL_SPEED_PERCENT, easePercent, true));
                    }
                    return bonuses;
                }

                // A positive ascension count takes precedence, so a player who has prestiged shows
                // only the ascendant-body trait, even if a true ascension is also flagged.
                @Override
                @Nonnull
                public List<Message> traits(@Nonnull ComponentAccessor<EntityStore> accessor,
                                            @Nonnull Ref<EntityStore> ref) {
                    AscensionComponent ascension = accessor.getComponent(
                        ref, AscensionComponent.getComponentType());
                    if (ascension == null) {
                        return List.of();
                    }
                    if (ascension.getAscensionCount() > 0) {
                        return List.of(Text.of("server.cultivation.ascension.trait.ascendantBody")
                            .param("count", String.valueOf(ascension.getAscensionCount())));
                    }
                    return ascension.isTrueAscension()
                        ? List.of(Text.of("server.cultivation.ascension.trait.ascended")) : List.of();
                }

                // A player without an AscensionComponent gets no stacks, so every callback above
                // falls back to its neutral result.
                private int stacksOf(@Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> ref) {
                    AscensionComponent ascension = accessor.getComponent(
                        ref, AscensionComponent.getComponentType());
                    if (ascension == null) {
                        return 0;
                    }
                    return prestigeStacks(ascension, Cultivation.getBreakthroughConfig().get());
                }
            });
    }

    /**
     * Registers the {@code cultivation:sectLegacy} {@link CultivationModifierSource}: a qi-gain bonus
     * whose magnitude is read from the player's current sect's legacy count on every evaluation, so
     * leaving the sect removes it at once. A player without a sect gets nothing.
     */
    private static void registerSectLegacyModifierSource() {
        // The source holds no state of its own. The bonus follows the player's current sect
        // membership and that sect's legacy count every time it is evaluated.
        CultivationAPI.registerModifierSource("cultivation:sectLegacy",
            new CultivationModifierSource() {
                // Example: a sect legacy count of 4 with a maximum of 3 and 2 percent per stack
                // gives 1 + 3 × 0.02 = 1.06.
                @Override
                public float qiGainMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                              @Nonnull Ref<EntityStore> ref) {
                    int stacks = sectLegacyStacks(accessor, ref);
                    if (stacks <= 0) {
                        return 1f;
                    }
                    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                    return 1f + stacks * (config.getAscensionLegacySectPercentPerStack() / 100f);
                }

                @Override
                @Nonnull
                public List<CultivationBonus> bonuses(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                      @Nonnull Ref<EntityStore> ref) {
                    int stacks = sectLegacyStacks(accessor, ref);
                    if (stacks <= 0) {
                        return List.of();
                    }
                    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                    float percent = stacks * config.getAscensionLegacySectPercentPerStack();
                    return List.of(CultivationAPI.newBonus(
                        "server.cultivation.ascension.bonus.sectLegacySource",
                        CultivationAPI.BonusStats.QI_GAIN_PERCENT, percent, true));
                }

                /**
                 * The legacy count the caller inherits from their sect, capped at
                 * {@link BreakthroughConfig#getAscensionLegacySectMaxStacks()}. Read fresh from
                 * {@link SectManager} on every call.
                 */
                private int sectLegacyStacks(@Nonnull ComponentAccessor<EntityStore> accessor,
                                             @Nonnull Ref<EntityStore> ref) {
                    // The player is resolved through the PlayerRef component, so an entity without
                    // one gets no sect bonus.
                    PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
                    if (playerRef == null) {
                        return 0;
                    }
                    Sect sect = SectManager.getSectOf(playerRef.getUuid());
                    if (sect == null) {
                        return 0;
                    }
                    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                    return Math.min(sect.getLegacyCount(),
                        Math.max(0, config.getAscensionLegacySectMaxStacks()));
                }
            });
    }

    /**
     * Registers the {@code cultivation:legacyMote} {@link CultivationModifierSource}: every spent
     * legacy mote adds {@link BreakthroughConfig#getAscensionLegacyMotePercent()} to qi gain. Banked
     * (unspent) motes don't count. The bonus stops once the live realm reaches
     * {@link BreakthroughConfig#getAscensionLegacyMoteFadeRealm()}.
     */
    private static void registerLegacyMoteModifierSource() {
        // The count here is the spent total on the CultivationComponent. Unspent motes banked on
        // the AscensionComponent are not read.
        CultivationAPI.registerModifierSource("cultivation:legacyMote",
            new CultivationModifierSource() {
                // Example: 2 spent motes at 5 percent each gives a multiplier of 1.10.
                @Override
                public float qiGainMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                              @Nonnull Ref<EntityStore> ref) {
                    int spent = moteSpentStacks(accessor, ref);
                    if (spent <= 0) {
                        return 1f;
                    }
                    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                    return 1f + spent * (config.getAscensionLegacyMotePercent() / 100f);
                }

                @Override
                @Nonnull
                public List<CultivationBonus> bonuses(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                      @Nonnull Ref<EntityStore> ref) {
                    int spent = moteSpentStacks(accessor, ref);
                    if (spent <= 0) {
                        return List.of();
                    }
                    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                    float percent = spent * config.getAscensionLegacyMotePercent();
                    return List.of(CultivationAPI.newBonus(
                        "server.cultivation.ascension.bonus.legacyMoteSource",
                        CultivationAPI.BonusStats.QI_GAIN_PERCENT, percent, true));
                }

                /** The spent-mote count to contribute, or 0 at or above the fade realm. */
                private int moteSpentStacks(@Nonnull ComponentAccessor<EntityStore> accessor,
                                            @Nonnull Ref<EntityStore> ref) {
                    CultivationComponent cultivation = accessor.getComponent(
                        ref, CultivationComponent.getComponentType());
                    if (cultivation == null) {
                        return 0;
                    }
                    int spent = cultivation.getLegacyMotesSpent();
                    if (spent <= 0) {
                        return 0;
                    }
                    // Gated on the live realm, so a body back below the fade realm regains the bonus.
                    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                    // The realm's enum ordinal is compared directly with the configured integer,
                    // inclusive. With a fade value of 3, a realm whose ordinal is 3 or higher
                    // contributes nothing.
                    if (cultivation.getRealm().ordinal() >= config.getAscensionLegacyMoteFadeRealm()) {
                        return 0;
                    }
                    return spent;
                }
            });
    }

    /**
     * On each freshly created profile with banked legacy motes, spends one mote into the spent count,
     * unless the spent count already reached
     * {@link BreakthroughConfig#getAscensionLegacyMoteMaxSpent()}.
     */
    private static void registerLegacyMoteProfileListener() {
        // The listener fires on profile creation. It moves at most one mote per profile from the
        // banked count on the AscensionComponent to the spent count on the CultivationComponent.
        ProfileEvents.onProfileCreate(event -> {
            Ref<EntityStore> ref = event.ref();
            if (!ref.isValid()) {
                return;
            }
            Store<EntityStore> store = ref.getStore();
            AscensionComponent ascension = store.getComponent(
                ref, AscensionComponent.getComponentType());
            // Nothing happens without a banked mote, so the spent count can only grow through
            // earlier legacy grants.
            if (ascension == null || ascension.getUnspentLegacyMotes() <= 0) {
                return;
            }
            CultivationComponent cultivation = store.getComponent(
                ref, CultivationComponent.getComponentType());
            if (cultivation == null) {
                return;
            }
            BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
            // A negative cap is treated as 0. Once the spent count reaches the cap, further motes
            // stay banked and are not consumed.
            int cap = Math.max(0, config.getAscensionLegacyMoteMaxSpent());
            if (cultivation.getLegacyMotesSpent() >= cap) {
                return;
            }
            // The banked count goes down and the spent count goes up by one each. The legacy mote
            // modifier source reads only the spent count.
            ascension.setUnspentLegacyMotes(ascension.getUnspentLegacyMotes() - 1);
            cultivation.setLegacyMotesSpent(cultivation.getLegacyMotesSpent() + 1);
            PlayerRef playerRef = event.player();
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.legacyMoteSpent")
                    .param("spent", String.valueOf(cultivation.getLegacyMotesSpent())));
            }
        });
    }

    /**
     * Registers all built-in Ascension components for the cultivation system during plugin setup.
     * This includes modifier sources, configuration sections, and the legacy profile listener.
     */
    public static void registerBuiltins() {
        // Each modifier source is registered under its own id: ascension stacks, sect legacy and
        // legacy motes. The admin panel and the profile listener are wired in the same call.
        registerModifierSource();
        registerSectLegacyModifierSource();
        registerLegacyMoteModifierSource();
        registerAdminConfigSection();
        registerLegacyMoteProfileListener();
    }

    /**
     * Registers the {@code Cultivation:Ascension} section in the admin config panel, with one field
     * per ascension setting. Getters read the live {@link BreakthroughConfig}; the section saves
     * through the config holder.
     */
    private static void registerAdminConfigSection() {
        // The section's values are read through the holder rather than captured at this point, so
        // the panel shows the live config.
        Config<BreakthroughConfig> holder = Cultivation.getBreakthroughConfig();
        // The numeric getters and setters are lambdas that call holder.get() on every use. The
        // boolean and text setters are method references like holder.get()::setX, which call
        // holder.get() once when this list is built and bind to that config object. Integer fields
        // round the panel's value with Math.rint, so 3.6 becomes 4 and 2.5 becomes 2.
        CultivationAPI.registerAdminConfigSection(CultivationAPI.newAdminConfigSection(
            "Cultivation:Ascension",
            "server.customUI.cultivation.admin.section.ascension",
            "server.customUI.cultivation.admin.section.ascensionHint",
            100000,
            holder::save,
            List.of(
                CultivationAPI.newAdminBooleanField("Cultivation:AscensionEnabled",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionEnabled"),
                    () -> holder.get().isAscensionEnabled(),
                    holder.get()::setAscensionEnabled),
                CultivationAPI.newAdminConfigField("Cultivation:AscensionMinChunkQi",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionMinChunkQi"),
                    () -> holder.get().getAscensionMinChunkQi(),
                    v -> holder.get().setAscensionMinChunkQi((float) v)),
                CultivationAPI.newAdminConfigField("Cultivation:AscensionBaseSeconds",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionBaseSeconds"),
                    () -> holder.get().getAscensionBaseSeconds(),
                    v -> holder.get().setAscensionBaseSeconds((float) v)),
                CultivationAPI.newAdminConfigField("Cultivation:AscensionDurationPerAscensionMultiplier",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionDurationPerAscensionMultiplier"),
                    () -> holder.get().getAscensionDurationPerAscensionMultiplier(),
                    v -> holder.get().setAscensionDurationPerAscensionMultiplier((float) v)),
                CultivationAPI.newAdminConfigField("Cultivation:AscensionStrikeIntervalSeconds",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionStrikeIntervalSeconds"),
                    () -> holder.get().getAscensionStrikeIntervalSeconds(),
                    v -> holder.get().setAscensionStrikeIntervalSeconds((float) v)),
                CultivationAPI.newAdminConfigField("Cultivation:AscensionDamagePercent",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionDamagePercent"),
                    () -> holder.get().getAscensionDamagePercentOfMaxHealth(),
                    v -> holder.get().setAscensionDamagePercentOfMaxHealth((float) v)),
                CultivationAPI.newAdminConfigField("Cultivation:AscensionDamageEscalationPerStrike",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionDamageEscalationPerStrike"),
                    () -> holder.get().getAscensionDamageEscalationPerStrike(),
                    v -> holder.get().setAscensionDamageEscalationPerStrike((float) v)),
                CultivationAPI.newAdminBooleanField("Cultivation:AscensionLethal",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionLethal"),
                    () -> holder.get().isAscensionLethal(),
                    holder.get()::setAscensionLethal),
                CultivationAPI.newAdminConfigField("Cultivation:AscensionCooldownSecondsOnFailure",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionCooldownSecondsOnFailure"),
                    () -> holder.get().getAscensionCooldownSecondsOnFailure(),
                    v -> holder.get().setAscensionCooldownSecondsOnFailure((float) v)),
                CultivationAPI.newAdminConfigField("Cultivation:AscensionStormRadius",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionStormRadius"),
                    () -> holder.get().getAscensionStormRadius(),
                    v -> holder.get().setAscensionStormRadius((float) v)),
                // Prestige
                CultivationAPI.newAdminBooleanField("Cultivation:AscensionPrestigeEnabled",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionPrestigeEnabled"),
                    () -> holder.get().isAscensionPrestigeEnabled(),
                    holder.get()::setAscensionPrestigeEnabled),
                CultivationAPI.newAdminConfigField("Cultivation:AscensionPrestigeQiGainPercentPerStack",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionPrestigeQiGainPercentPerStack"),
                    () -> holder.get().getAscensionPrestigeQiGainPercentPerStack(),
                    v -> holder.get().setAscensionPrestigeQiGainPercentPerStack((float) v)),
                CultivationAPI.newAdminConfigField("Cultivation:AscensionPrestigeRitualEasePercentPerStack",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionPrestigeRitualEasePercentPerStack"),
                    () -> holder.get().getAscensionPrestigeRitualEasePercentPerStack(),
                    v -> holder.get().setAscensionPrestigeRitualEasePercentPerStack((float) v)),
                CultivationAPI.newAdminIntField("Cultivation:AscensionPrestigeMaxStacks",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionPrestigeMaxStacks"),
                    () -> holder.get().getAscensionPrestigeMaxStacks(),
                    v -> holder.get().setAscensionPrestigeMaxStacks((int) Math.rint(v))),
                CultivationAPI.newAdminConfigField("Cultivation:AscensionPrestigeDaoAffinityNudgePerStack",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionPrestigeDaoAffinityNudgePerStack"),
                    () -> holder.get().getAscensionPrestigeDaoAffinityNudgePerStack(),
                    v -> holder.get().setAscensionPrestigeDaoAffinityNudgePerStack((float) v)),
                CultivationAPI.newAdminTextField("Cultivation:AscensionPrestigeStartingTechniqueId",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionPrestigeStartingTechniqueId"),
                    () -> holder.get().getAscensionPrestigeStartingTechniqueId(),
                    holder.get()::setAscensionPrestigeStartingTechniqueId),
                // Legacy
                CultivationAPI.newAdminBooleanField("Cultivation:AscensionLegacyEnabled",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionLegacyEnabled"),
                    () -> holder.get().isAscensionLegacyEnabled(),
                    holder.get()::setAscensionLegacyEnabled),
                CultivationAPI.newAdminConfigField("Cultivation:AscensionLegacySectPercentPerStack",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionLegacySectPercentPerStack"),
                    () -> holder.get().getAscensionLegacySectPercentPerStack(),
                    v -> holder.get().setAscensionLegacySectPercentPerStack((float) v)),
                CultivationAPI.newAdminIntField("Cultivation:AscensionLegacySectMaxStacks",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionLegacySectMaxStacks"),
                    () -> holder.get().getAscensionLegacySectMaxStacks(),
                    v -> holder.get().setAscensionLegacySectMaxStacks((int) Math.rint(v))),
                CultivationAPI.newAdminConfigField("Cultivation:AscensionLegacyMotePercent",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionLegacyMotePercent"),
                    () -> holder.get().getAscensionLegacyMotePercent(),
                    v -> holder.get().setAscensionLegacyMotePercent((float) v)),
                CultivationAPI.newAdminIntField("Cultivation:AscensionLegacyMoteMaxSpent",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionLegacyMoteMaxSpent"),
                    () -> holder.get().getAscensionLegacyMoteMaxSpent(),
                    v -> holder.get().setAscensionLegacyMoteMaxSpent((int) Math.rint(v))),
                // The realm ordinal at which spent self-legacy motes stop contributing.
                CultivationAPI.newAdminIntField("Cultivation:AscensionLegacyMoteFadeRealm",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionLegacyMoteFadeRealm"),
                    () -> holder.get().getAscensionLegacyMoteFadeRealm(),
                    v -> holder.get().setAscensionLegacyMoteFadeRealm((int) Math.rint(v))),
                // Transcendent threshold and aura.
                CultivationAPI.newAdminIntField("Cultivation:TranscendentAscensionThreshold",
                    Message.translation("server.customUI.cultivation.admin.field.transcendentAscensionThreshold"),
                    () -> holder.get().getTranscendentAscensionThreshold(),
                    v -> holder.get().setTranscendentAscensionThreshold((int) Math.rint(v))),
                CultivationAPI.newAdminBooleanField("Cultivation:TranscendentAuraEnabled",
                    Message.translation("server.customUI.cultivation.admin.field.transcendentAuraEnabled"),
                    () -> holder.get().isTranscendentAuraEnabled(),
                    holder.get()::setTranscendentAuraEnabled)
            )));
    }
}
