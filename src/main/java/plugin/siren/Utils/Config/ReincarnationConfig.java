/*
 * Holds the tunable settings for a realm-drop ritual and its bloodline reward, and maps each
 * setting to a named key through a static codec. The codec builds an instance with the no-argument
 * constructor, so the field initializers supply the starting values before decoded values are
 * applied through the setter lambdas. When encoding, the codec reads the fields back through the
 * getter lambdas. ifConfigUpdate restores the name, version and description text to the defaults
 * held in this class and returns true when any of them changed. The remaining accessors expose the
 * gameplay values to other code.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Each setting needs both a field and a matching append entry in CODEC, because the codec reaches
 * fields only through its lambdas.
 */
public class ReincarnationConfig {

    // --- Config Updating --- //

    public static final BuilderCodec<ReincarnationConfig> CODEC = BuilderCodec.builder(ReincarnationConfig.class, ReincarnationConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            .append(new KeyedCodec<>("Reincarnation-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.ReincarnationEnabled = value,
                    config -> config.ReincarnationEnabled).add()
            .append(new KeyedCodec<>("Reincarnation-Min-Realm-Ordinal", Codec.INTEGER),
                    (config, value) -> config.ReincarnationMinRealmOrdinal = value,
                    config -> config.ReincarnationMinRealmOrdinal).add()
            .append(new KeyedCodec<>("Reincarnation-Realms-Dropped", Codec.INTEGER),
                    (config, value) -> config.ReincarnationRealmsDropped = value,
                    config -> config.ReincarnationRealmsDropped).add()
            .append(new KeyedCodec<>("Reincarnation-Base-Seconds", Codec.FLOAT),
                    (config, value) -> config.ReincarnationBaseSeconds = value,
                    config -> config.ReincarnationBaseSeconds).add()
            .append(new KeyedCodec<>("Reincarnation-Strike-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> config.ReincarnationStrikeIntervalSeconds = value,
                    config -> config.ReincarnationStrikeIntervalSeconds).add()
            .append(new KeyedCodec<>("Reincarnation-Damage-Percent-Of-Max-Health", Codec.FLOAT),
                    (config, value) -> config.ReincarnationDamagePercentOfMaxHealth = value,
                    config -> config.ReincarnationDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Reincarnation-Damage-Escalation-Per-Strike", Codec.FLOAT),
                    (config, value) -> config.ReincarnationDamageEscalationPerStrike = value,
                    config -> config.ReincarnationDamageEscalationPerStrike).add()
            .append(new KeyedCodec<>("Reincarnation-Storm-Radius", Codec.FLOAT),
                    (config, value) -> config.ReincarnationStormRadius = value,
                    config -> config.ReincarnationStormRadius).add()
            .append(new KeyedCodec<>("Reincarnation-Cooldown-Seconds-On-Failure", Codec.FLOAT),
                    (config, value) -> config.ReincarnationCooldownSecondsOnFailure = value,
                    config -> config.ReincarnationCooldownSecondsOnFailure).add()
            .append(new KeyedCodec<>("Reincarnation-Lethal", Codec.BOOLEAN),
                    (config, value) -> config.ReincarnationLethal = value,
                    config -> config.ReincarnationLethal).add()
            .append(new KeyedCodec<>("Reincarnation-Cooldown-Hours-On-Success", Codec.FLOAT),
                    (config, value) -> config.ReincarnationCooldownHoursOnSuccess = value,
                    config -> config.ReincarnationCooldownHoursOnSuccess).add()
            .append(new KeyedCodec<>("Reincarnation-Bloodline-Points-Per-Realm", Codec.INTEGER),
                    (config, value) -> config.ReincarnationBloodlinePointsPerRealm = value,
                    config -> config.ReincarnationBloodlinePointsPerRealm).add()
            .append(new KeyedCodec<>("Reincarnation-Bloodline-Points-Max-Per-Event", Codec.INTEGER),
                    (config, value) -> config.ReincarnationBloodlinePointsMaxPerEvent = value,
                    config -> config.ReincarnationBloodlinePointsMaxPerEvent).add()
            .append(new KeyedCodec<>("Reincarnation-Bloodline-Bonus-Per-Point-Percent", Codec.FLOAT),
                    (config, value) -> config.ReincarnationBloodlineBonusPerPointPercent = value,
                    config -> config.ReincarnationBloodlineBonusPerPointPercent).add()
            .append(new KeyedCodec<>("Reincarnation-Bloodline-Bonus-Cap-Percent", Codec.FLOAT),
                    (config, value) -> config.ReincarnationBloodlineBonusCapPercent = value,
                    config -> config.ReincarnationBloodlineBonusCapPercent).add()
            .append(new KeyedCodec<>("Description-Reincarnation", Codec.STRING),
                    (config, value) -> config.ReincarnationDesc = value,
                    config -> config.ReincarnationDesc).add()
            .build();

    // READ: Change ONLY when there is a NEW VERSION or BUMP.
    private String ConfigNameDefault = "Reincarnation Config";
    /**
     * Starts equal to the default. A decoded name that differs from the default, ignoring case, is
     * replaced by ifConfigUpdate.
     */
    private String ConfigName = this.ConfigNameDefault;
    /**
     * Final, so the value stored in a file never changes it. Raising it makes ifConfigUpdate lift
     * a lower stored version, for example from stored 1 to a new default of 2.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = this.ConfigVersionDefault;

    /**
     * Backs the " " key. The codec's getter always writes a literal " ", so whatever value is
     * decoded into this field has no effect on what gets encoded.
     */
    private String Space = " ";

    private boolean ReincarnationEnabled = true;
    private int ReincarnationMinRealmOrdinal = 4; // Nascent Soul
    /**
     * Number of realms removed when the ritual is used. The description text says the result is
     * floored at Body Refinement.
     */
    private int ReincarnationRealmsDropped = 3;
    private float ReincarnationBaseSeconds = 900F; // 15 minutes
    private float ReincarnationStrikeIntervalSeconds = 20F;
    private float ReincarnationDamagePercentOfMaxHealth = 8F;
    /**
     * Stored as a multiplier rather than a percent, unlike the neighbouring percent fields, so
     * 1.015 is not 1.015%.
     */
    private float ReincarnationDamageEscalationPerStrike = 1.015F;
    private float ReincarnationStormRadius = 160F;
    /**
     * Measured in seconds (3600 is one hour), while the success cooldown below is measured in
     * hours. Keep the units apart when changing either one.
     */
    private float ReincarnationCooldownSecondsOnFailure = 3600F;
    private boolean ReincarnationLethal = false;

    /**
     * Per the description text, 0 disables this cooldown between successful completions for the
     * same account.
     */
    private float ReincarnationCooldownHoursOnSuccess = 24F;
    /**
     * Grant per event is min(max-per-event, givenUpRealmOrdinal * this). With the defaults, giving
     * up ordinal 4 yields 40 points, while ordinal 7 yields 70, which is capped to 60.
     */
    private int ReincarnationBloodlinePointsPerRealm = 10;
    /**
     * With 10 points per realm, this default cap is first reached at ordinal 6.
     */
    private int ReincarnationBloodlinePointsMaxPerEvent = 60;
    /**
     * The shared bonus is min(cap, this * combinedLineagePoints) percent. With the defaults, 40
     * points give 0.15 * 40 = 6%.
     */
    private float ReincarnationBloodlineBonusPerPointPercent = 0.15F;
    /**
     * At 0.15 per point, this 30% cap is reached at 200 combined points. Any points beyond that
     * add nothing.
     */
    private float ReincarnationBloodlineBonusCapPercent = 30F;

    /**
     * Documentation text written into the config file. Because ifConfigUpdate overwrites any
     * stored text that differs, editing this string here is the only way a changed description
     * reaches existing files.
     */
    private String ReincarnationDescDefault = "Reincarnation-Enabled is the master toggle for /reincarnate. A cultivator at or above Reincarnation-Min-Realm-Ordinal (4 = Nascent Soul) may give up their current realm early, dropping Reincarnation-Realms-Dropped realms (floored at Body Refinement) in exchange for a permanent bloodline grant: min(Reincarnation-Bloodline-Points-Max-Per-Event, givenUpRealmOrdinal * Reincarnation-Bloodline-Points-Per-Realm) points, banked cumulatively in this account's Reincarnation Ledger entry. Every cultivator confirmed-connected to this account across the Dao Inheritance web (Master-Disciple bonds unconditionally, Legacy heir edges only once confirmed) shares a qiGainMultiplier bonus of min(Reincarnation-Bloodline-Bonus-Cap-Percent, Reincarnation-Bloodline-Bonus-Per-Point-Percent * combinedLineagePoints)% - including a solo reincarnator with no confirmed edges yet, who earns a bonus off their own points alone. Techniques, skill tree, Dao, sect membership, equipment and titles are all preserved, exactly like Ascension's own prestige reset. Reincarnation-Lethal false leaves a sliver of health from the ritual's tribulation strikes, same rule as Tribulation-Lethal/Ascension-Lethal. Reincarnation-Cooldown-Hours-On-Success (default 24, 0 disables it) is an admin dial between successful completions for the SAME account - the realm-drop's own re-climb requirement throttles a repeat loop too, but this keeps the skill-point-preserving loop from being cheaper than Ascension's own equivalent.";
    /**
     * Starts equal to the default so that a freshly built instance already passes the description
     * check in ifConfigUpdate.
     */
    private String ReincarnationDesc = this.ReincarnationDescDefault;

    /**
     * Brings the three informational values in line with the defaults in this class. The gameplay
     * values are never touched, so a stored balance setting survives the update.
     */
    public boolean ifConfigUpdate() {
        // The flag accumulates instead of returning early, so every check runs and every stale
        // value is reset in a single call.
        boolean configUpdated = false;

        // The comparison ignores case, so a stored name that differs only in letter case is left
        // as it is.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        // Only raises the version. A stored version higher than the default is kept unchanged and
        // does not set the flag.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }

        // Also ignores case, so edits that change only capitalisation survive, while any other
        // edit is reverted.
        if (!this.ReincarnationDesc.equalsIgnoreCase(this.ReincarnationDescDefault)) {
            configUpdated = true;
            this.ReincarnationDesc = this.ReincarnationDescDefault;
        }

        // True means at least one of the three values was changed in memory on this call.
        return configUpdated;
    }

    // --- Getters and Setters --- //

    public boolean isReincarnationEnabled() { return this.ReincarnationEnabled; }

    /**
     * The setters store values as given, with no range checks. For example, a negative radius or a
     * zero interval is accepted unchanged.
     */
    public void setReincarnationEnabled(boolean value) { this.ReincarnationEnabled = value; }

    public int getReincarnationMinRealmOrdinal() { return this.ReincarnationMinRealmOrdinal; }

    /**
     * Compared against a realm ordinal; per the description text, a cultivator qualifies at or
     * above this value.
     */
    public void setReincarnationMinRealmOrdinal(int value) { this.ReincarnationMinRealmOrdinal = value; }

    public int getReincarnationRealmsDropped() { return this.ReincarnationRealmsDropped; }

    public void setReincarnationRealmsDropped(int value) { this.ReincarnationRealmsDropped = value; }

    public float getReincarnationBaseSeconds() { return this.ReincarnationBaseSeconds; }

    /**
     * Together with the strike interval, this sets the ritual's length. With the defaults, 900
     * seconds hold 45 intervals of 20 seconds.
     */
    public void setReincarnationBaseSeconds(float value) { this.ReincarnationBaseSeconds = value; }

    public float getReincarnationStrikeIntervalSeconds() { return this.ReincarnationStrikeIntervalSeconds; }

    public void setReincarnationStrikeIntervalSeconds(float value) { this.ReincarnationStrikeIntervalSeconds = value; }

    public float getReincarnationDamagePercentOfMaxHealth() { return this.ReincarnationDamagePercentOfMaxHealth; }

    public void setReincarnationDamagePercentOfMaxHealth(float value) { this.ReincarnationDamagePercentOfMaxHealth = value; }

    public float getReincarnationDamageEscalationPerStrike() { return this.ReincarnationDamageEscalationPerStrike; }

    public void setReincarnationDamageEscalationPerStrike(float value) { this.ReincarnationDamageEscalationPerStrike = value; }

    public float getReincarnationStormRadius() { return this.ReincarnationStormRadius; }

    public void setReincarnationStormRadius(float value) { this.ReincarnationStormRadius = value; }

    public float getReincarnationCooldownSecondsOnFailure() { return this.ReincarnationCooldownSecondsOnFailure; }

    public void setReincarnationCooldownSecondsOnFailure(float value) { this.ReincarnationCooldownSecondsOnFailure = value; }

    public boolean isReincarnationLethal() { return this.ReincarnationLethal; }

    /**
     * When false, the description text says strikes leave a sliver of health, using the same rule
     * as the other lethal toggles.
     */
    public void setReincarnationLethal(boolean value) { this.ReincarnationLethal = value; }

    public float getReincarnationCooldownHoursOnSuccess() { return this.ReincarnationCooldownHoursOnSuccess; }

    public void setReincarnationCooldownHoursOnSuccess(float value) { this.ReincarnationCooldownHoursOnSuccess = value; }

    public int getReincarnationBloodlinePointsPerRealm() { return this.ReincarnationBloodlinePointsPerRealm; }

    /**
     * Changing this also moves the ordinal at which the per-event cap starts to bind. For example,
     * with a value of 20, the cap of 60 binds from ordinal 3.
     */
    public void setReincarnationBloodlinePointsPerRealm(int value) { this.ReincarnationBloodlinePointsPerRealm = value; }

    public int getReincarnationBloodlinePointsMaxPerEvent() { return this.ReincarnationBloodlinePointsMaxPerEvent; }

    /**
     * Bounds the points granted by a single event. Points still bank cumulatively across events,
     * per the description text.
     */
    public void setReincarnationBloodlinePointsMaxPerEvent(int value) { this.ReincarnationBloodlinePointsMaxPerEvent = value; }

    public float getReincarnationBloodlineBonusPerPointPercent() { return this.ReincarnationBloodlineBonusPerPointPercent; }

    public void setReincarnationBloodlineBonusPerPointPercent(float value) { this.ReincarnationBloodlineBonusPerPointPercent = value; }

    public float getReincarnationBloodlineBonusCapPercent() { return this.ReincarnationBloodlineBonusCapPercent; }

    /**
     * The bonus cap is expressed in percent, matching the per-point value, so 30 means 30% and not
     * a factor of 30.
     */
    public void setReincarnationBloodlineBonusCapPercent(float value) { this.ReincarnationBloodlineBonusCapPercent = value; }
}
