/*
 * Holds the Dream Trial settings as plain fields that start at their initializers and are
 * overwritten by whatever keys CODEC decodes. After loading, ifConfigUpdate pulls the name, an
 * out-of-range version and the three description texts back to the code's defaults and reports
 * whether anything moved. Other code then reads the tunables through the getters, which return the
 * stored values as they are, without clamping. Some tunables also have setters, so their values
 * can change at runtime; the pulse interval, the success reward and the failure loss can only
 * change through the file.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Tunables for the Dream Trial, the Hollow Mirror met inside an open secret realm. Read and
 * written through CODEC; only the name, version and the description strings are ever forced back
 * to defaults.
 */
public class DreamTrialConfig {
    /**
     * Each key string is the name stored on disk, so renaming one stops the codec from reading a
     * value saved under the old name. The " " entry always writes a single space.
     */
    public static final BuilderCodec<DreamTrialConfig> CODEC = BuilderCodec.<DreamTrialConfig>builder(
                    DreamTrialConfig.class, DreamTrialConfig::new)
            .append(new KeyedCodec<String>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName
            ).add()
            .append(new KeyedCodec<Integer>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion
            ).add()
            .append(new KeyedCodec<String>(" ",Codec.STRING),
                    (config,value)->config.Space = value,
                    config -> " "
            ).add()

            .append(new KeyedCodec<Boolean>("DreamTrial-Enabled",Codec.BOOLEAN),
                    (config, value)-> config.DreamTrialEnabled = value,
                    config -> config.DreamTrialEnabled
            ).add()

            .append(new KeyedCodec<String>("Description-DreamTrial-Trigger",Codec.STRING),
                    (config, value)-> config.DreamTrialTriggerDesc = value,
                    config -> config.DreamTrialTriggerDesc
            ).add()

            .append(new KeyedCodec<Integer>("DreamTrial-Min-Entry-Realm",Codec.INTEGER),
                    (config, value)-> config.DreamTrialMinEntryRealm = value,
                    config -> config.DreamTrialMinEntryRealm
            ).add()

            .append(new KeyedCodec<Float>("DreamTrial-Cooldown-Seconds",Codec.FLOAT),
                    (config, value)-> config.DreamTrialCooldownSeconds = value,
                    config -> config.DreamTrialCooldownSeconds
            ).add()

            .append(new KeyedCodec<Float>("DreamTrial-Duration-Seconds",Codec.FLOAT),
                    (config, value)-> config.DreamTrialDurationSeconds = value,
                    config -> config.DreamTrialDurationSeconds
            ).add()

            .append(new KeyedCodec<Float>("DreamTrial-Pulse-Interval-Seconds",Codec.FLOAT),
                    (config, value)-> config.DreamTrialPulseIntervalSeconds = value,
                    config -> config.DreamTrialPulseIntervalSeconds
            ).add()

            .append(new KeyedCodec<String>("Description-DreamTrial-Entry",Codec.STRING),
                    (config, value)-> config.DreamTrialEntryDesc = value,
                    config -> config.DreamTrialEntryDesc
            ).add()

            .append(new KeyedCodec<Float>("DreamTrial-Max-Composure",Codec.FLOAT),
                    (config, value)-> config.DreamTrialMaxComposure = value,
                    config -> config.DreamTrialMaxComposure
            ).add()

            .append(new KeyedCodec<Float>("DreamTrial-Composure-Drain-Per-Pulse",Codec.FLOAT),
                    (config, value)-> config.DreamTrialComposureDrainPerPulse = value,
                    config -> config.DreamTrialComposureDrainPerPulse
            ).add()

            .append(new KeyedCodec<Float>("DreamTrial-Success-Qi-Reward",Codec.FLOAT),
                    (config, value)-> config.DreamTrialSuccessQiReward = value,
                    config -> config.DreamTrialSuccessQiReward
            ).add()

            .append(new KeyedCodec<Float>("DreamTrial-Failure-Qi-Loss-Percent",Codec.FLOAT),
                    (config, value)-> config.DreamTrialFailureQiLossPercent = value,
                    config -> config.DreamTrialFailureQiLossPercent
            ).add()

            .append(new KeyedCodec<String>("Description-DreamTrial-Outcome",Codec.STRING),
                    (config, value)-> config.DreamTrialOutcomeDesc = value,
                    config -> config.DreamTrialOutcomeDesc
            ).add()

            .build();

    /**
     * The *Default fields are the reference values ifConfigUpdate restores.
     */
    private String ConfigNameDefault = "Dream Trial Hollow Mirror Config";
    /**
     * Starts equal to the default, so a file without a ConfigName key leaves nothing for
     * ifConfigUpdate to reset.
     */
    private String ConfigName = this.ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    /**
     * The version check in ifConfigUpdate compares against the literal 1, not against this
     * default, so raising the default alone does not lift older files.
     */
    private int ConfigVersion = this.ConfigVersionDefault;

    private boolean DreamTrialEnabled = true;
    /**
     * The three *Default texts are the only strings ifConfigUpdate compares against; editing one
     * here replaces the matching text in every loaded file on its next check.
     */
    private String DreamTrialTriggerDescDefault = "/cultivation dreamtrial gazes into the Hollow Mirror. The mirror is not found just anywhere: it only answers inside an open secret realm (see SecretRealmConfig) whose gate the cultivator meets, so the trial begins with a journey. Once begun, the cultivator has to stay inside that same realm until the reflection passes - walking out of it, or the realm collapsing around them, ends the attempt as a failure.";
    private String DreamTrialTriggerDesc = this.DreamTrialTriggerDescDefault;
    /**
     * Returned unbounded by its getter, so any integer from the file, including a negative one,
     * reaches callers as written.
     */
    private int DreamTrialMinEntryRealm = 2;
    /**
     * 3600 seconds is one hour between attempts.
     */
    private float DreamTrialCooldownSeconds = 3600.0F;
    private float DreamTrialDurationSeconds = 120.0F;
    /**
     * With the defaults, a 120-second reflection at 10-second intervals holds 120 / 10 = 12
     * pulses. The getter passes the value on unchanged, so the one-second floor named in the
     * description is not applied here.
     */
    private float DreamTrialPulseIntervalSeconds = 10.0F;
    private String DreamTrialEntryDescDefault = "DreamTrial-Min-Entry-Realm gates the Hollow Mirror (0 = Mortal). DreamTrial-Cooldown-Seconds is charged by EVERY ending - success, a broken composure, or a walkout - so the mirror is entered rarely, not farmed. The reflection lasts DreamTrial-Duration-Seconds and tests the cultivator once every DreamTrial-Pulse-Interval-Seconds (never more often than every second): a slower, held reflection rather than the Inner Demon's quick duel. Meditating, another trial or a running breakthrough refuses entry.";
    /**
     * Reset by ifConfigUpdate whenever it differs from its default by more than letter case, so
     * edits made in the file do not last.
     */
    private String DreamTrialEntryDesc = this.DreamTrialEntryDescDefault;
    private float DreamTrialMaxComposure = 100.0F;
    /**
     * With the defaults, 100 composure absorbs 8 full drains of 12 (96), and a ninth takes it to
     * 100 - 108 = -8, within the 12 pulses the duration allows.
     */
    private float DreamTrialComposureDrainPerPulse = 12.0F;
    private float DreamTrialSuccessQiReward = 800.0F;
    /**
     * Stored as a percent (15), not as a fraction (0.15).
     */
    private float DreamTrialFailureQiLossPercent = 15.0F;
    private String DreamTrialOutcomeDescDefault = "Composure starts at DreamTrial-Max-Composure and each pulse drains DreamTrial-Composure-Drain-Per-Pulse of it (a stored Clear-Mind charge spares one pulse). Holding it for the full duration banks DreamTrial-Success-Qi-Reward Qi. Breaking - composure at zero - or leaving the realm early costs DreamTrial-Failure-Qi-Loss-Percent % of the Qi currently banked.";
    private String DreamTrialOutcomeDesc = this.DreamTrialOutcomeDescDefault;

    /**
     * Holds whatever was read for the " " key but is never written back.
     */
    private String Space = " ";

    /**
     * The codec builds each instance through this constructor, so the field initializers are the
     * values kept for any key missing from the file.
     */
    public DreamTrialConfig() {
    }

    /**
     * Returns true when at least one field was reset to its default. Only the name, a version
     * below 1 and the description strings are reset; every tunable keeps what was loaded.
     */
    public boolean ifConfigUpdate(){
        // Each check below only ever sets the flag; none clears it, so one reset anywhere makes
        // the whole call return true.
        boolean configUpdated=false;

        // equalsIgnoreCase keeps a name that differs only in letter case as loaded, and that does
        // not count as a change.
        if(!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)){
            configUpdated=true;
            this.ConfigName= this.ConfigNameDefault;
        }
        // A stored version of 0 or below becomes 1 and counts as a change; a stored 5 is left as
        // it is.
        if(1 > this.ConfigVersion){
            configUpdated=true;
            this.ConfigVersion= this.ConfigVersionDefault;
        }
        // Each description is checked independently, so several can be reset in one call.
        if(!this.DreamTrialTriggerDesc.equalsIgnoreCase(this.DreamTrialTriggerDescDefault)){
            configUpdated = true;
            this.DreamTrialTriggerDesc = this.DreamTrialTriggerDescDefault;
        }
        if(!this.DreamTrialEntryDesc.equalsIgnoreCase(this.DreamTrialEntryDescDefault)){
            configUpdated = true;
            this.DreamTrialEntryDesc = this.DreamTrialEntryDescDefault;
        }
        if(!this.DreamTrialOutcomeDesc.equalsIgnoreCase(this.DreamTrialOutcomeDescDefault)){
            configUpdated = true;
            this.DreamTrialOutcomeDesc = this.DreamTrialOutcomeDescDefault;
        }

        // True means the object now holds values different from those just decoded.
        return configUpdated;
    }

    /**
     * The getters and setters read and write the fields directly, with no validation, so a value
     * set here is also what CODEC writes out.
     */
    public boolean isDreamTrialEnabled() { return this.DreamTrialEnabled; }
    public void setDreamTrialEnabled(boolean value) { this.DreamTrialEnabled = value; }

    public int getDreamTrialMinEntryRealm() { return this.DreamTrialMinEntryRealm; }
    public void setDreamTrialMinEntryRealm(int value) { this.DreamTrialMinEntryRealm = value; }

    public float getDreamTrialCooldownSeconds() { return this.DreamTrialCooldownSeconds; }
    public void setDreamTrialCooldownSeconds(float value) { this.DreamTrialCooldownSeconds = value; }

    public float getDreamTrialDurationSeconds() { return this.DreamTrialDurationSeconds; }
    public void setDreamTrialDurationSeconds(float value) { this.DreamTrialDurationSeconds = value; }

    /**
     * No setter exists, so only the file changes this value.
     */
    public float getDreamTrialPulseIntervalSeconds() { return this.DreamTrialPulseIntervalSeconds; }

    public float getDreamTrialMaxComposure() { return this.DreamTrialMaxComposure; }
    public void setDreamTrialMaxComposure(float value) { this.DreamTrialMaxComposure = value; }

    public float getDreamTrialComposureDrainPerPulse() { return this.DreamTrialComposureDrainPerPulse; }
    public void setDreamTrialComposureDrainPerPulse(float value) { this.DreamTrialComposureDrainPerPulse = value; }

    /**
     * Like the failure percent below, this is read-only from outside this class and is returned
     * exactly as loaded.
     */
    public float getDreamTrialSuccessQiReward() { return this.DreamTrialSuccessQiReward; }

    public float getDreamTrialFailureQiLossPercent() { return this.DreamTrialFailureQiLossPercent; }
}
