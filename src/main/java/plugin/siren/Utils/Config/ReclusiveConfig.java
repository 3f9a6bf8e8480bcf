package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class ReclusiveConfig {
    /**
     * Each entry pairs a file key with a setter used on decode and a getter used on encode. The
     * " " key always encodes a literal space, whatever value was decoded for it.
     */
    public static final BuilderCodec<ReclusiveConfig> CODEC = BuilderCodec.builder(ReclusiveConfig.class, ReclusiveConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Reclusive-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.ReclusiveEnabled = value, config -> config.ReclusiveEnabled).add()
            .append(new KeyedCodec<>("Reclusive-Vein-Drain-Multiplier", Codec.FLOAT),
                    (config, value) -> config.VeinDrainMultiplier = value, config -> config.VeinDrainMultiplier).add()
            .append(new KeyedCodec<>("Reclusive-Technique-Enlightenment-Chance-Multiplier", Codec.FLOAT),
                    (config, value) -> config.TechniqueEnlightenmentChanceMultiplier = value, config -> config.TechniqueEnlightenmentChanceMultiplier).add()
            .append(new KeyedCodec<>("Reclusive-Tribulation-Damage-Multiplier", Codec.FLOAT),
                    (config, value) -> config.TribulationDamageMultiplier = value, config -> config.TribulationDamageMultiplier).add()
            .append(new KeyedCodec<>("Reclusive-Tribulation-Interval-Multiplier", Codec.FLOAT),
                    (config, value) -> config.TribulationIntervalMultiplier = value, config -> config.TribulationIntervalMultiplier).add()
            .append(new KeyedCodec<>("Description-Reclusive", Codec.STRING),
                    (config, value) -> config.ReclusiveDesc = value, config -> config.ReclusiveDesc).add()
            .build();

    /**
     * The initializers below are the defaults for any key absent from the file.
     */
    private String ConfigName = "Reclusive Cultivator Config";
    private int ConfigVersion = 1;

    /** Off by default: the preset reshapes the whole server's balance and is opted into. */
    private boolean ReclusiveEnabled = false;

    /**
     * Multipliers, 1 meaning unchanged. They apply only while the preset is enabled.
     */
    private float VeinDrainMultiplier = 1.5f;
    private float TechniqueEnlightenmentChanceMultiplier = 2.0f;
    private float TribulationDamageMultiplier = 1.25f;
    private float TribulationIntervalMultiplier = 1.25f;

    /**
     * Written into the file for the server owner to read; editing it has no effect.
     */
    private String ReclusiveDesc = "The Reclusive Cultivator preset tunes the server for cultivators who walk the path alone - a small or solo server without sects to trade manuals or share veins. With Reclusive-Enabled on (also /cultivation preset reclusive on), every point of vein Qi yields Reclusive-Vein-Drain-Multiplier points to a meditator, comprehending a technique through enlightenment is Reclusive-Technique-Enlightenment-Chance-Multiplier times as likely, and the Ascension prestige loop is open even if Ascension-Prestige-Enabled is off. Heaven tests a recluse harder in return: tribulation strikes, Heart-Devil and Inner-Demon composure drains deal Reclusive-Tribulation-Damage-Multiplier times as much, and tribulation strikes land Reclusive-Tribulation-Interval-Multiplier times as often.";

    /**
     * Receives whatever the " " key held on decode. Encoding ignores this field and always writes
     * " ".
     */
    private String Space = " ";

    /**
     * Multipliers are floored at 0.01, so a zero or negative value in the file cannot erase vein
     * Qi or divide a strike interval by zero. Setters change only the in-memory object.
     */
    public boolean isReclusiveEnabled() { return ReclusiveEnabled; }
    public void setReclusiveEnabled(boolean value) { this.ReclusiveEnabled = value; }
    public float getVeinDrainMultiplier() { return Math.max(0.01f, VeinDrainMultiplier); }
    public void setVeinDrainMultiplier(float value) { this.VeinDrainMultiplier = value; }
    public float getTechniqueEnlightenmentChanceMultiplier() { return Math.max(0.01f, TechniqueEnlightenmentChanceMultiplier); }
    public void setTechniqueEnlightenmentChanceMultiplier(float value) { this.TechniqueEnlightenmentChanceMultiplier = value; }
    public float getTribulationDamageMultiplier() { return Math.max(0.01f, TribulationDamageMultiplier); }
    public void setTribulationDamageMultiplier(float value) { this.TribulationDamageMultiplier = value; }
    public float getTribulationIntervalMultiplier() { return Math.max(0.01f, TribulationIntervalMultiplier); }
    public void setTribulationIntervalMultiplier(float value) { this.TribulationIntervalMultiplier = value; }
}
