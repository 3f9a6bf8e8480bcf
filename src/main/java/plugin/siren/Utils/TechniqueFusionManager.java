package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.TechniqueFusionRule;

/**
 * Technique Fusion: two fully mastered arts fused into the recipe's result art (see
 * TechniqueConfig's Description-Fusion and Description-Fusion-Rules). The recipes come from the
 * technique config; an attempt is gated in a fixed order, costs its Qi and starts its cooldown
 * before the failure roll, and on success grants the result and (by default) consumes both parents.
 */
public final class TechniqueFusionManager {

    /** Outcome of {@link #fuse}. */
    public enum FuseResult {
        SUCCESS,
        FAILED,
        DISABLED,
        UNKNOWN_RECIPE,
        RECIPE_DISABLED,
        NO_CULTIVATION,
        REALM_TOO_LOW,
        PARENT_NOT_LEARNED,
        PARENT_NOT_MASTERED,
        ALREADY_KNOWN,
        ON_COOLDOWN,
        NOT_ENOUGH_QI
    }

    /** Recipes by lower-cased id, in config order. */
    private static final Map<String, TechniqueFusionRule> RECIPES = new LinkedHashMap<>();

    /** Cooldown stamps of recipes share the technique stamps, under this prefix. */
    private static final String COOLDOWN_KEY_PREFIX = "fusion:";

    private TechniqueFusionManager() {
    }

    /** Replaces the recipes. Null entries and recipes without an id are skipped; a later duplicate id wins. */
    public static synchronized void loadFromConfig(@Nullable TechniqueFusionRule[] configured) {
        RECIPES.clear();
        if (configured == null) {
            return;
        }
        for (TechniqueFusionRule rule : configured) {
            if (rule == null || rule.getId() == null || rule.getId().isBlank()) {
                continue;
            }
            RECIPES.put(rule.getId().trim().toLowerCase(Locale.ROOT), rule);
        }
    }

    /** Fusion needs both its own switch and mastery, since nothing can be maxed without mastery. */
    public static boolean isEnabled() {
        return Cultivation.getTechniqueConfig().get().isFusionEnabled() && TechniqueMasteryManager.isEnabled();
    }

    /** The loaded recipes in config order. */
    @Nonnull
    public static synchronized List<TechniqueFusionRule> getRecipes() {
        return Collections.unmodifiableList(new ArrayList<>(RECIPES.values()));
    }

    @Nullable
    public static synchronized TechniqueFusionRule getRecipe(@Nullable String id) {
        return id == null ? null : RECIPES.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /** Seconds left before the recipe may be attempted again; 0 when ready. */
    public static long getRemainingCooldownSeconds(@Nullable TechniqueComponent techniques, @Nonnull TechniqueFusionRule rule) {
        if (techniques == null || rule.getCooldownSeconds() <= 0f) {
            return 0L;
        }
        long last = techniques.getLastUsedMillis(COOLDOWN_KEY_PREFIX + rule.getId());
        long remaining = (long) (rule.getCooldownSeconds() * 1000f) - (System.currentTimeMillis() - last);
        return remaining <= 0L ? 0L : (remaining + 999L) / 1000L;
    }

    /**
     * Attempts recipe {@code recipeId}. Gates: switch, recipe, cultivation, realm, both parents
     * learned and mastered, result not yet known, cooldown, Qi. Then the Qi is spent and the
     * cooldown stamped, and only then the failure chance rolled: a failure touches nothing else.
     */
    @Nonnull
    public static FuseResult fuse(@Nonnull ComponentAccessor<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nonnull PlayerRef playerRef,
                                  @Nonnull String recipeId) {
        if (!isEnabled()) {
            return FuseResult.DISABLED;
        }
        TechniqueFusionRule rule = getRecipe(recipeId);
        Technique result = rule == null ? null : Technique.fromId(rule.getResultTechnique());
        Technique parentA = rule == null ? null : Technique.fromId(rule.getParentA());
        Technique parentB = rule == null ? null : Technique.fromId(rule.getParentB());
        if (rule == null || result == null || parentA == null || parentB == null) {
            return FuseResult.UNKNOWN_RECIPE;
        }
        if (!rule.isEnabled()) {
            return FuseResult.RECIPE_DISABLED;
        }
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return FuseResult.NO_CULTIVATION;
        }
        CultivationRealm required = rule.getRequiredRealm();
        if (required != null && cultivation.getRealm().ordinal() < required.ordinal()) {
            return FuseResult.REALM_TOO_LOW;
        }
        TechniqueComponent techniques = TechniqueManager.getOrCreate(store, ref);
        if (!techniques.hasLearned(parentA.getId()) || !techniques.hasLearned(parentB.getId())) {
            return FuseResult.PARENT_NOT_LEARNED;
        }
        if (!TechniqueMasteryManager.isMaxed(store, ref, parentA.getId())
                || !TechniqueMasteryManager.isMaxed(store, ref, parentB.getId())) {
            return FuseResult.PARENT_NOT_MASTERED;
        }
        if (techniques.hasLearned(result.getId())) {
            return FuseResult.ALREADY_KNOWN;
        }
        if (getRemainingCooldownSeconds(techniques, rule) > 0L) {
            return FuseResult.ON_COOLDOWN;
        }
        boolean bypassed = AdminBypass.isActive(playerRef);
        float cost = bypassed ? 0f : rule.getQiCost();
        if (cultivation.getQi() < cost) {
            return FuseResult.NOT_ENOUGH_QI;
        }

        if (cost > 0f) {
            cultivation.setQi(cultivation.getQi() - cost);
            CultivationManager.refreshHud(store, ref, cultivation);
        }
        techniques.setLastUsedMillis(COOLDOWN_KEY_PREFIX + rule.getId(), System.currentTimeMillis());
        if (!bypassed && ThreadLocalRandom.current().nextFloat() * 100f < rule.getFailureChancePercent()) {
            return FuseResult.FAILED;
        }
        if (!TechniqueUnlockManager.grantSanctioned(store, ref, playerRef, result, null)) {
            // A listener vetoed the learn; the attempt counts as a failure and the parents stay.
            return FuseResult.FAILED;
        }
        if (rule.isConsumeParents()) {
            TechniqueUnlockManager.revoke(store, ref, parentA);
            TechniqueUnlockManager.revoke(store, ref, parentB);
        }
        return FuseResult.SUCCESS;
    }
}
