package plugin.siren.Utils.Market;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

import javax.annotation.Nonnull;

/**
 * Adapter that translates between market prices (denominated in spirit stones) and spirit stone
 * items held in an item container.
 */
public final class MarketCurrency {
    /** Item id for a single spirit stone. */
    public static final String SPIRIT_STONE_ITEM_ID = "Cultivation_SpiritStone";

    private MarketCurrency() {
    }

    /**
     * Removes {@code amount} spirit stones from {@code container}. Non-positive amounts cost nothing
     * and succeed; amounts beyond the {@code int} range fail.
     *
     * @param container the player's inventory.
     * @param amount    price in stones.
     * @return {@code true} when nothing had to be paid or the removal succeeded.
     */
    public static boolean charge(@Nonnull final ItemContainer container, final long amount) {
        // Zero and negative amounts count as paid without touching the container.
        if (amount <= 0) {
            return true;
        }
        // ItemStack quantity is an int, so larger amounts are refused here instead of being
        // truncated by the cast below.
        if (amount > Integer.MAX_VALUE) {
            return false;
        }
        // The removal is attempted once; success is whatever the container's transaction result
        // reports.
        return container.removeItemStack(new ItemStack(SPIRIT_STONE_ITEM_ID, (int) amount)).succeeded();
    }

    /**
     * Adds a concrete {@link ItemStack} to the given inventory.
     *
     * @param container the player's inventory.
     * @param stack     the item to add.
     * @return {@code true} when the add succeeded.
     */
    public static boolean grantItem(@Nonnull final ItemContainer container, @Nonnull final ItemStack stack) {
        // Success is whatever the container's transaction result reports for this add.
        return container.addItemStack(stack, true, false, true).succeeded();
    }
}
