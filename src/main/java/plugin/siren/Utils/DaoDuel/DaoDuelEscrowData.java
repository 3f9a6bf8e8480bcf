/*
 * Stores the duel stakes currently held and the stake items parked for their owners, and moves
 * both to and from saved data through keyed codecs. Each nested entry type has its own
 * BuilderCodec, and the outer CODEC wraps each one in an ArrayCodec, so the whole record is read
 * and written as two arrays. Construction starts both arrays empty. The getters hand out the
 * stored arrays themselves, and the setters replace a whole array at once.
 */
package plugin.siren.Utils.DaoDuel;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Persisted record of held duel stakes (escrows) and of stake parcels that still wait to be
 * returned to their owners.
 */
public final class DaoDuelEscrowData {

    /**
     * One held duel stake: its owner, the opponent, the amount and when it was taken.
     */
    public static final class EscrowEntry {

        /**
         * The key strings are the names written to saved data, so renaming one stops existing data
         * from loading into that field. Both UUIDs are encoded in binary form.
         */
        @Nonnull
        public static final BuilderCodec<EscrowEntry> CODEC = BuilderCodec.builder(EscrowEntry.class, EscrowEntry::new)
                .append(new KeyedCodec<>("OwnerUuid", Codec.UUID_BINARY),
                        (entry, value) -> entry.ownerUuid = value, entry -> entry.ownerUuid).add()
                .append(new KeyedCodec<>("OpponentUuid", Codec.UUID_BINARY),
                        (entry, value) -> entry.opponentUuid = value, entry -> entry.opponentUuid).add()
                .append(new KeyedCodec<>("Amount", Codec.LONG),
                        (entry, value) -> entry.amount = value, entry -> entry.amount).add()
                .append(new KeyedCodec<>("StartedAtMillis", Codec.LONG),
                        (entry, value) -> entry.startedAtMillis = value, entry -> entry.startedAtMillis).add()
                .build();

        /**
         * After the no-arg constructor these fields are null or 0 until the codec assigns them.
         */
        private UUID ownerUuid;
        private UUID opponentUuid;
        private long amount;
        private long startedAtMillis;

        /** Codec-only. */
        public EscrowEntry() {
        }

        /**
         * Stores the amount and start time exactly as passed, with no check on sign or range.
         */
        public EscrowEntry(@Nonnull UUID ownerUuid, @Nonnull UUID opponentUuid,
                           long amount, long startedAtMillis) {
            this.ownerUuid = ownerUuid;
            this.opponentUuid = opponentUuid;
            this.amount = amount;
            this.startedAtMillis = startedAtMillis;
        }

        @Nonnull
        public UUID getOwnerUuid() {
            return ownerUuid;
        }

        @Nonnull
        public UUID getOpponentUuid() {
            return opponentUuid;
        }

        public long getAmount() {
            return amount;
        }

        public long getStartedAtMillis() {
            return startedAtMillis;
        }
    }

    /**
     * A stake item parked for its owner, stored as a full {@link ItemStack}.
     */
    public static final class StuckStakeParcel {

        /**
         * The item is encoded whole through ItemStack.CODEC, so the parcel carries the full stack
         * as saved. Its creation time is counted in epoch seconds, while EscrowEntry counts
         * milliseconds.
         */
        @Nonnull
        public static final BuilderCodec<StuckStakeParcel> CODEC = BuilderCodec.builder(StuckStakeParcel.class, StuckStakeParcel::new)
                .append(new KeyedCodec<>("ParcelId", Codec.STRING),
                        (parcel, value) -> parcel.parcelId = value, parcel -> parcel.parcelId).add()
                .append(new KeyedCodec<>("OwnerUuid", Codec.UUID_BINARY),
                        (parcel, value) -> parcel.ownerUuid = value, parcel -> parcel.ownerUuid).add()
                .append(new KeyedCodec<>("Item", ItemStack.CODEC),
                        (parcel, value) -> parcel.item = value, parcel -> parcel.item).add()
                .append(new KeyedCodec<>("CreatedAtEpochSeconds", Codec.LONG),
                        (parcel, value) -> parcel.createdAtEpochSeconds = value, parcel -> parcel.createdAtEpochSeconds).add()
                .build();

        /**
         * Unlike the other fields, this one starts as an empty string rather than null, so a
         * parcel built by the codec without this key keeps a non-null id.
         */
        private String parcelId = "";
        private UUID ownerUuid;
        private ItemStack item;
        private long createdAtEpochSeconds;

        /** Codec-only. */
        public StuckStakeParcel() {
        }

        public StuckStakeParcel(@Nonnull String parcelId, @Nonnull UUID ownerUuid,
                                @Nonnull ItemStack item, long createdAtEpochSeconds) {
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

        public long getCreatedAtEpochSeconds() {
            return createdAtEpochSeconds;
        }
    }

    /**
     * Each array goes through ArrayCodec.ofBuilderCodec, with the array constructor reference
     * supplying a correctly typed array on decode.
     */
    @Nonnull
    public static final BuilderCodec<DaoDuelEscrowData> CODEC =
            BuilderCodec.builder(DaoDuelEscrowData.class, DaoDuelEscrowData::new)
                    .append(new KeyedCodec<>("Escrows", ArrayCodec.ofBuilderCodec(EscrowEntry.CODEC, EscrowEntry[]::new)),
                            (data, value) -> data.escrows = value, data -> data.escrows).add()
                    .append(new KeyedCodec<>("StuckStakes", ArrayCodec.ofBuilderCodec(StuckStakeParcel.CODEC, StuckStakeParcel[]::new)),
                            (data, value) -> data.stuckStakes = value, data -> data.stuckStakes).add()
                    .build();

    /**
     * Starting with zero-length arrays means callers can loop over a fresh record without checking
     * for null.
     */
    private EscrowEntry[] escrows = new EscrowEntry[0];
    private StuckStakeParcel[] stuckStakes = new StuckStakeParcel[0];

    /**
     * Returns the stored array itself, not a copy, so writing into its slots changes this record.
     */
    @Nonnull
    public EscrowEntry[] getEscrows() {
        return escrows;
    }

    /**
     * Adding or removing entries means building a new array and passing it here, because the held
     * array has a fixed length.
     */
    public void setEscrows(@Nonnull EscrowEntry[] value) {
        this.escrows = value;
    }

    @Nonnull
    public StuckStakeParcel[] getStuckStakes() {
        return stuckStakes;
    }

    public void setStuckStakes(@Nonnull StuckStakeParcel[] value) {
        this.stuckStakes = value;
    }
}
