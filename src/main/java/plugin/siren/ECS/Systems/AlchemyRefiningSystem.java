/*
 * Runs each active alchemy ritual on a fixed interval for entities that have both a cultivation
 * and a ritual component. Each tick it applies queued singe damage, checks that the player is
 * still in the cauldron's world and radius, drains qi, updates the cauldron HUD, drives the
 * tending prompts, and adds progress. When the ritual is disrupted, or its progress reaches the
 * target duration, it takes a TendSnapshot of the tending state and clears the ritual. It then
 * resolves botch damage, mastery XP, chat summaries and refine events. Tending state lives in the
 * ritual's Tending object. Open prompt windows are also published to AlchemyTendInput under the
 * player's UUID and removed again when they expire or the ritual ends.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.AlchemyEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AlchemyMasteryComponent;
import plugin.siren.ECS.Components.AlchemyRitualComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.Utils.Alchemy.AlchemyManager;
import plugin.siren.Utils.Alchemy.AlchemyMasteryManager;
import plugin.siren.Utils.Alchemy.AlchemyTendAction;
import plugin.siren.Utils.Alchemy.AlchemyTendGauge;
import plugin.siren.Utils.Alchemy.AlchemyTendInput;
import plugin.siren.Utils.Alchemy.AlchemyTendOutcome;
import plugin.siren.Utils.Alchemy.AlchemyTendingManager;
import plugin.siren.Utils.Alchemy.PillGrade;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.GrandDao.GrandDaoManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CultivationHud;

/**
 * The interval is passed to the constructor, and tick uses dt as elapsed seconds for both the qi
 * drain and the ritual progress.
 */
public class AlchemyRefiningSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * Particle asset ids spawned at the cauldron position: one for a successful refine, one for a
     * plain failure, one for a botch.
     */
    private static final String SUCCESS_PARTICLE_ID      = "Cultivation_QiGathering";
    private static final String FIZZLE_PARTICLE_ID       = "Explosion_Fail";
    private static final String BOTCH_PARTICLE_ID        = "Explosion_Small";
    /**
     * Sound event ids looked up by name in playSound; an id missing from the asset map makes that
     * sound a silent no-op.
     */
    private static final String TEND_HEAT_PROMPT_SOUND_EVENT_ID   = "SFX_Furnace_Bench_Processing";
    private static final String TEND_VAPOR_PROMPT_SOUND_EVENT_ID  = "SFX_Alchemy_Bench_Open";
    private static final String TEND_MISSED_SOUND_EVENT_ID        = "SFX_Campfire_Processing_End";
    private static final String TEND_COMPLETE_SOUND_EVENT_ID      = "SFX_Furnace_Bench_Processing_Complete";

    private final ComponentType<EntityStore, CultivationComponent>  cultivationComponentType;
    private final ComponentType<EntityStore, AlchemyRitualComponent> ritualComponentType;

    /**
     * The interval is handed to DelayedEntitySystem; the two component types are kept for the
     * query and for per-entity lookups in tick.
     */
    public AlchemyRefiningSystem(final float intervalSec,
                                 @Nonnull final ComponentType<EntityStore, CultivationComponent>  cultivationComponentType,
                                 @Nonnull final ComponentType<EntityStore, AlchemyRitualComponent> ritualComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.ritualComponentType      = ritualComponentType;
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        // Only entities that carry both components are ticked, so tick never runs for a ritual
        // without cultivation data.
        return Query.and(cultivationComponentType, ritualComponentType);
    }

    @Override
    public void tick(final float dt, final int index, @Nonnull final ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull final Store<EntityStore> store, @Nonnull final CommandBuffer<EntityStore> commandBuffer) {
        // With alchemy globally disabled the ritual is left untouched rather than cleared, so its
        // progress simply stops advancing.
        if (!AlchemyManager.isEnabled()) return;

        final Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        final AlchemyRitualComponent ritual    = archetypeChunk.getComponent(index, ritualComponentType);
        final CultivationComponent   cultivation = archetypeChunk.getComponent(index, cultivationComponentType);
        // Inactive rituals are skipped, which keeps an idle component on the entity from draining
        // qi or showing the HUD.
        if (ritual == null || !ritual.isActive() || cultivation == null) return;

        final PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // A ritual without a valid PlayerRef is cleared silently: no messages, damage, XP or
        // refine events are produced.
        if (playerRef == null || !playerRef.isValid()) {
            ritual.clear();
            return;
        }

        // Queued singes are applied before the disruption check, so damage already owed still
        // lands on a tick that goes on to interrupt the ritual.
        applyPendingSinges(commandBuffer, ref, ritual.getTending(), playerRef);

        final Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        final World world = player == null ? null : player.getWorld();
        final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        final AlchemyConfig config = Cultivation.getAlchemyConfig().get();

        // Disruption is checked in stages: a missing world or transform, or a world name different
        // from the cauldron's, interrupts at once without a distance test.
        boolean disrupted = world == null
                || transform == null
                || !ritual.getCauldronWorld().equals(world.getName());

        if (!disrupted) {
            final Vector3d pos = transform.getPosition();
            final double dx = pos.x - ritual.getCauldronX();
            final double dy = pos.y - ritual.getCauldronY();
            final double dz = pos.z - ritual.getCauldronZ();
            final double radius = config.getCauldronInteractionRadiusBlocks();
            // Squared distances are compared so no square root is needed; with radius 4 and an
            // offset of (3, 0, 3), 9 + 0 + 9 = 18 > 16, so the player counts as having walked
            // away.
            disrupted = dx * dx + dy * dy + dz * dz > radius * radius;
        }

        // The drain scales with the tick length; 2 qi per second with dt 0.5 costs 1 qi this tick.
        final float drainPerTick = ritual.getQiDrainPerSecond() * dt;
        // Too little qi for a full tick's drain interrupts the ritual instead of draining what is
        // left.
        if (!disrupted && cultivation.getQi() < drainPerTick) disrupted = true;

        if (disrupted) {
            interruptRitual(commandBuffer, ref, cultivation, ritual, playerRef);
            return;
        }

        // The clamp keeps qi from going below zero, for example through float rounding.
        cultivation.setQi(Math.max(0.0F, cultivation.getQi() - drainPerTick));
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);

        // The HUD fraction is progress over target, clamped to [0, 1]; 6 of 20 seconds gives 0.3,
        // and a non-positive target shows 0.
        final CultivationHud cultivationHud = getCultivationHud(commandBuffer, ref);
        if (cultivationHud != null) {
            final Message pillName = pillNameMessage(ritual.getPillEffect());
            final float fraction = ritual.getTargetDurationSeconds() > 0.0F
                    ? Math.max(0.0F, Math.min(1.0F, ritual.getProgressSeconds() / ritual.getTargetDurationSeconds()))
                    : 0.0F;
            // Progress is added only after this point, so on the first tick it is still exactly
            // zero and the cauldron panel is shown; later ticks only update it along with the
            // gauge glyphs.
            if (ritual.getProgressSeconds() == 0.0F)
                cultivationHud.showCauldron(pillName, fraction);
            else
                cultivationHud.updateCauldronProgress(pillName, fraction, gaugeGlyphs(ritual.getTending()));
        }

        // Tending runs before progress is added, so prompt due times are compared against progress
        // as it stood before this tick's dt.
        tickTending(commandBuffer, ref, ritual, playerRef, config);

        ritual.addProgress(dt);
        // The ritual completes once progress reaches the target; a target of zero or less
        // completes on the first tick that gets this far.
        if (ritual.getProgressSeconds() < ritual.getTargetDurationSeconds()) return;

        // The transform is non-null here, because a null transform would already have marked the
        // tick as disrupted.
        completeRitual(commandBuffer, ref, ritual, playerRef, transform.getPosition());
    }

    /**
     * An interruption always ends as a failure. Whether it is a botch is rolled on its own,
     * without regard to herb quality, mastery or tending.
     */
    private static void interruptRitual(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                        @Nonnull final Ref<EntityStore> ref,
                                        @Nonnull final CultivationComponent cultivation,
                                        @Nonnull final AlchemyRitualComponent ritual,
                                        @Nonnull final PlayerRef playerRef) {
        final String pillEffect = ritual.getPillEffect();
        // The snapshot has to be taken before clear(), while the tending counts and score are
        // still on the component; it also unpublishes any open prompt window.
        final TendSnapshot tend = TendSnapshot.captureAndReset(ritual, playerRef);
        ritual.clear();
        hideCauldronIfShown(commandBuffer, ref);

        // A botch causes explosion damage in resolveFailure and forfeits the failure XP in
        // awardFailureXp.
        final boolean botch = AlchemyManager.rollBotch();

        playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.interrupted"));
        resolveFailure(commandBuffer, ref, cultivation, playerRef, botch);
        awardFailureXp(commandBuffer, ref, playerRef, botch, tend.sharpCount);
        // success is false, so an engaged player gets the summary without a grade.
        sendTendSummary(playerRef, tend, false, null);

        AlchemyEvents.fireRefineComplete(new AlchemyEvents.RefineCompleteEvent(
                ref, playerRef, pillEffect,
                botch ? AlchemyEvents.RefineOutcome.BOTCH : AlchemyEvents.RefineOutcome.FAILED, null));
    }

    /**
     * Turns a finished ritual into a graded pill or a failure. The outcome roll combines herb
     * quality, mastery and the tending delta.
     */
    private static void completeRitual(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull final Ref<EntityStore> ref,
                                       @Nonnull final AlchemyRitualComponent ritual,
                                       @Nonnull final PlayerRef playerRef,
                                       @Nonnull final Vector3d cauldronPos) {
        // Cultivation is fetched through the command buffer and may be null; it is only needed by
        // resolveFailure, which is guarded below.
        final CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());

        // The pill effect and herb quality are read before clear() wipes the ritual.
        final String pillEffect = ritual.getPillEffect();
        final float herbQualityAvg = ritual.getHerbQualityAvg();

        final TendSnapshot tend = TendSnapshot.captureAndReset(ritual, playerRef);
        ritual.clear();
        hideCauldronIfShown(commandBuffer, ref);

        final float masteryFraction = AlchemyMasteryManager.getLadderFraction(commandBuffer, ref);
        final AlchemyEvents.PreRefineCompleteEvent preEvent = new AlchemyEvents.PreRefineCompleteEvent(
                ref, playerRef, pillEffect, herbQualityAvg, masteryFraction);
        // A listener can veto completion. By then the ritual is already cleared, the HUD hidden
        // and tending reset, so a vetoed ritual ends with no message, XP, particles or refine
        // event.
        if (!AlchemyEvents.firePreRefineComplete(preEvent)) return;

        // Herb quality and mastery fraction are read back from the pre-event rather than from the
        // local values taken above.
        final AlchemyManager.RollResult roll = AlchemyManager.rollOutcome(
                preEvent.herbQualityAvg(), preEvent.masteryLadderFraction(), tend.tendDelta);
        if (!roll.isSuccess()) {
            playerRef.sendMessage(Text.of(roll.isBotch()
                    ? "server.cultivation.alchemy.playerMsg.botched" : "server.cultivation.alchemy.playerMsg.wasted"));
            // A plain waste causes no damage because resolveFailure returns early unless the roll
            // is a botch.
            if (cultivation != null) resolveFailure(commandBuffer, ref, cultivation, playerRef, roll.isBotch());
            ParticleUtil.spawnParticleEffect(roll.isBotch() ? BOTCH_PARTICLE_ID : FIZZLE_PARTICLE_ID, cauldronPos, commandBuffer);
            awardFailureXp(commandBuffer, ref, playerRef, roll.isBotch(), tend.sharpCount);
            sendTendSummary(playerRef, tend, false, null);
            AlchemyEvents.fireRefineComplete(new AlchemyEvents.RefineCompleteEvent(
                    ref, playerRef, pillEffect,
                    roll.isBotch() ? AlchemyEvents.RefineOutcome.BOTCH : AlchemyEvents.RefineOutcome.FAILED, null));
            return;
        }

        // The pill item is resolved only after a successful roll; an unknown effect logs a warning
        // and returns, so the player gets no pill, XP, summary or refine event.
        final String itemId = AlchemyManager.pillItemIdForEffect(pillEffect);
        if (itemId == null) {
            Cultivation.LOGGER.atWarning().log("AlchemyRefiningSystem completed a ritual with unknown pill effect '%s'.", pillEffect);
            return;
        }

        // awardPill returning false switches the message to the no-room variant, but the success
        // particles, XP and SUCCESS event still follow.
        final boolean awarded = AlchemyManager.awardPill(commandBuffer, ref, itemId, roll.getGrade());
        ParticleUtil.spawnParticleEffect(SUCCESS_PARTICLE_ID, cauldronPos, commandBuffer);
        // The completion sound plays only when tending was enabled for this ritual.
        if (tend.tendingWasEnabled)
            playSound(commandBuffer, cauldronPos, TEND_COMPLETE_SOUND_EVENT_ID, 1.0F, 1.0F);
        if (awarded) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.refined")
                    .param("grade", Text.of(roll.getGrade().getTranslationKey())));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.refinedNoRoom"));
        }

        awardSuccessXp(commandBuffer, ref, playerRef, roll.getGrade(), tend.sharpCount);
        sendTendSummary(playerRef, tend, true, roll.getGrade());

        AlchemyEvents.fireRefineComplete(new AlchemyEvents.RefineCompleteEvent(
                ref, playerRef, pillEffect, AlchemyEvents.RefineOutcome.SUCCESS, roll.getGrade()));
    }

    /**
     * Only a botch deals damage, as a percentage of max health. With max 100 and 25 percent the
     * hit is 25. If the explosion is configured as non-lethal and health is 20 with a minimum of
     * 0, the hit is capped at 20 - 0 - 1 = 19, leaving 1 health.
     */
    private static void resolveFailure(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull final Ref<EntityStore> ref,
                                       @Nonnull final CultivationComponent cultivation,
                                       @Nonnull final PlayerRef playerRef,
                                       final boolean botch) {
        if (!botch) return;
        final AlchemyConfig config = Cultivation.getAlchemyConfig().get();
        final EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        final EntityStatValue health = statMap == null ? null : statMap.get(DefaultEntityStatTypes.getHealth());
        // Without a health stat the botch deals no damage.
        if (health == null) return;

        float amount = health.getMax() * (config.getRefineBotchExplosionDamagePercentOfMaxHealth() / 100.0F);
        if (!config.isRefineBotchExplosionLethal()) {
            // survivableMax can be negative when health is already at or near its minimum; the
            // max(0) below then turns the hit into zero and no damage is applied.
            final float survivableMax = health.get() - health.getMin() - 1.0F;
            amount = Math.min(amount, Math.max(0.0F, survivableMax));
        }
        if (amount > 0.0F)
            DamageSystems.executeDamage(ref, commandBuffer, new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, amount));
    }

    /**
     * Success XP is a base amount plus one step per grade ordinal plus a bonus per sharp tend.
     * With base 10, step 5, grade ordinal 2 and 3 sharp tends at 2 each, the total is 10 + 10 + 6
     * = 26.
     */
    private static void awardSuccessXp(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull final Ref<EntityStore> ref,
                                       @Nonnull final PlayerRef playerRef,
                                       @Nonnull final PillGrade grade,
                                       final int sharpTendCount) {
        final AlchemyMasteryComponent mastery = AlchemyMasteryManager.getOrCreate(commandBuffer, ref);
        float xp = AlchemyMasteryManager.getBaseXpPerSuccess()
                + AlchemyMasteryManager.getXpPerGradeStep() * grade.ordinal();
        if (sharpTendCount > 0)
            xp += Cultivation.getAlchemyConfig().get().getMasteryXpPerSharpTend() * sharpTendCount;

        final int levelsGained = AlchemyMasteryManager.addXp(commandBuffer, ref, mastery, playerRef, xp);
        // The level-up message reads the mastery level after addXp has applied the gain; Grand Dao
        // grants are checked only when at least one level was gained.
        if (levelsGained > 0) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.masteryLevelUp")
                    .param("level", String.valueOf(mastery.getLevel())));
            GrandDaoManager.maybeGrantAndAnnounce(commandBuffer, ref, playerRef);
        }
    }

    /**
     * A botch earns nothing. A plain failure earns a fraction of the success base plus the same
     * sharp-tend bonus; with base 10, fraction 0.25 and 1 sharp tend at 2, the total is 2.5 + 2 =
     * 4.5.
     */
    private static void awardFailureXp(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull final Ref<EntityStore> ref,
                                       @Nonnull final PlayerRef playerRef,
                                       final boolean botch,
                                       final int sharpTendCount) {
        if (botch) return;
        final AlchemyMasteryComponent mastery = AlchemyMasteryManager.getOrCreate(commandBuffer, ref);
        float xp = AlchemyMasteryManager.getBaseXpPerSuccess() * AlchemyMasteryManager.getXpFailureFraction();
        if (sharpTendCount > 0)
            xp += Cultivation.getAlchemyConfig().get().getMasteryXpPerSharpTend() * sharpTendCount;

        final int levelsGained = AlchemyMasteryManager.addXp(commandBuffer, ref, mastery, playerRef, xp);
        if (levelsGained > 0) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.masteryLevelUp")
                    .param("level", String.valueOf(mastery.getLevel())));
            GrandDaoManager.maybeGrantAndAnnounce(commandBuffer, ref, playerRef);
        }
    }

    /**
     * Returns null when the player has turned the HUD off in their settings; a missing settings
     * component counts as enabled. The custom HUD registered under the plugin id is returned only
     * when it is a CultivationHud.
     */
    private static @Nullable CultivationHud getCultivationHud(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                                              @Nonnull final Ref<EntityStore> ref) {
        final CultivationSettingsComponent settings = commandBuffer.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        if (settings != null && !settings.isHudEnabled()) return null;
        final Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        if (player == null) return null;
        return player.getHudManager().getCustomHud("plugin.siren:cultivation_hud") instanceof CultivationHud hud ? hud : null;
    }

    private static void hideCauldronIfShown(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                            @Nonnull final Ref<EntityStore> ref) {
        final CultivationHud cultivationHud = getCultivationHud(commandBuffer, ref);
        if (cultivationHud != null) cultivationHud.hideCauldron();
    }

    /**
     * Uses the pill item's localized name when the effect maps to an item; otherwise the raw
     * effect string is passed to Text.of.
     */
    @Nonnull
    private static Message pillNameMessage(@Nullable final String pillEffect) {
        final String itemId = AlchemyManager.pillItemIdForEffect(pillEffect);
        return itemId != null ? Text.of("items." + itemId + ".name") : Text.of(pillEffect);
    }

    /**
     * Two gauges are rendered side by side; a heat offset of 1.6 and a vapor offset of -0.4 render
     * as "H:++  V:.".
     */
    @Nonnull
    private static String gaugeGlyphs(@Nonnull final AlchemyRitualComponent.Tending tending) {
        return gaugeGlyph('H', tending.heatOffset) + "  " + gaugeGlyph('V', tending.vaporOffset);
    }

    @Nonnull
    private static String gaugeGlyph(final char label, final float offset) {
        // The magnitude is rounded and capped at 4 marks. A small offset such as -0.3 rounds to 0
        // and shows a single '.' even though its sign is negative.
        final int magnitude = Math.min(4, Math.round(Math.abs(offset)));
        final char fill = offset > 0.0F ? '+' : offset < 0.0F ? '-' : '.';
        final StringBuilder bar = new StringBuilder().append(label).append(':');
        if (magnitude == 0) bar.append('.');
        else for (int i = 0; i < magnitude; i++) bar.append(fill);
        return bar.toString();
    }

    /**
     * Each tick either handles the open prompt (by expiring it or refreshing the countdown) or
     * tries to open a new one, never both. So the next prompt can open on the tick after a miss at
     * the earliest.
     */
    private static void tickTending(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                    @Nonnull final Ref<EntityStore> ref,
                                    @Nonnull final AlchemyRitualComponent ritual,
                                    @Nonnull final PlayerRef playerRef,
                                    @Nonnull final AlchemyConfig config) {
        final AlchemyRitualComponent.Tending tending = ritual.getTending();
        if (!tending.enabled) return;

        if (tending.currentAction != null) {
            // Prompt windows are timed in wall-clock milliseconds rather than dt, so their length
            // does not depend on the system's tick interval.
            if (System.currentTimeMillis() >= tending.windowClosesMillis) {
                resolveMissed(commandBuffer, ref, tending, playerRef);
            } else {
                final CultivationHud cultivationHud = getCultivationHud(commandBuffer, ref);
                if (cultivationHud != null) {
                    final long remainingMillis = Math.max(0L, tending.windowClosesMillis - System.currentTimeMillis());
                    // The countdown rounds up, so 1200 ms left shows 2 seconds and an exhausted
                    // window shows 0.
                    cultivationHud.updateTendCountdown((int) Math.ceil(remainingMillis / 1000.0));
                }
            }
            return;
        }

        tryOpenPrompt(commandBuffer, ref, ritual, tending, playerRef, config);
    }

    private static void tryOpenPrompt(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                      @Nonnull final Ref<EntityStore> ref,
                                      @Nonnull final AlchemyRitualComponent ritual,
                                      @Nonnull final AlchemyRitualComponent.Tending tending,
                                      @Nonnull final PlayerRef playerRef,
                                      @Nonnull final AlchemyConfig config) {
        // No more prompts open once promptCount have been delivered.
        if (tending.promptsDelivered >= tending.promptCount) return;

        // Prompt n becomes due at lead-in plus n intervals of progress. With lead-in 5 and
        // interval 8, the third prompt (n = 2) is due at 21 seconds. At most one opens per tick,
        // so a late prompt pushes the following ones to open as soon as the current window is
        // resolved.
        final float dueAtSeconds = config.getTendPromptLeadInSeconds()
                + tending.promptsDelivered * config.getTendPromptIntervalSeconds();
        if (ritual.getProgressSeconds() < dueAtSeconds) return;

        // Favour the gauge that has drifted further (2 in 3), coin flip when they are equal.
        final float heatMag  = Math.abs(tending.heatOffset);
        final float vaporMag = Math.abs(tending.vaporOffset);
        final boolean heatChosen;
        // nextInt(3) < 2 holds for 0 and 1, so heat is picked two times in three when it has
        // drifted further.
        if (heatMag > vaporMag)       heatChosen = ThreadLocalRandom.current().nextInt(3) < 2;
        else if (vaporMag > heatMag)  heatChosen = ThreadLocalRandom.current().nextInt(3) == 0;
        else                          heatChosen = ThreadLocalRandom.current().nextBoolean();

        final AlchemyTendGauge gauge = heatChosen ? AlchemyTendGauge.HEAT : AlchemyTendGauge.VAPOR;
        final AlchemyTendAction action = pickCorrectiveAction(tending, gauge);

        final long now = System.currentTimeMillis();
        // A window of 4 seconds with sharpFraction 0.25 closes 4000 ms after opening and has its
        // sharp cutoff 1000 ms after opening.
        final long closesAt = now + tending.windowSeconds * 1000L;
        final long sharpCutoff = now + Math.round(tending.windowSeconds * 1000L * tending.sharpFraction);

        // The window is stored on the tending state, which tickTending checks for expiry, and is
        // published to AlchemyTendInput under the player's UUID together with the sharp cutoff.
        tending.currentAction = action;
        tending.currentGauge = gauge;
        tending.windowOpenedMillis = now;
        tending.windowClosesMillis = closesAt;
        // Counting the prompt here is what marks the player as engaged in a later TendSnapshot and
        // moves the next due time forward.
        tending.promptsDelivered++;
        AlchemyTendInput.publishWindow(playerRef.getUuid(),
                new AlchemyTendingManager.Window(action, gauge, now, closesAt), sharpCutoff);

        final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null)
            playSound(commandBuffer, transform.getPosition(),
                    gauge == AlchemyTendGauge.HEAT ? TEND_HEAT_PROMPT_SOUND_EVENT_ID : TEND_VAPOR_PROMPT_SOUND_EVENT_ID,
                    0.5F, 1.0F);

        final CultivationSettingsComponent settings = commandBuffer.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        // The explainer is sent only once per player; the seen flag is stored on the settings
        // component, and a player without settings never gets it.
        if (settings != null && !settings.hasSeenFireWatch()) {
            settings.setSeenFireWatch(true);
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.tend.playerMsg.explainer"));
        }

        final CultivationHud cultivationHud = getCultivationHud(commandBuffer, ref);
        // With the HUD the prompt is shown graphically. Without it, a chat cue names either just
        // the gauge (vague cue) or the corrective action itself.
        if (cultivationHud != null) {
            cultivationHud.showTendPrompt(tending.windowSeconds);
        } else if (tending.cueVague) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.tend.playerMsg.promptVague")
                    .param("gauge", Text.of(gauge.getTranslationKey())));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.tend.playerMsg.promptAction")
                    .param("action", Text.of(action.getTranslationKey())));
        }
    }

    /**
     * Picks the action that moves the chosen gauge back toward zero: heat above zero calls for
     * DAMP and below for FAN; vapor above zero calls for STIR and below for SEAL. An exactly zero
     * offset gets either action at random.
     */
    private static AlchemyTendAction pickCorrectiveAction(@Nonnull final AlchemyRitualComponent.Tending tending,
                                                          @Nonnull final AlchemyTendGauge gauge) {
        if (gauge == AlchemyTendGauge.HEAT) {
            if (tending.heatOffset > 0.0F) return AlchemyTendAction.DAMP;
            if (tending.heatOffset < 0.0F) return AlchemyTendAction.FAN;
            return ThreadLocalRandom.current().nextBoolean() ? AlchemyTendAction.DAMP : AlchemyTendAction.FAN;
        }
        if (tending.vaporOffset > 0.0F) return AlchemyTendAction.STIR;
        if (tending.vaporOffset < 0.0F) return AlchemyTendAction.SEAL;
        return ThreadLocalRandom.current().nextBoolean() ? AlchemyTendAction.STIR : AlchemyTendAction.SEAL;
    }

    /**
     * A window that ran out is scored as MISSED using the ritual's miss and fumble scales.
     * Clearing the action and gauge lets tickTending open the next prompt on a later tick, and the
     * window is unpublished.
     */
    private static void resolveMissed(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                      @Nonnull final Ref<EntityStore> ref,
                                      @Nonnull final AlchemyRitualComponent.Tending tending,
                                      @Nonnull final PlayerRef playerRef) {
        tending.missedCount++;
        tending.scoreSum += AlchemyTendingManager.scorePrompt(AlchemyTendOutcome.MISSED,
                tending.missScale, tending.fumbleScale);
        tending.currentAction = null;
        tending.currentGauge = null;
        AlchemyTendInput.unpublishWindow(playerRef.getUuid());

        final CultivationHud cultivationHud = getCultivationHud(commandBuffer, ref);
        if (cultivationHud != null) {
            cultivationHud.hideTendPrompt();
            // The HUD tally shows sharp, steady and fumbled prompts only, so a miss changes the
            // score but not these three numbers.
            cultivationHud.updateTendTally(tending.sharpCount, tending.steadyCount, tending.fumbleCount);
        }

        final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null)
            playSound(commandBuffer, transform.getPosition(), TEND_MISSED_SOUND_EVENT_ID, 0.3F, 1.0F);
    }

    /**
     * The pending count is zeroed before the health lookup, so queued singes are used up even when
     * there is no health stat to damage.
     */
    private static void applyPendingSinges(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                           @Nonnull final Ref<EntityStore> ref,
                                           @Nonnull final AlchemyRitualComponent.Tending tending,
                                           @Nonnull final PlayerRef playerRef) {
        if (tending.pendingSinges <= 0) return;
        final int count = tending.pendingSinges;
        tending.pendingSinges = 0;

        final AlchemyConfig config = Cultivation.getAlchemyConfig().get();
        final EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        final EntityStatValue health = statMap == null ? null : statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null) return;

        // Each singe costs a percentage of max health; with max 100, 5 percent and 3 singes the
        // total is 15. Unlike a botch, the total is always capped so at least 1 health above the
        // minimum remains.
        final float perSinge = health.getMax() * (config.getTendFumbleSingePercentOfMaxHealth() / 100.0F);
        float amount = perSinge * count;
        final float survivableMax = health.get() - health.getMin() - 1.0F;
        amount = Math.min(amount, Math.max(0.0F, survivableMax));
        if (amount > 0.0F)
            DamageSystems.executeDamage(ref, commandBuffer, new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, amount));
    }

    private static void playSound(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                  @Nonnull final Vector3d position,
                                  @Nonnull final String soundEventId,
                                  final float volume,
                                  final float pitch) {
        // Integer.MIN_VALUE is the index returned for an unknown sound id, and the sound is then
        // skipped.
        final int soundIndex = SoundEvent.getAssetMap().getIndex(soundEventId);
        if (soundIndex == Integer.MIN_VALUE) return;
        SoundUtil.playSoundEvent3d(soundIndex, SoundCategory.SFX, position.x(), position.y(), position.z(),
                volume, pitch, commandBuffer);
    }

    /**
     * Nothing is sent when tending was disabled. A player who never received a prompt gets the
     * neutral message. The graded summary is used only for a success with a grade; every other
     * case uses the summary without a grade.
     */
    private static void sendTendSummary(@Nonnull final PlayerRef playerRef,
                                        @Nonnull final TendSnapshot tend,
                                        final boolean success,
                                        @Nullable final PillGrade grade) {
        if (!tend.tendingWasEnabled) return;
        if (!tend.engaged) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.tend.playerMsg.neutral"));
            return;
        }
        if (success && grade != null) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.tend.playerMsg.summary")
                    .param("grade", Text.of(grade.getTranslationKey()))
                    .param("sharp", String.valueOf(tend.sharpCount))
                    .param("steady", String.valueOf(tend.steadyCount))
                    .param("fumbled", String.valueOf(tend.fumbleCount)));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.tend.playerMsg.summaryNoGrade")
                    .param("sharp", String.valueOf(tend.sharpCount))
                    .param("steady", String.valueOf(tend.steadyCount))
                    .param("fumbled", String.valueOf(tend.fumbleCount)));
        }
    }

    /**
     * Holds the tending results for one ritual, copied before the tending state is reset, so the
     * outcome roll, XP and summary can still use them after the ritual is cleared.
     */
    private static final class TendSnapshot {
        final boolean tendingWasEnabled;
        final boolean engaged;
        final int sharpCount;
        final int steadyCount;
        final int fumbleCount;
        final float tendDelta;

        private TendSnapshot(final boolean tendingWasEnabled, final boolean engaged,
                             final int sharpCount, final int steadyCount, final int fumbleCount,
                             final float tendDelta) {
            this.tendingWasEnabled = tendingWasEnabled;
            this.engaged = engaged;
            this.sharpCount = sharpCount;
            this.steadyCount = steadyCount;
            this.fumbleCount = fumbleCount;
            this.tendDelta = tendDelta;
        }

        @Nonnull
        static TendSnapshot captureAndReset(@Nonnull final AlchemyRitualComponent ritual,
                                            @Nonnull final PlayerRef playerRef) {
            final AlchemyRitualComponent.Tending tending = ritual.getTending();
            final boolean tendingWasEnabled = tending.enabled;
            // Engaged requires tending to be enabled and at least one prompt delivered, regardless
            // of how those prompts were answered.
            final boolean engaged = tending.enabled && tending.promptsDelivered > 0;
            final int sharpCount = tending.sharpCount;
            final int steadyCount = tending.steadyCount;
            final int fumbleCount = tending.fumbleCount;
            // The delta is computed from the accumulated score and the planned prompt count, not
            // the number of prompts actually delivered; completeRitual passes it into the outcome
            // roll.
            final float tendDelta = AlchemyTendingManager.computeTendDelta(tending.scoreSum, tending.promptCount);

            // The window is unpublished and the tending state reset only after every value above
            // has been read, so the snapshot keeps the final counts.
            AlchemyTendInput.unpublishWindow(playerRef.getUuid());
            AlchemyTendInput.resetTending(tending);
            return new TendSnapshot(tendingWasEnabled, engaged, sharpCount, steadyCount, fumbleCount, tendDelta);
        }
    }
}
