/*
 * Provides the Auction House command, also reachable as "auction", and its two subcommands. The
 * bare form only opens the market page. sell finds the stack in the caller's hand, asks
 * AuctionManager to list it at the given price, and only then empties the hand. If the hand cannot
 * be emptied, the listing is cancelled. claim pools hotbar and storage into one container and
 * hands AuctionManager a delivery callback for each waiting parcel. It then reports how many
 * parcels arrived and how many are still waiting. errorMessage turns each AuctionManager.Result
 * into a chat line and is used here for failed sells.
 */
package plugin.siren.Commands.Cultivation.Market;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.MarketConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Market.AuctionManager;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.MarketUIPage;

/**
 * {@code /cultivation market} - the player-run Auction House. The bare form opens the market page;
 * {@code sell <price>} lists the whole stack in hand and {@code claim} collects every parcel
 * waiting for the player (sale proceeds, pulled or withdrawn listings).
 */
public class MarketCmd extends AbstractPlayerCommand {

    public MarketCmd() {
        super("market", "server.commands.market.desc");
        this.addAliases("auction");
        this.addSubCommand(new SellCmd());
        this.addSubCommand(new ClaimCmd());
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // The page opens even while the Auction House is off, so parcels can still be collected.
        Player player = store.getComponent(ref, Player.getComponentType());
        // With no Player component the command ends silently, because there is no page manager.
        if (player == null) return;
        player.getPageManager().openCustomPage(ref, store, new MarketUIPage(playerRef));
    }

    /**
     * The player-facing line for a failed auction operation, shared by this command and the
     * market page so both word each failure the same way.
     */
    @Nonnull
    public static Message errorMessage(@Nonnull AuctionManager.Result result) {
        // The market config is fetched on every call, so the limits quoted in TOO_MANY_LISTINGS
        // and PRICE_TOO_HIGH use the config values current at that moment.
        MarketConfig config = Cultivation.getMarketConfig().get();
        // The switch expression covers every Result constant with no default, so adding a constant
        // will not compile until it gets a line here.
        return switch (result) {
            case SUCCESS -> Text.of("server.commands.market.playerMsg.success");
            case DISABLED -> Text.of("server.commands.market.playerMsg.disabled");
            // The "max" parameter is the per-player listing cap from the config.
            case TOO_MANY_LISTINGS -> Text.of("server.commands.market.playerMsg.tooManyListings")
                    .param("max", config.getMarketAuctionMaxListingsPerPlayer());
            case PRICE_INVALID -> Text.of("server.commands.market.playerMsg.priceInvalid");
            // The "max" parameter is the configured highest allowed price.
            case PRICE_TOO_HIGH -> Text.of("server.commands.market.playerMsg.priceTooHigh")
                    .param("max", config.getMarketAuctionMaxPrice());
            case NO_SUCH_LISTING -> Text.of("server.commands.market.playerMsg.noSuchListing");
            case NOT_SELLER -> Text.of("server.commands.market.playerMsg.notSeller");
            case CANNOT_BUY_OWN_LISTING -> Text.of("server.commands.market.playerMsg.cannotBuyOwn");
            case INSUFFICIENT_FUNDS -> Text.of("server.commands.market.playerMsg.insufficientFunds");
            case BUYER_INVENTORY_FULL -> Text.of("server.commands.market.playerMsg.inventoryFull");
            case BLOCKED -> Text.of("server.commands.market.playerMsg.blocked");
        };
    }

    /* ── sell <price> ── */

    private static final class SellCmd extends AbstractPlayerCommand {
        /**
         * The argument is declared in a field initializer, so it is registered as the SellCmd
         * instance is built, before the constructor body runs.
         */
        private final RequiredArg<Integer> priceArg = this.withRequiredArg("price",
                "server.commands.market.sell.arg.price.desc", ArgTypes.INTEGER);

        private SellCmd() {
            super("sell", "server.commands.market.sell.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // The held item is located before anything else, so an empty hand is reported before
            // the price is even read.
            LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
            if (held == null) {
                playerRef.sendMessage(Text.of("server.commands.market.playerMsg.nothingHeld"));
                return;
            }
            // A missing price is passed to AuctionManager.list as 0 rather than null. Any
            // rejection comes back as a Result and is worded by errorMessage.
            Integer price = this.priceArg.get(commandContext);
            AuctionManager.ListOutcome outcome = AuctionManager.list(playerRef.getUuid(), held.stack(),
                    price == null ? 0L : price.longValue());
            // The listing is also checked for null, because the code below reads its id and item.
            // A null listing ends the command here even when the result is SUCCESS.
            if (outcome.result() != AuctionManager.Result.SUCCESS || outcome.listing() == null) {
                playerRef.sendMessage(errorMessage(outcome.result()));
                return;
            }
            // The listing owns the stack now; if the hand cannot be emptied the listing is taken
            // back so the item never exists twice.
            if (!held.container().removeItemStackFromSlot(held.slot()).succeeded()) {
                // The cancel uses the id of the listing just created, then tells the player the
                // action was blocked.
                AuctionManager.cancel(playerRef.getUuid(), outcome.listing().getListingId());
                playerRef.sendMessage(Text.of("server.commands.market.playerMsg.blocked"));
                return;
            }
            // The confirmation reads the quantity, item and price back from the listing, so it
            // shows what the Auction House actually stored.
            playerRef.sendMessage(Text.of("server.commands.market.playerMsg.listed")
                    .param("quantity", outcome.listing().getItem().getQuantity())
                    .param("item", outcome.listing().getItem().getItem().getTranslationMessage())
                    .param("price", outcome.listing().getPrice())
                    .param("id", outcome.listing().getListingId()));
        }
    }

    /* ── claim ── */

    private static final class ClaimCmd extends AbstractPlayerCommand {
        private ClaimCmd() {
            super("claim", "server.commands.market.claim.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // Hotbar first, then storage, the same pool the market page delivers into.
            ItemContainer pooled = InventoryComponent.getCombined(store, ref, new ComponentType[]{
                    InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType()});
            // AuctionManager.claim calls the callback once per waiting parcel, and each call
            // grants that item into the pooled hotbar-and-storage container.
            AuctionManager.ClaimOutcome outcome = AuctionManager.claim(playerRef.getUuid(),
                    item -> MarketCurrency.grantItem(pooled, item));
            // Nothing delivered leaves two cases. With 3 parcels waiting and a full inventory,
            // claimed is 0 and stillPending is 3, which sends claimNoRoom. With nothing waiting,
            // both counts are 0 and nothingToClaim is sent.
            if (outcome.claimed() == 0) {
                playerRef.sendMessage(Text.of(outcome.stillPending() > 0
                        ? "server.commands.market.playerMsg.claimNoRoom"
                        : "server.commands.market.playerMsg.nothingToClaim"));
                return;
            }
            // Partial delivery lands here too. For example, 2 claimed with 1 left over reports
            // count 2 and pending 1.
            playerRef.sendMessage(Text.of("server.commands.market.playerMsg.claimed")
                    .param("count", outcome.claimed())
                    .param("pending", outcome.stillPending()));
        }
    }
}
