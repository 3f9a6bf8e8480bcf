/*
 * Holds the tunable settings for the inner demon duel, plus the codec that maps each setting to a
 * named key in a stored config. On decode, each key's setter lambda writes its field; on encode,
 * the getter lambda supplies the value. After loading, ifConfigUpdate puts back the defaults for
 * the name, for a version below 1 and for the four description texts, and reports whether it
 * changed anything. The numeric and mode settings keep whatever was loaded. The typed getters and
 * setters cover only those tunable values; the descriptions are reached only through the codec.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class InnerDemonConfig {
    /**
     * Each append pairs a key string and its value codec with a setter used when decoding and a
     * getter used when encoding. Keys are matched by their exact text, so renaming one here means
     * a value saved under the old key is not read into the field by this entry. The " " entry's
     * getter returns a constant single space instead of the Space field, so every encode writes a
     * blank spacer value whatever was decoded.
     */
    public static final BuilderCodec<InnerDemonConfig> CODEC = BuilderCodec.<InnerDemonConfig>builder(
                    InnerDemonConfig.class, InnerDemonConfig::new)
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

            .append(new KeyedCodec<Boolean>("InnerDemon-Enabled",Codec.BOOLEAN),
                    (config, value)-> config.InnerDemonEnabled = value,
                    config -> config.InnerDemonEnabled
            ).add()

            .append(new KeyedCodec<String>("Description-InnerDemon-Trigger",Codec.STRING),
                    (config, value)-> config.InnerDemonTriggerDesc = value,
                    config -> config.InnerDemonTriggerDesc
            ).add()

            .append(new KeyedCodec<Integer>("InnerDemon-Min-Entry-Realm",Codec.INTEGER),
                    (config, value)-> config.InnerDemonMinEntryRealm = value,
                    config -> config.InnerDemonMinEntryRealm
            ).add()

            .append(new KeyedCodec<Float>("InnerDemon-Cooldown-Seconds",Codec.FLOAT),
                    (config, value)-> config.InnerDemonCooldownSeconds = value,
                    config -> config.InnerDemonCooldownSeconds
            ).add()

            .append(new KeyedCodec<Float>("InnerDemon-Duration-Seconds",Codec.FLOAT),
                    (config, value)-> config.InnerDemonDurationSeconds = value,
                    config -> config.InnerDemonDurationSeconds
            ).add()

            .append(new KeyedCodec<Float>("InnerDemon-Pulse-Interval-Seconds",Codec.FLOAT),
                    (config, value)-> config.InnerDemonPulseIntervalSeconds = value,
                    config -> config.InnerDemonPulseIntervalSeconds
            ).add()

            .append(new KeyedCodec<String>("Description-InnerDemon-Entry",Codec.STRING),
                    (config, value)-> config.InnerDemonEntryDesc = value,
                    config -> config.InnerDemonEntryDesc
            ).add()

            .append(new KeyedCodec<Float>("InnerDemon-Max-Composure",Codec.FLOAT),
                    (config, value)-> config.InnerDemonMaxComposure = value,
                    config -> config.InnerDemonMaxComposure
            ).add()

            .append(new KeyedCodec<Float>("InnerDemon-Composure-Drain-Per-Pulse",Codec.FLOAT),
                    (config, value)-> config.InnerDemonComposureDrainPerPulse = value,
                    config -> config.InnerDemonComposureDrainPerPulse
            ).add()

            .append(new KeyedCodec<String>("Description-InnerDemon-Echo",Codec.STRING),
                    (config, value)-> config.InnerDemonEchoDesc = value,
                    config -> config.InnerDemonEchoDesc
            ).add()

            .append(new KeyedCodec<String>("InnerDemon-Debuff-Effect",Codec.STRING),
                    (config, value)-> config.InnerDemonDebuffEffect = value,
                    config -> config.InnerDemonDebuffEffect
            ).add()

            .append(new KeyedCodec<Float>("InnerDemon-Debuff-Duration-Seconds",Codec.FLOAT),
                    (config, value)-> config.InnerDemonDebuffDurationSeconds = value,
                    config -> config.InnerDemonDebuffDurationSeconds
            ).add()

            .append(new KeyedCodec<String>("InnerDemon-Failure-Mode",Codec.STRING),
                    (config, value)-> config.InnerDemonFailureMode = value,
                    config -> config.InnerDemonFailureMode
            ).add()

            .append(new KeyedCodec<Float>("InnerDemon-Failure-Qi-Loss-Percent",Codec.FLOAT),
                    (config, value)-> config.InnerDemonFailureQiLossPercent = value,
                    config -> config.InnerDemonFailureQiLossPercent
            ).add()

            .append(new KeyedCodec<Float>("InnerDemon-Failure-Injury-Chance",Codec.FLOAT),
                    (config, value)-> config.InnerDemonFailureInjuryChance = value,
                    config -> config.InnerDemonFailureInjuryChance
            ).add()

            .append(new KeyedCodec<Float>("InnerDemon-Success-Qi-Reward",Codec.FLOAT),
                    (config, value)-> config.InnerDemonSuccessQiReward = value,
                    config -> config.InnerDemonSuccessQiReward
            ).add()

            .append(new KeyedCodec<String>("Description-InnerDemon-Outcome",Codec.STRING),
                    (config, value)-> config.InnerDemonOutcomeDesc = value,
                    config -> config.InnerDemonOutcomeDesc
            ).add()

            .build();

    /**
     * Reference value that ifConfigUpdate compares ConfigName against and restores it to.
     */
    private String ConfigNameDefault = "Inner Demon Rival Duel Config";
    private String ConfigName = this.ConfigNameDefault;
    /**
     * ifConfigUpdate tests the version against the literal 1, not against this constant, so
     * changing this default alone does not move the reset threshold.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = this.ConfigVersionDefault;

    /**
     * Feature toggle. ifConfigUpdate does not check it, so a loaded false stays false.
     */
    private boolean InnerDemonEnabled = true;
    /**
     * Reader-facing text with no getter. ifConfigUpdate overwrites the loaded copy whenever it
     * differs from this default by more than letter case, so edits made to it in a stored config
     * do not survive a load and update.
     */
    private String InnerDemonTriggerDescDefault = "/cultivation innerdemon starts the duel - unlike the Hollow Mirror (Dream Trial), this names no site and requires no travel: confronting your own weakness can happen anywhere. If the caller currently has an active Nemesis (see RivalNemesisManager/Rival-Nemesis-* fields on RivalConfig), the phantom wears that Nemesis's name and fights harder the higher its tier; a caller with no active Nemesis instead faces a generic, unnamed echo of their own doubt at baseline intensity.";
    private String InnerDemonTriggerDesc = this.InnerDemonTriggerDescDefault;
    /**
     * Integer gate on entry, default 1. There is no range check here or in its setter.
     */
    private int InnerDemonMinEntryRealm = 1;
    /**
     * 1200 seconds is 20 minutes at the default.
     */
    private float InnerDemonCooldownSeconds = 1200.0F;
    /**
     * With the defaults, 60 / 4 = 15 pulse intervals fit within one duel, so changing either value
     * changes how many pulses a duel gets.
     */
    private float InnerDemonDurationSeconds = 60.0F;
    private float InnerDemonPulseIntervalSeconds = 4.0F;
    private String InnerDemonEntryDescDefault = "InnerDemon-Min-Entry-Realm gates /cultivation innerdemon the same way DreamTrial-Min-Entry-Realm gates the Hollow Mirror, just lower by default. InnerDemon-Cooldown-Seconds throttles a retry after ANY attempt ends (success, failure, or an early walkout - same 'every ending charges the cooldown' rule the Hollow Mirror uses, and for the same reason: this is meant to be entered rarely, not farmed). InnerDemon-Duration-Seconds is how long the duel lasts; InnerDemon-Pulse-Interval-Seconds is how often the phantom strikes during that time - deliberately faster-paced than the Hollow Mirror's own pulse, since this is framed as an active duel rather than a held reflection.";
    private String InnerDemonEntryDesc = this.InnerDemonEntryDescDefault;
    /**
     * At the defaults, 100 / 20 = 5 unscaled drains of this size use up the whole composure. Both
     * values are stored as given, so a drain of 0 never lowers composure by this amount.
     */
    private float InnerDemonMaxComposure = 100.0F;
    private float InnerDemonComposureDrainPerPulse = 20.0F;
    /**
     * Kept at its default by ifConfigUpdate, like the other description texts. It has no getter.
     */
    private String InnerDemonEchoDescDefault = "echoIntensity (0..1) is how strong the phantom hits: 0 for a generic echo of your own doubt (no active Nemesis), rising toward 1 as your actual Nemesis's tier climbs toward Rival-Nemesis-Max-Tier (RivalConfig). It scales BOTH the pulse drain (InnerDemon-Composure-Drain-Per-Pulse * (0.5 + echoIntensity), same shape the Heart-Devil Trial uses for its own lean fraction) and the success reward (InnerDemon-Success-Qi-Reward * (1 + echoIntensity)) - the fiercer the grudge you carry into the duel, the harder it hits and the more it pays off to win. Snapshotted once when the duel begins, so a Nemesis event resolving mid-duel elsewhere never changes an attempt already in progress.";
    private String InnerDemonEchoDesc = this.InnerDemonEchoDescDefault;
    /**
     * Effect name kept as a plain string. Nothing in this class checks it against known effects.
     */
    private String InnerDemonDebuffEffect = "Stun";
    private float InnerDemonDebuffDurationSeconds = 1.5F;
    /**
     * Mode name kept as a plain string and not validated here. The outcome description text names
     * DEMOTE, QI_LOSS and INJURY as the modes. The setter maps null to this same default.
     */
    private String InnerDemonFailureMode = "QI_LOSS";
    /**
     * Expressed on a 0 to 100 scale (30 means 30 percent), while the injury chance below defaults
     * to 0.6 rather than to a 0 to 100 value. Mixing the two scales when editing gives very
     * different results.
     */
    private float InnerDemonFailureQiLossPercent = 30.0F;
    private float InnerDemonFailureInjuryChance = 0.6F;
    /**
     * Base reward before any scaling. The outcome description text states it is multiplied by (1 +
     * echoIntensity).
     */
    private float InnerDemonSuccessQiReward = 500.0F;
    private String InnerDemonOutcomeDescDefault = "Holding composure for the full InnerDemon-Duration-Seconds succeeds, banking InnerDemon-Success-Qi-Reward * (1 + echoIntensity) Qi outright. Breaking (composure hits zero) or leaving early triggers InnerDemon-Failure-Mode: DEMOTE drops a sub-stage; QI_LOSS costs InnerDemon-Failure-Qi-Loss-Percent % of banked Qi; INJURY rolls InnerDemon-Failure-Injury-Chance for a lingering meridian injury and costs no Qi at all. A loss to your own inner demon never touches your real Nemesis's win/loss record - it is a private defeat, not a rematch. Every attempt, win or lose, starts InnerDemon-Cooldown-Seconds before another may begin.";
    private String InnerDemonOutcomeDesc = this.InnerDemonOutcomeDescDefault;

    /**
     * Written only when the codec decodes the " " key. Nothing in this class reads it, and
     * encoding ignores it.
     */
    private String Space = " ";

    /**
     * Used by the codec as its factory, so a decoded instance starts with every field at its
     * initializer before the setter lambdas run.
     */
    public InnerDemonConfig() {
    }

    /**
     * Resets the name and the four description texts to their defaults when they differ ignoring
     * case, and resets the version when it is below 1. Returns true if any of these six checks
     * changed a field, so a caller can tell the loaded form is out of date. For example, a loaded
     * ConfigVersion of 0 becomes 1 and the method returns true, while a version of 3 is left as 3.
     * A name that differs only in letter case counts as matching and is kept as loaded.
     */
    public boolean ifConfigUpdate(){
        boolean configUpdated=false;

        if(!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)){
            configUpdated=true;
            this.ConfigName= this.ConfigNameDefault;
        }
        // Only versions below 1 are reset. Any higher number, including ones above the default,
        // passes unchanged.
        if(1 > this.ConfigVersion){
            configUpdated=true;
            this.ConfigVersion= this.ConfigVersionDefault;
        }
        if(!this.InnerDemonTriggerDesc.equalsIgnoreCase(this.InnerDemonTriggerDescDefault)){
            configUpdated = true;
            this.InnerDemonTriggerDesc = this.InnerDemonTriggerDescDefault;
        }
        if(!this.InnerDemonEntryDesc.equalsIgnoreCase(this.InnerDemonEntryDescDefault)){
            configUpdated = true;
            this.InnerDemonEntryDesc = this.InnerDemonEntryDescDefault;
        }
        if(!this.InnerDemonEchoDesc.equalsIgnoreCase(this.InnerDemonEchoDescDefault)){
            configUpdated = true;
            this.InnerDemonEchoDesc = this.InnerDemonEchoDescDefault;
        }
        if(!this.InnerDemonOutcomeDesc.equalsIgnoreCase(this.InnerDemonOutcomeDescDefault)){
            configUpdated = true;
            this.InnerDemonOutcomeDesc = this.InnerDemonOutcomeDescDefault;
        }

        // False only when all six checks found the loaded values already matching.
        return configUpdated;
    }

    /**
     * Plain accessors with no range or sign checks, so zero, negative or out-of-range values are
     * stored and returned exactly as set. The failure-mode setter is the only one that normalizes
     * its input.
     */
    public boolean isInnerDemonEnabled() { return this.InnerDemonEnabled; }
    public void setInnerDemonEnabled(boolean value) { this.InnerDemonEnabled = value; }

    public int getInnerDemonMinEntryRealm() { return this.InnerDemonMinEntryRealm; }
    public void setInnerDemonMinEntryRealm(int value) { this.InnerDemonMinEntryRealm = value; }

    public float getInnerDemonCooldownSeconds() { return this.InnerDemonCooldownSeconds; }
    public void setInnerDemonCooldownSeconds(float value) { this.InnerDemonCooldownSeconds = value; }

    public float getInnerDemonDurationSeconds() { return this.InnerDemonDurationSeconds; }
    public void setInnerDemonDurationSeconds(float value) { this.InnerDemonDurationSeconds = value; }

    public float getInnerDemonPulseIntervalSeconds() { return this.InnerDemonPulseIntervalSeconds; }
    public void setInnerDemonPulseIntervalSeconds(float value) { this.InnerDemonPulseIntervalSeconds = value; }

    public float getInnerDemonMaxComposure() { return this.InnerDemonMaxComposure; }
    public void setInnerDemonMaxComposure(float value) { this.InnerDemonMaxComposure = value; }

    public float getInnerDemonComposureDrainPerPulse() { return this.InnerDemonComposureDrainPerPulse; }
    public void setInnerDemonComposureDrainPerPulse(float value) { this.InnerDemonComposureDrainPerPulse = value; }

    public String getInnerDemonDebuffEffect() { return this.InnerDemonDebuffEffect; }
    public void setInnerDemonDebuffEffect(String value) { this.InnerDemonDebuffEffect = value; }

    public float getInnerDemonDebuffDurationSeconds() { return this.InnerDemonDebuffDurationSeconds; }
    public void setInnerDemonDebuffDurationSeconds(float value) { this.InnerDemonDebuffDurationSeconds = value; }

    /**
     * Returns whatever was decoded or set. Callers that compare it to mode names must handle
     * unexpected text themselves.
     */
    public String getInnerDemonFailureMode() { return this.InnerDemonFailureMode; }
    /**
     * A null argument becomes "QI_LOSS", matching the field default. The codec's setter lambda
     * assigns the field directly, so this fallback applies only to calls of this setter.
     */
    public void setInnerDemonFailureMode(String value) { this.InnerDemonFailureMode = (value == null) ? "QI_LOSS" : value; }

    public float getInnerDemonFailureQiLossPercent() { return this.InnerDemonFailureQiLossPercent; }
    public void setInnerDemonFailureQiLossPercent(float value) { this.InnerDemonFailureQiLossPercent = value; }

    public float getInnerDemonFailureInjuryChance() { return this.InnerDemonFailureInjuryChance; }
    public void setInnerDemonFailureInjuryChance(float value) { this.InnerDemonFailureInjuryChance = value; }

    public float getInnerDemonSuccessQiReward() { return this.InnerDemonSuccessQiReward; }
    public void setInnerDemonSuccessQiReward(float value) { this.InnerDemonSuccessQiReward = value; }
}
