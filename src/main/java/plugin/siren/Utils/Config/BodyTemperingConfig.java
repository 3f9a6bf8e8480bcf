package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Body Tempering (炼体): the body hardens under the blows it takes. Damage taken earns tempering
 * XP - more on bare skin than through armour - and each tempering level cuts the damage the body
 * takes, again most of all on bare skin.
 */
public class BodyTemperingConfig {
    /**
     * Decoding assigns each field directly; the getters clamp what they hand out. Keys are written
     * in this order, with blank lines in the source marking the groups.
     */
    public static final BuilderCodec<BodyTemperingConfig> CODEC = BuilderCodec.builder(BodyTemperingConfig.class, BodyTemperingConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()

            .append(new KeyedCodec<>("Body-Tempering-Enabled", Codec.BOOLEAN), (o, v) -> o.BodyTemperingEnabled = v, o -> o.BodyTemperingEnabled).add()
            .append(new KeyedCodec<>("Max-Level", Codec.INTEGER), (o, v) -> o.MaxLevel = v, o -> o.MaxLevel).add()
            .append(new KeyedCodec<>("Base-Xp-Requirement", Codec.FLOAT), (o, v) -> o.BaseXpRequirement = v, o -> o.BaseXpRequirement).add()
            .append(new KeyedCodec<>("Xp-Growth-Rate", Codec.FLOAT), (o, v) -> o.XpGrowthRate = v, o -> o.XpGrowthRate).add()
            .append(new KeyedCodec<>("Description-Body-Tempering", Codec.STRING), (o, v) -> o.BodyTemperingDesc = v, o -> o.BodyTemperingDesc).add()

            .append(new KeyedCodec<>("Xp-Per-Damage-Taken", Codec.FLOAT), (o, v) -> o.XpPerDamageTaken = v, o -> o.XpPerDamageTaken).add()
            .append(new KeyedCodec<>("Min-Damage-For-Xp", Codec.FLOAT), (o, v) -> o.MinDamageForXp = v, o -> o.MinDamageForXp).add()
            .append(new KeyedCodec<>("Attrition-Min-Damage-Percent-Of-Max-Health", Codec.FLOAT), (o, v) -> o.AttritionMinDamagePercentOfMaxHealth = v, o -> o.AttritionMinDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Attrition-Xp-Interval-Seconds", Codec.FLOAT), (o, v) -> o.AttritionXpIntervalSeconds = v, o -> o.AttritionXpIntervalSeconds).add()
            .append(new KeyedCodec<>("Bare-Skin-Xp-Multiplier", Codec.FLOAT), (o, v) -> o.BareSkinXpMultiplier = v, o -> o.BareSkinXpMultiplier).add()
            .append(new KeyedCodec<>("Full-Armor-Xp-Multiplier", Codec.FLOAT), (o, v) -> o.FullArmorXpMultiplier = v, o -> o.FullArmorXpMultiplier).add()
            .append(new KeyedCodec<>("Description-Xp", Codec.STRING), (o, v) -> o.XpDesc = v, o -> o.XpDesc).add()

            .append(new KeyedCodec<>("Bare-Skin-Reduction-Percent", Codec.FLOAT), (o, v) -> o.BareSkinReductionPercent = v, o -> o.BareSkinReductionPercent).add()
            .append(new KeyedCodec<>("Full-Armor-Reduction-Percent", Codec.FLOAT), (o, v) -> o.FullArmorReductionPercent = v, o -> o.FullArmorReductionPercent).add()
            .append(new KeyedCodec<>("Description-Protection", Codec.STRING), (o, v) -> o.ProtectionDesc = v, o -> o.ProtectionDesc).add()
            .build();

    /**
     * Raise this when the file's layout changes. ifConfigUpdate only moves a stored version up to
     * this value and never down.
     */
    private final int ConfigVersionDefault = 1;
    private String ConfigNameDefault = "Body Tempering Config";
    private String ConfigName = ConfigNameDefault;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean BodyTemperingEnabled = true;
    // Tempering starts at level 1 and stops at this level.
    private int MaxLevel = 10;
    // XP from level 1 to 2; each later level needs Xp-Growth-Rate times the one before.
    private float BaseXpRequirement = 100f;
    private float XpGrowthRate = 1.5f;
    private String BodyTemperingDescDefault = "Body Tempering hardens the body under the blows it takes. Every cultivator starts at level 1 and can reach Max-Level; going from level 1 to 2 takes Base-Xp-Requirement tempering XP, and each level after that needs Xp-Growth-Rate times the XP of the one before. Body-Tempering-Enabled switches both the XP and the protection off. See your own level in the codex.";
    private String BodyTemperingDesc = BodyTemperingDescDefault;

    // XP per point of damage actually taken, before the armour multiplier.
    private float XpPerDamageTaken = 1f;
    // Hits smaller than this earn nothing at all.
    private float MinDamageForXp = 1f;
    // Hits below this share of max health are chip damage: they earn XP at most once per
    // Attrition-Xp-Interval-Seconds.
    private float AttritionMinDamagePercentOfMaxHealth = 5f;
    private float AttritionXpIntervalSeconds = 5f;
    // XP multipliers for a body wearing no armour and full armour; partly armoured bodies fall in
    // between, by the share of armour slots filled.
    private float BareSkinXpMultiplier = 2f;
    private float FullArmorXpMultiplier = 0.5f;
    private String XpDescDefault = "Each hit taken earns Xp-Per-Damage-Taken XP per point of damage that actually lands, after every reduction. Hits below Min-Damage-For-Xp earn nothing. Chip damage - hits below Attrition-Min-Damage-Percent-Of-Max-Health % of max health - earns XP at most once every Attrition-Xp-Interval-Seconds, so a swarm of tiny blows is no shortcut. Armour shields the body from the tempering: bare skin multiplies the XP by Bare-Skin-Xp-Multiplier, full armour by Full-Armor-Xp-Multiplier, and partial armour by a blend of the two by the share of armour slots worn.";
    private String XpDesc = XpDescDefault;

    // Damage reduction at Max-Level; lower levels get a share in proportion.
    private float BareSkinReductionPercent = 25f;
    private float FullArmorReductionPercent = 10f;
    private String ProtectionDescDefault = "A tempered body takes less damage from every source. At Max-Level the cut is Bare-Skin-Reduction-Percent with no armour worn and Full-Armor-Reduction-Percent in full armour (a blend of the two in partial armour); lower levels get it in proportion, from nothing at level 1. The tempered body relies on itself, so it protects most when nothing else does.";
    private String ProtectionDesc = ProtectionDescDefault;
    private String Space = " ";

    /**
     * Brings loaded values back in line with the code and returns true if anything changed, so the
     * caller knows whether to save the file. The name and the descriptions are not user-editable:
     * any edit other than letter case is replaced.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (ConfigName == null || !ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (BodyTemperingDesc == null || !BodyTemperingDesc.equalsIgnoreCase(BodyTemperingDescDefault)) {
            configUpdated = true;
            BodyTemperingDesc = BodyTemperingDescDefault;
        }
        if (XpDesc == null || !XpDesc.equalsIgnoreCase(XpDescDefault)) {
            configUpdated = true;
            XpDesc = XpDescDefault;
        }
        if (ProtectionDesc == null || !ProtectionDesc.equalsIgnoreCase(ProtectionDescDefault)) {
            configUpdated = true;
            ProtectionDesc = ProtectionDescDefault;
        }
        return configUpdated;
    }

    public boolean isBodyTemperingEnabled() { return BodyTemperingEnabled; }
    /**
     * At least 1: a max level of 1 means tempering cannot level at all.
     */
    public int getMaxLevel() { return Math.max(1, MaxLevel); }
    public float getBaseXpRequirement() { return Math.max(0f, BaseXpRequirement); }
    /**
     * At least 1, so a later level never costs less than the one before.
     */
    public float getXpGrowthRate() { return Math.max(1f, XpGrowthRate); }

    public float getXpPerDamageTaken() { return Math.max(0f, XpPerDamageTaken); }
    public float getMinDamageForXp() { return Math.max(0f, MinDamageForXp); }
    public float getAttritionMinDamagePercentOfMaxHealth() { return Math.max(0f, Math.min(100f, AttritionMinDamagePercentOfMaxHealth)); }
    public float getAttritionXpIntervalSeconds() { return Math.max(0f, AttritionXpIntervalSeconds); }
    public float getBareSkinXpMultiplier() { return Math.max(0f, BareSkinXpMultiplier); }
    public float getFullArmorXpMultiplier() { return Math.max(0f, FullArmorXpMultiplier); }

    /**
     * Reductions are clamped to 0-100.
     */
    public float getBareSkinReductionPercent() { return Math.max(0f, Math.min(100f, BareSkinReductionPercent)); }
    public float getFullArmorReductionPercent() { return Math.max(0f, Math.min(100f, FullArmorReductionPercent)); }
}
