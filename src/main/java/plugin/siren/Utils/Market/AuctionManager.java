package plugin.siren.Utils.Market;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.MarketEvents;
import plugin.siren.API.SectRelationKind;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.AllianceConfig;
import plugin.siren.Utils.Config.MarketConfig;
import plugin.siren.Utils.Sect.AllianceManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;

/**
 * Owns the global auction house: the live listing set plus per-player pickup parcels.
 *
 * <p>Listing posts a real {@link ItemStack} object rather than holding a value; {@link #list}
 * simply takes custody of the stack it is given.
 */
public final class AuctionManager {
    /**
     * Persistence handle for {@link AuctionData}. Set via {@link #init(Config)} and read by
     * {@link #persist()} after state-changing operations.
     */
    private static Config<AuctionData> dataFile;

    /** Live listings keyed by {@link AuctionListing#getListingId()} for O(1) lookup. */
    private static final Map<String, AuctionListing> LISTINGS = new ConcurrentHashMap<>();

    /** Per-owner pickup parcels keyed by {@link AuctionData.ClaimableParcel#getParcelId()}. */
    private static final Map<String, AuctionData.ClaimableParcel> CLAIMABLES = new ConcurrentHashMap<>();

    /** Terminal state of an auction operation. */
    public enum Result {
        SUCCESS,
        DISABLED,
        TOO_MANY_LISTINGS,
        PRICE_INVALID,
        PRICE_TOO_HIGH,
        NO_SUCH_LISTING,
        NOT_SELLER,
        CANNOT_BUY_OWN_LISTING,
        INSUFFICIENT_FUNDS,
        /** Buyer could not physically receive the item at the moment of purchase. */
        BUYER_INVENTORY_FULL,
        /** A {@link plugin.siren.API.MarketEvents} pre-event hook cancelled the operation. */
        BLOCKED
    }

    /**
     * @param result  terminal state.
     * @param listing the freshly created listing on success, else {@code null}.
     */
    public record ListOutcome(@Nonnull Result result, @Nullable AuctionListing listing) {
    }

    /**
     * @param result         terminal state.
     * @param listing        the purchased listing on success, else {@code null}.
     * @param sellerProceeds spirit stones staged for the seller to claim after the auction-house cut
     *                       on success, else {@code 0}.
     */
    public record BuyOutcome(@Nonnull Result result, @Nullable AuctionListing listing, long sellerProceeds) {
    }

    /**
     * Aggregated result of {@link #claim} for a parcel batch. Successfully granted parcels are
     * no longer present in {@link #claimablesFor}; only the counts are returned.
     */
    public record ClaimOutcome(int claimed, int stillPending) {
    }

    private AuctionManager() {
    }

    /**
     * Wires the manager to its persistence handle and rebuilds the in-memory maps from it.
     *
     * @param file the {@link Config} backing {@link AuctionData}.
     */
    public static void init(@Nonnull final Config<AuctionData> file) {
        // The maps are cleared first, so a second init replaces state rather than merging it. If
        // an id is duplicated in the file, the later entry wins.
        dataFile = file;
        LISTINGS.clear();
        CLAIMABLES.clear();
        for (final AuctionListing listing : file.get().getListings()) {
            LISTINGS.put(listing.getListingId(), listing);
        }
        for (final AuctionData.ClaimableParcel parcel : file.get().getClaimables()) {
            CLAIMABLES.put(parcel.getParcelId(), parcel);
        }
    }

    /** @return the master-switch flag from {@link MarketConfig#isMarketAuctionEnabled()}. */
    public static boolean isEnabled() {
        return Cultivation.getMarketConfig().get().isMarketAuctionEnabled();
    }

    /** @return a snapshot of all live listings; safe to iterate without holding any lock. */
    @Nonnull
    public static List<AuctionListing> activeListings() {
        // Returns a copy, so callers may hold or sort it while listings change.
        return new ArrayList<>(LISTINGS.values());
    }

    /** @return the live listing with the given id, or {@code null} when no such listing exists. */
    @Nullable
    public static AuctionListing findListing(@Nonnull final String listingId) {
        return LISTINGS.get(listingId);
    }

    /** @return the number of live listings the given seller currently owns. */
    public static int countActiveListingsBy(@Nonnull final UUID seller) {
        // Linear scan over every live listing, so the cost grows with the size of the whole
        // auction house.
        int count = 0;
        for (final AuctionListing listing : LISTINGS.values()) {
            if (listing.getSellerUuid().equals(seller)) {
                count++;
            }
        }
        return count;
    }

    /** @return pickup parcels owned by the given player. */
    @Nonnull
    public static List<AuctionData.ClaimableParcel> claimablesFor(@Nonnull final UUID owner) {
        final List<AuctionData.ClaimableParcel> result = new ArrayList<>();
        for (final AuctionData.ClaimableParcel parcel : CLAIMABLES.values()) {
            if (parcel.getOwnerUuid().equals(owner)) {
                result.add(parcel);
            }
        }
        return result;
    }

    /**
     * Lists {@code stack} for sale at {@code price} spirit stones on behalf of {@code seller}.
     * Checks the price against the global cap and the seller's listing count against the
     * per-player cap, then re-checks the price after the pre-listing hook.
     *
     * @param seller the listing owner.
     * @param stack  the item to post.
     * @param price  listing price in spirit stones; must be positive and not above the global cap.
     * @return a {@link ListOutcome} carrying the terminal {@link Result} and the new listing on
     *         success.
     */
    public static synchronized ListOutcome list(@Nonnull final UUID seller, @Nonnull final ItemStack stack,
                                                final long price) {
        // Every rejection below returns before anything is stored or persisted, so a failed call
        // leaves no trace.
        if (!isEnabled()) {
            return new ListOutcome(Result.DISABLED, null);
        }
        final MarketConfig config = Cultivation.getMarketConfig().get();
        if (price <= 0) {
            return new ListOutcome(Result.PRICE_INVALID, null);
        }
        if (price > config.getMarketAuctionMaxPrice()) {
            return new ListOutcome(Result.PRICE_TOO_HIGH, null);
        }
        // Uses >=, so a seller already at the cap cannot add another listing. With a cap of 5, a
        // sixth listing is refused.
        if (countActiveListingsBy(seller) >= config.getMarketAuctionMaxListingsPerPlayer()) {
            return new ListOutcome(Result.TOO_MANY_LISTINGS, null);
        }
        // The hook sees only the item id, quantity and proposed price, not the stack itself.
        final MarketEvents.PreAuctionListEvent pre = new MarketEvents.PreAuctionListEvent(seller,
                stack.getItemId(), stack.getQuantity(), price);
        if (!MarketEvents.firePreAuctionList(pre)) {
            return new ListOutcome(Result.BLOCKED, null);
        }
        // A listener may veto or rescale the listing; respect the revised price and re-check caps.
        final long finalPrice = pre.price();
        if (finalPrice <= 0) {
            return new ListOutcome(Result.PRICE_INVALID, null);
        }
        if (finalPrice > config.getMarketAuctionMaxPrice()) {
            return new ListOutcome(Result.PRICE_TOO_HIGH, null);
        }
        // The stack object is stored as given. Its id from newId is unique across both listings
        // and parcels.
        final AuctionListing listing = new AuctionListing(newId(), seller, stack, finalPrice, nowSeconds());
        LISTINGS.put(listing.getListingId(), listing);
        // Saves before the created event fires, so listeners run after the listing is on disk.
        persist();
        MarketEvents.fireAuctionListingCreated(new MarketEvents.AuctionListingCreatedEvent(seller, listing));
        return new ListOutcome(Result.SUCCESS, listing);
    }

    /**
     * Sells {@code listingId} to {@code buyer}. The {@code charger} predicate is responsible for
     * actually removing spirit stones from the buyer; it returns {@code true} only when the charge
     * succeeded. The {@code granter} predicate then attempts to physically place the item in the
     * buyer's inventory: on refusal, the spirit-stone price is refunded and the listing stays live.
     *
     * @param buyer     the purchaser.
     * @param listingId the listing to buy.
     * @param charger   callback that takes the listing price in spirit stones and returns whether
     *                  the transaction was funded.
     * @param granter   callback that takes an item and returns whether it was placed in the
     *                  buyer's inventory.
     * @return a {@link BuyOutcome} describing the result. On success the listing is removed and the
     *         seller's proceeds are staged as a claimable; on any failure, the listing is left intact.
     */
    public static synchronized BuyOutcome buy(@Nonnull final UUID buyer, @Nonnull final String listingId,
                                              @Nonnull final LongPredicate charger,
                                              @Nonnull final Predicate<ItemStack> granter) {
        if (!isEnabled()) {
            return new BuyOutcome(Result.DISABLED, null, 0);
        }
        final AuctionListing listing = LISTINGS.get(listingId);
        if (listing == null) {
            return new BuyOutcome(Result.NO_SUCH_LISTING, null, 0);
        }
        // Self-purchase is rejected before the hook runs and before any charge.
        if (listing.getSellerUuid().equals(buyer)) {
            return new BuyOutcome(Result.CANNOT_BUY_OWN_LISTING, null, 0);
        }
        if (!MarketEvents.firePreAuctionBuy(new MarketEvents.PreAuctionBuyEvent(buyer, listing))) {
            return new BuyOutcome(Result.BLOCKED, null, 0);
        }
        // The buyer is charged before the item is granted. Every failure path after this point
        // must return the stones.
        if (!charger.test(listing.getPrice())) {
            return new BuyOutcome(Result.INSUFFICIENT_FUNDS, null, 0);
        }
        // The listing is still in LISTINGS on this path, so a refused grant leaves it for sale.
        if (!granter.test(listing.getItem())) {
            final ItemStack refund = spiritStoneStack(listing.getPrice());
            // The item was rejected, so refund the charged stones. If the refund cannot be delivered
            // either, stash it as a claimable for the buyer so the stones are not lost.
            if (!granter.test(refund)) {
                // Only the refund parcel is saved here, because nothing else on this path calls
                // persist.
                stashClaimable(buyer, refund);
                persist();
            }
            return new BuyOutcome(Result.BUYER_INVENTORY_FULL, null, 0);
        }
        // The listing leaves the live set only after both the charge and the grant have succeeded.
        LISTINGS.remove(listingId);
        // The auction-house cut is a single config default, optionally shaved for two sects that
        // have a trade agreement or an alliance, as reported by AllianceManager.relationOf.
        float cutPercent = Math.max(0f, Math.min(100f,
                Cultivation.getMarketConfig().get().getMarketAuctionHouseCutPercent()));
        // The configured cut was clamped to 0..100 above. Sect relations are consulted only when
        // alliances are enabled and both parties belong to different sects.
        if (AllianceManager.isEnabled()) {
            final Sect sellerSect = SectManager.getSectOf(listing.getSellerUuid());
            final Sect buyerSect = SectManager.getSectOf(buyer);
            // Same-sect trades keep the plain cut. The comparison is by reference, on the objects
            // SectManager returns.
            if (sellerSect != null && buyerSect != null && sellerSect != buyerSect) {
                final SectRelationKind relation = AllianceManager.relationOf(sellerSect, buyerSect);
                if (relation == SectRelationKind.TRADE || relation == SectRelationKind.ALLIANCE) {
                    final float reductionPercent = Math.max(0f, Math.min(100f,
                            Cultivation.getAllianceConfig().get().getTradeAuctionCutReductionPercent()));
                    // The reduction scales the cut rather than subtracting from it. For example, a
                    // 10% cut with a 50% reduction gives 10 * 0.5 = 5%.
                    cutPercent = Math.max(0f, Math.min(100f, cutPercent * (1f - reductionPercent / 100f)));
                }
            }
        }
        // Rounds down. For example, price 1,000 with a 5% cut gives floor(950) = 950, while price
        // 1 with a 5% cut gives floor(0.95) = 0.
        final long proceeds = Math.max(0,
                (long) Math.floor(listing.getPrice() * (100.0 - cutPercent) / 100.0));
        // Zero proceeds, such as from a 100% cut or a tiny price, stage no parcel, because
        // spiritStoneStack would raise 0 to 1.
        if (proceeds > 0) {
            stashClaimable(listing.getSellerUuid(), spiritStoneStack(proceeds));
        }
        // A single save covers both the listing removal and the seller's proceeds parcel.
        persist();
        // Record the sale for the price guide. The record is itemId-level only - the buyer and
        // seller stay out of it.
        MarketPriceIndex.record(listing.getItem().getItemId(), listing.getPrice(),
                listing.getItem().getQuantity(), nowSeconds());
        // The event carries the proceeds after the cut; the gross price is still available on the
        // listing.
        MarketEvents.fireAuctionListingSold(
                new MarketEvents.AuctionListingSoldEvent(listing, buyer, proceeds));
        return new BuyOutcome(Result.SUCCESS, listing, proceeds);
    }

    /**
     * Withdraws an active listing before it sells, returning the item to the seller's pickup
     * queue.
     *
     * @param seller    the original lister - mismatches collapse to {@link Result#NOT_SELLER}.
     * @param listingId the listing to withdraw.
     * @return the terminal {@link Result} of the cancellation.
     */
    public static synchronized Result cancel(@Nonnull final UUID seller, @Nonnull final String listingId) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        final AuctionListing listing = LISTINGS.get(listingId);
        if (listing == null) {
            return Result.NO_SUCH_LISTING;
        }
        // Only the original seller may withdraw a listing. Anyone else gets NOT_SELLER and the
        // listing stays.
        if (!listing.getSellerUuid().equals(seller)) {
            return Result.NOT_SELLER;
        }
        LISTINGS.remove(listingId);
        // The item goes to the pickup queue rather than straight into an inventory, so a full
        // inventory cannot lose it.
        stashClaimable(seller, listing.getItem());
        persist();
        MarketEvents.fireAuctionListingCancelled(new MarketEvents.AuctionListingCancelledEvent(listing));
        return Result.SUCCESS;
    }

    /**
     * Ticks the price index, then sweeps listings older than
     * {@link MarketConfig#getMarketAuctionListingDurationHours()} hours back to their sellers'
     * pickup queues. The sweep is skipped when the master switch is off or no duration is set.
     *
     * @param nowEpochSeconds the current time in epoch seconds, used as the comparison anchor.
     */
    public static synchronized void sweepExpiredListings(final long nowEpochSeconds) {
        // The price index ticks even when the market is disabled or not yet initialised.
        MarketPriceIndex.tick(nowEpochSeconds);
        if (dataFile == null) {
            return;
        }
        if (!isEnabled()) {
            return;
        }
        final int hours = Cultivation.getMarketConfig().get().getMarketAuctionListingDurationHours();
        if (hours <= 0) {
            return;
        }
        // Multiplying as long avoids int overflow for large hour values. For example, 24 hours
        // gives 86,400 seconds.
        final long maxAgeSeconds = (long) hours * 3_600L;
        boolean changed = false;
        // Iterates a copy because listings are removed inside the loop.
        for (final AuctionListing listing : new ArrayList<>(LISTINGS.values())) {
            // A listing expires once its age is at least the limit. If the clock moves backwards,
            // the age is negative and the listing is kept.
            if (nowEpochSeconds - listing.getListedAtEpochSeconds() < maxAgeSeconds) {
                continue;
            }
            LISTINGS.remove(listing.getListingId());
            stashClaimable(listing.getSellerUuid(), listing.getItem());
            changed = true;
            // One event fires per expired listing, inside the loop and before the single persist.
            MarketEvents.fireAuctionListingExpired(new MarketEvents.AuctionListingExpiredEvent(listing));
        }
        if (changed) {
            persist();
        }
    }

    /**
     * Tries to grant every parcel owned by {@code owner} via the supplied {@code granter}. Parcels
     * that succeed are removed from the store; failures stay queued for a future collection attempt.
     *
     * @param owner   the parcel owner.
     * @param granter callback that takes an item and returns whether the container accepted it.
     * @return a {@link ClaimOutcome} carrying the granted and still-pending counts.
     */
    public static synchronized ClaimOutcome claim(@Nonnull final UUID owner,
                                                  @Nonnull final Predicate<ItemStack> granter) {
        // Not gated on isEnabled, so parcels can still be collected while the auction house is
        // switched off.
        int claimed = 0;
        int pending = 0;
        boolean changed = false;
        for (final AuctionData.ClaimableParcel parcel : new ArrayList<>(CLAIMABLES.values())) {
            if (!parcel.getOwnerUuid().equals(owner)) {
                continue;
            }
            // The granter is called once per parcel, so some parcels may be delivered while others
            // stay pending.
            if (granter.test(parcel.getItem())) {
                CLAIMABLES.remove(parcel.getParcelId());
                claimed++;
                changed = true;
            } else {
                pending++;
            }
        }
        if (changed) {
            persist();
        }
        return new ClaimOutcome(claimed, pending);
    }

    /** Builds a stack of {@code amount} spirit stones, clamped to between 1 and the int range. */
    @Nonnull
    private static ItemStack spiritStoneStack(final long amount) {
        // Clamps to the int range. For example, 5,000,000,000 becomes 2,147,483,647, and 0 or any
        // negative amount becomes 1.
        final int quantity = (int) Math.max(1L, Math.min(amount, Integer.MAX_VALUE));
        return new ItemStack(MarketCurrency.SPIRIT_STONE_ITEM_ID, quantity);
    }

    /** Stashes a parcel in the pickup queue for {@code owner} and stamps it with the current time. */
    private static void stashClaimable(@Nonnull final UUID owner, @Nonnull final ItemStack item) {
        final AuctionData.ClaimableParcel parcel = new AuctionData.ClaimableParcel(newId(), owner, item, nowSeconds());
        CLAIMABLES.put(parcel.getParcelId(), parcel);
    }

    private static long nowSeconds() {
        // Truncates to whole seconds, matching the stored epoch-second timestamps.
        return System.currentTimeMillis() / 1_000L;
    }

    /** @return an 8-hex-char prefix of a fresh UUID - short enough to read in command output. */
    @Nonnull
    private static String newId() {
        String id;
        do {
            // The first 8 characters of a UUID string are hex digits, giving 32 bits. The loop
            // retries until the id is absent from both maps.
            id = UUID.randomUUID().toString().substring(0, 8);
        } while (LISTINGS.containsKey(id) || CLAIMABLES.containsKey(id));
        return id;
    }

    /**
     * Writes the in-memory listings and claimables maps back to the backing {@link Config} and
     * saves it. Does nothing before {@link #init(Config)}.
     */
    private static void persist() {
        if (dataFile == null) {
            return;
        }
        // Each save replaces both stored arrays with a snapshot in map iteration order, not in
        // listing or parcel age order.
        dataFile.get().setListings(LISTINGS.values().toArray(AuctionListing[]::new));
        dataFile.get().setClaimables(CLAIMABLES.values().toArray(AuctionData.ClaimableParcel[]::new));
        dataFile.save();
    }
}
