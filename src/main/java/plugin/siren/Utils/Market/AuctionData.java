/*
 * Holds the auction house's persisted state as two arrays, live auction listings and claimable
 * parcels, and describes how both are encoded. The codec writes the arrays under the keys
 * "Listings" and "Claimables", and each element goes through the element type's own codec. The
 * nested ClaimableParcel pairs an owner with an item stack and a creation time, and has its own
 * four-key codec.
 */
package plugin.siren.Utils.Market;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Persistent top-level data container holding every live auction listing plus the parcels owed to
 * players from sales, cancellations, expiries and refunds.
 */
public final class AuctionData {
    /**
     * Decoding builds an instance with the no-arg constructor and then applies each setter lambda.
     * Encoding reads the arrays back through the getter lambdas, rebuilding each element array
     * with the given array constructor.
     */
    @Nonnull
    public static final BuilderCodec<AuctionData> CODEC = BuilderCodec
            .builder(AuctionData.class, AuctionData::new)
            .append(new KeyedCodec<>("Listings", ArrayCodec.ofBuilderCodec(AuctionListing.CODEC,
            AuctionListing[]::new)), (data, value) -> data.listings = value, data -> data.listings)
            .add()
            .append(new KeyedCodec<>("Claimables", ArrayCodec.ofBuilderCodec(ClaimableParcel.CODEC,
                    ClaimableParcel[]::new)), (data, value) -> data.claimables = value,
                    data -> data.claimables)
            .add()
            .build();

    /**
     * Both arrays start at length zero, so a newly constructed instance holds no listings and no
     * parcels rather than null arrays.
     */
    private AuctionListing[] listings = new AuctionListing[0];
    private ClaimableParcel[] claimables = new ClaimableParcel[0];

    @Nonnull
    public AuctionListing[] getListings() {
        // Returns the stored array itself, not a copy, so changing its elements changes this
        // object's state.
        return listings;
    }

    /**
     * Keeps the passed array reference as-is, with no copy and no check of its contents.
     */
    public void setListings(@Nonnull final AuctionListing[] listings) {
        this.listings = listings;
    }

    @Nonnull
    public ClaimableParcel[] getClaimables() {
        return claimables;
    }

    public void setClaimables(@Nonnull final ClaimableParcel[] claimables) {
        this.claimables = claimables;
    }

    /**
     * A payout or returned item awaiting pickup, kept until the owner collects the stored
     * {@link ItemStack}.
     */
    public static final class ClaimableParcel {
        /**
         * Each parcel is written under four keys: ParcelId, OwnerUuid, Item and
         * CreatedAtEpochSeconds. The owner UUID uses the binary UUID codec.
         */
        @Nonnull
        public static final BuilderCodec<ClaimableParcel> CODEC = BuilderCodec
                .builder(ClaimableParcel.class, ClaimableParcel::new)
                .append(new KeyedCodec<>("ParcelId", Codec.STRING), (parcel, value) -> parcel.parcelId = value,
                        parcel -> parcel.parcelId)
                .add()
                .append(new KeyedCodec<>("OwnerUuid", Codec.UUID_BINARY), (parcel, value) -> parcel.ownerUuid = value,
                        parcel -> parcel.ownerUuid)
                .add()
                .append(new KeyedCodec<>("Item", ItemStack.CODEC), (parcel, value) -> parcel.item = value,
                        parcel -> parcel.item)
                .add()
                .append(new KeyedCodec<>("CreatedAtEpochSeconds", Codec.LONG),
                        (parcel, value) -> parcel.createdAtEpochSeconds = value,
                        parcel -> parcel.createdAtEpochSeconds)
                .add()
                .build();

        /**
         * The id defaults to an empty string. The owner and item stay null until the four-argument
         * constructor or decoding sets them.
         */
        private String parcelId = "";
        private UUID ownerUuid;
        private ItemStack item;
        private long createdAtEpochSeconds;

        /**
         * Used by the codec as its instance factory before the field setters run.
         */
        public ClaimableParcel() {
        }

        public ClaimableParcel(@Nonnull final String parcelId, @Nonnull final UUID ownerUuid,
                               @Nonnull final ItemStack item, final long createdAtEpochSeconds) {
            this.parcelId = parcelId;
            this.ownerUuid = ownerUuid;
            this.item = item;
            this.createdAtEpochSeconds = createdAtEpochSeconds;
        }

        @Nonnull
        public String getParcelId() {
            return parcelId;
        }

        @Nonnull
        public UUID getOwnerUuid() {
            return ownerUuid;
        }

        @Nonnull
        public ItemStack getItem() {
            return item;
        }

        /**
         * Seconds since the Unix epoch. It stays 0 for a parcel made with the no-arg constructor
         * that was never decoded.
         */
        public long getCreatedAtEpochSeconds() {
            return createdAtEpochSeconds;
        }
    }
}
