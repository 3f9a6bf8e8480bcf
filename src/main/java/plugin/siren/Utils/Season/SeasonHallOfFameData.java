package plugin.siren.Utils.Season;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Persisted state of the season cycle: the running season's id and start time, the watermark of
 * the last season already recorded, the champion UUIDs of each ladder (comma-joined) and the Hall
 * of Fame history.
 */
public class SeasonHallOfFameData {

    public static final BuilderCodec<SeasonHallOfFameData> CODEC = BuilderCodec.builder(SeasonHallOfFameData.class, SeasonHallOfFameData::new)
            .append(new KeyedCodec<>("SeasonId", Codec.INTEGER),
                    (data, v) -> data.SeasonId = v,
                    data -> data.SeasonId).add()
            .append(new KeyedCodec<>("SeasonStartMillis", Codec.LONG),
                    (data, v) -> data.SeasonStartMillis = v,
                    data -> data.SeasonStartMillis).add()
            .append(new KeyedCodec<>("LastRecordedSeasonId", Codec.INTEGER),
                    (data, v) -> data.LastRecordedSeasonId = v,
                    data -> data.LastRecordedSeasonId).add()
            .append(new KeyedCodec<>("PathWarChampionUuids", Codec.STRING),
                    (data, v) -> data.PathWarChampionUuids = v,
                    data -> data.PathWarChampionUuids).add()
            .append(new KeyedCodec<>("CultivationChampionUuids", Codec.STRING),
                    (data, v) -> data.CultivationChampionUuids = v,
                    data -> data.CultivationChampionUuids).add()
            .append(new KeyedCodec<>("DaoMasteryChampionUuids", Codec.STRING),
                    (data, v) -> data.DaoMasteryChampionUuids = v,
                    data -> data.DaoMasteryChampionUuids).add()
            .append(new KeyedCodec<>("SectChampionUuids", Codec.STRING),
                    (data, v) -> data.SectChampionUuids = v,
                    data -> data.SectChampionUuids).add()
            .append(new KeyedCodec<>("History", ArrayCodec.ofBuilderCodec(HallOfFameEntry.CODEC, HallOfFameEntry[]::new)),
                    (data, arr) -> data.History = arr,
                    data -> data.History).add()
            .build();

    /** 0 until the first season opens; SeasonManager gives the first season id 1. */
    private int SeasonId = 0;
    /** 0 means no season has ever opened. */
    private long SeasonStartMillis = 0L;
    private int LastRecordedSeasonId = 0;
    private String PathWarChampionUuids = "";
    private String CultivationChampionUuids = "";
    private String DaoMasteryChampionUuids = "";
    private String SectChampionUuids = "";
    /**
     * Newest first, so a reader showing the first few rows shows the latest seasons. Starts empty
     * so a fresh instance can be iterated without a null check.
     */
    private HallOfFameEntry[] History = new HallOfFameEntry[0];

    public int getSeasonId() {
        return SeasonId;
    }

    public void setSeasonId(int seasonId) {
        this.SeasonId = seasonId;
    }

    public long getSeasonStartMillis() {
        return SeasonStartMillis;
    }

    public void setSeasonStartMillis(long seasonStartMillis) {
        this.SeasonStartMillis = seasonStartMillis;
    }

    public int getLastRecordedSeasonId() {
        return LastRecordedSeasonId;
    }

    public void setLastRecordedSeasonId(int lastRecordedSeasonId) {
        this.LastRecordedSeasonId = lastRecordedSeasonId;
    }

    /** Never null: a key missing from the file reads as no champions. */
    @Nonnull
    public String getPathWarChampionUuids() {
        return PathWarChampionUuids == null ? "" : PathWarChampionUuids;
    }

    public void setPathWarChampionUuids(@Nonnull String uuids) {
        this.PathWarChampionUuids = uuids;
    }

    @Nonnull
    public String getCultivationChampionUuids() {
        return CultivationChampionUuids == null ? "" : CultivationChampionUuids;
    }

    public void setCultivationChampionUuids(@Nonnull String uuids) {
        this.CultivationChampionUuids = uuids;
    }

    @Nonnull
    public String getDaoMasteryChampionUuids() {
        return DaoMasteryChampionUuids == null ? "" : DaoMasteryChampionUuids;
    }

    public void setDaoMasteryChampionUuids(@Nonnull String uuids) {
        this.DaoMasteryChampionUuids = uuids;
    }

    @Nonnull
    public String getSectChampionUuids() {
        return SectChampionUuids == null ? "" : SectChampionUuids;
    }

    public void setSectChampionUuids(@Nonnull String uuids) {
        this.SectChampionUuids = uuids;
    }

    /**
     * Returns the stored array itself; callers filter out null entries.
     */
    public HallOfFameEntry[] getHistory() {
        return History;
    }

    /**
     * Puts an entry at the front and drops the oldest ones beyond {@code maxEntries} (at least 1
     * kept). Copy-on-write, so a reader holding the old array never sees it change.
     */
    public synchronized void addHistory(@Nonnull HallOfFameEntry entry, int maxEntries) {
        List<HallOfFameEntry> list = new ArrayList<>();
        list.add(entry);
        if (History != null) {
            for (HallOfFameEntry existing : History) {
                if (existing != null) {
                    list.add(existing);
                }
            }
        }
        // For example, a cap of 3 with 3 stored entries keeps the new one and the two newest old
        // ones, dropping the oldest at the end.
        int keep = Math.min(list.size(), Math.max(1, maxEntries));
        History = list.subList(0, keep).toArray(new HallOfFameEntry[0]);
    }
}
