/*
 * Holds the Path War contest settings as a mutable bean, serialized through the static
 * BuilderCodec, which maps each named key to one field. The codec builds instances through the
 * no-arg constructor, so fields start at their initializers and decoding then assigns each key it
 * reads. After loading, ifConfigUpdate resets the name, the version floor and the four description
 * texts to their built-in values, and reports whether anything changed so a caller can decide to
 * write the file back. Only the window score multiplier is range-checked; it is clamped to at
 * least 1 in both of its accessors.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class PathWarConfig {
    /**
     * Each append pairs a key with a setter lambda, used when decoding, and a getter lambda, used
     * when encoding. Decoding assigns fields directly and skips the accessors, so the multiplier
     * clamp is not applied there. The raw field can hold a value below 1, and the encoder writes
     * that raw value back. The blank-key entry's getter returns a literal space instead of the
     * Space field, so the spacer always writes out as a single space whatever was read.
     */
    public static final BuilderCodec<PathWarConfig> CODEC = BuilderCodec.builder(PathWarConfig.class, PathWarConfig::new)
        .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
        .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
        .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()
        .append(new KeyedCodec<>("Path-War-Enabled", Codec.BOOLEAN), (config, value) -> config.PathWarEnabled = value, config -> config.PathWarEnabled).add()
        .append(new KeyedCodec<>("Path-War-Points-Per-Kill", Codec.INTEGER), (config, value) -> config.PathWarPointsPerKill = value, config -> config.PathWarPointsPerKill).add()
        .append(new KeyedCodec<>("Path-War-Min-Victim-Realm", Codec.INTEGER), (config, value) -> config.PathWarMinVictimRealm = value, config -> config.PathWarMinVictimRealm).add()
        .append(new KeyedCodec<>("Path-War-Same-Victim-Cooldown-Seconds", Codec.FLOAT), (config, value) -> config.PathWarSameVictimCooldownSeconds = value, config -> config.PathWarSameVictimCooldownSeconds).add()
        .append(new KeyedCodec<>("Description-General", Codec.STRING), (config, value) -> config.GeneralDesc = value, config -> config.GeneralDesc).add()
        .append(new KeyedCodec<>("Path-War-Window-Score-Multiplier", Codec.FLOAT), (config, value) -> config.PathWarWindowScoreMultiplier = value, config -> config.PathWarWindowScoreMultiplier).add()
        .append(new KeyedCodec<>("Path-War-Overrides-World-Pvp", Codec.BOOLEAN), (config, value) -> config.PathWarOverridesWorldPvp = value, config -> config.PathWarOverridesWorldPvp).add()
        .append(new KeyedCodec<>("Path-War-Victor-Qi-Bonus-Percent", Codec.FLOAT), (config, value) -> config.PathWarVictorQiBonusPercent = value, config -> config.PathWarVictorQiBonusPercent).add()
        .append(new KeyedCodec<>("Description-Combat", Codec.STRING), (config, value) -> config.CombatDesc = value, config -> config.CombatDesc).add()
        .append(new KeyedCodec<>("Path-War-Veteran-Title-Threshold", Codec.INTEGER), (config, value) -> config.PathWarVeteranTitleThreshold = value, config -> config.PathWarVeteranTitleThreshold).add()
        .append(new KeyedCodec<>("Path-War-History-Max-Windows", Codec.INTEGER), (config, value) -> config.PathWarHistoryMaxWindows = value, config -> config.PathWarHistoryMaxWindows).add()
        .append(new KeyedCodec<>("Description-Titles-History", Codec.STRING), (config, value) -> config.TitlesHistoryDesc = value, config -> config.TitlesHistoryDesc).add()
        .append(new KeyedCodec<>("Path-War-Window-Enabled", Codec.BOOLEAN), (config, value) -> config.PathWarWindowEnabled = value, config -> config.PathWarWindowEnabled).add()
        .append(new KeyedCodec<>("Path-War-Window-Weight", Codec.FLOAT), (config, value) -> config.PathWarWindowWeight = value, config -> config.PathWarWindowWeight).add()
        .append(new KeyedCodec<>("Path-War-Window-Duration-Minutes", Codec.FLOAT), (config, value) -> config.PathWarWindowDurationMinutes = value, config -> config.PathWarWindowDurationMinutes).add()
        .append(new KeyedCodec<>("Path-War-Window-Weather", Codec.STRING), (config, value) -> config.PathWarWindowWeather = value, config -> config.PathWarWindowWeather).add()
        .append(new KeyedCodec<>("Description-Window", Codec.STRING), (config, value) -> config.WindowDesc = value, config -> config.WindowDesc).add()
        .build();

    /**
     * ifConfigUpdate compares ConfigName against this default and overwrites it on any mismatch
     * other than letter case.
     */
    private String ConfigNameDefault = "Path War Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * ifConfigUpdate uses this as a floor: a stored version below it is raised, and a higher
     * stored version is kept.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = 1;
    // Blank spacer entry that separates the header from the settings in the written file
    private String Space = " ";

    /**
     * This value is returned unchanged by isPathWarEnabled, and its setter has no range check.
     */
    private boolean PathWarEnabled = true;
    private int PathWarPointsPerKill = 1;
    private int PathWarMinVictimRealm = 3;
    /**
     * The value is in seconds, so the default of 900.0f equals 15 minutes; neither accessor checks
     * its sign.
     */
    private float PathWarSameVictimCooldownSeconds = 900.0f;
    /**
     * The description fields only document the keys for whoever edits the file. ifConfigUpdate
     * overwrites any hand edit to them with these defaults.
     */
    private String GeneralDescDefault = "Path-War-Enabled is the master switch for the whole Path War contest. Path-War-Points-Per-Kill is the base score a strictly-opposed-path kill is worth. Path-War-Min-Victim-Realm withholds score entirely for a victim below that realm floor, and Path-War-Same-Victim-Cooldown-Seconds withholds score (not the kill itself) for repeatedly killing the same victim inside that window - independent tuning from the ordinary Pk-* anti-farm keys, which this contest does not read.";
    private String GeneralDesc = GeneralDescDefault;

    /**
     * The default of 2.0f already meets the floor of 1 enforced by getPathWarWindowScoreMultiplier
     * and its setter.
     */
    private float PathWarWindowScoreMultiplier = 2.0f;
    private boolean PathWarOverridesWorldPvp = true;
    /**
     * This is stored and returned as given; the accessors apply no range or unit conversion.
     */
    private float PathWarVictorQiBonusPercent = 5.0f;
    private String CombatDescDefault = "Path-War-Window-Score-Multiplier multiplies every scored kill while a Heavenly Schism window is open (see Description-Window below), clamped to never go below 1. Path-War-Overrides-World-Pvp lets a strictly-opposed-path kill resolve even on a PvP-off world during an open window - the identical Duel-Overrides-World-Pvp precedent. Path-War-Victor-Qi-Bonus-Percent is the standing meditation Qi-gain bonus the most recently WON window's victor side enjoys, for as long as a cultivator's CURRENT path still matches it - defecting to the losing side forfeits it immediately, and a draw clears it outright.";
    private String CombatDesc = CombatDescDefault;

    private int PathWarVeteranTitleThreshold = 50;
    /**
     * Like the other integer settings, this is stored and returned without any lower or upper
     * bound check.
     */
    private int PathWarHistoryMaxWindows = 10;
    private String TitlesHistoryDescDefault = "Path-War-Veteran-Title-Threshold is the season score a cultivator's own entry must reach to unlock cultivation:war:veteran - cultivation:war:champion instead unlocks by having been flagged Champion (top-3 contributor of a won window's winning side) at least once. Path-War-History-Max-Windows caps how many past windows /cultivation top war's history keeps - the oldest is dropped once a new one pushes past this count.";
    private String TitlesHistoryDesc = TitlesHistoryDescDefault;

    private boolean PathWarWindowEnabled = true;
    /**
     * Window weight and duration are floats passed through their accessors unchanged, so zero or
     * negative values are accepted.
     */
    private float PathWarWindowWeight = 0.6f;
    private float PathWarWindowDurationMinutes = 10.0f;
    private String PathWarWindowWeather = "";
    private String WindowDescDefault = "Path-War-Window-Enabled lets the Heavenly Schism (id heavenly_schism) join the celestial scheduler's own weighted pick, at Path-War-Window-Weight (rarer than the four built-in public events' own 1.0f) for Path-War-Window-Duration-Minutes. Path-War-Window-Weather is the sky pushed while it runs - blank falls back to the generated Cultivation_Celestial_HeavenlySchism asset. /celestial start heavenly_schism works exactly like any other event, with no separate Path War state to desync.";
    private String WindowDesc = WindowDescDefault;

    /**
     * The method returns true if at least one field was reset, otherwise false. For example, a
     * file read with ConfigVersion 0 and matching texts comes back with version 1 and a true
     * result. A file with version 2 and matching texts is left alone and returns false. All the
     * text checks use equalsIgnoreCase, so a stored string that differs only in letter case is
     * kept and does not count as a change.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // The comparison only upgrades, so a file written by a newer build keeps its higher
        // number.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // Each description check below follows the same pattern, so adding a new description field
        // needs its own block here to stay in sync.
        if (!GeneralDesc.equalsIgnoreCase(GeneralDescDefault)) {
            configUpdated = true;
            GeneralDesc = GeneralDescDefault;
        }
        if (!CombatDesc.equalsIgnoreCase(CombatDescDefault)) {
            configUpdated = true;
            CombatDesc = CombatDescDefault;
        }
        if (!TitlesHistoryDesc.equalsIgnoreCase(TitlesHistoryDescDefault)) {
            configUpdated = true;
            TitlesHistoryDesc = TitlesHistoryDescDefault;
        }
        if (!WindowDesc.equalsIgnoreCase(WindowDescDefault)) {
            configUpdated = true;
            WindowDesc = WindowDescDefault;
        }
        // The flag reports whether any field was reset, so a true result means the in-memory
        // config now differs from what was read.
        return configUpdated;
    }

    public boolean isPathWarEnabled() { return PathWarEnabled; }
    public void setPathWarEnabled(boolean value) { this.PathWarEnabled = value; }
    public int getPathWarPointsPerKill() { return PathWarPointsPerKill; }
    public void setPathWarPointsPerKill(int value) { this.PathWarPointsPerKill = value; }
    public int getPathWarMinVictimRealm() { return PathWarMinVictimRealm; }
    public void setPathWarMinVictimRealm(int value) { this.PathWarMinVictimRealm = value; }
    public float getPathWarSameVictimCooldownSeconds() { return PathWarSameVictimCooldownSeconds; }
    public void setPathWarSameVictimCooldownSeconds(float value) { this.PathWarSameVictimCooldownSeconds = value; }

    /**
     * The clamp is applied on every read: a stored 0.5f returns 1.0f, while 2.5f returns 2.5f.
     * Callers therefore never see a multiplier that shrinks a score, even if the file held one.
     */
    public float getPathWarWindowScoreMultiplier() { return Math.max(1.0f, PathWarWindowScoreMultiplier); }
    /**
     * The setter applies the same floor, so a value set through it is never stored below 1. Only
     * the codec's decoder can store a lower value.
     */
    public void setPathWarWindowScoreMultiplier(float value) { this.PathWarWindowScoreMultiplier = Math.max(1.0f, value); }
    public boolean isPathWarOverridesWorldPvp() { return PathWarOverridesWorldPvp; }
    public void setPathWarOverridesWorldPvp(boolean value) { this.PathWarOverridesWorldPvp = value; }
    public float getPathWarVictorQiBonusPercent() { return PathWarVictorQiBonusPercent; }
    public void setPathWarVictorQiBonusPercent(float value) { this.PathWarVictorQiBonusPercent = value; }

    public int getPathWarVeteranTitleThreshold() { return PathWarVeteranTitleThreshold; }
    public void setPathWarVeteranTitleThreshold(int value) { this.PathWarVeteranTitleThreshold = value; }
    /**
     * The accessor returns the stored count without a bound check, so zero or a negative count
     * reaches callers unchanged.
     */
    public int getPathWarHistoryMaxWindows() { return PathWarHistoryMaxWindows; }
    public void setPathWarHistoryMaxWindows(int value) { this.PathWarHistoryMaxWindows = value; }

    public boolean isPathWarWindowEnabled() { return PathWarWindowEnabled; }
    public void setPathWarWindowEnabled(boolean value) { this.PathWarWindowEnabled = value; }
    public float getPathWarWindowWeight() { return PathWarWindowWeight; }
    public void setPathWarWindowWeight(float value) { this.PathWarWindowWeight = value; }
    public float getPathWarWindowDurationMinutes() { return PathWarWindowDurationMinutes; }
    public void setPathWarWindowDurationMinutes(float value) { this.PathWarWindowDurationMinutes = value; }
    /**
     * The value is returned as read or set, with no fallback applied in this class.
     */
    public String getPathWarWindowWeather() { return PathWarWindowWeather; }
    public void setPathWarWindowWeather(String value) { this.PathWarWindowWeather = value; }
}
