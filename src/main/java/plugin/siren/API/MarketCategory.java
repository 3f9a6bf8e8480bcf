package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.function.Predicate;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Text;

/**
 * A tab of the auction house. Each tab owns the listings its matcher accepts; tabs are scanned in
 * sort order and the first match wins.
 */
public final class MarketCategory {

    private final String id;
    private final String labelKey;
    private final int sortOrder;
    private final Predicate<ItemStack> matcher;

    private MarketCategory(@Nonnull String id, @Nonnull String labelKey, int sortOrder,
                           @Nonnull Predicate<ItemStack> matcher) {
        this.id = id;
        this.labelKey = labelKey;
        this.sortOrder = sortOrder;
        this.matcher = matcher;
    }

    /**
     * @param id        the tab id
     * @param labelKey  translation key of the tab label
     * @param sortOrder lower sorts first
     * @param matcher   whether an item stack belongs to this tab
     */
    @Nonnull
    public static MarketCategory of(@Nonnull String id, @Nonnull String labelKey, int sortOrder,
                                    @Nonnull Predicate<ItemStack> matcher) {
        return new MarketCategory(id, labelKey, sortOrder, matcher);
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getLabelKey() {
        return labelKey;
    }

    @Nonnull
    public Message getLabel() {
        return Text.of(labelKey);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /** Whether {@code stack} belongs to this tab. A matcher that throws counts as no match. */
    public boolean matches(@Nonnull ItemStack stack) {
        try {
            return matcher.test(stack);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
