package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.TechniqueMasteryComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.MasterDiscipleConfig;
import plugin.siren.Utils.Config.MasteryStageRule;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;

/**
 * Driver for per-technique mastery.
 *
 * <p>Each technique climbs a ladder of mastery stages. The current stage supplies multipliers for
 * power, Qi cost and cooldown. Advancement is by practice: Mastery XP accrued per use plus manuals
 * studied, optionally gated by a required cultivation realm.
 *
 * <h3>Hooks</h3>
 * <ul>
 *   <li>{@link #getEffectiveQiCost} / {@link #getEffectiveCooldownSeconds} /
 *       {@link #getPowerMultiplier} / {@link #getStageIndex} — effective technique values.</li>
 *   <li>{@link #onTechniqueUsed} — accrues XP, then may advance the stage
 *       (gated by realm + XP + manuals).</li>
 *   <li>{@link #studyManual} — counts one studied manual and attempts advancement.</li>
 * </ul>
 *
 * <p>When mastery is disabled every getter returns the base/neutral value.
 */
public final class TechniqueMasteryManager {

    /** Hard ceiling on mastery stages regardless of how many are authored. */
    public static final int MAX_STAGES = 5;

    /**
     * Static helpers only; never instantiated.
     */
    private TechniqueMasteryManager() {
    }

    // ============================================================
    // Access / enablement
    // ============================================================

    public static boolean isEnabled() {
        // Read from the live config on every call, so toggling mastery takes effect without a
        // restart.
        return Cultivation.getTechniqueConfig().get().isMasteryEnabled();
    }

    @Nonnull
    public static TechniqueMasteryComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> store,
                                                        @Nonnull Ref<EntityStore> ref) {
        // Lazily attaches the mastery component the first time a technique is used or studied.
        // Read-only paths such as getStageIndex never create it.
        TechniqueMasteryComponent component = store.getComponent(ref, TechniqueMasteryComponent.getComponentType());
        if (component == null) {
            component = new TechniqueMasteryComponent();
            store.putComponent(ref, TechniqueMasteryComponent.getComponentType(), component);
        }
        return component;
    }

    // ============================================================
    // Stages (config + runtime-registered)
    // ============================================================

    /** Stages registered at runtime, appended to the config ladder. */
    private static final List<MasteryStageRule> EXTRA_STAGES = new ArrayList<>();

    /**
     * Register a mastery stage at runtime (appended to whatever the config ladder defines).
     * The ladder hard-caps at {@link #MAX_STAGES}; registering past the cap is a no-op.
     *
     * @return true if the stage was registered, false if the ladder is already at {@link #MAX_STAGES}
     */
    public static synchronized boolean registerStage(@Nonnull MasteryStageRule rule) {
        // The length counted here is the clamped ladder, including config stages. A config that
        // already authors five stages blocks every runtime registration.
        if (getStages().length >= MAX_STAGES) {
            return false;
        }
        EXTRA_STAGES.add(rule);
        return true;
    }

    /**
     * The effective stage ladder: config stages with any runtime-registered stages appended,
     * clamped to {@link #MAX_STAGES}. Falls back to a single neutral stage when nothing is defined.
     */
    @Nonnull
    public static MasteryStageRule[] getStages() {
        TechniqueConfig config = Cultivation.getTechniqueConfig().get();
        MasteryStageRule[] base = config.getMasteryStages();
        MasteryStageRule[] stages;
        // Without runtime stages the config array is used as is, not copied.
        if (EXTRA_STAGES.isEmpty()) {
            stages = base;
        } else {
            List<MasteryStageRule> merged = new ArrayList<>();
            if (base != null) {
                merged.addAll(Arrays.asList(base));
            }
            merged.addAll(EXTRA_STAGES);
            stages = merged.toArray(MasteryStageRule[]::new);
        }
        // This neutral stage keeps the ladder at least one long, so getMaxStageIndex is never
        // below 0 and getStage always has an element to return.
        if (stages == null || stages.length == 0) {
            return new MasteryStageRule[]{
                    new MasteryStageRule("", "", 0f, 0, 1f, 1f, 1f)
            };
        }
        // Config stages come first in the merge, so truncation drops runtime-registered stages
        // before authored ones.
        if (stages.length <= MAX_STAGES) {
            return stages;
        }
        MasteryStageRule[] clamped = new MasteryStageRule[MAX_STAGES];
        System.arraycopy(stages, 0, clamped, 0, MAX_STAGES);
        return clamped;
    }

    public static int getMaxStageIndex() {
        return getStages().length - 1;
    }

    /** Resolve a stage rule by index, clamped to the ladder. */
    @Nonnull
    public static MasteryStageRule getStage(int index) {
        MasteryStageRule[] stages = getStages();
        // Any index is accepted. For example, 7 on a five-stage ladder resolves to stage 4, and -1
        // resolves to stage 0.
        int clamped = Math.max(0, Math.min(stages.length - 1, index));
        return stages[clamped];
    }

    public static int getStageIndex(@Nonnull ComponentAccessor<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull String techniqueId) {
        if (!isEnabled()) {
            return 0;
        }
        TechniqueMasteryComponent component = store.getComponent(ref, TechniqueMasteryComponent.getComponentType());
        if (component == null) {
            return 0;
        }
        // A stored stage can exceed a ladder that has since shrunk. Capping it here keeps the
        // multipliers on the top stage that still exists.
        return Math.min(getMaxStageIndex(), component.getStage(techniqueId));
    }

    // ============================================================
    // Effective technique values
    // ============================================================

    /** Outgoing power multiplier for the current stage. 1.0 when off. */
    public static float getPowerMultiplier(@Nonnull ComponentAccessor<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull String techniqueId) {
        if (!isEnabled()) {
            return 1f;
        }
        // getStageIndex already returns 0 when disabled, but checking first returns exactly 1
        // rather than stage 0's configured multiplier.
        return getStage(getStageIndex(store, ref, techniqueId)).getPowerMultiplier();
    }

    /**
     * Per-technique Qi cost after the mastery discount, the meridian-injury multiplier, the off-race
     * multiplier and the lineage tutelage multiplier. Uses the base cost when mastery is off (the other
     * multipliers still apply).
     */
    public static float getEffectiveQiCost(@Nonnull ComponentAccessor<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull Technique technique,
                                           @Nonnull TechniqueRule rule) {
        float cost = isEnabled()
                ? rule.getQiCost() * getStage(getStageIndex(store, ref, technique.getId())).getQiCostMultiplier()
                : rule.getQiCost();                           // mastery off → no stage scaling
        // The injury, off-race and tutelage multipliers apply even when mastery is off. For
        // example, base 20 × stage 0.8 × injury 1.5 × off-race 2 × tutelage 0.9 = 43.2.
        cost *= MeridianInjuryManager.getTechniqueQiCostMultiplier(store, ref);
        cost *= TechniqueRaceAccess.qiCostMultiplier(store, ref, rule);   // off-race casting drinks more qi
        return cost * tutelageQiCostMultiplier(store, ref, technique.getId());
    }

    /**
     * Qi-cost multiplier for a lineage technique, lerped between the configured min and max multiplier
     * by the master's stage in the synced technique. Returns {@code 1.0} when no master stage resolves.
     */
    private static float tutelageQiCostMultiplier(@Nonnull ComponentAccessor<EntityStore> store,
                                                  @Nonnull Ref<EntityStore> ref,
                                                  @Nonnull String techniqueId) {
        int stage = resolveTutelageMasterStage(store, ref, techniqueId);
        if (stage < 0) return 1.0f;                           // no master stage on record
        MasterDiscipleConfig cfg = Cultivation.getMasterDiscipleConfig().get();
        int maxStage = getMaxStageIndex();
        // A ladder with a single stage has max index 0. Forcing t = 1 avoids dividing by zero and
        // yields the max multiplier.
        float t = maxStage <= 0 ? 1f : Math.max(0f, Math.min(1f, (float) stage / maxStage));
        float min = cfg.getLineageTutelageQiCostMinMultiplier();
        float max = cfg.getLineageTutelageQiCostMaxMultiplier();
        // Stage 0 gives the min multiplier and the top stage gives the max. For example, with min
        // 0.8, max 1.0 and stage 2 of 4 (t = 0.5), the result is 0.9.
        return min + (max - min) * t;
    }

    /**
     * The master's stage in the synced technique {@code techniqueId} for this caster, or {@code -1}
     * when the caster has no player UUID or no master stage applies.
     */
    private static int resolveTutelageMasterStage(@Nonnull ComponentAccessor<EntityStore> store,
                                                  @Nonnull Ref<EntityStore> ref,
                                                  @Nonnull String techniqueId) {
        PlayerRef self = store.getComponent(ref, PlayerRef.getComponentType());
        UUID selfId = self == null ? null : self.getUuid();
        // Only entities with a player UUID can have a master, so non-player casters get no
        // tutelage adjustment.
        if (selfId == null) return -1;
        return MasterDiscipleManager.getMasterStageInSyncedTechnique(selfId, techniqueId);
    }

    /**
     * Per-technique cooldown after mastery reduction and the off-race multiplier, in seconds.
     * Uses the base cooldown when mastery is off.
     */
    public static float getEffectiveCooldownSeconds(@Nonnull ComponentAccessor<EntityStore> store,
                                                    @Nonnull Ref<EntityStore> ref,
                                                    @Nonnull Technique technique,
                                                    @Nonnull TechniqueRule rule) {
        float cooldown = isEnabled()
                ? rule.getCooldownSeconds() * getStage(getStageIndex(store, ref, technique.getId())).getCooldownMultiplier()
                : rule.getCooldownSeconds();             // mastery off → no stage scaling
        // The injury and tutelage multipliers do not touch cooldown; only the mastery stage and
        // off-race terms do.
        return cooldown * TechniqueRaceAccess.cooldownMultiplier(store, ref, rule);   // off-race casting recovers slower
    }

    /**
     * Progress fraction {@code f = stageIndex / maxStageIndex}, 0 at stage 0 → 1 at the final stage.
     * A ladder with a single stage counts as fully mastered.
     */
    public static float getLadderFraction(@Nonnull ComponentAccessor<EntityStore> store,
                                          @Nonnull Ref<EntityStore> ref,
                                          @Nonnull String techniqueId) {
        int maxStage = getMaxStageIndex();
        if (maxStage <= 0) {
            return 1f;  // only one stage → fully mastered
        }
        int stageIndex = getStageIndex(store, ref, techniqueId);  // returns 0 when disabled
        // For example, stage 2 on a ladder whose max index is 4 gives 0.5.
        return Math.max(0f, Math.min(1f, (float) stageIndex / maxStage));
    }

    // ============================================================
    // Practice loop
    // ============================================================

    /**
     * XP earned per use: {@code masteryXpPerUse + masteryXpPerQiCost × qiCost}. When a master stage
     * resolves for this technique, the result is scaled by the lineage tutelage mastery XP multiplier
     * (never below zero).
     */
    public static float getXpPerUse(@Nonnull ComponentAccessor<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull Technique technique,
                                    @Nonnull TechniqueRule rule) {
        TechniqueConfig config = Cultivation.getTechniqueConfig().get();
        // This uses the rule's base Qi cost, not the effective cost. For example, 1 + 0.1 × 20 = 3
        // XP per use.
        float base = config.getMasteryXpPerUse() + config.getMasteryXpPerQiCost() * rule.getQiCost();
        if (resolveTutelageMasterStage(store, ref, technique.getId()) < 0) {
            return base;
        }
        // The clamp stops a negative configured multiplier from draining XP. A value of 0 stops
        // mastery XP for tutored techniques entirely.
        float multiplier = Math.max(0f, Cultivation.getMasterDiscipleConfig().get().getLineageTutelageMasteryXpMultiplier());
        return base * multiplier;
    }

    /**
     * Record one use and attempt to advance.
     */
    public static void onTechniqueUsed(@Nonnull ComponentAccessor<EntityStore> store,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nullable PlayerRef playerRef,
                                       @Nonnull Technique technique,
                                       @Nonnull TechniqueRule rule) {
        if (!isEnabled()) {
            return;
        }
        // Progress is created per technique id, so XP for one technique never counts toward
        // another.
        TechniqueMasteryComponent component = getOrCreate(store, ref);
        TechniqueMasteryComponent.Progress progress = component.getOrCreate(technique.getId());
        progress.addXp(getXpPerUse(store, ref, technique, rule));
        tryAdvance(store, ref, playerRef, technique, component);
    }

    /**
     * Study a mastery manual for this technique. Adds one manual to the progress and attempts
     * advancement.
     *
     * @return true if a manual was counted, false if mastery is off or already maxed
     */
    public static boolean studyManual(@Nonnull ComponentAccessor<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nullable PlayerRef playerRef,
                                      @Nonnull Technique technique) {
        if (!isEnabled()) {
            return false;
        }
        TechniqueMasteryComponent component = getOrCreate(store, ref);
        TechniqueMasteryComponent.Progress progress = component.getOrCreate(technique.getId());
        // This compares the raw stored stage, so a stage left above a shrunk ladder also counts as
        // maxed. No manual is consumed at the peak.
        if (progress.getStage() >= getMaxStageIndex()) {
            return false; // already at the peak
        }
        // The manual stays counted even when advancement fails, and it accumulates toward later
        // stages.
        progress.addManual();
        if (!tryAdvance(store, ref, playerRef, technique, component)) {
            // Manual counted but not enough to advance — tell the player how many are required.
            if (playerRef != null && playerRef.isValid()) {
                // tryAdvance returned false, so the stage is unchanged and below max. stage + 1 is
                // therefore a real next stage.
                MasteryStageRule next = getStage(progress.getStage() + 1);
                playerRef.sendMessage(Text.of("server.cultivation.mastery.playerMsg.studied")
                        .param("technique", technique.toNameMessage())
                        .param("manuals", String.valueOf(progress.getManuals()))
                        .param("required", String.valueOf(next.getRequiredManuals())));
            }
        }
        return true;
    }

    /**
     * Advance as many stages as the current XP/manuals/realm allow. Each advance notifies the
     * player and fires the mastery-advance event.
     *
     * @return true if at least one stage was gained
     */
    public static boolean tryAdvance(@Nonnull ComponentAccessor<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nullable PlayerRef playerRef,
                                     @Nonnull Technique technique,
                                     @Nonnull TechniqueMasteryComponent component) {
        if (!isEnabled()) {
            return false;
        }
        TechniqueMasteryComponent.Progress progress = component.getOrCreate(technique.getId());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        boolean advanced = false;
        // The loop allows several stages in one call when enough XP has built up. The max index is
        // re-read each pass because the ladder comes from config.
        while (progress.getStage() < getMaxStageIndex()) {
            MasteryStageRule next = getStage(progress.getStage() + 1);
            // Nothing in this loop subtracts XP or manuals. Each stage's requirements are compared
            // against running totals.
            if (!meetsRequirements(progress, cultivation, next)) {
                break;
            }
            int newStage = progress.getStage() + 1;
            // A vetoed pre-event blocks the advance.
            if (!TechniqueEvents.firePreTechniqueMasteryAdvance(
                    new TechniqueEvents.PreTechniqueMasteryAdvanceEvent(ref, playerRef, technique.getId(), newStage))) {
                // A veto also stops all higher stages for this call. They are retried on the next
                // use or study.
                break;
            }
            // The stage is set before the post-event and the message, so listeners and the message
            // see the new stage.
            progress.setStage(newStage);
            advanced = true;
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.mastery.playerMsg.advanced")
                        .param("technique", technique.toNameMessage())
                        .param("stage", stageName(newStage)));
            }
            TechniqueEvents.fireTechniqueMasteryAdvance(
                    new TechniqueEvents.TechniqueMasteryAdvanceEvent(ref, playerRef, technique.getId(), newStage));
        }
        return advanced;
    }

    private static boolean meetsRequirements(@Nonnull TechniqueMasteryComponent.Progress progress,
                                             @Nullable CultivationComponent cultivation,
                                             @Nonnull MasteryStageRule next) {
        CultivationRealm requiredRealm = next.getRequiredRealm();
        // A caster without a cultivation component fails every realm-gated stage. Stages without a
        // required realm skip this check.
        if (requiredRealm != null && (cultivation == null
                || cultivation.getRealm().ordinal() < requiredRealm.ordinal())) {
            return false; // required realm not reached
        }
        return progress.getXp() >= next.getRequiredXp()
                && progress.getManuals() >= next.getRequiredManuals();
    }

    // ============================================================
    // Display
    // ============================================================

    /**
     * Display name of a mastery stage, resolved through the message system via the key
     * {@code server.cultivation.mastery.stage.<index>} with the index clamped to the ladder.
     */
    @Nonnull
    public static Message stageName(int stageIndex) {
        getStage(stageIndex);
        // The key suffix always names an existing stage. For example, -1 becomes "stage.0".
        int clamped = Math.max(0, Math.min(getMaxStageIndex(), stageIndex));
        return Text.of("server.cultivation.mastery.stage." + clamped);
    }

    // ============================================================
    // Query helpers
    // ============================================================

    public static boolean isMaxed(@Nonnull ComponentAccessor<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nonnull String techniqueId) {
        // With mastery off the stage reads as 0, so this is true only when the ladder has a single
        // stage.
        return getStageIndex(store, ref, techniqueId) >= getMaxStageIndex();
    }

}
