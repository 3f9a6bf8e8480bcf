/*
 * Holds the settings for periodically scattering wild herb bushes near online players and for
 * harvesting them, read from and written to a keyed config through CODEC. Each getter clamps the
 * stored value into a range when it is read, while the setters and the codec store whatever they
 * are given, so the file keeps the values as written. ifConfigUpdate resets the name, version and
 * description to this code's defaults and reports whether anything changed, so the caller can
 * decide to write the config back.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class HerbScatterConfig {
    /**
     * Each entry pairs a config key with a setter used on decode and a getter used on encode,
     * applied to an instance built by the no-argument constructor, so the field initializers below
     * are its starting values. The blank-key entry stores what it reads into Space but always
     * writes a single space on encode, whatever was decoded.
     */
    public static final BuilderCodec<HerbScatterConfig> CODEC = BuilderCodec
            .builder(HerbScatterConfig.class, HerbScatterConfig::new)
            .<String>append(new KeyedCodec<String>("ConfigName", Codec.STRING),
                    (herbScatterConfig, configName) -> herbScatterConfig.ConfigName = configName, herbScatterConfig -> herbScatterConfig.ConfigName)
            .add()
            .<Integer>append(new KeyedCodec<Integer>("ConfigVersion", Codec.INTEGER),
                    (herbScatterConfig, configVersion) -> herbScatterConfig.ConfigVersion = configVersion, herbScatterConfig -> herbScatterConfig.ConfigVersion)
            .add()
            .<String>append(new KeyedCodec<String>(" ", Codec.STRING),
                    (herbScatterConfig, space) -> herbScatterConfig.Space = space, herbScatterConfig -> " ")
            .add()
            .<Boolean>append(new KeyedCodec<Boolean>("HerbScatter-Enabled", Codec.BOOLEAN),
                    (herbScatterConfig, value) -> herbScatterConfig.HerbScatterEnabled = value, herbScatterConfig -> herbScatterConfig.HerbScatterEnabled)
            .add()
            .<Float>append(new KeyedCodec<Float>("HerbScatter-Interval-Minutes-Min", Codec.FLOAT),
                    (herbScatterConfig, value) -> herbScatterConfig.HerbScatterIntervalMinutesMin = value, herbScatterConfig -> herbScatterConfig.HerbScatterIntervalMinutesMin)
            .add()
            .<Float>append(new KeyedCodec<Float>("HerbScatter-Interval-Minutes-Max", Codec.FLOAT),
                    (herbScatterConfig, value) -> herbScatterConfig.HerbScatterIntervalMinutesMax = value, herbScatterConfig -> herbScatterConfig.HerbScatterIntervalMinutesMax)
            .add()
            .<Integer>append(new KeyedCodec<Integer>("HerbScatter-Per-World-Cap", Codec.INTEGER),
                    (herbScatterConfig, value) -> herbScatterConfig.HerbScatterPerWorldCap = value, herbScatterConfig -> herbScatterConfig.HerbScatterPerWorldCap)
            .add()
            .<Integer>append(new KeyedCodec<Integer>("HerbScatter-Scan-Radius-Chunks-Min", Codec.INTEGER),
                    (herbScatterConfig, value) -> herbScatterConfig.HerbScatterScanRadiusChunksMin = value, herbScatterConfig -> herbScatterConfig.HerbScatterScanRadiusChunksMin)
            .add()
            .<Integer>append(new KeyedCodec<Integer>("HerbScatter-Scan-Radius-Chunks-Max", Codec.INTEGER),
                    (herbScatterConfig, value) -> herbScatterConfig.HerbScatterScanRadiusChunksMax = value, herbScatterConfig -> herbScatterConfig.HerbScatterScanRadiusChunksMax)
            .add()
            .<Float>append(new KeyedCodec<Float>("HerbScatter-Harvest-Cooldown-Seconds", Codec.FLOAT),
                    (herbScatterConfig, value) -> herbScatterConfig.HerbScatterHarvestCooldownSeconds = value, herbScatterConfig -> herbScatterConfig.HerbScatterHarvestCooldownSeconds)
            .add()
            .<Float>append(new KeyedCodec<Float>("SolarTerm-Match-Weight", Codec.FLOAT),
                    (herbScatterConfig, value) -> herbScatterConfig.SolarTermMatchWeight = value, herbScatterConfig -> herbScatterConfig.SolarTermMatchWeight)
            .add()
            .<Float>append(new KeyedCodec<Float>("Weather-Match-Weight", Codec.FLOAT),
                    (herbScatterConfig, value) -> herbScatterConfig.WeatherMatchWeight = value, herbScatterConfig -> herbScatterConfig.WeatherMatchWeight)
            .add()
            .<Float>append(new KeyedCodec<Float>("HerbScatter-Base-Quality-Min", Codec.FLOAT),
                    (herbScatterConfig, value) -> herbScatterConfig.HerbScatterBaseQualityMin = value, herbScatterConfig -> herbScatterConfig.HerbScatterBaseQualityMin)
            .add()
            .<Float>append(new KeyedCodec<Float>("HerbScatter-Base-Quality-Max", Codec.FLOAT),
                    (herbScatterConfig, value) -> herbScatterConfig.HerbScatterBaseQualityMax = value, herbScatterConfig -> herbScatterConfig.HerbScatterBaseQualityMax)
            .add()
            .<Float>append(new KeyedCodec<Float>("HerbScatter-SolarTerm-Quality-Bonus", Codec.FLOAT),
                    (herbScatterConfig, value) -> herbScatterConfig.HerbScatterSolarTermQualityBonus = value, herbScatterConfig -> herbScatterConfig.HerbScatterSolarTermQualityBonus)
            .add()
            .<String>append(new KeyedCodec<String>("Description-HerbScatter", Codec.STRING),
                    (herbScatterConfig, value) -> herbScatterConfig.HerbScatterDesc = value, herbScatterConfig -> herbScatterConfig.HerbScatterDesc)
            .add()
            .build();

    /**
     * Not final, but only read here; ifConfigUpdate compares ConfigName against it.
     */
    private String ConfigNameDefault = "Wild Spirit Herb Scatter Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * ifConfigUpdate only ever raises the stored version to this value: a decoded 0 becomes 1,
     * while a decoded 3 stays 3.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Starting values for the tunables; the getters below apply their bounds on read, so these are
     * the numbers callers see until decoding replaces them.
     */
    private boolean HerbScatterEnabled = true;
    private float HerbScatterIntervalMinutesMin = 6.0f;
    private float HerbScatterIntervalMinutesMax = 12.0f;
    private int HerbScatterPerWorldCap = 40;
    private int HerbScatterScanRadiusChunksMin = 5;
    private int HerbScatterScanRadiusChunksMax = 16;
    private float HerbScatterHarvestCooldownSeconds = 90.0f;
    private float SolarTermMatchWeight = 3.0f;
    private float WeatherMatchWeight = 2.0f;
    private float HerbScatterBaseQualityMin = 0.20f;
    private float HerbScatterBaseQualityMax = 0.55f;
    private float HerbScatterSolarTermQualityBonus = 0.25f;

    /**
     * The key names in this text match the codec keys above. Because ifConfigUpdate overwrites
     * HerbScatterDesc with this text, an edit to the description in the file is lost on the next
     * update check unless it differs only in letter case.
     */
    private String HerbScatterDescDefault =
            "HerbScatter-Enabled is the master toggle for Wild Spirit Herb bushes. "
            + "Roughly every HerbScatter-Interval-Minutes-Min..Max-Minutes (a random point in that band) "
            + "each world with at least one online player and fewer than HerbScatter-Per-World-Cap wild "
            + "bushes already planted by this system gets one more, anchored HerbScatter-Scan-Radius-"
            + "Chunks-Min..Max-Chunks from a random online player. Which variety spawns is weighted by "
            + "the LIVE Solar Term and current weather: a variety whose element matches the current "
            + "Solar Term is SolarTerm-Match-Weight times as likely, one matching the current weather's "
            + "element is Weather-Match-Weight times as likely (both apply together when a variety "
            + "matches both). Breaking a bush is capped at one harvest per player every HerbScatter-"
            + "Harvest-Cooldown-Seconds, refuses (rather than voiding the herb) if the harvester's "
            + "inventory has no room, and stamps a quality rolled between HerbScatter-Base-Quality-"
            + "Min and HerbScatter-Base-Quality-Max, plus HerbScatter-SolarTerm-Quality-Bonus when "
            + "the herb's element matches the Solar Term at the moment of harvest.";

    private String HerbScatterDesc = HerbScatterDescDefault;

    /**
     * Receives the decoded value of the blank key; no other code in this class reads it.
     */
    private String Space = " ";

    /**
     * All three checks run every time, with no early return, so every stale field is reset in one
     * call, and the result is true if at least one was reset. The name and description comparisons
     * ignore case, so a stored "wild spirit herb scatter config" counts as current and is left
     * unchanged.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        if (!this.HerbScatterDesc.equalsIgnoreCase(this.HerbScatterDescDefault)) {
            configUpdated = true;
            this.HerbScatterDesc = this.HerbScatterDescDefault;
        }

        return configUpdated;
    }

    /**
     * The setters below store raw values without clamping; the bounds exist only in the getters.
     */
    public boolean isHerbScatterEnabled() { return this.HerbScatterEnabled; }
    public void setHerbScatterEnabled(boolean value) { this.HerbScatterEnabled = value; }

    /**
     * Floored at half a minute so a zero or negative interval cannot be returned. The min and max
     * getters are clamped separately and never compared: a stored min of 0.1 reads as 0.5, and a
     * stored min of 20 with max 12 reads back as 20 and 12.
     */
    public float getHerbScatterIntervalMinutesMin() { return Math.max(0.5f, this.HerbScatterIntervalMinutesMin); }
    public void setHerbScatterIntervalMinutesMin(float value) { this.HerbScatterIntervalMinutesMin = value; }

    public float getHerbScatterIntervalMinutesMax() { return Math.max(0.5f, this.HerbScatterIntervalMinutesMax); }
    public void setHerbScatterIntervalMinutesMax(float value) { this.HerbScatterIntervalMinutesMax = value; }

    /**
     * A negative stored cap reads as 0. The interval and radius getters above and below have no
     * upper limit.
     */
    public int getHerbScatterPerWorldCap() { return Math.max(0, this.HerbScatterPerWorldCap); }
    public void setHerbScatterPerWorldCap(int value) { this.HerbScatterPerWorldCap = value; }

    /**
     * Floored at one chunk, so a stored 0 or -3 reads as 1; the max getter below uses the same
     * floor and neither is checked against the other.
     */
    public int getHerbScatterScanRadiusChunksMin() { return Math.max(1, this.HerbScatterScanRadiusChunksMin); }
    public void setHerbScatterScanRadiusChunksMin(int value) { this.HerbScatterScanRadiusChunksMin = value; }

    public int getHerbScatterScanRadiusChunksMax() { return Math.max(1, this.HerbScatterScanRadiusChunksMax); }
    public void setHerbScatterScanRadiusChunksMax(int value) { this.HerbScatterScanRadiusChunksMax = value; }

    /**
     * Negative values read as 0.
     */
    public float getHerbScatterHarvestCooldownSeconds() { return Math.max(0.0f, this.HerbScatterHarvestCooldownSeconds); }
    public void setHerbScatterHarvestCooldownSeconds(float value) { this.HerbScatterHarvestCooldownSeconds = value; }

    /**
     * Floored at 0 and never capped; a stored -2 reads as 0, and 0.5 reads as 0.5.
     */
    public float getSolarTermMatchWeight() { return Math.max(0.0f, this.SolarTermMatchWeight); }
    public void setSolarTermMatchWeight(float value) { this.SolarTermMatchWeight = value; }

    /**
     * Same floor as the Solar Term weight: a stored -1 reads as 0.
     */
    public float getWeatherMatchWeight() { return Math.max(0.0f, this.WeatherMatchWeight); }
    public void setWeatherMatchWeight(float value) { this.WeatherMatchWeight = value; }

    /**
     * Clamped into 0..1 on both sides: a stored 1.3 reads as 1.0 and -0.2 as 0.0. The max getter
     * below clamps the same way, and the two bounds are not compared with each other.
     */
    public float getHerbScatterBaseQualityMin() { return Math.max(0.0f, Math.min(1.0f, this.HerbScatterBaseQualityMin)); }
    public void setHerbScatterBaseQualityMin(float value) { this.HerbScatterBaseQualityMin = value; }

    public float getHerbScatterBaseQualityMax() { return Math.max(0.0f, Math.min(1.0f, this.HerbScatterBaseQualityMax)); }
    public void setHerbScatterBaseQualityMax(float value) { this.HerbScatterBaseQualityMax = value; }

    /**
     * Only floored at 0, with no upper cap, unlike the base quality bounds. With the defaults, the
     * top base quality plus this bonus is 0.55 + 0.25 = 0.80.
     */
    public float getHerbScatterSolarTermQualityBonus() { return Math.max(0.0f, this.HerbScatterSolarTermQualityBonus); }
    public void setHerbScatterSolarTermQualityBonus(float value) { this.HerbScatterSolarTermQualityBonus = value; }
}
