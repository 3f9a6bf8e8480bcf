/*
 * Holds the spirit core settings: the Qi granted per core tier, a meditation bonus factor and
 * three per-tier drop chances, along with two description texts, and maps them to and from a
 * config file through CODEC. On a loaded instance, ifConfigUpdate resets the name, version and
 * description texts to this build's defaults and returns true when the file should be written
 * again. Tunables are read through plain getters with no clamping. Only the Qi values and the
 * meditation multiplier have setters.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class SpiritCoreConfig {
    /**
     * Each entry pairs a file key with a setter used on decode and a getter used on encode. The
     * " " key always encodes a literal space, whatever value was decoded for it.
     */
    public static final BuilderCodec<SpiritCoreConfig> CODEC = BuilderCodec.builder(SpiritCoreConfig.class, SpiritCoreConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Spirit-Core-Qi-Value", Codec.FLOAT),
                    (config, value) -> config.SpiritCoreQiValue = value, config -> config.SpiritCoreQiValue).add()
            .append(new KeyedCodec<>("Profound-Core-Qi-Value", Codec.FLOAT),
                    (config, value) -> config.ProfoundCoreQiValue = value, config -> config.ProfoundCoreQiValue).add()
            .append(new KeyedCodec<>("Divine-Core-Qi-Value", Codec.FLOAT),
                    (config, value) -> config.DivineCoreQiValue = value, config -> config.DivineCoreQiValue).add()
            .append(new KeyedCodec<>("Meditation-Core-Bonus-Multiplier", Codec.FLOAT),
                    (config, value) -> config.MeditationCoreBonusMultiplier = value, config -> config.MeditationCoreBonusMultiplier).add()
            .append(new KeyedCodec<>("Description-Core-Absorption", Codec.STRING),
                    (config, value) -> config.CoreAbsorptionDesc = value, config -> config.CoreAbsorptionDesc).add()
            .append(new KeyedCodec<>("Spirit-Core-Drop-Chance", Codec.FLOAT),
                    (config, value) -> config.SpiritCoreDropChance = value, config -> config.SpiritCoreDropChance).add()
            .append(new KeyedCodec<>("Profound-Core-Drop-Chance", Codec.FLOAT),
                    (config, value) -> config.ProfoundCoreDropChance = value, config -> config.ProfoundCoreDropChance).add()
            .append(new KeyedCodec<>("Divine-Core-Drop-Chance", Codec.FLOAT),
                    (config, value) -> config.DivineCoreDropChance = value, config -> config.DivineCoreDropChance).add()
            .append(new KeyedCodec<>("Description-Core-Drops", Codec.STRING),
                    (config, value) -> config.CoreDropsDesc = value, config -> config.CoreDropsDesc).add()
            .build();

    /**
     * ConfigName starts equal to this default, so a freshly constructed instance passes
     * ifConfigUpdate's name check; the comparison ignores case, so "spirit core config" in the
     * file is kept as written.
     */
    private String ConfigNameDefault = "Spirit Core Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * Final so the value compared against in ifConfigUpdate cannot drift at runtime. Raise it when
     * the stored format changes.
     */
    private final int ConfigVersionDefault = 1;
    /**
     * ifConfigUpdate only raises a lower stored version: a stored 0 becomes 1, while a stored 3
     * stays 3.
     */
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Qi granted per tier; nothing here bounds these values, so a zero or negative number in the
     * file reaches callers unchanged.
     */
    private float SpiritCoreQiValue = 100f;
    private float ProfoundCoreQiValue = 400f;
    private float DivineCoreQiValue = 1500f;
    /**
     * A factor, not a percentage: at 1.5 a 100 Qi core absorbed while meditating gives 150.
     */
    private float MeditationCoreBonusMultiplier = 1.5f;

    private String CoreAbsorptionDescDefault = "Spirit Cores are absorbed by using them, granting their Qi at once. Each core item names its own Qi in its asset (QiValue); a core that leaves it unset grants Spirit-Core-Qi-Value. Profound-Core-Qi-Value and Divine-Core-Qi-Value are the Qi the two rarer cores are shown with in the Codex and should match their assets. Absorbing a core while meditating multiplies its Qi by Meditation-Core-Bonus-Multiplier. Cores cannot be absorbed during a breakthrough or advancement ritual.";
    /**
     * The description fields are written to the file for admins to read; any edit to them other
     * than a change of letter case is overwritten on the next ifConfigUpdate.
     */
    private String CoreAbsorptionDesc = CoreAbsorptionDescDefault;

    /**
     * Chances are fractions between 0 and 1: 0.05 is a five percent chance.
     */
    private float SpiritCoreDropChance = 0.05f;
    private float ProfoundCoreDropChance = 0.01f;
    private float DivineCoreDropChance = 0.002f;

    private String CoreDropsDescDefault = "Every kill made by a player rolls for one core, rarest first: Divine-Core-Drop-Chance, then Profound-Core-Drop-Chance, then Spirit-Core-Drop-Chance (fractions, 0.05 = 5%). The first roll that hits places that core in the killer's inventory and no further tier is rolled, so the lower tiers drop slightly less often than their own chance alone.";
    private String CoreDropsDesc = CoreDropsDescDefault;

    /**
     * Space is only a decode target for the " " key; nothing in this class reads it back.
     */
    private String Space = " ";

    /**
     * Brings a loaded config back in line with this build and reports whether anything changed, so
     * the caller knows to write the file back out. Only the name, the version and the description
     * texts are reset; every tunable keeps the value the file held.
     */
    public boolean ifConfigUpdate() {
        // Every check runs rather than stopping at the first mismatch, so one call repairs all
        // outdated fields at once.
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // The version is only ever raised, never lowered.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!CoreAbsorptionDesc.equalsIgnoreCase(CoreAbsorptionDescDefault)) {
            configUpdated = true;
            CoreAbsorptionDesc = CoreAbsorptionDescDefault;
        }
        if (!CoreDropsDesc.equalsIgnoreCase(CoreDropsDescDefault)) {
            configUpdated = true;
            CoreDropsDesc = CoreDropsDescDefault;
        }
        return configUpdated;
    }

    /**
     * Setters change only this in-memory object; the file holds a new value only once the instance
     * is encoded again through CODEC.
     */
    public float getSpiritCoreQiValue() { return SpiritCoreQiValue; }
    public void setSpiritCoreQiValue(float value) { this.SpiritCoreQiValue = value; }
    public float getProfoundCoreQiValue() { return ProfoundCoreQiValue; }
    public void setProfoundCoreQiValue(float value) { this.ProfoundCoreQiValue = value; }
    public float getDivineCoreQiValue() { return DivineCoreQiValue; }
    public void setDivineCoreQiValue(float value) { this.DivineCoreQiValue = value; }
    public float getMeditationCoreBonusMultiplier() { return MeditationCoreBonusMultiplier; }
    public void setMeditationCoreBonusMultiplier(float value) { this.MeditationCoreBonusMultiplier = value; }
    /**
     * The drop chances have no setters, so they change only through the file; they are returned
     * raw, so a value outside 0 to 1 is passed on as stored.
     */
    public float getSpiritCoreDropChance() { return SpiritCoreDropChance; }
    public float getProfoundCoreDropChance() { return ProfoundCoreDropChance; }
    public float getDivineCoreDropChance() { return DivineCoreDropChance; }
}
