package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings shared by the rankings (/cultivation top and the rankings pages).
 */
public class LeaderboardConfig {
    /**
     * The " " key always writes a single space, whatever was read under it.
     */
    public static final BuilderCodec<LeaderboardConfig> CODEC = BuilderCodec.builder(LeaderboardConfig.class, LeaderboardConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, i) -> o.ConfigName = i, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, i) -> o.ConfigVersion = i, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, i) -> o.Space = i, o -> " ").add()
            .append(new KeyedCodec<>("Solo-Threshold", Codec.INTEGER), (o, i) -> o.SoloThreshold = i, o -> o.SoloThreshold).add()
            .append(new KeyedCodec<>("Description-Solo-Threshold", Codec.STRING), (o, i) -> o.SoloThresholdDesc = i, o -> o.SoloThresholdDesc).add()
            .build();

    private String ConfigName = "Leaderboard Config";
    private int ConfigVersion = 1;

    /**
     * Compared with the number of players online, including the one asking: at or below it the
     * rankings show that player's personal bests instead of the ladder. Below 0 the ladder is
     * always shown.
     */
    private int SoloThreshold = 1;

    private String SoloThresholdDesc = "Solo-Threshold is the number of players online at or below which /cultivation top, /cultivation top dao and the rankings pages show the asking player's own personal bests instead of a server ladder - a ladder of one (or of a handful) says nothing. The count includes the player asking, so the default 1 means a player alone on the server sees their personal bests. Set it below 0 to always show the ladder.";

    private String Space = " ";

    public int getSoloThreshold() { return this.SoloThreshold; }
}
