/*
 * Holds the saved form of the reincarnation ledger: an array of rows, each keeping a player's UUID
 * as text, the username, bloodline points and reincarnation count. The codecs map every field to a
 * named key, so loading builds objects through the no-argument constructors and fills them through
 * the setter lambdas, while saving reads them back through the getter lambdas. ReincarnationLedger
 * reads getEntries once in init and replaces the whole array through setEntries before each save.
 */
package plugin.siren.Utils.Reincarnation;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class ReincarnationLedgerData {

    /**
     * The "Entries" key is encoded as an array of Entry.CODEC rows, and Entry[]::new creates an
     * array sized to the number of decoded rows.
     */
    public static final BuilderCodec<ReincarnationLedgerData> CODEC =
            BuilderCodec.builder(ReincarnationLedgerData.class, ReincarnationLedgerData::new)
                    .append(
                            new KeyedCodec<>("Entries", ArrayCodec.ofBuilderCodec(Entry.CODEC, Entry[]::new)),
                            (data, value) -> data.Entries = value,
                            data -> data.Entries
                    )
                    .add()
                    .build();

    /**
     * A newly constructed instance holds an empty array rather than null, so callers can iterate
     * getEntries on it without a null check.
     */
    private Entry[] Entries = new Entry[0];

    public Entry[] getEntries() {
        return Entries;
    }

    /**
     * Stores the given array reference as it is, without copying; the ledger passes a fresh
     * snapshot array on every persist.
     */
    public void setEntries(Entry[] entries) {
        this.Entries = entries;
    }

    /**
     * One ledger row: a player's UUID, name, bloodline points and
     * reincarnation count.
     */
    public static class Entry {

        /**
         * Four keys, one per field; the UUID travels as a plain string, and
         * ReincarnationLedger.init parses it back and skips any row where UUID.fromString throws.
         */
        public static final BuilderCodec<Entry> CODEC =
                BuilderCodec.builder(Entry.class, Entry::new)
                        .append(
                                new KeyedCodec<>("Uuid", Codec.STRING),
                                (entry, value) -> entry.Uuid = value,
                                entry -> entry.Uuid
                        )
                        .add()
                        .append(
                                new KeyedCodec<>("Username", Codec.STRING),
                                (entry, value) -> entry.Username = value,
                                entry -> entry.Username
                        )
                        .add()
                        .append(
                                new KeyedCodec<>("BloodlinePoints", Codec.INTEGER),
                                (entry, value) -> entry.BloodlinePoints = value,
                                entry -> entry.BloodlinePoints
                        )
                        .add()
                        .append(
                                new KeyedCodec<>("ReincarnationCount", Codec.INTEGER),
                                (entry, value) -> entry.ReincarnationCount = value,
                                entry -> entry.ReincarnationCount
                        )
                        .add()
                        .build();

        private String Uuid = "";
        private String Username = "";
        private int BloodlinePoints;
        private int ReincarnationCount;

        public Entry() {
        }

        /**
         * Used by the ledger to build each snapshot row; the values are stored unchanged, with no
         * range or format checks.
         */
        public Entry(String Uuid, String Username, int BloodlinePoints, int ReincarnationCount) {
            this.Uuid = Uuid;
            this.Username = Username;
            this.BloodlinePoints = BloodlinePoints;
            this.ReincarnationCount = ReincarnationCount;
        }

        public String getUuid() {
            return Uuid;
        }

        public String getUsername() {
            return Username;
        }

        public int getBloodlinePoints() {
            return BloodlinePoints;
        }

        public int getReincarnationCount() {
            return ReincarnationCount;
        }
    }
}
