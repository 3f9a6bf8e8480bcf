package plugin.siren.Utils.Refinement;

import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.ItemDisplayComposer;

/**
 * Stateless logic for weapon refinement: reading and stamping a weapon's element and tier, and the
 * per-tier cost, duration, success chance and damage bonus from {@link RefinementConfig}.
 */
public final class RefinementManager {

    private static final int[] NUMERAL_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] NUMERAL_SYMBOLS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    private RefinementManager() {}

    @Nonnull
    private static RefinementConfig config() {
        return Cultivation.getRefinementConfig().get();
    }

    /** The refinement stamped on a stack, or null for an empty or unrefined stack. */
    @Nullable
    public static RefinementMetadata readMetadata(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return stack.getFromMetadataOrNull(RefinementMetadata.KEYED_CODEC);
    }

    /** The element a weapon was refined toward, or null when it carries none. */
    @Nullable
    public static DaoElement getElement(@Nullable ItemStack stack) {
        RefinementMetadata meta = readMetadata(stack);
        return meta == null ? null : meta.getElement();
    }

    /** The weapon's refinement tier; 0 for an unrefined or empty stack. */
    public static int getTier(@Nullable ItemStack stack) {
        RefinementMetadata meta = readMetadata(stack);
        return meta == null ? 0 : meta.getTier();
    }

    /**
     * The tier a refinement toward {@code element} would reach: one above the current tier when
     * the weapon already carries that element, otherwise tier 1 (a new element starts over).
     */
    public static int getTargetTier(@Nonnull ItemStack stack, @Nonnull DaoElement element) {
        RefinementMetadata meta = readMetadata(stack);
        if (meta == null || meta.getElement() != element) {
            return 1;
        }
        return meta.getTier() + 1;
    }

    /** Whether the cultivator's realm has reached Refinement-Unlock-Realm; an unknown realm name gates nothing. */
    public static boolean isUnlocked(@Nonnull CultivationComponent cultivation) {
        CultivationRealm required = CultivationRealm.fromName(config().getRefinementUnlockRealm());
        return required == null || cultivation.getRealm().ordinal() >= required.ordinal();
    }

    /** Qi paid up front to refine toward {@code tier}: base × growth^(tier-1). */
    public static float getQiCost(int tier) {
        RefinementConfig cfg = config();
        int exponent = Math.max(0, tier - 1);
        return cfg.getRefinementBaseQiCost() * (float) Math.pow(cfg.getRefinementQiCostGrowthPerTier(), exponent);
    }

    /** Ritual length for {@code tier}: base + per-tier × (tier-1) seconds. */
    public static float getDurationSeconds(int tier) {
        RefinementConfig cfg = config();
        return cfg.getRefinementBaseDurationSeconds()
                + cfg.getRefinementDurationPerTierSeconds() * Math.max(0, tier - 1);
    }

    /**
     * Chance (0..1) that a refinement toward {@code tier} succeeds. Example: base 90%, loss 8% per
     * tier and floor 20% give 0.9 at tier 1, 0.74 at tier 3 and 0.2 from tier 10 on.
     */
    public static float getSuccessChance(int tier) {
        RefinementConfig cfg = config();
        float percent = cfg.getRefinementBaseSuccessChance()
                - cfg.getRefinementSuccessChanceLossPerTier() * Math.max(0, tier - 1);
        percent = Math.max(cfg.getRefinementMinSuccessChance(), percent);
        return Math.max(0f, Math.min(1f, percent / 100f));
    }

    /** Bonus damage percent a weapon of {@code tier} deals (before any element resonance). */
    public static float getDamageBonusPercent(int tier) {
        return config().getRefinementDamageBonusPercentPerTier() * Math.max(0, tier);
    }

    /**
     * Whether failing a refinement toward {@code tier} costs the weapon a tier. Always false with
     * destroy-on-fail on (the weapon is lost instead) or with a demote threshold of 0 or less.
     */
    public static boolean demotesOnFailure(int tier) {
        RefinementConfig cfg = config();
        int from = cfg.getRefinementDemoteOnFailFromTier();
        return !cfg.isRefinementDestroyOnFail() && from > 0 && tier >= from;
    }

    /** The tier as a Roman numeral ("I", "IV", "IX"); 0 or less reads as "0". */
    @Nonnull
    public static String getTierNumeral(int tier) {
        if (tier <= 0) {
            return "0";
        }
        StringBuilder out = new StringBuilder();
        int remaining = tier;
        for (int i = 0; i < NUMERAL_VALUES.length; i++) {
            while (remaining >= NUMERAL_VALUES[i]) {
                out.append(NUMERAL_SYMBOLS[i]);
                remaining -= NUMERAL_VALUES[i];
            }
        }
        return out.toString();
    }

    /**
     * The stack refined to {@code tier} toward {@code element}, with its display rebuilt. The
     * argument is left unchanged; callers keep the returned stack.
     */
    @Nonnull
    public static ItemStack applySuccess(@Nonnull ItemStack stack, @Nonnull DaoElement element, int tier) {
        ItemStack refined = stack.withMetadata(RefinementMetadata.KEY, RefinementMetadata.CODEC,
                new RefinementMetadata(element, tier));
        return ItemDisplayComposer.refresh(refined);
    }

    /**
     * The stack after a failed refinement toward {@code targetTier}. When the failure demotes, the
     * weapon drops one tier, and a weapon at tier I loses its refinement entirely. Otherwise the
     * very same instance is returned, which callers read as "nothing changed".
     */
    @Nonnull
    public static ItemStack applyFailure(@Nonnull ItemStack stack, int targetTier) {
        RefinementMetadata meta = readMetadata(stack);
        if (meta == null || meta.getTier() <= 0 || !demotesOnFailure(targetTier)) {
            return stack;
        }
        int demoted = meta.getTier() - 1;
        DaoElement element = meta.getElement();
        RefinementMetadata after = demoted <= 0 || element == null ? null : new RefinementMetadata(element, demoted);
        ItemStack updated = stack.withMetadata(RefinementMetadata.KEY, RefinementMetadata.CODEC, after);
        ItemStack shown = ItemDisplayComposer.refresh(updated);
        // With no display layer left the composer hands the stack back untouched, which would keep
        // the old refined name; the stale display is dropped so the item shows its plain name.
        return shown == updated && after == null
                ? updated.withMetadata("ItemDisplay", ItemDisplayMetadata.CODEC, null) : shown;
    }
}
