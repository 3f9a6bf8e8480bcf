package plugin.siren.Utils;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One persisted leaderboard row: a player's identity, realm and stage ordinals, qi, global level,
 * equipped title id and ascension count, as last recorded.
 */
public class LeaderboardEntry {
    /**
     * The key names are what saved LeaderboardData files are matched against. The UUID is kept as
     * a string and parsed when the board loads, so one corrupt row can be skipped on its own.
     */
    public static final BuilderCodec<LeaderboardEntry> CODEC = BuilderCodec.builder(LeaderboardEntry.class, LeaderboardEntry::new)
            .append(new KeyedCodec<>("Uuid", Codec.STRING), (row, v) -> row.Uuid = v, row -> row.Uuid).add()
            .append(new KeyedCodec<>("Username", Codec.STRING), (row, v) -> row.Username = v, row -> row.Username).add()
            .append(new KeyedCodec<>("RealmOrdinal", Codec.INTEGER), (row, v) -> row.RealmOrdinal = v, row -> row.RealmOrdinal).add()
            .append(new KeyedCodec<>("StageOrdinal", Codec.INTEGER), (row, v) -> row.StageOrdinal = v, row -> row.StageOrdinal).add()
            .append(new KeyedCodec<>("Qi", Codec.FLOAT), (row, v) -> row.Qi = v, row -> row.Qi).add()
            .append(new KeyedCodec<>("Level", Codec.INTEGER), (row, v) -> row.Level = v, row -> row.Level).add()
            .append(new KeyedCodec<>("TitleId", Codec.STRING), (row, v) -> row.TitleId = v, row -> row.TitleId).add()
            .append(new KeyedCodec<>("AscensionCount", Codec.INTEGER), (row, v) -> row.AscensionCount = v, row -> row.AscensionCount).add()
            .build();

    /**
     * Strings default to "" rather than null, so a row missing a key still reads as text.
     */
    private String Uuid = "";
    private String Username = "";
    private int RealmOrdinal;
    private int StageOrdinal;
    private float Qi;
    private int Level;
    private String TitleId = "";
    private int AscensionCount;

    public LeaderboardEntry() {
    }

    public LeaderboardEntry(String uuid, String username, int realmOrdinal, int stageOrdinal,
                            float qi, int level, String titleId, int ascensionCount) {
        this.Uuid = uuid;
        this.Username = username;
        this.RealmOrdinal = realmOrdinal;
        this.StageOrdinal = stageOrdinal;
        this.Qi = qi;
        this.Level = level;
        this.TitleId = titleId;
        this.AscensionCount = ascensionCount;
    }

    public String getUuid() {
        return Uuid;
    }

    public String getUsername() {
        return Username;
    }

    public int getRealmOrdinal() {
        return RealmOrdinal;
    }

    public int getStageOrdinal() {
        return StageOrdinal;
    }

    public float getQi() {
        return Qi;
    }

    public int getLevel() {
        return Level;
    }

    /** The equipped title id, "" when none (never null once loaded). */
    public String getTitleId() {
        return TitleId == null ? "" : TitleId;
    }

    public int getAscensionCount() {
        return AscensionCount;
    }
}
