/*
 * Describes one auction listing: its id, the seller's UUID, the item stack on offer, a price and
 * the listing time in epoch seconds. A listing is made either through the five-argument
 * constructor or through the no-arg constructor followed by the codec. After that only the codec's
 * setters change its fields, because the class exposes getters alone.
 */
package plugin.siren.Utils.Market;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * One item up for auction by a seller until it expires, is cancelled or is bought. Stored in
 * {@link AuctionData}.
 */
public final class AuctionListing {
    /**
     * Each listing is written under five keys: ListingId, SellerUuid, Item, Price and
     * ListedAtEpochSeconds. The seller UUID uses the binary UUID codec.
     */
    @Nonnull
    public static final BuilderCodec<AuctionListing> CODEC = BuilderCodec
            .builder(AuctionListing.class, AuctionListing::new)
            .append(new KeyedCodec<>("ListingId", Codec.STRING), (listing, value) -> listing.listingId = value,
                    listing -> listing.listingId)
            .add()
            .append(new KeyedCodec<>("SellerUuid", Codec.UUID_BINARY), (listing, value) -> listing.sellerUuid = value,
                    listing -> listing.sellerUuid)
            .add()
            .append(new KeyedCodec<>("Item", ItemStack.CODEC), (listing, value) -> listing.item = value,
                    listing -> listing.item)
            .add()
            .append(new KeyedCodec<>("Price", Codec.LONG), (listing, value) -> listing.price = value,
                    listing -> listing.price)
            .add()
            .append(new KeyedCodec<>("ListedAtEpochSeconds", Codec.LONG),
                    (listing, value) -> listing.listedAtEpochSeconds = value,
                    listing -> listing.listedAtEpochSeconds)
            .add()
            .build();

    /**
     * The id defaults to an empty string. The seller and item remain null until they are set.
     */
    private String listingId = "";
    private UUID sellerUuid;
    private ItemStack item;
    private long price;
    private long listedAtEpochSeconds;

    public AuctionListing() {
    }

    /**
     * Stores every argument unchanged. Neither the price nor the timestamp is range-checked here.
     */
    public AuctionListing(@Nonnull final String listingId, @Nonnull final UUID sellerUuid, @Nonnull final ItemStack item,
                          final long price, final long listedAtEpochSeconds) {
        this.listingId = listingId;
        this.sellerUuid = sellerUuid;
        this.item = item;
        this.price = price;
        this.listedAtEpochSeconds = listedAtEpochSeconds;
    }

    @Nonnull
    public String getListingId() {
        return listingId;
    }

    @Nonnull
    public UUID getSellerUuid() {
        return sellerUuid;
    }

    @Nonnull
    public ItemStack getItem() {
        return item;
    }

    public long getPrice() {
        return price;
    }

    /**
     * Seconds since the Unix epoch when the listing was created.
     */
    public long getListedAtEpochSeconds() {
        return listedAtEpochSeconds;
    }
}
