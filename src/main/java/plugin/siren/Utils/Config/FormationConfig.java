/*
 * Holds the tunable settings for the formation feature and maps each one to a named key through
 * CODEC, so the whole object can be decoded from and encoded back to a config document. The
 * settings cover the master toggles, the radius and strength values of three formation kinds, and
 * the altar tier steps. After loading, ifConfigUpdate resets the name, a lower version and the
 * description texts to their defaults and reports whether anything changed; it leaves every
 * tunable value the owner set alone. Other code reads or adjusts the values at runtime through the
 * getters, the setters and getRadiusChunks.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import plugin.siren.ECS.Formation.FormationType;

public class FormationConfig {
    /**
     * Each append pairs a key and a value codec with a setter lambda used when decoding and a
     * getter lambda used when encoding, add closes that entry, and build produces the codec. The
     * key spelled as a single space is a spacer: its setter stores into Space, but its getter
     * ignores the field and always writes one space. Decoding matches by key string, so renaming a
     * key here means values saved under the old name are no longer read into their field.
     */
    public static final BuilderCodec<FormationConfig> CODEC = (((((((((((((((((((((((((((BuilderCodec.builder(FormationConfig.class, FormationConfig::new)
        .append(new KeyedCodec<>("ConfigName", Codec.STRING),
            (config, value) -> config.ConfigName = value,
            config -> config.ConfigName)
        .add())
        .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
            (config, value) -> config.ConfigVersion = value,
            config -> config.ConfigVersion)
        .add())
        .append(new KeyedCodec<>(" ", Codec.STRING),
            (config, value) -> config.Space = value,
            config -> " ")
        .add())
        .append(new KeyedCodec<>("Formations-Enabled", Codec.BOOLEAN),
            (config, value) -> config.FormationsEnabled = value,
            config -> config.FormationsEnabled)
        .add())
        .append(new KeyedCodec<>("Max-Formations-Per-Controller", Codec.INTEGER),
            (config, value) -> config.MaxFormationsPerController = value,
            config -> config.MaxFormationsPerController)
        .add())
        .append(new KeyedCodec<>("Description-Formations", Codec.STRING),
            (config, value) -> config.FormationsDesc = value,
            config -> config.FormationsDesc)
        .add())

        .append(new KeyedCodec<>("QiGathering-Radius-Chunks", Codec.INTEGER),
            (config, value) -> config.QiGatheringRadiusChunks = value,
            config -> config.QiGatheringRadiusChunks)
        .add())
        .append(new KeyedCodec<>("QiGathering-Regen-Multiplier", Codec.FLOAT),
            (config, value) -> config.QiGatheringRegenMultiplier = value,
            config -> config.QiGatheringRegenMultiplier)
        .add())
        .append(new KeyedCodec<>("QiGathering-Benefits-Everyone", Codec.BOOLEAN),
            (config, value) -> config.QiGatheringBenefitsEveryone = value,
            config -> config.QiGatheringBenefitsEveryone)
        .add())
        .append(new KeyedCodec<>("Description-QiGathering", Codec.STRING),
            (config, value) -> config.QiGatheringDesc = value,
            config -> config.QiGatheringDesc)
        .add())

        .append(new KeyedCodec<>("Warding-Radius-Chunks", Codec.INTEGER),
            (config, value) -> config.WardingRadiusChunks = value,
            config -> config.WardingRadiusChunks)
        .add())
        .append(new KeyedCodec<>("Warding-Outsider-Regen-Multiplier", Codec.FLOAT),
            (config, value) -> config.WardingOutsiderRegenMultiplier = value,
            config -> config.WardingOutsiderRegenMultiplier)
        .add())
        .append(new KeyedCodec<>("Description-Warding", Codec.STRING),
            (config, value) -> config.WardingDesc = value,
            config -> config.WardingDesc)
        .add())

        .append(new KeyedCodec<>("Trapping-Radius-Chunks", Codec.INTEGER),
            (config, value) -> config.TrappingRadiusChunks = value,
            config -> config.TrappingRadiusChunks)
        .add())
        .append(new KeyedCodec<>("Trapping-Interval-Seconds", Codec.FLOAT),
            (config, value) -> config.TrappingIntervalSeconds = value,
            config -> config.TrappingIntervalSeconds)
        .add())
        .append(new KeyedCodec<>("Trapping-Damage-Percent-Of-Max-Health", Codec.FLOAT),
            (config, value) -> config.TrappingDamagePercentOfMaxHealth = value,
            config -> config.TrappingDamagePercentOfMaxHealth)
        .add())
        .append(new KeyedCodec<>("Trapping-Debuff-Effect", Codec.STRING),
            (config, value) -> config.TrappingDebuffEffect = value,
            config -> config.TrappingDebuffEffect)
        .add())
        .append(new KeyedCodec<>("Trapping-Debuff-Duration-Seconds", Codec.FLOAT),
            (config, value) -> config.TrappingDebuffDurationSeconds = value,
            config -> config.TrappingDebuffDurationSeconds)
        .add())
        .append(new KeyedCodec<>("Trapping-Lethal", Codec.BOOLEAN),
            (config, value) -> config.TrappingLethal = value,
            config -> config.TrappingLethal)
        .add())
        .append(new KeyedCodec<>("Description-Trapping", Codec.STRING),
            (config, value) -> config.TrappingDesc = value,
            config -> config.TrappingDesc)
        .add())

        .append(new KeyedCodec<>("Array-Altar-Enabled", Codec.BOOLEAN),
            (config, value) -> config.ArrayAltarEnabled = value,
            config -> config.ArrayAltarEnabled)
        .add())
        .append(new KeyedCodec<>("Array-Tier-Regen-Step", Codec.FLOAT),
            (config, value) -> config.ArrayTierRegenStep = value,
            config -> config.ArrayTierRegenStep)
        .add())
        .append(new KeyedCodec<>("Array-Tier-Warding-Step", Codec.FLOAT),
            (config, value) -> config.ArrayTierWardingStep = value,
            config -> config.ArrayTierWardingStep)
        .add())
        .append(new KeyedCodec<>("Array-Tier-Trap-Damage-Step", Codec.FLOAT),
            (config, value) -> config.ArrayTierTrapDamageStep = value,
            config -> config.ArrayTierTrapDamageStep)
        .add())
        .append(new KeyedCodec<>("Array-Tier-Trap-Debuff-Step-Seconds", Codec.FLOAT),
            (config, value) -> config.ArrayTierTrapDebuffStepSeconds = value,
            config -> config.ArrayTierTrapDebuffStepSeconds)
        .add())
        .append(new KeyedCodec<>("Array-Min-Separation-Blocks", Codec.INTEGER),
            (config, value) -> config.ArrayMinSeparationBlocks = value,
            config -> config.ArrayMinSeparationBlocks)
        .add())

        .append(new KeyedCodec<>("Description-ArrayAltar", Codec.STRING),
            (config, value) -> config.ArrayAltarDesc = value,
            config -> config.ArrayAltarDesc)
        .add()).build();

    /**
     * Reference name that ifConfigUpdate compares ConfigName against and restores.
     */
    private String ConfigNameDefault = "Formation Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * Version this code writes. ifConfigUpdate raises a lower loaded ConfigVersion to it but keeps
     * a higher one, so a file marked 3 stays 3.
     */
    private final int ConfigVersionDefault = 2;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Master switch read through isFormationsEnabled. Nothing in this class ties it to
     * ArrayAltarEnabled, which is stored and toggled on its own.
     */
    private boolean FormationsEnabled = true;
    /**
     * Defaults to 3. No lower or upper bound is enforced here, unlike the forge threshold in
     * GrandDaoConfig.
     */
    private int MaxFormationsPerController = 3;
    /**
     * The Desc texts are documentation written into the config for server owners. ifConfigUpdate
     * replaces any edited copy with these defaults each time it runs, so owner edits to them do
     * not persist.
     */
    private String FormationsDescDefault = "Formations-Enabled is the master toggle. A formation is placed by using its Flag item while standing in a chunk; it anchors to that chunk with a square (Chebyshev) radius. It is controlled by the placer's sect if they are in one, otherwise personally by the placer. Using the same Flag type again on a chunk you already control a formation of that type at removes it. Max-Formations-Per-Controller caps how many a sect (or soloist) may hold at once.";
    private String FormationsDesc = FormationsDescDefault;

    /**
     * Radius in chunks that getRadiusChunks returns for QI_GATHERING.
     */
    private int QiGatheringRadiusChunks = 2;
    /**
     * Stored as a factor rather than a percentage, so the default 1.4 means a 40 percent boost to
     * meditation regen.
     */
    private float QiGatheringRegenMultiplier = 1.4f;
    // When false (default), a Qi-Gathering formation only helps its own controllers (members of
    // the same sect, or the individual placer for a soloist). When true, ANY player meditating
    // within its radius benefits.
    private boolean QiGatheringBenefitsEveryone = false;
    private String QiGatheringDescDefault = "A Qi-Gathering formation multiplies meditation Qi regen by QiGathering-Regen-Multiplier for its controllers (its sect's members, or its personal owner) meditating within QiGathering-Radius-Chunks. If QiGathering-Benefits-Everyone is true, any meditator in range benefits.";
    private String QiGatheringDesc = QiGatheringDescDefault;

    /**
     * Radius in chunks that getRadiusChunks returns for WARDING.
     */
    private int WardingRadiusChunks = 2;
    /**
     * A factor applied to outsiders' meditation regen, per the Warding description; 0.25 leaves
     * them a quarter of their normal rate.
     */
    private float WardingOutsiderRegenMultiplier = 0.25f;
    private String WardingDescDefault = "A Warding formation multiplies meditation Qi regen by Warding-Outsider-Regen-Multiplier for OUTSIDERS (anyone who is not a controller) meditating within Warding-Radius-Chunks; controllers are unaffected. Outsiders also cannot place their own formations on a warded chunk.";
    private String WardingDesc = WardingDescDefault;

    /**
     * Trapping defaults to a one-chunk radius, while the other two kinds default to two.
     * getRadiusChunks returns it for TRAPPING.
     */
    private int TrappingRadiusChunks = 1;
    private float TrappingIntervalSeconds = 3.0f;
    /**
     * Given in percent, not as a fraction: 4.0 means four percent of max health per tick, as the
     * Trapping description states.
     */
    private float TrappingDamagePercentOfMaxHealth = 4.0f;
    /**
     * Effect identifier kept as a plain string. Nothing here checks that an effect by this name
     * exists.
     */
    private String TrappingDebuffEffect = "Root";
    private float TrappingDebuffDurationSeconds = 2.5f;
    /**
     * When false, the Trapping description promises that a trap tick leaves the target alive. That
     * rule is applied by callers of isTrappingLethal, not by this class.
     */
    private boolean TrappingLethal = false;
    private String TrappingDescDefault = "A Trapping formation, every Trapping-Interval-Seconds, roots (via the Trapping-Debuff-Effect entity effect for Trapping-Debuff-Duration-Seconds) and damages (Trapping-Damage-Percent-Of-Max-Health % of max health, through the normal damage pipeline so armor/reductions apply) any INTRUDER (non-controller) within Trapping-Radius-Chunks. Controllers pass through freely. If Trapping-Lethal is false, a trap tick always leaves at least a sliver of health instead of killing.";
    private String TrappingDesc = TrappingDescDefault;

    private boolean ArrayAltarEnabled = true;
    /**
     * Per the ArrayAltar description, the four Array-Tier step values are per-tier increments
     * applied on top of the base Qi-Gathering, Warding and Trapping values. This class only stores
     * them.
     */
    private float ArrayTierRegenStep = 0.2f;
    private float ArrayTierWardingStep = 0.05f;
    private float ArrayTierTrapDamageStep = 1.5f;
    private float ArrayTierTrapDebuffStepSeconds = 0.5f;
    /**
     * Measured in blocks, not chunks like the radius fields. It is exposed through
     * getMinSeparationBlocks and setMinSeparationBlocks.
     */
    private int ArrayMinSeparationBlocks = 64;
    private String ArrayAltarDescDefault = "Array-Altar-Enabled is the altar placement path's own toggle, separate from Formations-Enabled. An altar is a physical block anchor for a Qi-Gathering, Warding or Trapping array that can be grown from tier 0 up to FormationManager.MAX_TIER; Array-Tier-Regen-Step and Array-Tier-Warding-Step are added/subtracted per tier on top of the base multipliers above, Array-Tier-Trap-Damage-Step and Array-Tier-Trap-Debuff-Step-Seconds scale a Trapping altar's strike per tier, and Array-Min-Separation-Blocks is the minimum distance a new altar must keep from another controller's altar.";
    private String ArrayAltarDesc = ArrayAltarDescDefault;

    /**
     * Holds whatever the spacer key decoded. The codec never writes this value back, since its
     * getter emits a fixed single space.
     */
    private String Space = " ";

    /**
     * Resets fixed metadata after a load and returns true if any field was rewritten, which tells
     * the caller the stored document is out of date. Each check runs on its own, so several fields
     * can be reset in one call. ConfigName and every Desc field must be non-null here, because
     * equalsIgnoreCase is called on them. Example: a file with ConfigVersion 1 and untouched texts
     * gets ConfigVersion 2 and a true result. A file with version 5 and nothing else changed
     * returns false.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        // The comparison ignores letter case, so a loaded name of formation config is not reset.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // Only the description texts are reset from here on. Numeric and boolean tuning values are
        // never compared or changed by this method.
        if (!FormationsDesc.equalsIgnoreCase(FormationsDescDefault)) {
            configUpdated = true;
            FormationsDesc = FormationsDescDefault;
        }

        if (!QiGatheringDesc.equalsIgnoreCase(QiGatheringDescDefault)) {
            configUpdated = true;
            QiGatheringDesc = QiGatheringDescDefault;
        }

        if (!WardingDesc.equalsIgnoreCase(WardingDescDefault)) {
            configUpdated = true;
            WardingDesc = WardingDescDefault;
        }

        if (!TrappingDesc.equalsIgnoreCase(TrappingDescDefault)) {
            configUpdated = true;
            TrappingDesc = TrappingDescDefault;
        }

        if (!ArrayAltarDesc.equalsIgnoreCase(ArrayAltarDescDefault)) {
            configUpdated = true;
            ArrayAltarDesc = ArrayAltarDescDefault;
        }

        return configUpdated;
    }

    /**
     * The setters that follow store values as given with no range checks, so a negative radius or
     * multiplier is accepted.
     */
    public boolean isFormationsEnabled() {
        return FormationsEnabled;
    }

    public void setFormationsEnabled(boolean value) {
        FormationsEnabled = value;
    }

    public int getMaxFormationsPerController() {
        return MaxFormationsPerController;
    }

    public void setMaxFormationsPerController(int value) {
        MaxFormationsPerController = value;
    }

    public int getQiGatheringRadiusChunks() {
        return QiGatheringRadiusChunks;
    }

    public void setQiGatheringRadiusChunks(int value) {
        QiGatheringRadiusChunks = value;
    }

    public float getQiGatheringRegenMultiplier() {
        return QiGatheringRegenMultiplier;
    }

    public void setQiGatheringRegenMultiplier(float value) {
        QiGatheringRegenMultiplier = value;
    }

    public boolean isQiGatheringBenefitsEveryone() {
        return QiGatheringBenefitsEveryone;
    }

    public void setQiGatheringBenefitsEveryone(boolean value) {
        QiGatheringBenefitsEveryone = value;
    }

    public int getWardingRadiusChunks() {
        return WardingRadiusChunks;
    }

    public void setWardingRadiusChunks(int value) {
        WardingRadiusChunks = value;
    }

    public float getWardingOutsiderRegenMultiplier() {
        return WardingOutsiderRegenMultiplier;
    }

    public void setWardingOutsiderRegenMultiplier(float value) {
        WardingOutsiderRegenMultiplier = value;
    }

    public int getTrappingRadiusChunks() {
        return TrappingRadiusChunks;
    }

    public void setTrappingRadiusChunks(int value) {
        TrappingRadiusChunks = value;
    }

    public float getTrappingIntervalSeconds() {
        return TrappingIntervalSeconds;
    }

    public void setTrappingIntervalSeconds(float value) {
        TrappingIntervalSeconds = value;
    }

    public float getTrappingDamagePercentOfMaxHealth() {
        return TrappingDamagePercentOfMaxHealth;
    }

    public void setTrappingDamagePercentOfMaxHealth(float value) {
        TrappingDamagePercentOfMaxHealth = value;
    }

    public String getTrappingDebuffEffect() {
        return TrappingDebuffEffect;
    }

    public void setTrappingDebuffEffect(String value) {
        TrappingDebuffEffect = value;
    }

    public float getTrappingDebuffDurationSeconds() {
        return TrappingDebuffDurationSeconds;
    }

    public void setTrappingDebuffDurationSeconds(float value) {
        TrappingDebuffDurationSeconds = value;
    }

    public boolean isTrappingLethal() {
        return TrappingLethal;
    }

    public void setTrappingLethal(boolean value) {
        TrappingLethal = value;
    }

    public boolean isArrayAltarEnabled() {
        return ArrayAltarEnabled;
    }

    public void setArrayAltarEnabled(boolean value) {
        ArrayAltarEnabled = value;
    }

    public float getArrayTierRegenStep() {
        return ArrayTierRegenStep;
    }

    public void setArrayTierRegenStep(float value) {
        ArrayTierRegenStep = value;
    }

    public float getArrayTierWardingStep() {
        return ArrayTierWardingStep;
    }

    public void setArrayTierWardingStep(float value) {
        ArrayTierWardingStep = value;
    }

    public float getArrayTierTrapDamageStep() {
        return ArrayTierTrapDamageStep;
    }

    public void setArrayTierTrapDamageStep(float value) {
        ArrayTierTrapDamageStep = value;
    }

    public float getArrayTierTrapDebuffStepSeconds() {
        return ArrayTierTrapDebuffStepSeconds;
    }

    public void setArrayTierTrapDebuffStepSeconds(float value) {
        ArrayTierTrapDebuffStepSeconds = value;
    }

    /**
     * Accessor pair for the Array-Min-Separation-Blocks key; the Array prefix is dropped from
     * these method names.
     */
    public int getMinSeparationBlocks() {
        return ArrayMinSeparationBlocks;
    }

    public void setMinSeparationBlocks(int value) {
        ArrayMinSeparationBlocks = value;
    }

    /**
     * Picks the radius field that matches the formation kind. The switch expression has three
     * cases and no default, which Java accepts only when they cover every FormationType constant,
     * so adding a constant forces a new case here. A null type throws NullPointerException.
     */
    public int getRadiusChunks(FormationType type) {
        return switch (type) {
            case QI_GATHERING -> QiGatheringRadiusChunks;
            case WARDING -> WardingRadiusChunks;
            case TRAPPING -> TrappingRadiusChunks;
        };
    }
}
