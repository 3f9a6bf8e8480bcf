/*
 * Holds the fist-arts tunables that CODEC fills straight from the config file, and hands them out
 * through read-only getters that raise each number to a minimum, so out-of-range file values are
 * tolerated rather than rejected. ifConfigUpdate is the step that puts the name and description
 * back to their built-in text and lifts an older version. The level, experience and damage values
 * are left as the file had them.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Codec-backed settings for the fist arts: what counts as bare-handed, the fist level ladder, and
 * the damage it adds to bare-handed blows and fist techniques.
 */
public class FistConfig {
    /**
     * Decoded values are assigned raw; bounds live in the getters.
     */
    public static final BuilderCodec<FistConfig> CODEC = BuilderCodec.builder(FistConfig.class, FistConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, i) -> o.ConfigName = i, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, i) -> o.ConfigVersion = i, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, i) -> o.Space = i, o -> " ").add()
            .append(new KeyedCodec<>("Fist-Arts-Enabled", Codec.BOOLEAN), (o, i) -> o.FistArtsEnabled = i, o -> o.FistArtsEnabled).add()
            .append(new KeyedCodec<>("Unarmed-Requires-Empty-Hand", Codec.BOOLEAN), (o, i) -> o.UnarmedRequiresEmptyHand = i, o -> o.UnarmedRequiresEmptyHand).add()
            .append(new KeyedCodec<>("Max-Level", Codec.INTEGER), (o, i) -> o.MaxLevel = i, o -> o.MaxLevel).add()
            .append(new KeyedCodec<>("Base-Xp-Requirement", Codec.FLOAT), (o, i) -> o.BaseXpRequirement = i, o -> o.BaseXpRequirement).add()
            .append(new KeyedCodec<>("Xp-Growth-Rate", Codec.FLOAT), (o, i) -> o.XpGrowthRate = i, o -> o.XpGrowthRate).add()
            .append(new KeyedCodec<>("Xp-Per-Damage-Dealt", Codec.FLOAT), (o, i) -> o.XpPerDamageDealt = i, o -> o.XpPerDamageDealt).add()
            .append(new KeyedCodec<>("Xp-Per-Block-Broken", Codec.FLOAT), (o, i) -> o.XpPerBlockBroken = i, o -> o.XpPerBlockBroken).add()
            .append(new KeyedCodec<>("Damage-Bonus-Percent-At-Max", Codec.FLOAT), (o, i) -> o.DamageBonusPercentAtMax = i, o -> o.DamageBonusPercentAtMax).add()
            .append(new KeyedCodec<>("Damage-Bonus-Percent-Per-Realm", Codec.FLOAT), (o, i) -> o.DamageBonusPercentPerRealm = i, o -> o.DamageBonusPercentPerRealm).add()
            .append(new KeyedCodec<>("Description-Fist-Arts", Codec.STRING), (o, i) -> o.FistArtsDesc = i, o -> o.FistArtsDesc).add()
            .build();

    /**
     * Kept if it matches ConfigNameDefault apart from letter case, so "fist config" in the file
     * survives; any other name is replaced by ifConfigUpdate.
     */
    private String ConfigNameDefault = "Fist Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    /**
     * Starts at the literal 1, not at ConfigVersionDefault. ifConfigUpdate raises any lower stored
     * version to the default and leaves a higher one alone.
     */
    private int ConfigVersion = 1;

    private boolean FistArtsEnabled = true;
    private boolean UnarmedRequiresEmptyHand = false;
    /**
     * Read through getMaxLevel, which turns 0 or a negative into 1.
     */
    private int MaxLevel = 10;
    private float BaseXpRequirement = 100.0f;
    /**
     * A stored rate below 1 reads as 1. With the defaults, the ladder the description lays out
     * asks 100 experience to leave level 1 and 100 × 1.5 = 150 to leave level 2.
     */
    private float XpGrowthRate = 1.5f;
    /**
     * Both gain rates read as 0 when negative, so a bad value stops fist experience rather than
     * removing it. At 0.2 per point, a 50-damage bare-handed blow is worth 10 experience.
     */
    private float XpPerDamageDealt = 0.2f;
    private float XpPerBlockBroken = 0.5f;
    /**
     * Percent values, not fractions: 50 means 50%. Both bonuses read as 0 when negative and have
     * no upper bound.
     */
    private float DamageBonusPercentAtMax = 50.0f;
    private float DamageBonusPercentPerRealm = 5.0f;
    /**
     * Whenever the stored text differs from this other than in letter case, ifConfigUpdate
     * overwrites it. Edits to this default therefore replace the description in existing files.
     */
    private String FistArtsDescDefault = "Fist-Arts-Enabled is the master toggle for the fist arts. A cultivator fights BARE-HANDED while holding no weapon; with Unarmed-Requires-Empty-Hand true, holding any item at all counts as armed. Bare-handed blows earn Xp-Per-Damage-Dealt fist experience per point of damage dealt and every block broken with a bare fist earns Xp-Per-Block-Broken. Level 1 needs Base-Xp-Requirement experience to leave and every later level Xp-Growth-Rate times more than the one before, up to Max-Level. Bare-handed blows and the fist techniques (Crashing Mountain Fist, Hundred Rending Fists, Heaven-Shaking Fist) deal more damage the higher the level climbs - up to Damage-Bonus-Percent-At-Max % at the top - plus Damage-Bonus-Percent-Per-Realm % for every realm past the first.";
    private String FistArtsDesc = FistArtsDescDefault;

    /**
     * Takes whatever is read under the " " key; CODEC always writes a single space back.
     */
    private String Space = " ";

    /**
     * Restores the name and the descriptions to their defaults and raises an outdated version.
     * Returns true if anything changed.
     */
    public boolean ifConfigUpdate() {
        boolean Update = false;

        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            Update = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            Update = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        // The null test runs first, so a null description is replaced instead of being
        // dereferenced.
        if (this.FistArtsDesc == null || !this.FistArtsDesc.equalsIgnoreCase(this.FistArtsDescDefault)) {
            Update = true;
            this.FistArtsDesc = this.FistArtsDescDefault;
        }

        return Update;
    }

    public boolean isFistArtsEnabled() { return this.FistArtsEnabled; }
    public boolean isUnarmedRequiresEmptyHand() { return this.UnarmedRequiresEmptyHand; }
    public int getMaxLevel() { return Math.max(1, this.MaxLevel); }
    public float getBaseXpRequirement() { return Math.max(1f, this.BaseXpRequirement); }
    public float getXpGrowthRate() { return Math.max(1f, this.XpGrowthRate); }
    public float getXpPerDamageDealt() { return Math.max(0f, this.XpPerDamageDealt); }
    public float getXpPerBlockBroken() { return Math.max(0f, this.XpPerBlockBroken); }
    public float getDamageBonusPercentAtMax() { return Math.max(0f, this.DamageBonusPercentAtMax); }
    public float getDamageBonusPercentPerRealm() { return Math.max(0f, this.DamageBonusPercentPerRealm); }
}
