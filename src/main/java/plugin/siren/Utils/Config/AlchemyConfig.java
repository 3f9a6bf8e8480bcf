/*
 * Holds the tunable numbers and help texts for pill effects, cauldron refining, pill grading, the
 * alchemy mastery ladder and the tending prompts. CODEC decodes a saved document into an instance
 * made by the no-arg constructor, so the field initializers act as defaults until a decoded value
 * overwrites them, and it encodes by reading the fields back. After decoding, ifConfigUpdate
 * restores the name, raises the version and restores the description texts, and reports whether
 * anything changed. Setters and CODEC store raw values while most getters clamp on each read, so
 * an out-of-range number stays stored as written but callers receive the bounded value.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import plugin.siren.Utils.Alchemy.PillGrade;

/**
 * Fields use PascalCase names that the codec lambdas address directly. Each Default-suffixed
 * string is the built-in text that ifConfigUpdate compares against and writes back.
 */
public class AlchemyConfig {

    /**
     * Each append pairs a file key with a setter lambda used when decoding and a getter lambda
     * used when encoding. The hyphenated keys are separate from the field names, so renaming a
     * field only touches the lambdas, while renaming a key changes what the file must contain.
     * Most setters assign the boxed value straight into a primitive field, which unboxes it. Only
     * the two Sacrifice numbers and the Sacrifice description check for null and substitute a
     * default. The " " entry decodes into Space but always encodes a literal single space.
     */
    public static final BuilderCodec<AlchemyConfig> CODEC = BuilderCodec.builder(AlchemyConfig.class, AlchemyConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (t, v) -> t.ConfigName = v, t -> t.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (t, v) -> t.ConfigVersion = v, t -> t.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (t, v) -> t.Space = v, t -> " ").add()
            .append(new KeyedCodec<>("QiPill-Gain-Multiplier", Codec.FLOAT), (t, v) -> t.QiPillGainMultiplier = v, t -> t.QiPillGainMultiplier).add()
            .append(new KeyedCodec<>("QiPill-Duration-Seconds", Codec.FLOAT), (t, v) -> t.QiPillDurationSeconds = v, t -> t.QiPillDurationSeconds).add()
            .append(new KeyedCodec<>("Description-QiPill", Codec.STRING), (t, v) -> t.QiPillDesc = v, t -> t.QiPillDesc).add()
            .append(new KeyedCodec<>("ClarityPill-Ritual-Speed-Multiplier", Codec.FLOAT), (t, v) -> t.ClarityPillRitualSpeedMultiplier = v, t -> t.ClarityPillRitualSpeedMultiplier).add()
            .append(new KeyedCodec<>("ClarityPill-Duration-Seconds", Codec.FLOAT), (t, v) -> t.ClarityPillDurationSeconds = v, t -> t.ClarityPillDurationSeconds).add()
            .append(new KeyedCodec<>("Description-ClarityPill", Codec.STRING), (t, v) -> t.ClarityPillDesc = v, t -> t.ClarityPillDesc).add()
            .append(new KeyedCodec<>("WardPill-Shield-Charges", Codec.INTEGER), (t, v) -> t.WardPillShieldCharges = v, t -> t.WardPillShieldCharges).add()
            .append(new KeyedCodec<>("WardPill-Max-Stored-Charges", Codec.INTEGER), (t, v) -> t.WardPillMaxStoredCharges = v, t -> t.WardPillMaxStoredCharges).add()
            .append(new KeyedCodec<>("Description-WardPill", Codec.STRING), (t, v) -> t.WardPillDesc = v, t -> t.WardPillDesc).add()
            .append(new KeyedCodec<>("ClearMindPill-Charges", Codec.INTEGER), (t, v) -> t.ClearMindPillCharges = v, t -> t.ClearMindPillCharges).add()
            .append(new KeyedCodec<>("ClearMindPill-Max-Stored-Charges", Codec.INTEGER), (t, v) -> t.ClearMindPillMaxStoredCharges = v, t -> t.ClearMindPillMaxStoredCharges).add()
            .append(new KeyedCodec<>("Description-ClearMindPill", Codec.STRING), (t, v) -> t.ClearMindPillDesc = v, t -> t.ClearMindPillDesc).add()
            .append(new KeyedCodec<>("Description-MendingPill", Codec.STRING), (t, v) -> t.MendingPillDesc = v, t -> t.MendingPillDesc).add()
            // Null-guarded so a missing value falls back to the default.
            .append(new KeyedCodec<>("SacrificePill-Shield-Amount", Codec.FLOAT), (t, v) -> t.SacrificePillShieldAmount = v == null ? 150.0F : v.floatValue(), t -> t.SacrificePillShieldAmount).add()
            .append(new KeyedCodec<>("SacrificePill-Shield-Duration-Seconds", Codec.FLOAT), (t, v) -> t.SacrificePillShieldDurationSeconds = v == null ? 20.0F : v.floatValue(), t -> t.SacrificePillShieldDurationSeconds).add()
            .append(new KeyedCodec<>("Description-SacrificePill", Codec.STRING), (t, v) -> t.SacrificePillDesc = v == null ? t.SacrificePillDescDefault : v, t -> t.SacrificePillDesc).add()
            .append(new KeyedCodec<>("Alchemy-Enabled", Codec.BOOLEAN), (t, v) -> t.AlchemyEnabled = v, t -> t.AlchemyEnabled).add()
            .append(new KeyedCodec<>("Cauldron-Interaction-Radius-Blocks", Codec.FLOAT), (t, v) -> t.CauldronInteractionRadiusBlocks = v, t -> t.CauldronInteractionRadiusBlocks).add()
            .append(new KeyedCodec<>("Herbs-Required-Per-Refine", Codec.INTEGER), (t, v) -> t.HerbsRequiredPerRefine = v, t -> t.HerbsRequiredPerRefine).add()
            .append(new KeyedCodec<>("Refine-Duration-Seconds", Codec.FLOAT), (t, v) -> t.RefineDurationSeconds = v, t -> t.RefineDurationSeconds).add()
            .append(new KeyedCodec<>("Refine-Tick-Interval-Seconds", Codec.FLOAT), (t, v) -> t.RefineTickIntervalSeconds = v, t -> t.RefineTickIntervalSeconds).add()
            .append(new KeyedCodec<>("Refine-Qi-Drain-Per-Second", Codec.FLOAT), (t, v) -> t.RefineQiDrainPerSecond = v, t -> t.RefineQiDrainPerSecond).add()
            .append(new KeyedCodec<>("Refine-Minimum-Qi-To-Start", Codec.FLOAT), (t, v) -> t.RefineMinimumQiToStart = v, t -> t.RefineMinimumQiToStart).add()
            .append(new KeyedCodec<>("Refine-Base-Failure-Chance", Codec.FLOAT), (t, v) -> t.RefineBaseFailureChance = v, t -> t.RefineBaseFailureChance).add()
            .append(new KeyedCodec<>("Refine-Min-Failure-Chance", Codec.FLOAT), (t, v) -> t.RefineMinFailureChance = v, t -> t.RefineMinFailureChance).add()
            .append(new KeyedCodec<>("Refine-Mastery-Failure-Reduction-At-Max", Codec.FLOAT), (t, v) -> t.RefineMasteryFailureReductionAtMax = v, t -> t.RefineMasteryFailureReductionAtMax).add()
            .append(new KeyedCodec<>("Refine-HerbQuality-Failure-Reduction", Codec.FLOAT), (t, v) -> t.RefineHerbQualityFailureReduction = v, t -> t.RefineHerbQualityFailureReduction).add()
            .append(new KeyedCodec<>("Refine-Botch-Chance-Of-Failure", Codec.FLOAT), (t, v) -> t.RefineBotchChanceOfFailure = v, t -> t.RefineBotchChanceOfFailure).add()
            .append(new KeyedCodec<>("Refine-Botch-Explosion-Damage-Percent-Of-Max-Health", Codec.FLOAT), (t, v) -> t.RefineBotchExplosionDamagePercentOfMaxHealth = v, t -> t.RefineBotchExplosionDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Refine-Botch-Explosion-Lethal", Codec.BOOLEAN), (t, v) -> t.RefineBotchExplosionLethal = v, t -> t.RefineBotchExplosionLethal).add()
            .append(new KeyedCodec<>("Description-Alchemy", Codec.STRING), (t, v) -> t.AlchemyDesc = v, t -> t.AlchemyDesc).add()
            .append(new KeyedCodec<>("Grade-Herb-Weight", Codec.FLOAT), (t, v) -> t.GradeHerbWeight = v, t -> t.GradeHerbWeight).add()
            .append(new KeyedCodec<>("Grade-Mastery-Weight", Codec.FLOAT), (t, v) -> t.GradeMasteryWeight = v, t -> t.GradeMasteryWeight).add()
            .append(new KeyedCodec<>("Grade-Random-Jitter", Codec.FLOAT), (t, v) -> t.GradeRandomJitter = v, t -> t.GradeRandomJitter).add()
            .append(new KeyedCodec<>("Grade-Threshold-Mid", Codec.FLOAT), (t, v) -> t.GradeThresholdMid = v, t -> t.GradeThresholdMid).add()
            .append(new KeyedCodec<>("Grade-Threshold-High", Codec.FLOAT), (t, v) -> t.GradeThresholdHigh = v, t -> t.GradeThresholdHigh).add()
            .append(new KeyedCodec<>("Grade-Threshold-Perfect", Codec.FLOAT), (t, v) -> t.GradeThresholdPerfect = v, t -> t.GradeThresholdPerfect).add()
            .append(new KeyedCodec<>("Grade-Potency-Low", Codec.FLOAT), (t, v) -> t.GradePotencyLow = v, t -> t.GradePotencyLow).add()
            .append(new KeyedCodec<>("Grade-Potency-Mid", Codec.FLOAT), (t, v) -> t.GradePotencyMid = v, t -> t.GradePotencyMid).add()
            .append(new KeyedCodec<>("Grade-Potency-High", Codec.FLOAT), (t, v) -> t.GradePotencyHigh = v, t -> t.GradePotencyHigh).add()
            .append(new KeyedCodec<>("Grade-Potency-Perfect", Codec.FLOAT), (t, v) -> t.GradePotencyPerfect = v, t -> t.GradePotencyPerfect).add()
            .append(new KeyedCodec<>("Description-AlchemyGrade", Codec.STRING), (t, v) -> t.AlchemyGradeDesc = v, t -> t.AlchemyGradeDesc).add()
            .append(new KeyedCodec<>("Mastery-Max-Level", Codec.INTEGER), (t, v) -> t.MasteryMaxLevel = v, t -> t.MasteryMaxLevel).add()
            .append(new KeyedCodec<>("Mastery-Base-Xp-Requirement", Codec.FLOAT), (t, v) -> t.MasteryBaseXpRequirement = v, t -> t.MasteryBaseXpRequirement).add()
            .append(new KeyedCodec<>("Mastery-Xp-Growth-Rate", Codec.FLOAT), (t, v) -> t.MasteryXpGrowthRate = v, t -> t.MasteryXpGrowthRate).add()
            .append(new KeyedCodec<>("Mastery-Xp-Per-Success", Codec.FLOAT), (t, v) -> t.MasteryXpPerSuccess = v, t -> t.MasteryXpPerSuccess).add()
            .append(new KeyedCodec<>("Mastery-Xp-Per-Grade-Step", Codec.FLOAT), (t, v) -> t.MasteryXpPerGradeStep = v, t -> t.MasteryXpPerGradeStep).add()
            .append(new KeyedCodec<>("Mastery-Xp-Failure-Fraction", Codec.FLOAT), (t, v) -> t.MasteryXpFailureFraction = v, t -> t.MasteryXpFailureFraction).add()
            .append(new KeyedCodec<>("Description-AlchemyMastery", Codec.STRING), (t, v) -> t.AlchemyMasteryDesc = v, t -> t.AlchemyMasteryDesc).add()
            .append(new KeyedCodec<>("Tending-Enabled", Codec.BOOLEAN), (t, v) -> t.TendingEnabled = v, t -> t.TendingEnabled).add()
            .append(new KeyedCodec<>("Tend-Prompt-Interval-Seconds", Codec.FLOAT), (t, v) -> t.TendPromptIntervalSeconds = v, t -> t.TendPromptIntervalSeconds).add()
            .append(new KeyedCodec<>("Tend-Prompts-Max", Codec.INTEGER), (t, v) -> t.TendPromptsMax = v, t -> t.TendPromptsMax).add()
            .append(new KeyedCodec<>("Tend-Prompt-Lead-In-Seconds", Codec.FLOAT), (t, v) -> t.TendPromptLeadInSeconds = v, t -> t.TendPromptLeadInSeconds).add()
            .append(new KeyedCodec<>("Tend-Window-Seconds-Novice", Codec.INTEGER), (t, v) -> t.TendWindowSecondsNovice = v, t -> t.TendWindowSecondsNovice).add()
            .append(new KeyedCodec<>("Tend-Window-Seconds-Master", Codec.INTEGER), (t, v) -> t.TendWindowSecondsMaster = v, t -> t.TendWindowSecondsMaster).add()
            .append(new KeyedCodec<>("Tend-Sharp-Fraction-Novice", Codec.FLOAT), (t, v) -> t.TendSharpFractionNovice = v, t -> t.TendSharpFractionNovice).add()
            .append(new KeyedCodec<>("Tend-Sharp-Fraction-Master", Codec.FLOAT), (t, v) -> t.TendSharpFractionMaster = v, t -> t.TendSharpFractionMaster).add()
            .append(new KeyedCodec<>("Tend-Reading-Mastery-Threshold", Codec.FLOAT), (t, v) -> t.TendReadingMasteryThreshold = v, t -> t.TendReadingMasteryThreshold).add()
            .append(new KeyedCodec<>("Tend-Score-Sharp", Codec.FLOAT), (t, v) -> t.TendScoreSharp = v, t -> t.TendScoreSharp).add()
            .append(new KeyedCodec<>("Tend-Score-Steady", Codec.FLOAT), (t, v) -> t.TendScoreSteady = v, t -> t.TendScoreSteady).add()
            .append(new KeyedCodec<>("Tend-Miss-Penalty", Codec.FLOAT), (t, v) -> t.TendMissPenalty = v, t -> t.TendMissPenalty).add()
            .append(new KeyedCodec<>("Tend-Fumble-Penalty", Codec.FLOAT), (t, v) -> t.TendFumblePenalty = v, t -> t.TendFumblePenalty).add()
            .append(new KeyedCodec<>("Tend-Miss-Penalty-At-Max-Mastery", Codec.FLOAT), (t, v) -> t.TendMissPenaltyAtMaxMastery = v, t -> t.TendMissPenaltyAtMaxMastery).add()
            .append(new KeyedCodec<>("Tend-Fumble-Penalty-At-Max-Mastery", Codec.FLOAT), (t, v) -> t.TendFumblePenaltyAtMaxMastery = v, t -> t.TendFumblePenaltyAtMaxMastery).add()
            .append(new KeyedCodec<>("Tend-Fumble-Singe-Percent-Of-Max-Health", Codec.FLOAT), (t, v) -> t.TendFumbleSingePercentOfMaxHealth = v, t -> t.TendFumbleSingePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Grade-Tend-Bonus-Max", Codec.FLOAT), (t, v) -> t.GradeTendBonusMax = v, t -> t.GradeTendBonusMax).add()
            .append(new KeyedCodec<>("Grade-Tend-Penalty-Max", Codec.FLOAT), (t, v) -> t.GradeTendPenaltyMax = v, t -> t.GradeTendPenaltyMax).add()
            .append(new KeyedCodec<>("Refine-Tend-Failure-Swing", Codec.FLOAT), (t, v) -> t.RefineTendFailureSwing = v, t -> t.RefineTendFailureSwing).add()
            .append(new KeyedCodec<>("Mastery-Xp-Per-Sharp-Tend", Codec.FLOAT), (t, v) -> t.MasteryXpPerSharpTend = v, t -> t.MasteryXpPerSharpTend).add()
            .append(new KeyedCodec<>("Description-AlchemyTending", Codec.STRING), (t, v) -> t.AlchemyTendingDesc = v, t -> t.AlchemyTendingDesc).add()
            .build();

    /**
     * Built-in name. ifConfigUpdate puts it back whenever ConfigName differs from it by more than
     * letter case.
     */
    private String ConfigNameDefault = "Alchemy Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Version floor. ifConfigUpdate only raises a lower stored version to this value, so a stored
     * 2 becomes 4 and reports an update, while a stored 7 stays 7.
     */
    private final int ConfigVersionDefault = 4;
    /**
     * Starts at the same literal as the floor, so a fresh, undecoded instance never enters the
     * version branch of ifConfigUpdate.
     */
    private int ConfigVersion = 4;
    private float QiPillGainMultiplier = 1.5F;
    private float QiPillDurationSeconds = 300.0F;
    /**
     * ifConfigUpdate compares each Default-suffixed description with its field, ignoring case.
     * Editing this literal makes every previously saved copy differ, so the next check replaces it
     * in memory and returns true. Key names written inside the text match the codec keys and need
     * editing if a key is renamed.
     */
    private String QiPillDescDefault = "The Qi Gathering Pill multiplies every source of cultivation Qi (meditation drain and absorbed cores) by QiPill-Gain-Multiplier for QiPill-Duration-Seconds after consumption. Re-consuming refreshes the timer.";
    private String QiPillDesc = QiPillDescDefault;
    private float ClarityPillRitualSpeedMultiplier = 0.75F;
    private float ClarityPillDurationSeconds = 300.0F;
    private String ClarityPillDescDefault = "The Clarity Pill multiplies breakthrough/advancement ritual durations by ClarityPill-Ritual-Speed-Multiplier (below 1 = faster) for ClarityPill-Duration-Seconds after consumption. Stacks multiplicatively with race and skill tree ritual-speed bonuses.";
    private String ClarityPillDesc = ClarityPillDescDefault;
    /**
     * Charge counts are read back unclamped, so 0 or a negative count reaches callers as stored.
     * The ClearMind pair below behaves the same way.
     */
    private int WardPillShieldCharges = 1;
    private int WardPillMaxStoredCharges = 3;
    private String WardPillDescDefault = "Each Tribulation Ward Pill banks WardPill-Shield-Charges shield charge(s), up to WardPill-Max-Stored-Charges stored at once. Every charge fully negates the damage of one tribulation lightning strike (the bolt still falls). Charges persist until used.";
    private String WardPillDesc = WardPillDescDefault;
    private int ClearMindPillCharges = 1;
    private int ClearMindPillMaxStoredCharges = 3;
    private String ClearMindPillDescDefault = "Each Clear-Mind Pill banks ClearMindPill-Charges charge(s), up to ClearMindPill-Max-Stored-Charges stored at once. Every charge holds the cultivator's composure through one Heart-Devil Trial pulse (that pulse drains no composure, though the inner demon still appears). Charges persist until used.";
    private String ClearMindPillDesc = ClearMindPillDescDefault;
    /**
     * MendingPillDesc, SacrificePillDesc and AlchemyTendingDesc are the three descriptions that
     * ifConfigUpdate checks for null before comparing. A null decoded into any of them is
     * therefore replaced rather than dereferenced.
     */
    private String MendingPillDescDefault = "The Meridian-Mending Pill reduces the DEEPEST (longest-remaining) Meridian Injury a cultivator carries by MendingPill-Seconds (see MeridianConfig, alongside every other Meridian Injury number) times this pill's grade potency. If that fully clears it, the remainder spills into the next-deepest injury, up to MendingPill-Max-Injuries-Touched distinct injuries per pill. Refuses to be consumed - wasting nothing - if the cultivator is not carrying any Meridian Injury at all.";
    private String MendingPillDesc = MendingPillDescDefault;
    /**
     * The default 150 is repeated as the null fallback in CODEC. Both literals must match for a
     * missing value to decode the same as a fresh instance.
     */
    private float SacrificePillShieldAmount = 150.0F;
    /**
     * The default 20 is likewise repeated as the CODEC null fallback and must be kept in step with
     * it.
     */
    private float SacrificePillShieldDurationSeconds = 20.0F;
    /**
     * CODEC substitutes this text when the decoded description is null, so the field holds this
     * text even before ifConfigUpdate runs.
     */
    private String SacrificePillDescDefault = "The Tribulation Sacrifice Pill can only be consumed while a realm-breakthrough tribulation is in progress. It immediately grants a Qi Barrier shield of SacrificePill-Shield-Amount for SacrificePill-Shield-Duration-Seconds - noticeably larger than the Barrier Talisman's own baseline - but costs Sacrifice-Item-Penalty-Percent (see CultivationConfig) off the finished breakthrough's own strength.";
    private String SacrificePillDesc = SacrificePillDescDefault;
    /**
     * AlchemyEnabled, like the other booleans here, is unboxed from the decoded value and read
     * back exactly as stored.
     */
    private boolean AlchemyEnabled = true;
    private float CauldronInteractionRadiusBlocks = 4.0F;
    private int HerbsRequiredPerRefine = 3;
    private float RefineDurationSeconds = 60.0F;
    private float RefineTickIntervalSeconds = 1.0F;
    private float RefineQiDrainPerSecond = 2.0F;
    private float RefineMinimumQiToStart = 20.0F;
    private float RefineBaseFailureChance = 0.35F;
    private float RefineMinFailureChance = 0.05F;
    private float RefineMasteryFailureReductionAtMax = 0.25F;
    private float RefineHerbQualityFailureReduction = 0.15F;
    private float RefineBotchChanceOfFailure = 0.3F;
    private float RefineBotchExplosionDamagePercentOfMaxHealth = 12.0F;
    private boolean RefineBotchExplosionLethal = false;
    /**
     * Like every description, this text is restored by ifConfigUpdate. Hand edits to it in a saved
     * file are overwritten in memory at that check, apart from changes of letter case alone.
     */
    private String AlchemyDescDefault = "Alchemy-Enabled is the master toggle for the Pill Cauldron. Place one with the Pill Cauldron Flag, then /cultivation alchemy refine <qigain|ritualspeed|tribulationshield|clearmind|mending|tribulationsacrifice> while within Cauldron-Interaction-Radius-Blocks of it to begin refining that Cultivation_*Pill - it consumes Herbs-Required-Per-Refine Spirit Herbs from your inventory immediately (their loss is the cost of even a cancelled or interrupted attempt) and seats you into a Refine-Duration-Seconds ritual, checked every Refine-Tick-Interval-Seconds, that drains Refine-Qi-Drain-Per-Second of Qi the whole time it runs (Refine-Minimum-Qi-To-Start is the floor checked only at the start). Wandering more than the interaction radius from the cauldron, or running out of Qi mid-ritual, interrupts it immediately into a failed roll - exactly as bad as failing the ritual outright, never worse, but never a clean escape either; /cultivation alchemy cancel is the only way to stop without risking that roll, and still loses the herbs already spent. A completed ritual rolls Refine-Base-Failure-Chance minus Refine-Mastery-Failure-Reduction-At-Max (scaled by mastery) and Refine-HerbQuality-Failure-Reduction (scaled by herb quality), floored at Refine-Min-Failure-Chance. Refine-Botch-Chance-Of-Failure of every failure (not every attempt) botches the flame outright: the alchemist takes Refine-Botch-Explosion-Damage-Percent-Of-Max-Health damage (through the normal damage pipeline, non-lethal unless Refine-Botch-Explosion-Lethal is on) through the same DamageSystems.executeDamage path tribulation lightning uses. A plain failure (no botch) only wastes the herbs.";
    private String AlchemyDesc = AlchemyDescDefault;
    private float GradeHerbWeight = 0.6F;
    private float GradeMasteryWeight = 0.4F;
    private float GradeRandomJitter = 0.12F;
    /**
     * The three thresholds are read back with no clamping and no ordering check. A Mid of 0.9
     * above a High of 0.6 reaches callers exactly as stored.
     */
    private float GradeThresholdMid = 0.3F;
    private float GradeThresholdHigh = 0.6F;
    private float GradeThresholdPerfect = 0.85F;
    private float GradePotencyLow = 1.0F;
    private float GradePotencyMid = 1.3F;
    private float GradePotencyHigh = 1.7F;
    private float GradePotencyPerfect = 2.2F;
    private String AlchemyGradeDescDefault = "A refined pill's grade (low/mid/high/perfect) is rolled from a 0..1 quality score: the herbs' average AlchemyHerbMetadata quality weighted by Grade-Herb-Weight, plus the alchemist's alchemy-mastery ladder fraction weighted by Grade-Mastery-Weight (the two weights are normalized against each other), plus up to +/-Grade-Random-Jitter of randomness, banded by Grade-Threshold-Mid/-High/-Perfect. The grade then multiplies the pill's DURATION (or banked charges, for the two charge-based pills) by Grade-Potency-Low/-Mid/-High/-Perfect - never its raw magnitude, so a low-grade pill is the same strength for less time rather than a weaker pill.";
    private String AlchemyGradeDesc = AlchemyGradeDescDefault;
    private int MasteryMaxLevel = 50;
    private float MasteryBaseXpRequirement = 40.0F;
    private float MasteryXpGrowthRate = 1.08F;
    private float MasteryXpPerSuccess = 15.0F;
    private float MasteryXpPerGradeStep = 8.0F;
    private float MasteryXpFailureFraction = 0.25F;
    /**
     * The backslash-u sequences are Java string escapes. ifConfigUpdate compares the field against
     * the resulting characters, not against the escape text.
     */
    private String AlchemyMasteryDescDefault = "Alchemy mastery (\u4e39\u9053\u5883\u754c): the ladder a cultivator climbs by refining pills, independent of the Qi realms and every other track in this mod. A successful refine banks Mastery-Xp-Per-Success plus Mastery-Xp-Per-Grade-Step per grade above low; a failed-but-not-botched attempt banks Mastery-Xp-Failure-Fraction of that; a botched attempt banks nothing. Levels cost Mastery-Base-Xp-Requirement x Mastery-Xp-Growth-Rate^(level-1), the same curve Fist-Arts uses, up to Mastery-Max-Level. The ladder feeds straight back into the grade roll and the failure chance - see Description-AlchemyGrade and Description-Alchemy.";
    private String AlchemyMasteryDesc = AlchemyMasteryDescDefault;
    private boolean TendingEnabled = true;
    private float TendPromptIntervalSeconds = 12.0F;
    private int TendPromptsMax = 6;
    private float TendPromptLeadInSeconds = 4.0F;
    private int TendWindowSecondsNovice = 3;
    private int TendWindowSecondsMaster = 6;
    private float TendSharpFractionNovice = 0.35F;
    private float TendSharpFractionMaster = 0.6F;
    private float TendReadingMasteryThreshold = 0.45F;
    private float TendScoreSharp = 1.0F;
    private float TendScoreSteady = 0.45F;
    /**
     * The default miss penalty of 0 sits below its at-max value of 0.4. The getters floor each at
     * 0 independently and never require the at-max figure to be the smaller one.
     */
    private float TendMissPenalty = 0.0F;
    private float TendFumblePenalty = 0.8F;
    private float TendMissPenaltyAtMaxMastery = 0.4F;
    private float TendFumblePenaltyAtMaxMastery = 0.5F;
    private float TendFumbleSingePercentOfMaxHealth = 1.5F;
    private float GradeTendBonusMax = 0.22F;
    private float GradeTendPenaltyMax = 0.18F;
    private float RefineTendFailureSwing = 0.12F;
    private float MasteryXpPerSharpTend = 2.0F;
    private String AlchemyTendingDescDefault = "Fire Watch (\u706b\u5019) overlays a reflex-timing minigame onto the Pill Cauldron ritual. While Tending-Enabled, periodic prompts (every Tend-Prompt-Interval-Seconds, up to Tend-Prompts-Max per ritual, none in the opening Tend-Prompt-Lead-In-Seconds) ask the alchemist to press one of four keys - Fan/Damp/Stir/Seal - within a window of Tend-Window-Seconds-Novice to Tend-Window-Seconds-Master seconds (lerped by alchemy mastery). Below Tend-Reading-Mastery-Threshold mastery the cue only names the drifting gauge, not the action that corrects it. A press in the window's leading Tend-Sharp-Fraction-Novice to Tend-Sharp-Fraction-Master portion scores Tend-Score-Sharp; any later press scores Tend-Score-Steady; no press scores -Tend-Miss-Penalty (scaled down to Tend-Miss-Penalty-At-Max-Mastery at the ladder's top); the wrong key scores -Tend-Fumble-Penalty (scaled to Tend-Fumble-Penalty-At-Max-Mastery at the top) and singes the alchemist for Tend-Fumble-Singe-Percent-Of-Max-Health of their max health. The ritual's averaged prompt score becomes one additive tendDelta that nudges both the grade roll (+/-Grade-Tend-Bonus-Max/-Penalty-Max) and the failure chance itself (-Refine-Tend-Failure-Swing x tendDelta, still floored at Refine-Min-Failure-Chance); a ritual with no delivered prompts contributes a tendDelta of exactly zero, leaving the roll unchanged. Every SHARP prompt also banks Mastery-Xp-Per-Sharp-Tend bonus alchemy mastery XP.";
    private String AlchemyTendingDesc = AlchemyTendingDescDefault;
    /**
     * Receives whatever is decoded under the " " key. Encoding ignores this field and always
     * writes a single space for that key.
     */
    private String Space = " ";

    /**
     * Restores the name and every description to its built-in text and lifts a lower version to
     * the floor. It returns true if at least one of these twelve fields changed, and it leaves the
     * tuning numbers alone. All comparisons ignore case, so stored text that differs only in
     * capitalization stays as stored and does not count as a change. ConfigName and seven of the
     * ten descriptions are dereferenced without a null check, so they must be non-null on entry.
     */
    public boolean ifConfigUpdate() {
        // Stays false only if every check below finds its field already matching.
        boolean configUpdated = false;

        // For example, a stored "ALCHEMY CONFIG" counts as equal and is kept, while "My Alchemy"
        // is reset and flags an update.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // Uses greater-than only, so a higher stored version is never lowered.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        //add any new, or alter any improved descriptions
        if (!QiPillDesc.equalsIgnoreCase(QiPillDescDefault)) {
            // Each block sets the flag and then overwrites the field. No block returns early, so
            // one call replaces every stale description, not only the first one found.
            configUpdated = true;
            QiPillDesc = QiPillDescDefault;
        }
        if (!ClarityPillDesc.equalsIgnoreCase(ClarityPillDescDefault)) {
            configUpdated = true;
            ClarityPillDesc = ClarityPillDescDefault;
        }
        if (!WardPillDesc.equalsIgnoreCase(WardPillDescDefault)) {
            configUpdated = true;
            WardPillDesc = WardPillDescDefault;
        }
        if (!ClearMindPillDesc.equalsIgnoreCase(ClearMindPillDescDefault)) {
            configUpdated = true;
            ClearMindPillDesc = ClearMindPillDescDefault;
        }
        // The null test comes first and short-circuits, so a null field is reset instead of having
        // equalsIgnoreCase called on it.
        if (MendingPillDesc == null || !MendingPillDesc.equalsIgnoreCase(MendingPillDescDefault)) {
            configUpdated = true;
            MendingPillDesc = MendingPillDescDefault;
        }
        if (SacrificePillDesc == null || !SacrificePillDesc.equalsIgnoreCase(SacrificePillDescDefault)) {
            configUpdated = true;
            SacrificePillDesc = SacrificePillDescDefault;
        }
        if (!AlchemyDesc.equalsIgnoreCase(AlchemyDescDefault)) {
            configUpdated = true;
            AlchemyDesc = AlchemyDescDefault;
        }
        if (!AlchemyGradeDesc.equalsIgnoreCase(AlchemyGradeDescDefault)) {
            configUpdated = true;
            AlchemyGradeDesc = AlchemyGradeDescDefault;
        }
        if (!AlchemyMasteryDesc.equalsIgnoreCase(AlchemyMasteryDescDefault)) {
            configUpdated = true;
            AlchemyMasteryDesc = AlchemyMasteryDescDefault;
        }

        // Uses the same null-safe form as the Mending and Sacrifice checks.
        if (AlchemyTendingDesc == null || !AlchemyTendingDesc.equalsIgnoreCase(AlchemyTendingDescDefault)) {
            configUpdated = true;
            AlchemyTendingDesc = AlchemyTendingDescDefault;
        }
        // True means at least one of the twelve fields now differs from what was decoded.
        return configUpdated;
    }

    /**
     * Pill effect getters return the stored value with no clamp, unlike most refining and grade
     * getters below.
     */
    public float getQiPillGainMultiplier() {
        return QiPillGainMultiplier;
    }

    /**
     * Setters store the given value as is. Bounds apply only when the matching getter reads it, so
     * a later read of an out-of-range value returns the clamped figure.
     */
    public void setQiPillGainMultiplier(float qiPillGainMultiplier) {
        QiPillGainMultiplier = qiPillGainMultiplier;
    }

    public float getQiPillDurationSeconds() {
        return QiPillDurationSeconds;
    }

    public void setQiPillDurationSeconds(float qiPillDurationSeconds) {
        QiPillDurationSeconds = qiPillDurationSeconds;
    }

    public float getClarityPillRitualSpeedMultiplier() {
        return ClarityPillRitualSpeedMultiplier;
    }

    public void setClarityPillRitualSpeedMultiplier(float clarityPillRitualSpeedMultiplier) {
        ClarityPillRitualSpeedMultiplier = clarityPillRitualSpeedMultiplier;
    }

    public float getClarityPillDurationSeconds() {
        return ClarityPillDurationSeconds;
    }

    public void setClarityPillDurationSeconds(float clarityPillDurationSeconds) {
        ClarityPillDurationSeconds = clarityPillDurationSeconds;
    }

    public int getWardPillShieldCharges() {
        return WardPillShieldCharges;
    }
    public void setWardPillShieldCharges(int v) {
        WardPillShieldCharges = v;
    }
    public int getWardPillMaxStoredCharges() {
        return WardPillMaxStoredCharges;
    }
    public void setWardPillMaxStoredCharges(int v) {
        WardPillMaxStoredCharges = v;
    }
    public float getSacrificePillShieldAmount() {
        // Clamped to 1..1000 on read: 0 reads as 1 and 5000 as 1000.
        return Math.max(1.0f, Math.min(1000.0f, SacrificePillShieldAmount));
    }
    public void setSacrificePillShieldAmount(float v) {
        SacrificePillShieldAmount = v;
    }
    public float getSacrificePillShieldDurationSeconds() {
        // Clamped to 1..300: 600 reads as 300, and a zero or negative duration reads as 1.
        return Math.max(1.0f, Math.min(300.0f, SacrificePillShieldDurationSeconds));
    }
    public void setSacrificePillShieldDurationSeconds(float v) {
        SacrificePillShieldDurationSeconds = v;
    }
    public int getClearMindPillCharges() {
        return ClearMindPillCharges;
    }
    public void setClearMindPillCharges(int v) {
        ClearMindPillCharges = v;
    }
    public int getClearMindPillMaxStoredCharges() {
        return ClearMindPillMaxStoredCharges;
    }
    public void setClearMindPillMaxStoredCharges(int v) {
        ClearMindPillMaxStoredCharges = v;
    }
    public boolean isAlchemyEnabled() {
        return AlchemyEnabled;
    }
    public void setAlchemyEnabled(boolean alchemyEnabled) {
        AlchemyEnabled = alchemyEnabled;
    }
    public float getCauldronInteractionRadiusBlocks() {
        // Floored at 0.5 with no upper bound, so 0 or a negative radius reads as 0.5.
        return Math.max(0.5f, CauldronInteractionRadiusBlocks);
    }
    public void setCauldronInteractionRadiusBlocks(float v) {
        CauldronInteractionRadiusBlocks = v;
    }
    public int getHerbsRequiredPerRefine() {
        // Floored at 1: a stored 0 or -2 reads as 1, so callers never receive a herb count below
        // 1.
        return Math.max(1, HerbsRequiredPerRefine);
    }
    public void setHerbsRequiredPerRefine(int v) {
        HerbsRequiredPerRefine = v;
    }
    public float getRefineDurationSeconds() {
        // Floored at 1 second, so 0 reads as 1.
        return Math.max(1.0f, RefineDurationSeconds);
    }
    public void setRefineDurationSeconds(float v) {
        RefineDurationSeconds = v;
    }
    public float getRefineTickIntervalSeconds() {
        // Floored at 0.25, so a stored 0 reads as 0.25 and callers never receive a zero or
        // negative interval.
        return Math.max(0.25f, RefineTickIntervalSeconds);
    }
    public void setRefineTickIntervalSeconds(float v) {
        RefineTickIntervalSeconds = v;
    }
    public float getRefineQiDrainPerSecond() {
        // Floored at 0, so a negative drain reads as 0.
        return Math.max(0.0f, RefineQiDrainPerSecond);
    }
    public void setRefineQiDrainPerSecond(float v) {
        RefineQiDrainPerSecond = v;
    }
    public float getRefineMinimumQiToStart() {
        // Floored at 0, so a negative minimum reads as 0.
        return Math.max(0.0f, RefineMinimumQiToStart);
    }
    public void setRefineMinimumQiToStart(float v) {
        RefineMinimumQiToStart = v;
    }
    public float getRefineBaseFailureChance() {
        // Clamped to 0..1 as a probability: 1.4 reads as 1.0 and -0.2 as 0.
        return Math.max(0.0f, Math.min(1.0f, RefineBaseFailureChance));
    }
    public void setRefineBaseFailureChance(float v) {
        RefineBaseFailureChance = v;
    }
    public float getRefineMinFailureChance() {
        // Clamped to 0..1 independently of the base chance. The getters do not require min to be
        // at or below base, so a min of 0.5 with a base of 0.35 comes back as 0.5 and 0.35.
        return Math.max(0.0f, Math.min(1.0f, RefineMinFailureChance));
    }
    public void setRefineMinFailureChance(float v) {
        RefineMinFailureChance = v;
    }
    public float getRefineMasteryFailureReductionAtMax() {
        // Floored at 0 but not capped, so a reduction larger than the base chance is returned as
        // stored.
        return Math.max(0.0f, RefineMasteryFailureReductionAtMax);
    }
    public void setRefineMasteryFailureReductionAtMax(float v) {
        RefineMasteryFailureReductionAtMax = v;
    }
    public float getRefineHerbQualityFailureReduction() {
        // Floored at 0 with no upper bound.
        return Math.max(0.0f, RefineHerbQualityFailureReduction);
    }
    public void setRefineHerbQualityFailureReduction(float v) {
        RefineHerbQualityFailureReduction = v;
    }
    public float getRefineBotchChanceOfFailure() {
        // Clamped to 0..1 like the other chances, so 2 reads as 1.0.
        return Math.max(0.0f, Math.min(1.0f, RefineBotchChanceOfFailure));
    }
    public void setRefineBotchChanceOfFailure(float v) {
        RefineBotchChanceOfFailure = v;
    }
    public float getRefineBotchExplosionDamagePercentOfMaxHealth() {
        // Floored at 0 with no cap, so 250 reads as 250.
        return Math.max(0.0f, RefineBotchExplosionDamagePercentOfMaxHealth);
    }
    public void setRefineBotchExplosionDamagePercentOfMaxHealth(float v) {
        RefineBotchExplosionDamagePercentOfMaxHealth = v;
    }
    public boolean isRefineBotchExplosionLethal() {
        return RefineBotchExplosionLethal;
    }
    public void setRefineBotchExplosionLethal(boolean v) {
        RefineBotchExplosionLethal = v;
    }
    public float getGradeHerbWeight() {
        // Each weight is floored at 0 and returned unnormalized: stored values of 3 and 2 read as
        // 3 and 2, not 0.6 and 0.4.
        return Math.max(0.0f, GradeHerbWeight);
    }
    public void setGradeHerbWeight(float v) {
        GradeHerbWeight = v;
    }
    public float getGradeMasteryWeight() {
        // Uses the same floor as the herb weight, and both weights may read as 0 at once.
        return Math.max(0.0f, GradeMasteryWeight);
    }
    public void setGradeMasteryWeight(float v) {
        GradeMasteryWeight = v;
    }
    public float getGradeRandomJitter() {
        // Floored at 0, so a negative jitter reads as 0.
        return Math.max(0.0f, GradeRandomJitter);
    }
    public void setGradeRandomJitter(float v) {
        GradeRandomJitter = v;
    }
    public float getGradeThresholdMid() {
        // The three threshold getters return the stored value without the floor that the
        // neighbouring getters apply.
        return GradeThresholdMid;
    }
    public void setGradeThresholdMid(float v) {
        GradeThresholdMid = v;
    }
    public float getGradeThresholdHigh() {
        return GradeThresholdHigh;
    }
    public void setGradeThresholdHigh(float v) {
        GradeThresholdHigh = v;
    }
    public float getGradeThresholdPerfect() {
        return GradeThresholdPerfect;
    }
    public void setGradeThresholdPerfect(float v) {
        GradeThresholdPerfect = v;
    }
    public float getGradePotencyLow() {
        // Each potency getter floors at 0, with no cap and no ordering check, so a Perfect potency
        // below Low is returned as stored.
        return Math.max(0.0f, GradePotencyLow);
    }
    public void setGradePotencyLow(float v) {
        GradePotencyLow = v;
    }
    public float getGradePotencyMid() {
        return Math.max(0.0f, GradePotencyMid);
    }
    public void setGradePotencyMid(float v) {
        GradePotencyMid = v;
    }
    public float getGradePotencyHigh() {
        return Math.max(0.0f, GradePotencyHigh);
    }
    public void setGradePotencyHigh(float v) {
        GradePotencyHigh = v;
    }
    public float getGradePotencyPerfect() {
        return Math.max(0.0f, GradePotencyPerfect);
    }
    public void setGradePotencyPerfect(float v) {
        GradePotencyPerfect = v;
    }
    /**
     * Maps each of the four PillGrade constants to its floored potency getter. For example, HIGH
     * returns getGradePotencyHigh(), which is 1.7 by default. The switch expression has no default
     * branch, so a null grade throws NullPointerException, and the language requires these cases
     * to cover every constant of the enum.
     */
    public float getGradePotency(PillGrade grade) {
        return switch (grade) {
            case LOW -> getGradePotencyLow();
            case MID -> getGradePotencyMid();
            case HIGH -> getGradePotencyHigh();
            case PERFECT -> getGradePotencyPerfect();
        };
    }
    public int getMasteryMaxLevel() {
        // Floored at 1, so callers never receive a maximum level of 0 or below.
        return Math.max(1, MasteryMaxLevel);
    }
    public void setMasteryMaxLevel(int v) {
        MasteryMaxLevel = v;
    }
    public float getMasteryBaseXpRequirement() {
        // Floored at 1 XP, so 0 reads as 1.
        return Math.max(1.0f, MasteryBaseXpRequirement);
    }
    public void setMasteryBaseXpRequirement(float v) {
        MasteryBaseXpRequirement = v;
    }
    public float getMasteryXpGrowthRate() {
        // Clamped to 1..2: 0.9 reads as 1.0 and 2.5 as 2.0.
        return Math.max(1.0f, Math.min(2.0f, MasteryXpGrowthRate));
    }
    public void setMasteryXpGrowthRate(float v) {
        MasteryXpGrowthRate = v;
    }
    public float getMasteryXpPerSuccess() {
        // Floored at 0. The grade-step getter below uses the same floor.
        return Math.max(0.0f, MasteryXpPerSuccess);
    }
    public void setMasteryXpPerSuccess(float v) {
        MasteryXpPerSuccess = v;
    }
    public float getMasteryXpPerGradeStep() {
        return Math.max(0.0f, MasteryXpPerGradeStep);
    }
    public void setMasteryXpPerGradeStep(float v) {
        MasteryXpPerGradeStep = v;
    }
    public float getMasteryXpFailureFraction() {
        // Clamped to 0..1: 1.5 reads as 1.0 and -0.1 as 0.
        return Math.max(0.0f, Math.min(1.0f, MasteryXpFailureFraction));
    }
    public void setMasteryXpFailureFraction(float v) {
        MasteryXpFailureFraction = v;
    }
    public boolean isTendingEnabled() {
        return TendingEnabled;
    }
    public void setTendingEnabled(boolean v) {
        TendingEnabled = v;
    }
    public float getTendPromptIntervalSeconds() {
        // Floored at 0.5 seconds, so 0 reads as 0.5.
        return Math.max(0.5f, TendPromptIntervalSeconds);
    }
    public void setTendPromptIntervalSeconds(float v) {
        TendPromptIntervalSeconds = v;
    }
    public int getTendPromptsMax() {
        // Floored at 0, so 0 is a valid result and a negative count reads as 0.
        return Math.max(0, TendPromptsMax);
    }
    public void setTendPromptsMax(int v) {
        TendPromptsMax = v;
    }
    public float getTendPromptLeadInSeconds() {
        // Floored at 0 seconds.
        return Math.max(0.0f, TendPromptLeadInSeconds);
    }
    public void setTendPromptLeadInSeconds(float v) {
        TendPromptLeadInSeconds = v;
    }
    public int getTendWindowSecondsNovice() {
        // Both window bounds are floored at 1 and the smaller is returned, so the novice figure
        // never exceeds the master figure. Stored novice 6 and master 3 read as novice 3 and
        // master 6. Novice 0 with master 6 reads as 1 and 6.
        int novice = Math.max(1, TendWindowSecondsNovice);
        int master = Math.max(1, TendWindowSecondsMaster);
        return Math.min(novice, master);
    }
    public void setTendWindowSecondsNovice(int v) {
        TendWindowSecondsNovice = v;
    }
    public int getTendWindowSecondsMaster() {
        // Mirrors the novice getter but returns the larger of the two floored values. The two
        // getters must keep the same floors to stay a consistent pair.
        int novice = Math.max(1, TendWindowSecondsNovice);
        int master = Math.max(1, TendWindowSecondsMaster);
        return Math.max(novice, master);
    }
    public void setTendWindowSecondsMaster(int v) {
        TendWindowSecondsMaster = v;
    }
    public float getTendSharpFractionNovice() {
        // Both fractions are clamped to 0..1 before taking the smaller. Stored novice 0.8 and
        // master 1.5 read as novice 0.8 and master 1.0. Swapped values of 0.6 and 0.35 read back
        // as 0.35 and 0.6.
        float novice = Math.max(0.0f, Math.min(1.0f, TendSharpFractionNovice));
        float master = Math.max(0.0f, Math.min(1.0f, TendSharpFractionMaster));
        return Math.min(novice, master);
    }
    public void setTendSharpFractionNovice(float v) {
        TendSharpFractionNovice = v;
    }
    public float getTendSharpFractionMaster() {
        // Returns the larger of the same two clamped fractions, so it is always at or above the
        // novice value.
        float novice = Math.max(0.0f, Math.min(1.0f, TendSharpFractionNovice));
        float master = Math.max(0.0f, Math.min(1.0f, TendSharpFractionMaster));
        return Math.max(novice, master);
    }
    public void setTendSharpFractionMaster(float v) {
        TendSharpFractionMaster = v;
    }
    public float getTendReadingMasteryThreshold() {
        // Clamped to 0..1, so 1.2 reads as 1.0.
        return Math.max(0.0f, Math.min(1.0f, TendReadingMasteryThreshold));
    }
    public void setTendReadingMasteryThreshold(float v) {
        TendReadingMasteryThreshold = v;
    }
    public float getTendScoreSharp() {
        // Scores are floored at 0, so a negative sharp or steady score reads as 0.
        return Math.max(0.0f, TendScoreSharp);
    }
    public void setTendScoreSharp(float v) {
        TendScoreSharp = v;
    }
    public float getTendScoreSteady() {
        return Math.max(0.0f, TendScoreSteady);
    }
    public void setTendScoreSteady(float v) {
        TendScoreSteady = v;
    }
    public float getTendMissPenalty() {
        // Penalties are returned as non-negative magnitudes floored at 0, so a stored -0.5 reads
        // as 0.
        return Math.max(0.0f, TendMissPenalty);
    }
    public void setTendMissPenalty(float v) {
        TendMissPenalty = v;
    }
    public float getTendFumblePenalty() {
        return Math.max(0.0f, TendFumblePenalty);
    }
    public void setTendFumblePenalty(float v) {
        TendFumblePenalty = v;
    }
    public float getTendMissPenaltyAtMaxMastery() {
        // At-max penalties use the same 0 floor, with no check against the base penalties.
        return Math.max(0.0f, TendMissPenaltyAtMaxMastery);
    }
    public void setTendMissPenaltyAtMaxMastery(float v) {
        TendMissPenaltyAtMaxMastery = v;
    }
    public float getTendFumblePenaltyAtMaxMastery() {
        return Math.max(0.0f, TendFumblePenaltyAtMaxMastery);
    }
    public void setTendFumblePenaltyAtMaxMastery(float v) {
        TendFumblePenaltyAtMaxMastery = v;
    }
    public float getTendFumbleSingePercentOfMaxHealth() {
        // Floored at 0 with no cap.
        return Math.max(0.0f, TendFumbleSingePercentOfMaxHealth);
    }
    public void setTendFumbleSingePercentOfMaxHealth(float v) {
        TendFumbleSingePercentOfMaxHealth = v;
    }
    public float getGradeTendBonusMax() {
        // Floored at 0. The bonus and penalty maxima are separate magnitudes, each floored
        // independently.
        return Math.max(0.0f, GradeTendBonusMax);
    }
    public void setGradeTendBonusMax(float v) {
        GradeTendBonusMax = v;
    }
    public float getGradeTendPenaltyMax() {
        return Math.max(0.0f, GradeTendPenaltyMax);
    }
    public void setGradeTendPenaltyMax(float v) {
        GradeTendPenaltyMax = v;
    }
    public float getRefineTendFailureSwing() {
        // Floored at 0 with no cap, so a large swing is returned as stored.
        return Math.max(0.0f, RefineTendFailureSwing);
    }
    public void setRefineTendFailureSwing(float v) {
        RefineTendFailureSwing = v;
    }
    public float getMasteryXpPerSharpTend() {
        // Floored at 0, so a negative bonus reads as 0.
        return Math.max(0.0f, MasteryXpPerSharpTend);
    }
    public void setMasteryXpPerSharpTend(float v) {
        MasteryXpPerSharpTend = v;
    }
}
