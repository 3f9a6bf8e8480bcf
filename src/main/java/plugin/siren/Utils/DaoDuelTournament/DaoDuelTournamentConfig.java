/*
 * Holds the Dao Duel Tournament settings and loads and saves them through CODEC under
 * dash-separated keys. The getters clamp the raw stored values to lower bounds before returning
 * them. The setters store values unchecked, so the clamping in the getters is what callers
 * actually see. ifConfigUpdate resets the name, version and description text to their defaults and
 * reports whether anything changed, so the caller can write the file back. The " " key writes a
 * single space as a blank separator entry; its value is read into Space, which nothing returns.
 */
package plugin.siren.Utils.DaoDuelTournament;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Config for the server-wide, single-elimination Dao Duel Tournament.
 */
public class DaoDuelTournamentConfig {

    /**
     * Each key string is the name used in the saved file, so renaming one drops the stored value
     * back to its default. The getter for the " " key always writes a literal space, whatever
     * Space holds.
     */
    public static final BuilderCodec<DaoDuelTournamentConfig> CODEC =
            BuilderCodec.builder(DaoDuelTournamentConfig.class, DaoDuelTournamentConfig::new)
                    .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                            (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
                    .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                            (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
                    .append(new KeyedCodec<>(" ", Codec.STRING),
                            (config, value) -> config.Space = value, config -> " ").add()
                    .append(new KeyedCodec<>("DaoDuelTournament-Enabled", Codec.BOOLEAN),
                            (config, value) -> config.DaoDuelTournamentEnabled = value,
                            config -> config.DaoDuelTournamentEnabled).add()
                    .append(new KeyedCodec<>("DaoDuelTournament-Registration-Window-Seconds", Codec.FLOAT),
                            (config, value) -> config.DaoDuelTournamentRegistrationWindowSeconds = value,
                            config -> config.DaoDuelTournamentRegistrationWindowSeconds).add()
                    .append(new KeyedCodec<>("DaoDuelTournament-Min-Entrants", Codec.INTEGER),
                            (config, value) -> config.DaoDuelTournamentMinEntrants = value,
                            config -> config.DaoDuelTournamentMinEntrants).add()
                    .append(new KeyedCodec<>("DaoDuelTournament-Max-Entrants", Codec.INTEGER),
                            (config, value) -> config.DaoDuelTournamentMaxEntrants = value,
                            config -> config.DaoDuelTournamentMaxEntrants).add()
                    .append(new KeyedCodec<>("DaoDuelTournament-Match-Deadline-Seconds", Codec.FLOAT),
                            (config, value) -> config.DaoDuelTournamentMatchDeadlineSeconds = value,
                            config -> config.DaoDuelTournamentMatchDeadlineSeconds).add()
                    .append(new KeyedCodec<>("DaoDuelTournament-Entry-Fee-Spirit-Stones", Codec.LONG),
                            (config, value) -> config.DaoDuelTournamentEntryFeeSpiritStones = value,
                            config -> config.DaoDuelTournamentEntryFeeSpiritStones).add()
                    .append(new KeyedCodec<>("DaoDuelTournament-Prize-Pool-Spirit-Stones", Codec.LONG),
                            (config, value) -> config.DaoDuelTournamentPrizePoolSpiritStones = value,
                            config -> config.DaoDuelTournamentPrizePoolSpiritStones).add()
                    .append(new KeyedCodec<>("DaoDuelTournament-Champion-Prize-Percent", Codec.FLOAT),
                            (config, value) -> config.DaoDuelTournamentChampionPrizePercent = value,
                            config -> config.DaoDuelTournamentChampionPrizePercent).add()
                    .append(new KeyedCodec<>("DaoDuelTournament-Runnerup-Prize-Percent", Codec.FLOAT),
                            (config, value) -> config.DaoDuelTournamentRunnerupPrizePercent = value,
                            config -> config.DaoDuelTournamentRunnerupPrizePercent).add()
                    .append(new KeyedCodec<>("DaoDuelTournament-Auto-Open-Interval-Hours", Codec.FLOAT),
                            (config, value) -> config.DaoDuelTournamentAutoOpenIntervalHours = value,
                            config -> config.DaoDuelTournamentAutoOpenIntervalHours).add()
                    .append(new KeyedCodec<>("Description-DaoDuelTournament", Codec.STRING),
                            (config, value) -> config.DaoDuelTournamentDesc = value,
                            config -> config.DaoDuelTournamentDesc).add()
                    .build();

    /**
     * The default name is kept as a field so ifConfigUpdate can compare against it and restore it.
     */
    private String ConfigNameDefault = "Dao Duel Tournament Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * The default version is the target that ifConfigUpdate raises older files to.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean DaoDuelTournamentEnabled = true;
    /**
     * 5 * 60 gives a signup window of 300 seconds.
     */
    private float DaoDuelTournamentRegistrationWindowSeconds = 5 * 60.0f;
    /**
     * The defaults allow a bracket of 4 to 32 entrants. The getters enforce a floor of 2, and a
     * max no lower than the min.
     */
    private int DaoDuelTournamentMinEntrants = 4;
    private int DaoDuelTournamentMaxEntrants = 32;
    private float DaoDuelTournamentMatchDeadlineSeconds = 5 * 60.0f;
    /**
     * Both currency values default to 0, which leaves the entry free and the pool with no server
     * top-up.
     */
    private long DaoDuelTournamentEntryFeeSpiritStones = 0;
    private long DaoDuelTournamentPrizePoolSpiritStones = 0;
    /**
     * The two default shares add up to 100 percent. No getter checks their sum or caps them at
     * 100.
     */
    private float DaoDuelTournamentChampionPrizePercent = 70.0f;
    private float DaoDuelTournamentRunnerupPrizePercent = 30.0f;
    /**
     * The auto-open interval defaults to 24 hours. Its getter applies no clamp.
     */
    private float DaoDuelTournamentAutoOpenIntervalHours = 24.0f;

    /**
     * ifConfigUpdate restores this text whenever the stored description differs. As a result,
     * edits to the description key in the file are overwritten, and changing this default rewrites
     * the description in every existing file on the next check.
     */
    private String DaoDuelTournamentDescDefault = "DaoDuelTournament-Enabled is the master toggle for the Dao Duel Tournament, a single-elimination bracket run SERVER-WIDE among whoever opts in during a signup window, specifically for elemental Dao Duels (both entrants need a chosen Elemental Dao, see /cultivation dao and DaoDuel-Requires-Chosen-Element). DaoDuelTournament-Registration-Window-Seconds is how long signup stays open; DaoDuelTournament-Min-Entrants/-Max-Entrants bound how many may enter. DaoDuelTournament-Entry-Fee-Spirit-Stones (0 = free) is charged to each entrant at signup and feeds the prize pool; DaoDuelTournament-Prize-Pool-Spirit-Stones is an additional flat, server-funded top-up to that same pool. If registration closes with too few entrants, or the tournament ends with no clear champion (a chain of double-eliminations), every collected entry fee is refunded in full. Otherwise, once the bracket completes, DaoDuelTournament-Champion-Prize-Percent and DaoDuelTournament-Runnerup-Prize-Percent of the frozen pool are paid to the champion and runner-up (the loser of the final match) respectively - individual bracket matches themselves stake no Spirit Stones (standing only, exactly like the Grand Tournament's own 0-Qi matches), only the pooled prize is real currency. A paired match that has not both-started within DaoDuelTournament-Match-Deadline-Seconds forfeits to whichever entrant is still eligible, or eliminates both if that is ambiguous. DaoDuelTournament-Auto-Open-Interval-Hours automatically opens a fresh registration window on that schedule whenever the bracket is idle (0 = disabled, admin-only via /cultivation duel opentournament); the manual open command always works regardless of this setting.";
    private String DaoDuelTournamentDesc = DaoDuelTournamentDescDefault;

    private String Space = " ";

    /**
     * Returns true if any of the three fields was reset, and false if all already matched.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        // The comparison ignores letter case, so a stored name that differs only in case is kept
        // as is.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // The version only ever moves up. A stored version higher than the default stays untouched
        // and does not mark the config as updated.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // This is also case-insensitive, so a description that differs only in letter case is not
        // replaced.
        if (!DaoDuelTournamentDesc.equalsIgnoreCase(DaoDuelTournamentDescDefault)) {
            configUpdated = true;
            DaoDuelTournamentDesc = DaoDuelTournamentDescDefault;
        }

        return configUpdated;
    }

    public boolean isDaoDuelTournamentEnabled() {
        return DaoDuelTournamentEnabled;
    }

    public void setDaoDuelTournamentEnabled(boolean value) {
        DaoDuelTournamentEnabled = value;
    }

    public float getDaoDuelTournamentRegistrationWindowSeconds() {
        // Values below 1 come back as 1. For example, a stored 0 or -5 yields a 1-second window.
        return Math.max(1.0f, DaoDuelTournamentRegistrationWindowSeconds);
    }

    public void setDaoDuelTournamentRegistrationWindowSeconds(float value) {
        DaoDuelTournamentRegistrationWindowSeconds = value;
    }

    public int getDaoDuelTournamentMinEntrants() {
        // Never returns fewer than 2, since a bracket needs a pair. For example, a stored 1
        // returns 2.
        return Math.max(2, DaoDuelTournamentMinEntrants);
    }

    public void setDaoDuelTournamentMinEntrants(int value) {
        DaoDuelTournamentMinEntrants = value;
    }

    public int getDaoDuelTournamentMaxEntrants() {
        // The result is clamped to the effective min, not the raw one. For example, min 4 and max
        // 2 returns 4, and min 0 and max 0 returns 2.
        return Math.max(getDaoDuelTournamentMinEntrants(), DaoDuelTournamentMaxEntrants);
    }

    public void setDaoDuelTournamentMaxEntrants(int value) {
        DaoDuelTournamentMaxEntrants = value;
    }

    public float getDaoDuelTournamentMatchDeadlineSeconds() {
        // As with the registration window, any deadline below 1 second returns 1.
        return Math.max(1.0f, DaoDuelTournamentMatchDeadlineSeconds);
    }

    public void setDaoDuelTournamentMatchDeadlineSeconds(float value) {
        DaoDuelTournamentMatchDeadlineSeconds = value;
    }

    public long getDaoDuelTournamentEntryFeeSpiritStones() {
        // A negative fee is treated as 0, so entry is free.
        return Math.max(0L, DaoDuelTournamentEntryFeeSpiritStones);
    }

    public void setDaoDuelTournamentEntryFeeSpiritStones(long value) {
        DaoDuelTournamentEntryFeeSpiritStones = value;
    }

    public long getDaoDuelTournamentPrizePoolSpiritStones() {
        // A negative top-up is treated as 0.
        return Math.max(0L, DaoDuelTournamentPrizePoolSpiritStones);
    }

    public void setDaoDuelTournamentPrizePoolSpiritStones(long value) {
        DaoDuelTournamentPrizePoolSpiritStones = value;
    }

    public float getDaoDuelTournamentChampionPrizePercent() {
        // Only the floor at 0 is applied. A stored 150 returns 150 unchanged.
        return Math.max(0f, DaoDuelTournamentChampionPrizePercent);
    }

    public void setDaoDuelTournamentChampionPrizePercent(float value) {
        DaoDuelTournamentChampionPrizePercent = value;
    }

    public float getDaoDuelTournamentRunnerupPrizePercent() {
        // Same as the champion share: negative values return 0, and there is no upper cap.
        return Math.max(0f, DaoDuelTournamentRunnerupPrizePercent);
    }

    public void setDaoDuelTournamentRunnerupPrizePercent(float value) {
        DaoDuelTournamentRunnerupPrizePercent = value;
    }

    public float getDaoDuelTournamentAutoOpenIntervalHours() {
        // Returned raw, so 0 or negative values reach the caller unchanged.
        return DaoDuelTournamentAutoOpenIntervalHours;
    }

    public void setDaoDuelTournamentAutoOpenIntervalHours(float value) {
        DaoDuelTournamentAutoOpenIntervalHours = value;
    }
}
