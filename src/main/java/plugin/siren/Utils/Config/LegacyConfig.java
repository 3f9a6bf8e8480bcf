/*
 * Holds the settings for the legacy heir buff, plus the codec that maps each one to a named key in
 * a stored config, with setter lambdas writing fields on decode and getter lambdas reading them on
 * encode. After loading, ifConfigUpdate puts back the defaults for the name, for a version below 1
 * and for the description text, and reports whether it changed anything; the numeric settings and
 * the toggle keep their loaded values. The getter for the Qi cost floor applies a hard minimum of
 * 1.0 when read, while the stored and encoded value stays raw.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class LegacyConfig {
    /**
     * Keys are matched by exact text, so renaming one stops values saved under the old name from
     * reaching the field through this entry. The " " entry always encodes a constant single space.
     * The floor entry's getter lambda reads the raw field, not the clamped getter, so a saved
     * value below 1.0 is written back as it was loaded.
     */
    public static final BuilderCodec<LegacyConfig> CODEC = BuilderCodec.<LegacyConfig>builder(LegacyConfig.class, LegacyConfig::new)
            .append(new KeyedCodec<String>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName
            ).add()
            .append(new KeyedCodec<Integer>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion
            ).add()
            .append(new KeyedCodec<String>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " "
            ).add()

            .append(new KeyedCodec<Boolean>("Legacy-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.LegacyEnabled = value,
                    config -> config.LegacyEnabled
            ).add()
            .append(new KeyedCodec<Integer>("Legacy-Min-Retiring-Realm-Ordinal", Codec.INTEGER),
                    (config, value) -> config.LegacyMinRetiringRealmOrdinal = value,
                    config -> config.LegacyMinRetiringRealmOrdinal
            ).add()
            .append(new KeyedCodec<Float>("Legacy-Buff-Reduction-Percent-Per-Realm", Codec.FLOAT),
                    (config, value) -> config.LegacyBuffReductionPercentPerRealm = value,
                    config -> config.LegacyBuffReductionPercentPerRealm
            ).add()
            .append(new KeyedCodec<Float>("Legacy-Buff-Max-Reduction-Percent", Codec.FLOAT),
                    (config, value) -> config.LegacyBuffMaxReductionPercent = value,
                    config -> config.LegacyBuffMaxReductionPercent
            ).add()
            .append(new KeyedCodec<Float>("Legacy-Buff-Duration-Hours", Codec.FLOAT),
                    (config, value) -> config.LegacyBuffDurationHours = value,
                    config -> config.LegacyBuffDurationHours
            ).add()
            .append(new KeyedCodec<Float>("Legacy-Heir-Min-Profile-Age-Hours", Codec.FLOAT),
                    (config, value) -> config.LegacyHeirMinProfileAgeHours = value,
                    config -> config.LegacyHeirMinProfileAgeHours
            ).add()
            .append(new KeyedCodec<Float>("Legacy-Heir-Recent-Profile-Scale-Percent", Codec.FLOAT),
                    (config, value) -> config.LegacyHeirRecentProfileScalePercent = value,
                    config -> config.LegacyHeirRecentProfileScalePercent
            ).add()
            .append(new KeyedCodec<Float>("Legacy-Min-Qi-Cost-Floor-Percent", Codec.FLOAT),
                    (config, value) -> config.LegacyMinQiCostFloorPercent = value,
                    config -> config.LegacyMinQiCostFloorPercent
            ).add()
            .append(new KeyedCodec<String>("Description-Legacy", Codec.STRING),
                    (config, value) -> config.LegacyDesc = value,
                    config -> config.LegacyDesc
            ).add()

            .build();

    /**
     * Reference value that ifConfigUpdate compares ConfigName against and restores it to.
     */
    private String ConfigNameDefault = "Legacy Config";
    private String ConfigName = this.ConfigNameDefault;
    /**
     * The reset check in ifConfigUpdate uses the literal 1, not this constant.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = this.ConfigVersionDefault;

    /**
     * Master toggle. ifConfigUpdate leaves it as loaded.
     */
    private boolean LegacyEnabled = true;
    /**
     * Integer ordinal threshold, default 2, with no range check in its setter.
     */
    private int LegacyMinRetiringRealmOrdinal = 2;
    /**
     * At the defaults, the cap below equals 40 / 2 = 20 steps of this per-realm amount.
     */
    private float LegacyBuffReductionPercentPerRealm = 2.0f;
    private float LegacyBuffMaxReductionPercent = 40.0f;
    /**
     * 72 hours is three days at the default.
     */
    private float LegacyBuffDurationHours = 72.0f;
    private float LegacyHeirMinProfileAgeHours = 24.0f;
    /**
     * Percent on a 0 to 100 scale, so the default 25 means a quarter of the full amount. Values
     * above 100 are not rejected here.
     */
    private float LegacyHeirRecentProfileScalePercent = 25.0f;
    /**
     * Raw floor as loaded or set. Reads go through the getter, which raises anything below the
     * hard minimum.
     */
    private float LegacyMinQiCostFloorPercent = 10.0f;
    /**
     * Static and final, so it cannot be changed through the config or the setters.
     */
    private static final float MIN_QI_COST_FLOOR_PERCENT_HARD_MINIMUM = 1.0f;

    /**
     * Reader-facing text with no getter. ifConfigUpdate overwrites the loaded copy whenever it
     * differs from this default by more than letter case.
     */
    private String LegacyDescDefault = "Legacy-Enabled is the master toggle for /cultivation legacy. When a player permanently deletes one of their real (non-sandbox) profiles at or above Legacy-Min-Retiring-Realm-Ordinal, their designated heir (set with /cultivation legacy heir <player>, independent of any marriage or family relation) receives a temporary breakthrough-cost reduction: Legacy-Buff-Reduction-Percent-Per-Realm for every realm the retiring profile had reached, capped at Legacy-Buff-Max-Reduction-Percent, lasting Legacy-Buff-Duration-Hours from the moment of retirement. If the heir was offline at that moment, the buff waits in a mailbox and is delivered the next time they are truly online - but its Legacy-Buff-Duration-Hours deadline still runs from the moment of retirement, exactly like a duel challenge or a temp profile's own wall-clock expiry, so a buff can still lapse unclaimed. If the heir's own active profile was created less than Legacy-Heir-Min-Profile-Age-Hours ago AT THE MOMENT OF DELIVERY, they receive only Legacy-Heir-Recent-Profile-Scale-Percent of the full amount - closing the loophole of designating an heir long before spinning up a fresh alt specifically to receive the buff. Legacy-Min-Qi-Cost-Floor-Percent is the floor this buff and the skill tree's own Qi Cost Reduction combine down to at most - a breakthrough can never become free.";
    private String LegacyDesc = this.LegacyDescDefault;
    /**
     * Written only when the codec decodes the " " key, and never read in this class.
     */
    private String Space = " ";

    /**
     * Used by the codec as its factory, so every field starts at its initializer before decoded
     * values are applied.
     */
    public LegacyConfig() {}

    /**
     * Resets the name and the description to their defaults when they differ ignoring case, and
     * resets the version when it is below 1. Returns true if any of the three checks changed a
     * field. For example, a version of 0 becomes 1 and the method returns true, while a version of
     * 2 stays 2.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        if (1 > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        if (!this.LegacyDesc.equalsIgnoreCase(this.LegacyDescDefault)) {
            configUpdated = true;
            this.LegacyDesc = this.LegacyDescDefault;
        }

        // False only when the name, version and description all passed their checks.
        return configUpdated;
    }

    /**
     * Plain accessors with no range checks. Only the floor getter adjusts what it returns.
     */
    public boolean isLegacyEnabled() { return this.LegacyEnabled; }
    public void setLegacyEnabled(boolean value) { this.LegacyEnabled = value; }

    public int getLegacyMinRetiringRealmOrdinal() { return this.LegacyMinRetiringRealmOrdinal; }
    public void setLegacyMinRetiringRealmOrdinal(int value) { this.LegacyMinRetiringRealmOrdinal = value; }

    public float getLegacyBuffReductionPercentPerRealm() { return this.LegacyBuffReductionPercentPerRealm; }
    public void setLegacyBuffReductionPercentPerRealm(float value) { this.LegacyBuffReductionPercentPerRealm = value; }

    public float getLegacyBuffMaxReductionPercent() { return this.LegacyBuffMaxReductionPercent; }
    public void setLegacyBuffMaxReductionPercent(float value) { this.LegacyBuffMaxReductionPercent = value; }

    public float getLegacyBuffDurationHours() { return this.LegacyBuffDurationHours; }
    public void setLegacyBuffDurationHours(float value) { this.LegacyBuffDurationHours = value; }

    public float getLegacyHeirMinProfileAgeHours() { return this.LegacyHeirMinProfileAgeHours; }
    public void setLegacyHeirMinProfileAgeHours(float value) { this.LegacyHeirMinProfileAgeHours = value; }

    public float getLegacyHeirRecentProfileScalePercent() { return this.LegacyHeirRecentProfileScalePercent; }
    public void setLegacyHeirRecentProfileScalePercent(float value) { this.LegacyHeirRecentProfileScalePercent = value; }

    /**
     * For example, a stored 0.5 returns 1.0 and a stored 10.0 returns 10.0. A stored NaN comes
     * back as NaN, because Math.max returns NaN when either argument is NaN.
     */
    public float getLegacyMinQiCostFloorPercent() {
        // A hard minimum on top of whatever raw value the config itself
        // holds, so a breakthrough can never become free.
        return Math.max(MIN_QI_COST_FLOOR_PERCENT_HARD_MINIMUM, this.LegacyMinQiCostFloorPercent);
    }
    /**
     * Stores the raw value unchanged. The clamp is applied only on read, so setting 0 keeps 0 in
     * the field while the getter still returns 1.0.
     */
    public void setLegacyMinQiCostFloorPercent(float value) { this.LegacyMinQiCostFloorPercent = value; }
}
