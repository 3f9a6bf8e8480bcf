package plugin.siren.Utils.Forging;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationAchievementsComponent;
import plugin.siren.Utils.Alchemy.PillGrade;
import plugin.siren.Utils.Config.ForgingConfig;
import plugin.siren.Utils.CultivationAchievements;
import plugin.siren.Utils.ItemDisplayComposer;

/**
 * Stateless logic for forging: which items can be forged, the tier and grade stamped on a forged
 * weapon ({@link ForgeMetadata}), and the per-tier material cost and failure chance from
 * {@link ForgingConfig}. An unforged forgeable weapon counts as tier I.
 */
public final class ForgingManager {

    /** The spiritingot weapons a Forge Anchor accepts, in the order the codex lists them. */
    public static final List<String> FORGEABLE_ITEM_IDS = List.of(
            "Cultivation_SpiritingotSword",
            "Cultivation_SpiritingotSaber",
            "Cultivation_SpiritingotSpear",
            "Cultivation_SpiritingotAxe");

    private ForgingManager() {}

    @Nonnull
    private static ForgingConfig config() {
        return Cultivation.getForgingConfig().get();
    }

    /** Whether forging is enabled at all. */
    public static boolean isEnabled() {
        return config().isForgingEnabled();
    }

    /** Whether the stack is one of the forgeable weapons. */
    public static boolean isForgeable(@Nullable ItemStack stack) {
        return stack != null && !stack.isEmpty() && FORGEABLE_ITEM_IDS.contains(stack.getItemId());
    }

    /** The forging stamped on a stack, or null for an empty or never-forged stack. */
    @Nullable
    public static ForgeMetadata readMetadata(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return stack.getFromMetadataOrNull(ForgeMetadata.KEYED_CODEC);
    }

    /** The weapon's forged tier; a never-forged weapon is tier I. */
    public static int getTier(@Nullable ItemStack stack) {
        ForgeMetadata meta = readMetadata(stack);
        return meta == null ? 1 : Math.max(1, meta.getTier());
    }

    /** Materials a forge toward {@code targetTier} consumes; tiers outside II..V cost nothing. */
    public static int getMaterialsRequired(int targetTier) {
        ForgingConfig cfg = config();
        return switch (targetTier) {
            case 2 -> cfg.getForgeMaterialsRequiredTier2();
            case 3 -> cfg.getForgeMaterialsRequiredTier3();
            case 4 -> cfg.getForgeMaterialsRequiredTier4();
            case 5 -> cfg.getForgeMaterialsRequiredTier5();
            default -> 0;
        };
    }

    /**
     * Chance (0..1) a forge toward {@code targetTier} fails: the base plus one increase per tier
     * above II, floored at the minimum. Example: 0.15 base and 0.1 per tier give 0.35 toward V.
     */
    public static float getFailureChance(int targetTier) {
        ForgingConfig cfg = config();
        float chance = cfg.getForgeBaseFailureChance()
                + cfg.getForgeFailureChanceIncreasePerTier() * Math.max(0, targetTier - 2);
        return Math.max(cfg.getForgeMinFailureChance(), Math.min(1f, chance));
    }

    /** Whether failing a forge toward {@code targetTier} costs the weapon a tier. */
    public static boolean demotesOnFailure(int targetTier) {
        int from = config().getForgeDemoteOnFailFromTier();
        return from > 0 && targetTier >= from;
    }

    /** Rolls a finished forge: true when it fails. */
    public static boolean rollFailure(int targetTier) {
        return ThreadLocalRandom.current().nextFloat() < getFailureChance(targetTier);
    }

    /** On a failed forge, whether it is a botch. */
    public static boolean rollBotch() {
        return ThreadLocalRandom.current().nextFloat() < config().getForgeBotchChanceOfFailure();
    }

    /**
     * Rolls the cosmetic grade of a successful forge from the smith's forging mastery (successful
     * forges over Grade-Mastery-Full-At-Forges, capped at 1) plus random jitter.
     */
    @Nonnull
    public static PillGrade rollGrade(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        ForgingConfig cfg = config();
        CultivationAchievementsComponent achievements = CultivationAchievements.getIfPresent(accessor, ref);
        int forged = achievements == null ? 0 : achievements.getTimesForged();
        float score = Math.min(1f, (float) forged / cfg.getGradeMasteryFullAtForges());
        score += (ThreadLocalRandom.current().nextFloat() - 0.5f) * 2f * cfg.getGradeRandomJitter();
        score = Math.max(0f, Math.min(1f, score));
        if (score >= cfg.getGradeThresholdPerfect()) return PillGrade.PERFECT;
        if (score >= cfg.getGradeThresholdHigh()) return PillGrade.HIGH;
        if (score >= cfg.getGradeThresholdMid()) return PillGrade.MID;
        return PillGrade.LOW;
    }

    /**
     * The weapon stamped at {@code tier} with {@code grade}, its display rebuilt. Tier I removes
     * the forging layer, since an unforged weapon is tier I.
     */
    @Nonnull
    public static ItemStack withTier(@Nonnull ItemStack stack, int tier, @Nonnull PillGrade grade) {
        ForgeMetadata meta = tier <= 1 ? null : new ForgeMetadata(tier, grade);
        ItemStack stamped = stack.withMetadata(ForgeMetadata.KEY, ForgeMetadata.CODEC, meta);
        ItemStack shown = ItemDisplayComposer.refresh(stamped);
        // With no display layer left the composer returns the stack untouched, so a stale forged
        // name is dropped here.
        return shown == stamped && meta == null
                ? stamped.withMetadata("ItemDisplay", ItemDisplayMetadata.CODEC, null) : shown;
    }

    /** The grade currently stamped on a weapon; LOW for one never forged. */
    @Nonnull
    public static PillGrade getGrade(@Nullable ItemStack stack) {
        ForgeMetadata meta = readMetadata(stack);
        return meta == null ? PillGrade.LOW : meta.getGrade();
    }
}
