/*
 * Holds the weapon spirit tuning values that a keyed codec reads from and writes to a config
 * document. Field initializers supply every starting value, and CODEC's setter lambdas overwrite
 * them as keys are decoded. CODEC reads and writes the raw fields directly. The public getters
 * clamp most numbers into a floor or a range at read time, and the public setters store values
 * unchanged. ifConfigUpdate resets the header name, raises the version and restores the built-in
 * description, then reports whether any of the three changed.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class WeaponSpiritConfig {
    /**
     * Each append binds a document key to a lambda that writes the field and a lambda that reads
     * it. Both lambdas touch fields directly, so an out-of-range value such as a negative cooldown
     * is written back as-is, and only the public getters clamp it. The " " entry stores whatever
     * it decodes into Space but always encodes a single space, so re-encoding writes the same
     * blank entry no matter what the file held.
     */
    public static final BuilderCodec<WeaponSpiritConfig> CODEC = BuilderCodec.builder(WeaponSpiritConfig.class, WeaponSpiritConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("WeaponSpirit-Enabled", Codec.BOOLEAN), (config, value) -> config.WeaponSpiritEnabled = value, config -> config.WeaponSpiritEnabled).add()
            .append(new KeyedCodec<>("WeaponSpirit-Voice-Enabled", Codec.BOOLEAN), (config, value) -> config.WeaponSpiritVoiceEnabled = value, config -> config.WeaponSpiritVoiceEnabled).add()
            .append(new KeyedCodec<>("WeaponSpirit-Awaken-Required-Refinement-Tier", Codec.INTEGER), (config, value) -> config.WeaponSpiritAwakenRequiredRefinementTier = value, config -> config.WeaponSpiritAwakenRequiredRefinementTier).add()
            .append(new KeyedCodec<>("WeaponSpirit-Awaken-Required-Kills", Codec.INTEGER), (config, value) -> config.WeaponSpiritAwakenRequiredKills = value, config -> config.WeaponSpiritAwakenRequiredKills).add()
            .append(new KeyedCodec<>("WeaponSpirit-Max-Level", Codec.INTEGER), (config, value) -> config.WeaponSpiritMaxLevel = value, config -> config.WeaponSpiritMaxLevel).add()
            .append(new KeyedCodec<>("WeaponSpirit-Base-Xp-Requirement", Codec.FLOAT), (config, value) -> config.WeaponSpiritBaseXpRequirement = value, config -> config.WeaponSpiritBaseXpRequirement).add()
            .append(new KeyedCodec<>("WeaponSpirit-Xp-Growth-Rate", Codec.FLOAT), (config, value) -> config.WeaponSpiritXpGrowthRate = value, config -> config.WeaponSpiritXpGrowthRate).add()
            .append(new KeyedCodec<>("WeaponSpirit-Nurture-Qi-To-Xp-Rate", Codec.FLOAT), (config, value) -> config.WeaponSpiritNurtureQiToXpRate = value, config -> config.WeaponSpiritNurtureQiToXpRate).add()
            .append(new KeyedCodec<>("WeaponSpirit-Nurture-Max-Qi-Per-Use", Codec.FLOAT), (config, value) -> config.WeaponSpiritNurtureMaxQiPerUse = value, config -> config.WeaponSpiritNurtureMaxQiPerUse).add()
            .append(new KeyedCodec<>("WeaponSpirit-Nurture-Cooldown-Seconds", Codec.FLOAT), (config, value) -> config.WeaponSpiritNurtureCooldownSeconds = value, config -> config.WeaponSpiritNurtureCooldownSeconds).add()
            .append(new KeyedCodec<>("WeaponSpirit-Bonded-Technique-Id", Codec.STRING), (config, value) -> config.WeaponSpiritBondedTechniqueId = value, config -> config.WeaponSpiritBondedTechniqueId).add()
            .append(new KeyedCodec<>("WeaponSpirit-Name-Cooldown-Seconds", Codec.FLOAT), (config, value) -> config.WeaponSpiritNameCooldownSeconds = value, config -> config.WeaponSpiritNameCooldownSeconds).add()
            .append(new KeyedCodec<>("WeaponSpirit-NearDeath-Health-Percent", Codec.FLOAT), (config, value) -> config.WeaponSpiritNearDeathHealthPercent = value, config -> config.WeaponSpiritNearDeathHealthPercent).add()
            .append(new KeyedCodec<>("WeaponSpirit-NearDeath-Announce-Cooldown-Seconds", Codec.FLOAT), (config, value) -> config.WeaponSpiritNearDeathAnnounceCooldownSeconds = value, config -> config.WeaponSpiritNearDeathAnnounceCooldownSeconds).add()
            .append(new KeyedCodec<>("Description-WeaponSpirit", Codec.STRING), (config, value) -> config.WeaponSpiritDesc = value, config -> config.WeaponSpiritDesc).add()
            // Bonded / devotion fields.
            .append(new KeyedCodec<>("WeaponSpirit-Devotion-Write-Min-Interval-Ms", Codec.LONG), (config, value) -> config.WeaponSpiritDevotionWriteMinIntervalMs = value, config -> config.WeaponSpiritDevotionWriteMinIntervalMs).add()
            .append(new KeyedCodec<>("WeaponSpirit-Devotion-Decay-Grace-Hours", Codec.FLOAT), (config, value) -> config.WeaponSpiritDevotionDecayGraceHours = value, config -> config.WeaponSpiritDevotionDecayGraceHours).add()
            .append(new KeyedCodec<>("WeaponSpirit-Devotion-Decay-Rate-Per-Day", Codec.FLOAT), (config, value) -> config.WeaponSpiritDevotionDecayRatePerDay = value, config -> config.WeaponSpiritDevotionDecayRatePerDay).add()
            .append(new KeyedCodec<>("WeaponSpirit-Devotion-Per-Breakthrough", Codec.FLOAT), (config, value) -> config.WeaponSpiritDevotionPerBreakthrough = value, config -> config.WeaponSpiritDevotionPerBreakthrough).add()
            .append(new KeyedCodec<>("WeaponSpirit-Devotion-Per-Duel-Win", Codec.FLOAT), (config, value) -> config.WeaponSpiritDevotionPerDuelWin = value, config -> config.WeaponSpiritDevotionPerDuelWin).add()
            .append(new KeyedCodec<>("WeaponSpirit-Devotion-Duel-Cooldown-Minutes", Codec.FLOAT), (config, value) -> config.WeaponSpiritDevotionDuelCooldownMinutes = value, config -> config.WeaponSpiritDevotionDuelCooldownMinutes).add()
            .append(new KeyedCodec<>("WeaponSpirit-Devotion-Per-Boss-Kill", Codec.FLOAT), (config, value) -> config.WeaponSpiritDevotionPerBossKill = value, config -> config.WeaponSpiritDevotionPerBossKill).add()
            // Additional bonded / devotion fields.
            .append(new KeyedCodec<>("WeaponSpirit-Devotion-NearDeath-Cooldown-Minutes", Codec.FLOAT), (config, value) -> config.WeaponSpiritDevotionNearDeathCooldownMinutes = value, config -> config.WeaponSpiritDevotionNearDeathCooldownMinutes).add()
            .append(new KeyedCodec<>("WeaponSpirit-Devotion-Duel-Min-Stake", Codec.INTEGER), (config, value) -> config.WeaponSpiritDevotionDuelMinStake = value, config -> config.WeaponSpiritDevotionDuelMinStake).add()
            .append(new KeyedCodec<>("WeaponSpirit-Devotion-Max", Codec.FLOAT), (config, value) -> config.WeaponSpiritDevotionMax = value, config -> config.WeaponSpiritDevotionMax).add()
            // Perk levels L2-L4 magnitudes.
            .append(new KeyedCodec<>("WeaponSpirit-Perk-L2-Damage-Bonus-Percent", Codec.FLOAT), (config, value) -> config.WeaponSpiritPerkL2DamageBonusPercent = value, config -> config.WeaponSpiritPerkL2DamageBonusPercent).add()
            .append(new KeyedCodec<>("WeaponSpirit-Perk-L3-Damage-Reduction-Percent", Codec.FLOAT), (config, value) -> config.WeaponSpiritPerkL3DamageReductionPercent = value, config -> config.WeaponSpiritPerkL3DamageReductionPercent).add()
            .append(new KeyedCodec<>("WeaponSpirit-Perk-L4-Charge-Time-Reduction-Percent", Codec.FLOAT), (config, value) -> config.WeaponSpiritPerkL4ChargeTimeReductionPercent = value, config -> config.WeaponSpiritPerkL4ChargeTimeReductionPercent).add()
            .build();
    /**
     * ifConfigUpdate restores ConfigName to this value whenever the two differ by more than letter
     * case.
     */
    private String ConfigNameDefault = "Weapon Spirit Config";
    /**
     * Java runs instance initializers in textual order, so this line must stay below
     * ConfigNameDefault; above it, the this-qualified read would see null.
     */
    private String ConfigName = this.ConfigNameDefault;
    /**
     * ifConfigUpdate compares against the literal 2 rather than this field, so a version bump has
     * to change that literal as well as these two values.
     */
    private final int ConfigVersionDefault = 2;
    private int ConfigVersion = 2;

    private boolean WeaponSpiritEnabled = true;
    private boolean WeaponSpiritVoiceEnabled = true;
    /**
     * Getter and setter pass this value through unclamped; the description text pairs it with the
     * kill count below as the two awakening bars.
     */
    private int WeaponSpiritAwakenRequiredRefinementTier = 5;
    /**
     * Also passed through raw with no floor, so zero or a negative count is returned exactly as
     * configured.
     */
    private int WeaponSpiritAwakenRequiredKills = 30;
    /**
     * Returned unclamped, so a zero or negative level reaches callers unchanged.
     */
    private int WeaponSpiritMaxLevel = 5;
    /**
     * The description text puts this at level 1 and multiplies by the growth rate per later level:
     * with 300 and 1.6 that gives 300, 480, 768 and 1228.8.
     */
    private float WeaponSpiritBaseXpRequirement = 300.0f;
    /**
     * Read through a getter that clamps into 1.0..2.0, so each level costs at least as much as the
     * one before and at most double.
     */
    private float WeaponSpiritXpGrowthRate = 1.6f;
    /**
     * Per the description text, a full 400-Qi nurture at 0.5 yields 200 spirit Xp.
     */
    private float WeaponSpiritNurtureQiToXpRate = 0.5f;
    private float WeaponSpiritNurtureMaxQiPerUse = 400.0f;
    private float WeaponSpiritNurtureCooldownSeconds = 60.0f;
    /**
     * Getter and setter both turn null into an empty string, so callers never receive null from
     * this setting.
     */
    private String WeaponSpiritBondedTechniqueId = "";
    private float WeaponSpiritNameCooldownSeconds = 60.0f;
    /**
     * A percentage; its getter clamps into 0..100.
     */
    private float WeaponSpiritNearDeathHealthPercent = 20.0f;
    /**
     * Its getter enforces a one-second floor, unlike most cooldowns here, which floor at zero.
     */
    private float WeaponSpiritNearDeathAnnounceCooldownSeconds = 45.0f;
    // Bonded / devotion settings.
    private long WeaponSpiritDevotionWriteMinIntervalMs = 500L;
    private float WeaponSpiritDevotionDecayGraceHours = 48.0f;
    private float WeaponSpiritDevotionDecayRatePerDay = 5.0f;
    private float WeaponSpiritDevotionPerBreakthrough = 10.0f;
    private float WeaponSpiritDevotionPerDuelWin = 5.0f;
    private float WeaponSpiritDevotionDuelCooldownMinutes = 30.0f;
    private float WeaponSpiritDevotionPerBossKill = 8.0f;
    // Additional bonded / devotion settings.
    private float WeaponSpiritDevotionMax = 100.0f;
    private float WeaponSpiritDevotionNearDeathCooldownMinutes = 15.0f;
    /**
     * Integer stake; its getter floors at 0.
     */
    private int WeaponSpiritDevotionDuelMinStake = 10;
    // Perk levels L2-L4 magnitudes, in percent.
    private float WeaponSpiritPerkL2DamageBonusPercent = 2.0f;
    private float WeaponSpiritPerkL3DamageReductionPercent = 2.0f;
    private float WeaponSpiritPerkL4ChargeTimeReductionPercent = 5.0f;
    /**
     * ifConfigUpdate writes this text back over any stored description that differs other than by
     * letter case, so an edited description reverts whenever it runs.
     */
    private String WeaponSpiritDescDefault = "Weapon Spirits (器灵): a Life-Bound Treasure wakes a spirit once it has both reached WeaponSpirit-Awaken-Required-Refinement-Tier in refinement (see RefinementConfig) and landed WeaponSpirit-Awaken-Required-Kills kills while held by its bound owner. Kill-counting toward the second bar only begins once the first is already met - a weapon below the required tier carries no Weapon Spirit data whatsoever, however many kills it lands. Once awake, /cultivation spirit nurture <qi> feeds banked Qi to the spirit, converting it to spirit Xp at WeaponSpirit-Nurture-Qi-To-Xp-Rate, up to WeaponSpirit-Nurture-Max-Qi-Per-Use per use and no more often than every WeaponSpirit-Nurture-Cooldown-Seconds. The ladder runs 1..WeaponSpirit-Max-Level (WeaponSpirit-Base-Xp-Requirement at level 1, x WeaponSpirit-Xp-Growth-Rate per level after) and is entirely separate from the cultivation realm ladder and the alchemy mastery ladder. Reaching WeaponSpirit-Max-Level resolves WeaponSpirit-Bonded-Technique-Id (if any) as the one art the spirit lends its owner from then on. WeaponSpirit-Voice-Enabled mutes the spirit's flavor lines without touching any of the above; WeaponSpirit-Enabled turns the whole feature off for any weapon that has not already awakened.";
    private String WeaponSpiritDesc = this.WeaponSpiritDescDefault;

    /**
     * Receives the decoded blank-key value; encoding ignores it and always writes a single space.
     */
    private String Space = " ";

    /**
     * Normalizes the three header fields and returns true if any was rewritten. ConfigName and
     * WeaponSpiritDesc must be non-null when this runs, since both are dereferenced.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        // The case-insensitive comparison means a name differing only in capitalization is kept
        // and does not count as an update.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        // Only raises the version: a stored 1 becomes 2 and reports an update, while a stored 3 is
        // left alone and reports none.
        if (2 > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = 2;
        }
        // Same case-insensitive rule as the name: an edit that only changes capitalization
        // survives.
        if (!this.WeaponSpiritDesc.equalsIgnoreCase(this.WeaponSpiritDescDefault)) {
            configUpdated = true;
            this.WeaponSpiritDesc = this.WeaponSpiritDescDefault;
        }
        // True if at least one of the three checks rewrote its field.
        return configUpdated;
    }

    /**
     * The two flags, the awakening thresholds and the max level pass through with no clamping,
     * unlike the numeric getters below.
     */
    public boolean isWeaponSpiritEnabled() { return this.WeaponSpiritEnabled; }

    public void setWeaponSpiritEnabled(boolean value) { this.WeaponSpiritEnabled = value; }

    public boolean isWeaponSpiritVoiceEnabled() { return this.WeaponSpiritVoiceEnabled; }

    public void setWeaponSpiritVoiceEnabled(boolean value) { this.WeaponSpiritVoiceEnabled = value; }

    public int getWeaponSpiritAwakenRequiredRefinementTier() { return this.WeaponSpiritAwakenRequiredRefinementTier; }

    public void setWeaponSpiritAwakenRequiredRefinementTier(int value) { this.WeaponSpiritAwakenRequiredRefinementTier = value; }

    public int getWeaponSpiritAwakenRequiredKills() { return this.WeaponSpiritAwakenRequiredKills; }

    public void setWeaponSpiritAwakenRequiredKills(int value) { this.WeaponSpiritAwakenRequiredKills = value; }

    /**
     * No range check here; callers get whatever the document held.
     */
    public int getWeaponSpiritMaxLevel() { return this.WeaponSpiritMaxLevel; }

    public void setWeaponSpiritMaxLevel(int value) { this.WeaponSpiritMaxLevel = value; }

    /**
     * Floors at zero: a configured -50 reads as 0, while the field keeps -50 for encoding.
     */
    public float getWeaponSpiritBaseXpRequirement() { return Math.max(0.0f, this.WeaponSpiritBaseXpRequirement); }

    /**
     * Setters store raw values; every clamp applies only when the matching getter reads.
     */
    public void setWeaponSpiritBaseXpRequirement(float value) { this.WeaponSpiritBaseXpRequirement = value; }

    /**
     * Clamped into 1.0..2.0: 0.5 reads as 1.0, 1.6 as 1.6 and 3.0 as 2.0.
     */
    public float getWeaponSpiritXpGrowthRate() { return Math.max(1.0f, Math.min(2.0f, this.WeaponSpiritXpGrowthRate)); }

    public void setWeaponSpiritXpGrowthRate(float value) { this.WeaponSpiritXpGrowthRate = value; }

    /**
     * Floors at zero, so a negative rate reads as 0 instead of being returned negative.
     */
    public float getWeaponSpiritNurtureQiToXpRate() { return Math.max(0.0f, this.WeaponSpiritNurtureQiToXpRate); }

    public void setWeaponSpiritNurtureQiToXpRate(float value) { this.WeaponSpiritNurtureQiToXpRate = value; }

    /**
     * Floors at zero; a negative per-use cap reads as 0.
     */
    public float getWeaponSpiritNurtureMaxQiPerUse() { return Math.max(0.0f, this.WeaponSpiritNurtureMaxQiPerUse); }

    public void setWeaponSpiritNurtureMaxQiPerUse(float value) { this.WeaponSpiritNurtureMaxQiPerUse = value; }

    /**
     * A negative cooldown reads as zero seconds.
     */
    public float getWeaponSpiritNurtureCooldownSeconds() { return Math.max(0.0f, this.WeaponSpiritNurtureCooldownSeconds); }

    public void setWeaponSpiritNurtureCooldownSeconds(float value) { this.WeaponSpiritNurtureCooldownSeconds = value; }

    /**
     * Maps a stored null to an empty string, for example after direct field changes that bypass
     * the setter.
     */
    public String getWeaponSpiritBondedTechniqueId() { return this.WeaponSpiritBondedTechniqueId == null ? "" : this.WeaponSpiritBondedTechniqueId; }

    /**
     * Replaces null with an empty string so the stored field is never null after this call.
     */
    public void setWeaponSpiritBondedTechniqueId(String value) { this.WeaponSpiritBondedTechniqueId = value == null ? "" : value; }

    /**
     * Floors at zero seconds.
     */
    public float getWeaponSpiritNameCooldownSeconds() { return Math.max(0.0f, this.WeaponSpiritNameCooldownSeconds); }

    public void setWeaponSpiritNameCooldownSeconds(float value) { this.WeaponSpiritNameCooldownSeconds = value; }

    /**
     * Clamped on both sides: 150 reads as 100 and -5 reads as 0.
     */
    public float getWeaponSpiritNearDeathHealthPercent() { return Math.max(0.0f, Math.min(100.0f, this.WeaponSpiritNearDeathHealthPercent)); }

    public void setWeaponSpiritNearDeathHealthPercent(float value) { this.WeaponSpiritNearDeathHealthPercent = value; }

    /**
     * One-second floor: a configured 0 or 0.5 reads as 1.0.
     */
    public float getWeaponSpiritNearDeathAnnounceCooldownSeconds() { return Math.max(1.0f, this.WeaponSpiritNearDeathAnnounceCooldownSeconds); }

    public void setWeaponSpiritNearDeathAnnounceCooldownSeconds(float value) { this.WeaponSpiritNearDeathAnnounceCooldownSeconds = value; }

    // Additional bonded / devotion clamps.
    public float getWeaponSpiritDevotionNearDeathCooldownMinutes() { return Math.max(0.0f, this.WeaponSpiritDevotionNearDeathCooldownMinutes); }

    public void setWeaponSpiritDevotionNearDeathCooldownMinutes(float value) { this.WeaponSpiritDevotionNearDeathCooldownMinutes = value; }

    /**
     * Integer floor: a stake of -3 reads as 0.
     */
    public int getWeaponSpiritDevotionDuelMinStake() { return Math.max(0, this.WeaponSpiritDevotionDuelMinStake); }

    public void setWeaponSpiritDevotionDuelMinStake(int value) { this.WeaponSpiritDevotionDuelMinStake = value; }

    // Bonded / devotion clamps. Each getter clamps against a lower floor so an
    // out-of-range admin edit still yields a sane value rather than a thrown exception.
    public long getWeaponSpiritDevotionWriteMinIntervalMs() { return Math.max(0L, this.WeaponSpiritDevotionWriteMinIntervalMs); }

    public void setWeaponSpiritDevotionWriteMinIntervalMs(long value) { this.WeaponSpiritDevotionWriteMinIntervalMs = value; }

    /**
     * A negative grace period reads as zero hours.
     */
    public float getWeaponSpiritDevotionDecayGraceHours() { return Math.max(0.0f, this.WeaponSpiritDevotionDecayGraceHours); }

    public void setWeaponSpiritDevotionDecayGraceHours(float value) { this.WeaponSpiritDevotionDecayGraceHours = value; }

    /**
     * Floors at zero, so a negative daily rate reads as 0.
     */
    public float getWeaponSpiritDevotionDecayRatePerDay() { return Math.max(0.0f, this.WeaponSpiritDevotionDecayRatePerDay); }

    public void setWeaponSpiritDevotionDecayRatePerDay(float value) { this.WeaponSpiritDevotionDecayRatePerDay = value; }

    /**
     * Each per-event amount here floors at zero, so a negative value reads as 0.
     */
    public float getWeaponSpiritDevotionPerBreakthrough() { return Math.max(0.0f, this.WeaponSpiritDevotionPerBreakthrough); }

    public void setWeaponSpiritDevotionPerBreakthrough(float value) { this.WeaponSpiritDevotionPerBreakthrough = value; }

    public float getWeaponSpiritDevotionPerDuelWin() { return Math.max(0.0f, this.WeaponSpiritDevotionPerDuelWin); }

    public void setWeaponSpiritDevotionPerDuelWin(float value) { this.WeaponSpiritDevotionPerDuelWin = value; }

    /**
     * Floors at zero minutes.
     */
    public float getWeaponSpiritDevotionDuelCooldownMinutes() { return Math.max(0.0f, this.WeaponSpiritDevotionDuelCooldownMinutes); }

    public void setWeaponSpiritDevotionDuelCooldownMinutes(float value) { this.WeaponSpiritDevotionDuelCooldownMinutes = value; }

    public float getWeaponSpiritDevotionPerBossKill() { return Math.max(0.0f, this.WeaponSpiritDevotionPerBossKill); }

    public void setWeaponSpiritDevotionPerBossKill(float value) { this.WeaponSpiritDevotionPerBossKill = value; }

    /**
     * Floors at 1.0 rather than zero: 0 or -10 reads as 1.0, while 100 passes through.
     */
    public float getWeaponSpiritDevotionMax() { return Math.max(1.0f, this.WeaponSpiritDevotionMax); }

    public void setWeaponSpiritDevotionMax(float value) { this.WeaponSpiritDevotionMax = value; }

    // Perk levels L2-L4 magnitudes. Reads are clamped so an out-of-range admin edit
    // falls back to a sane range.
    public float getWeaponSpiritPerkL2DamageBonusPercent() { return Math.max(0.0f, this.WeaponSpiritPerkL2DamageBonusPercent); }

    public void setWeaponSpiritPerkL2DamageBonusPercent(float value) { this.WeaponSpiritPerkL2DamageBonusPercent = value; }

    /**
     * Clamped into 0..100: 120 reads as 100 and -2 reads as 0.
     */
    public float getWeaponSpiritPerkL3DamageReductionPercent() { return Math.max(0.0f, Math.min(100.0f, this.WeaponSpiritPerkL3DamageReductionPercent)); }

    public void setWeaponSpiritPerkL3DamageReductionPercent(float value) { this.WeaponSpiritPerkL3DamageReductionPercent = value; }

    /**
     * Same 0..100 clamp as L3: a configured 5 passes through, and 250 reads as 100.
     */
    public float getWeaponSpiritPerkL4ChargeTimeReductionPercent() { return Math.max(0.0f, Math.min(100.0f, this.WeaponSpiritPerkL4ChargeTimeReductionPercent)); }

    public void setWeaponSpiritPerkL4ChargeTimeReductionPercent(float value) { this.WeaponSpiritPerkL4ChargeTimeReductionPercent = value; }
}
