/*
 * Holds leaderboard rows plus per-season baseline rows, and defines the codec that saves both
 * under the keys "Entries" and "SeasonSnapshots". Both arrays start empty. The codec reads and
 * writes the fields directly through lambdas and never calls the setters.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Serializable container for leaderboard rows plus seasonal baselines.
 */
public class LeaderboardData {
    /**
     * Each array is encoded with its element type's own codec, so a change to a row codec changes
     * this format too.
     */
    public static final BuilderCodec<LeaderboardData> CODEC = BuilderCodec.builder(LeaderboardData.class, LeaderboardData::new)
            .append(new KeyedCodec<>("Entries", ArrayCodec.ofBuilderCodec(LeaderboardEntry.CODEC, LeaderboardEntry[]::new)),
                    (data, value) -> data.Entries = value, data -> data.Entries).add()
            .append(new KeyedCodec<>("SeasonSnapshots",
                            ArrayCodec.ofBuilderCodec(SeasonSnapshotRow.CODEC, SeasonSnapshotRow[]::new)),
                    (data, value) -> data.SeasonSnapshots = value, data -> data.SeasonSnapshots).add()
            .build();

    private LeaderboardEntry[] Entries = new LeaderboardEntry[0];
    private SeasonSnapshotRow[] SeasonSnapshots = new SeasonSnapshotRow[0];

    public LeaderboardEntry[] getEntries() {
        return Entries;
    }

    /**
     * The array is stored as given with no null check, and unlike getSeasonSnapshots, getEntries
     * returns whatever was stored.
     */
    public void setEntries(LeaderboardEntry[] entries) {
        this.Entries = entries;
    }

    public SeasonSnapshotRow[] getSeasonSnapshots() {
        // A null field gives a new empty array on each call, but the field itself stays null.
        return SeasonSnapshots == null ? new SeasonSnapshotRow[0] : SeasonSnapshots;
    }

    public void setSeasonSnapshots(SeasonSnapshotRow[] value) {
        this.SeasonSnapshots = value;
    }

    /**
     * Pairs a player UUID string with a season id and a baseline level.
     */
    public static class SeasonSnapshotRow {
        /**
         * Three keyed fields, written straight to the row's private fields, so rows decode without
         * the argument constructor.
         */
        public static final BuilderCodec<SeasonSnapshotRow> CODEC = BuilderCodec.builder(SeasonSnapshotRow.class,
                        SeasonSnapshotRow::new)
                .append(new KeyedCodec<>("Uuid", Codec.STRING), (row, uuid) -> row.Uuid = uuid,
                        row -> row.Uuid).add()
                .append(new KeyedCodec<>("SeasonId", Codec.INTEGER), (row, id) -> row.SeasonId = id,
                        row -> row.SeasonId).add()
                .append(new KeyedCodec<>("BaselineLevel", Codec.INTEGER), (row, lvl) -> row.BaselineLevel = lvl,
                        row -> row.BaselineLevel).add()
                .build();

        private String Uuid = "";
        private int SeasonId;
        private int BaselineLevel;

        /**
         * Used by the codec's factory, which then fills the fields one key at a time.
         */
        public SeasonSnapshotRow() {
        }

        /**
         * Stores the arguments unchecked, so a null uuid is kept as given.
         */
        public SeasonSnapshotRow(String uuid, int seasonId, int baselineLevel) {
            this.Uuid = uuid;
            this.SeasonId = seasonId;
            this.BaselineLevel = baselineLevel;
        }

        public String getUuid() {
            return Uuid;
        }

        public int getSeasonId() {
            return SeasonId;
        }

        public int getBaselineLevel() {
            return BaselineLevel;
        }
    }
}
