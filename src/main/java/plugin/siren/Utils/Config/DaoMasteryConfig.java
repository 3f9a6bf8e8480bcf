/*
 * Holds the weights of the Dao Mastery leaderboard score and the settings of its aura, mapped to
 * named keys through a BuilderCodec. Every key here decodes straight into its field, and the range
 * limits live in the TopN and pulse-interval getters. Raw file values therefore survive a
 * re-encode, while callers only ever see the limited ones. ifConfigUpdate restores the name,
 * version and both description texts after a load and reports whether it changed anything.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class DaoMasteryConfig {
    /**
     * No decoder goes through a setter, so out-of-range numbers such as a negative weight are
     * stored exactly as written and encoded back unchanged.
     */
    public static final BuilderCodec<DaoMasteryConfig> CODEC = BuilderCodec.builder(DaoMasteryConfig.class, DaoMasteryConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, i) -> o.ConfigName = i, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, i) -> o.ConfigVersion = i, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, i) -> o.Space = i, o -> " ").add()
            // Weights of the Dao Mastery leaderboard's composite score.
            .append(new KeyedCodec<>("Dao-Mastery-Heavenly-Weight", Codec.FLOAT), (o, i) -> o.DaoMasteryHeavenlyWeight = i, o -> o.DaoMasteryHeavenlyWeight).add()
            .append(new KeyedCodec<>("Dao-Mastery-Personal-Weight", Codec.FLOAT), (o, i) -> o.DaoMasteryPersonalWeight = i, o -> o.DaoMasteryPersonalWeight).add()
            .append(new KeyedCodec<>("Dao-Mastery-Manifest-Bonus", Codec.FLOAT), (o, i) -> o.DaoMasteryManifestBonus = i, o -> o.DaoMasteryManifestBonus).add()
            .append(new KeyedCodec<>("Description-Dao-Mastery", Codec.STRING), (o, i) -> o.DaoMasteryDesc = i, o -> o.DaoMasteryDesc).add()
            // Leaderboard aura settings.
            .append(new KeyedCodec<>("DaoMastery-Aura-Enabled", Codec.BOOLEAN), (o, i) -> o.DaoMasteryAuraEnabled = i, o -> o.DaoMasteryAuraEnabled).add()
            .append(new KeyedCodec<>("DaoMastery-Aura-Top-N", Codec.INTEGER), (o, i) -> o.DaoMasteryAuraTopN = i, o -> o.DaoMasteryAuraTopN).add()
            .append(new KeyedCodec<>("DaoMastery-Aura-Pulse-Interval-Seconds", Codec.FLOAT), (o, i) -> o.DaoMasteryAuraPulseIntervalSeconds = i, o -> o.DaoMasteryAuraPulseIntervalSeconds).add()
            .append(new KeyedCodec<>("Description-Dao-Mastery-Aura", Codec.STRING), (o, i) -> o.DaoMasteryAuraDesc = i, o -> o.DaoMasteryAuraDesc).add()
            .build();

    private String ConfigNameDefault = "Dao Mastery Leaderboard Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    /**
     * ifConfigUpdate raises a file version below 1 to 1; a higher one is kept.
     */
    private int ConfigVersion = 1;

    private float DaoMasteryHeavenlyWeight = 1.0f;
    private float DaoMasteryPersonalWeight = 1.0f;
    /**
     * Per the description below, a score adds heavenlyFraction times the heavenly weight, the sum
     * of normalized manifested Personal Dao values times the personal weight, and the manifested
     * count times this bonus. With the defaults, a fraction of 0.4 and two Daos at 0.5 and 0.3
     * give 0.4 + 0.8 + 0.2 = 1.4.
     */
    private float DaoMasteryManifestBonus = 0.1f;

    private String DaoMasteryDescDefault = "Tunes the Dao Mastery Leaderboard's composite score, a second server-wide ranking axis (see the Dao Mastery nav page and /cultivation top dao) alongside the realm leaderboard. A cultivator's score is heavenlyFraction (their 0..1 progress toward Heavenly-Dao-Max, see DaoComprehensionConfig) times Dao-Mastery-Heavenly-Weight, plus the sum across every currently MANIFESTED Personal Dao of that Way's comprehension normalized 0..1 against its own max, times Dao-Mastery-Personal-Weight, plus their manifested-Dao count times Dao-Mastery-Manifest-Bonus - a small flat reward for breadth on top of the depth the normalized sum already rewards.";
    private String DaoMasteryDesc = DaoMasteryDescDefault;

    private boolean DaoMasteryAuraEnabled = true;
    /**
     * Raw value; getDaoMasteryAuraTopN reports negatives as 0, so -3 in the file yields no aura
     * slots while still being written back as -3.
     */
    private int DaoMasteryAuraTopN = 10;
    /**
     * The description ties this interval to the particle asset's lifespan; the getter, not the
     * setter, enforces its range.
     */
    private float DaoMasteryAuraPulseIntervalSeconds = 4.0f;

    private String DaoMasteryAuraDescDefault = "DaoMastery-Aura-Enabled switches the Dao Mastery leaderboard flex aura off for the whole server; players who would rather only hide their own have Mastery-Aura-Enabled on the settings page instead. DaoMastery-Aura-Top-N is how many leaderboard slots currently carry the aura. DaoMastery-Aura-Pulse-Interval-Seconds is how often each qualifying player's aura is re-spawned at their position, and also how often the top-N list itself is re-sorted - it must be kept in step with the actual particle asset's own LifeSpan the same way CultivationConfig's Aura-Pulse-Interval-Seconds must match the realm aura assets, or the aura will visibly blink (too long) or over-stack instances (too short).";
    private String DaoMasteryAuraDesc = DaoMasteryAuraDescDefault;

    private String Space = " ";

    /**
     * Follows the same pattern as DaoInheritanceConfig.ifConfigUpdate, extended to two
     * descriptions. Each text that differs from its default in more than letter case is reset, and
     * the single boolean records whether any of the four checks fired.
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
        if (!this.DaoMasteryDesc.equalsIgnoreCase(this.DaoMasteryDescDefault)) {
            Update = true;
            this.DaoMasteryDesc = this.DaoMasteryDescDefault;
        }
        if (!this.DaoMasteryAuraDesc.equalsIgnoreCase(this.DaoMasteryAuraDescDefault)) {
            Update = true;
            this.DaoMasteryAuraDesc = this.DaoMasteryAuraDescDefault;
        }

        return Update;
    }

    public float getDaoMasteryHeavenlyWeight() { return this.DaoMasteryHeavenlyWeight; }
    /**
     * The weight setters store the value as given, including zero or negative, with no clamp on
     * write or read.
     */
    public void setDaoMasteryHeavenlyWeight(float value) { this.DaoMasteryHeavenlyWeight = value; }

    public float getDaoMasteryPersonalWeight() { return this.DaoMasteryPersonalWeight; }
    public void setDaoMasteryPersonalWeight(float value) { this.DaoMasteryPersonalWeight = value; }

    public float getDaoMasteryManifestBonus() { return this.DaoMasteryManifestBonus; }
    public void setDaoMasteryManifestBonus(float value) { this.DaoMasteryManifestBonus = value; }

    public boolean isDaoMasteryAuraEnabled() { return this.DaoMasteryAuraEnabled; }
    public void setDaoMasteryAuraEnabled(boolean value) { this.DaoMasteryAuraEnabled = value; }

    public int getDaoMasteryAuraTopN() { return Math.max(0, this.DaoMasteryAuraTopN); }
    public void setDaoMasteryAuraTopN(int value) { this.DaoMasteryAuraTopN = value; }

    // Clamped to 1..6 seconds on read.
    public float getDaoMasteryAuraPulseIntervalSeconds() {
        // For example, a stored 10 returns 6, a stored 0.5 returns 1, and 4 returns 4 unchanged.
        return Math.max(1.0f, Math.min(6.0f, this.DaoMasteryAuraPulseIntervalSeconds));
    }
    /**
     * Stores without clamping, so the range applies only through the getter.
     */
    public void setDaoMasteryAuraPulseIntervalSeconds(float value) { this.DaoMasteryAuraPulseIntervalSeconds = value; }
}
