/*
 * Runs Spirit Hearth cooking. It looks up a recipe by key, rolls a quality from the ingredient
 * count and maps that quality to a grade using thresholds from the hearth config, then removes the
 * recipe's ingredients from an entity's hotbar and storage and adds a grade-stamped dish. Config
 * values are fetched on every call through config(), and no state is held besides the constant
 * recipes. consumeIngredients and awardDish are independent: consuming does not award a dish, so
 * the caller has to check each result.
 */
package plugin.siren.Utils.Cooking;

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

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.HearthConfig;
import plugin.siren.Utils.Text;

/**
 * Owns enablement checks, recipe/grade math, and inventory mutation for Spirit Hearth cooking.
 */
public final class NourishmentManager {

    /**
     * Item ids matched exactly against ItemStack.getItemId() when counting and removing
     * ingredients.
     */
    public static final String INGREDIENT_DEWROOT_BERRY = "Cultivation_DewrootBerry";
    public static final String INGREDIENT_EMBER_CAP = "Cultivation_EmberCap";
    public static final String INGREDIENT_MOONPETAL_GREENS = "Cultivation_MoonpetalGreens";
    public static final String INGREDIENT_WILD_YAM = "Cultivation_WildYam";

    /**
     * key is the name recipeForKey looks up, and it must be lowercase to match because input is
     * lowercased before the comparison; ingredients maps each item id to the quantity required.
     */
    public record Recipe(
            @Nonnull String key,
            @Nonnull String dishItemId,
            @Nonnull String effect,
            @Nonnull Map<String, Integer> ingredients) {
    }

    public static final Recipe MOONLIT_BERRY_TONIC = new Recipe(
            "qi",
            "Cultivation_Dish_MoonlitBerryTonic",
            "qigain",
            Map.of(INGREDIENT_DEWROOT_BERRY, 1, INGREDIENT_MOONPETAL_GREENS, 1)
    );

    public static final Recipe EMBER_ROOT_STEW = new Recipe(
            "defense",
            "Cultivation_Dish_EmberRootStew",
            "damagetaken",
            Map.of(INGREDIENT_EMBER_CAP, 1, INGREDIENT_WILD_YAM, 1)
    );

    /**
     * Needs two of a single item, so consumeIngredients may take them from two different slots.
     */
    public static final Recipe MOONPETAL_CLARITY_BROTH = new Recipe(
            "clarity",
            "Cultivation_Dish_MoonpetalClarityBroth",
            "meditationqi",
            Map.of(INGREDIENT_MOONPETAL_GREENS, 2)
    );

    public static final Recipe FOURFOLD_SPIRIT_FEAST = new Recipe(
            "feast",
            "Cultivation_Dish_FourfoldSpiritFeast",
            "damagedealt",
            Map.of(
                    INGREDIENT_DEWROOT_BERRY, 1,
                    INGREDIENT_EMBER_CAP, 1,
                    INGREDIENT_MOONPETAL_GREENS, 1,
                    INGREDIENT_WILD_YAM, 1
            )
    );

    /**
     * recipeForKey searches this array in order; the keys are distinct, so the order does not
     * change which recipe is found.
     */
    public static final Recipe[] RECIPES = {
            MOONLIT_BERRY_TONIC,
            EMBER_ROOT_STEW,
            MOONPETAL_CLARITY_BROTH,
            FOURFOLD_SPIRIT_FEAST
    };

    private NourishmentManager() {
    }

    @Nonnull
    private static HearthConfig config() {
        // Fetched on every call, so each check uses whatever the config holder returns at that
        // moment.
        return Cultivation.getHearthConfig().get();
    }

    public static boolean isEnabled() {
        return config().isSpiritHearthEnabled();
    }

    @Nullable
    public static Recipe recipeForKey(@Nullable String key) {
        if (key == null) {
            return null;
        }

        // Lowercasing and trimming lets " QI " match the "qi" recipe.
        String normalized = key.toLowerCase(Locale.ROOT).trim();
        for (Recipe recipe : RECIPES) {
            if (recipe.key().equals(normalized)) {
                return recipe;
            }
        }

        return null;
    }

    public static float rollQuality(int ingredientCount) {
        HearthConfig config = config();
        // The baseline starts at 0.35 and rises 0.10 per ingredient: two ingredients give 0.55,
        // four give 0.75, and seven or more reach the 1.0 cap.
        float baseline = clamp01(0.35f + (0.10f * ingredientCount));
        // nextFloat returns a value in [0,1), so the jitter lies in [-J, J) for the configured
        // jitter J. With J = 0.1 and two ingredients, the result falls in [0.45, 0.65).
        float jitter = (ThreadLocalRandom.current().nextFloat() - 0.5f) * 2f * config.getDishGradeQualityJitter();
        // Clamped again so the jitter cannot push the quality outside 0 to 1.
        return clamp01(baseline + jitter);
    }

    @Nonnull
    public static DishGrade gradeForQuality(float quality01) {
        HearthConfig config = config();
        float score = clamp01(quality01);
        // Thresholds are inclusive and tested from the highest grade down. With thresholds of 0.8
        // and 0.5, a score of 0.8 gives EXQUISITE, 0.79 gives GOOD and 0.49 gives PLAIN.
        if (score >= config.getDishGradeThresholdExquisite()) {
            return DishGrade.EXQUISITE;
        }
        if (score >= config.getDishGradeThresholdGood()) {
            return DishGrade.GOOD;
        }
        return DishGrade.PLAIN;
    }

    private static float clamp01(float value) {
        // NaN and both infinities map to 0, not to the nearest bound.
        if (!Float.isFinite(value)) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, value));
    }

    @Nonnull
    public static DishGrade readDishGrade(@Nullable ItemStack stack) {
        // A null or empty stack, a stack without dish metadata and an unknown stored name all read
        // as PLAIN, so this never returns null.
        if (stack == null || stack.isEmpty()) {
            return DishGrade.PLAIN;
        }

        DishMetadata meta = stack.getFromMetadataOrNull(DishMetadata.KEYED_CODEC);
        return meta == null ? DishGrade.PLAIN : meta.getGrade();
    }

    @Nonnull
    public static ItemStack stampDish(@Nonnull ItemStack stack, @Nonnull DishGrade grade) {
        // The grade is written before the display metadata, and the second withMetadata call is
        // made on the stack returned by this one.
        ItemStack stamped = stack.withMetadata(DishMetadata.KEY, DishMetadata.CODEC, new DishMetadata(grade));

        ItemDisplayMetadata display = new ItemDisplayMetadata();
        // The name is the grade label, a space, then the item's own translated name.
        display.setName(Message.join(
                Text.of(grade.getTranslationKey()),
                Message.raw(" "),
                stamped.getItem().getTranslationMessage()
        ));
        // The description receives the same grade label through its "grade" parameter.
        display.setDescription(Text.of("server.cultivation.spiritCooking.dish.gradeDescription")
                .param("grade", Text.of(grade.getTranslationKey())));

        return stamped.withMetadata("ItemDisplay", ItemDisplayMetadata.CODEC, display);
    }

    public static boolean consumeIngredients(@Nonnull ComponentAccessor<EntityStore> accessor,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull Recipe recipe) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        // Without a hotbar nothing is checked or removed and the call fails. A missing storage
        // only limits the search to the hotbar.
        if (hotbar == null) {
            return false;
        }

        InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
        ItemContainer[] containers = storage == null
                ? new ItemContainer[]{hotbar.getInventory()}
                : new ItemContainer[]{hotbar.getInventory(), storage.getInventory()};

        // Every requirement is checked before anything is removed, so if any ingredient is short
        // the call fails and the inventory is left untouched.
        for (Map.Entry<String, Integer> requirement : recipe.ingredients().entrySet()) {
            if (countItem(containers, requirement.getKey()) < requirement.getValue()) {
                return false;
            }
        }

        // Copied into a LinkedHashMap because the recipe's Map.of is immutable. Each entry counts
        // down as items are taken and is removed once its requirement is met.
        Map<String, Integer> stillNeeded = new LinkedHashMap<>(recipe.ingredients());
        // The hotbar is drained before storage, and slots within a container go in index order.
        // Example: the broth needs 2 greens; with 1 in a hotbar slot and 5 in storage slot 0, one
        // is taken from the hotbar and one from storage.
        for (ItemContainer container : containers) {
            if (stillNeeded.isEmpty()) {
                break;
            }

            short capacity = container.getCapacity();
            for (short slot = 0; slot < capacity; slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (stack == null || stack.isEmpty()) {
                    continue;
                }

                Integer needed = stillNeeded.get(stack.getItemId());
                // Skips items the recipe does not use and ids already satisfied, which are no
                // longer in the map.
                if (needed == null || needed <= 0) {
                    continue;
                }

                // Never takes more than the slot holds or more than is still needed.
                int takeFromSlot = Math.min(needed, stack.getQuantity());
                ItemStackSlotTransaction transaction = container.removeItemStackFromSlot(slot, stack, takeFromSlot);
                if (!transaction.succeeded()) {
                    continue;
                }

                // Any leftover need carries over to later slots and to the storage container.
                int remaining = needed - takeFromSlot;
                if (remaining <= 0) {
                    stillNeeded.remove(stack.getItemId());
                } else {
                    stillNeeded.put(stack.getItemId(), remaining);
                }
            }
        }

        return true;
    }

    /**
     * Adds up the quantities of every non-empty slot with a matching id across all the given
     * containers.
     */
    private static int countItem(@Nonnull ItemContainer[] containers, @Nonnull String itemId) {
        int total = 0;
        for (ItemContainer container : containers) {
            short capacity = container.getCapacity();
            for (short slot = 0; slot < capacity; slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (stack != null && !stack.isEmpty() && itemId.equals(stack.getItemId())) {
                    total += stack.getQuantity();
                }
            }
        }

        return total;
    }

    public static boolean awardDish(@Nonnull ComponentAccessor<EntityStore> accessor,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull String itemId,
                                    @Nonnull DishGrade grade) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) {
            return false;
        }

        // Builds a single dish, stamps it with the grade, and offers it to the hotbar first.
        ItemStack dish = stampDish(new ItemStack(itemId, 1), grade);
        ItemStackTransaction transaction = hotbar.getInventory().addItemStack(dish);
        // A null remainder means the hotbar took the whole stack.
        if (transaction.getRemainder() == null) {
            return true;
        }

        // Only the leftover is sent to storage. The call returns false if there is no storage
        // component or if storage also leaves a remainder.
        InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
        if (storage == null) {
            return false;
        }

        ItemStackTransaction overflow = storage.getInventory().addItemStack(transaction.getRemainder());
        return overflow.getRemainder() == null;
    }
}
