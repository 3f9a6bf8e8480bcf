package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Everything that decides how the Qi Deviation (走火入魔) status works,
 * in one place: the lingering affliction left when a Heart-Devil Trial
 * breaks a cultivator's composure, and the separate risk rolled for players
 * who rush a breakthrough without meditating enough (the
 * {@code Deviation-Rush-*} settings below).
 *
 * <p>The Heart-Devil Trial itself still lives on {@code BreakthroughConfig};
 * this file only governs what the deviation turns into.
 */
public class QiDeviationConfig {
    /**
     * Decoding assigns each field directly rather than through the setters below, so the setters'
     * clamps are not applied to values read from the file. Keys are written in this order, with
     * blank lines in the source marking the groups.
     */
    public static final BuilderCodec<QiDeviationConfig> CODEC = BuilderCodec.builder(QiDeviationConfig.class, QiDeviationConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()

            .append(new KeyedCodec<>("Deviation-Enabled", Codec.BOOLEAN), (o, v) -> o.DeviationEnabled = v, o -> o.DeviationEnabled).add()
            .append(new KeyedCodec<>("Deviation-Base-Duration-Minutes", Codec.FLOAT), (o, v) -> o.DeviationBaseDurationMinutes = v, o -> o.DeviationBaseDurationMinutes).add()
            .append(new KeyedCodec<>("Deviation-Qi-Gain-Penalty-Percent", Codec.FLOAT), (o, v) -> o.DeviationQiGainPenaltyPercent = v, o -> o.DeviationQiGainPenaltyPercent).add()
            .append(new KeyedCodec<>("Deviation-HeartDevil-Risk-Increase-Percent", Codec.FLOAT), (o, v) -> o.DeviationHeartDevilRiskIncreasePercent = v, o -> o.DeviationHeartDevilRiskIncreasePercent).add()
            .append(new KeyedCodec<>("Deviation-Companion-Cure-Multiplier", Codec.FLOAT), (o, v) -> o.DeviationCompanionCureMultiplier = v, o -> o.DeviationCompanionCureMultiplier).add()
            .append(new KeyedCodec<>("Deviation-Reminder-Interval-Seconds", Codec.FLOAT), (o, v) -> o.DeviationReminderIntervalSeconds = v, o -> o.DeviationReminderIntervalSeconds).add()

            .append(new KeyedCodec<>("Deviation-Rush-Enabled", Codec.BOOLEAN), (o, v) -> o.DeviationRushEnabled = v, o -> o.DeviationRushEnabled).add()
            .append(new KeyedCodec<>("Deviation-Rush-On-Advancement", Codec.BOOLEAN), (o, v) -> o.DeviationRushOnAdvancement = v, o -> o.DeviationRushOnAdvancement).add()
            .append(new KeyedCodec<>("Deviation-Rush-Earned-Qi-Fraction", Codec.FLOAT), (o, v) -> o.DeviationRushEarnedQiFraction = v, o -> o.DeviationRushEarnedQiFraction).add()
            .append(new KeyedCodec<>("Deviation-Rush-Grace", Codec.FLOAT), (o, v) -> o.DeviationRushGrace = v, o -> o.DeviationRushGrace).add()
            .append(new KeyedCodec<>("Deviation-Rush-Max-Chance", Codec.FLOAT), (o, v) -> o.DeviationRushMaxChance = v, o -> o.DeviationRushMaxChance).add()
            .append(new KeyedCodec<>("Deviation-Rush-Curve-Exponent", Codec.FLOAT), (o, v) -> o.DeviationRushCurveExponent = v, o -> o.DeviationRushCurveExponent).add()
            .append(new KeyedCodec<>("Deviation-Rush-Realm-Multiplier", Codec.FLOAT), (o, v) -> o.DeviationRushRealmMultiplier = v, o -> o.DeviationRushRealmMultiplier).add()
            .append(new KeyedCodec<>("Deviation-Rush-Backslide-Enabled", Codec.BOOLEAN), (o, v) -> o.DeviationRushBackslideEnabled = v, o -> o.DeviationRushBackslideEnabled).add()
            .append(new KeyedCodec<>("Deviation-Rush-Qi-Loss-Percent", Codec.FLOAT), (o, v) -> o.DeviationRushQiLossPercent = v, o -> o.DeviationRushQiLossPercent).add()
            .append(new KeyedCodec<>("Deviation-Rush-Affliction-Multiplier", Codec.FLOAT), (o, v) -> o.DeviationRushAfflictionMultiplier = v, o -> o.DeviationRushAfflictionMultiplier).add()
            .append(new KeyedCodec<>("Deviation-Rush-Clarity-Pill-Instability", Codec.FLOAT), (o, v) -> o.DeviationRushClarityPillInstability = v, o -> o.DeviationRushClarityPillInstability).add()
            .append(new KeyedCodec<>("Deviation-Rush-Warn-Threshold", Codec.FLOAT), (o, v) -> o.DeviationRushWarnThreshold = v, o -> o.DeviationRushWarnThreshold).add()

            .append(new KeyedCodec<>("Description-Deviation", Codec.STRING), (o, v) -> o.DeviationDesc = v, o -> o.DeviationDesc).add()
            .append(new KeyedCodec<>("Description-Deviation-Rush", Codec.STRING), (o, v) -> o.DeviationRushDesc = v, o -> o.DeviationRushDesc).add()
            .build();
    /**
     * Raise this when the file's layout changes. ifConfigUpdate only moves a stored version up to
     * this value and never down.
     */
    private final int ConfigVersionDefault = 2;
    private String ConfigNameDefault = "Qi Deviation Config";
    private String ConfigName = ConfigNameDefault;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean DeviationEnabled = true;
    // Minutes a deviation lasts after a Heart-Devil Trial breaks composure.
    // The clock runs even while offline.
    private float DeviationBaseDurationMinutes = 15f;
    // Percent (0-100) of meditation Qi gain lost while deviated.
    private float DeviationQiGainPenaltyPercent = 35f;
    // Percent more composure a Heart-Devil pulse drains while deviated.
    private float DeviationHeartDevilRiskIncreasePercent = 50f;
    // How many times faster the remaining time burns down while meditating
    // alongside a bonded companion (spouse or master/disciple) within THEIR
    // OWN proximity radius.
    private float DeviationCompanionCureMultiplier = 3f;
    // While cultivating, how often (seconds) to re-announce remaining time.
    private float DeviationReminderIntervalSeconds = 60f;

    // Breakthrough Rush - relying on unearned Qi sources (Spirit Cores,
    // quests, kills) instead of meditating can roll a Qi Deviation of its
    // own at breakthrough time, independent of the Heart-Devil Trial.
    // Master switch for this layer.
    private boolean DeviationRushEnabled = true;
    // Also extends rush risk to the Peak-stage realm advancement ritual,
    // which is otherwise governed only by the Heart-Devil Trial.
    private boolean DeviationRushOnAdvancement = false;
    // Fraction of the pending rank-up's required Qi that must come from
    // meditation to keep stability at 100% and risk at exactly 0%.
    private float DeviationRushEarnedQiFraction = 0.5f;
    // Instability below which no rush risk applies at all.
    private float DeviationRushGrace = 0.35f;
    // Ceiling on the rush failure chance.
    private float DeviationRushMaxChance = 0.35f;
    // Shape of the grace->max risk curve.
    private float DeviationRushCurveExponent = 2.0f;
    // Per-realm-index multiplier on the final rush chance.
    private float DeviationRushRealmMultiplier = 1.08f;
    // If true, a failed rush roll also demotes the player a sub-stage.
    private boolean DeviationRushBackslideEnabled = false;
    // Percent of currently banked Qi lost on a failed rush roll.
    private float DeviationRushQiLossPercent = 100f;
    // Multiplier for afflictions caused by a rush failure.
    private float DeviationRushAfflictionMultiplier = 1.0f;
    // Extra instability reduction for a Clarity Pill.
    private float DeviationRushClarityPillInstability = 0f;
    // Stability below which a rush-risk warning is shown.
    private float DeviationRushWarnThreshold = 0.02f;

    /**
     * The text cites key names such as Deviation-Base-Duration-Minutes literally. Renaming a codec
     * key means editing this string too, because ifConfigUpdate writes this default back over the
     * file on every check.
     */
    private String DeviationDescDefault = "Qi Deviation (走火入魔) is a lingering affliction that starts the moment a Heart-Devil Trial breaks a cultivator's composure (see BreakthroughConfig's HeartDevil-* fields for the trial itself). For Deviation-Base-Duration-Minutes afterward, meditation Qi gain is cut by Deviation-Qi-Gain-Penalty-Percent and another Heart-Devil pulse drains Deviation-HeartDevil-Risk-Increase-Percent more composure - an unstable cultivator inviting more instability. It is cured by waiting it out (the clock runs even offline), by drinking a Clear-Mind Pill (Cultivation_ClearMindPill - the same pill that shields against Heart-Devil pulses), or by meditating alongside a bonded companion (a spouse via Partnered Cultivation, or a master/disciple) within THEIR OWN proximity radius, which burns the remaining time down Deviation-Companion-Cure-Multiplier times as fast. Check your own standing with /cultivation deviation.";
    private String DeviationDesc = DeviationDescDefault;
    /**
     * Same rule as DeviationDescDefault: this text names the Deviation-Rush-* keys and is forced
     * back into the file by ifConfigUpdate.
     */
    private String DeviationRushDescDefault = "Rushing a breakthrough - skipping meditation and relying instead on unearned Qi sources like Spirit Cores, quest rewards, kills, or Abode collection - now carries its own risk of Qi Deviation, separate from the Heart-Devil Trial. The game tracks how much of your CURRENT pending rank-up's required Qi came from meditation specifically; meditating at least Deviation-Rush-Earned-Qi-Fraction of it (half, by default) keeps your stability at 100% and your risk at exactly 0%, and anything below Deviation-Rush-Grace instability is forgiven outright, so ordinary play never trips this. Past that grace band, risk climbs along a curve (Deviation-Rush-Curve-Exponent) up to Deviation-Rush-Max-Chance, scaled further by your realm (Deviation-Rush-Realm-Multiplier per realm index). A failed roll costs Deviation-Rush-Qi-Loss-Percent of your banked Qi and, unless Deviation-Rush-Backslide-Enabled, does not demote you a sub-stage. Deviation-Rush-Enabled is the master switch for this entire layer; Deviation-Rush-On-Advancement additionally extends it to the Peak-stage realm advancement ritual, which is otherwise governed only by the Heart-Devil Trial.";
    private String DeviationRushDesc = DeviationRushDescDefault;
    private String Space = " ";

    /**
     * Brings loaded values back in line with the code and returns true if anything changed, so the
     * caller knows whether to save the file. The name and both descriptions are not user-editable:
     * any edit is replaced. The comparisons ignore case, so an edit that only changes letter case
     * is kept.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // Only an older version is bumped. A file with a higher version than ConfigVersionDefault
        // keeps its number.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!DeviationDesc.equalsIgnoreCase(DeviationDescDefault)) {
            configUpdated = true;
            DeviationDesc = DeviationDescDefault;
        }
        // A null DeviationRushDesc counts as outdated and is replaced, which also keeps
        // equalsIgnoreCase from being called on null.
        if (DeviationRushDesc == null || !DeviationRushDesc.equalsIgnoreCase(DeviationRushDescDefault)) {
            configUpdated = true;
            DeviationRushDesc = DeviationRushDescDefault;
        }
        return configUpdated;
    }

    public boolean isDeviationEnabled() { return DeviationEnabled; }
    public void setDeviationEnabled(boolean value) { DeviationEnabled = value; }

    public float getDeviationBaseDurationMinutes() { return DeviationBaseDurationMinutes; }
    /**
     * Negative input becomes 0. No upper bound is set.
     */
    public void setDeviationBaseDurationMinutes(float value) { DeviationBaseDurationMinutes = Math.max(0f, value); }

    public float getDeviationQiGainPenaltyPercent() { return DeviationQiGainPenaltyPercent; }
    /**
     * Clamped to 0-100, so 150 stores 100 and -5 stores 0.
     */
    public void setDeviationQiGainPenaltyPercent(float value) { DeviationQiGainPenaltyPercent = Math.max(0f, Math.min(100f, value)); }

    public float getDeviationHeartDevilRiskIncreasePercent() { return DeviationHeartDevilRiskIncreasePercent; }
    public void setDeviationHeartDevilRiskIncreasePercent(float value) { DeviationHeartDevilRiskIncreasePercent = Math.max(0f, value); }

    public float getDeviationCompanionCureMultiplier() { return DeviationCompanionCureMultiplier; }
    /**
     * The floor of 1 means companion meditation never burns the remaining time down slower than
     * normal. For example, 0.5 stores 1.
     */
    public void setDeviationCompanionCureMultiplier(float value) { DeviationCompanionCureMultiplier = Math.max(1f, value); }

    public float getDeviationReminderIntervalSeconds() { return DeviationReminderIntervalSeconds; }
    /**
     * A negative interval becomes 0.
     */
    public void setDeviationReminderIntervalSeconds(float value) { DeviationReminderIntervalSeconds = Math.max(0f, value); }

    public boolean isDeviationRushEnabled() { return DeviationRushEnabled; }
    public void setDeviationRushEnabled(boolean value) { DeviationRushEnabled = value; }

    public boolean isDeviationRushOnAdvancement() { return DeviationRushOnAdvancement; }
    public void setDeviationRushOnAdvancement(boolean value) { DeviationRushOnAdvancement = value; }

    public float getDeviationRushEarnedQiFraction() { return DeviationRushEarnedQiFraction; }
    /**
     * The range is 0.01-1. The floor keeps the required meditated share above zero, so 0 stores
     * 0.01 and 2 stores 1.
     */
    public void setDeviationRushEarnedQiFraction(float value) { DeviationRushEarnedQiFraction = Math.max(0.01f, Math.min(1f, value)); }

    public float getDeviationRushGrace() { return DeviationRushGrace; }
    /**
     * Grace, max chance, Clarity Pill instability and warn threshold are all clamped to 0-1 as
     * fractions, not percents. For example, 35 stores 1.
     */
    public void setDeviationRushGrace(float value) { DeviationRushGrace = Math.max(0f, Math.min(1f, value)); }

    public float getDeviationRushMaxChance() { return DeviationRushMaxChance; }
    public void setDeviationRushMaxChance(float value) { DeviationRushMaxChance = Math.max(0f, Math.min(1f, value)); }

    public float getDeviationRushCurveExponent() { return DeviationRushCurveExponent; }
    /**
     * The floor of 0.01 keeps the curve exponent positive. Zero or negative input stores 0.01.
     */
    public void setDeviationRushCurveExponent(float value) { DeviationRushCurveExponent = Math.max(0.01f, value); }

    public float getDeviationRushRealmMultiplier() { return DeviationRushRealmMultiplier; }
    /**
     * The floor of 1 means realm scaling can never lower the rush chance. For example, 0.9 stores
     * 1.
     */
    public void setDeviationRushRealmMultiplier(float value) { DeviationRushRealmMultiplier = Math.max(1f, value); }

    public boolean isDeviationRushBackslideEnabled() { return DeviationRushBackslideEnabled; }
    public void setDeviationRushBackslideEnabled(boolean value) { DeviationRushBackslideEnabled = value; }

    public float getDeviationRushQiLossPercent() { return DeviationRushQiLossPercent; }
    /**
     * Clamped to 0-100 like the other percent fields. The default of 100 takes all banked Qi on a
     * failed roll.
     */
    public void setDeviationRushQiLossPercent(float value) { DeviationRushQiLossPercent = Math.max(0f, Math.min(100f, value)); }

    public float getDeviationRushAfflictionMultiplier() { return DeviationRushAfflictionMultiplier; }
    /**
     * Only negatives are blocked. 0 is allowed and stored as 0.
     */
    public void setDeviationRushAfflictionMultiplier(float value) { DeviationRushAfflictionMultiplier = Math.max(0f, value); }

    public float getDeviationRushClarityPillInstability() { return DeviationRushClarityPillInstability; }
    public void setDeviationRushClarityPillInstability(float value) { DeviationRushClarityPillInstability = Math.max(0f, Math.min(1f, value)); }

    public float getDeviationRushWarnThreshold() { return DeviationRushWarnThreshold; }
    public void setDeviationRushWarnThreshold(float value) { DeviationRushWarnThreshold = Math.max(0f, Math.min(1f, value)); }
}
