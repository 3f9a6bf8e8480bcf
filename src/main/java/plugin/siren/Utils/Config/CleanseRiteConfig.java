/*
 * Holds the tunable settings for the Marrow-Cleansing rite together with read-only explanatory
 * text, and maps every field to a named key through a single BuilderCodec. Decoding starts from a
 * CleanseRiteConfig::new instance whose field initializers supply the starting values, then the
 * codec's setter lambdas overwrite fields with the keys it reads; encoding reads them back through
 * the getter lambdas. After loading, ifConfigUpdate restores the name, the description texts and
 * any older version number to this class's defaults and reports whether anything changed, so a
 * caller can decide to re-encode and save. Gameplay code reads and adjusts the numeric and switch
 * settings through the plain accessors at the end.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class CleanseRiteConfig {
    /**
     * Each append pairs a key with a codec for its value type, a setter lambda used when decoding
     * and a getter lambda used when encoding; add() finishes that entry and build() finishes the
     * codec once every entry is listed. A new setting needs a field, an entry here and, if other
     * code must reach it, an accessor pair. Renaming a key here means existing files that still
     * carry the old key text no longer match it.
     */
    public static final BuilderCodec<CleanseRiteConfig> CODEC = BuilderCodec.builder(CleanseRiteConfig.class, CleanseRiteConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Cleanse-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.CleanseEnabled = value, config -> config.CleanseEnabled).add()
            .append(new KeyedCodec<>("Description-Cleanse-Trigger", Codec.STRING),
                    (config, value) -> config.CleanseTriggerDesc = value, config -> config.CleanseTriggerDesc).add()
            .append(new KeyedCodec<>("Cleanse-Min-Entry-Realm", Codec.INTEGER),
                    (config, value) -> config.CleanseMinEntryRealm = value, config -> config.CleanseMinEntryRealm).add()
            .append(new KeyedCodec<>("Cleanse-Cooldown-Seconds-After-Success", Codec.FLOAT),
                    (config, value) -> config.CleanseCooldownSecondsAfterSuccess = value, config -> config.CleanseCooldownSecondsAfterSuccess).add()
            .append(new KeyedCodec<>("Cleanse-Cooldown-Seconds-After-Failure", Codec.FLOAT),
                    (config, value) -> config.CleanseCooldownSecondsAfterFailure = value, config -> config.CleanseCooldownSecondsAfterFailure).add()
            .append(new KeyedCodec<>("Cleanse-Duration-Seconds", Codec.FLOAT),
                    (config, value) -> config.CleanseDurationSeconds = value, config -> config.CleanseDurationSeconds).add()
            .append(new KeyedCodec<>("Cleanse-Pulse-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> config.CleansePulseIntervalSeconds = value, config -> config.CleansePulseIntervalSeconds).add()
            .append(new KeyedCodec<>("Description-Cleanse-Entry", Codec.STRING),
                    (config, value) -> config.CleanseEntryDesc = value, config -> config.CleanseEntryDesc).add()
            .append(new KeyedCodec<>("Cleanse-Max-Composure", Codec.FLOAT),
                    (config, value) -> config.CleanseMaxComposure = value, config -> config.CleanseMaxComposure).add()
            .append(new KeyedCodec<>("Cleanse-Composure-Drain-Per-Pulse", Codec.FLOAT),
                    (config, value) -> config.CleanseComposureDrainPerPulse = value, config -> config.CleanseComposureDrainPerPulse).add()
            .append(new KeyedCodec<>("Cleanse-Burden-Drain-Per-Extra-Injury", Codec.FLOAT),
                    (config, value) -> config.CleanseBurdenDrainPerExtraInjury = value, config -> config.CleanseBurdenDrainPerExtraInjury).add()
            .append(new KeyedCodec<>("Cleanse-Debuff-Effect", Codec.STRING),
                    (config, value) -> config.CleanseDebuffEffect = value, config -> config.CleanseDebuffEffect).add()
            .append(new KeyedCodec<>("Cleanse-Debuff-Duration-Seconds", Codec.FLOAT),
                    (config, value) -> config.CleanseDebuffDurationSeconds = value, config -> config.CleanseDebuffDurationSeconds).add()
            .append(new KeyedCodec<>("Cleanse-Companion-Drain-Multiplier", Codec.FLOAT),
                    (config, value) -> config.CleanseCompanionDrainMultiplier = value, config -> config.CleanseCompanionDrainMultiplier).add()
            .append(new KeyedCodec<>("Cleanse-Companion-Radius", Codec.FLOAT),
                    (config, value) -> config.CleanseCompanionRadius = value, config -> config.CleanseCompanionRadius).add()
            .append(new KeyedCodec<>("Description-Cleanse-Companion", Codec.STRING),
                    (config, value) -> config.CleanseCompanionDesc = value, config -> config.CleanseCompanionDesc).add()
            .append(new KeyedCodec<>("Cleanse-Qi-Stake-Percent-Of-Next-Realm", Codec.FLOAT),
                    (config, value) -> config.CleanseQiStakePercentOfNextRealm = value, config -> config.CleanseQiStakePercentOfNextRealm).add()
            .append(new KeyedCodec<>("Cleanse-Qi-Stake-Flat-Fallback", Codec.FLOAT),
                    (config, value) -> config.CleanseQiStakeFlatFallback = value, config -> config.CleanseQiStakeFlatFallback).add()
            .append(new KeyedCodec<>("Description-Cleanse-Stake", Codec.STRING),
                    (config, value) -> config.CleanseStakeDesc = value, config -> config.CleanseStakeDesc).add()
            .append(new KeyedCodec<>("Cleanse-Resolve-Pending-On-Login", Codec.BOOLEAN),
                    (config, value) -> config.CleanseResolvePendingOnLogin = value, config -> config.CleanseResolvePendingOnLogin).add()
            .append(new KeyedCodec<>("Description-Cleanse-Outcome", Codec.STRING),
                    (config, value) -> config.CleanseOutcomeDesc = value, config -> config.CleanseOutcomeDesc).add()
            .build();

    /**
     * The Default fields hold the text ifConfigUpdate compares against; the working field starts
     * equal to it and may be replaced by a decoded value.
     */
    private String ConfigNameDefault = "Marrow-Cleansing Rite Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * Only this default is final. ifConfigUpdate raises ConfigVersion to it but never lowers it: a
     * stored 0 becomes 1 and flags an update, a stored 2 stays 2.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Master switch for the rite, decoded from Cleanse-Enabled and exposed through
     * isCleanseEnabled and setCleanseEnabled.
     */
    private boolean CleanseEnabled = true;

    /**
     * Descriptive text only: no accessor returns it, and ifConfigUpdate replaces any decoded text
     * that differs from this default, so edits to it in the file do not survive an update pass.
     */
    private String CleanseTriggerDescDefault = "/cultivation cleanse starts the Marrow-Cleansing Rite - this mod's only way to CURE a Meridian Injury outright rather than merely shaving time off one (the Meridian-Mending Pill) or waiting it out. It always targets the DEEPEST carried injury (MeridianRepairUtil.deepestCarried) - never a player choice - and refuses outright with 'nothing to cleanse' if the caller carries none at all, the one entry gate none of the Heart-Devil Trial/Dream Trial/Inner Demon Duel need.";
    private String CleanseTriggerDesc = CleanseTriggerDescDefault;
    /**
     * Numeric settings carry no separate Default field and are never touched by ifConfigUpdate, so
     * a value decoded from the file is kept as is. With the defaults, a success cooldown of 1800
     * seconds is 30 minutes, a failure cooldown of 600 seconds is 10 minutes, and 45 seconds split
     * into 5-second intervals gives 9 intervals.
     */
    private int CleanseMinEntryRealm = 1;
    private float CleanseCooldownSecondsAfterSuccess = 1800f;
    private float CleanseCooldownSecondsAfterFailure = 600f;
    private float CleanseDurationSeconds = 45f;
    private float CleansePulseIntervalSeconds = 5f;

    private String CleanseEntryDescDefault = "Cleanse-Min-Entry-Realm gates /cultivation cleanse the same way every other trial's own Min-Entry-Realm does. Cleanse-Cooldown-Seconds-After-Success/-After-Failure are deliberately separate dials (unlike the Heart-Devil/Dream/Inner-Demon trials' single cooldown): a cured injury earns a longer rest before the rite may be risked again, a deepened one a shorter one, so an unlucky cultivator is not locked out of a quick retry for as long as a successful one is. Cleanse-Duration-Seconds is how long composure must hold; Cleanse-Pulse-Interval-Seconds is how often the rite tests it during that time.";
    private String CleanseEntryDesc = CleanseEntryDescDefault;
    /**
     * No range checks are made on these values when decoded or set; for scale with the defaults, a
     * per-pulse drain of 12 times the companion multiplier of 0.65 is 7.8.
     */
    private float CleanseMaxComposure = 100f;
    private float CleanseComposureDrainPerPulse = 12f;
    private float CleanseBurdenDrainPerExtraInjury = 0.2f;
    /**
     * Held as a plain string name and passed out unchanged by getCleanseDebuffEffect; nothing in
     * this class checks that it names an existing effect.
     */
    private String CleanseDebuffEffect = "Slow";
    private float CleanseDebuffDurationSeconds = 3f;
    private float CleanseCompanionDrainMultiplier = 0.65f;
    private float CleanseCompanionRadius = 8f;

    private String CleanseCompanionDescDefault = "A bonded Partnered-Cultivation spouse or Master-Disciple companion sitting within Cleanse-Companion-Radius of the cultivator (on top of whatever Partner-Radius-Blocks/Bond-Radius-Blocks the pairing itself already required) multiplies every pulse's drain by Cleanse-Companion-Drain-Multiplier - steadying the rite the same way a companion already speeds Meridian Injury recovery while meditating together (Recovery-Rate-Meditating-With-Companion).";
    private String CleanseCompanionDesc = CleanseCompanionDescDefault;
    /**
     * Stored as 15 rather than 0.15; both the key name and the stake text treat it as a
     * percentage.
     */
    private float CleanseQiStakePercentOfNextRealm = 15f;
    private float CleanseQiStakeFlatFallback = 400f;

    private String CleanseStakeDescDefault = "Cleanse-Qi-Stake-Percent-Of-Next-Realm % of what the NEXT rank-up would cost (CultivationManager.getQiRequiredForNext) is staked the instant the rite begins, spent whether it succeeds or fails - this is the whole risk of paying to try. With a replacement ProgressionProvider installed (whose curve this mod cannot read as a realm-relative percentage) the stake falls back to a flat Cleanse-Qi-Stake-Flat-Fallback instead of demanding an unpayable infinity.";
    private String CleanseStakeDesc = CleanseStakeDescDefault;
    /**
     * Boolean switch decoded from Cleanse-Resolve-Pending-On-Login; like the other settings it is
     * left alone by ifConfigUpdate.
     */
    private boolean CleanseResolvePendingOnLogin = true;

    private String CleanseOutcomeDescDefault = "Holding composure for the full Cleanse-Duration-Seconds succeeds, curing the targeted injury outright (MeridianInjuryManager.cure) - the ONLY way in this mod to clear a Meridian Injury's magnitude and duration to zero on demand rather than merely waiting or shaving time off it. Breaking (composure hits zero) DEEPENS the same targeted injury instead (MeridianInjuryManager.inflict, reusing its own deepen-with-clamp band-ceiling logic - repeated failures cannot spiral the injury past its own configured maximum). Disconnecting mid-rite does not dodge this: with Cleanse-Resolve-Pending-On-Login on, a player who logs back in with a rite still armed has it resolved immediately as a failure.";
    private String CleanseOutcomeDesc = CleanseOutcomeDescDefault;

    /**
     * Receives whatever the blank-keyed entry decodes to; the codec never writes this field back
     * out.
     */
    private String Space = " ";

    /**
     * Returns true when at least one field was reset, so the caller knows the in-memory config now
     * differs from what was loaded. Comparisons ignore case, so a stored name or description
     * differing only in letter case counts as matching and is left unchanged. Each check calls
     * equalsIgnoreCase on the loaded value, so these string fields must be non-null when this
     * runs. Every check runs rather than stopping at the first difference, so one call restores
     * all of them at once.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // The test is default greater than stored, not inequality, so a file carrying a higher
        // version than this class knows is kept rather than downgraded.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!CleanseTriggerDesc.equalsIgnoreCase(CleanseTriggerDescDefault)) {
            configUpdated = true;
            CleanseTriggerDesc = CleanseTriggerDescDefault;
        }
        if (!CleanseEntryDesc.equalsIgnoreCase(CleanseEntryDescDefault)) {
            configUpdated = true;
            CleanseEntryDesc = CleanseEntryDescDefault;
        }
        if (!CleanseCompanionDesc.equalsIgnoreCase(CleanseCompanionDescDefault)) {
            configUpdated = true;
            CleanseCompanionDesc = CleanseCompanionDescDefault;
        }
        if (!CleanseStakeDesc.equalsIgnoreCase(CleanseStakeDescDefault)) {
            configUpdated = true;
            CleanseStakeDesc = CleanseStakeDescDefault;
        }
        if (!CleanseOutcomeDesc.equalsIgnoreCase(CleanseOutcomeDescDefault)) {
            configUpdated = true;
            CleanseOutcomeDesc = CleanseOutcomeDescDefault;
        }
        return configUpdated;
    }

    /**
     * Accessors cover only the tunable settings; the name, version, description texts and spacer
     * have none, so other code can change rite behaviour but not those. Setters store the value as
     * given with no clamping and only change this object; a change reaches a file only if the
     * config is encoded again through CODEC.
     */
    public boolean isCleanseEnabled() { return CleanseEnabled; }
    public void setCleanseEnabled(boolean value) { this.CleanseEnabled = value; }
    public int getCleanseMinEntryRealm() { return CleanseMinEntryRealm; }
    public void setCleanseMinEntryRealm(int value) { this.CleanseMinEntryRealm = value; }
    public float getCleanseCooldownSecondsAfterSuccess() { return CleanseCooldownSecondsAfterSuccess; }
    public void setCleanseCooldownSecondsAfterSuccess(float value) { this.CleanseCooldownSecondsAfterSuccess = value; }
    public float getCleanseCooldownSecondsAfterFailure() { return CleanseCooldownSecondsAfterFailure; }
    public void setCleanseCooldownSecondsAfterFailure(float value) { this.CleanseCooldownSecondsAfterFailure = value; }
    public float getCleanseDurationSeconds() { return CleanseDurationSeconds; }
    public void setCleanseDurationSeconds(float value) { this.CleanseDurationSeconds = value; }
    public float getCleansePulseIntervalSeconds() { return CleansePulseIntervalSeconds; }
    public void setCleansePulseIntervalSeconds(float value) { this.CleansePulseIntervalSeconds = value; }
    public float getCleanseMaxComposure() { return CleanseMaxComposure; }
    public void setCleanseMaxComposure(float value) { this.CleanseMaxComposure = value; }
    public float getCleanseComposureDrainPerPulse() { return CleanseComposureDrainPerPulse; }
    public void setCleanseComposureDrainPerPulse(float value) { this.CleanseComposureDrainPerPulse = value; }
    public float getCleanseBurdenDrainPerExtraInjury() { return CleanseBurdenDrainPerExtraInjury; }
    public void setCleanseBurdenDrainPerExtraInjury(float value) { this.CleanseBurdenDrainPerExtraInjury = value; }
    public String getCleanseDebuffEffect() { return CleanseDebuffEffect; }
    public void setCleanseDebuffEffect(String value) { this.CleanseDebuffEffect = value; }
    public float getCleanseDebuffDurationSeconds() { return CleanseDebuffDurationSeconds; }
    public void setCleanseDebuffDurationSeconds(float value) { this.CleanseDebuffDurationSeconds = value; }
    public float getCleanseCompanionDrainMultiplier() { return CleanseCompanionDrainMultiplier; }
    public void setCleanseCompanionDrainMultiplier(float value) { this.CleanseCompanionDrainMultiplier = value; }
    public float getCleanseCompanionRadius() { return CleanseCompanionRadius; }
    public void setCleanseCompanionRadius(float value) { this.CleanseCompanionRadius = value; }
    public float getCleanseQiStakePercentOfNextRealm() { return CleanseQiStakePercentOfNextRealm; }
    public void setCleanseQiStakePercentOfNextRealm(float value) { this.CleanseQiStakePercentOfNextRealm = value; }
    public float getCleanseQiStakeFlatFallback() { return CleanseQiStakeFlatFallback; }
    public void setCleanseQiStakeFlatFallback(float value) { this.CleanseQiStakeFlatFallback = value; }
    public boolean isCleanseResolvePendingOnLogin() { return CleanseResolvePendingOnLogin; }
    public void setCleanseResolvePendingOnLogin(boolean value) { this.CleanseResolvePendingOnLogin = value; }
}
