/*
 * Gathers the Forge Anchor ritual, tier, risk and grade tunables in one object that CODEC fills
 * from the config file and writes back. Reading goes through the getters, which clamp most values
 * into usable ranges: minimum radius and timings, chances held to 0..1, the tier cap to 2..5. The
 * fields themselves keep what was loaded, so a clamped value is written back unchanged. Three
 * description strings explain the settings to whoever edits the file, and ifConfigUpdate keeps
 * them in step with the text in code. Only some fields have setters; the rest change only through
 * the file.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings for forging at a Forge Anchor, loaded and saved through CODEC. ifConfigUpdate resets
 * the name, version and descriptions from code; the tunables are left as loaded and most getters
 * clamp on read.
 */
public class ForgingConfig {

    /**
     * Each entry binds a file key to a field, so renaming a key orphans the stored value. The
     * getter lambdas write the raw fields back exactly as loaded.
     */
    public static final BuilderCodec<ForgingConfig> CODEC = BuilderCodec.builder(ForgingConfig.class, ForgingConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (t, v) -> t.ConfigName = v, t -> t.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (t, v) -> t.ConfigVersion = v, t -> t.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (t, v) -> t.Space = v, t -> " ").add()
            .append(new KeyedCodec<>("Forging-Enabled", Codec.BOOLEAN), (t, v) -> t.ForgingEnabled = v, t -> t.ForgingEnabled).add()
            .append(new KeyedCodec<>("Forge-Anchor-Interaction-Radius-Blocks", Codec.FLOAT), (t, v) -> t.ForgeAnchorInteractionRadiusBlocks = v, t -> t.ForgeAnchorInteractionRadiusBlocks).add()
            .append(new KeyedCodec<>("Forge-Ritual-Duration-Seconds", Codec.FLOAT), (t, v) -> t.ForgeRitualDurationSeconds = v, t -> t.ForgeRitualDurationSeconds).add()
            .append(new KeyedCodec<>("Forge-Ritual-Tick-Interval-Seconds", Codec.FLOAT), (t, v) -> t.ForgeRitualTickIntervalSeconds = v, t -> t.ForgeRitualTickIntervalSeconds).add()
            .append(new KeyedCodec<>("Forge-Qi-Drain-Per-Second", Codec.FLOAT), (t, v) -> t.ForgeQiDrainPerSecond = v, t -> t.ForgeQiDrainPerSecond).add()
            .append(new KeyedCodec<>("Forge-Minimum-Qi-To-Start", Codec.FLOAT), (t, v) -> t.ForgeMinimumQiToStart = v, t -> t.ForgeMinimumQiToStart).add()
            .append(new KeyedCodec<>("Description-Forging", Codec.STRING), (t, v) -> t.ForgingDesc = v, t -> t.ForgingDesc).add()
            .append(new KeyedCodec<>("Forge-Max-Tier", Codec.INTEGER), (t, v) -> t.ForgeMaxTier = v, t -> t.ForgeMaxTier).add()
            .append(new KeyedCodec<>("Forge-Material-Item-Id", Codec.STRING), (t, v) -> t.ForgeMaterialItemId = v, t -> t.ForgeMaterialItemId).add()
            .append(new KeyedCodec<>("Forge-Materials-Required-Tier2", Codec.INTEGER), (t, v) -> t.ForgeMaterialsRequiredTier2 = v, t -> t.ForgeMaterialsRequiredTier2).add()
            .append(new KeyedCodec<>("Forge-Materials-Required-Tier3", Codec.INTEGER), (t, v) -> t.ForgeMaterialsRequiredTier3 = v, t -> t.ForgeMaterialsRequiredTier3).add()
            .append(new KeyedCodec<>("Forge-Materials-Required-Tier4", Codec.INTEGER), (t, v) -> t.ForgeMaterialsRequiredTier4 = v, t -> t.ForgeMaterialsRequiredTier4).add()
            .append(new KeyedCodec<>("Forge-Materials-Required-Tier5", Codec.INTEGER), (t, v) -> t.ForgeMaterialsRequiredTier5 = v, t -> t.ForgeMaterialsRequiredTier5).add()
            .append(new KeyedCodec<>("Forge-Base-Failure-Chance", Codec.FLOAT), (t, v) -> t.ForgeBaseFailureChance = v, t -> t.ForgeBaseFailureChance).add()
            .append(new KeyedCodec<>("Forge-Failure-Chance-Increase-Per-Tier", Codec.FLOAT), (t, v) -> t.ForgeFailureChanceIncreasePerTier = v, t -> t.ForgeFailureChanceIncreasePerTier).add()
            .append(new KeyedCodec<>("Forge-Min-Failure-Chance", Codec.FLOAT), (t, v) -> t.ForgeMinFailureChance = v, t -> t.ForgeMinFailureChance).add()
            .append(new KeyedCodec<>("Forge-Botch-Chance-Of-Failure", Codec.FLOAT), (t, v) -> t.ForgeBotchChanceOfFailure = v, t -> t.ForgeBotchChanceOfFailure).add()
            .append(new KeyedCodec<>("Forge-Botch-Explosion-Damage-Percent-Of-Max-Health", Codec.FLOAT), (t, v) -> t.ForgeBotchExplosionDamagePercentOfMaxHealth = v, t -> t.ForgeBotchExplosionDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Forge-Botch-Explosion-Lethal", Codec.BOOLEAN), (t, v) -> t.ForgeBotchExplosionLethal = v, t -> t.ForgeBotchExplosionLethal).add()
            .append(new KeyedCodec<>("Forge-Demote-On-Fail-From-Tier", Codec.INTEGER), (t, v) -> t.ForgeDemoteOnFailFromTier = v, t -> t.ForgeDemoteOnFailFromTier).add()
            .append(new KeyedCodec<>("Description-Forging-Risk", Codec.STRING), (t, v) -> t.ForgingRiskDesc = v, t -> t.ForgingRiskDesc).add()
            .append(new KeyedCodec<>("Grade-Mastery-Full-At-Forges", Codec.INTEGER), (t, v) -> t.GradeMasteryFullAtForges = v, t -> t.GradeMasteryFullAtForges).add()
            .append(new KeyedCodec<>("Grade-Random-Jitter", Codec.FLOAT), (t, v) -> t.GradeRandomJitter = v, t -> t.GradeRandomJitter).add()
            .append(new KeyedCodec<>("Grade-Threshold-Mid", Codec.FLOAT), (t, v) -> t.GradeThresholdMid = v, t -> t.GradeThresholdMid).add()
            .append(new KeyedCodec<>("Grade-Threshold-High", Codec.FLOAT), (t, v) -> t.GradeThresholdHigh = v, t -> t.GradeThresholdHigh).add()
            .append(new KeyedCodec<>("Grade-Threshold-Perfect", Codec.FLOAT), (t, v) -> t.GradeThresholdPerfect = v, t -> t.GradeThresholdPerfect).add()
            .append(new KeyedCodec<>("Description-Forging-Grade", Codec.STRING), (t, v) -> t.ForgingGradeDesc = v, t -> t.ForgingGradeDesc).add()
            .build();

    /** Not in CODEC; ifConfigUpdate restores ConfigName to it whenever the loaded name differs. */
    private String ConfigNameDefault = "Forging Config";
    /**
     * Kept if it matches ConfigNameDefault apart from letter case; any other value is replaced by
     * ifConfigUpdate.
     */
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    /**
     * Starts at ConfigVersionDefault, so a freshly built instance never triggers a version update.
     */
    private int ConfigVersion = ConfigVersionDefault;

    // ---- Anchor + ritual -----------------------------------------------------------
    private boolean ForgingEnabled = true;
    /**
     * Read with a floor of 0.5 blocks, so a 0 or negative radius still leaves a small reach around
     * the anchor.
     */
    private float ForgeAnchorInteractionRadiusBlocks = 4.0F;
    /**
     * With the defaults, a full ritual runs 45 one-second checks and drains 45 × 2.5 = 112.5 Qi.
     * That is far more than the 30 Qi needed to start, which the description says is tested only
     * at the start.
     */
    private float ForgeRitualDurationSeconds = 45.0F;
    /**
     * Floored at 0.25 seconds on read. It has no setter, so only the file changes it.
     */
    private float ForgeRitualTickIntervalSeconds = 1.0F;
    private float ForgeQiDrainPerSecond = 2.5F;
    private float ForgeMinimumQiToStart = 30.0F;
    /**
     * ifConfigUpdate swaps this text back whenever the stored copy differs beyond letter case. The
     * same holds for the risk and grade descriptions.
     */
    private String ForgingDescDefault = "Forging-Enabled is the master toggle for forging. Place a Forge Anchor with its flag, then hold a forgeable spiritingot weapon and run /cultivation forge start while within Forge-Anchor-Interaction-Radius-Blocks of the anchor. The weapon goes onto the anvil and Forge-Material-Item-Id is consumed at once (Forge-Materials-Required-Tier2..Tier5 for the tier being forged toward; an unforged weapon counts as tier I, and Forge-Max-Tier is the cap), and you are seated into a Forge-Ritual-Duration-Seconds ritual, checked every Forge-Ritual-Tick-Interval-Seconds, that drains Forge-Qi-Drain-Per-Second Qi; Forge-Minimum-Qi-To-Start is checked only at the start. Wandering from the anchor or running out of Qi interrupts it into a failed forge. /cultivation forge cancel takes the weapon back untouched, but the materials stay spent.";
    private String ForgingDesc = ForgingDescDefault;

    // ---- Tiers + materials -----------------------------------------------------------
    private int ForgeMaxTier = 5;
    /**
     * Read as an empty string when null.
     */
    private String ForgeMaterialItemId = "Cultivation_ForgingMaterial_Common";
    /**
     * Each count reads as 0 when negative. Nothing checks that higher tiers cost more than lower
     * ones.
     */
    private int ForgeMaterialsRequiredTier2 = 3;
    private int ForgeMaterialsRequiredTier3 = 6;
    private int ForgeMaterialsRequiredTier4 = 10;
    private int ForgeMaterialsRequiredTier5 = 16;

    // ---- Risk -----------------------------------------------------------------------
    // Chances are fractions (0.15 means 15%).
    private float ForgeBaseFailureChance = 0.15F;
    /**
     * By the risk description's rule, forging toward tier V with the defaults fails at 0.15 + 3 ×
     * 0.1 = 0.45, and toward tier II at 0.15. The 0.05 floor only matters once the base chance and
     * step are lowered.
     */
    private float ForgeFailureChanceIncreasePerTier = 0.1F;
    private float ForgeMinFailureChance = 0.05F;
    /**
     * A share of failures, not of attempts: at tier V with the defaults the anvil blows up on 0.45
     * × 0.25 ≈ 11% of attempts.
     */
    private float ForgeBotchChanceOfFailure = 0.25F;
    /**
     * A percentage of max health, so 15 takes 15%. It reads as 0 when negative and has no ceiling.
     */
    private float ForgeBotchExplosionDamagePercentOfMaxHealth = 15.0F;
    private boolean ForgeBotchExplosionLethal = false;
    /** 0 or less means a failed forge never demotes. */
    private int ForgeDemoteOnFailFromTier = 4;
    private String ForgingRiskDescDefault = "A finished forge toward tier N fails with Forge-Base-Failure-Chance plus Forge-Failure-Chance-Increase-Per-Tier for every tier above II, never below Forge-Min-Failure-Chance. A failed forge hands the weapon back at its old tier - or one tier lower when forging toward Forge-Demote-On-Fail-From-Tier or higher (0 disables that) - and the materials are lost. Forge-Botch-Chance-Of-Failure of the failures (not of the attempts) also blow up the anvil for Forge-Botch-Explosion-Damage-Percent-Of-Max-Health damage, non-lethal unless Forge-Botch-Explosion-Lethal is on.";
    private String ForgingRiskDesc = ForgingRiskDescDefault;

    // ---- Grade -------------------------------------------------------------------------
    private int GradeMasteryFullAtForges = 40;
    /**
     * Read as 0 when negative, with no ceiling. Per the grade description, at 0.15 a mastery share
     * of 0.5 can land anywhere from 0.35 to 0.65.
     */
    private float GradeRandomJitter = 0.15F;
    /**
     * With the defaults, a score of 0.7 sits above High (0.6) but below Perfect (0.85).
     */
    private float GradeThresholdMid = 0.3F;
    private float GradeThresholdHigh = 0.6F;
    private float GradeThresholdPerfect = 0.85F;
    private String ForgingGradeDescDefault = "Every successful forge stamps a grade (low/mid/high/perfect) on the weapon from the smith's forging mastery - the share of Grade-Mastery-Full-At-Forges successful forges they have completed - plus up to +/-Grade-Random-Jitter, banded by Grade-Threshold-Mid/-High/-Perfect. The grade is cosmetic: it shows on the weapon's tooltip and never changes its power.";
    private String ForgingGradeDesc = ForgingGradeDescDefault;

    /**
     * Receives the value read under the " " key; CODEC always writes a single space back in its
     * place.
     */
    private String Space = " ";

    /**
     * Restores the name, raises the version and resets every description to its built-in text.
     * Returns true when anything was replaced.
     */
    public boolean ifConfigUpdate() {
        // Each check below sets the flag on its own, so every stale part is restored in one call,
        // not just the first.
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // A stored version higher than the default is left alone; only older ones are lifted.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // The null test comes first, so a description decoded as null is replaced instead of being
        // dereferenced.
        if (ForgingDesc == null || !ForgingDesc.equalsIgnoreCase(ForgingDescDefault)) {
            configUpdated = true;
            ForgingDesc = ForgingDescDefault;
        }
        if (ForgingRiskDesc == null || !ForgingRiskDesc.equalsIgnoreCase(ForgingRiskDescDefault)) {
            configUpdated = true;
            ForgingRiskDesc = ForgingRiskDescDefault;
        }
        if (ForgingGradeDesc == null || !ForgingGradeDesc.equalsIgnoreCase(ForgingGradeDescDefault)) {
            configUpdated = true;
            ForgingGradeDesc = ForgingGradeDescDefault;
        }
        // True means at least one of the name, version or descriptions now differs from what was
        // loaded.
        return configUpdated;
    }

    public boolean isForgingEnabled() {
        return ForgingEnabled;
    }
    public void setForgingEnabled(boolean v) {
        ForgingEnabled = v;
    }
    public float getForgeAnchorInteractionRadiusBlocks() {
        return Math.max(0.5f, ForgeAnchorInteractionRadiusBlocks);
    }
    public void setForgeAnchorInteractionRadiusBlocks(float v) {
        ForgeAnchorInteractionRadiusBlocks = v;
    }
    public float getForgeRitualDurationSeconds() {
        // Any value under 1 second, 0 included, reads as 1 second.
        return Math.max(1.0f, ForgeRitualDurationSeconds);
    }
    public void setForgeRitualDurationSeconds(float v) {
        ForgeRitualDurationSeconds = v;
    }
    public float getForgeRitualTickIntervalSeconds() {
        // A 0 or negative interval reads as 0.25 seconds, which is four checks per second at most.
        return Math.max(0.25f, ForgeRitualTickIntervalSeconds);
    }
    public float getForgeQiDrainPerSecond() {
        // A negative drain reads as 0 rather than giving Qi back.
        return Math.max(0.0f, ForgeQiDrainPerSecond);
    }
    public void setForgeQiDrainPerSecond(float v) {
        ForgeQiDrainPerSecond = v;
    }
    public float getForgeMinimumQiToStart() {
        // At 0 or less, a forge can start with any amount of Qi.
        return Math.max(0.0f, ForgeMinimumQiToStart);
    }
    public void setForgeMinimumQiToStart(float v) {
        ForgeMinimumQiToStart = v;
    }
    /**
     * A stored 7 reads as 5, and a stored 0 as 2.
     */
    public int getForgeMaxTier() {
        // Clamped to 2..5: tier II is the first forge, and materials are only configured up to V.
        return Math.max(2, Math.min(5, ForgeMaxTier));
    }
    public void setForgeMaxTier(int v) {
        ForgeMaxTier = v;
    }
    public String getForgeMaterialItemId() {
        // Never returns null; a null field comes back as an empty id.
        return ForgeMaterialItemId == null ? "" : ForgeMaterialItemId;
    }
    public int getForgeMaterialsRequiredTier2() {
        return Math.max(0, ForgeMaterialsRequiredTier2);
    }
    public int getForgeMaterialsRequiredTier3() {
        return Math.max(0, ForgeMaterialsRequiredTier3);
    }
    public int getForgeMaterialsRequiredTier4() {
        return Math.max(0, ForgeMaterialsRequiredTier4);
    }
    public int getForgeMaterialsRequiredTier5() {
        return Math.max(0, ForgeMaterialsRequiredTier5);
    }
    public float getForgeBaseFailureChance() {
        // Clamped to 0..1: a stored 1.3 reads as 1.0, and -0.2 reads as 0.
        return Math.max(0.0f, Math.min(1.0f, ForgeBaseFailureChance));
    }
    public float getForgeFailureChanceIncreasePerTier() {
        // Clamped like the base chance, so a single tier step never adds more than 1.0.
        return Math.max(0.0f, Math.min(1.0f, ForgeFailureChanceIncreasePerTier));
    }
    public float getForgeMinFailureChance() {
        // Clamped to 0..1. Per the risk description, no tier's failure chance goes below it.
        return Math.max(0.0f, Math.min(1.0f, ForgeMinFailureChance));
    }
    public float getForgeBotchChanceOfFailure() {
        // Clamped to 0..1: 1.0 makes every failure a botch, and 0 makes none.
        return Math.max(0.0f, Math.min(1.0f, ForgeBotchChanceOfFailure));
    }
    public float getForgeBotchExplosionDamagePercentOfMaxHealth() {
        // No ceiling: a value over 100 asks for more damage than the player's max health.
        return Math.max(0.0f, ForgeBotchExplosionDamagePercentOfMaxHealth);
    }
    public boolean isForgeBotchExplosionLethal() {
        return ForgeBotchExplosionLethal;
    }
    public void setForgeBotchExplosionLethal(boolean v) {
        ForgeBotchExplosionLethal = v;
    }
    public int getForgeDemoteOnFailFromTier() {
        // Returned raw, unlike the other numbers, so negative values pass through unchanged.
        return ForgeDemoteOnFailFromTier;
    }
    public int getGradeMasteryFullAtForges() {
        // Never less than 1, so a stored 0 makes a single successful forge count as the full
        // share.
        return Math.max(1, GradeMasteryFullAtForges);
    }
    public float getGradeRandomJitter() {
        // No upper bound; only negatives are cut to 0.
        return Math.max(0.0f, GradeRandomJitter);
    }
    /** The thresholds are fractions returned unclamped; the file decides the band order. */
    public float getGradeThresholdMid() {
        return GradeThresholdMid;
    }
    public float getGradeThresholdHigh() {
        return GradeThresholdHigh;
    }
    public float getGradeThresholdPerfect() {
        return GradeThresholdPerfect;
    }
}
