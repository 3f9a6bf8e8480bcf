package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.Utils.Config.BodyTemperingConfig;

/**
 * Body Tempering rules: the XP curve, how much armour covers the body (the protection score), the
 * damage reduction a tempered body gives, and banking XP into levels.
 */
public final class BodyTemperingManager {

    private BodyTemperingManager() {
    }

    /**
     * XP needed to go from {@code level} to the next; Float.MAX_VALUE at or past the max level.
     * For example, base 100 and growth 1.5 give 100 at level 1 and 225 at level 3.
     */
    public static float getXpRequiredForNext(int level) {
        BodyTemperingConfig config = Cultivation.getBodyTemperingConfig().get();
        if (level >= config.getMaxLevel()) {
            return Float.MAX_VALUE;
        }
        return (float) (config.getBaseXpRequirement() * Math.pow(config.getXpGrowthRate(), Math.max(0, level - 1)));
    }

    /**
     * How much of the body armour covers, in [0, 1]: the share of armour slots worn. 0 is bare
     * skin, also for an entity with no armour slots at all.
     */
    public static float getProtectionScore(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> ref) {
        if (!ref.isValid()) {
            return 0f;
        }
        InventoryComponent.Armor armor = accessor.getComponent(ref, InventoryComponent.Armor.getComponentType());
        if (armor == null) {
            return 0f;
        }
        ItemContainer slots = armor.getInventory();
        short capacity = slots.getCapacity();
        if (capacity <= 0) {
            return 0f;
        }
        int worn = 0;
        for (short slot = 0; slot < capacity; slot++) {
            ItemStack stack = slots.getItemStack(slot);
            if (stack != null && !stack.isEmpty()) worn++;
        }
        return worn / (float) capacity;
    }

    /**
     * The percent of incoming damage a tempered body removes at protection score {@code score}.
     * The max-level reduction blends from the bare-skin to the full-armour value by the score, and
     * lower levels get a share in proportion, from nothing at level 1. For example, with max level
     * 10, bare skin 25% and full armour 10%, level 4 at score 0.5 gives 17.5 x 3/9 = 5.83%.
     */
    public static float getDamageReductionPercent(@Nonnull BodyTemperingComponent component, float score) {
        BodyTemperingConfig config = Cultivation.getBodyTemperingConfig().get();
        if (!config.isBodyTemperingEnabled()) {
            return 0f;
        }
        int maxLevel = config.getMaxLevel();
        // With a max level of 1 there is nothing to climb, so the full reduction applies at once.
        float levelShare = maxLevel <= 1 ? 1f
                : Math.max(0f, Math.min(1f, (component.getLevel() - 1) / (float) (maxLevel - 1)));
        float reductionAtMax = blend(config.getBareSkinReductionPercent(), config.getFullArmorReductionPercent(), score);
        return levelShare * reductionAtMax;
    }

    /** The armour XP multiplier at protection score {@code score}. */
    public static float getXpMultiplier(float score) {
        BodyTemperingConfig config = Cultivation.getBodyTemperingConfig().get();
        return blend(config.getBareSkinXpMultiplier(), config.getFullArmorXpMultiplier(), score);
    }

    /**
     * Banks {@code amount} XP, levelling up as often as it pays for, and announces each level.
     * XP past the max level still counts toward the lifetime total.
     */
    public static void addXp(@Nonnull ComponentAccessor<EntityStore> accessor,
                             @Nonnull Ref<EntityStore> ref,
                             @Nullable PlayerRef playerRef,
                             @Nonnull BodyTemperingComponent component,
                             float amount) {
        if (!(amount > 0f)) {
            return;
        }
        component.addLifetimeXp(amount);
        if (component.isMaxLevel()) {
            return;
        }
        float banked = component.getXp() + amount;
        int levelBefore = component.getLevel();
        float needed = getXpRequiredForNext(component.getLevel());
        while (needed != Float.MAX_VALUE && banked >= needed) {
            banked -= needed;
            component.setLevel(component.getLevel() + 1);
            needed = getXpRequiredForNext(component.getLevel());
        }
        // Reaching the max level drops the leftover, so the bar reads full rather than overfull.
        component.setXp(component.isMaxLevel() ? 0f : banked);
        if (component.getLevel() == levelBefore) {
            return;
        }

        // Republish the bare-skin reduction, the same figure published at login.
        float reduction = getDamageReductionPercent(component, 0f);
        EndlessLevelingBridge.publishProtection(ref.getStore(), ref, reduction);
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of(component.isMaxLevel()
                            ? "server.cultivation.bodyTempering.playerMsg.maxLevel"
                            : "server.cultivation.bodyTempering.playerMsg.levelUp")
                    .param("level", component.getLevel())
                    .param("max", Cultivation.getBodyTemperingConfig().get().getMaxLevel())
                    .param("percent", String.format(Locale.ROOT, "%.1f", reduction)));
        }
    }

    /** Linear blend from the bare-skin value (score 0) to the full-armour value (score 1). */
    private static float blend(float bareSkin, float fullArmor, float score) {
        float clamped = Math.max(0f, Math.min(1f, score));
        return bareSkin + (fullArmor - bareSkin) * clamped;
    }
}
