package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Fields.HerbVariety;
import plugin.siren.Utils.Text;

/**
 * Stateless logic for player alchemy: the refine roll, pill/herb metadata stamping, herb
 * consumption and pill award.
 */
public final class AlchemyManager {

    /** The base herb item id. */
    public static final String HERB_ITEM_ID = "Cultivation_SpiritHerb";

    /** Alchemy effect ids that can be brewed; each maps to a pill item via {@link #pillItemIdForEffect}. */
    public static final String[] PILL_EFFECTS = {
        "qigain",
        "ritualspeed",
        "tribulationshield",
        "clearmind",
        "mending",
        "tribulationsacrifice",
    };

    /** The pill item id for an alchemy effect id (case-insensitive), or null if none is mapped. */
    @Nullable
    public static String pillItemIdForEffect(@Nullable String effect) {
        if (effect == null) return null;
        // Locale.ROOT keeps lowercasing independent of the server locale. These cases must stay in
        // step with PILL_EFFECTS.
        switch (effect.toLowerCase(Locale.ROOT)) {
            case "qigain":             return "Cultivation_QiGatheringPill";
            case "ritualspeed":        return "Cultivation_ClarityPill";
            case "tribulationshield":  return "Cultivation_TribulationWardPill";
            case "clearmind":          return "Cultivation_ClearMindPill";
            case "mending":            return "Cultivation_MeridianMendingPill";
            case "tribulationsacrifice": return "Cultivation_TribulationSacrificePill";
            default: return null;
        }
    }

    /** The alchemy tunables (refine-roll difficulty + grade thresholds). */
    @Nonnull
    private static AlchemyConfig config() {
        return Cultivation.getAlchemyConfig().get();
    }

    /** Whether alchemy is enabled at all. */
    public static boolean isEnabled() {
        return config().isAlchemyEnabled();
    }

    /** The refine-roll outcome. */
    public static final class RollResult {
        private final boolean success;
        private final boolean botch;
        @Nullable private final PillGrade grade;

        private RollResult(boolean success, boolean botch, @Nullable PillGrade grade) {
            this.success = success;
            this.botch = botch;
            this.grade = grade;
        }

        static RollResult success(PillGrade grade) { return new RollResult(true, false, grade); }
        static RollResult failure(boolean botch) { return new RollResult(false, botch, null); }

        public boolean isSuccess() { return success; }
        /** On failure: whether the failure was a botch. False on success. */
        public boolean isBotch() { return botch; }
        /**
         * A failed roll carries no grade, so callers reading the grade on failure get LOW.
         */
        @Nonnull public PillGrade getGrade() { return grade == null ? PillGrade.LOW : grade; }
    }

    /**
     * Roll the refine outcome with no tending modifier. Both inputs are clamped to 0..1.
     *
     * <p>A failure chance reduced by mastery and herb quality (never below the configured minimum);
     * on failure a separate botch roll decides {@code botch}. On success the grade comes from a
     * weighted herb/mastery score with random jitter. Chances and the grade curve come from
     * {@link AlchemyConfig}.
     */
    @Nonnull
    public static RollResult rollOutcome(float herbQualityAvg01, float masteryLadderFraction01) {
        return rollOutcome(herbQualityAvg01, masteryLadderFraction01, 0.0f);
    }

    /**
     * {@link #rollOutcome(float, float)} with a signed tending modifier {@code tendDelta}, applied
     * against the failure chance and added to the grade score. Zero means no modifier.
     */
    @Nonnull
    public static RollResult rollOutcome(float herbQualityAvg01, float masteryLadderFraction01,
                                         float tendDelta) {
        AlchemyConfig cfg = config();
        float herbQ = clamp01(herbQualityAvg01);
        float mastery = clamp01(masteryLadderFraction01);

        // base failure, minus mastery/herb relief, minus the tend swing, bounded to [floor, 1]
        float failChance = cfg.getRefineBaseFailureChance()
            - cfg.getRefineMasteryFailureReductionAtMax() * mastery
            - cfg.getRefineHerbQualityFailureReduction() * herbQ
            - cfg.getRefineTendFailureSwing() * tendDelta;
        // The failure chance is capped at 1 and floored at the configured minimum. For example,
        // base 0.5, mastery relief 0.3 at mastery 1 and herb relief 0.1 at quality 0.5 give 0.15.
        failChance = Math.max(cfg.getRefineMinFailureChance(), Math.min(1.0f, failChance));

        // On failure the grade is never computed. The botch is a second, independent roll.
        if (ThreadLocalRandom.current().nextFloat() < failChance) {
            return RollResult.failure(rollBotch());
        }
        float wH = cfg.getGradeHerbWeight();
        float wM = cfg.getGradeMasteryWeight();
        float wSum = wH + wM;
        // The blend is a weighted mean of herb quality and mastery. For example, equal weights
        // with 0.8 and 0.4 give 0.6. Zero total weight falls back to 0 rather than dividing by
        // zero.
        float blend = wSum > 0f ? (wH * herbQ + wM * mastery) / wSum : 0f;
        // symmetric +- jitter so brews near a grade border can land either side
        blend += (ThreadLocalRandom.current().nextFloat() - 0.5f) * 2f * cfg.getGradeRandomJitter();
        // tending adds its signed delta after the blend + jitter; clamp01 still caps the result
        blend += tendDelta;
        blend = clamp01(blend);

        PillGrade grade;
        // Thresholds are tested from highest to lowest, so the first one met wins even if the
        // configured values are out of order.
        if (blend >= cfg.getGradeThresholdPerfect()) {
            grade = PillGrade.PERFECT;
        } else if (blend >= cfg.getGradeThresholdHigh()) {
            grade = PillGrade.HIGH;
        } else if (blend >= cfg.getGradeThresholdMid()) {
            grade = PillGrade.MID;
        } else {
            grade = PillGrade.LOW;
        }
        return RollResult.success(grade);
    }

    /** The grade-potency multiplier ({@link AlchemyConfig#getGradePotency}). */
    public static float getPotency(@Nonnull PillGrade grade) {
        return config().getGradePotency(grade);
    }

    /** On a refine failure, whether it is a botch. */
    public static boolean rollBotch() {
        return ThreadLocalRandom.current().nextFloat() < config().getRefineBotchChanceOfFailure();
    }

    private static float clamp01(float v) {
        // NaN and both infinities map to 0, including positive infinity.
        if (!Float.isFinite(v)) return 0f;
        return Math.max(0f, Math.min(1f, v));
    }

    // =========================================================
    // Pill grade -- stamped metadata + read-back + display label
    // =========================================================

    /** The pill grade metadata on a stack, or null if it has none (an ungraded pill). */
    @Nullable
    public static AlchemyPillMetadata readPillMetadata(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        return stack.getFromMetadataOrNull(AlchemyPillMetadata.KEYED_CODEC);
    }

    /** The grade a pill was refined at ({@link PillGrade#LOW} if it carries no metadata). */
    @Nonnull
    public static PillGrade readGrade(@Nullable ItemStack stack) {
        AlchemyPillMetadata meta = readPillMetadata(stack);
        return meta == null ? PillGrade.LOW : meta.getGrade();
    }

    /**
     * Stamp the refine {@code grade} onto a pill stack -- writes {@link AlchemyPillMetadata} and the
     * display block (translated grade prefix + potency description).
     */
    @Nonnull
    public static ItemStack stampGrade(@Nonnull ItemStack stack, @Nonnull PillGrade grade) {
        // The display is composed on the stamped stack returned here, so both the grade and the
        // display metadata end up on the result.
        ItemStack stamped = stack.withMetadata("AlchemyGrade", AlchemyPillMetadata.CODEC,
            new AlchemyPillMetadata(grade));
        return composePillDisplay(stamped, grade);
    }

    /** The herb-quality metadata on a stack, or null if it has none. */
    @Nullable
    public static AlchemyHerbMetadata readHerbMetadata(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        return stack.getFromMetadataOrNull(AlchemyHerbMetadata.KEYED_CODEC);
    }

    /**
     * The quality score on a herb ({@link AlchemyHerbMetadata}), defaulting to the default metadata's
     * quality when the stack carries no metadata.
     */
    public static float readHerbQuality(@Nullable ItemStack stack) {
        AlchemyHerbMetadata meta = readHerbMetadata(stack);
        // An unstamped herb gets whatever quality a fresh AlchemyHerbMetadata holds.
        return meta == null ? new AlchemyHerbMetadata().getQuality() : meta.getQuality();
    }

    /**
     * Stamp a herb quality score onto a stack -- writes {@link AlchemyHerbMetadata} and the display
     * block (name + quality description).
     */
    @Nonnull
    public static ItemStack stampHerbQuality(@Nonnull ItemStack stack, float quality) {
        ItemStack stamped = stack.withMetadata("HerbQuality", AlchemyHerbMetadata.CODEC,
            new AlchemyHerbMetadata(quality));
        return composeHerbDisplay(stamped, quality);
    }

    /** Stamp the pill grade display (grade prefix + description). Display-only. */
    @Nonnull
    private static ItemStack composePillDisplay(@Nonnull ItemStack stack, @Nonnull PillGrade grade) {
        ItemDisplayMetadata display = new ItemDisplayMetadata();
        display.setName(Message.join(Text.of(grade.getTranslationKey()), Message.raw(" "),
            stack.getItem().getTranslationMessage()));
        display.setDescription(Text.of("server.cultivation.alchemy.pill.gradeDescription")
            .param("grade", Text.of(grade.getTranslationKey()))
            .param("potency", String.valueOf(Math.round(getPotency(grade) * 100f))));
        return stack.withMetadata("ItemDisplay", ItemDisplayMetadata.CODEC, display);
    }

    /**
     * Stamp the herb display: the item's name, a quality description and, for a variety with an
     * element, an element description appended to it.
     */
    @Nonnull
    private static ItemStack composeHerbDisplay(@Nonnull ItemStack stack, float quality) {
        ItemDisplayMetadata display = new ItemDisplayMetadata();
        Message name = stack.getItem().getTranslationMessage();
        Message desc = Text.of("server.cultivation.alchemy.herb.qualityDescription")
            .param("quality", String.valueOf(Math.round(clamp01(quality) * 100f)));
        HerbVariety variety = HerbVariety.forItemId(stack.getItemId());
        if (variety != null && variety.getElement() != null) {
            desc = Message.join(desc, Message.raw(" "),
                Text.of("server.cultivation.alchemy.herb.elementDescription")
                    .param("element", Text.of(variety.getElement().getTranslationKey())));
        }
        display.setName(name);
        display.setDescription(desc);
        return stack.withMetadata("ItemDisplay", ItemDisplayMetadata.CODEC, display);
    }

    // =========================================================
    // Herb consumption + pill award (the recipe input / output)
    // =========================================================

    /** The result of an {@link #consumeHerbs} draw: the mean quality of the herbs taken, and how many. */
    public static final class HerbConsumeResult {
        private final float qualityAvg;
        private final int count;
        private HerbConsumeResult(float qualityAvg, int count) {
            this.qualityAvg = qualityAvg;
            this.count = count;
        }
        /** Weighted mean herb quality 0..1 across what was consumed. */
        public float getQualityAvg() { return qualityAvg; }
        public int getCount() { return count; }
    }

    /**
     * Draw {@code required} herbs total from the player's hotbar+storage, returning their mean quality, or
     * null if the player doesn't carry {@code required} herbs (any recognized herb variety). Equivalent to
     * {@link #consumeHerbs(ComponentAccessor, Ref, int, String)} with no target effect — every herb weighs
     * equally.
     */
    @Nullable
    public static HerbConsumeResult consumeHerbs(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                  @Nonnull Ref<EntityStore> ref,
                                                  int required) {
        return consumeHerbs(accessor, ref, required, null);
    }

    /**
     * Draw {@code required} herbs total from the player's hotbar+storage, returning their
     * affinity-weighted mean quality, or null if the player doesn't carry {@code required}. Slots are
     * drained in order.
     *
     * @param accessor   ECS accessor
     * @param ref        the player's entity ref
     * @param required   total herb count needed; null is returned when it is not positive
     * @param targetEffect the recipe's alchemy effect id (see {@link #PILL_EFFECTS}), or null for
     *                   equal weight
     * @return the affinity/quality-weighted average, or null if not enough herbs are present
     */
    @Nullable
    public static HerbConsumeResult consumeHerbs(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                  @Nonnull Ref<EntityStore> ref,
                                                  int required,
                                                  @Nullable String targetEffect) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        // A missing hotbar or a non-positive count returns null before anything is removed.
        if (hotbar == null || required <= 0) return null;
        InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());

        // Hotbar first, then storage when present. Any herb-variety item counts.
        ItemContainer[] containers = (storage == null)
            ? new ItemContainer[] { hotbar.getInventory() }
            : new ItemContainer[] { hotbar.getInventory(), storage.getInventory() };

        int available = 0;
        for (ItemContainer c : containers) available += countHerbs(c);
        // Counting first means nothing is removed when the player carries too few herbs.
        if (available < required) return null;

        // Each herb contributes its quality times its affinity weight for the target effect.
        int remaining = required;
        float weightedQualitySum = 0f;
        for (ItemContainer c : containers) {
            if (remaining <= 0) break;
            short cap = c.getCapacity();
            // Slots are drained from index 0 upward, hotbar before storage.
            for (short s = 0; s < cap && remaining > 0; s++) {
                ItemStack st = c.getItemStack(s);
                if (st == null || st.isEmpty()) continue;
                HerbVariety v = HerbVariety.forItemId(st.getItemId());
                if (v == null) continue;
                int take = Math.min(remaining, st.getQuantity());
                // Quality and weight are read from the stack before removal.
                float herbQuality = readHerbQuality(st);
                float weight = affinityWeight(v, targetEffect);
                ItemStackSlotTransaction tx = c.removeItemStackFromSlot(s, st, take);
                // A failed removal leaves its herbs uncounted, so the loop moves on with remaining
                // unchanged.
                if (tx.succeeded()) {
                    weightedQualitySum += herbQuality * weight * take;
                    remaining -= take;
                }
            }
        }
        int taken = required - remaining;
        // taken can be below required if removals failed. The result reports the actual count.
        if (taken <= 0) return null;
        // With every weight at 1.0 this is the plain mean.
        return new HerbConsumeResult(clamp01(weightedQualitySum / taken), taken);
    }

    /** Affinity weight of a herb for {@code targetEffect}: the configured matched or mismatched
     *  multiplier ({@link DwellingConfig}) for a variety herb, 1 for {@code BASE} or when no target
     *  effect is given. */
    private static float affinityWeight(@Nonnull HerbVariety v, @Nullable String targetEffect) {
        // Base herbs and effect-less draws are neutral.
        if (targetEffect == null || v == HerbVariety.BASE) return 1f;
        DwellingConfig d = Cultivation.getDwellingConfig().get();
        return v.favors(targetEffect) ? d.getHerbAffinityMatchedMultiplier()
                                      : d.getHerbAffinityMismatchedMultiplier();
    }

    /** Total count of recognized herb items in one container (any variety). Used to gate consumption. */
    private static int countHerbs(@Nonnull ItemContainer container) {
        int total = 0;
        short cap = container.getCapacity();
        for (short s = 0; s < cap; s++) {
            ItemStack st = container.getItemStack(s);
            if (st == null || st.isEmpty()) continue;
            // Only items recognised by HerbVariety count. This must match the per-slot test in
            // consumeHerbs, or the availability gate would disagree with what gets drained.
            if (HerbVariety.forItemId(st.getItemId()) != null) total += st.getQuantity();
        }
        return total;
    }

    /**
     * Award one refined pill of {@code grade} to the player's inventory. Returns false if it can't be
     * placed (no inventory / full).
     */
    public static boolean awardPill(@Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull String itemId,
                                     @Nonnull PillGrade grade) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) return false;
        // The stack holds a single pill, so any remainder is the whole pill and nothing was
        // placed.
        ItemStack pill = stampGrade(new ItemStack(itemId, 1), grade);
        ItemStackTransaction tx = hotbar.getInventory().addItemStack(pill);
        if (tx.getRemainder() == null) return true;
        // Hotbar full: spill into main inventory.
        InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
        if (storage == null) return false;
        ItemStackTransaction tx2 = storage.getInventory().addItemStack(tx.getRemainder());
        // The result is false when there is no storage or storage is also full. In that case the
        // pill is not placed anywhere.
        return tx2.getRemainder() == null;
    }
}
