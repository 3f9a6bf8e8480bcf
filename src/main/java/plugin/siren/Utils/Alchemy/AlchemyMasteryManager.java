package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AlchemyMasteryComponent;
import plugin.siren.Utils.Config.AlchemyConfig;

/**
 * Stateless logic for the alchemy-mastery ladder: level costs, XP awards and the ladder fraction
 * the refine roll reads. Levels cost Mastery-Base-Xp-Requirement × Mastery-Xp-Growth-Rate^(level-1),
 * the same curve the fist ladder uses.
 */
public final class AlchemyMasteryManager {

    private AlchemyMasteryManager() {}

    @Nonnull
    private static AlchemyConfig config() {
        return Cultivation.getAlchemyConfig().get();
    }

    /** The player's mastery component, attached on first use. */
    @Nonnull
    public static AlchemyMasteryComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                      @Nonnull Ref<EntityStore> ref) {
        AlchemyMasteryComponent component = accessor.getComponent(ref, AlchemyMasteryComponent.getComponentType());
        if (component == null) {
            component = new AlchemyMasteryComponent();
            accessor.putComponent(ref, AlchemyMasteryComponent.getComponentType(), component);
        }
        return component;
    }

    /**
     * XP needed to advance out of {@code currentLevel}. At or above the max level the requirement
     * is unreachable, which also ends the level-up loop in {@link #addXp}.
     */
    public static float getXpRequiredForNext(int currentLevel) {
        AlchemyConfig c = config();
        if (currentLevel >= c.getMasteryMaxLevel()) {
            return Float.MAX_VALUE;
        }
        // Levels 0 and 1 both use exponent 0. With base 40 and growth 1.08, level 3 needs
        // 40 × 1.08² ≈ 46.7.
        int exponent = Math.max(0, currentLevel - 1);
        return c.getMasteryBaseXpRequirement() * (float) Math.pow(c.getMasteryXpGrowthRate(), exponent);
    }

    /**
     * Where the player stands on the ladder, 0..1: level 1 maps to 0 and the max level to 1. A
     * player who never refined (no component) reads as 0, and nothing is attached by the read.
     */
    public static float getLadderFraction(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref) {
        AlchemyMasteryComponent component = accessor.getComponent(ref, AlchemyMasteryComponent.getComponentType());
        if (component == null) {
            return 0f;
        }
        int max = config().getMasteryMaxLevel();
        if (max <= 1) {
            return 1f;
        }
        // With max 50 and level 11, this gives 10/49 ≈ 0.2.
        return Math.max(0f, Math.min(1f, (float) (component.getLevel() - 1) / (max - 1)));
    }

    /** XP a successful refine banks before the per-grade bonus. */
    public static float getBaseXpPerSuccess() {
        return config().getMasteryXpPerSuccess();
    }

    /** Bonus XP per grade step above LOW on a successful refine. */
    public static float getXpPerGradeStep() {
        return config().getMasteryXpPerGradeStep();
    }

    /** Share of the base success XP a failed (not botched) refine banks. */
    public static float getXpFailureFraction() {
        return config().getMasteryXpFailureFraction();
    }

    /**
     * Banks {@code amount} XP and raises the level as often as the banked XP allows, carrying the
     * surplus over. Returns the number of levels gained. Nothing is banked for a non-positive
     * amount or on a maxed ladder; XP left over on reaching the max stays stored.
     */
    public static int addXp(@Nonnull ComponentAccessor<EntityStore> accessor,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull AlchemyMasteryComponent component,
                            @Nullable PlayerRef playerRef,
                            float amount) {
        if (!Float.isFinite(amount) || amount <= 0f || component.isMaxLevel()) {
            return 0;
        }
        component.addXp(amount);

        int levelsGained = 0;
        while (!component.isMaxLevel()) {
            float required = getXpRequiredForNext(component.getLevel());
            if (component.getXp() < required) {
                break;
            }
            component.setXp(component.getXp() - required);
            component.setLevel(component.getLevel() + 1);
            levelsGained++;
        }
        if (levelsGained > 0 && component.isMaxLevel()) {
            // Reaching the top is logged once, on the gain that crossed it.
            Cultivation.LOGGER.atInfo().log("%s reached the top of the alchemy-mastery ladder (level %d).",
                    playerRef == null ? String.valueOf(ref.getIndex()) : playerRef.getUsername(), component.getLevel());
        }
        return levelsGained;
    }
}
