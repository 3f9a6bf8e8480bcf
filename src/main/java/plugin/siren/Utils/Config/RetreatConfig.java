/*
 * Holds the Closed-Door Retreat tunables that CODEC reads from and writes back to the config file:
 * whether retreats run, how long one lasts and the wait after a completed one, the Qi, insight and
 * enlightenment paid on completion, and the single Heart-Devil trial. Decoding stores each value
 * raw, and most getters clamp on the way out, while the realm multiplier and the trial fraction
 * come back exactly as stored. No method here resets the name, version or description texts, so
 * CODEC writes them back as they were loaded.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Closed-Door Retreat (闭关): a long, uninterrupted meditation that pays a lump of Qi, Heavenly Dao
 * insight and a chance at comprehending a technique, with one Heart-Devil test along the way.
 */
public class RetreatConfig {
    /**
     * Decoding assigns each field directly; the getters clamp what they hand out. The setters are
     * used by the admin config section and store the value as given.
     */
    public static final BuilderCodec<RetreatConfig> CODEC = BuilderCodec.builder(RetreatConfig.class, RetreatConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()

            .append(new KeyedCodec<>("Retreat-Enabled", Codec.BOOLEAN), (o, v) -> o.RetreatEnabled = v, o -> o.RetreatEnabled).add()
            .append(new KeyedCodec<>("Retreat-Duration-Minutes", Codec.FLOAT), (o, v) -> o.RetreatDurationMinutes = v, o -> o.RetreatDurationMinutes).add()
            .append(new KeyedCodec<>("Retreat-Cooldown-Seconds-After-Success", Codec.FLOAT), (o, v) -> o.RetreatCooldownSecondsAfterSuccess = v, o -> o.RetreatCooldownSecondsAfterSuccess).add()
            .append(new KeyedCodec<>("Description-Retreat", Codec.STRING), (o, v) -> o.RetreatDesc = v, o -> o.RetreatDesc).add()

            .append(new KeyedCodec<>("Retreat-Qi-Payout-Base", Codec.FLOAT), (o, v) -> o.RetreatQiPayoutBase = v, o -> o.RetreatQiPayoutBase).add()
            .append(new KeyedCodec<>("Retreat-Qi-Payout-Realm-Multiplier", Codec.FLOAT), (o, v) -> o.RetreatQiPayoutRealmMultiplier = v, o -> o.RetreatQiPayoutRealmMultiplier).add()
            .append(new KeyedCodec<>("Retreat-Heavenly-Dao-Insight-Gain", Codec.FLOAT), (o, v) -> o.RetreatHeavenlyDaoInsightGain = v, o -> o.RetreatHeavenlyDaoInsightGain).add()
            .append(new KeyedCodec<>("Retreat-Guaranteed-Enlightenment-Chance", Codec.FLOAT), (o, v) -> o.RetreatGuaranteedEnlightenmentChance = v, o -> o.RetreatGuaranteedEnlightenmentChance).add()
            .append(new KeyedCodec<>("Description-Retreat-Rewards", Codec.STRING), (o, v) -> o.RetreatRewardsDesc = v, o -> o.RetreatRewardsDesc).add()

            .append(new KeyedCodec<>("Retreat-Trial-Enabled", Codec.BOOLEAN), (o, v) -> o.RetreatTrialEnabled = v, o -> o.RetreatTrialEnabled).add()
            .append(new KeyedCodec<>("Retreat-Trial-Check-Fraction", Codec.FLOAT), (o, v) -> o.RetreatTrialCheckFraction = v, o -> o.RetreatTrialCheckFraction).add()
            .append(new KeyedCodec<>("Retreat-Trial-Chance", Codec.FLOAT), (o, v) -> o.RetreatTrialChance = v, o -> o.RetreatTrialChance).add()
            .append(new KeyedCodec<>("Description-Retreat-Trial", Codec.STRING), (o, v) -> o.RetreatTrialDesc = v, o -> o.RetreatTrialDesc).add()
            .build();

    private final int ConfigVersionDefault = 1;
    /**
     * ConfigNameDefault has to stay declared above ConfigName, because the next initializer reads
     * it by simple name and Java rejects that reference if the field comes later.
     */
    private String ConfigNameDefault = "Closed-Door Retreat Config";
    private String ConfigName = ConfigNameDefault;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean RetreatEnabled = true;
    /**
     * 30 minutes by default, so a retreat asks for 1800 seconds of unbroken meditation before it
     * pays out.
     */
    private float RetreatDurationMinutes = 30f;
    // Rest after a completed retreat before the next may begin.
    private float RetreatCooldownSecondsAfterSuccess = 3600f;
    /**
     * Written into the file for the server owner to read. No getter exposes it, so editing it
     * changes nothing about how a retreat runs.
     */
    private String RetreatDesc = "/cultivation retreat sits the cultivator down in closed-door retreat for Retreat-Duration-Minutes of unbroken meditation. Standing up (or walking away), disconnecting, or taking any damage breaks it and loses the progress - seclude yourself somewhere safe. It cannot begin during a breakthrough, advancement, refinement, beast evolution, ascension or reincarnation attempt, nor in the Sea of Consciousness. After a completed retreat, the next may only begin Retreat-Cooldown-Seconds-After-Success later.";

    // Qi paid on completion: base x multiplier^realm index.
    private float RetreatQiPayoutBase = 500f;
    /**
     * With the default base of 500 and multiplier of 2.5, realm index 0 pays 500 Qi, index 1 pays
     * 1250 and index 2 pays 3125.
     */
    private float RetreatQiPayoutRealmMultiplier = 2.5f;
    /**
     * Floored at 0 by its getter, so a negative value in the file reads as no insight at all.
     */
    private float RetreatHeavenlyDaoInsightGain = 5f;
    // Chance (0-1) of comprehending a technique on completion.
    private float RetreatGuaranteedEnlightenmentChance = 0.25f;
    private String RetreatRewardsDesc = "Completing a retreat pays Retreat-Qi-Payout-Base x Retreat-Qi-Payout-Realm-Multiplier^(realm index) Qi (a multiplier below 1 counts as 1), Retreat-Heavenly-Dao-Insight-Gain Heavenly Dao insight, and with Retreat-Guaranteed-Enlightenment-Chance (0-1) comprehends a technique the cultivator could learn.";

    /**
     * Per the trial description, turning this off drops the test entirely, whatever
     * Retreat-Trial-Chance holds.
     */
    private boolean RetreatTrialEnabled = true;
    // Point of the retreat (0-1) at which the single trial falls.
    private float RetreatTrialCheckFraction = 0.5f;
    // Chance (0-1) that the trial brings a Heart-Devil pulse.
    private float RetreatTrialChance = 0.35f;
    private String RetreatTrialDesc = "With Retreat-Trial-Enabled, one test falls at Retreat-Trial-Check-Fraction of the retreat (0.5 = halfway). With Retreat-Trial-Chance (0-1) it brings a Heart-Devil pulse, as in a breakthrough; if it breaks the cultivator's composure, the retreat is lost.";
    /**
     * Receives whatever the " " key held on decode; CODEC ignores it on encode and writes a single
     * space.
     */
    private String Space = " ";

    public boolean isRetreatEnabled() { return RetreatEnabled; }
    public void setRetreatEnabled(boolean value) { RetreatEnabled = value; }

    /**
     * Negative values read as 0; the retreat itself lasts at least one second.
     */
    public float getRetreatDurationMinutes() { return Math.max(0f, RetreatDurationMinutes); }
    /**
     * Stores the value without a clamp, so a negative value persists in memory while
     * getRetreatDurationMinutes still hands out 0.
     */
    public void setRetreatDurationMinutes(float value) { RetreatDurationMinutes = value; }

    /**
     * With the default of 3600 the next retreat may begin one hour after the last completed one; a
     * negative value reads as 0, meaning no wait at all.
     */
    public float getRetreatCooldownSecondsAfterSuccess() { return Math.max(0f, RetreatCooldownSecondsAfterSuccess); }
    public void setRetreatCooldownSecondsAfterSuccess(float value) { RetreatCooldownSecondsAfterSuccess = value; }

    /**
     * A negative base in the file reads as 0 here.
     */
    public float getRetreatQiPayoutBase() { return Math.max(0f, RetreatQiPayoutBase); }
    public void setRetreatQiPayoutBase(float value) { RetreatQiPayoutBase = value; }

    /**
     * Returned with no clamp, unlike the getters around it, so a value below 1 reaches the caller
     * exactly as it was loaded.
     */
    public float getRetreatQiPayoutRealmMultiplier() { return RetreatQiPayoutRealmMultiplier; }
    public void setRetreatQiPayoutRealmMultiplier(float value) { RetreatQiPayoutRealmMultiplier = value; }

    public float getRetreatHeavenlyDaoInsightGain() { return Math.max(0f, RetreatHeavenlyDaoInsightGain); }
    public void setRetreatHeavenlyDaoInsightGain(float value) { RetreatHeavenlyDaoInsightGain = value; }

    /**
     * Clamped to 0..1, so a file value of 1.5 reads as 1 and one of -0.2 reads as 0.
     */
    public float getRetreatGuaranteedEnlightenmentChance() { return Math.max(0f, Math.min(1f, RetreatGuaranteedEnlightenmentChance)); }
    public void setRetreatGuaranteedEnlightenmentChance(float value) { RetreatGuaranteedEnlightenmentChance = value; }

    public boolean isRetreatTrialEnabled() { return RetreatTrialEnabled; }
    public void setRetreatTrialEnabled(boolean value) { RetreatTrialEnabled = value; }

    /**
     * Returned unclamped; a value outside 0..1 reaches the caller as stored.
     */
    public float getRetreatTrialCheckFraction() { return RetreatTrialCheckFraction; }
    public void setRetreatTrialCheckFraction(float value) { RetreatTrialCheckFraction = value; }

    /**
     * Clamped to 0..1 like the enlightenment chance. At the default of 0.35, about one retreat in
     * three brings the pulse.
     */
    public float getRetreatTrialChance() { return Math.max(0f, Math.min(1f, RetreatTrialChance)); }
    public void setRetreatTrialChance(float value) { RetreatTrialChance = value; }
}
