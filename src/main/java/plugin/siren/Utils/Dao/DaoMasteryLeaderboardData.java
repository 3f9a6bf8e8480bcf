/*
 * Holds the saved shape of the Dao Mastery leaderboard as two arrays of flat rows, which the codec
 * maps to the keys "Entries" and "SeasonSnapshots". DaoMasteryLeaderboard reads both arrays in
 * init to rebuild its in-memory maps. In persist it replaces both through the setters and then
 * saves the surrounding Config. Rows keep UUIDs as strings; parsing them, and skipping rows that
 * fail to parse, is done on the leaderboard side.
 */
package plugin.siren.Utils.Dao;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Persistence backing for {@link DaoMasteryLeaderboard}.
 *
 * <p>Holds an {@code Entry[]} array of leaderboard rows and a {@code SeasonSnapshotRow[]} array of per-player season
 * baselines, each with its own inner BuilderCodec.
 */
public class DaoMasteryLeaderboardData {
    /**
     * Each append ties a key to a setter lambda and a getter lambda on the private fields, so a
     * renamed field must be changed in both lambdas while the key string stays as it is for
     * existing files.
     */
    public static final BuilderCodec<DaoMasteryLeaderboardData> CODEC = BuilderCodec.builder(
                    DaoMasteryLeaderboardData.class, DaoMasteryLeaderboardData::new)
            .append(new KeyedCodec<>("Entries", ArrayCodec.ofBuilderCodec(Entry.CODEC, Entry[]::new)),
                    (data, value) -> data.Entries = value,
                    data -> data.Entries).add()
            // Persisted per-player season snapshot. Empty on first boot; populated lazily as
            // players record during an active season.
            .append(new KeyedCodec<>("SeasonSnapshots",
                            ArrayCodec.ofBuilderCodec(SeasonSnapshotRow.CODEC, SeasonSnapshotRow[]::new)),
                    (data, value) -> data.SeasonSnapshots = value,
                    data -> data.SeasonSnapshots).add()
            .build();

    /**
     * Both arrays start empty, so a new instance can be looped over and saved without null checks.
     */
    private Entry[] Entries = new Entry[0];
    private SeasonSnapshotRow[] SeasonSnapshots = new SeasonSnapshotRow[0];

    public Entry[] getEntries() {
        return Entries;
    }

    /**
     * Replaces the whole array reference; persist passes an array trimmed to exactly the rows it
     * filled.
     */
    public void setEntries(Entry[] entries) {
        this.Entries = entries;
    }

    /**
     * Returns a new empty array instead of null, so the loop in init over season snapshots can run
     * without a guard.
     */
    public SeasonSnapshotRow[] getSeasonSnapshots() {
        return SeasonSnapshots == null ? new SeasonSnapshotRow[0] : SeasonSnapshots;
    }

    public void setSeasonSnapshots(SeasonSnapshotRow[] value) {
        this.SeasonSnapshots = value;
    }

    /**
     * @implNote Per-player season snapshot: the player's {@code Uuid}, the {@code SeasonId} it belongs to and the
     *     composite score captured as that season's baseline.
     */
    public static class SeasonSnapshotRow {
        /**
         * Keys match the field names. The leaderboard only writes rows whose SeasonId equals the
         * current season id, because persist first removes snapshots from other seasons.
         */
        public static final BuilderCodec<SeasonSnapshotRow> CODEC = BuilderCodec.builder(
                        SeasonSnapshotRow.class, SeasonSnapshotRow::new)
                .append(new KeyedCodec<>("Uuid", Codec.STRING),
                        (row, value) -> row.Uuid = value, row -> row.Uuid).add()
                .append(new KeyedCodec<>("SeasonId", Codec.INTEGER),
                        (row, value) -> row.SeasonId = value, row -> row.SeasonId).add()
                .append(new KeyedCodec<>("BaselineCompositeScore", Codec.FLOAT),
                        (row, value) -> row.BaselineCompositeScore = value,
                        row -> row.BaselineCompositeScore).add()
                .build();

        /**
         * Filled from UUID.toString() on save; a value that UUID.fromString rejects makes init
         * drop the row.
         */
        private String Uuid = "";
        private int SeasonId;
        private float BaselineCompositeScore;

        public SeasonSnapshotRow() {
        }

        public SeasonSnapshotRow(String uuid, int seasonId, float baselineCompositeScore) {
            this.Uuid = uuid;
            this.SeasonId = seasonId;
            this.BaselineCompositeScore = baselineCompositeScore;
        }

        public String getUuid() {
            return Uuid;
        }

        public int getSeasonId() {
            return SeasonId;
        }

        public float getBaselineCompositeScore() {
            return BaselineCompositeScore;
        }
    }

    /**
     * Flat copy of one MasteryEntry, written field by field in persist. For example, with weights
     * 1, 1 and 0.1, a heavenly fraction of 0.5, personal fractions summing to 0.8 and 2 manifested
     * Daos, CompositeScore is 0.5 + 0.8 + 0.2 = 1.5.
     */
    public static class Entry {
        public static final BuilderCodec<Entry> CODEC = BuilderCodec.builder(Entry.class, Entry::new)
                .append(new KeyedCodec<>("Uuid", Codec.STRING),
                        (e, v) -> e.Uuid = v, e -> e.Uuid).add()
                .append(new KeyedCodec<>("Username", Codec.STRING),
                        (e, v) -> e.Username = v, e -> e.Username).add()
                .append(new KeyedCodec<>("HeavenlyFraction", Codec.FLOAT),
                        (e, v) -> e.HeavenlyFraction = v, e -> e.HeavenlyFraction).add()
                .append(new KeyedCodec<>("ManifestedCount", Codec.INTEGER),
                        (e, v) -> e.ManifestedCount = v, e -> e.ManifestedCount).add()
                .append(new KeyedCodec<>("CompositeScore", Codec.FLOAT),
                        (e, v) -> e.CompositeScore = v, e -> e.CompositeScore).add()
                .build();

        private String Uuid = "";
        private String Username = "";
        /**
         * Stored already clamped to the range 0 to 1 by computeSnapshot.
         */
        private float HeavenlyFraction;
        private int ManifestedCount;
        private float CompositeScore;

        public Entry() {
        }

        /**
         * Argument order follows the MasteryEntry components, which is the order persist passes
         * them in.
         */
        public Entry(String uuid, String username, float heavenlyFraction, int manifestedCount, float compositeScore) {
            this.Uuid = uuid;
            this.Username = username;
            this.HeavenlyFraction = heavenlyFraction;
            this.ManifestedCount = manifestedCount;
            this.CompositeScore = compositeScore;
        }

        public String getUuid() {
            return Uuid;
        }

        public String getUsername() {
            return Username;
        }

        public float getHeavenlyFraction() {
            return HeavenlyFraction;
        }

        public int getManifestedCount() {
            return ManifestedCount;
        }

        public float getCompositeScore() {
            return CompositeScore;
        }
    }
}
