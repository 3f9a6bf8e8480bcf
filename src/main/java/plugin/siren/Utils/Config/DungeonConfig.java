/*
 * Holds the tunable settings of the party dungeon and its boss fight, and maps each one to a named
 * key in a serialized config through CODEC. On decode, the codec builds an instance with the
 * no-arg constructor, so every field starts at its initializer, and then applies each decoded key
 * through its setter lambda. On encode, it reads each value back through its getter lambda. After
 * loading, ifConfigUpdate resets the name, raises an older version number, and puts back the
 * description texts, reporting whether any of these changed. The remaining getters and setters
 * expose the gameplay numbers unchanged, with no bounds or cross-field checks.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class DungeonConfig {

    /**
     * Each append pairs a key string and value codec with a setter and a getter lambda, and the
     * chain order sets the order entries are handled. The key strings are the names read from and
     * written to the file, so renaming one means values stored under the old name no longer reach
     * that field. The value codec must match the field type, such as FLOAT for float fields and
     * INTEGER for int fields.
     */
    public static final BuilderCodec<DungeonConfig> CODEC = BuilderCodec.builder(DungeonConfig.class, DungeonConfig::new)

            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion).add()
            // Blank spacer entry in the written config file
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            .append(new KeyedCodec<>("Dungeon-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.DungeonEnabled = value,
                    config -> config.DungeonEnabled).add()
            .append(new KeyedCodec<>("Description-General", Codec.STRING),
                    (config, value) -> config.GeneralDesc = value,
                    config -> config.GeneralDesc).add()

            .append(new KeyedCodec<>("Dungeon-Entrance-World", Codec.STRING),
                    (config, value) -> config.EntranceWorld = value,
                    config -> config.EntranceWorld).add()
            .append(new KeyedCodec<>("Dungeon-Entrance-X", Codec.FLOAT),
                    (config, value) -> config.EntranceX = value,
                    config -> config.EntranceX).add()
            .append(new KeyedCodec<>("Dungeon-Entrance-Y", Codec.FLOAT),
                    (config, value) -> config.EntranceY = value,
                    config -> config.EntranceY).add()
            .append(new KeyedCodec<>("Dungeon-Entrance-Z", Codec.FLOAT),
                    (config, value) -> config.EntranceZ = value,
                    config -> config.EntranceZ).add()
            .append(new KeyedCodec<>("Dungeon-Entrance-Radius-Blocks", Codec.FLOAT),
                    (config, value) -> config.EntranceRadiusBlocks = value,
                    config -> config.EntranceRadiusBlocks).add()
            .append(new KeyedCodec<>("Description-Entry", Codec.STRING),
                    (config, value) -> config.EntryDesc = value,
                    config -> config.EntryDesc).add()

            .append(new KeyedCodec<>("Dungeon-Party-Min-Size", Codec.INTEGER),
                    (config, value) -> config.PartyMinSize = value,
                    config -> config.PartyMinSize).add()
            .append(new KeyedCodec<>("Dungeon-Party-Max-Size", Codec.INTEGER),
                    (config, value) -> config.PartyMaxSize = value,
                    config -> config.PartyMaxSize).add()

            .append(new KeyedCodec<>("Dungeon-Boss-Max-Health", Codec.FLOAT),
                    (config, value) -> config.BossMaxHealth = value,
                    config -> config.BossMaxHealth).add()
            .append(new KeyedCodec<>("Description-Boss", Codec.STRING),
                    (config, value) -> config.BossDesc = value,
                    config -> config.BossDesc).add()

            .append(new KeyedCodec<>("Dungeon-Boss-Phase2-Threshold", Codec.FLOAT),
                    (config, value) -> config.Phase2Threshold = value,
                    config -> config.Phase2Threshold).add()
            .append(new KeyedCodec<>("Dungeon-Boss-Phase3-Threshold", Codec.FLOAT),
                    (config, value) -> config.Phase3Threshold = value,
                    config -> config.Phase3Threshold).add()
            .append(new KeyedCodec<>("Description-Phases", Codec.STRING),
                    (config, value) -> config.PhasesDesc = value,
                    config -> config.PhasesDesc).add()

            .append(new KeyedCodec<>("Dungeon-Hazard-Damage", Codec.FLOAT),
                    (config, value) -> config.HazardDamage = value,
                    config -> config.HazardDamage).add()
            .append(new KeyedCodec<>("Dungeon-Hazard-Radius-Blocks", Codec.FLOAT),
                    (config, value) -> config.HazardRadiusBlocks = value,
                    config -> config.HazardRadiusBlocks).add()
            .append(new KeyedCodec<>("Dungeon-Hazard-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> config.HazardIntervalSeconds = value,
                    config -> config.HazardIntervalSeconds).add()
            .append(new KeyedCodec<>("Dungeon-Hazard-Warning-Seconds", Codec.FLOAT),
                    (config, value) -> config.HazardWarningSeconds = value,
                    config -> config.HazardWarningSeconds).add()
            .append(new KeyedCodec<>("Description-Hazard", Codec.STRING),
                    (config, value) -> config.HazardDesc = value,
                    config -> config.HazardDesc).add()

            .append(new KeyedCodec<>("Dungeon-Enrage-Brace-Damage", Codec.FLOAT),
                    (config, value) -> config.EnrageBraceDamage = value,
                    config -> config.EnrageBraceDamage).add()
            .append(new KeyedCodec<>("Dungeon-Enrage-Brace-Radius-Blocks", Codec.FLOAT),
                    (config, value) -> config.EnrageBraceRadiusBlocks = value,
                    config -> config.EnrageBraceRadiusBlocks).add()
            .append(new KeyedCodec<>("Dungeon-Enrage-Brace-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> config.EnrageBraceIntervalSeconds = value,
                    config -> config.EnrageBraceIntervalSeconds).add()
            .append(new KeyedCodec<>("Dungeon-Enrage-Brace-Warning-Seconds", Codec.FLOAT),
                    (config, value) -> config.EnrageBraceWarningSeconds = value,
                    config -> config.EnrageBraceWarningSeconds).add()
            .append(new KeyedCodec<>("Dungeon-Enrage-Speed-Effect-Id", Codec.STRING),
                    (config, value) -> config.EnrageSpeedEffectId = value,
                    config -> config.EnrageSpeedEffectId).add()
            .append(new KeyedCodec<>("Description-Enrage", Codec.STRING),
                    (config, value) -> config.EnrageDesc = value,
                    config -> config.EnrageDesc).add()

            .append(new KeyedCodec<>("Dungeon-Timeout-Minutes", Codec.FLOAT),
                    (config, value) -> config.TimeoutMinutes = value,
                    config -> config.TimeoutMinutes).add()
            .append(new KeyedCodec<>("Dungeon-Reward-Contribution-Tiers", Codec.STRING),
                    (config, value) -> config.RewardContributionTiers = value,
                    config -> config.RewardContributionTiers).add()
            .append(new KeyedCodec<>("Description-Rewards", Codec.STRING),
                    (config, value) -> config.RewardsDesc = value,
                    config -> config.RewardsDesc).add()

            .build();

    /**
     * Default name that ifConfigUpdate compares against and writes back, so a name edited in the
     * file is replaced on the next update check.
     */
    private String ConfigNameDefault = "Dungeon Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * Current schema version. ifConfigUpdate only raises a stored version to this value and never
     * lowers it: a loaded 2 becomes 3 and is reported as a change, while a loaded 5 stays 5.
     */
    private final int ConfigVersionDefault = 3;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Receives whatever the spacer key decodes to. The codec's getter ignores it and always writes
     * a literal single space.
     */
    private String Space = " ";

    /**
     * Read through isDungeonEnabled. It defaults to true when constructed.
     */
    private boolean DungeonEnabled = true;
    /**
     * Each Description-* text has a matching *Default field that ifConfigUpdate restores. Edits
     * made to these texts in the file are therefore overwritten unless they differ from the
     * default only by letter case.
     */
    private String GeneralDescDefault = "Dungeon-Enabled is the master switch for the whole party Dungeon/Raid system (The Sunken Foundry).";
    private String GeneralDesc = GeneralDescDefault;

    /**
     * Entrance gate position as a world name plus X/Y/Z floats and a radius in blocks. The
     * defaults put the point at height 64 with a radius of 6 blocks.
     */
    private String EntranceWorld = "";
    private float EntranceX = 0.0F;
    private float EntranceY = 64.0F;
    private float EntranceZ = 0.0F;
    private float EntranceRadiusBlocks = 6.0F;
    private String EntryDescDefault = "Dungeon-Entrance-World/-X/-Y/-Z/-Radius-Blocks is the physical gate every party member must stand within before the leader can start a run. Which instance asset and boss role each dungeon spawns is fixed per-dungeon (see DungeonDefinitions), not configured here.";
    private String EntryDesc = EntryDescDefault;

    /**
     * Party size bounds are stored exactly as given. Neither the codec nor the setters enforce
     * positivity or that the minimum stays at or below the maximum, so any such rule has to be
     * applied where these values are read.
     */
    private int PartyMinSize = 1;
    private int PartyMaxSize = 4;

    /**
     * Boss health pool, stored as a float.
     */
    private float BossMaxHealth = 6000.0F;
    private String BossDescDefault = "Dungeon-Boss-Max-Health is every dungeon boss's health pool. Which NPCRole spawns and where is fixed per-dungeon in DungeonDefinitions, not configured here.";
    private String BossDesc = BossDescDefault;

    /**
     * Read as falling fractions of the boss's maximum health, as the phases description states.
     * With the default 6000 health, phase 2 starts at 0.75 × 6000 = 4500 and phase 3 at 0.40 ×
     * 6000 = 2400. Nothing here keeps Phase3Threshold below Phase2Threshold.
     */
    private float Phase2Threshold = 0.75F;
    private float Phase3Threshold = 0.40F;
    private String PhasesDescDefault = "Dungeon-Boss-Phase2/3-Threshold are FALLING HP fractions (of max health) at which the Foundry Warden advances a phase - Phase 1 is melee/slam only (native NPC combat AI), Phase 2 adds the molten-floor hazard, Phase 3 adds the enrage brace attack. Each phase is entered exactly once, in order, and never reverts even if the boss is somehow healed.";
    private String PhasesDesc = PhasesDescDefault;

    /**
     * Molten-floor hazard tuning. The defaults give a zone every 6 seconds that lands 2 seconds
     * after its warning for 14 damage within 4 blocks. The warning time is independent of the
     * interval, and no check keeps it shorter.
     */
    private float HazardDamage = 14.0F;
    private float HazardRadiusBlocks = 4.0F;
    private float HazardIntervalSeconds = 6.0F;
    private float HazardWarningSeconds = 2.0F;
    private String HazardDescDefault = "From Phase 2 onward, every Dungeon-Hazard-Interval-Seconds a molten-floor zone is telegraphed near the Foundry Warden and, Dungeon-Hazard-Warning-Seconds later, deals Dungeon-Hazard-Damage to every party member within Dungeon-Hazard-Radius-Blocks of it.";
    private String HazardDesc = HazardDescDefault;

    /**
     * Enrage brace tuning. The defaults give a hit every 9 seconds, landing 1.5 seconds after its
     * warning, for 55 damage within 6 blocks.
     */
    private float EnrageBraceDamage = 55.0F;
    private float EnrageBraceRadiusBlocks = 6.0F;
    private float EnrageBraceIntervalSeconds = 9.0F;
    private float EnrageBraceWarningSeconds = 1.5F;
    /**
     * Identifier of the effect applied on phase 3 entry. It is kept as plain text with no lookup
     * or validation in this class.
     */
    private String EnrageSpeedEffectId = "Cultivation_DungeonBoss_FoundryWarden_Enrage";
    private String EnrageDescDefault = "From Phase 3 onward, every Dungeon-Enrage-Brace-Interval-Seconds the Foundry Warden telegraphs a heavy brace hit (title + particle warning), then Dungeon-Enrage-Brace-Warning-Seconds later deals Dungeon-Enrage-Brace-Damage to every party member within Dungeon-Enrage-Brace-Radius-Blocks of it. Its native melee/slam attacks continue unchanged throughout every phase. Dungeon-Enrage-Speed-Effect-Id is the EntityEffect applied once on Phase 3 entry that gives the Foundry Warden a real movement-speed boost.";
    private String EnrageDesc = EnrageDescDefault;

    /**
     * Run time limit in minutes, stored as a float. The default 25 corresponds to 1500 seconds.
     */
    private float TimeoutMinutes = 25.0F;
    /**
     * Kept as one raw string and never parsed in this class. Per its description, it holds
     * comma-separated threshold:reward pairs in ascending threshold order, so the default yields
     * three tiers: 50→15, 200→40, 500→80. Splitting and validating the string happen wherever it
     * is read.
     */
    private String RewardContributionTiers = "50:15,200:40,500:80";
    private String RewardsDescDefault = "Dungeon-Timeout-Minutes force-ends an abandoned/stuck run with no reward paid. Dungeon-Reward-Contribution-Tiers is a comma-separated list of threshold:reward pairs, ascending by threshold, paid in Spirit Stones per party member based on their own damage-contribution share once the Foundry Warden falls - see DungeonRewardData for the persisted pending-reward ledger a contributor who is offline at the moment of victory is paid from on next login.";
    private String RewardsDesc = RewardsDescDefault;

    // Restores the name, version and description texts to their defaults; returns true if anything changed
    public boolean ifConfigUpdate() {
        // The flag accumulates across every check with no early return, so all fields are reset in
        // a single call even after the first mismatch.
        boolean configUpdated = false;

        // The comparison ignores case, so a name that differs from the default only in
        // capitalization is left as loaded and not reported as a change. These comparisons need
        // the fields to be non-null; a null field would throw NullPointerException here.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // A strict greater-than means an equal or newer stored version leaves both the field and
        // the flag untouched.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // Like the name check, this one compares case-insensitively. A file text such as an
        // all-lowercase copy of the default survives and does not set the flag.
        if (!GeneralDesc.equalsIgnoreCase(GeneralDescDefault)) {
            configUpdated = true;
            GeneralDesc = GeneralDescDefault;
        }

        // Same restore rule as the general description, applied to the entrance text.
        if (!EntryDesc.equalsIgnoreCase(EntryDescDefault)) {
            configUpdated = true;
            EntryDesc = EntryDescDefault;
        }

        // Same restore rule, applied to the boss text.
        if (!BossDesc.equalsIgnoreCase(BossDescDefault)) {
            configUpdated = true;
            BossDesc = BossDescDefault;
        }

        // Same restore rule, applied to the phases text.
        if (!PhasesDesc.equalsIgnoreCase(PhasesDescDefault)) {
            configUpdated = true;
            PhasesDesc = PhasesDescDefault;
        }

        // Same restore rule, applied to the hazard text.
        if (!HazardDesc.equalsIgnoreCase(HazardDescDefault)) {
            configUpdated = true;
            HazardDesc = HazardDescDefault;
        }

        // Same restore rule, applied to the enrage text.
        if (!EnrageDesc.equalsIgnoreCase(EnrageDescDefault)) {
            configUpdated = true;
            EnrageDesc = EnrageDescDefault;
        }

        // This is the last description check, covering the rewards text. The gameplay values are
        // never touched by this method.
        if (!RewardsDesc.equalsIgnoreCase(RewardsDescDefault)) {
            configUpdated = true;
            RewardsDesc = RewardsDescDefault;
        }

        // True when at least one of the name, version or description checks replaced a value;
        // false when all matched.
        return configUpdated;
    }

    public boolean isDungeonEnabled() {
        return DungeonEnabled;
    }

    /**
     * Changes only this instance's field. Its value reaches a file only if the instance is later
     * encoded through CODEC.
     */
    public void setDungeonEnabled(boolean value) {
        this.DungeonEnabled = value;
    }

    public String getEntranceWorld() {
        return EntranceWorld;
    }

    /**
     * Stored as given with no check that the world exists.
     */
    public void setEntranceWorld(String value) {
        this.EntranceWorld = value;
    }

    public float getEntranceX() {
        return EntranceX;
    }

    public void setEntranceX(float value) {
        this.EntranceX = value;
    }

    public float getEntranceY() {
        return EntranceY;
    }

    public void setEntranceY(float value) {
        this.EntranceY = value;
    }

    public float getEntranceZ() {
        return EntranceZ;
    }

    public void setEntranceZ(float value) {
        this.EntranceZ = value;
    }

    public float getEntranceRadiusBlocks() {
        return EntranceRadiusBlocks;
    }

    /**
     * Any float is accepted, including zero or negative radii.
     */
    public void setEntranceRadiusBlocks(float value) {
        this.EntranceRadiusBlocks = value;
    }

    public int getPartyMinSize() {
        return PartyMinSize;
    }

    /**
     * No lower bound and no comparison with the current maximum.
     */
    public void setPartyMinSize(int value) {
        this.PartyMinSize = value;
    }

    public int getPartyMaxSize() {
        return PartyMaxSize;
    }

    /**
     * No comparison with the current minimum.
     */
    public void setPartyMaxSize(int value) {
        this.PartyMaxSize = value;
    }

    public float getBossMaxHealth() {
        return BossMaxHealth;
    }

    /**
     * Any float is accepted, and the phase thresholds are not rescaled when this value changes.
     */
    public void setBossMaxHealth(float value) {
        this.BossMaxHealth = value;
    }

    public float getPhase2Threshold() {
        return Phase2Threshold;
    }

    /**
     * Stored without any range check or ordering check against the phase 3 threshold.
     */
    public void setPhase2Threshold(float value) {
        this.Phase2Threshold = value;
    }

    public float getPhase3Threshold() {
        return Phase3Threshold;
    }

    /**
     * Stored without any range check or ordering check against the phase 2 threshold.
     */
    public void setPhase3Threshold(float value) {
        this.Phase3Threshold = value;
    }

    public float getHazardDamage() {
        return HazardDamage;
    }

    public void setHazardDamage(float value) {
        this.HazardDamage = value;
    }

    public float getHazardRadiusBlocks() {
        return HazardRadiusBlocks;
    }

    public void setHazardRadiusBlocks(float value) {
        this.HazardRadiusBlocks = value;
    }

    public float getHazardIntervalSeconds() {
        return HazardIntervalSeconds;
    }

    /**
     * The value is not compared with the hazard warning time.
     */
    public void setHazardIntervalSeconds(float value) {
        this.HazardIntervalSeconds = value;
    }

    public float getHazardWarningSeconds() {
        return HazardWarningSeconds;
    }

    /**
     * The value is not compared with the hazard interval.
     */
    public void setHazardWarningSeconds(float value) {
        this.HazardWarningSeconds = value;
    }

    public float getEnrageBraceDamage() {
        return EnrageBraceDamage;
    }

    public void setEnrageBraceDamage(float value) {
        this.EnrageBraceDamage = value;
    }

    public float getEnrageBraceRadiusBlocks() {
        return EnrageBraceRadiusBlocks;
    }

    public void setEnrageBraceRadiusBlocks(float value) {
        this.EnrageBraceRadiusBlocks = value;
    }

    public float getEnrageBraceIntervalSeconds() {
        return EnrageBraceIntervalSeconds;
    }

    /**
     * The value is not compared with the brace warning time.
     */
    public void setEnrageBraceIntervalSeconds(float value) {
        this.EnrageBraceIntervalSeconds = value;
    }

    public float getEnrageBraceWarningSeconds() {
        return EnrageBraceWarningSeconds;
    }

    /**
     * The value is not compared with the brace interval.
     */
    public void setEnrageBraceWarningSeconds(float value) {
        this.EnrageBraceWarningSeconds = value;
    }

    public String getEnrageSpeedEffectId() {
        return EnrageSpeedEffectId;
    }

    /**
     * Replaces the effect identifier text without resolving it.
     */
    public void setEnrageSpeedEffectId(String value) {
        this.EnrageSpeedEffectId = value;
    }

    public float getTimeoutMinutes() {
        return TimeoutMinutes;
    }

    /**
     * Minutes are stored directly, so any conversion to seconds or ticks happens where the value
     * is read.
     */
    public void setTimeoutMinutes(float value) {
        this.TimeoutMinutes = value;
    }

    public String getRewardContributionTiers() {
        return RewardContributionTiers;
    }

    /**
     * Stores the raw tier string without checking its pair format or ascending order. A malformed
     * string is only discovered where it is parsed.
     */
    public void setRewardContributionTiers(String value) {
        this.RewardContributionTiers = value;
    }

}
