package plugin.siren.Utils.Season;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * One recorded Hall of Fame line: who (or which side or sect) placed on a ladder when a season
 * closed, and with what score.
 *
 * <p>The ladder id is one of the {@code SeasonManager.LADDER_*} keys. Player ladders store the
 * player's UUID string; the Path War and Sect ladders store an empty UUID and put the side or
 * sect name in {@link #getName()}.</p>
 */
public final class HallOfFameEntry {

    public static final BuilderCodec<HallOfFameEntry> CODEC = BuilderCodec.builder(HallOfFameEntry.class, HallOfFameEntry::new)
            .append(new KeyedCodec<>("LadderId", Codec.STRING),
                    (e, v) -> e.ladderId = v,
                    e -> e.ladderId).add()
            .append(new KeyedCodec<>("Uuid", Codec.STRING),
                    (e, v) -> e.uuid = v,
                    e -> e.uuid).add()
            .append(new KeyedCodec<>("Name", Codec.STRING),
                    (e, v) -> e.name = v,
                    e -> e.name).add()
            .append(new KeyedCodec<>("TimestampMillis", Codec.LONG),
                    (e, v) -> e.timestampMillis = v,
                    e -> e.timestampMillis).add()
            .append(new KeyedCodec<>("Score", Codec.FLOAT),
                    (e, v) -> e.score = v,
                    e -> e.score).add()
            .append(new KeyedCodec<>("SeasonId", Codec.INTEGER),
                    (e, v) -> e.seasonId = v,
                    e -> e.seasonId).add()
            .build();

    private String ladderId = "";
    private String uuid = "";
    private String name = "";
    private long timestampMillis;
    private float score;
    private int seasonId;

    /**
     * No-arg constructor used by the codec; fields hold empty or zero values until decoded.
     */
    public HallOfFameEntry() {
    }

    public HallOfFameEntry(@Nonnull String ladderId, @Nonnull String uuid, @Nonnull String name,
                           long timestampMillis, float score, int seasonId) {
        this.ladderId = ladderId;
        this.uuid = uuid;
        this.name = name;
        this.timestampMillis = timestampMillis;
        this.score = score;
        this.seasonId = seasonId;
    }

    @Nonnull
    public String getLadderId() {
        // A file entry missing the key decodes to null; callers compare with equals, so it is
        // read as "no ladder".
        return ladderId == null ? "" : ladderId;
    }

    @Nonnull
    public String getName() {
        return name == null ? "" : name;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public float getScore() {
        return score;
    }

    public int getSeasonId() {
        return seasonId;
    }
}
