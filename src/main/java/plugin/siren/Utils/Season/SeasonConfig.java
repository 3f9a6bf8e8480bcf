package plugin.siren.Utils.Season;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Operator-tunable config for the season cycle and its Hall of Fame.
 *
 * A season runs for Season-Length-Days. When it closes, {@link SeasonManager} records the top
 * entries of each ladder (Path War, Cultivation, Dao Mastery, Sect) into the persisted Hall of
 * Fame history and grants the season-champion titles, then opens the next season.
 *
 * ifConfigUpdate() resets the config name, the version (when older) and the Description-* fields
 * to their defaults; all other values are left as set.
 */
public class SeasonConfig {

    /**
     * Each KeyedCodec string is the key read from and written to the config file. The " " entry
     * always encodes a single space, which keeps a blank separator line between the header and
     * the settings.
     */
    public static final BuilderCodec<SeasonConfig> CODEC = BuilderCodec.<SeasonConfig>builder(SeasonConfig.class, SeasonConfig::new)
        .append(new KeyedCodec<>("ConfigName", Codec.STRING),
            (config, value) -> config.ConfigName = value,
            config -> config.ConfigName).add()
        .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
            (config, value) -> config.ConfigVersion = value,
            config -> config.ConfigVersion).add()
        .append(new KeyedCodec<>(" ", Codec.STRING),
            (config, value) -> config.Space = value, config -> " ").add()

        //* General/Settings
        .append(new KeyedCodec<>("Season-Enabled", Codec.BOOLEAN),
            (config, value) -> config.SeasonEnabled = value,
            config -> config.SeasonEnabled).add()
        .append(new KeyedCodec<>("Season-Length-Days", Codec.FLOAT),
            (config, value) -> config.SeasonLengthDays = value,
            config -> config.SeasonLengthDays).add()
        .append(new KeyedCodec<>("Description-General", Codec.STRING),
            (config, value) -> config.GeneralDesc = value,
            config -> config.GeneralDesc).add()

        //* Hall of Fame
        .append(new KeyedCodec<>("Season-Hall-Of-Fame-Top-N-Per-Ladder", Codec.INTEGER),
            (config, value) -> config.SeasonHallOfFameTopNPerLadder = value,
            config -> config.SeasonHallOfFameTopNPerLadder).add()
        .append(new KeyedCodec<>("Season-History-Max-Entries", Codec.INTEGER),
            (config, value) -> config.SeasonHistoryMaxEntries = value,
            config -> config.SeasonHistoryMaxEntries).add()
        .append(new KeyedCodec<>("Description-Hall-Of-Fame", Codec.STRING),
            (config, value) -> config.HallOfFameDesc = value,
            config -> config.HallOfFameDesc).add()

        .build();

    // -- Self Info
    // The default must stay declared above ConfigName, because field initializers run in textual
    // order.
    private String ConfigNameDefault = "Season Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;
    private String Space = " ";// empty space for formatting

    // -- General/Settings
    private boolean SeasonEnabled = true;
    /**
     * SeasonManager falls back to 28 days for a non-finite value and raises anything below 0.01
     * days to 0.01.
     */
    private float SeasonLengthDays = 28.0f;
    private String GeneralDescDefault = "Season-Enabled is the master switch for the season cycle. "
        + "Season-Length-Days is how long one season runs before it closes and the next one opens. "
        + "A season that ran out while the server was down closes on the next start, with no catch-up "
        + "for further seasons that would also have elapsed.";
    private String GeneralDesc = GeneralDescDefault;

    // -- Hall of Fame
    /**
     * SeasonManager treats anything below 1 as 1. Entries without a positive season gain are
     * never recorded, so a ladder may record fewer than this.
     */
    private int SeasonHallOfFameTopNPerLadder = 3;
    /**
     * The history keeps the newest entries; once full, the oldest are dropped first.
     */
    private int SeasonHistoryMaxEntries = 200;
    private String HallOfFameDescDefault = "When a season closes, the top Season-Hall-Of-Fame-Top-N-Per-Ladder entries of each ladder "
        + "(Path War winning side, Cultivation gain, Dao Mastery gain, Sect score) are written into the Hall of Fame, "
        + "and their holders earn that ladder's season-champion title for good. Season-History-Max-Entries caps the "
        + "stored history; the oldest entries are dropped first.";
    private String HallOfFameDesc = HallOfFameDescDefault;

    // Resets the config name, an older version and the description fields to their defaults; returns true if anything changed
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // The version is only ever raised.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!GeneralDesc.equalsIgnoreCase(GeneralDescDefault)) {
            configUpdated = true;
            GeneralDesc = GeneralDescDefault;
        }
        if (!HallOfFameDesc.equalsIgnoreCase(HallOfFameDescDefault)) {
            configUpdated = true;
            HallOfFameDesc = HallOfFameDescDefault;
        }
        return configUpdated;
    }

    public boolean isSeasonEnabled() {
        return SeasonEnabled;
    }
    public void setSeasonEnabled(boolean value) {
        SeasonEnabled = value;
    }
    public float getSeasonLengthDays() {
        return SeasonLengthDays;
    }
    public void setSeasonLengthDays(float value) {
        SeasonLengthDays = value;
    }
    public int getSeasonHallOfFameTopNPerLadder() {
        return SeasonHallOfFameTopNPerLadder;
    }
    public void setSeasonHallOfFameTopNPerLadder(int value) {
        SeasonHallOfFameTopNPerLadder = value;
    }
    public int getSeasonHistoryMaxEntries() {
        return SeasonHistoryMaxEntries;
    }
    public void setSeasonHistoryMaxEntries(int value) {
        SeasonHistoryMaxEntries = value;
    }
}
