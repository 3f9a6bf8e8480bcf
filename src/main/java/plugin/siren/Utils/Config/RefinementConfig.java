package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings for weapon refinement (/cultivation refine), loaded and saved through CODEC. Every key
 * except the blank spacer maps to one field. ifConfigUpdate resets the name, version and
 * descriptions from code; the tunables are left as loaded and clamped by their getters.
 */
public class RefinementConfig {

    /**
     * The hyphenated key strings are what appear in the file, so renaming one orphans the stored
     * value. The " " key's encoder always writes a single space.
     */
    public static final BuilderCodec<RefinementConfig> CODEC = BuilderCodec
            .builder(RefinementConfig.class, RefinementConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("Refinement-Enabled", Codec.BOOLEAN), (o, v) -> o.RefinementEnabled = v, o -> o.RefinementEnabled).add()
            .append(new KeyedCodec<>("Refinement-Unlock-Realm", Codec.STRING), (o, v) -> o.RefinementUnlockRealm = v, o -> o.RefinementUnlockRealm).add()
            .append(new KeyedCodec<>("Refinement-Max-Tier", Codec.INTEGER), (o, v) -> o.RefinementMaxTier = v, o -> o.RefinementMaxTier).add()
            .append(new KeyedCodec<>("Refinement-Min-Chunk-Qi", Codec.FLOAT), (o, v) -> o.RefinementMinChunkQi = v, o -> o.RefinementMinChunkQi).add()
            .append(new KeyedCodec<>("Refinement-Base-Duration-Seconds", Codec.FLOAT), (o, v) -> o.RefinementBaseDurationSeconds = v, o -> o.RefinementBaseDurationSeconds).add()
            .append(new KeyedCodec<>("Refinement-Duration-Per-Tier-Seconds", Codec.FLOAT), (o, v) -> o.RefinementDurationPerTierSeconds = v, o -> o.RefinementDurationPerTierSeconds).add()
            .append(new KeyedCodec<>("Refinement-Base-Qi-Cost", Codec.FLOAT), (o, v) -> o.RefinementBaseQiCost = v, o -> o.RefinementBaseQiCost).add()
            .append(new KeyedCodec<>("Refinement-Qi-Cost-Growth-Per-Tier", Codec.FLOAT), (o, v) -> o.RefinementQiCostGrowthPerTier = v, o -> o.RefinementQiCostGrowthPerTier).add()
            .append(new KeyedCodec<>("Description-Refinement", Codec.STRING), (o, v) -> o.RefinementDesc = v, o -> o.RefinementDesc).add()
            .append(new KeyedCodec<>("Refinement-Base-Success-Chance", Codec.FLOAT), (o, v) -> o.RefinementBaseSuccessChance = v, o -> o.RefinementBaseSuccessChance).add()
            .append(new KeyedCodec<>("Refinement-Success-Chance-Loss-Per-Tier", Codec.FLOAT), (o, v) -> o.RefinementSuccessChanceLossPerTier = v, o -> o.RefinementSuccessChanceLossPerTier).add()
            .append(new KeyedCodec<>("Refinement-Min-Success-Chance", Codec.FLOAT), (o, v) -> o.RefinementMinSuccessChance = v, o -> o.RefinementMinSuccessChance).add()
            .append(new KeyedCodec<>("Refinement-Tribulation-Damage-Percent-Of-Max-Health", Codec.FLOAT), (o, v) -> o.RefinementTribulationDamagePercentOfMaxHealth = v, o -> o.RefinementTribulationDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Refinement-Destroy-On-Fail", Codec.BOOLEAN), (o, v) -> o.RefinementDestroyOnFail = v, o -> o.RefinementDestroyOnFail).add()
            .append(new KeyedCodec<>("Refinement-Demote-On-Fail-From-Tier", Codec.INTEGER), (o, v) -> o.RefinementDemoteOnFailFromTier = v, o -> o.RefinementDemoteOnFailFromTier).add()
            .append(new KeyedCodec<>("Description-Refinement-Risk", Codec.STRING), (o, v) -> o.RefinementRiskDesc = v, o -> o.RefinementRiskDesc).add()
            .append(new KeyedCodec<>("Refinement-Damage-Bonus-Percent-Per-Tier", Codec.FLOAT), (o, v) -> o.RefinementDamageBonusPercentPerTier = v, o -> o.RefinementDamageBonusPercentPerTier).add()
            .append(new KeyedCodec<>("Refinement-Resonance-Bonus-Percent", Codec.FLOAT), (o, v) -> o.RefinementResonanceBonusPercent = v, o -> o.RefinementResonanceBonusPercent).add()
            .append(new KeyedCodec<>("Description-Refinement-Reward", Codec.STRING), (o, v) -> o.RefinementRewardDesc = v, o -> o.RefinementRewardDesc).add()
            .build();

    /** ifConfigUpdate restores ConfigName to this whenever the loaded name differs. */
    private String ConfigNameDefault = "Refinement Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * Raising this makes ifConfigUpdate report every file saved with a lower ConfigVersion as
     * updated. It is never serialized itself.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    // ---- Doing it ------------------------------------------------------------
    private boolean RefinementEnabled = true;
    /** A realm by enum name or 1-based index (CultivationRealm.fromName); unknown means any realm. */
    private String RefinementUnlockRealm = "FOUNDATION_ESTABLISHMENT";
    private int RefinementMaxTier = 9;
    private float RefinementMinChunkQi = 400.0f;
    private float RefinementBaseDurationSeconds = 30.0f;
    private float RefinementDurationPerTierSeconds = 15.0f;
    private float RefinementBaseQiCost = 100.0f;
    /**
     * Each tier costs this many times the one before. With base 100 and growth 1.5, tier 1 costs
     * 100, tier 3 costs 225 and tier 5 about 506.
     */
    private float RefinementQiCostGrowthPerTier = 1.5f;
    private String RefinementDescDefault = "Refinement-Enabled is the master toggle for weapon refinement (/cultivation refine). "
            + "Holding a weapon, /cultivation refine shows its element and tier and what the next tier costs; "
            + "/cultivation refine start <element> pays the Qi cost and tempers the blade toward that Dao element in a "
            + "meditation ritual, refused below Refinement-Unlock-Realm (a realm name or 1-based index - unknown means any "
            + "realm) and past Refinement-Max-Tier. Refining toward the element the weapon already carries raises its tier "
            + "by one; refining toward a different element starts over at tier I. Tier N costs Refinement-Base-Qi-Cost x "
            + "Refinement-Qi-Cost-Growth-Per-Tier^(N-1) Qi, paid up front, and takes Refinement-Base-Duration-Seconds + "
            + "Refinement-Duration-Per-Tier-Seconds x (N-1) seconds, during which the chunk's spirit vein must hold at least "
            + "Refinement-Min-Chunk-Qi, exactly as a breakthrough's does.";
    /** Overwritten by ifConfigUpdate whenever it differs from the default other than by letter case. */
    private String RefinementDesc = RefinementDescDefault;

    // ---- Risk ----------------------------------------------------------------
    // Chances are percentages (90 means 90%), clamped to 0..100 on read.
    private float RefinementBaseSuccessChance = 90.0f;
    private float RefinementSuccessChanceLossPerTier = 8.0f;
    private float RefinementMinSuccessChance = 20.0f;
    private float RefinementTribulationDamagePercentOfMaxHealth = 6.0f;
    private boolean RefinementDestroyOnFail = false;
    /** 0 or less means a failure never demotes. */
    private int RefinementDemoteOnFailFromTier = 4;
    private String RefinementRiskDescDefault = "Every refinement calls down tribulation lightning while it runs, each strike dealing "
            + "Refinement-Tribulation-Damage-Percent-Of-Max-Health percent of max health. On completion it succeeds with "
            + "Refinement-Base-Success-Chance percent, minus Refinement-Success-Chance-Loss-Per-Tier percent per tier above I, "
            + "never below Refinement-Min-Success-Chance percent. A failure with Refinement-Destroy-On-Fail on destroys the "
            + "weapon outright; otherwise a failure toward tier Refinement-Demote-On-Fail-From-Tier or higher knocks the "
            + "weapon down one tier (stripping the refinement entirely from tier I), and a failure below it only wastes the "
            + "Qi. 0 or less disables the demotion.";
    private String RefinementRiskDesc = RefinementRiskDescDefault;

    // ---- Reward --------------------------------------------------------------
    private float RefinementDamageBonusPercentPerTier = 4.0f;
    private float RefinementResonanceBonusPercent = 10.0f;
    private String RefinementRewardDescDefault = "A refined weapon's name carries its element, and it deals "
            + "Refinement-Damage-Bonus-Percent-Per-Tier percent more damage per tier. When its element matches the "
            + "wielder's chosen Dao it resonates for a further Refinement-Resonance-Bonus-Percent percent.";
    private String RefinementRewardDesc = RefinementRewardDescDefault;

    private String Space = " ";

    /**
     * Restores the name, raises the version and resets every description to its built-in text.
     * Returns true when anything was replaced, so the caller knows to rewrite the file.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // Only raises the version; a stored version above the default is kept.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (RefinementDesc == null || !RefinementDesc.equalsIgnoreCase(RefinementDescDefault)) {
            configUpdated = true;
            RefinementDesc = RefinementDescDefault;
        }
        if (RefinementRiskDesc == null || !RefinementRiskDesc.equalsIgnoreCase(RefinementRiskDescDefault)) {
            configUpdated = true;
            RefinementRiskDesc = RefinementRiskDescDefault;
        }
        if (RefinementRewardDesc == null || !RefinementRewardDesc.equalsIgnoreCase(RefinementRewardDescDefault)) {
            configUpdated = true;
            RefinementRewardDesc = RefinementRewardDescDefault;
        }
        return configUpdated;
    }

    public boolean isRefinementEnabled() {
        return RefinementEnabled;
    }
    public void setRefinementEnabled(boolean value) {
        RefinementEnabled = value;
    }
    public String getRefinementUnlockRealm() {
        return RefinementUnlockRealm == null ? "" : RefinementUnlockRealm;
    }
    public int getRefinementMaxTier() {
        // At least tier I, so refinement can always happen once.
        return Math.max(1, RefinementMaxTier);
    }
    public float getRefinementMinChunkQi() {
        return Math.max(0.0f, RefinementMinChunkQi);
    }
    public float getRefinementBaseDurationSeconds() {
        // Floored at one second, so a ritual never completes on the tick it starts.
        return Math.max(1.0f, RefinementBaseDurationSeconds);
    }
    public float getRefinementDurationPerTierSeconds() {
        return Math.max(0.0f, RefinementDurationPerTierSeconds);
    }
    public float getRefinementBaseQiCost() {
        return Math.max(0.0f, RefinementBaseQiCost);
    }
    public float getRefinementQiCostGrowthPerTier() {
        // Clamped to 1..3: costs never shrink with the tier, and never explode past reason.
        return Math.max(1.0f, Math.min(3.0f, RefinementQiCostGrowthPerTier));
    }
    public float getRefinementBaseSuccessChance() {
        return Math.max(0.0f, Math.min(100.0f, RefinementBaseSuccessChance));
    }
    public float getRefinementSuccessChanceLossPerTier() {
        return Math.max(0.0f, Math.min(100.0f, RefinementSuccessChanceLossPerTier));
    }
    public float getRefinementMinSuccessChance() {
        return Math.max(0.0f, Math.min(100.0f, RefinementMinSuccessChance));
    }
    public float getRefinementTribulationDamagePercentOfMaxHealth() {
        return Math.max(0.0f, RefinementTribulationDamagePercentOfMaxHealth);
    }
    public boolean isRefinementDestroyOnFail() {
        return RefinementDestroyOnFail;
    }
    public void setRefinementDestroyOnFail(boolean value) {
        RefinementDestroyOnFail = value;
    }
    public int getRefinementDemoteOnFailFromTier() {
        return RefinementDemoteOnFailFromTier;
    }
    public float getRefinementDamageBonusPercentPerTier() {
        return Math.max(0.0f, RefinementDamageBonusPercentPerTier);
    }
    public float getRefinementResonanceBonusPercent() {
        return Math.max(0.0f, RefinementResonanceBonusPercent);
    }
}
