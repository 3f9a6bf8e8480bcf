package plugin.siren.Utils.Market;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.MarketCategory;

/**
 * Thread-safe in-memory registry of {@link MarketCategory} tabs. Six default tabs are registered
 * on class load; further tabs can be added through {@link #register}.
 *
 * @see MarketCategory
 */
public final class MarketCategories {
    /** Built-in category id for spirit stones and cores. */
    public static final String SPIRIT = "spirit";
    /** Built-in category id for pills and alchemy herbs. */
    public static final String ALCHEMY = "alchemy";
    /** Built-in category id for manuals, technique scrolls, and scrolls. */
    public static final String MANUALS = "manuals";
    /** Built-in category id for talismans and charms. */
    public static final String TALISMANS = "talismans";
    /** Built-in category id for weapons, armor, and forging materials. */
    public static final String TREASURES = "treasures";
    /** Catch-all category id used when no other category claims an item. */
    public static final String SUNDRIES = "sundries";

    /**
     * Guarded by the class monitor; every access goes through a synchronized method.
     */
    private static final List<MarketCategory> CATEGORIES = new ArrayList<>();

    static {
        // Built-in six-tab default set. The spirit / alchemy / manual / talisman / treasure
        // categories use case-sensitive substring matchers against common item-id fragments; the
        // "sundries" tab matches everything and has the highest sort order so it acts as a catch-all.
        register(MarketCategory.of(SPIRIT, "server.customUI.cultivation.market.category.spiritStones", 0,
                stack -> containsAny(stack, "SpiritStone", "SpiritCore", "ProfoundCore", "DivineCore")));
        // Substring matching makes these overlap. An id containing both "Pill" and "Scroll" lands
        // in alchemy, because sort order 10 is scanned before 20.
        register(MarketCategory.of(ALCHEMY, "server.customUI.cultivation.market.category.alchemy", 10,
                stack -> containsAny(stack, "Pill", "Herb")));
        register(MarketCategory.of(MANUALS, "server.customUI.cultivation.market.category.manuals", 20,
                stack -> containsAny(stack, "Manual", "TechniqueScroll", "Scroll")));
        register(MarketCategory.of(TALISMANS, "server.customUI.cultivation.market.category.talismans", 30,
                stack -> containsAny(stack, "Talisman", "Charm")));
        register(MarketCategory.of(TREASURES, "server.customUI.cultivation.market.category.treasures", 40,
                stack -> containsAny(stack, "Weapon", "Armor", "ForgingMaterial")));
        // Sort order 1,000 keeps sundries last among the defaults. A custom tab with a higher
        // order still sorts after it.
        register(MarketCategory.of(SUNDRIES, "server.customUI.cultivation.market.category.sundries", 1_000,
                stack -> true));
    }

    private MarketCategories() {
    }

    /**
     * Registers a new tab and re-sorts the registry by sort order. The sort is stable, so ties keep
     * registration order.
     *
     * @param category the category to register.
     */
    public static synchronized void register(@Nonnull final MarketCategory category) {
        CATEGORIES.add(category);
        // The list is re-sorted on every registration. List.sort is stable, so equal sort orders
        // keep their insertion order.
        CATEGORIES.sort(Comparator.comparingInt(MarketCategory::getSortOrder));
    }

    /** @return an unmodifiable snapshot of every registered category, sorted by sort order then registration order. */
    @Nonnull
    public static synchronized List<MarketCategory> list() {
        // Returns a copy, so later registrations do not change a list already handed out.
        return Collections.unmodifiableList(new ArrayList<>(CATEGORIES));
    }

    /**
     * Returns the category registered under {@code id}, or {@code null} if no such category exists.
     *
     * @param id the category id.
     * @return the matching category, or {@code null}.
     */
    @Nullable
    public static synchronized MarketCategory find(@Nonnull final String id) {
        // If an id is registered twice, the one earliest in sort order is returned.
        for (final MarketCategory category : CATEGORIES) {
            if (category.getId().equals(id)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Resolves the category of {@code stack}. Tabs are scanned in sort order and the first match
     * wins, with the {@link #SUNDRIES} tab acting as the terminal fallback.
     *
     * @param stack the candidate item.
     * @return the registered category that owns the item; never {@code null} since the
     *         {@link #SUNDRIES} catch-all is registered out of the box.
     */
    @Nonnull
    public static synchronized MarketCategory categoryOf(@Nonnull final ItemStack stack) {
        // Sundries is skipped during the scan, so tabs sorted after it can still match before the
        // fallback applies.
        MarketCategory fallback = null;
        for (final MarketCategory category : CATEGORIES) {
            if (SUNDRIES.equals(category.getId())) {
                fallback = category;
                continue;
            }
            if (category.matches(stack)) {
                return category;
            }
        }
        // Without a tab whose id is sundries, this returns the last tab by sort order even if it
        // did not match. The static block registers six tabs, so the list is not empty.
        return fallback != null ? fallback : CATEGORIES.get(CATEGORIES.size() - 1);
    }

    private static boolean containsAny(@Nonnull final ItemStack stack, @Nonnull final String... needles) {
        // Matching is case-sensitive. For example, "Cultivation_SpiritStone" contains
        // "SpiritStone" and resolves to the spirit tab.
        final String itemId = stack.getItemId();
        for (final String needle : needles) {
            if (itemId.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
