/*
 * Runs fist-arts progression: decides whether an attack is bare-handed, keeps level and XP in a
 * FistComponent, turns damage dealt and blocks broken into XP, and scales damage by level and
 * realm. Every setting is read from Cultivation.getFistConfig() on each call, so config changes
 * apply at once. addXp raises levels in a loop and fires FistEvents so listeners can alter XP or
 * block a level-up.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.FistEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.Utils.Config.FistConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;

public final class FistManager {

    private FistManager() {
    }

    private static @Nonnull FistConfig config() {
        return Cultivation.getFistConfig().get();
    }

    /** {@code true} when the fist-arts system is active. */
    public static boolean isEnabled() {
        return config().isFistArtsEnabled();
    }

    /** The player-progression ladder length ({@link FistConfig#getMaxLevel()}). */
    public static int getMaxLevel() {
        return config().getMaxLevel();
    }

    /**
     * A null held-item location means an empty hand, which always counts as unarmed; when the
     * config demands an empty hand, any held item fails, otherwise only items that isWeapon
     * rejects count.
     */
    public static boolean isUnarmed(@Nonnull ComponentAccessor<EntityStore> accessor,
                                    @Nonnull Ref<EntityStore> ref) {
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(accessor, ref);
        if (held == null) {
            return true;
        }
        if (Cultivation.getFistConfig().get().isUnarmedRequiresEmptyHand()) {
            return false;
        }
        return !isWeapon(held.stack());
    }

    /**
     * An empty stack is not a weapon, but a stack whose Item cannot be resolved is treated as one;
     * otherwise it needs weapon data or any category whose lower-cased text contains "weapon",
     * e.g. "Items.Weapons".
     */
    public static boolean isWeapon(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Item item = stack.getItem();
        if (item == null) {
            return true;
        }
        if (item.getWeapon() != null) {
            return true;
        }
        String[] categories = item.getCategories();
        if (categories != null) {
            for (String category : categories) {
                if (category != null && category.toLowerCase(Locale.ROOT).contains("weapon")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only blows whose CAN_BE_PREDICTED meta is present and true qualify; missing meta counts as
     * false before the hand is checked.
     */
    public static boolean isBareHandedBlow(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> attackerRef,
                                           @Nonnull Damage damage) {
        Boolean predicted = (Boolean) damage.getMetaObject(Damage.CAN_BE_PREDICTED);
        if (predicted == null || !predicted) {
            return false;
        }
        return isUnarmed(accessor, attackerRef);
    }

    /**
     * Returns null for non-entity damage sources and for attacker refs that are null or no longer
     * valid.
     */
    public static @Nullable Ref<EntityStore> attackerOf(@Nonnull Damage damage) {
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) {
            return null;
        }
        Ref<EntityStore> attackerRef = entitySource.getRef();
        return (attackerRef == null || !attackerRef.isValid()) ? null : attackerRef;
    }

    /**
     * Attaches a new default component when none exists, so later changes to the returned object
     * live on the entity.
     */
    public static @Nonnull FistComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                     @Nonnull Ref<EntityStore> ref) {
        FistComponent component = accessor.getComponent(ref, FistComponent.getComponentType());
        if (component == null) {
            component = new FistComponent();
            accessor.putComponent(ref, FistComponent.getComponentType(), component);
        }
        return component;
    }

    /**
     * At or above the max level the cost is Float.MAX_VALUE, so the addXp loop can never pass it.
     * The exponent is level minus one, floored at zero: with base 100 and growth 1.5, level 3
     * needs 100 × 1.5² = 225.
     */
    public static float getXpRequiredForNext(int currentLevel) {
        if (currentLevel >= getMaxLevel()) {
            return Float.MAX_VALUE;
        }
        FistConfig c = config();
        int level = Math.max(0, currentLevel - 1);
        return c.getBaseXpRequirement() * (float) Math.pow(c.getXpGrowthRate(), level);
    }

    public static float getLevelProgress(@Nonnull FistComponent component) {
        if (component.isMaxLevel()) {
            return 1.0f;
        }
        float required = getXpRequiredForNext(component.getLevel());
        // A non-positive requirement yields 0; otherwise XP over requirement is clamped into 0..1.
        return required <= 0 ? 0 : Math.max(0, Math.min(1.0f, component.getXp() / required));
    }

    public static float getLadderFraction(@Nonnull FistComponent component) {
        int max = getMaxLevel();
        if (max <= 1) {
            return 1.0f;
        }
        // Maps level 1 to 0 and the max level to 1; with max 10, level 4 gives 3/9 ≈ 0.33. A
        // ladder of one level or less counts as complete.
        return Math.max(0, Math.min(1.0f, (float) (component.getLevel() - 1) / (max - 1)));
    }

    public static float getXpForDamage(float damageDealt) {
        // Negative damage is clamped to zero XP.
        return Math.max(0, damageDealt) * config().getXpPerDamageDealt();
    }

    public static float getXpForBlockBroken() {
        return config().getXpPerBlockBroken();
    }

    /**
     * Returns the number of levels gained. Skips when disabled, when amount is not positive, or
     * when already maxed; the pre-gain event may change or cancel the amount.
     */
    public static int addXp(@Nonnull ComponentAccessor<EntityStore> accessor,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull FistComponent component,
                            @Nullable PlayerRef entityView,
                            float amount) {
        if (!isEnabled() || amount <= 0 || component.isMaxLevel()) {
            return 0;
        }

        FistEvents.PreXpGainEvent preXp = new FistEvents.PreXpGainEvent(ref, entityView, component.getLevel(), amount);
        amount = FistEvents.firePreXpGain(preXp);
        if (amount <= 0) {
            return 0;
        }

        component.addXp(amount);
        // The gain event reports the level before any level-up in this call.
        FistEvents.fireXpGain(new FistEvents.XpGainEvent(ref, entityView, component.getLevel(), amount));

        int levelsGained = 0;
        // Leftover XP carries over: base 100, growth 2, level 1 with 350 XP reaches level 2 with
        // 250, then level 3 with 50, then stops short of 400 and returns 2. A vetoed level-up
        // keeps the XP banked and ends the loop.
        while (!component.isMaxLevel()) {
            float required = getXpRequiredForNext(component.getLevel());
            if (component.getXp() < required) {
                break;
            }
            int oldLevel = component.getLevel();
            int newLevel = oldLevel + 1;
            if (!FistEvents.firePreLevelUp(new FistEvents.PreLevelUpEvent(ref, entityView, oldLevel, newLevel))) {
                break;
            }
            component.setXp(component.getXp() - required);
            component.setLevel(newLevel);
            levelsGained++;
            FistEvents.fireLevelUp(new FistEvents.LevelUpEvent(ref, entityView, oldLevel, newLevel));
        }
        return levelsGained;
    }

    /**
     * Adds ladder bonus and realm bonus as percents: with 50% at max, ladder fraction 0.5 and 5%
     * per realm at ordinal 2, that is 25 + 10 = 35, giving 1.35. Disabled fist arts give exactly
     * 1.
     */
    public static float getDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                            @Nonnull Ref<EntityStore> ref) {
        if (!isEnabled()) {
            return 1.0f;
        }
        FistComponent component = accessor.getComponent(ref, FistComponent.getComponentType());
        FistConfig cfg = config();
        float percent = 0f;
        if (component != null) {
            percent += cfg.getDamageBonusPercentAtMax() * getLadderFraction(component);
        }

        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null) {
            percent += cfg.getDamageBonusPercentPerRealm() * cultivation.getRealm().ordinal();
        }
        return 1.0f + percent / 100.0f;
    }

    public static float getDamageBonusPercent(@Nonnull ComponentAccessor<EntityStore> accessor,
                                              @Nonnull Ref<EntityStore> ref) {
        // Turns the multiplier back into a percent, so 1.35 reads as about 35.
        return (getDamageMultiplier(accessor, ref) - 1.0f) * 100.0f;
    }

    public static int getLevel(@Nonnull ComponentAccessor<EntityStore> accessor,
                               @Nonnull Ref<EntityStore> ref) {
        FistComponent component = accessor.getComponent(ref, FistComponent.getComponentType());
        // An entity without a FistComponent is reported as level 1, and none is created here.
        return component == null ? 1 : component.getLevel();
    }
}
