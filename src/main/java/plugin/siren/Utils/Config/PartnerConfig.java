/*
 * Holds the tuning values for partnered cultivation, the solo streak bonus, the twin spirit
 * reservoir and the dao fusion rite, and maps them to and from hyphen-named keys through CODEC.
 * Decoding starts from a fresh PartnerConfig, so the field initializers are the starting values,
 * and each key is then written straight into its field. After loading, ifConfigUpdate forces the
 * name, the version and the four description texts back to their current defaults and reports
 * whether any of them moved. The caller can use that result to decide whether to write the file
 * back. Only the tuning fields have getters and setters, and every float setter clamps below at
 * zero; the name, version, descriptions and Space are reachable only through the codec.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class PartnerConfig {
    /**
     * Each append pairs a key with a setter lambda used when decoding and a getter lambda used
     * when encoding. The decode lambdas assign fields directly, so values read from a file bypass
     * the Math.max clamps in the public setters; a negative radius in the file stays negative. The
     * " " entry's getter returns the literal " " instead of reading Space, so encoding always
     * writes a single space for that key whatever Space holds.
     */
    public static final BuilderCodec<PartnerConfig> CODEC = BuilderCodec.builder(PartnerConfig.class, PartnerConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (conf, value) -> conf.ConfigName = value, conf -> conf.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (conf, value) -> conf.ConfigVersion = value, conf -> conf.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (conf, value) -> conf.Space = value, conf -> " ").add()
            .append(new KeyedCodec<>("Partnered-Cultivation-Enabled", Codec.BOOLEAN),
                    (conf, value) -> conf.PartneredCultivationEnabled = value,
                    conf -> conf.PartneredCultivationEnabled).add()
            .append(new KeyedCodec<>("Partner-Radius-Blocks", Codec.FLOAT),
                    (conf, value) -> conf.PartnerRadiusBlocks = value,
                    conf -> conf.PartnerRadiusBlocks).add()
            .append(new KeyedCodec<>("Partner-Qi-Multiplier", Codec.FLOAT),
                    (conf, value) -> conf.PartnerQiMultiplier = value,
                    conf -> conf.PartnerQiMultiplier).add()
            .append(new KeyedCodec<>("Partner-Unlock-Realm", Codec.STRING),
                    (conf, value) -> conf.PartnerUnlockRealm = value,
                    conf -> conf.PartnerUnlockRealm).add()
            .append(new KeyedCodec<>("Partner-Convergence-Enabled", Codec.BOOLEAN),
                    (conf, value) -> conf.PartnerConvergenceEnabled = value,
                    conf -> conf.PartnerConvergenceEnabled).add()
            .append(new KeyedCodec<>("Partner-Convergence-Shift-Per-Tick", Codec.FLOAT),
                    (conf, value) -> conf.PartnerConvergenceShiftPerTick = value,
                    conf -> conf.PartnerConvergenceShiftPerTick).add()
            .append(new KeyedCodec<>("Partner-Convergence-Deadzone-Percent", Codec.FLOAT),
                    (conf, value) -> conf.PartnerConvergenceDeadzonePercent = value,
                    conf -> conf.PartnerConvergenceDeadzonePercent).add()
            .append(new KeyedCodec<>("Description-Partner", Codec.STRING),
                    (conf, value) -> conf.PartnerDesc = value,
                    conf -> conf.PartnerDesc).add()
            .append(new KeyedCodec<>("Solo-Cultivation-Bonus-Enabled", Codec.BOOLEAN),
                    (conf, value) -> conf.SoloCultivationBonusEnabled = value,
                    conf -> conf.SoloCultivationBonusEnabled).add()
            .append(new KeyedCodec<>("Solo-Qi-Multiplier-Percent-Per-Streak-Day", Codec.FLOAT),
                    (conf, value) -> conf.SoloQiMultiplierPercentPerStreakDay = value,
                    conf -> conf.SoloQiMultiplierPercentPerStreakDay).add()
            .append(new KeyedCodec<>("Solo-Qi-Multiplier-Max-Percent", Codec.FLOAT),
                    (conf, value) -> conf.SoloQiMultiplierMaxPercent = value,
                    conf -> conf.SoloQiMultiplierMaxPercent).add()
            .append(new KeyedCodec<>("Solo-Alignment-Stabilization-Fraction", Codec.FLOAT),
                    (conf, value) -> conf.SoloAlignmentStabilizationFraction = value,
                    conf -> conf.SoloAlignmentStabilizationFraction).add()
            .append(new KeyedCodec<>("Description-Solo", Codec.STRING),
                    (conf, value) -> conf.SoloDesc = value,
                    conf -> conf.SoloDesc).add()
            .append(new KeyedCodec<>("Twin-Pact-Enabled", Codec.BOOLEAN),
                    (conf, value) -> conf.TwinPactEnabled = value,
                    conf -> conf.TwinPactEnabled).add()
            .append(new KeyedCodec<>("Twin-Pact-Reservoir-Base", Codec.FLOAT),
                    (conf, value) -> conf.TwinPactReservoirBase = value,
                    conf -> conf.TwinPactReservoirBase).add()
            .append(new KeyedCodec<>("Twin-Pact-Reservoir-Per-Beast-Level", Codec.FLOAT),
                    (conf, value) -> conf.TwinPactReservoirPerBeastLevel = value,
                    conf -> conf.TwinPactReservoirPerBeastLevel).add()
            .append(new KeyedCodec<>("Twin-Pact-Fill-Percent-Of-Qi-Drawn", Codec.FLOAT),
                    (conf, value) -> conf.TwinPactFillPercentOfQiDrawn = value,
                    conf -> conf.TwinPactFillPercentOfQiDrawn).add()
            .append(new KeyedCodec<>("Twin-Pact-Decay-Per-Second", Codec.FLOAT),
                    (conf, value) -> conf.TwinPactDecayPerSecond = value,
                    conf -> conf.TwinPactDecayPerSecond).add()
            .append(new KeyedCodec<>("Twin-Pact-Cast-Radius-Blocks", Codec.FLOAT),
                    (conf, value) -> conf.TwinPactCastRadiusBlocks = value,
                    conf -> conf.TwinPactCastRadiusBlocks).add()
            .append(new KeyedCodec<>("Twin-Pact-Requires-Both-Beasts-Summoned", Codec.BOOLEAN),
                    (conf, value) -> conf.TwinPactRequiresBothBeastsSummoned = value,
                    conf -> conf.TwinPactRequiresBothBeastsSummoned).add()
            .append(new KeyedCodec<>("Twin-Pact-Depth-Seconds-To-Learn", Codec.FLOAT),
                    (conf, value) -> conf.TwinPactDepthSecondsToLearn = value,
                    conf -> conf.TwinPactDepthSecondsToLearn).add()
            .append(new KeyedCodec<>("Description-Twin-Pact", Codec.STRING),
                    (conf, value) -> conf.TwinPactDesc = value,
                    conf -> conf.TwinPactDesc).add()
            .append(new KeyedCodec<>("Dao-Fusion-Enabled", Codec.BOOLEAN),
                    (conf, value) -> conf.DaoFusionEnabled = value,
                    conf -> conf.DaoFusionEnabled).add()
            .append(new KeyedCodec<>("Dao-Fusion-Radius-Blocks", Codec.FLOAT),
                    (conf, value) -> conf.DaoFusionRadiusBlocks = value,
                    conf -> conf.DaoFusionRadiusBlocks).add()
            .append(new KeyedCodec<>("Description-Dao-Fusion", Codec.STRING),
                    (conf, value) -> conf.DaoFusionDesc = value,
                    conf -> conf.DaoFusionDesc).add()
            .build();

    /**
     * Canonical name that ifConfigUpdate compares against, ignoring case, so a stored "partner
     * config" counts as unchanged while any other name is replaced.
     */
    private String ConfigNameDefault = "Partner Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Target schema version. ifConfigUpdate only raises a lower stored version: a file holding 3
     * becomes 4 and reports an update, while a file holding 5 keeps 5.
     */
    private final int ConfigVersionDefault = 4;
    private int ConfigVersion = ConfigVersionDefault;

    // Partnered Cultivation (双修) — two MARRIED cultivators meditating near each
    // other are partnered for as long as both stay seated: they each draw more Qi
    // from the vein, and their Yin-Yang balances pull toward each other. (Requires
    // the Siren:Marriage mod — without it this whole feature is off.)
    private boolean PartneredCultivationEnabled = true;
    // Distance, in blocks, within which two married cultivators can partner for
    // meditation.
    private float PartnerRadiusBlocks = 8.0f;
    // Multiplier applied to each partnered cultivator's meditation Qi gain,
    // multiplying with (not replacing) the other Qi bonuses.
    private float PartnerQiMultiplier = 1.25f;
    // Realm a cultivator must have reached before they may partner at all.
    private String PartnerUnlockRealm = "BODY_REFINEMENT";
    // While partnered, the two Yin-Yang balances pull toward each other by this
    // much per meditation tick.
    private boolean PartnerConvergenceEnabled = true;
    /**
     * With the defaults, the solo pull described below works out to 0.3 × 0.2 = 0.06 per tick, so
     * the convergence step also sets the solo rate.
     */
    private float PartnerConvergenceShiftPerTick = 0.2f;
    // When both Yin percentages are within this many percentage points of each
    // other, neither side shifts at all.
    private float PartnerConvergenceDeadzonePercent = 1.0f;

    /**
     * Player-facing explanation written under Description-Partner. ifConfigUpdate replaces any
     * stored text that differs from this (ignoring case), so edits made in the file do not survive
     * a load. Changing this literal is how the shipped text changes.
     */
    private String PartnerDescDefault = "Partnered Cultivation (双修) lets two MARRIED cultivators cultivate together, and requires the Marriage mod (Siren:Marriage) - without it the whole feature is off no matter what these values say. There is no command to start it: when two married cultivators are both meditating in the same world within Partner-Radius-Blocks of each other, they are partnered for as long as both stay seated. While partnered each of them draws Partner-Qi-Multiplier times as much Qi from the spirit vein (multiplying with the vein tier, weather resonance, formations, the abode and a Gatherer beast, so it compounds), and - with Partner-Convergence-Enabled - their Yin-Yang balances pull toward each other by Partner-Convergence-Shift-Per-Tick each tick, so a deeply Yin cultivator sitting with a Yang partner is drawn back toward center and away from the Heart-Devil Trial. Neither shifts while their Yin percentages are within Partner-Convergence-Deadzone-Percent of each other. Partner-Unlock-Realm gates who may partner at all. Check your own standing with /cultivation partner.";
    /**
     * Starts equal to the default; only decoding can make it differ, and ifConfigUpdate then puts
     * it back.
     */
    private String PartnerDesc = PartnerDescDefault;

    // Solitary Cultivation bonus — the solo counterpart to Partnered Cultivation
    // above. Disabled (false) just turns the bonus off with no other change.
    private boolean SoloCultivationBonusEnabled = true;
    // Each consecutive day spent meditating (without missing a day) adds this
    // many percent to an unpartnered cultivator's Qi gain, capped at
    // SoloQiMultiplierMaxPercent.
    private float SoloQiMultiplierPercentPerStreakDay = 0.5f;
    /**
     * At the default 0.5 percent per day the cap is reached on day 30 (30 × 0.5 = 15); day 10
     * gives 5 percent. Nothing here requires the per-day value to stay below this cap.
     */
    private float SoloQiMultiplierMaxPercent = 15.0f;
    // Fraction of PartnerConvergenceShiftPerTick applied per meditation tick
    // while unpartnered, pulling the balance back toward center.
    private float SoloAlignmentStabilizationFraction = 0.3f;

    /**
     * Default text for Description-Solo, restored by ifConfigUpdate whenever the stored text
     * differs other than by case.
     */
    private String SoloDescDefault = "The Solitary Cultivation bonus is the solo counterpart to Partnered Cultivation above, for a cultivator with no partner at all - Solo-Cultivation-Bonus-Enabled turns it off with no other change if false. Every calendar day a cultivator meditates and actually banks Qi (without missing a day) extends their solo streak; while unpartnered, each streak day raises their Qi gain by Solo-Qi-Multiplier-Percent-Per-Streak-Day %, capped at Solo-Qi-Multiplier-Max-Percent %. While unpartnered and Yin-Yang is active, their balance is also pulled back toward center each meditation tick, by Solo-Alignment-Stabilization-Fraction times Partner-Convergence-Shift-Per-Tick - a gentler, self-only version of the pull a partner would otherwise provide.";
    /**
     * Like PartnerDesc, holds whatever was decoded until ifConfigUpdate compares it with the
     * default.
     */
    private String SoloDesc = SoloDescDefault;

    // Twin Spirit Pact — when two MARRIED cultivators each have a bonded Spirit
    // Beast, they share a Twin Spirit Reservoir. False turns the whole feature
    // off with no other change.
    private boolean TwinPactEnabled = true;
    // Reservoir capacity = base + (per beast level) * (the two beasts' combined
    // levels).
    private float TwinPactReservoirBase = 50.0f;
    /**
     * Worked example with the defaults: beasts at levels 10 and 15 give 50 + 2 × (10 + 15) = 100
     * capacity.
     */
    private float TwinPactReservoirPerBeastLevel = 2.0f;
    // Share (percent) of partnered-meditation Qi meant to fill the reservoir;
    // not yet used.
    private float TwinPactFillPercentOfQiDrawn = 5.0f;
    // How much of the reservoir decays per second it isn't being topped up.
    private float TwinPactDecayPerSecond = 0.05f;
    // Cast range for dual techniques; not yet used.
    private float TwinPactCastRadiusBlocks = 24.0f;
    // Whether both companions must be summoned for the reservoir to count as
    // spendable.
    private boolean TwinPactRequiresBothBeastsSummoned = true;
    // Seconds needed to learn a dual technique; not yet used.
    private float TwinPactDepthSecondsToLearn = 3600.0f;

    /**
     * Default text for Description-Twin-Pact, restored by ifConfigUpdate on any difference beyond
     * letter case.
     */
    private String TwinPactDescDefault = "The Twin Spirit Pact (S1 foundation) ties Partnered Cultivation to Spirit Beasts: once two MARRIED cultivators each have a bonded Spirit Beast, they share a Twin Spirit Reservoir. Twin-Pact-Enabled turns the whole feature off with no other change if false. The reservoir's capacity is Twin-Pact-Reservoir-Base plus Twin-Pact-Reservoir-Per-Beast-Level times the two beasts' combined level, decays by Twin-Pact-Decay-Per-Second every second it isn't topped up, and - once Twin-Pact-Requires-Both-Beasts-Summoned - only counts as spendable while both companions are summoned. Twin-Pact-Fill-Percent-Of-Qi-Drawn, Twin-Pact-Cast-Radius-Blocks and Twin-Pact-Depth-Seconds-To-Learn are declared here but not yet used - they belong to the partnered-meditation fill and dual-technique slices landing after this one.";
    /**
     * Replaced by TwinPactDescDefault in ifConfigUpdate if a loaded file changed it.
     */
    private String TwinPactDesc = TwinPactDescDefault;

    // Dao Fusion Rite — two married cultivators who have each chosen a Dao
    // element can cast the "dao_fusion_rite" technique together, if the spouse
    // is in the same world and within Dao-Fusion-Radius-Blocks; either member
    // of the pair may cast it. The technique's own Qi cost/cooldown/buff-duration/
    // magnitude are tuned on its TechniqueRule/Params entry (Id dao_fusion_rite),
    // like every other technique's.
    private boolean DaoFusionEnabled = true;
    /**
     * Starts at the same 8 blocks as PartnerRadiusBlocks, but the two are separate keys and
     * setters, so changing one leaves the other alone.
     */
    private float DaoFusionRadiusBlocks = 8.0f;

    /**
     * Default text for Description-Dao-Fusion; the escaped quotes keep "dao_fusion_rite" quoted
     * inside the Java literal.
     */
    private String DaoFusionDescDefault = "The Dao Fusion Rite (道法双融) lets two MARRIED cultivators who have each chosen a Dao element perform the \"dao_fusion_rite\" technique together, blending their two elements into a matching Iron Body + Qi Infusion buff for both of them. Dao-Fusion-Enabled turns the whole feature off with no other change if false. Either cultivator may cast it; it succeeds only while their spouse is in the same world, within Dao-Fusion-Radius-Blocks, and has also chosen a Dao element. The technique's own Qi cost, cooldown, buff duration and magnitude are tuned on its TechniqueRule/Params entry (Id dao_fusion_rite) like any other technique, not here.";
    /**
     * Compared with DaoFusionDescDefault and reset by ifConfigUpdate.
     */
    private String DaoFusionDesc = DaoFusionDescDefault;

    /**
     * Backing field for the " " key on decode; encoding writes a constant instead of this field.
     */
    private String Space = " ";

    /**
     * Run after decoding to bring stored metadata in line with this build. It checks the name, the
     * version and the four descriptions in a fixed order. Each mismatch both overwrites the field
     * and sets the flag, so one call repairs everything at once. Tuning values are never touched,
     * so a server's chosen radii and multipliers survive. A second call on the same object returns
     * false.
     */
    public boolean ifConfigUpdate() {
        // Stays false unless at least one of the checks below rewrites a field.
        boolean configUpdated = false;
        // Case-insensitive, so a name that differs only in letter case is kept as loaded.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        // Strictly greater-than: an equal version is not an update, and a newer stored version is
        // never lowered.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        // The four description checks share one pattern: compare ignoring case, and overwrite on
        // any other difference.
        if (!this.PartnerDesc.equalsIgnoreCase(this.PartnerDescDefault)) {
            configUpdated = true;
            this.PartnerDesc = this.PartnerDescDefault;
        }
        if (!this.SoloDesc.equalsIgnoreCase(this.SoloDescDefault)) {
            configUpdated = true;
            this.SoloDesc = this.SoloDescDefault;
        }
        if (!this.TwinPactDesc.equalsIgnoreCase(this.TwinPactDescDefault)) {
            configUpdated = true;
            this.TwinPactDesc = this.TwinPactDescDefault;
        }
        if (!this.DaoFusionDesc.equalsIgnoreCase(this.DaoFusionDescDefault)) {
            configUpdated = true;
            this.DaoFusionDesc = this.DaoFusionDescDefault;
        }
        // True means at least one field now differs from what was loaded.
        return configUpdated;
    }

    public boolean isPartneredCultivationEnabled() {
        return PartneredCultivationEnabled;
    }

    /**
     * Booleans are stored as given, with no dependency check against other flags.
     */
    public void setPartneredCultivationEnabled(boolean value) {
        PartneredCultivationEnabled = value;
    }

    public float getPartnerRadiusBlocks() {
        return PartnerRadiusBlocks;
    }

    /**
     * Clamps only below: -3 becomes 0 and 500 is kept. A NaN input passes through, since Math.max
     * returns NaN when either argument is NaN.
     */
    public void setPartnerRadiusBlocks(float value) {
        PartnerRadiusBlocks = Math.max(0f, value);
    }

    public float getPartnerQiMultiplier() {
        return PartnerQiMultiplier;
    }

    public void setPartnerQiMultiplier(float value) {
        // The floor is 0, not 1, so multipliers between 0 and 1 are accepted as given.
        PartnerQiMultiplier = Math.max(0f, value);
    }

    public String getPartnerUnlockRealm() {
        return PartnerUnlockRealm;
    }

    public void setPartnerUnlockRealm(String value) {
        // Stored without validation; any string, including null, is kept as given.
        PartnerUnlockRealm = value;
    }

    public boolean isPartnerConvergenceEnabled() {
        return PartnerConvergenceEnabled;
    }

    public void setPartnerConvergenceEnabled(boolean value) {
        PartnerConvergenceEnabled = value;
    }

    public float getPartnerConvergenceShiftPerTick() {
        return PartnerConvergenceShiftPerTick;
    }

    public void setPartnerConvergenceShiftPerTick(float value) {
        // Negative steps become 0, which is the smallest shift this setter allows.
        PartnerConvergenceShiftPerTick = Math.max(0f, value);
    }

    public float getPartnerConvergenceDeadzonePercent() {
        return PartnerConvergenceDeadzonePercent;
    }

    public void setPartnerConvergenceDeadzonePercent(float value) {
        // A negative deadzone becomes 0, the narrowest band the setter permits.
        PartnerConvergenceDeadzonePercent = Math.max(0f, value);
    }

    public boolean isSoloCultivationBonusEnabled() {
        return SoloCultivationBonusEnabled;
    }

    public void setSoloCultivationBonusEnabled(boolean value) {
        SoloCultivationBonusEnabled = value;
    }

    public float getSoloQiMultiplierPercentPerStreakDay() {
        return SoloQiMultiplierPercentPerStreakDay;
    }

    public void setSoloQiMultiplierPercentPerStreakDay(float value) {
        // Only the lower bound is enforced; a per-day value larger than the max percent is still
        // accepted.
        SoloQiMultiplierPercentPerStreakDay = Math.max(0f, value);
    }

    public float getSoloQiMultiplierMaxPercent() {
        return SoloQiMultiplierMaxPercent;
    }

    public void setSoloQiMultiplierMaxPercent(float value) {
        // Clamped independently of the per-day value.
        SoloQiMultiplierMaxPercent = Math.max(0f, value);
    }

    public float getSoloAlignmentStabilizationFraction() {
        return SoloAlignmentStabilizationFraction;
    }

    public void setSoloAlignmentStabilizationFraction(float value) {
        // Only negatives are clamped, so fractions above 1 are kept as given.
        SoloAlignmentStabilizationFraction = Math.max(0f, value);
    }

    public boolean isTwinPactEnabled() {
        return TwinPactEnabled;
    }

    public void setTwinPactEnabled(boolean value) {
        TwinPactEnabled = value;
    }

    public float getTwinPactReservoirBase() {
        return TwinPactReservoirBase;
    }

    public void setTwinPactReservoirBase(float value) {
        // Base and per-level values clamp separately, so the capacity formula's inputs are each at
        // least 0.
        TwinPactReservoirBase = Math.max(0f, value);
    }

    public float getTwinPactReservoirPerBeastLevel() {
        return TwinPactReservoirPerBeastLevel;
    }

    public void setTwinPactReservoirPerBeastLevel(float value) {
        // At 0 every level contributes nothing, and the capacity equals the base.
        TwinPactReservoirPerBeastLevel = Math.max(0f, value);
    }

    public float getTwinPactFillPercentOfQiDrawn() {
        return TwinPactFillPercentOfQiDrawn;
    }

    public void setTwinPactFillPercentOfQiDrawn(float value) {
        // Clamped like the other percent values, with no upper bound of 100.
        TwinPactFillPercentOfQiDrawn = Math.max(0f, value);
    }

    public float getTwinPactDecayPerSecond() {
        return TwinPactDecayPerSecond;
    }

    public void setTwinPactDecayPerSecond(float value) {
        // At 0 the stored rate is zero.
        TwinPactDecayPerSecond = Math.max(0f, value);
    }

    public float getTwinPactCastRadiusBlocks() {
        return TwinPactCastRadiusBlocks;
    }

    public void setTwinPactCastRadiusBlocks(float value) {
        // Clamped at 0 like the other radii.
        TwinPactCastRadiusBlocks = Math.max(0f, value);
    }

    public boolean isTwinPactRequiresBothBeastsSummoned() {
        return TwinPactRequiresBothBeastsSummoned;
    }

    public void setTwinPactRequiresBothBeastsSummoned(boolean value) {
        // Stored as given; it has no link to TwinPactEnabled here.
        TwinPactRequiresBothBeastsSummoned = value;
    }

    public float getTwinPactDepthSecondsToLearn() {
        return TwinPactDepthSecondsToLearn;
    }

    public void setTwinPactDepthSecondsToLearn(float value) {
        // Negative seconds become 0.
        TwinPactDepthSecondsToLearn = Math.max(0f, value);
    }

    public boolean isDaoFusionEnabled() {
        return DaoFusionEnabled;
    }

    public void setDaoFusionEnabled(boolean value) {
        // Independent of PartneredCultivationEnabled; each flag is stored separately.
        DaoFusionEnabled = value;
    }

    public float getDaoFusionRadiusBlocks() {
        return DaoFusionRadiusBlocks;
    }

    public void setDaoFusionRadiusBlocks(float value) {
        // Clamped at 0 like PartnerRadiusBlocks, with no upper limit.
        DaoFusionRadiusBlocks = Math.max(0f, value);
    }
}
