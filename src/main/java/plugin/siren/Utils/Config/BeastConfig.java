/*
 * Holds every tunable setting for the spirit beast features, plus a Hytale BuilderCodec that maps
 * each setting to a hyphenated key when the config is read or written. Decoding builds the object
 * through the no-arg constructor, so each field starts at its initializer and each decoded key
 * then overwrites it through its setter lambda; encoding reads each value back through the
 * matching getter lambda. After loading, ifConfigUpdate puts the config name and every description
 * text back to the built-in defaults and raises an older version number, returning whether it
 * changed anything. The rest of the program reads settings through the plain getters, and the art,
 * species and den-offering arrays are handed out as the live arrays.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Beast.BuiltInBeastArts;
import plugin.siren.ECS.Dao.DaoElement;

/**
 * One private field per config key. The name, version and description fields have neither getter
 * nor setter here; they exist to be written out by CODEC and refreshed by ifConfigUpdate. The art,
 * species and den-offering arrays have getters but no setters, so they change only through
 * decoding or through callers writing into the returned arrays.
 */
public class BeastConfig {

    /**
     * Each append pairs a key name and value codec with a setter lambda (v is the config being
     * filled) and a getter lambda used when writing. Keys are looked up by exact text, so renaming
     * one means a stored value under the old key no longer reaches its field. The " " and "  "
     * keys differ by their space count, so they are separate entries; their getters return a
     * literal single space, so whatever was read into Space or Space2 is never written back. The
     * three array keys nest the DenOffering, BeastArtRule and BeastSpecies codecs through
     * ArrayCodec.ofBuilderCodec.
     */
    public static final BuilderCodec<BeastConfig> CODEC = BuilderCodec.builder(BeastConfig.class,  BeastConfig :: new)
        .append(new KeyedCodec<>("ConfigName", Codec.STRING), (v, s) -> v.ConfigName = s, v -> v.ConfigName).add()
        .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (v, n) -> v.ConfigVersion = n, v -> v.ConfigVersion).add()

        .append(new KeyedCodec<>(" ", Codec.STRING), (v, s) -> v.Space = s, v -> " ").add()

        .append(new KeyedCodec<>("Beasts-Enabled", Codec.BOOLEAN), (v, b) -> v.BeastsEnabled = b, v -> v.BeastsEnabled).add()
        .append(new KeyedCodec<>("Leash-Distance", Codec.FLOAT), (v, f) -> v.LeashDistance = f, v -> v.LeashDistance).add()
        .append(new KeyedCodec<>("Description-Beasts", Codec.STRING), (v, s) -> v.BeastsDesc = s, v -> v.BeastsDesc).add()

        .append(new KeyedCodec<>("Tame-Max-Health-Percent", Codec.FLOAT), (v, f) -> v.TameMaxHealthPercent = f, v -> v.TameMaxHealthPercent).add()
        .append(new KeyedCodec<>("Tame-Chance-Bonus-Per-Realm", Codec.FLOAT), (v, f) -> v.TameChanceBonusPerRealm = f, v -> v.TameChanceBonusPerRealm).add()
        .append(new KeyedCodec<>("Tame-Chance-Element-Match-Bonus", Codec.FLOAT), (v, f) -> v.TameChanceElementMatchBonus = f, v -> v.TameChanceElementMatchBonus).add()
        .append(new KeyedCodec<>("Tame-Chance-Max", Codec.FLOAT), (v, f) -> v.TameChanceMax = f, v -> v.TameChanceMax).add()
        .append(new KeyedCodec<>("Tame-Consume-Talisman-On-Failure", Codec.BOOLEAN), (v, b) -> v.TameConsumeTalismanOnFailure = b, v -> v.TameConsumeTalismanOnFailure).add()
        .append(new KeyedCodec<>("Description-Taming", Codec.STRING), (v, s) -> v.TamingDesc = s, v -> v.TamingDesc).add()

        .append(new KeyedCodec<>("Beast-Base-Xp-Requirement", Codec.FLOAT), (v, f) -> v.BeastBaseXpRequirement = f, v -> v.BeastBaseXpRequirement).add()
        .append(new KeyedCodec<>("Beast-Xp-Growth-Rate", Codec.FLOAT), (v, f) -> v.BeastXpGrowthRate = f, v -> v.BeastXpGrowthRate).add()
        .append(new KeyedCodec<>("Beast-Xp-Per-Kill", Codec.FLOAT), (v, f) -> v.BeastXpPerKill = f, v -> v.BeastXpPerKill).add()
        .append(new KeyedCodec<>("Beast-Xp-Own-Kill-Multiplier", Codec.FLOAT), (v, f) -> v.BeastXpOwnKillMultiplier = f, v -> v.BeastXpOwnKillMultiplier).add()
        .append(new KeyedCodec<>("Beast-Xp-Per-Qi-Item-Point", Codec.FLOAT), (v, f) -> v.BeastXpPerQiItemPoint = f, v -> v.BeastXpPerQiItemPoint).add()
        .append(new KeyedCodec<>("Meditation-Qi-Share-Percent", Codec.FLOAT), (v, f) -> v.MeditationQiSharePercent = f, v -> v.MeditationQiSharePercent).add()
        .append(new KeyedCodec<>("Meditation-Share-Taken-From-Owner", Codec.BOOLEAN), (v, b) -> v.MeditationShareTakenFromOwner = b, v -> v.MeditationShareTakenFromOwner).add()
        .append(new KeyedCodec<>("Beast-Realm-Capped-By-Owner", Codec.BOOLEAN), (v, b) -> v.BeastRealmCappedByOwner = b, v -> v.BeastRealmCappedByOwner).add()
        .append(new KeyedCodec<>("Description-Progression", Codec.STRING), (v, s) -> v.ProgressionDesc = s, v -> v.ProgressionDesc).add()

        .append(new KeyedCodec<>("Guardian-Damage-Percent-Base", Codec.FLOAT), (v, f) -> v.GuardianDamagePercentBase = f, v -> v.GuardianDamagePercentBase).add()
        .append(new KeyedCodec<>("Guardian-Damage-Percent-Per-Level", Codec.FLOAT), (v, f) -> v.GuardianDamagePercentPerLevel = f, v -> v.GuardianDamagePercentPerLevel).add()
        .append(new KeyedCodec<>("Warden-Reduction-Percent-Base", Codec.FLOAT), (v, f) -> v.WardenReductionPercentBase = f, v -> v.WardenReductionPercentBase).add()
        .append(new KeyedCodec<>("Warden-Reduction-Percent-Per-Level", Codec.FLOAT), (v, f) -> v.WardenReductionPercentPerLevel = f, v -> v.WardenReductionPercentPerLevel).add()
        .append(new KeyedCodec<>("Warden-Reduction-Percent-Max", Codec.FLOAT), (v, f) -> v.WardenReductionPercentMax = f, v -> v.WardenReductionPercentMax).add()
        .append(new KeyedCodec<>("Gatherer-Qi-Multiplier-Base", Codec.FLOAT), (v, f) -> v.GathererQiMultiplierBase = f, v -> v.GathererQiMultiplierBase).add()
        .append(new KeyedCodec<>("Gatherer-Qi-Multiplier-Per-Level", Codec.FLOAT), (v, f) -> v.GathererQiMultiplierPerLevel = f, v -> v.GathererQiMultiplierPerLevel).add()
        .append(new KeyedCodec<>("Element-Resonance-Multiplier", Codec.FLOAT), (v, f) -> v.ElementResonanceMultiplier = f, v -> v.ElementResonanceMultiplier).add()
        .append(new KeyedCodec<>("Description-Bonuses", Codec.STRING), (v, s) -> v.BonusesDesc = s, v -> v.BonusesDesc).add()

        .append(new KeyedCodec<>("Egg-Kill-Drop-Chance", Codec.FLOAT), (v, f) -> v.EggKillDropChance = f, v -> v.EggKillDropChance).add()
        .append(new KeyedCodec<>("Description-Eggs", Codec.STRING), (v, s) -> v.EggsDesc = s, v -> v.EggsDesc).add()

        .append(new KeyedCodec<>("Beast-Evolution-Enabled", Codec.BOOLEAN), (v, b) -> v.BeastEvolutionEnabled = b, v -> v.BeastEvolutionEnabled).add()
        .append(new KeyedCodec<>("Evolution-Qi-Cost", Codec.FLOAT), (v, f) -> v.EvolutionQiCost = f, v -> v.EvolutionQiCost).add()
        .append(new KeyedCodec<>("Evolution-Qi-Cost-Per-Evolution", Codec.FLOAT), (v, f) -> v.EvolutionQiCostPerEvolution = f, v -> v.EvolutionQiCostPerEvolution).add()
        .append(new KeyedCodec<>("Evolution-Duration-Seconds", Codec.FLOAT), (v, f) -> v.EvolutionDurationSeconds = f, v -> v.EvolutionDurationSeconds).add()
        .append(new KeyedCodec<>("Evolution-Min-Chunk-Qi", Codec.FLOAT), (v, f) -> v.EvolutionMinChunkQi = f, v -> v.EvolutionMinChunkQi).add()
        .append(new KeyedCodec<>("Evolution-Base-Success-Chance", Codec.FLOAT), (v, f) -> v.EvolutionBaseSuccessChance = f, v -> v.EvolutionBaseSuccessChance).add()
        .append(new KeyedCodec<>("Evolution-Success-Chance-Loss-Per-Evolution", Codec.FLOAT), (v, f) -> v.EvolutionSuccessChanceLossPerEvolution = f, v -> v.EvolutionSuccessChanceLossPerEvolution).add()
        .append(new KeyedCodec<>("Evolution-Min-Success-Chance", Codec.FLOAT), (v, f) -> v.EvolutionMinSuccessChance = f, v -> v.EvolutionMinSuccessChance).add()
        .append(new KeyedCodec<>("Evolution-Demote-On-Fail", Codec.BOOLEAN), (v, b) -> v.EvolutionDemoteOnFail = b, v -> v.EvolutionDemoteOnFail).add()
        .append(new KeyedCodec<>("Description-Evolution", Codec.STRING), (v, s) -> v.EvolutionDesc = s, v -> v.EvolutionDesc).add()

        .append(new KeyedCodec<>("Beast-Arts-Enabled", Codec.BOOLEAN), (v, b) -> v.BeastArtsEnabled = b, v -> v.BeastArtsEnabled).add()
        .append(new KeyedCodec<>("Beast-Arts-Owner-Commanded", Codec.BOOLEAN), (v, b) -> v.BeastArtsOwnerCommanded = b, v -> v.BeastArtsOwnerCommanded).add()
        .append(new KeyedCodec<>("Beast-Arts-Autonomous", Codec.BOOLEAN), (v, b) -> v.BeastArtsAutonomous = b, v -> v.BeastArtsAutonomous).add()
        .append(new KeyedCodec<>("Beast-Arts-Autonomous-Range", Codec.FLOAT), (v, f) -> v.BeastArtsAutonomousRange = f, v -> v.BeastArtsAutonomousRange).add()
        .append(new KeyedCodec<>("Description-Arts", Codec.STRING), (v, s) -> v.ArtsDesc = s, v -> v.ArtsDesc).add()

        .append(new KeyedCodec<>("Beast-Defend-Owner-Enabled", Codec.BOOLEAN), (v, b) -> v.BeastDefendOwnerEnabled = b, v -> v.BeastDefendOwnerEnabled).add()
        .append(new KeyedCodec<>("Description-Defend-Owner", Codec.STRING), (v, s) -> v.DefendOwnerDesc = s, v -> v.DefendOwnerDesc).add()

        .append(new KeyedCodec<>("Beast-Mounts-Enabled", Codec.BOOLEAN), (v, b) -> v.BeastMountsEnabled = b, v -> v.BeastMountsEnabled).add()
        .append(new KeyedCodec<>("Beast-Mount-Flying-Enabled", Codec.BOOLEAN), (v, b) -> v.BeastMountFlyingEnabled = b, v -> v.BeastMountFlyingEnabled).add()
        .append(new KeyedCodec<>("Description-Mounts", Codec.STRING), (v, s) -> v.MountsDesc = s, v -> v.MountsDesc).add()

        .append(new KeyedCodec<>("Expeditions-Enabled", Codec.BOOLEAN), (v, b) -> v.ExpeditionsEnabled = b, v -> v.ExpeditionsEnabled).add()
        .append(new KeyedCodec<>("Expedition-Reward-Level-Scale", Codec.FLOAT), (v, f) -> v.ExpeditionRewardLevelScale = f, v -> v.ExpeditionRewardLevelScale).add()
        .append(new KeyedCodec<>("Expedition-Hunt-Profound-Core-Level", Codec.INTEGER), (v, n) -> v.ExpeditionHuntProfoundCoreLevel = n, v -> v.ExpeditionHuntProfoundCoreLevel).add()
        .append(new KeyedCodec<>("Expedition-Hunt-Divine-Core-Level", Codec.INTEGER), (v, n) -> v.ExpeditionHuntDivineCoreLevel = n, v -> v.ExpeditionHuntDivineCoreLevel).add()
        .append(new KeyedCodec<>("Expedition-Delve-Manual-Drop-Chance", Codec.FLOAT), (v, f) -> v.ExpeditionDelveManualDropChance = f, v -> v.ExpeditionDelveManualDropChance).add()
        .append(new KeyedCodec<>("Description-Expeditions", Codec.STRING), (v, s) -> v.ExpeditionsDesc = s, v -> v.ExpeditionsDesc).add()

        .append(new KeyedCodec<>("Beast-Dens-Enabled", Codec.BOOLEAN), (v, b) -> v.BeastDensEnabled = b, v -> v.BeastDensEnabled).add()
        .append(new KeyedCodec<>("Den-Brood-Minutes", Codec.FLOAT), (v, f) -> v.DenBroodMinutes = f, v -> v.DenBroodMinutes).add()
        .append(new KeyedCodec<>("Den-Brood-Minutes-Minimum", Codec.FLOAT), (v, f) -> v.DenBroodMinutesMinimum = f, v -> v.DenBroodMinutesMinimum).add()
        .append(new KeyedCodec<>("Den-Brood-Minutes-Reduction-Per-Offering-Score", Codec.FLOAT), (v, f) -> v.DenBroodMinutesReductionPerOfferingScore = f, v -> v.DenBroodMinutesReductionPerOfferingScore).add()
        .append(new KeyedCodec<>("Den-Min-Offering-Score", Codec.INTEGER), (v, n) -> v.DenMinOfferingScore = n, v -> v.DenMinOfferingScore).add()
        .append(new KeyedCodec<>("Den-Offering-Score-Per-Realm", Codec.INTEGER), (v, n) -> v.DenOfferingScorePerRealm = n, v -> v.DenOfferingScorePerRealm).add()
        .append(new KeyedCodec<>("Den-Element-Bias-Per-Offering-Score", Codec.FLOAT), (v, f) -> v.DenElementBiasPerOfferingScore = f, v -> v.DenElementBiasPerOfferingScore).add()
        .append(new KeyedCodec<>("Den-Max-Per-Player", Codec.INTEGER), (v, n) -> v.DenMaxPerPlayer = n, v -> v.DenMaxPerPlayer).add()
        .append(new KeyedCodec<>("Den-Min-Separation-Blocks", Codec.INTEGER), (v, n) -> v.DenMinSeparationBlocks = n, v -> v.DenMinSeparationBlocks).add()
        .append(new KeyedCodec<>("Den-Appraisal-Vertical-Range", Codec.INTEGER), (v, n) -> v.DenAppraisalVerticalRange = n, v -> v.DenAppraisalVerticalRange).add()
        .append(new KeyedCodec<>("Den-Protect-Hearth", Codec.BOOLEAN), (v, b) -> v.DenProtectHearth = b, v -> v.DenProtectHearth).add()
        .append(new KeyedCodec<>("Den-Offerings", ArrayCodec.ofBuilderCodec(DenOffering.CODEC, DenOffering[]::new)), (v, a) -> v.DenOfferings = a, v -> v.DenOfferings).add()
        .append(new KeyedCodec<>("Description-Dens", Codec.STRING), (v, s) -> v.DensDesc = s, v -> v.DensDesc).add()

        .append(new KeyedCodec<>("Familiars-Enabled", Codec.BOOLEAN), (v, b) -> v.FamiliarsEnabled = b, v -> v.FamiliarsEnabled).add()
        .append(new KeyedCodec<>("Familiar-Max-Realm", Codec.INTEGER), (v, n) -> v.FamiliarMaxRealm = n, v -> v.FamiliarMaxRealm).add()
        .append(new KeyedCodec<>("Familiar-Station-Radius-Blocks", Codec.FLOAT), (v, f) -> v.FamiliarStationRadiusBlocks = f, v -> v.FamiliarStationRadiusBlocks).add()
        .append(new KeyedCodec<>("Familiar-Aura-Radius-Blocks", Codec.FLOAT), (v, f) -> v.FamiliarAuraRadiusBlocks = f, v -> v.FamiliarAuraRadiusBlocks).add()
        .append(new KeyedCodec<>("Familiar-Aura-Qi-Percent-Base", Codec.FLOAT), (v, f) -> v.FamiliarAuraQiPercentBase = f, v -> v.FamiliarAuraQiPercentBase).add()
        .append(new KeyedCodec<>("Familiar-Aura-Qi-Percent-Per-Level", Codec.FLOAT), (v, f) -> v.FamiliarAuraQiPercentPerLevel = f, v -> v.FamiliarAuraQiPercentPerLevel).add()
        .append(new KeyedCodec<>("Familiar-Aura-Qi-Percent-Max", Codec.FLOAT), (v, f) -> v.FamiliarAuraQiPercentMax = f, v -> v.FamiliarAuraQiPercentMax).add()
        .append(new KeyedCodec<>("Familiar-Aura-Shares-With-Sect", Codec.BOOLEAN), (v, b) -> v.FamiliarAuraSharesWithSect = b, v -> v.FamiliarAuraSharesWithSect).add()
        .append(new KeyedCodec<>("Familiar-Aura-Shares-With-Everyone", Codec.BOOLEAN), (v, b) -> v.FamiliarAuraSharesWithEveryone = b, v -> v.FamiliarAuraSharesWithEveryone).add()
        .append(new KeyedCodec<>("Description-Familiars", Codec.STRING), (v, s) -> v.FamiliarsDesc = s, v -> v.FamiliarsDesc).add()

        .append(new KeyedCodec<>("  ", Codec.STRING), (v, s) -> v.Space2 = s, v -> " ").add()
        .append(new KeyedCodec<>("Beast-Arts", ArrayCodec.ofBuilderCodec(BeastArtRule.CODEC, BeastArtRule[]::new)), (v, a) -> v.BeastArts = a, v -> v.BeastArts).add()

        .append(new KeyedCodec<>("Beast-Species", ArrayCodec.ofBuilderCodec(BeastSpecies.CODEC, BeastSpecies[]::new)), (v, a) -> v.BeastSpeciesList = a, v -> v.BeastSpeciesList).add()
        .append(new KeyedCodec<>("Description-Species", Codec.STRING), (v, s) -> v.SpeciesDesc = s, v -> v.SpeciesDesc).add()
        .build();

    /**
     * Reference text for the config name. It has no key of its own, so it is never read from a
     * file; ifConfigUpdate compares ConfigName against it ignoring case and overwrites any other
     * name with it.
     */
    private String  ConfigNameDefault       = "Spirit Beast Config";
    /**
     * Initialized from ConfigNameDefault, which works only because the default is declared above:
     * Java rejects a simple-name forward reference in a field initializer, so each
     * default-and-live pair in this class must keep the default first.
     */
    private String  ConfigName              = ConfigNameDefault;
    /**
     * Version the code expects. ifConfigUpdate raises a stored ConfigVersion below this to it; a
     * stored number above it is left as is. Raising this constant therefore makes every older file
     * report an update on its next load.
     */
    private final int ConfigVersionDefault  = 5;
    /**
     * Decoded from ConfigVersion; starts at the default so a fresh object already counts as
     * current.
     */
    private int     ConfigVersion           = ConfigVersionDefault;

    /**
     * Read through isBeastsEnabled; the description below presents it as the master switch over
     * the other beast settings.
     */
    private boolean BeastsEnabled                = true;
    /**
     * The description gives this as the distance past which a summoned beast is pulled back to its
     * owner. A value of zero or below is not checked here.
     */
    private float   LeashDistance               = 24f;

    /**
     * Default player-facing text for the beasts section, written under Description-Beasts. Since
     * ifConfigUpdate restores it whenever the stored text differs by more than letter case, edits
     * to the description in a saved file do not survive a load.
     */
    private String  BeastsDescDefault       = "Beasts-Enabled is the master toggle for Spirit Beast companions. A cultivator " +
        "may keep ONE bound beast at a time (release it with /cultivation beast release before binding another), summoned and " +
        "dismissed with /cultivation beast summon|dismiss. A summoned beast keeps its own vanilla AI, and is pulled back to its " +
        "owner whenever it strays further than Leash-Distance. It despawns on its own the moment its owner logs out.";
    /**
     * Live copy that the codec reads and writes; ifConfigUpdate keeps it equal to
     * BeastsDescDefault apart from case.
     */
    private String  BeastsDesc              = BeastsDescDefault;

    // taming
    private float   TameMaxHealthPercent            = 30f;
    /**
     * Per the taming text, a bind chance is the species' own TameChance plus this per realm plus
     * the element-match bonus below, capped at TameChanceMax. Example with these defaults: a
     * species chance of 0.35, a tamer at realm 2 and a matching element gives 0.35 + 0.10 + 0.25 =
     * 0.70.
     */
    private float   TameChanceBonusPerRealm         = 0.05f;
    private float   TameChanceElementMatchBonus     = 0.25f;
    /**
     * Upper bound on the summed chance. At 0.95 a roll can still fail even when the sum exceeds
     * it, e.g. 0.45 + 0.20 + 0.25 = 0.90 stays below the cap, while 0.50 + 0.25 + 0.25 = 1.00 is
     * cut to 0.95.
     */
    private float   TameChanceMax                   = 0.95f;
    /**
     * When true the taming text says a failed attempt still spends the talisman; when false only a
     * success uses it up.
     */
    private boolean TameConsumeTalismanOnFailure    = true;
    /**
     * Default explanation of the taming keys, written under Description-Taming and restored by
     * ifConfigUpdate.
     */
    private String  TamingDescDefault       = "Aim a Beast Taming Talisman at a wild creature listed in Beast-Species whose health has "
        + "fallen to Tame-Max-Health-Percent or less. The chance to bind it is the species' own TameChance, plus "
        + "Tame-Chance-Bonus-Per-Realm per realm the tamer has reached, plus Tame-Chance-Element-Match-Bonus if the beast's element "
        + "matches the tamer's chosen dao - a cultivator's dao calls to beasts of like nature, and they yield far more readily to it. "
        + "The result is capped at Tame-Chance-Max. If Tame-Consume-Talisman-On-Failure is true, a failed attempt still costs the "
        + "talisman (and the beast is left where it stands).";
    private String  TamingDesc             = TamingDescDefault;

    // progression
    private float   BeastBaseXpRequirement          = 120f;
    /**
     * The progression text gives each stage cost as Beast-Base-Xp-Requirement x
     * Beast-Xp-Growth-Rate ^ level. With 120 and 1.35 that is 120 at level 0, 162 at level 1 and
     * about 218.7 at level 2. A rate of 1 makes every stage cost the same; below 1 costs shrink
     * with level.
     */
    private float   BeastXpGrowthRate               = 1.35f;
    private float   BeastXpPerKill                  = 12f;
    /**
     * Per the progression text, the per-kill XP is multiplied by this when the beast itself landed
     * the killing blow: 12 x 2 = 24 XP instead of 12.
     */
    private float   BeastXpOwnKillMultiplier        = 2f;
    /**
     * XP per point of Qi in items fed to the beast; feeding items worth 40 Qi would give 40 x 0.75
     * = 30 XP.
     */
    private float   BeastXpPerQiItemPoint           = 0.75f;

    // the meditation share
    private float   MeditationQiSharePercent        = 12f;
    /**
     * The progression text calls the meditation share a bonus on top of the owner's Qi while this
     * is false, and a deduction from the owner when true. At 12 percent, an owner drawing 100 Qi
     * would pass 12 to the beast.
     */
    private boolean MeditationShareTakenFromOwner   = false;

    /**
     * When true the text says a beast stalls at its owner's realm instead of passing it.
     */
    private boolean BeastRealmCappedByOwner         = true;
    /**
     * Default explanation of the progression keys, written under Description-Progression and
     * restored by ifConfigUpdate.
     */
    private String  ProgressionDescDefault  = "A beast advances through the same realms and stages its owner does, on its own "
        + "XP pool: Beast-Xp-Per-Kill whenever its owner kills (multiplied by Beast-Xp-Own-Kill-Multiplier when the beast landed "
        + "the blow itself), Beast-Xp-Per-Qi-Item-Point per point of Qi in items fed to it with /cultivation beast feed, and a "
        + "share of its owner's meditation worth Meditation-Qi-Share-Percent of the Qi they draw. That share is a bonus rather than "
        + "a tax unless Meditation-Share-Taken-From-Owner is true. Each stage costs "
        + "Beast-Base-Xp-Requirement x Beast-Xp-Growth-Rate ^ level. With Beast-Realm-Capped-By-Owner, a beast can never out-rank "
        + "its master: it stalls at its owner's realm until they advance.";
    private String  ProgressionDesc         = ProgressionDescDefault;

    // the bonuses
    private float   GuardianDamagePercentBase               = 4f;
    /**
     * Per the bonuses text, a GUARDIAN's damage bonus is the base plus this per level, then scaled
     * by species Power and possibly ElementResonanceMultiplier. At level 10 the unscaled figure is
     * 4 + 0.6 x 10 = 10 percent.
     */
    private float   GuardianDamagePercentPerLevel           = 0.6f;
    private float   WardenReductionPercentBase              = 5f;
    /**
     * The WARDEN reduction grows by 0.7 per level from a base of 5 and is capped by
     * WardenReductionPercentMax; at level 10 it is 12 percent, and 5 + 0.7 x 50 = 40 reaches the
     * 40 cap exactly at level 50.
     */
    private float   WardenReductionPercentPerLevel          = 0.7f;
    private float   WardenReductionPercentMax               = 40f;
    /**
     * The GATHERER Qi multiplier is base plus this per level: 1.15 + 0.02 x 10 = 1.35 at level 10.
     * Unlike the warden figure it has no maximum key.
     */
    private float   GathererQiMultiplierBase                = 1.15f;
    private float   GathererQiMultiplierPerLevel            = 0.02f;
    /**
     * Extra factor applied, per the bonuses text, when the beast's element matches the owner's
     * dao; a 10 percent guardian bonus would become 12.5 percent.
     */
    private float   ElementResonanceMultiplier              = 1.25f;
    private String  BonusesDescDefault      = "A summoned beast serves its owner according to its species' Kind: a GUARDIAN adds "
        + "Guardian-Damage-Percent-Base (+Per-Level per level) to their outgoing damage and fights at their side with its own AI, "
        + "a WARDEN cuts incoming damage by Warden-Reduction-Percent-Base (+Per-Level, capped at -Max), and a GATHERER multiplies "
        + "their meditation Qi by Gatherer-Qi-Multiplier-Base (+Per-Level). Every figure is further multiplied by the species' "
        + "own Power, and by Element-Resonance-Multiplier when the beast's element matches its owner's chosen dao. A dismissed "
        + "beast does nothing at all - the bonus is for keeping it at your side.";
    private String  BonusesDesc             = BonusesDescDefault;

    /**
     * Chance per creature kill, so 0.015 is 1.5 percent, about one egg in 67 kills on average.
     */
    private float   EggKillDropChance               = 0.015f;
    private String  EggsDescDefault         = "Spirit Beast Eggs drop from creature kills at Egg-Kill-Drop-Chance and hatch into a "
        + "random species weighted by each one's EggWeight (species with EggWeight 0 never hatch and must be tamed in the wild). "
        + "An egg respects MinRealm the same way taming does, and hatching while you already keep a beast is refused.";
    private String  EggsDesc                = EggsDescDefault;

    // evolution
    private boolean BeastEvolutionEnabled                   = true;
    /**
     * Per the evolution text, the Qi taken from the owner is this plus EvolutionQiCostPerEvolution
     * for each evolution the beast already made: 800 for the first, 1400 for the second. It is not
     * refunded when the ritual fails.
     */
    private float   EvolutionQiCost                         = 800f;
    private float   EvolutionQiCostPerEvolution             = 600f;
    /**
     * Length of the evolution ritual in seconds.
     */
    private float   EvolutionDurationSeconds                = 12f;
    /**
     * Minimum Qi the text says must be in the vein beneath the ritual, checked the same way as a
     * breakthrough.
     */
    private float   EvolutionMinChunkQi                     = 300f;
    /**
     * Odds start here and drop by the loss value per past evolution, never below
     * EvolutionMinSuccessChance: 0.70, then 0.55, 0.40, 0.25, and after four past evolutions 0.10
     * would be raised to the 0.25 floor. The default species chains are at most two links long, so
     * only 0.70 and 0.55 arise with them.
     */
    private float   EvolutionBaseSuccessChance              = 0.70f;
    private float   EvolutionSuccessChanceLossPerEvolution  = 0.15f;
    private float   EvolutionMinSuccessChance               = 0.25f;
    /**
     * When true the text says a failed evolution costs the beast one stage; the beast itself is
     * kept either way.
     */
    private boolean EvolutionDemoteOnFail                   = true;
    private String  EvolutionDescDefault    = "Beast evolution. A bound beast that has reached its species' Evolve-Realm can be put "
        + "through a ritual with /cultivation beast evolve, becoming the species named in that entry's EvolvesTo. The chain lives "
        + "entirely in Beast-Species - write A->B->C as two entries and it simply works. Evolution-Qi-Cost is taken from the OWNER "
        + "up front and is not refunded on failure, rising by Evolution-Qi-Cost-Per-Evolution for each link the beast has already "
        + "walked; the ritual needs Evolution-Min-Chunk-Qi in the vein beneath it exactly as a breakthrough does. Odds start at "
        + "Evolution-Base-Success-Chance and fall by Evolution-Success-Chance-Loss-Per-Evolution per link, never below "
        + "Evolution-Min-Success-Chance. With Evolution-Demote-On-Fail a failure costs the beast one stage - it never costs the "
        + "beast itself, and a successful evolution KEEPS its realm, stage and XP, because an evolution is the same animal grown "
        + "greater rather than a new one.";
    private String  EvolutionDesc           = EvolutionDescDefault;

    // beast arts
    private boolean BeastArtsEnabled        = true;
    /**
     * Owner command and autonomous use are separate switches under BeastArtsEnabled; the arts text
     * says both may be on at once and they draw on the same arts.
     */
    private boolean BeastArtsOwnerCommanded = true;
    private boolean BeastArtsAutonomous     = true;
    /**
     * Distance within which an enemy lets a summoned beast use arts by itself. The defend-owner
     * text reuses this same range between beast and owner, so changing it affects both.
     */
    private float   BeastArtsAutonomousRange= 12f;

    private String  ArtsDescDefault         = "Beast arts. A beast knows the arts its species lists in Arts, and may perform each "
        + "once it has grown into that art's own Unlock-Realm in Beast-Arts below - there is nothing to teach and nothing to spend, "
        + "a raised beast simply becomes capable of more. Beast-Arts-Autonomous lets a summoned beast use them itself while an enemy "
        + "is within Beast-Arts-Autonomous-Range; Beast-Arts-Owner-Commanded lets the player also order one by name with "
        + "/cultivation beast art. Both may be on at once (the default) - they are the same arts either way. Switch "
        + "Beast-Arts-Enabled off and beasts fall back to being the pure stat companions they were before.";
    private String  ArtsDesc                = ArtsDescDefault;

    // defend owner
    private boolean BeastDefendOwnerEnabled                 = true;
    /**
     * Default explanation for Beast-Defend-Owner-Enabled, written under Description-Defend-Owner
     * and restored by ifConfigUpdate.
     */
    private String  DefendOwnerDescDefault                  = "Beast-Defend-Owner-Enabled lets a summoned GUARDIAN or WARDEN react "
        + "the instant its owner takes damage from another entity, rather than waiting for its own Beast-Arts-Autonomous sweep to "
        + "notice: if the beast is within Beast-Arts-Autonomous-Range of its owner and has a known art off cooldown, it performs "
        + "that art immediately, exactly as BeastArtManager.perform already gates and stamps it. Independent of "
        + "Beast-Arts-Autonomous and Beast-Arts-Owner-Commanded - a server can run any combination of the three.";
    private String  DefendOwnerDesc                         = DefendOwnerDescDefault;

    // mounts
    private boolean BeastMountsEnabled = true;
    /**
     * Flying needs both mounts enabled and this flag, per the mounts text; a species must also
     * call flying in the roster, which only Vulture does by default.
     */
    private boolean BeastMountFlyingEnabled= true;
    private String  MountsDescDefault      = "Beast mounts. A species with Mountable true can be summoned as a rideable body with "
        + "/cultivation beast mount once the beast reaches its MountRealm. Riding uses the ordinary vanilla interact-to-mount flow, "
        + "so the rideable body is a SEPARATE NPC role (MountRoleId, defaulting to Cultivation_Mount_<RoleId>) carrying that "
        + "interaction - a plain creature role has none to borrow, which is why marking an arbitrary species Mountable also needs a "
        + "matching role to exist. The mod ships roles for the large creatures it marks mountable by default. A species that also "
        + "sets Flying true (with FlySpeedHorizontal/FlySpeedVertical) grants its rider real, player-controlled flight the moment they "
        + "climb on - unlike Sword Flying this costs no Qi (the beast carries you, not your own cultivation) and is not scaled by the "
        + "rider's realm, but only works while mounted on that specific beast and needs Beast-Mount-Flying-Enabled left on.";
    private String  MountsDesc             = MountsDescDefault;

    // expeditions
    private boolean ExpeditionsEnabled                      = true;
    /**
     * Fraction added to expedition rewards and beast XP per level the beast had when sent: a level
     * 10 beast gets 1 + 0.05 x 10 = 1.5 times the base reward.
     */
    private float   ExpeditionRewardLevelScale              = 0.05f;
    /**
     * Beast levels at which the Hunt expedition's cores step up a tier; the profound tier starts
     * at 6 and the divine tier at 12, so keeping this below the divine level keeps the tiers in
     * order.
     */
    private int     ExpeditionHuntProfoundCoreLevel         = 6;
    private int     ExpeditionHuntDivineCoreLevel           = 12;
    /**
     * Chance of a manual from a Delve expedition, 8 percent by default.
     */
    private float   ExpeditionDelveManualDropChance         = 0.08f;
    private String  ExpeditionsDescDefault                  = "Beast Expeditions. Send the bound companion off on a timed offline "
        + "task with /cultivation beast expedition send <type> - Forage the Misty Vale (2h, Spirit Herbs), Hunt the Ridge (4h, "
        + "Spirit Cores tiered up at Expedition-Hunt-Profound-Core-Level and again at -Divine-Core-Level, plus beast XP), or "
        + "Delve the Old Cavern (8h, Spirit Stones, an Expedition-Delve-Manual-Drop-Chance chance of a manual, and its own "
        + "largest beast XP). Expeditions-Enabled is the master toggle. While away the beast cannot summon, mount, feed, fight, "
        + "evolve, breed or perform arts - use /cultivation beast expedition status to see how long is left, and /cultivation "
        + "beast expedition claim once it reads ready. A claim that doesn't fit the inventory holds back exactly what didn't fit "
        + "rather than losing it. Expedition-Reward-Level-Scale is the fraction every reward (and beast XP) grows by per level the "
        + "beast had reached when it was sent.";
    private String  ExpeditionsDesc                         = ExpeditionsDescDefault;

    // dens
    private boolean BeastDensEnabled                        = true;
    /**
     * Per the dens text, the brood wait is this minus DenBroodMinutesReductionPerOfferingScore per
     * appraisal point, floored at DenBroodMinutesMinimum. A score of 20 gives 180 - 60 = 120
     * minutes; a score of 50 gives 30, exactly the floor, and higher scores stay at 30.
     */
    private float   DenBroodMinutes                         = 180f;
    private float   DenBroodMinutesMinimum                  = 30f;
    private float   DenBroodMinutesReductionPerOfferingScore= 3f;
    /**
     * Appraisal score a den must clear before a brood is rolled.
     */
    private int     DenMinOfferingScore                     = 10;
    /**
     * The den's realm ceiling is the keeper's realm, further capped by offering score divided by
     * this: a score of 45 allows realm 3. Zero here would divide by zero if the division is done
     * in integers.
     */
    private int     DenOfferingScorePerRealm                = 15;
    /**
     * Per point of offering score, the roll leans toward the best-represented element; a score of
     * 25 gives a 0.5 bias.
     */
    private float   DenElementBiasPerOfferingScore          = 0.02f;
    /**
     * Dens one player may keep at once; with 1 a second hearth is refused, per the dens text.
     */
    private int     DenMaxPerPlayer                         = 1;
    private int     DenMinSeparationBlocks                  = 24;
    /**
     * Vertical range of the appraisal scan around the hearth, in blocks.
     */
    private int     DenAppraisalVerticalRange               = 7;
    private boolean DenProtectHearth                        = true;
    /**
     * Default offerings, each an entry that matches either a block tag or, with "BlockId", a
     * single block id. Elements are stored as DaoElement constant names via name(), so the string
     * must match a constant exactly when read back. The first six entries pass 2 and 6 as the
     * integers, the next three 1 and 4, and the voidstone entry 1 and 3; the dens text explains
     * them as a Score and a MaxCounted cap per entry.
     */
    private DenOffering[] DenOfferings = {
        new DenOffering("Tag", "Volcanic", DaoElement.FIRE.name(), 2, 6),
        new DenOffering("Tag", "Aqua", DaoElement.WATER.name(), 2, 6),
        new DenOffering("Tag", "Rock", DaoElement.EARTH.name(), 2, 6),
        new DenOffering("Tag", "Wood", DaoElement.WOOD.name(), 2, 6),
        new DenOffering("Tag", "Metal", DaoElement.METAL.name(), 2, 6),
        new DenOffering("Tag", "Ice", DaoElement.ICE.name(), 2, 6),
        new DenOffering("Tag", "Windwillow", DaoElement.WIND.name(), 1, 4),
        new DenOffering("Tag", "Poisoned", DaoElement.POISON.name(), 1, 4),
        new DenOffering("Tag", "Stormbark", DaoElement.LIGHTNING.name(), 1, 4),
        new DenOffering("BlockId", "Rock_Gem_Voidstone", DaoElement.VOID.name(), 1, 3)
    };
    private String  DensDescDefault                         = "Spirit Beast Dens. Place a Cultivation_SpiritDenHearth "
        + "(Beast-Dens-Enabled) and stock the ground around it with the block ids/tags listed in Den-Offerings - each match is "
        + "worth its Score toward the den's appraisal, up to MaxCounted instances of that same entry so one giant wall of a single "
        + "block can't trivially max it out. Once the appraisal clears Den-Min-Offering-Score a brood is rolled: its realm ceiling "
        + "is the keeper's own realm, further capped by the offering score divided by Den-Offering-Score-Per-Realm, and "
        + "Den-Element-Bias-Per-Offering-Score biases the roll toward whichever element was best represented. The wait is "
        + "Den-Brood-Minutes, reduced (down to a floor of Den-Brood-Minutes-Minimum) by "
        + "Den-Brood-Minutes-Reduction-Per-Offering-Score per point of appraisal score - a well-stocked den broods meaningfully "
        + "faster. A cultivator may keep Den-Max-Per-Player dens at once, spaced at least Den-Min-Separation-Blocks apart. "
        + "Den-Protect-Hearth guards a placed hearth from being broken by anyone but its keeper.";
    private String  DensDesc                                = DensDescDefault;

    // familiars
    private boolean FamiliarsEnabled                        = true;
    /**
     * Realm cap for the FAMILIAR kind, applied regardless of the owner's own realm according to
     * the familiars text.
     */
    private int     FamiliarMaxRealm                        = 3;
    /**
     * A familiar stays where it was summoned; the text says it is dismissed if its owner moves
     * farther than this many blocks away.
     */
    private float   FamiliarStationRadiusBlocks             = 64f;
    private float   FamiliarAuraRadiusBlocks                = 16f;
    /**
     * Aura Qi bonus is base plus per-level, capped at FamiliarAuraQiPercentMax: 8 + 0.4 x 10 = 12
     * percent at level 10, and the 25 cap is reached between levels 42 and 43. Several auras do
     * not add up; only the strongest applies.
     */
    private float   FamiliarAuraQiPercentBase               = 8f;
    private float   FamiliarAuraQiPercentPerLevel           = 0.4f;
    private float   FamiliarAuraQiPercentMax                = 25f;
    /**
     * Sect sharing is the default reach; setting the everyone flag too widens the aura to every
     * cultivator within FamiliarAuraRadiusBlocks.
     */
    private boolean FamiliarAuraSharesWithSect              = true;
    private boolean FamiliarAuraSharesWithEveryone          = false;
    private String  FamiliarsDescDefault                    = "Familiars. Familiars-Enabled toggles the FAMILIAR beast kind - a "
        + "companion that never fights and shares the same single companion slot every other kind does. It is left where it stands "
        + "rather than leash-following its owner (auto-dismissing, with a message, if its owner ever strays more than "
        + "Familiar-Station-Radius-Blocks away) and, while summoned, shares a passive Qi-gain aura worth "
        + "Familiar-Aura-Qi-Percent-Base (+Per-Level per level, capped at -Max) with every cultivator within "
        + "Familiar-Aura-Radius-Blocks - by default its owner's sect (Familiar-Aura-Shares-With-Sect), or literally everyone "
        + "nearby if Familiar-Aura-Shares-With-Everyone is also set. Standing in several Familiars' auras at once only ever takes "
        + "the STRONGEST one, never a stacked total. A Familiar is capped at Familiar-Max-Realm regardless of its owner's own "
        + "realm, and can never evolve, be mounted, be bred, or be sent on a Beast Expedition.";
    private String  FamiliarsDesc                           = FamiliarsDescDefault;

    // the art rules
    private BeastArtRule[] BeastArts = new BeastArtRule[] {
        BuiltInBeastArts.rendingClawRule(),
        BuiltInBeastArts.emberMawRule(),
        BuiltInBeastArts.stoneHideRule(),
        BuiltInBeastArts.spiritSiphonRule(),
        BuiltInBeastArts.beastSoulHowlRule()
    };

    // the roster - tune, add, or remove freely
    private String  SpeciesDescDefault    = "The tameable roster. RoleId is the wild NPC role a talisman may be used on; "
        + "SummonRoleId is what the bound beast is spawned as (leave blank to summon the wild role itself - set it to a vanilla "
        + "Tamed_* variant where one exists so the companion isn't hostile to its own master). Kind is GUARDIAN, WARDEN, or "
        + "GATHERER; Element is one of the ten daos and is the beast's OWN nature, unrelated to its owner's. TameChance is the "
        + "base bind chance, MinRealm the realm ordinal required (0 = Body Refinement), Power multiplies everything the species "
        + "contributes, and EggWeight is its relative odds of hatching from an egg (0 = wild-tame only). Add your own creatures "
        + "- or your own mod's - by adding entries here; nothing about a species is hardcoded.";
    private String  SpeciesDesc           = SpeciesDescDefault;

    /**
     * Default roster. Each evolvesTo names another entry in this same array with a realm
     * threshold, and no chain loops back, e.g. Wolf_Black to Emberwulf to Golem_Firesteel;
     * renaming an entry means renaming every evolvesTo that points at it. Every SummonRoleId is
     * left blank, which the species text says summons the wild role itself. Arts are referred to
     * by string id in withArts, and mountable takes the realm at which riding becomes available.
     */
    private BeastSpecies[] BeastSpeciesList = new BeastSpecies[] {
        // GUARDIANS - fight at the owner's side
        new BeastSpecies("Wolf_Black", "", BeastKind.GUARDIAN,
               DaoElement.VOID,     0.35f, 1, 1.0f, 1.0f).withArts("rending_claw").evolvesTo("Emberwulf", 3),
        new BeastSpecies("Wolf_White", "", BeastKind.GUARDIAN,
               DaoElement.ICE,      0.35f, 1, 1.0f, 1.0f).withArts("rending_claw").evolvesTo("Leopard_Snow", 3),
        new BeastSpecies("Emberwulf", "", BeastKind.GUARDIAN,
               DaoElement.FIRE,     0.20f, 3, 1.4f, 0.4f).withArts("rending_claw", "ember_maw").evolvesTo("Golem_Firesteel", 5),
        new BeastSpecies("Golem_Firesteel", "", BeastKind.GUARDIAN,
               DaoElement.FIRE,     0.15f, 5, 1.7f, 0.15f).withArts("rending_claw", "ember_maw"),
        new BeastSpecies("Leopard_Snow", "", BeastKind.GUARDIAN,
               DaoElement.ICE,      0.28f, 2, 1.2f, 0.7f).withArts("rending_claw").evolvesTo("Tiger_Sabertooth", 4),
        new BeastSpecies("Tiger_Sabertooth", "", BeastKind.GUARDIAN,
               DaoElement.METAL,    0.22f, 3, 1.4f, 0.5f).withArts("rending_claw", "beast_soul_howl").mountable(3),
        new BeastSpecies("Fen_Stalker", "", BeastKind.GUARDIAN,
               DaoElement.WATER,    0.25f, 2, 1.2f, 0.6f).withArts("rending_claw"),
        new BeastSpecies("Raptor_Cave", "", BeastKind.GUARDIAN,
               DaoElement.WIND,     0.30f, 2, 1.1f, 0.8f).withArts("rending_claw").evolvesTo("Rex_Cave", 4),
        new BeastSpecies("Rex_Cave", "", BeastKind.GUARDIAN,
               DaoElement.METAL,    0.15f, 4, 1.6f, 0.2f).withArts("rending_claw", "ember_maw", "beast_soul_howl").mountable(4),
        new BeastSpecies("Hyena", "", BeastKind.GUARDIAN,
               DaoElement.POISON,   0.35f, 1, 0.9f, 1.0f).withArts("rending_claw").evolvesTo("Fen_Stalker", 3),

        // WARDENS - cut the owner's incoming damage
        new BeastSpecies("Bear_Grizzly", "", BeastKind.WARDEN,
               DaoElement.EARTH,    0.28f, 2, 1.2f, 0.8f).withArts("rending_claw", "stone_hide").evolvesTo("Bear_Polar", 3).mountable(3),
        new BeastSpecies("Bear_Polar", "", BeastKind.WARDEN,
               DaoElement.ICE,      0.26f, 2, 1.25f, 0.7f).withArts("rending_claw", "stone_hide").evolvesTo("Yeti", 4).mountable(3),
        new BeastSpecies("Yeti", "", BeastKind.WARDEN,
               DaoElement.ICE,      0.18f, 4, 1.5f, 0.3f).withArts("stone_hide", "rending_claw", "beast_soul_howl").mountable(4),
        new BeastSpecies("Tortoise", "", BeastKind.WARDEN,
               DaoElement.EARTH,    0.50f, 0, 0.9f, 1.2f).withArts("stone_hide"),
        new BeastSpecies("Toad_Rhino", "", BeastKind.WARDEN,
               DaoElement.POISON,   0.40f, 1, 1.0f, 1.0f).withArts("stone_hide").evolvesTo("Toad_Rhino_Magma", 3),
        new BeastSpecies("Toad_Rhino_Magma", "", BeastKind.WARDEN,
               DaoElement.FIRE,     0.25f, 3, 1.3f, 0.5f).withArts("stone_hide", "ember_maw"),
        new BeastSpecies("Armadillo", "", BeastKind.WARDEN,
               DaoElement.METAL,    0.50f, 0, 0.85f, 1.2f).withArts("stone_hide").evolvesTo("Tortoise", 2),
        new BeastSpecies("Moose_Bull", "", BeastKind.WARDEN,
               DaoElement.EARTH,    0.32f, 1, 1.1f, 0.9f).withArts("rending_claw", "stone_hide").mountable(2),

        // GATHERERS - multiply the owner's meditation Qi
        new BeastSpecies("Spark_Living", "", BeastKind.GATHERER,
               DaoElement.LIGHTNING,0.20f, 3, 1.5f, 0.4f).withArts("spirit_siphon", "beast_soul_howl"),
        new BeastSpecies("Snapdragon", "", BeastKind.GATHERER,
               DaoElement.WOOD,     0.30f, 2, 1.2f, 0.7f).withArts("spirit_siphon").evolvesTo("Trillodon", 4),
        new BeastSpecies("Cactee", "", BeastKind.GATHERER,
               DaoElement.WOOD,     0.40f, 1, 1.0f, 1.0f).withArts("spirit_siphon").evolvesTo("Snapdragon", 2),
        new BeastSpecies("Trillodon", "", BeastKind.GATHERER,
               DaoElement.WOOD,     0.22f, 3, 1.35f, 0.5f).withArts("spirit_siphon", "beast_soul_howl").mountable(3),
        new BeastSpecies("Fox", "", BeastKind.GATHERER,
               DaoElement.WIND,     0.45f, 0, 0.9f, 1.2f).withArts("spirit_siphon").evolvesTo("Spark_Living", 4),
        new BeastSpecies("Deer_Stag", "", BeastKind.GATHERER,
               DaoElement.WOOD,     0.45f, 0, 0.9f, 1.2f).withArts("spirit_siphon"),
        new BeastSpecies("Antelope", "", BeastKind.GATHERER,
               DaoElement.WIND,     0.45f, 0, 0.85f, 1.2f).withArts("spirit_siphon"),
        new BeastSpecies("Vulture", "", BeastKind.GATHERER,
               DaoElement.WIND,     0.22f, 2, 1.15f, 0.35f).withArts("spirit_siphon").mountable(4).flying(8f, 6f),
    };

    // resets the name and descriptions to their defaults and raises an old version; returns true if anything changed
    public boolean ifConfigUpdate() {
        // Stays true once any check below fires; no check returns early, so a single call
        // refreshes every field that drifted.
        boolean ConfigUpdated = false;
        // equalsIgnoreCase means a name differing only in letter case is kept, and the result does
        // not report a change for it.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) { ConfigUpdated = true; this.ConfigName = this.ConfigNameDefault; }
        // Only raises the version: a stored 3 becomes 5 and reports an update, while a stored 7 is
        // left at 7 without one.
        if (this.ConfigVersionDefault > this.ConfigVersion) { ConfigUpdated = true; this.ConfigVersion = this.ConfigVersionDefault; }
        // These lines cover all thirteen description fields, each compared ignoring case and
        // replaced with its default, so description text in a loaded file is always replaced
        // unless it matches apart from case.
        if (!this.BeastsDesc.equalsIgnoreCase(this.BeastsDescDefault)) { ConfigUpdated = true;  this.BeastsDesc = this.BeastsDescDefault; }
        if (!this.TamingDesc.equalsIgnoreCase(this.TamingDescDefault)) { ConfigUpdated = true;  this.TamingDesc = this.TamingDescDefault; }
        if (!this.ProgressionDesc.equalsIgnoreCase(this.ProgressionDescDefault)) { ConfigUpdated = true;  this.ProgressionDesc = this.ProgressionDescDefault; }
        if (!this.BonusesDesc.equalsIgnoreCase(this.BonusesDescDefault)) { ConfigUpdated = true;  this.BonusesDesc = this.BonusesDescDefault; }
        if (!this.EggsDesc.equalsIgnoreCase(this.EggsDescDefault)) { ConfigUpdated = true;  this.EggsDesc = this.EggsDescDefault; }
        if (!this.SpeciesDesc.equalsIgnoreCase(this.SpeciesDescDefault)) { ConfigUpdated = true;  this.SpeciesDesc = this.SpeciesDescDefault; }
        if (!this.ExpeditionsDesc.equalsIgnoreCase(this.ExpeditionsDescDefault)) { ConfigUpdated = true;  this.ExpeditionsDesc = this.ExpeditionsDescDefault; }
        if (!this.DefendOwnerDesc.equalsIgnoreCase(this.DefendOwnerDescDefault)) { ConfigUpdated = true;  this.DefendOwnerDesc = this.DefendOwnerDescDefault; }
        if (!this.DensDesc.equalsIgnoreCase(this.DensDescDefault)) { ConfigUpdated = true;  this.DensDesc = this.DensDescDefault; }
        if (!this.FamiliarsDesc.equalsIgnoreCase(this.FamiliarsDescDefault)) { ConfigUpdated = true;  this.FamiliarsDesc = this.FamiliarsDescDefault; }
        if (!this.EvolutionDesc.equalsIgnoreCase(this.EvolutionDescDefault)) { ConfigUpdated = true;  this.EvolutionDesc = this.EvolutionDescDefault; }
        if (!this.ArtsDesc.equalsIgnoreCase(this.ArtsDescDefault)) { ConfigUpdated = true;  this.ArtsDesc = this.ArtsDescDefault; }
        if (!this.MountsDesc.equalsIgnoreCase(this.MountsDescDefault)) { ConfigUpdated = true;  this.MountsDesc = this.MountsDescDefault; }
        // True means the in-memory config now differs from what was loaded; false means the name,
        // version and every description already matched.
        return ConfigUpdated;
    }


    /**
     * Plain accessors over the fields above. Setters only assign the field; they do no range
     * checks and write nothing to disk, so, for example, a negative distance or a chance above 1
     * is stored as given.
     */
    public boolean isBeastsEnabled() { return BeastsEnabled; }
    public void setBeastsEnabled(boolean v) { BeastsEnabled = v; }
    public float getLeashDistance() { return LeashDistance; }
    public void setLeashDistance(float v) { LeashDistance = v; }
    public float getTameMaxHealthPercent() { return TameMaxHealthPercent; }
    public void setTameMaxHealthPercent(float v) { TameMaxHealthPercent = v; }
    public float getTameChanceBonusPerRealm() { return TameChanceBonusPerRealm; }
    public void setTameChanceBonusPerRealm(float v) { TameChanceBonusPerRealm = v; }
    public float getTameChanceElementMatchBonus() { return TameChanceElementMatchBonus; }
    public void setTameChanceElementMatchBonus(float v) { TameChanceElementMatchBonus = v; }
    public float getTameChanceMax() { return TameChanceMax; }
    public void setTameChanceMax(float v) { TameChanceMax = v; }
    public boolean isTameConsumeTalismanOnFailure() { return TameConsumeTalismanOnFailure; }
    public void setTameConsumeTalismanOnFailure(boolean v) { TameConsumeTalismanOnFailure = v; }
    public float getBeastBaseXpRequirement() { return BeastBaseXpRequirement; }
    public void setBeastBaseXpRequirement(float v) { BeastBaseXpRequirement = v; }
    public float getBeastXpGrowthRate() { return BeastXpGrowthRate; }
    public void setBeastXpGrowthRate(float v) { BeastXpGrowthRate = v; }
    public float getBeastXpPerKill() { return BeastXpPerKill; }
    public void setBeastXpPerKill(float v) { BeastXpPerKill = v; }
    public float getBeastXpOwnKillMultiplier() { return BeastXpOwnKillMultiplier; }
    public void setBeastXpOwnKillMultiplier(float v) { BeastXpOwnKillMultiplier = v; }
    public float getBeastXpPerQiItemPoint() { return BeastXpPerQiItemPoint; }
    public void setBeastXpPerQiItemPoint(float v) { BeastXpPerQiItemPoint = v; }
    public float getMeditationQiSharePercent() { return MeditationQiSharePercent; }
    public void setMeditationQiSharePercent(float v) { MeditationQiSharePercent = v; }
    public boolean isMeditationShareTakenFromOwner() { return MeditationShareTakenFromOwner; }
    public void setMeditationShareTakenFromOwner(boolean v) { MeditationShareTakenFromOwner = v; }
    public boolean isBeastRealmCappedByOwner() { return BeastRealmCappedByOwner; }
    public void setBeastRealmCappedByOwner(boolean v) { BeastRealmCappedByOwner = v; }
    public float getGuardianDamagePercentBase() { return GuardianDamagePercentBase; }
    public void setGuardianDamagePercentBase(float v) { GuardianDamagePercentBase = v; }
    public float getGuardianDamagePercentPerLevel() { return GuardianDamagePercentPerLevel; }
    public void setGuardianDamagePercentPerLevel(float v) { GuardianDamagePercentPerLevel = v; }
    public float getWardenReductionPercentBase() { return WardenReductionPercentBase; }
    public void setWardenReductionPercentBase(float v) { WardenReductionPercentBase = v; }
    public float getWardenReductionPercentPerLevel() { return WardenReductionPercentPerLevel; }
    public void setWardenReductionPercentPerLevel(float v) { WardenReductionPercentPerLevel = v; }
    public float getWardenReductionPercentMax() { return WardenReductionPercentMax; }
    public void setWardenReductionPercentMax(float v) { WardenReductionPercentMax = v; }
    public float getGathererQiMultiplierBase() { return GathererQiMultiplierBase; }
    public void setGathererQiMultiplierBase(float v) { GathererQiMultiplierBase = v; }
    public float getGathererQiMultiplierPerLevel() { return GathererQiMultiplierPerLevel; }
    public void setGathererQiMultiplierPerLevel(float v) { GathererQiMultiplierPerLevel = v; }
    public float getElementResonanceMultiplier() { return ElementResonanceMultiplier; }
    public void setElementResonanceMultiplier(float v) { ElementResonanceMultiplier = v; }
    public float getEggKillDropChance() { return EggKillDropChance; }
    public void setEggKillDropChance(float v) { EggKillDropChance = v; }
    public boolean isBeastEvolutionEnabled() { return BeastEvolutionEnabled; }
    public void setBeastEvolutionEnabled(boolean v) { BeastEvolutionEnabled = v; }
    public float getEvolutionQiCost() { return EvolutionQiCost; }
    public void setEvolutionQiCost(float v) { EvolutionQiCost = v; }
    public float getEvolutionQiCostPerEvolution() { return EvolutionQiCostPerEvolution; }
    public void setEvolutionQiCostPerEvolution(float v) { EvolutionQiCostPerEvolution = v; }
    public float getEvolutionDurationSeconds() { return EvolutionDurationSeconds; }
    public void setEvolutionDurationSeconds(float v) { EvolutionDurationSeconds = v; }
    public float getEvolutionMinChunkQi() { return EvolutionMinChunkQi; }
    public void setEvolutionMinChunkQi(float v) { EvolutionMinChunkQi = v; }
    public float getEvolutionBaseSuccessChance() { return EvolutionBaseSuccessChance; }
    public void setEvolutionBaseSuccessChance(float v) { EvolutionBaseSuccessChance = v; }
    public float getEvolutionSuccessChanceLossPerEvolution() { return EvolutionSuccessChanceLossPerEvolution; }
    public void setEvolutionSuccessChanceLossPerEvolution(float v) { EvolutionSuccessChanceLossPerEvolution = v; }
    public float getEvolutionMinSuccessChance() { return EvolutionMinSuccessChance; }
    public void setEvolutionMinSuccessChance(float v) { EvolutionMinSuccessChance = v; }
    public boolean isEvolutionDemoteOnFail() { return EvolutionDemoteOnFail; }
    public void setEvolutionDemoteOnFail(boolean v) { EvolutionDemoteOnFail = v; }
    public boolean isBeastArtsEnabled() { return BeastArtsEnabled; }
    public void setBeastArtsEnabled(boolean v) { BeastArtsEnabled = v; }
    public boolean isBeastArtsOwnerCommanded() { return BeastArtsOwnerCommanded; }
    public void setBeastArtsOwnerCommanded(boolean v) { BeastArtsOwnerCommanded = v; }
    public boolean isBeastArtsAutonomous() { return BeastArtsAutonomous; }
    public void setBeastArtsAutonomous(boolean v) { BeastArtsAutonomous = v; }
    public float getBeastArtsAutonomousRange() { return BeastArtsAutonomousRange; }
    public void setBeastArtsAutonomousRange(float v) { BeastArtsAutonomousRange = v; }
    public boolean isBeastDefendOwnerEnabled() { return BeastDefendOwnerEnabled; }
    public void setBeastDefendOwnerEnabled(boolean v) { BeastDefendOwnerEnabled = v; }
    /**
     * Same plain accessor pattern as above, written with an explicit this.
     */
    public boolean isBeastMountsEnabled() { return this.BeastMountsEnabled; } 
    public void setBeastMountsEnabled(boolean value) { this.BeastMountsEnabled = value; }
    public boolean isBeastMountFlyingEnabled() { return this.BeastMountFlyingEnabled; }
    public void setBeastMountFlyingEnabled(boolean value) { this.BeastMountFlyingEnabled = value; }

    public boolean isExpeditionsEnabled() { return ExpeditionsEnabled; }
    public void setExpeditionsEnabled(boolean v) { ExpeditionsEnabled = v; }
    public float getExpeditionRewardLevelScale() { return ExpeditionRewardLevelScale; }
    public void setExpeditionRewardLevelScale(float v) { ExpeditionRewardLevelScale = v; }
    public int getExpeditionHuntProfoundCoreLevel() { return ExpeditionHuntProfoundCoreLevel; }
    public void setExpeditionHuntProfoundCoreLevel(int v) { ExpeditionHuntProfoundCoreLevel = v; }
    public int getExpeditionHuntDivineCoreLevel() { return ExpeditionHuntDivineCoreLevel; }
    public void setExpeditionHuntDivineCoreLevel(int v) { ExpeditionHuntDivineCoreLevel = v; }
    public float getExpeditionDelveManualDropChance() { return ExpeditionDelveManualDropChance; }
    public void setExpeditionDelveManualDropChance(float v) { ExpeditionDelveManualDropChance = v; }
    /**
     * Both array getters return the field itself rather than a copy, so a caller that writes an
     * element changes the settings every other reader sees, until the next decode replaces the
     * array.
     */
    public BeastArtRule[] getBeastArts() { return BeastArts; }
    public BeastSpecies[] getBeastSpecies() { return BeastSpeciesList; }

    public boolean isBeastDensEnabled() { return BeastDensEnabled; }
    public void setBeastDensEnabled(boolean v) { BeastDensEnabled = v; }
    public float getDenBroodMinutes() { return DenBroodMinutes; }
    public void setDenBroodMinutes(float v) { DenBroodMinutes = v; }
    public float getDenBroodMinutesMinimum() { return DenBroodMinutesMinimum; }
    public void setDenBroodMinutesMinimum(float v) { DenBroodMinutesMinimum = v; }
    public float getDenBroodMinutesReductionPerOfferingScore() { return DenBroodMinutesReductionPerOfferingScore; }
    public void setDenBroodMinutesReductionPerOfferingScore(float v) { DenBroodMinutesReductionPerOfferingScore = v; }
    public int getDenMinOfferingScore() { return DenMinOfferingScore; }
    public void setDenMinOfferingScore(int v) { DenMinOfferingScore = v; }
    public int getDenOfferingScorePerRealm() { return DenOfferingScorePerRealm; }
    public void setDenOfferingScorePerRealm(int v) { DenOfferingScorePerRealm = v; }
    public float getDenElementBiasPerOfferingScore() { return DenElementBiasPerOfferingScore; }
    public void setDenElementBiasPerOfferingScore(float v) { DenElementBiasPerOfferingScore = v; }
    public int getDenMaxPerPlayer() { return DenMaxPerPlayer; }
    public void setDenMaxPerPlayer(int v) { DenMaxPerPlayer = v; }
    public int getDenMinSeparationBlocks() { return DenMinSeparationBlocks; }
    public void setDenMinSeparationBlocks(int v) { DenMinSeparationBlocks = v; }
    public int getDenAppraisalVerticalRange() { return DenAppraisalVerticalRange; }
    public void setDenAppraisalVerticalRange(int v) { DenAppraisalVerticalRange = v; }
    public boolean isDenProtectHearth() { return DenProtectHearth; }
    public void setDenProtectHearth(boolean v) { DenProtectHearth = v; }
    /**
     * Returns the live offerings array, with the same sharing as the art and species getters.
     */
    public DenOffering[] getDenOfferings() { return DenOfferings; }

    /**
     * Familiar accessors; like the others they store whatever value is passed.
     */
    public boolean isFamiliarsEnabled() { return FamiliarsEnabled; }
    public void setFamiliarsEnabled(boolean v) { FamiliarsEnabled = v; }
    public int getFamiliarMaxRealm() { return FamiliarMaxRealm; }
    public void setFamiliarMaxRealm(int v) { FamiliarMaxRealm = v; }
    public float getFamiliarStationRadiusBlocks() { return FamiliarStationRadiusBlocks; }
    public void setFamiliarStationRadiusBlocks(float v) { FamiliarStationRadiusBlocks = v; }
    public float getFamiliarAuraRadiusBlocks() { return FamiliarAuraRadiusBlocks; }
    public void setFamiliarAuraRadiusBlocks(float v) { FamiliarAuraRadiusBlocks = v; }
    public float getFamiliarAuraQiPercentBase() { return FamiliarAuraQiPercentBase; }
    public void setFamiliarAuraQiPercentBase(float v) { FamiliarAuraQiPercentBase = v; }
    public float getFamiliarAuraQiPercentPerLevel() { return FamiliarAuraQiPercentPerLevel; }
    public void setFamiliarAuraQiPercentPerLevel(float v) { FamiliarAuraQiPercentPerLevel = v; }
    public float getFamiliarAuraQiPercentMax() { return FamiliarAuraQiPercentMax; }
    public void setFamiliarAuraQiPercentMax(float v) { FamiliarAuraQiPercentMax = v; }
    public boolean isFamiliarAuraSharesWithSect() { return FamiliarAuraSharesWithSect; }
    public void setFamiliarAuraSharesWithSect(boolean v) { FamiliarAuraSharesWithSect = v; }
    public boolean isFamiliarAuraSharesWithEveryone() { return FamiliarAuraSharesWithEveryone; }
    public void setFamiliarAuraSharesWithEveryone(boolean v) { FamiliarAuraSharesWithEveryone = v; }

    /**
     * Receives whatever the " " key decodes to; the codec's getter writes a literal space for that
     * key instead of reading this field.
     */
    private String  Space = " ";
    /**
     * Holds the value decoded from the two-space key, with the same literal-space write-back as
     * Space.
     */
    private String  Space2 = " ";

}
