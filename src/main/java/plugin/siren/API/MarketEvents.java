package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import plugin.siren.Utils.Market.AuctionListing;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of the auction house: listings created, bought, cancelled and expired.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class MarketEvents {

    private static final List<Consumer<PreAuctionListEvent>> PRE_AUCTION_LIST = new CopyOnWriteArrayList<>();
    private static final List<Consumer<AuctionListingCreatedEvent>> AUCTION_LISTING_CREATED = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreAuctionBuyEvent>> PRE_AUCTION_BUY = new CopyOnWriteArrayList<>();
    private static final List<Consumer<AuctionListingSoldEvent>> AUCTION_LISTING_SOLD = new CopyOnWriteArrayList<>();
    private static final List<Consumer<AuctionListingCancelledEvent>> AUCTION_LISTING_CANCELLED = new CopyOnWriteArrayList<>();
    private static final List<Consumer<AuctionListingExpiredEvent>> AUCTION_LISTING_EXPIRED = new CopyOnWriteArrayList<>();

    private MarketEvents() {
    }

    /**
     * {@code seller} is about to list {@code quantity} of {@code itemId} for {@code price} spirit
     * stones; a listener may change the price (the price limits still apply).
     */
    public static final class PreAuctionListEvent extends CancellableEvent {
        private final UUID seller;
        private final String itemId;
        private final int quantity;
        private long price;

        public PreAuctionListEvent(@Nonnull UUID seller, @Nonnull String itemId, int quantity, long price) {
            this.seller = seller;
            this.itemId = itemId;
            this.quantity = quantity;
            this.price = price;
        }

        @Nonnull
        public UUID seller() {
            return seller;
        }

        @Nonnull
        public String itemId() {
            return itemId;
        }

        public int quantity() {
            return quantity;
        }

        public long price() {
            return price;
        }

        public void setPrice(long price) {
            this.price = price;
        }
    }

    /** {@code seller} created {@code listing}; it is already saved. */
    public record AuctionListingCreatedEvent(@Nonnull UUID seller, @Nonnull AuctionListing listing) {
    }

    /** {@code buyer} is about to buy {@code listing}; nothing has been charged yet. */
    public static final class PreAuctionBuyEvent extends CancellableEvent {
        private final UUID buyer;
        private final AuctionListing listing;

        public PreAuctionBuyEvent(@Nonnull UUID buyer, @Nonnull AuctionListing listing) {
            this.buyer = buyer;
            this.listing = listing;
        }

        @Nonnull
        public UUID buyer() {
            return buyer;
        }

        @Nonnull
        public AuctionListing listing() {
            return listing;
        }
    }

    /**
     * {@code listing} was sold to {@code buyer}; the seller's {@code proceeds} are the price after
     * the house's cut.
     */
    public record AuctionListingSoldEvent(@Nonnull AuctionListing listing, @Nonnull UUID buyer, long proceeds) {
    }

    /** The seller withdrew {@code listing}; the item waits in their pickup queue. */
    public record AuctionListingCancelledEvent(@Nonnull AuctionListing listing) {
    }

    /** {@code listing} ran out of time; the item waits in the seller's pickup queue. */
    public record AuctionListingExpiredEvent(@Nonnull AuctionListing listing) {
    }

    public static void onPreAuctionList(@Nonnull Consumer<PreAuctionListEvent> listener) {
        PRE_AUCTION_LIST.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreAuctionList(@Nonnull PreAuctionListEvent event) {
        dispatch(PRE_AUCTION_LIST, event);
        return !event.isCancelled();
    }

    public static void onAuctionListingCreated(@Nonnull Consumer<AuctionListingCreatedEvent> listener) {
        AUCTION_LISTING_CREATED.add(listener);
    }

    public static void fireAuctionListingCreated(@Nonnull AuctionListingCreatedEvent event) {
        dispatch(AUCTION_LISTING_CREATED, event);
    }

    public static void onPreAuctionBuy(@Nonnull Consumer<PreAuctionBuyEvent> listener) {
        PRE_AUCTION_BUY.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreAuctionBuy(@Nonnull PreAuctionBuyEvent event) {
        dispatch(PRE_AUCTION_BUY, event);
        return !event.isCancelled();
    }

    public static void onAuctionListingSold(@Nonnull Consumer<AuctionListingSoldEvent> listener) {
        AUCTION_LISTING_SOLD.add(listener);
    }

    public static void fireAuctionListingSold(@Nonnull AuctionListingSoldEvent event) {
        dispatch(AUCTION_LISTING_SOLD, event);
    }

    public static void onAuctionListingCancelled(@Nonnull Consumer<AuctionListingCancelledEvent> listener) {
        AUCTION_LISTING_CANCELLED.add(listener);
    }

    public static void fireAuctionListingCancelled(@Nonnull AuctionListingCancelledEvent event) {
        dispatch(AUCTION_LISTING_CANCELLED, event);
    }

    public static void onAuctionListingExpired(@Nonnull Consumer<AuctionListingExpiredEvent> listener) {
        AUCTION_LISTING_EXPIRED.add(listener);
    }

    public static void fireAuctionListingExpired(@Nonnull AuctionListingExpiredEvent event) {
        dispatch(AUCTION_LISTING_EXPIRED, event);
    }
}
