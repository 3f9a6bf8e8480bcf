/*
 * Holds the tunable numbers for life-bound treasures and moves them to and from the config file
 * through CODEC, whose setters assign decoded values unchecked. Readers go through the getters,
 * which clamp each number to a floor or range when it is read, so an out-of-range file value never
 * reaches a caller while the field keeps what was written and is saved back as is. ifConfigUpdate,
 * run after loading, restores the name and the three description texts, raises an older version
 * and reports whether anything changed. The public setters also store values unclamped, the same
 * as the codec.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Codec-backed settings for life-bound treasures: how a held item binds to the cultivator who
 * fights with it, how it grows by level, what each level adds in attack and defence, its
 * awakening at the top level, and what happens when it changes hands.
 */
public class LifeBoundConfig {
    /**
     * Decoded values are assigned raw; bounds live in the getters.
     */
    public static final BuilderCodec<LifeBoundConfig> CODEC = BuilderCodec.builder(LifeBoundConfig.class, LifeBoundConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, i) -> o.ConfigName = i, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, i) -> o.ConfigVersion = i, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, i) -> o.Space = i, o -> " ").add()
            .append(new KeyedCodec<>("Life-Bound-Base-Xp-Requirement", Codec.FLOAT), (o, i) -> o.LifeBoundBaseXpRequirement = i, o -> o.LifeBoundBaseXpRequirement).add()
            .append(new KeyedCodec<>("Life-Bound-Xp-Growth-Rate", Codec.FLOAT), (o, i) -> o.LifeBoundXpGrowthRate = i, o -> o.LifeBoundXpGrowthRate).add()
            .append(new KeyedCodec<>("Life-Bound-Max-Level", Codec.INTEGER), (o, i) -> o.LifeBoundMaxLevel = i, o -> o.LifeBoundMaxLevel).add()
            .append(new KeyedCodec<>("Life-Bound-Weapon-Xp-Per-Damage-Dealt", Codec.FLOAT), (o, i) -> o.LifeBoundWeaponXpPerDamageDealt = i, o -> o.LifeBoundWeaponXpPerDamageDealt).add()
            .append(new KeyedCodec<>("Life-Bound-Armor-Xp-Per-Damage-Taken", Codec.FLOAT), (o, i) -> o.LifeBoundArmorXpPerDamageTaken = i, o -> o.LifeBoundArmorXpPerDamageTaken).add()
            .append(new KeyedCodec<>("Description-Life-Bound-Growth", Codec.STRING), (o, i) -> o.LifeBoundGrowthDesc = i, o -> o.LifeBoundGrowthDesc).add()
            .append(new KeyedCodec<>("Life-Bound-Weapon-Damage-Percent-Per-Level", Codec.FLOAT), (o, i) -> o.LifeBoundWeaponDamagePercentPerLevel = i, o -> o.LifeBoundWeaponDamagePercentPerLevel).add()
            .append(new KeyedCodec<>("Life-Bound-Weapon-Max-Damage-Percent", Codec.FLOAT), (o, i) -> o.LifeBoundWeaponMaxDamagePercent = i, o -> o.LifeBoundWeaponMaxDamagePercent).add()
            .append(new KeyedCodec<>("Life-Bound-Armor-Reduction-Percent-At-Max-Level", Codec.FLOAT), (o, i) -> o.LifeBoundArmorReductionPercentAtMaxLevel = i, o -> o.LifeBoundArmorReductionPercentAtMaxLevel).add()
            .append(new KeyedCodec<>("Life-Bound-Armor-Max-Damage-Reduction-Percent", Codec.FLOAT), (o, i) -> o.LifeBoundArmorMaxDamageReductionPercent = i, o -> o.LifeBoundArmorMaxDamageReductionPercent).add()
            .append(new KeyedCodec<>("Description-Life-Bound-Bonuses", Codec.STRING), (o, i) -> o.LifeBoundBonusesDesc = i, o -> o.LifeBoundBonusesDesc).add()
            .append(new KeyedCodec<>("Awakened-Bonus-Percent", Codec.FLOAT), (o, i) -> o.AwakenedBonusPercent = i, o -> o.AwakenedBonusPercent).add()
            .append(new KeyedCodec<>("Awakened-Proc-Chance", Codec.FLOAT), (o, i) -> o.AwakenedProcChance = i, o -> o.AwakenedProcChance).add()
            .append(new KeyedCodec<>("Life-Bound-Reset-On-Transfer", Codec.BOOLEAN), (o, i) -> o.LifeBoundResetOnTransfer = i, o -> o.LifeBoundResetOnTransfer).add()
            .append(new KeyedCodec<>("Description-Life-Bound-Awakening", Codec.STRING), (o, i) -> o.LifeBoundAwakeningDesc = i, o -> o.LifeBoundAwakeningDesc).add()
            .build();

    /**
     * The default must be declared above ConfigName: initializers run in textual order, and
     * referring to it before its declaration would be an illegal forward reference.
     */
    private String ConfigNameDefault = "Life-Bound Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Never serialized; only ifConfigUpdate compares against it, so raising it makes every file
     * saved with a lower ConfigVersion report as updated.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = 1;

    /**
     * The getter floors this at 1, so a 0 or negative value in the file reads as 1 experience.
     */
    private float LifeBoundBaseXpRequirement = 100.0f;
    /**
     * The getter floors this at 1, so the requirement never shrinks from one level to the next;
     * 0.8 reads as 1. By the growth description's rule the defaults give 100, then 135, then
     * 182.25.
     */
    private float LifeBoundXpGrowthRate = 1.35f;
    /**
     * Read as at least 1, so a 0 or negative level cap still leaves one level.
     */
    private int LifeBoundMaxLevel = 20;
    private float LifeBoundWeaponXpPerDamageDealt = 0.5f;
    private float LifeBoundArmorXpPerDamageTaken = 0.5f;
    /**
     * Any edit to this text in the file is overwritten by ifConfigUpdate unless it matches apart
     * from letter case.
     */
    private String LifeBoundGrowthDescDefault = "The item a cultivator holds while fighting becomes their LIFE-BOUND treasure the first time it strikes or shields a blow, and from then on grows with them. Every point of damage dealt with it earns Life-Bound-Weapon-Xp-Per-Damage-Dealt experience and every point of damage taken while holding it earns Life-Bound-Armor-Xp-Per-Damage-Taken (both raised by skill-tree nodes that boost life-bound growth). Level 1 needs Life-Bound-Base-Xp-Requirement experience to leave, every later level Life-Bound-Xp-Growth-Rate times more than the one before, up to Life-Bound-Max-Level. Every fifth level the treasure manifests a trait: Qi Resonance (more Qi while meditating with it in hand), Keen Edge (more damage), Iron Skin (less damage taken) or Blood Thirst (a share of the damage it deals comes back as health); a trait rolled twice grows stronger.";
    private String LifeBoundGrowthDesc = LifeBoundGrowthDescDefault;

    /**
     * With the defaults, the bonuses description's rule gives 19 × 1.5 = 28.5 % at level 20, so
     * the 30 % cap below is not reached at the default top level.
     */
    private float LifeBoundWeaponDamagePercentPerLevel = 1.5f;
    private float LifeBoundWeaponMaxDamagePercent = 30.0f;
    /**
     * Read clamped to 0..100.
     */
    private float LifeBoundArmorReductionPercentAtMaxLevel = 20.0f;
    /**
     * Read clamped to 0..90, so 95 in the file reads as 90 and, by the description's rule, no blow
     * is reduced by more than 90 %.
     */
    private float LifeBoundArmorMaxDamageReductionPercent = 25.0f;
    private String LifeBoundBonusesDescDefault = "In its owner's hand a life-bound treasure adds Life-Bound-Weapon-Damage-Percent-Per-Level % damage per level past the first, up to Life-Bound-Weapon-Max-Damage-Percent %, and takes off up to Life-Bound-Armor-Reduction-Percent-At-Max-Level % of every blow its owner suffers, in proportion to its level. Everything it reduces together (level and Iron Skin) is capped at Life-Bound-Armor-Max-Damage-Reduction-Percent %. In anyone else's hand it does nothing.";
    private String LifeBoundBonusesDesc = LifeBoundBonusesDescDefault;

    private float AwakenedBonusPercent = 25.0f;
    /**
     * A fraction, not a percent: the getter clamps it to 0..1, so 15 written to mean 15 % reads as
     * 1 and procs on every blow.
     */
    private float AwakenedProcChance = 0.15f;
    private boolean LifeBoundResetOnTransfer = true;
    private String LifeBoundAwakeningDescDefault = "At Life-Bound-Max-Level the treasure AWAKENS: each blow it strikes has Awakened-Proc-Chance (a fraction, 0.15 = 15 %) to hit Awakened-Bonus-Percent % harder, and each blow its owner takes has the same chance to be softened by that much. With Life-Bound-Reset-On-Transfer true, a treasure that ends up fighting in someone else's hand re-binds to them and starts over from level 1, traits and awakening lost; with it false, a treasure stays bound to its first owner for good and is inert for anyone else.";
    private String LifeBoundAwakeningDesc = LifeBoundAwakeningDescDefault;

    /**
     * Filled from the " " key on load, but the codec always writes a single space back instead of
     * this field.
     */
    private String Space = " ";

    /**
     * Restores the name and the descriptions to their defaults and raises an outdated version.
     * Returns true if anything changed.
     */
    public boolean ifConfigUpdate() {
        // Stays false only if the name, version and all three descriptions already match their
        // defaults.
        boolean Update = false;

        // The comparison ignores case, so a name that differs only in letter case is kept as
        // loaded and not reported.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            Update = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        // Only an older version is raised; a newer stored version is left alone and not reported.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            Update = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        // A null description counts as changed and is replaced; the null test comes first so
        // equalsIgnoreCase is never called on null.
        if (this.LifeBoundGrowthDesc == null || !this.LifeBoundGrowthDesc.equalsIgnoreCase(this.LifeBoundGrowthDescDefault)) {
            Update = true;
            this.LifeBoundGrowthDesc = this.LifeBoundGrowthDescDefault;
        }
        if (this.LifeBoundBonusesDesc == null || !this.LifeBoundBonusesDesc.equalsIgnoreCase(this.LifeBoundBonusesDescDefault)) {
            Update = true;
            this.LifeBoundBonusesDesc = this.LifeBoundBonusesDescDefault;
        }
        if (this.LifeBoundAwakeningDesc == null || !this.LifeBoundAwakeningDesc.equalsIgnoreCase(this.LifeBoundAwakeningDescDefault)) {
            Update = true;
            this.LifeBoundAwakeningDesc = this.LifeBoundAwakeningDescDefault;
        }

        // True means at least one field now differs from what was loaded.
        return Update;
    }

    /**
     * Clamping happens here at read time, not on store: the setter beside each getter keeps the
     * raw value, and the codec saves that raw value back to the file.
     */
    public float getLifeBoundBaseXpRequirement() { return Math.max(1f, this.LifeBoundBaseXpRequirement); }
    public void setLifeBoundBaseXpRequirement(float value) { this.LifeBoundBaseXpRequirement = value; }
    public float getLifeBoundXpGrowthRate() { return Math.max(1f, this.LifeBoundXpGrowthRate); }
    public void setLifeBoundXpGrowthRate(float value) { this.LifeBoundXpGrowthRate = value; }
    public int getLifeBoundMaxLevel() { return Math.max(1, this.LifeBoundMaxLevel); }
    public void setLifeBoundMaxLevel(int value) { this.LifeBoundMaxLevel = value; }
    /**
     * Negative experience rates read as 0, so a bad value stops growth rather than draining it.
     */
    public float getLifeBoundWeaponXpPerDamageDealt() { return Math.max(0f, this.LifeBoundWeaponXpPerDamageDealt); }
    public void setLifeBoundWeaponXpPerDamageDealt(float value) { this.LifeBoundWeaponXpPerDamageDealt = value; }
    public float getLifeBoundArmorXpPerDamageTaken() { return Math.max(0f, this.LifeBoundArmorXpPerDamageTaken); }
    public void setLifeBoundArmorXpPerDamageTaken(float value) { this.LifeBoundArmorXpPerDamageTaken = value; }
    /**
     * Floored at 0 only; there is no upper bound besides the separate maximum read next.
     */
    public float getLifeBoundWeaponDamagePercentPerLevel() { return Math.max(0f, this.LifeBoundWeaponDamagePercentPerLevel); }
    public void setLifeBoundWeaponDamagePercentPerLevel(float value) { this.LifeBoundWeaponDamagePercentPerLevel = value; }
    public float getLifeBoundWeaponMaxDamagePercent() { return Math.max(0f, this.LifeBoundWeaponMaxDamagePercent); }
    public void setLifeBoundWeaponMaxDamagePercent(float value) { this.LifeBoundWeaponMaxDamagePercent = value; }
    /**
     * Clamped independently of the 90 % total cap below, so a value between 90 and 100 passes here
     * and is limited only by that cap.
     */
    public float getLifeBoundArmorReductionPercentAtMaxLevel() { return Math.max(0f, Math.min(100f, this.LifeBoundArmorReductionPercentAtMaxLevel)); }
    public void setLifeBoundArmorReductionPercentAtMaxLevel(float value) { this.LifeBoundArmorReductionPercentAtMaxLevel = value; }
    public float getLifeBoundArmorMaxDamageReductionPercent() { return Math.max(0f, Math.min(90f, this.LifeBoundArmorMaxDamageReductionPercent)); }
    public void setLifeBoundArmorMaxDamageReductionPercent(float value) { this.LifeBoundArmorMaxDamageReductionPercent = value; }
    /**
     * Floored at 0 with no upper bound, so a large value makes an awakened proc hit
     * correspondingly harder.
     */
    public float getAwakenedBonusPercent() { return Math.max(0f, this.AwakenedBonusPercent); }
    public void setAwakenedBonusPercent(float value) { this.AwakenedBonusPercent = value; }
    public float getAwakenedProcChance() { return Math.max(0f, Math.min(1f, this.AwakenedProcChance)); }
    public void setAwakenedProcChance(float value) { this.AwakenedProcChance = value; }
    /**
     * A boolean has no range, so this getter alone returns its field unchanged.
     */
    public boolean isLifeBoundResetOnTransfer() { return this.LifeBoundResetOnTransfer; }
    public void setLifeBoundResetOnTransfer(boolean value) { this.LifeBoundResetOnTransfer = value; }
}
