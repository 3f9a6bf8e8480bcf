/*
 * Supplies the numbers, item ids and effect names that the inscribing ritual, the grade roll,
 * charge counts, the mastery ladder and the two concealing veils read. Values flow from the file,
 * through CODEC's setters, into raw fields and then out through getters. An out-of-range value
 * therefore survives a save but is corrected wherever it is read. getGradePotency is the only
 * method that takes a game type, mapping each TalismanGrade to its own potency field. The
 * description texts state the formulas in words beside their keys, and ifConfigUpdate restores
 * them whenever they differ from the built-in versions.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import plugin.siren.Utils.Talisman.TalismanGrade;

/**
 * Settings for talismans - the Talisman Desk, the inscribing ritual, talisman grades and charges,
 * talisman mastery and the concealing talismans - loaded and saved through CODEC. ifConfigUpdate
 * resets the name, version and descriptions from code; the tunables are left as loaded and most
 * getters clamp on read.
 */
public class TalismanConfig {

    /**
     * Each entry binds a file key to a field, so renaming a key orphans the stored value. The
     * getter lambdas write the raw fields back exactly as loaded.
     */
    public static final BuilderCodec<TalismanConfig> CODEC = BuilderCodec.builder(TalismanConfig.class, TalismanConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (t, v) -> t.ConfigName = v, t -> t.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (t, v) -> t.ConfigVersion = v, t -> t.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (t, v) -> t.Space = v, t -> " ").add()
            .append(new KeyedCodec<>("Talisman-Enabled", Codec.BOOLEAN), (t, v) -> t.TalismanEnabled = v, t -> t.TalismanEnabled).add()
            .append(new KeyedCodec<>("Placed-Explosive-Enabled", Codec.BOOLEAN), (t, v) -> t.PlacedExplosiveEnabled = v, t -> t.PlacedExplosiveEnabled).add()
            .append(new KeyedCodec<>("Desk-Interaction-Radius-Blocks", Codec.FLOAT), (t, v) -> t.DeskInteractionRadiusBlocks = v, t -> t.DeskInteractionRadiusBlocks).add()
            .append(new KeyedCodec<>("Materials-Required-Per-Inscribe", Codec.INTEGER), (t, v) -> t.MaterialsRequiredPerInscribe = v, t -> t.MaterialsRequiredPerInscribe).add()
            .append(new KeyedCodec<>("Inscribe-Paper-Item-Id", Codec.STRING), (t, v) -> t.InscribePaperItemId = v, t -> t.InscribePaperItemId).add()
            .append(new KeyedCodec<>("Inscribe-Ink-Item-Id", Codec.STRING), (t, v) -> t.InscribeInkItemId = v, t -> t.InscribeInkItemId).add()
            .append(new KeyedCodec<>("Inscribe-Duration-Seconds", Codec.FLOAT), (t, v) -> t.InscribeDurationSeconds = v, t -> t.InscribeDurationSeconds).add()
            .append(new KeyedCodec<>("Inscribe-Tick-Interval-Seconds", Codec.FLOAT), (t, v) -> t.InscribeTickIntervalSeconds = v, t -> t.InscribeTickIntervalSeconds).add()
            .append(new KeyedCodec<>("Inscribe-Qi-Drain-Per-Second", Codec.FLOAT), (t, v) -> t.InscribeQiDrainPerSecond = v, t -> t.InscribeQiDrainPerSecond).add()
            .append(new KeyedCodec<>("Inscribe-Minimum-Qi-To-Start", Codec.FLOAT), (t, v) -> t.InscribeMinimumQiToStart = v, t -> t.InscribeMinimumQiToStart).add()
            .append(new KeyedCodec<>("Inscribe-Base-Failure-Chance", Codec.FLOAT), (t, v) -> t.InscribeBaseFailureChance = v, t -> t.InscribeBaseFailureChance).add()
            .append(new KeyedCodec<>("Inscribe-Min-Failure-Chance", Codec.FLOAT), (t, v) -> t.InscribeMinFailureChance = v, t -> t.InscribeMinFailureChance).add()
            .append(new KeyedCodec<>("Inscribe-Mastery-Failure-Reduction-At-Max", Codec.FLOAT), (t, v) -> t.InscribeMasteryFailureReductionAtMax = v, t -> t.InscribeMasteryFailureReductionAtMax).add()
            .append(new KeyedCodec<>("Inscribe-Botch-Chance-Of-Failure", Codec.FLOAT), (t, v) -> t.InscribeBotchChanceOfFailure = v, t -> t.InscribeBotchChanceOfFailure).add()
            .append(new KeyedCodec<>("Inscribe-Botch-Damage-Percent-Of-Max-Health", Codec.FLOAT), (t, v) -> t.InscribeBotchDamagePercentOfMaxHealth = v, t -> t.InscribeBotchDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Description-Inscribe", Codec.STRING), (t, v) -> t.InscribeDesc = v, t -> t.InscribeDesc).add()
            .append(new KeyedCodec<>("Grade-Mastery-Weight", Codec.FLOAT), (t, v) -> t.GradeMasteryWeight = v, t -> t.GradeMasteryWeight).add()
            .append(new KeyedCodec<>("Grade-Affinity-Weight", Codec.FLOAT), (t, v) -> t.GradeAffinityWeight = v, t -> t.GradeAffinityWeight).add()
            .append(new KeyedCodec<>("Grade-Random-Jitter", Codec.FLOAT), (t, v) -> t.GradeRandomJitter = v, t -> t.GradeRandomJitter).add()
            .append(new KeyedCodec<>("Grade-Threshold-Profound", Codec.FLOAT), (t, v) -> t.GradeThresholdProfound = v, t -> t.GradeThresholdProfound).add()
            .append(new KeyedCodec<>("Grade-Threshold-Earth", Codec.FLOAT), (t, v) -> t.GradeThresholdEarth = v, t -> t.GradeThresholdEarth).add()
            .append(new KeyedCodec<>("Grade-Threshold-Heaven", Codec.FLOAT), (t, v) -> t.GradeThresholdHeaven = v, t -> t.GradeThresholdHeaven).add()
            .append(new KeyedCodec<>("Grade-Potency-Yellow", Codec.FLOAT), (t, v) -> t.GradePotencyYellow = v, t -> t.GradePotencyYellow).add()
            .append(new KeyedCodec<>("Grade-Potency-Profound", Codec.FLOAT), (t, v) -> t.GradePotencyProfound = v, t -> t.GradePotencyProfound).add()
            .append(new KeyedCodec<>("Grade-Potency-Earth", Codec.FLOAT), (t, v) -> t.GradePotencyEarth = v, t -> t.GradePotencyEarth).add()
            .append(new KeyedCodec<>("Grade-Potency-Heaven", Codec.FLOAT), (t, v) -> t.GradePotencyHeaven = v, t -> t.GradePotencyHeaven).add()
            .append(new KeyedCodec<>("Charges-Base", Codec.INTEGER), (t, v) -> t.ChargesBase = v, t -> t.ChargesBase).add()
            .append(new KeyedCodec<>("Charges-Per-Grade-Step", Codec.INTEGER), (t, v) -> t.ChargesPerGradeStep = v, t -> t.ChargesPerGradeStep).add()
            .append(new KeyedCodec<>("Description-TalismanGrade", Codec.STRING), (t, v) -> t.TalismanGradeDesc = v, t -> t.TalismanGradeDesc).add()
            .append(new KeyedCodec<>("Mastery-Max-Level", Codec.INTEGER), (t, v) -> t.MasteryMaxLevel = v, t -> t.MasteryMaxLevel).add()
            .append(new KeyedCodec<>("Mastery-Base-Xp-Requirement", Codec.FLOAT), (t, v) -> t.MasteryBaseXpRequirement = v, t -> t.MasteryBaseXpRequirement).add()
            .append(new KeyedCodec<>("Mastery-Xp-Growth-Rate", Codec.FLOAT), (t, v) -> t.MasteryXpGrowthRate = v, t -> t.MasteryXpGrowthRate).add()
            .append(new KeyedCodec<>("Mastery-Xp-Per-Success", Codec.FLOAT), (t, v) -> t.MasteryXpPerSuccess = v, t -> t.MasteryXpPerSuccess).add()
            .append(new KeyedCodec<>("Mastery-Xp-Per-Grade-Step", Codec.FLOAT), (t, v) -> t.MasteryXpPerGradeStep = v, t -> t.MasteryXpPerGradeStep).add()
            .append(new KeyedCodec<>("Mastery-Xp-Failure-Fraction", Codec.FLOAT), (t, v) -> t.MasteryXpFailureFraction = v, t -> t.MasteryXpFailureFraction).add()
            .append(new KeyedCodec<>("Mastery-Potency-Bonus-At-Max", Codec.FLOAT), (t, v) -> t.MasteryPotencyBonusAtMax = v, t -> t.MasteryPotencyBonusAtMax).add()
            .append(new KeyedCodec<>("Description-TalismanMastery", Codec.STRING), (t, v) -> t.TalismanMasteryDesc = v, t -> t.TalismanMasteryDesc).add()
            .append(new KeyedCodec<>("Breath-Concealing-Base-Duration-Seconds", Codec.FLOAT), (t, v) -> t.BreathConcealingBaseDurationSeconds = v, t -> t.BreathConcealingBaseDurationSeconds).add()
            .append(new KeyedCodec<>("Breath-Concealing-Entity-Effect", Codec.STRING), (t, v) -> t.BreathConcealingEntityEffect = v, t -> t.BreathConcealingEntityEffect).add()
            .append(new KeyedCodec<>("Concealing-Base-Duration-Seconds", Codec.FLOAT), (t, v) -> t.ConcealingBaseDurationSeconds = v, t -> t.ConcealingBaseDurationSeconds).add()
            .append(new KeyedCodec<>("Concealing-Entity-Effect", Codec.STRING), (t, v) -> t.ConcealingEntityEffect = v, t -> t.ConcealingEntityEffect).add()
            .append(new KeyedCodec<>("Description-Concealing", Codec.STRING), (t, v) -> t.ConcealingDesc = v, t -> t.ConcealingDesc).add()
            .build();

    /** Not in CODEC; ifConfigUpdate restores ConfigName to it whenever the loaded name differs. */
    private String ConfigNameDefault = "Talisman Config";
    /**
     * The comparison against the default ignores case, so a file that changes only capitalization
     * keeps its spelling.
     */
    private String ConfigName = ConfigNameDefault;
    /**
     * Raising this number makes every older file get its version bumped and be reported as
     * changed. A file with a higher number is left as it is.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    // ---- Desk + inscribing ritual -----------------------------------------------
    private boolean TalismanEnabled = true;
    /**
     * This toggle has a getter and no setter, so it changes only by decoding.
     */
    private boolean PlacedExplosiveEnabled = true;
    /**
     * The getter floors this at 0.5 blocks. The default of 4.0 is used as loaded.
     */
    private float DeskInteractionRadiusBlocks = 4.0F;
    /**
     * By the inscribe text, this counts paper only. At the default, one inscription costs 2 paper
     * and 1 ink.
     */
    private int MaterialsRequiredPerInscribe = 2;
    private String InscribePaperItemId = "Cultivation_SpiritPaper";
    /**
     * A null here reads as empty through its getter, which the getter's comment treats as "no ink
     * needed".
     */
    private String InscribeInkItemId = "Cultivation_CinnabarInk";
    /**
     * A full ritual at the defaults drains 30 × 1.5 = 45 Qi. A cultivator who starts at the 15-Qi
     * minimum and gains nothing runs dry after 10 seconds.
     */
    private float InscribeDurationSeconds = 30.0F;
    /**
     * At the default, a full 30-second ritual is checked 30 times.
     */
    private float InscribeTickIntervalSeconds = 1.0F;
    private float InscribeQiDrainPerSecond = 1.5F;
    private float InscribeMinimumQiToStart = 15.0F;
    /**
     * By the inscribe text, full mastery lowers 0.3 by 0.2 to 0.1, and half mastery gives about
     * 0.2. Both stay above the 0.05 floor.
     */
    private float InscribeBaseFailureChance = 0.3F;
    private float InscribeMinFailureChance = 0.05F;
    private float InscribeMasteryFailureReductionAtMax = 0.2F;
    /**
     * At the defaults, a finished ritual botches about 0.3 × 0.25 = 7.5% of the time before
     * mastery lowers the failure chance.
     */
    private float InscribeBotchChanceOfFailure = 0.25F;
    /**
     * This is a percentage. The default of 8.0 takes 8 health from a cultivator with 100 maximum
     * health.
     */
    private float InscribeBotchDamagePercentOfMaxHealth = 8.0F;
    /**
     * This text is saved beside its keys and is rewritten by ifConfigUpdate on any change other
     * than letter case.
     */
    private String InscribeDescDefault = "Talisman-Enabled is the master toggle for talismans. Place a Talisman Desk with its flag, then /cultivation talisman inscribe <explosive|flyingswordrecall|barrier|formationflag|breathconcealing|concealing|cloudstep> while within Desk-Interaction-Radius-Blocks of it. Inscribing costs Materials-Required-Per-Inscribe Inscribe-Paper-Item-Id plus one Inscribe-Ink-Item-Id, taken at the start and lost even if the attempt is cancelled or interrupted, and seats you into an Inscribe-Duration-Seconds ritual (checked every Inscribe-Tick-Interval-Seconds) that drains Inscribe-Qi-Drain-Per-Second Qi; Inscribe-Minimum-Qi-To-Start is checked only at the start. Walking away from the desk or running out of Qi interrupts it into a failed attempt. A finished ritual fails with Inscribe-Base-Failure-Chance minus Inscribe-Mastery-Failure-Reduction-At-Max (scaled by talisman mastery), never below Inscribe-Min-Failure-Chance; Inscribe-Botch-Chance-Of-Failure of those failures backfire for Inscribe-Botch-Damage-Percent-Of-Max-Health damage (never lethal). Placed-Explosive-Enabled separately toggles the placed detonation talisman.";
    private String InscribeDesc = InscribeDescDefault;

    // ---- Grade + charges ---------------------------------------------------------
    private float GradeMasteryWeight = 0.6F;
    /**
     * By the grade text, the two weights are normalized against each other. At the defaults they
     * sum to 1, so 0.6 and 0.4 apply as they stand. Setting them to 3 and 1 would act as 0.75 and
     * 0.25.
     */
    private float GradeAffinityWeight = 0.4F;
    /**
     * This shifts the grade score by up to 0.12 either way, so a score of 0.55 can land anywhere
     * from 0.43 to 0.67, straddling the Earth threshold.
     */
    private float GradeRandomJitter = 0.12F;
    /**
     * At the defaults, a score of 0.7 lies above 0.6 and below 0.85, so it falls in the Earth
     * band.
     */
    private float GradeThresholdProfound = 0.3F;
    private float GradeThresholdEarth = 0.6F;
    private float GradeThresholdHeaven = 0.85F;
    /**
     * Potency multiplies a talisman's effect. At the defaults, Heaven doubles it and Yellow leaves
     * it unchanged.
     */
    private float GradePotencyYellow = 1.0F;
    private float GradePotencyProfound = 1.25F;
    private float GradePotencyEarth = 1.6F;
    private float GradePotencyHeaven = 2.0F;
    /**
     * Charges are the base plus one step per grade above Yellow. At the defaults that gives 1, 2,
     * 3 and 4 charges for Yellow, Profound, Earth and Heaven.
     */
    private int ChargesBase = 1;
    private int ChargesPerGradeStep = 1;
    private String TalismanGradeDescDefault = "An inscribed talisman's grade (yellow/profound/earth/heaven) is rolled from a 0..1 score: the inscriber's talisman-mastery ladder fraction weighted by Grade-Mastery-Weight, plus their Dao affinity share in their chosen element weighted by Grade-Affinity-Weight (the weights are normalized against each other), plus up to +/-Grade-Random-Jitter, banded by Grade-Threshold-Profound/-Earth/-Heaven. The talisman carries the chosen element, which colours the explosive talisman's blast. Its grade multiplies its effect by Grade-Potency-Yellow/-Profound/-Earth/-Heaven, and it holds Charges-Base + Charges-Per-Grade-Step per grade above yellow uses before it crumbles. A talisman that was never inscribed (a crafted one) counts as yellow with full charges.";
    private String TalismanGradeDesc = TalismanGradeDescDefault;

    // ---- Mastery -----------------------------------------------------------------
    private int MasteryMaxLevel = 50;
    /**
     * By the mastery text, level n costs 40 × 1.08^(n-1): 40 for level 1, 43.2 for level 2 and
     * about 80 for level 10.
     */
    private float MasteryBaseXpRequirement = 40.0F;
    private float MasteryXpGrowthRate = 1.08F;
    /**
     * A Heaven success banks 15 + 3 × 8 = 39 XP at the defaults, and a plain failure at that grade
     * banks a quarter of that, 9.75.
     */
    private float MasteryXpPerSuccess = 15.0F;
    private float MasteryXpPerGradeStep = 8.0F;
    private float MasteryXpFailureFraction = 0.25F;
    /**
     * A value of 0.25 adds up to 0.25 to the potency at the top of the ladder. A Heaven talisman
     * would then go from 2.0 to 2.25.
     */
    private float MasteryPotencyBonusAtMax = 0.25F;
    private String TalismanMasteryDescDefault = "Talisman mastery: the ladder a cultivator climbs by inscribing talismans. A successful inscription banks Mastery-Xp-Per-Success plus Mastery-Xp-Per-Grade-Step per grade above yellow; a failed-but-not-botched attempt banks Mastery-Xp-Failure-Fraction of that; a botch banks nothing. Levels cost Mastery-Base-Xp-Requirement x Mastery-Xp-Growth-Rate^(level-1) up to Mastery-Max-Level. The ladder lowers the failure chance, raises the grade roll, and adds up to Mastery-Potency-Bonus-At-Max (at the top of the ladder) to the potency of every talisman its owner activates.";
    private String TalismanMasteryDesc = TalismanMasteryDescDefault;

    // ---- Concealing talismans ------------------------------------------------------
    private float BreathConcealingBaseDurationSeconds = 60.0F;
    /**
     * An empty effect id means no effect is applied, by the concealing text. The getter turns null
     * into empty as well.
     */
    private String BreathConcealingEntityEffect = "Cultivation_BreathConcealed";
    /**
     * Durations scale by potency, so at the defaults a Heaven Concealing Talisman lasts 30 × 2.0 =
     * 60 seconds.
     */
    private float ConcealingBaseDurationSeconds = 30.0F;
    private String ConcealingEntityEffect = "Cultivation_Concealed";
    private String ConcealingDescDefault = "The Breath-Concealing Talisman hides its user's cultivation aura for Breath-Concealing-Base-Duration-Seconds, the Concealing Talisman hides the user from sight for Concealing-Base-Duration-Seconds; both are multiplied by the talisman's potency. While a veil holds, its entity effect (Breath-Concealing-Entity-Effect / Concealing-Entity-Effect, blank = none) is kept on the user, and it is lifted the moment the veil fades. Using the same talisman again restarts its timer rather than stacking.";
    private String ConcealingDesc = ConcealingDescDefault;

    /**
     * Decoding fills this field from the " " key, but encoding ignores it and always writes a
     * single space.
     */
    private String Space = " ";

    /**
     * Restores the name, raises the version and resets every description to its built-in text.
     * Returns true when anything was replaced.
     */
    public boolean ifConfigUpdate() {
        // The flag only ever turns on. Each check runs independently, so one call can reset
        // several fields.
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // This only raises the version. A file ahead of this build keeps its higher number.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // A null text counts as changed and is replaced, so the case-insensitive comparison never
        // runs on null.
        if (InscribeDesc == null || !InscribeDesc.equalsIgnoreCase(InscribeDescDefault)) {
            configUpdated = true;
            InscribeDesc = InscribeDescDefault;
        }
        // Resetting the texts leaves the grade and mastery tunables alone, so a text can describe
        // formulas with values the file has changed.
        if (TalismanGradeDesc == null || !TalismanGradeDesc.equalsIgnoreCase(TalismanGradeDescDefault)) {
            configUpdated = true;
            TalismanGradeDesc = TalismanGradeDescDefault;
        }
        if (TalismanMasteryDesc == null || !TalismanMasteryDesc.equalsIgnoreCase(TalismanMasteryDescDefault)) {
            configUpdated = true;
            TalismanMasteryDesc = TalismanMasteryDescDefault;
        }
        if (ConcealingDesc == null || !ConcealingDesc.equalsIgnoreCase(ConcealingDescDefault)) {
            configUpdated = true;
            ConcealingDesc = ConcealingDescDefault;
        }
        // True tells the caller that something was replaced since loading.
        return configUpdated;
    }

    public boolean isTalismanEnabled() {
        return TalismanEnabled;
    }
    public void setTalismanEnabled(boolean v) {
        TalismanEnabled = v;
    }
    /**
     * No setter exists for this toggle, unlike the master toggle above it.
     */
    public boolean isPlacedExplosiveEnabled() {
        return PlacedExplosiveEnabled;
    }
    public float getDeskInteractionRadiusBlocks() {
        // Floored at 0.5 blocks, so a zero or negative radius still yields a reachable desk.
        return Math.max(0.5f, DeskInteractionRadiusBlocks);
    }
    /**
     * Setters store the raw value. The getter's floor applies only when it is read.
     */
    public void setDeskInteractionRadiusBlocks(float v) {
        DeskInteractionRadiusBlocks = v;
    }
    public int getMaterialsRequiredPerInscribe() {
        // At least one sheet per inscription.
        return Math.max(1, MaterialsRequiredPerInscribe);
    }
    public void setMaterialsRequiredPerInscribe(int v) {
        MaterialsRequiredPerInscribe = v;
    }
    public String getInscribePaperItemId() {
        // A null id reads as the empty string, so callers never receive null.
        return InscribePaperItemId == null ? "" : InscribePaperItemId;
    }
    /** Blank means an inscription needs no ink. */
    public String getInscribeInkItemId() {
        return InscribeInkItemId == null ? "" : InscribeInkItemId;
    }
    public float getInscribeDurationSeconds() {
        // For example, a file value of 0.2 s reads as a 1-second ritual.
        return Math.max(1.0f, InscribeDurationSeconds);
    }
    public void setInscribeDurationSeconds(float v) {
        InscribeDurationSeconds = v;
    }
    public float getInscribeTickIntervalSeconds() {
        // At most four checks per second.
        return Math.max(0.25f, InscribeTickIntervalSeconds);
    }
    /**
     * Zero is allowed and means inscribing costs no Qi over time.
     */
    public float getInscribeQiDrainPerSecond() {
        return Math.max(0.0f, InscribeQiDrainPerSecond);
    }
    public void setInscribeQiDrainPerSecond(float v) {
        InscribeQiDrainPerSecond = v;
    }
    public float getInscribeMinimumQiToStart() {
        return Math.max(0.0f, InscribeMinimumQiToStart);
    }
    /**
     * For example, 1.4 reads as 1.0 and -0.1 reads as 0.0.
     */
    public float getInscribeBaseFailureChance() {
        return Math.max(0.0f, Math.min(1.0f, InscribeBaseFailureChance));
    }
    public void setInscribeBaseFailureChance(float v) {
        InscribeBaseFailureChance = v;
    }
    public float getInscribeMinFailureChance() {
        // This floor bounds the failure chance from below after mastery lowers it. A minimum above
        // the base chance would then decide every roll.
        return Math.max(0.0f, Math.min(1.0f, InscribeMinFailureChance));
    }
    public float getInscribeMasteryFailureReductionAtMax() {
        // This has no upper clamp. A reduction of 0.5 would push the base 0.3 below zero, leaving
        // the minimum failure chance as the effective value.
        return Math.max(0.0f, InscribeMasteryFailureReductionAtMax);
    }
    public float getInscribeBotchChanceOfFailure() {
        // This is the share of failures that backfire, so it is bounded to a probability range.
        return Math.max(0.0f, Math.min(1.0f, InscribeBotchChanceOfFailure));
    }
    public void setInscribeBotchChanceOfFailure(float v) {
        InscribeBotchChanceOfFailure = v;
    }
    public float getInscribeBotchDamagePercentOfMaxHealth() {
        // This has no upper limit, so values above 100 are passed on as they are.
        return Math.max(0.0f, InscribeBotchDamagePercentOfMaxHealth);
    }
    public float getGradeMasteryWeight() {
        // Both grade weights are floored at 0 only, so both can read as 0 at once.
        return Math.max(0.0f, GradeMasteryWeight);
    }
    public void setGradeMasteryWeight(float v) {
        GradeMasteryWeight = v;
    }
    public float getGradeAffinityWeight() {
        return Math.max(0.0f, GradeAffinityWeight);
    }
    public void setGradeAffinityWeight(float v) {
        GradeAffinityWeight = v;
    }
    public float getGradeRandomJitter() {
        // Zero turns the grade roll into a fixed result for a given mastery and affinity.
        return Math.max(0.0f, GradeRandomJitter);
    }
    /** Returned unclamped; nothing keeps Profound ≤ Earth ≤ Heaven, the file decides the bands. */
    public float getGradeThresholdProfound() {
        return GradeThresholdProfound;
    }
    public float getGradeThresholdEarth() {
        return GradeThresholdEarth;
    }
    public float getGradeThresholdHeaven() {
        return GradeThresholdHeaven;
    }
    /**
     * Maps a grade to its potency, floored at 0. The switch has no default, so a new TalismanGrade
     * constant will not compile until it is handled here.
     */
    public float getGradePotency(TalismanGrade grade) {
        // A null grade makes the switch throw NullPointerException. Callers must pass a real
        // TalismanGrade.
        return Math.max(0.0f, switch (grade) {
            case YELLOW -> GradePotencyYellow;
            case PROFOUND -> GradePotencyProfound;
            case EARTH -> GradePotencyEarth;
            case HEAVEN -> GradePotencyHeaven;
        });
    }
    public int getChargesBase() {
        // A talisman always holds at least one use.
        return Math.max(1, ChargesBase);
    }
    public int getChargesPerGradeStep() {
        // Zero gives every grade the base number of charges.
        return Math.max(0, ChargesPerGradeStep);
    }
    public int getMasteryMaxLevel() {
        // A level cap of 0 or less reads as 1.
        return Math.max(1, MasteryMaxLevel);
    }
    public float getMasteryBaseXpRequirement() {
        // This floor keeps the first level's cost at 1 XP or more.
        return Math.max(1.0f, MasteryBaseXpRequirement);
    }
    public float getMasteryXpGrowthRate() {
        // The growth rate is held between 1 and 2. A value of 1.0 makes every level cost the base,
        // and 2.5 reads as 2.
        return Math.max(1.0f, Math.min(2.0f, MasteryXpGrowthRate));
    }
    public float getMasteryXpPerSuccess() {
        return Math.max(0.0f, MasteryXpPerSuccess);
    }
    public float getMasteryXpPerGradeStep() {
        return Math.max(0.0f, MasteryXpPerGradeStep);
    }
    public float getMasteryXpFailureFraction() {
        // A value of 1 would give a failure the same XP as a success. Any value above 1 reads as
        // 1.
        return Math.max(0.0f, Math.min(1.0f, MasteryXpFailureFraction));
    }
    public float getMasteryPotencyBonusAtMax() {
        // This has no upper limit, so a large value can more than double a talisman's potency at
        // the top of the ladder.
        return Math.max(0.0f, MasteryPotencyBonusAtMax);
    }
    public float getBreathConcealingBaseDurationSeconds() {
        // Zero is allowed, which makes the breath-concealing veil end at once whatever the
        // potency.
        return Math.max(0.0f, BreathConcealingBaseDurationSeconds);
    }
    public void setBreathConcealingBaseDurationSeconds(float v) {
        BreathConcealingBaseDurationSeconds = v;
    }
    public String getBreathConcealingEntityEffect() {
        // A null effect id reads as empty, the same as blank, which the concealing text treats as
        // no effect.
        return BreathConcealingEntityEffect == null ? "" : BreathConcealingEntityEffect;
    }
    public float getConcealingBaseDurationSeconds() {
        // Zero is allowed here as well, and potency scales only this floored value.
        return Math.max(0.0f, ConcealingBaseDurationSeconds);
    }
    public void setConcealingBaseDurationSeconds(float v) {
        ConcealingBaseDurationSeconds = v;
    }
    public String getConcealingEntityEffect() {
        // A null id reads as empty, so callers need only check for blank.
        return ConcealingEntityEffect == null ? "" : ConcealingEntityEffect;
    }
}
