/*
 * Carries the Dao comprehension tuning as private fields with built-in defaults, read from and
 * written to a config file by CODEC under hyphenated keys. There is one group for the Heavenly
 * Dao, one for the Personal Dao limits, one per Way and one for enlightenment. Each group ends
 * with a description string that ifConfigUpdate() forces back to its built-in text, along with the
 * config name and an outdated version, returning whether anything was reset. Numeric getters apply
 * floors, and for the two cooldown cuts and the One Step Qi cut also ceilings, so callers get
 * usable values even when the file holds negatives or oversized percentages. Setters store their
 * input unchanged, so an out-of-range value stays in the field and is encoded that way, yet still
 * reads back clamped.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Codec-backed settings for Dao comprehension: the Heavenly Dao every cultivator gathers, the seven
 * Personal Daos (Ways) earned through deeds, and the Dao Enlightenment that can strike while
 * comprehending them.
 */
public class DaoComprehensionConfig {
    /**
     * Decoded values are assigned raw; bounds live in the getters. Every Max-Comprehension reads
     * as at least 1, so a Way's fraction never divides by zero.
     */
    public static final BuilderCodec<DaoComprehensionConfig> CODEC = BuilderCodec.builder(DaoComprehensionConfig.class, DaoComprehensionConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, i) -> o.ConfigName = i, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, i) -> o.ConfigVersion = i, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, i) -> o.Space = i, o -> " ").add()
            // Heavenly Dao.
            .append(new KeyedCodec<>("Heavenly-Dao-Enabled", Codec.BOOLEAN), (o, i) -> o.HeavenlyDaoEnabled = i, o -> o.HeavenlyDaoEnabled).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Max", Codec.FLOAT), (o, i) -> o.HeavenlyDaoMax = i, o -> o.HeavenlyDaoMax).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Per-Meditation-Second", Codec.FLOAT), (o, i) -> o.HeavenlyDaoPerMeditationSecond = i, o -> o.HeavenlyDaoPerMeditationSecond).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Per-Tribulation-Survived", Codec.FLOAT), (o, i) -> o.HeavenlyDaoPerTribulationSurvived = i, o -> o.HeavenlyDaoPerTribulationSurvived).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Per-Advancement", Codec.FLOAT), (o, i) -> o.HeavenlyDaoPerAdvancement = i, o -> o.HeavenlyDaoPerAdvancement).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Per-Breakthrough", Codec.FLOAT), (o, i) -> o.HeavenlyDaoPerBreakthrough = i, o -> o.HeavenlyDaoPerBreakthrough).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Tribulation-Damage-Percent-At-Max", Codec.FLOAT), (o, i) -> o.HeavenlyDaoTribulationDamagePercentAtMax = i, o -> o.HeavenlyDaoTribulationDamagePercentAtMax).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Tribulation-Extra-Strikes-At-Max", Codec.FLOAT), (o, i) -> o.HeavenlyDaoTribulationExtraStrikesAtMax = i, o -> o.HeavenlyDaoTribulationExtraStrikesAtMax).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Qi-Gain-Percent-At-Max", Codec.FLOAT), (o, i) -> o.HeavenlyDaoQiGainPercentAtMax = i, o -> o.HeavenlyDaoQiGainPercentAtMax).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Enlightenment-Chance-Multiplier-At-Max", Codec.FLOAT), (o, i) -> o.HeavenlyDaoEnlightenmentChanceMultiplierAtMax = i, o -> o.HeavenlyDaoEnlightenmentChanceMultiplierAtMax).add()
            .append(new KeyedCodec<>("Description-Heavenly-Dao", Codec.STRING), (o, i) -> o.HeavenlyDaoDesc = i, o -> o.HeavenlyDaoDesc).add()
            // Personal Dao.
            .append(new KeyedCodec<>("Personal-Dao-Enabled", Codec.BOOLEAN), (o, i) -> o.PersonalDaoEnabled = i, o -> o.PersonalDaoEnabled).add()
            .append(new KeyedCodec<>("Personal-Dao-Max-Manifested", Codec.INTEGER), (o, i) -> o.PersonalDaoMaxManifested = i, o -> o.PersonalDaoMaxManifested).add()
            .append(new KeyedCodec<>("Personal-Dao-Set-Aside-Cooldown-Hours", Codec.FLOAT), (o, i) -> o.PersonalDaoSetAsideCooldownHours = i, o -> o.PersonalDaoSetAsideCooldownHours).add()
            .append(new KeyedCodec<>("Description-Personal-Dao", Codec.STRING), (o, i) -> o.PersonalDaoDesc = i, o -> o.PersonalDaoDesc).add()
            // Sword Dao.
            .append(new KeyedCodec<>("Sword-Dao-Manifest-Threshold", Codec.FLOAT), (o, i) -> o.SwordDaoManifestThreshold = i, o -> o.SwordDaoManifestThreshold).add()
            .append(new KeyedCodec<>("Sword-Dao-Max-Comprehension", Codec.FLOAT), (o, i) -> o.SwordDaoMaxComprehension = i, o -> o.SwordDaoMaxComprehension).add()
            .append(new KeyedCodec<>("Sword-Dao-Per-Sword-Kill", Codec.FLOAT), (o, i) -> o.SwordDaoPerSwordKill = i, o -> o.SwordDaoPerSwordKill).add()
            .append(new KeyedCodec<>("Sword-Dao-Per-Sword-Technique", Codec.FLOAT), (o, i) -> o.SwordDaoPerSwordTechnique = i, o -> o.SwordDaoPerSwordTechnique).add()
            .append(new KeyedCodec<>("Sword-Dao-Damage-Percent-At-Max", Codec.FLOAT), (o, i) -> o.SwordDaoDamagePercentAtMax = i, o -> o.SwordDaoDamagePercentAtMax).add()
            .append(new KeyedCodec<>("Sword-Dao-Technique-Cooldown-Percent-At-Max", Codec.FLOAT), (o, i) -> o.SwordDaoTechniqueCooldownPercentAtMax = i, o -> o.SwordDaoTechniqueCooldownPercentAtMax).add()
            .append(new KeyedCodec<>("Description-Sword-Dao", Codec.STRING), (o, i) -> o.SwordDaoDesc = i, o -> o.SwordDaoDesc).add()
            // Slaughter Dao.
            .append(new KeyedCodec<>("Slaughter-Dao-Manifest-Threshold", Codec.FLOAT), (o, i) -> o.SlaughterDaoManifestThreshold = i, o -> o.SlaughterDaoManifestThreshold).add()
            .append(new KeyedCodec<>("Slaughter-Dao-Max-Comprehension", Codec.FLOAT), (o, i) -> o.SlaughterDaoMaxComprehension = i, o -> o.SlaughterDaoMaxComprehension).add()
            .append(new KeyedCodec<>("Slaughter-Dao-Per-Kill", Codec.FLOAT), (o, i) -> o.SlaughterDaoPerKill = i, o -> o.SlaughterDaoPerKill).add()
            .append(new KeyedCodec<>("Slaughter-Dao-Player-Kill-Multiplier", Codec.FLOAT), (o, i) -> o.SlaughterDaoPlayerKillMultiplier = i, o -> o.SlaughterDaoPlayerKillMultiplier).add()
            .append(new KeyedCodec<>("Slaughter-Dao-Damage-Percent-Per-Stack", Codec.FLOAT), (o, i) -> o.SlaughterDaoDamagePercentPerStack = i, o -> o.SlaughterDaoDamagePercentPerStack).add()
            .append(new KeyedCodec<>("Slaughter-Dao-Max-Stacks", Codec.INTEGER), (o, i) -> o.SlaughterDaoMaxStacks = i, o -> o.SlaughterDaoMaxStacks).add()
            .append(new KeyedCodec<>("Slaughter-Dao-Stack-Seconds", Codec.FLOAT), (o, i) -> o.SlaughterDaoStackSeconds = i, o -> o.SlaughterDaoStackSeconds).add()
            .append(new KeyedCodec<>("Description-Slaughter-Dao", Codec.STRING), (o, i) -> o.SlaughterDaoDesc = i, o -> o.SlaughterDaoDesc).add()
            // Space Dao.
            .append(new KeyedCodec<>("Space-Dao-Manifest-Threshold", Codec.FLOAT), (o, i) -> o.SpaceDaoManifestThreshold = i, o -> o.SpaceDaoManifestThreshold).add()
            .append(new KeyedCodec<>("Space-Dao-Max-Comprehension", Codec.FLOAT), (o, i) -> o.SpaceDaoMaxComprehension = i, o -> o.SpaceDaoMaxComprehension).add()
            .append(new KeyedCodec<>("Space-Dao-Per-Teleport", Codec.FLOAT), (o, i) -> o.SpaceDaoPerTeleport = i, o -> o.SpaceDaoPerTeleport).add()
            .append(new KeyedCodec<>("Space-Dao-Per-Secret-Realm-Entry", Codec.FLOAT), (o, i) -> o.SpaceDaoPerSecretRealmEntry = i, o -> o.SpaceDaoPerSecretRealmEntry).add()
            .append(new KeyedCodec<>("Space-Dao-One-Step-Qi-Percent-At-Max", Codec.FLOAT), (o, i) -> o.SpaceDaoOneStepQiPercentAtMax = i, o -> o.SpaceDaoOneStepQiPercentAtMax).add()
            .append(new KeyedCodec<>("Space-Dao-One-Step-Cooldown-Percent-At-Max", Codec.FLOAT), (o, i) -> o.SpaceDaoOneStepCooldownPercentAtMax = i, o -> o.SpaceDaoOneStepCooldownPercentAtMax).add()
            .append(new KeyedCodec<>("Description-Space-Dao", Codec.STRING), (o, i) -> o.SpaceDaoDesc = i, o -> o.SpaceDaoDesc).add()
            // Beast Taming Dao.
            .append(new KeyedCodec<>("Beast-Taming-Dao-Manifest-Threshold", Codec.FLOAT), (o, i) -> o.BeastTamingDaoManifestThreshold = i, o -> o.BeastTamingDaoManifestThreshold).add()
            .append(new KeyedCodec<>("Beast-Taming-Dao-Max-Comprehension", Codec.FLOAT), (o, i) -> o.BeastTamingDaoMaxComprehension = i, o -> o.BeastTamingDaoMaxComprehension).add()
            .append(new KeyedCodec<>("Beast-Taming-Dao-Per-Successful-Tame", Codec.FLOAT), (o, i) -> o.BeastTamingDaoPerSuccessfulTame = i, o -> o.BeastTamingDaoPerSuccessfulTame).add()
            .append(new KeyedCodec<>("Beast-Taming-Dao-Damage-Percent-At-Max", Codec.FLOAT), (o, i) -> o.BeastTamingDaoDamagePercentAtMax = i, o -> o.BeastTamingDaoDamagePercentAtMax).add()
            .append(new KeyedCodec<>("Description-Beast-Taming-Dao", Codec.STRING), (o, i) -> o.BeastTamingDaoDesc = i, o -> o.BeastTamingDaoDesc).add()
            // Devil Dao.
            .append(new KeyedCodec<>("Devil-Dao-Manifest-Threshold", Codec.FLOAT), (o, i) -> o.DevilDaoManifestThreshold = i, o -> o.DevilDaoManifestThreshold).add()
            .append(new KeyedCodec<>("Devil-Dao-Max-Comprehension", Codec.FLOAT), (o, i) -> o.DevilDaoMaxComprehension = i, o -> o.DevilDaoMaxComprehension).add()
            .append(new KeyedCodec<>("Devil-Dao-Per-Pvp-Kill", Codec.FLOAT), (o, i) -> o.DevilDaoPerPvpKill = i, o -> o.DevilDaoPerPvpKill).add()
            .append(new KeyedCodec<>("Devil-Dao-Decay-Per-Hour", Codec.FLOAT), (o, i) -> o.DevilDaoDecayPerHour = i, o -> o.DevilDaoDecayPerHour).add()
            .append(new KeyedCodec<>("Devil-Dao-Damage-Percent-Min-At-Max", Codec.FLOAT), (o, i) -> o.DevilDaoDamagePercentMinAtMax = i, o -> o.DevilDaoDamagePercentMinAtMax).add()
            .append(new KeyedCodec<>("Devil-Dao-Damage-Percent-Max-At-Max", Codec.FLOAT), (o, i) -> o.DevilDaoDamagePercentMaxAtMax = i, o -> o.DevilDaoDamagePercentMaxAtMax).add()
            .append(new KeyedCodec<>("Description-Devil-Dao", Codec.STRING), (o, i) -> o.DevilDaoDesc = i, o -> o.DevilDaoDesc).add()
            // Body Refinement Dao.
            .append(new KeyedCodec<>("Body-Refinement-Dao-Manifest-Threshold", Codec.FLOAT), (o, i) -> o.BodyRefinementDaoManifestThreshold = i, o -> o.BodyRefinementDaoManifestThreshold).add()
            .append(new KeyedCodec<>("Body-Refinement-Dao-Max-Comprehension", Codec.FLOAT), (o, i) -> o.BodyRefinementDaoMaxComprehension = i, o -> o.BodyRefinementDaoMaxComprehension).add()
            .append(new KeyedCodec<>("Body-Refinement-Dao-Per-Xp-Granted", Codec.FLOAT), (o, i) -> o.BodyRefinementDaoPerXpGranted = i, o -> o.BodyRefinementDaoPerXpGranted).add()
            .append(new KeyedCodec<>("Body-Refinement-Dao-Damage-Percent-At-Max", Codec.FLOAT), (o, i) -> o.BodyRefinementDaoDamagePercentAtMax = i, o -> o.BodyRefinementDaoDamagePercentAtMax).add()
            .append(new KeyedCodec<>("Description-Body-Refinement-Dao", Codec.STRING), (o, i) -> o.BodyRefinementDaoDesc = i, o -> o.BodyRefinementDaoDesc).add()
            // Elemental Dao.
            .append(new KeyedCodec<>("Elemental-Dao-Manifest-Threshold", Codec.FLOAT), (o, i) -> o.ElementalDaoManifestThreshold = i, o -> o.ElementalDaoManifestThreshold).add()
            .append(new KeyedCodec<>("Elemental-Dao-Max-Comprehension", Codec.FLOAT), (o, i) -> o.ElementalDaoMaxComprehension = i, o -> o.ElementalDaoMaxComprehension).add()
            .append(new KeyedCodec<>("Elemental-Dao-Per-New-Element", Codec.FLOAT), (o, i) -> o.ElementalDaoPerNewElement = i, o -> o.ElementalDaoPerNewElement).add()
            .append(new KeyedCodec<>("Elemental-Dao-Damage-Percent-At-Max", Codec.FLOAT), (o, i) -> o.ElementalDaoDamagePercentAtMax = i, o -> o.ElementalDaoDamagePercentAtMax).add()
            .append(new KeyedCodec<>("Description-Elemental-Dao", Codec.STRING), (o, i) -> o.ElementalDaoDesc = i, o -> o.ElementalDaoDesc).add()
            // Dao Enlightenment.
            .append(new KeyedCodec<>("Dao-Enlightenment-Enabled", Codec.BOOLEAN), (o, i) -> o.DaoEnlightenmentEnabled = i, o -> o.DaoEnlightenmentEnabled).add()
            .append(new KeyedCodec<>("Dao-Enlightenment-Chance-Per-Comprehension", Codec.FLOAT), (o, i) -> o.DaoEnlightenmentChancePerComprehension = i, o -> o.DaoEnlightenmentChancePerComprehension).add()
            .append(new KeyedCodec<>("Dao-Enlightenment-Cooldown-Hours", Codec.FLOAT), (o, i) -> o.DaoEnlightenmentCooldownHours = i, o -> o.DaoEnlightenmentCooldownHours).add()
            .append(new KeyedCodec<>("Dao-Enlightenment-Comprehension-Percent-Of-Max", Codec.FLOAT), (o, i) -> o.DaoEnlightenmentComprehensionPercentOfMax = i, o -> o.DaoEnlightenmentComprehensionPercentOfMax).add()
            .append(new KeyedCodec<>("Dao-Enlightenment-Qi-Percent-Of-Requirement", Codec.FLOAT), (o, i) -> o.DaoEnlightenmentQiPercentOfRequirement = i, o -> o.DaoEnlightenmentQiPercentOfRequirement).add()
            .append(new KeyedCodec<>("Dao-Enlightenment-Qi-Cap-Fraction-Of-Requirement", Codec.FLOAT), (o, i) -> o.DaoEnlightenmentQiCapFractionOfRequirement = i, o -> o.DaoEnlightenmentQiCapFractionOfRequirement).add()
            .append(new KeyedCodec<>("Dao-Enlightenment-Broadcast-Manifestations", Codec.BOOLEAN), (o, i) -> o.DaoEnlightenmentBroadcastManifestations = i, o -> o.DaoEnlightenmentBroadcastManifestations).add()
            .append(new KeyedCodec<>("Description-Dao-Enlightenment", Codec.STRING), (o, i) -> o.DaoEnlightenmentDesc = i, o -> o.DaoEnlightenmentDesc).add()
            .build();

    /**
     * Must stay above ConfigName: an instance initializer that names a later field by its simple
     * name is an illegal forward reference and would not compile.
     */
    private String ConfigNameDefault = "Dao Comprehension Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Final with a constant initializer, so it is a compile-time constant. ConfigVersion below
     * starts from the literal 1 rather than from this name, so a fresh instance matches the
     * default only while both read 1.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = 1;

    private boolean HeavenlyDaoEnabled = true;
    /**
     * Default max of 1000. At the meditation rate of 0.02 per second, meditation alone would take
     * 50,000 seconds, about 13.9 hours, to fill it, while one breakthrough at 40 equals 2,000
     * seconds of meditation.
     */
    private float HeavenlyDaoMax = 1000.0f;
    private float HeavenlyDaoPerMeditationSecond = 0.02f;
    private float HeavenlyDaoPerTribulationSurvived = 25.0f;
    private float HeavenlyDaoPerAdvancement = 5.0f;
    private float HeavenlyDaoPerBreakthrough = 40.0f;
    private float HeavenlyDaoTribulationDamagePercentAtMax = 50.0f;
    private float HeavenlyDaoTribulationExtraStrikesAtMax = 3.0f;
    /**
     * Per the description, every Heavenly Dao effect scales with the fraction of the max reached.
     * At 250 of 1000, this 25 percent Qi gain would be 6.25 percent and the 3 extra strikes would
     * be 0.75.
     */
    private float HeavenlyDaoQiGainPercentAtMax = 25.0f;
    private float HeavenlyDaoEnlightenmentChanceMultiplierAtMax = 2.0f;
    private String HeavenlyDaoDescDefault = "Heavenly-Dao-Enabled turns on the Heavenly Dao, the comprehension every cultivator gathers simply by walking the path: Heavenly-Dao-Per-Meditation-Second for each second of meditation that banks Qi, Heavenly-Dao-Per-Advancement for every stage advanced, Heavenly-Dao-Per-Breakthrough for every realm broken through and Heavenly-Dao-Per-Tribulation-Survived for every tribulation outlived, up to Heavenly-Dao-Max. It is a double-edged gift measured as a fraction of that max: at the full max it grants Heavenly-Dao-Qi-Gain-Percent-At-Max % more Qi from every source and multiplies every Dao Enlightenment chance by Heavenly-Dao-Enlightenment-Chance-Multiplier-At-Max, but the heavens also take notice - tribulations strike Heavenly-Dao-Tribulation-Damage-Percent-At-Max % harder and Heavenly-Dao-Tribulation-Extra-Strikes-At-Max more times. Below the max every effect scales in proportion.";
    private String HeavenlyDaoDesc = HeavenlyDaoDescDefault;

    private boolean PersonalDaoEnabled = true;
    /**
     * Read through a floor of 0, so a file value of -2 reads as 0. With the default 3 and seven
     * Ways, at most three can be manifested at once, per the description.
     */
    private int PersonalDaoMaxManifested = 3;
    /**
     * Hours as a float. Per the description, the default 24 keeps every Way from manifesting for a
     * full day after one is set aside.
     */
    private float PersonalDaoSetAsideCooldownHours = 24.0f;
    private String PersonalDaoDescDefault = "Personal-Dao-Enabled turns on the Personal Daos: seven Ways a cultivator comprehends through what they actually do, each tuned below. Comprehension of a Way builds up from its own deeds up to its Max-Comprehension. Once it reaches the Way's Manifest-Threshold the Way MANIFESTS - its power switches on, scaling with comprehension up to the listed value at the max - as long as fewer than Personal-Dao-Max-Manifested Ways are already manifested. A cultivator can set a manifested Way aside (/cultivation way setaside or the Dao Comprehension page) to make room for another: its comprehension is kept, but it never manifests on its own again - /cultivation way manifest raises it by choice - and for Personal-Dao-Set-Aside-Cooldown-Hours after a Way is set aside no Way can manifest at all.";
    private String PersonalDaoDesc = PersonalDaoDescDefault;

    private float SwordDaoManifestThreshold = 100.0f;
    /**
     * Threshold and max are separate numbers; with the defaults, a Way manifests at one tenth of
     * its max, 100 of 1000.
     */
    private float SwordDaoMaxComprehension = 1000.0f;
    /**
     * At 2 per sword kill, 50 sword kills alone reach the threshold of 100; at 1 per sword art,
     * 100 arts do.
     */
    private float SwordDaoPerSwordKill = 2.0f;
    private float SwordDaoPerSwordTechnique = 1.0f;
    private float SwordDaoDamagePercentAtMax = 20.0f;
    /**
     * Its getter caps this at 90, so a file value of 120 reads as 90. Per the description, the
     * default 25 would shorten a 20 second cooldown to 15 at full comprehension.
     */
    private float SwordDaoTechniqueCooldownPercentAtMax = 25.0f;
    private String SwordDaoDescDefault = "The Way of the Sword grows by Sword-Dao-Per-Sword-Kill for every kill made with a sword in hand and Sword-Dao-Per-Sword-Technique for every sword art performed. Manifested, a blow struck with a sword deals up to Sword-Dao-Damage-Percent-At-Max % more and every sword art's cooldown is up to Sword-Dao-Technique-Cooldown-Percent-At-Max % shorter (capped at 90).";
    private String SwordDaoDesc = SwordDaoDescDefault;

    /**
     * Slaughter needs 150 to manifest rather than 100. At 1 per kill, and 5 times that for a
     * player victim, that is 150 ordinary kills or 30 player kills.
     */
    private float SlaughterDaoManifestThreshold = 150.0f;
    private float SlaughterDaoMaxComprehension = 1000.0f;
    private float SlaughterDaoPerKill = 1.0f;
    private float SlaughterDaoPlayerKillMultiplier = 5.0f;
    /**
     * With the defaults, ten stacks at 2 percent each give up to 20 percent extra damage at full
     * comprehension; the getter floors the integer stack cap at 0.
     */
    private float SlaughterDaoDamagePercentPerStack = 2.0f;
    private int SlaughterDaoMaxStacks = 10;
    private float SlaughterDaoStackSeconds = 30.0f;
    private String SlaughterDaoDescDefault = "The Way of Slaughter grows by Slaughter-Dao-Per-Kill for every kill, times Slaughter-Dao-Player-Kill-Multiplier when the victim was a player. Manifested, every kill adds a bloodlust stack lasting Slaughter-Dao-Stack-Seconds (up to Slaughter-Dao-Max-Stacks); each stack adds up to Slaughter-Dao-Damage-Percent-Per-Stack % damage, scaled by comprehension. Stacks live only in memory and fade when their time runs out or the cultivator leaves.";
    private String SlaughterDaoDesc = SlaughterDaoDescDefault;

    private float SpaceDaoManifestThreshold = 100.0f;
    private float SpaceDaoMaxComprehension = 1000.0f;
    /**
     * Either 10 secret realm entries or 50 One Step teleports reach the default threshold of 100.
     */
    private float SpaceDaoPerTeleport = 2.0f;
    private float SpaceDaoPerSecretRealmEntry = 10.0f;
    /**
     * Both One Step cuts have ceilings in their getters: the Qi cost cut at 100 and the cooldown
     * cut at 90. At most the Qi cost falls to zero, while a cooldown keeps at least a tenth of its
     * length.
     */
    private float SpaceDaoOneStepQiPercentAtMax = 40.0f;
    private float SpaceDaoOneStepCooldownPercentAtMax = 40.0f;
    private String SpaceDaoDescDefault = "The Way of Space grows by Space-Dao-Per-Teleport for every One Step, a Thousand Li and Space-Dao-Per-Secret-Realm-Entry for every step into a secret realm or rift. Manifested, One Step costs up to Space-Dao-One-Step-Qi-Percent-At-Max % less Qi and its cooldown runs up to Space-Dao-One-Step-Cooldown-Percent-At-Max % shorter (capped at 90).";
    private String SpaceDaoDesc = SpaceDaoDescDefault;

    private float BeastTamingDaoManifestThreshold = 100.0f;
    private float BeastTamingDaoMaxComprehension = 1000.0f;
    /**
     * At 10 per tame, ten tamed spirit beasts reach the threshold of 100 and one hundred reach the
     * max of 1000.
     */
    private float BeastTamingDaoPerSuccessfulTame = 10.0f;
    private float BeastTamingDaoDamagePercentAtMax = 20.0f;
    private String BeastTamingDaoDescDefault = "The Way of Beast Taming grows by Beast-Taming-Dao-Per-Successful-Tame for every spirit beast bound. Manifested, the cultivator's spirit beasts deal up to Beast-Taming-Dao-Damage-Percent-At-Max % more damage.";
    private String BeastTamingDaoDesc = BeastTamingDaoDescDefault;

    private float DevilDaoManifestThreshold = 100.0f;
    private float DevilDaoMaxComprehension = 1000.0f;
    /**
     * Ten player kills at 10 each reach the threshold. Per the description, at a decay of 1 per
     * hour, 100 comprehension takes 100 hours without a kill to fall back to zero.
     */
    private float DevilDaoPerPvpKill = 10.0f;
    private float DevilDaoDecayPerHour = 1.0f;
    private float DevilDaoDamagePercentMinAtMax = 5.0f;
    private float DevilDaoDamagePercentMaxAtMax = 40.0f;
    private String DevilDaoDescDefault = "The Devil Dao grows by Devil-Dao-Per-Pvp-Kill for every player killed (farmed kills give nothing) and fades by Devil-Dao-Decay-Per-Hour for every hour without one - it must be fed. Manifested, every blow rolls a wild bonus between Devil-Dao-Damage-Percent-Min-At-Max % and Devil-Dao-Damage-Percent-Max-At-Max %, scaled by comprehension.";
    private String DevilDaoDesc = DevilDaoDescDefault;

    private float BodyRefinementDaoManifestThreshold = 100.0f;
    private float BodyRefinementDaoMaxComprehension = 1000.0f;
    /**
     * Earned per point of experience, so the default 0.05 needs 2,000 points to reach the
     * threshold of 100 and 20,000 points for the max of 1000.
     */
    private float BodyRefinementDaoPerXpGranted = 0.05f;
    private float BodyRefinementDaoDamagePercentAtMax = 15.0f;
    private String BodyRefinementDaoDescDefault = "The Way of Body Refinement grows by Body-Refinement-Dao-Per-Xp-Granted for every point of fist-art experience earned. Manifested, bare-handed blows deal up to Body-Refinement-Dao-Damage-Percent-At-Max % more.";
    private String BodyRefinementDaoDesc = BodyRefinementDaoDescDefault;

    private float ElementalDaoManifestThreshold = 100.0f;
    private float ElementalDaoMaxComprehension = 1000.0f;
    /**
     * Per the description this is granted once per element, so at the default 20, five distinct
     * elements reach the threshold of 100.
     */
    private float ElementalDaoPerNewElement = 20.0f;
    private float ElementalDaoDamagePercentAtMax = 20.0f;
    private String ElementalDaoDescDefault = "The Elemental Dao grows by Elemental-Dao-Per-New-Element the first time a cultivator gains affinity toward each element. Manifested, every blow whose damage carries an element deals up to Elemental-Dao-Damage-Percent-At-Max % more.";
    private String ElementalDaoDesc = ElementalDaoDescDefault;

    private boolean DaoEnlightenmentEnabled = true;
    /**
     * A chance per point of comprehension gained. At 0.002, a 10 point gain gives 0.02, a 2
     * percent chance, which doubles to 4 percent when the Heavenly Dao's multiplier sits at its
     * default 2, per the description.
     */
    private float DaoEnlightenmentChancePerComprehension = 0.002f;
    private float DaoEnlightenmentCooldownHours = 6.0f;
    /**
     * A percentage of the Way's max: 5 percent of a 1000 max is 50 comprehension per
     * enlightenment.
     */
    private float DaoEnlightenmentComprehensionPercentOfMax = 5.0f;
    /**
     * A percentage of the current advancement requirement: 10 percent of 2,000 Qi is 200 Qi.
     */
    private float DaoEnlightenmentQiPercentOfRequirement = 10.0f;
    /**
     * Unlike the percent fields around it, this is a fraction: 0.5 caps the fill at half the
     * requirement. With a 2,000 requirement, a cultivator holding 900 Qi receives 100 rather than
     * 200.
     */
    private float DaoEnlightenmentQiCapFractionOfRequirement = 0.5f;
    private boolean DaoEnlightenmentBroadcastManifestations = true;
    private String DaoEnlightenmentDescDefault = "Dao-Enlightenment-Enabled lets every gain of Personal Dao comprehension spark a sudden insight: the chance is Dao-Enlightenment-Chance-Per-Comprehension per point gained (multiplied by the Heavenly Dao's enlightenment multiplier), and after a hit none can follow for Dao-Enlightenment-Cooldown-Hours. An enlightenment grants Dao-Enlightenment-Comprehension-Percent-Of-Max % of that Way's max comprehension at once, and Qi equal to Dao-Enlightenment-Qi-Percent-Of-Requirement % of the cultivator's current advancement requirement - but never more than would fill them to Dao-Enlightenment-Qi-Cap-Fraction-Of-Requirement of it. With Dao-Enlightenment-Broadcast-Manifestations the whole server hears when a Way manifests.";
    private String DaoEnlightenmentDesc = DaoEnlightenmentDescDefault;

    /**
     * Decoding stores the " " entry here, but CODEC encodes a single space in its place rather
     * than this field.
     */
    private String Space = " ";

    /**
     * Restores the name and every description to its default and raises an outdated version.
     * Returns true if anything changed.
     */
    public boolean ifConfigUpdate() {
        // Every check runs, so one call can reset many fields; the flag only records that at least
        // one was reset.
        boolean Update = false;

        // Compared ignoring case, so a file holding "dao comprehension config" is kept as written
        // and does not count as a change.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            Update = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        // Only raises the version: a saved version of 0 becomes 1, while a saved 3 stays 3 and
        // does not set the flag.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            Update = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        // The null test comes first and || short-circuits, so a null description is replaced with
        // the default before equalsIgnoreCase could be called on it.
        if (this.HeavenlyDaoDesc == null || !this.HeavenlyDaoDesc.equalsIgnoreCase(this.HeavenlyDaoDescDefault)) {
            Update = true;
            this.HeavenlyDaoDesc = this.HeavenlyDaoDescDefault;
        }
        if (this.PersonalDaoDesc == null || !this.PersonalDaoDesc.equalsIgnoreCase(this.PersonalDaoDescDefault)) {
            Update = true;
            this.PersonalDaoDesc = this.PersonalDaoDescDefault;
        }
        if (this.SwordDaoDesc == null || !this.SwordDaoDesc.equalsIgnoreCase(this.SwordDaoDescDefault)) {
            Update = true;
            this.SwordDaoDesc = this.SwordDaoDescDefault;
        }
        if (this.SlaughterDaoDesc == null || !this.SlaughterDaoDesc.equalsIgnoreCase(this.SlaughterDaoDescDefault)) {
            Update = true;
            this.SlaughterDaoDesc = this.SlaughterDaoDescDefault;
        }
        if (this.SpaceDaoDesc == null || !this.SpaceDaoDesc.equalsIgnoreCase(this.SpaceDaoDescDefault)) {
            Update = true;
            this.SpaceDaoDesc = this.SpaceDaoDescDefault;
        }
        if (this.BeastTamingDaoDesc == null || !this.BeastTamingDaoDesc.equalsIgnoreCase(this.BeastTamingDaoDescDefault)) {
            Update = true;
            this.BeastTamingDaoDesc = this.BeastTamingDaoDescDefault;
        }
        if (this.DevilDaoDesc == null || !this.DevilDaoDesc.equalsIgnoreCase(this.DevilDaoDescDefault)) {
            Update = true;
            this.DevilDaoDesc = this.DevilDaoDescDefault;
        }
        if (this.BodyRefinementDaoDesc == null || !this.BodyRefinementDaoDesc.equalsIgnoreCase(this.BodyRefinementDaoDescDefault)) {
            Update = true;
            this.BodyRefinementDaoDesc = this.BodyRefinementDaoDescDefault;
        }
        if (this.ElementalDaoDesc == null || !this.ElementalDaoDesc.equalsIgnoreCase(this.ElementalDaoDescDefault)) {
            Update = true;
            this.ElementalDaoDesc = this.ElementalDaoDescDefault;
        }
        if (this.DaoEnlightenmentDesc == null || !this.DaoEnlightenmentDesc.equalsIgnoreCase(this.DaoEnlightenmentDescDefault)) {
            Update = true;
            this.DaoEnlightenmentDesc = this.DaoEnlightenmentDescDefault;
        }

        // Returns false when called again straight away, since every checked field then matches
        // its default or holds a newer version.
        return Update;
    }

    /**
     * Boolean flags are returned exactly as stored; only the numeric getters clamp.
     */
    public boolean isHeavenlyDaoEnabled() { return this.HeavenlyDaoEnabled; }
    public void setHeavenlyDaoEnabled(boolean value) { this.HeavenlyDaoEnabled = value; }

    /**
     * Floored at 1, like every Max-Comprehension getter, so 0 or -200 in the file reads as 1.
     */
    public float getHeavenlyDaoMax() { return Math.max(1f, this.HeavenlyDaoMax); }
    /**
     * CODEC's encoder reads the field directly, so setHeavenlyDaoMax(-5) encodes -5 to the file
     * while getHeavenlyDaoMax() still returns 1.
     */
    public void setHeavenlyDaoMax(float value) { this.HeavenlyDaoMax = value; }

    /**
     * Rates floor at 0: -0.5 reads as 0 rather than as a negative rate.
     */
    public float getHeavenlyDaoPerMeditationSecond() { return Math.max(0f, this.HeavenlyDaoPerMeditationSecond); }
    public void setHeavenlyDaoPerMeditationSecond(float value) { this.HeavenlyDaoPerMeditationSecond = value; }

    public float getHeavenlyDaoPerTribulationSurvived() { return Math.max(0f, this.HeavenlyDaoPerTribulationSurvived); }
    public void setHeavenlyDaoPerTribulationSurvived(float value) { this.HeavenlyDaoPerTribulationSurvived = value; }

    public float getHeavenlyDaoPerAdvancement() { return Math.max(0f, this.HeavenlyDaoPerAdvancement); }
    public void setHeavenlyDaoPerAdvancement(float value) { this.HeavenlyDaoPerAdvancement = value; }

    public float getHeavenlyDaoPerBreakthrough() { return Math.max(0f, this.HeavenlyDaoPerBreakthrough); }
    public void setHeavenlyDaoPerBreakthrough(float value) { this.HeavenlyDaoPerBreakthrough = value; }

    public float getHeavenlyDaoTribulationDamagePercentAtMax() { return Math.max(0f, this.HeavenlyDaoTribulationDamagePercentAtMax); }
    public void setHeavenlyDaoTribulationDamagePercentAtMax(float value) { this.HeavenlyDaoTribulationDamagePercentAtMax = value; }

    public float getHeavenlyDaoTribulationExtraStrikesAtMax() { return Math.max(0f, this.HeavenlyDaoTribulationExtraStrikesAtMax); }
    public void setHeavenlyDaoTribulationExtraStrikesAtMax(float value) { this.HeavenlyDaoTribulationExtraStrikesAtMax = value; }

    public float getHeavenlyDaoQiGainPercentAtMax() { return Math.max(0f, this.HeavenlyDaoQiGainPercentAtMax); }
    public void setHeavenlyDaoQiGainPercentAtMax(float value) { this.HeavenlyDaoQiGainPercentAtMax = value; }

    /**
     * The only Heavenly Dao getter with a floor of 1: a stored 0.5 reads as 1.0, while a stored 3
     * reads as 3.
     */
    public float getHeavenlyDaoEnlightenmentChanceMultiplierAtMax() { return Math.max(1f, this.HeavenlyDaoEnlightenmentChanceMultiplierAtMax); }
    public void setHeavenlyDaoEnlightenmentChanceMultiplierAtMax(float value) { this.HeavenlyDaoEnlightenmentChanceMultiplierAtMax = value; }


    public boolean isPersonalDaoEnabled() { return this.PersonalDaoEnabled; }
    public void setPersonalDaoEnabled(boolean value) { this.PersonalDaoEnabled = value; }

    /**
     * Integer floor: -1 reads as 0, and 0 itself passes through without being raised.
     */
    public int getPersonalDaoMaxManifested() { return Math.max(0, this.PersonalDaoMaxManifested); }
    public void setPersonalDaoMaxManifested(int value) { this.PersonalDaoMaxManifested = value; }

    public float getPersonalDaoSetAsideCooldownHours() { return Math.max(0f, this.PersonalDaoSetAsideCooldownHours); }
    public void setPersonalDaoSetAsideCooldownHours(float value) { this.PersonalDaoSetAsideCooldownHours = value; }


    /**
     * Thresholds floor at 0 and nothing ties them to the Way's max, so any value of zero or above
     * reaches callers as stored.
     */
    public float getSwordDaoManifestThreshold() { return Math.max(0f, this.SwordDaoManifestThreshold); }
    public void setSwordDaoManifestThreshold(float value) { this.SwordDaoManifestThreshold = value; }

    public float getSwordDaoMaxComprehension() { return Math.max(1f, this.SwordDaoMaxComprehension); }
    public void setSwordDaoMaxComprehension(float value) { this.SwordDaoMaxComprehension = value; }

    public float getSwordDaoPerSwordKill() { return Math.max(0f, this.SwordDaoPerSwordKill); }
    public void setSwordDaoPerSwordKill(float value) { this.SwordDaoPerSwordKill = value; }

    public float getSwordDaoPerSwordTechnique() { return Math.max(0f, this.SwordDaoPerSwordTechnique); }
    public void setSwordDaoPerSwordTechnique(float value) { this.SwordDaoPerSwordTechnique = value; }

    public float getSwordDaoDamagePercentAtMax() { return Math.max(0f, this.SwordDaoDamagePercentAtMax); }
    public void setSwordDaoDamagePercentAtMax(float value) { this.SwordDaoDamagePercentAtMax = value; }

    /**
     * Clamped from both sides, min first and max second: 120 reads as 90, -10 as 0 and 25 as 25.
     */
    public float getSwordDaoTechniqueCooldownPercentAtMax() { return Math.max(0f, Math.min(90f, this.SwordDaoTechniqueCooldownPercentAtMax)); }
    public void setSwordDaoTechniqueCooldownPercentAtMax(float value) { this.SwordDaoTechniqueCooldownPercentAtMax = value; }


    public float getSlaughterDaoManifestThreshold() { return Math.max(0f, this.SlaughterDaoManifestThreshold); }
    public void setSlaughterDaoManifestThreshold(float value) { this.SlaughterDaoManifestThreshold = value; }

    public float getSlaughterDaoMaxComprehension() { return Math.max(1f, this.SlaughterDaoMaxComprehension); }
    public void setSlaughterDaoMaxComprehension(float value) { this.SlaughterDaoMaxComprehension = value; }

    public float getSlaughterDaoPerKill() { return Math.max(0f, this.SlaughterDaoPerKill); }
    public void setSlaughterDaoPerKill(float value) { this.SlaughterDaoPerKill = value; }

    /**
     * Floored at 0 but not at 1, so 0.5 reads as 0.5 and a player kill would then count for less
     * than an ordinary one.
     */
    public float getSlaughterDaoPlayerKillMultiplier() { return Math.max(0f, this.SlaughterDaoPlayerKillMultiplier); }
    public void setSlaughterDaoPlayerKillMultiplier(float value) { this.SlaughterDaoPlayerKillMultiplier = value; }

    public float getSlaughterDaoDamagePercentPerStack() { return Math.max(0f, this.SlaughterDaoDamagePercentPerStack); }
    public void setSlaughterDaoDamagePercentPerStack(float value) { this.SlaughterDaoDamagePercentPerStack = value; }

    /**
     * Integer floor at 0: a stored -3 reads as 0.
     */
    public int getSlaughterDaoMaxStacks() { return Math.max(0, this.SlaughterDaoMaxStacks); }
    public void setSlaughterDaoMaxStacks(int value) { this.SlaughterDaoMaxStacks = value; }

    public float getSlaughterDaoStackSeconds() { return Math.max(0f, this.SlaughterDaoStackSeconds); }
    public void setSlaughterDaoStackSeconds(float value) { this.SlaughterDaoStackSeconds = value; }


    public float getSpaceDaoManifestThreshold() { return Math.max(0f, this.SpaceDaoManifestThreshold); }
    public void setSpaceDaoManifestThreshold(float value) { this.SpaceDaoManifestThreshold = value; }

    public float getSpaceDaoMaxComprehension() { return Math.max(1f, this.SpaceDaoMaxComprehension); }
    public void setSpaceDaoMaxComprehension(float value) { this.SpaceDaoMaxComprehension = value; }

    public float getSpaceDaoPerTeleport() { return Math.max(0f, this.SpaceDaoPerTeleport); }
    public void setSpaceDaoPerTeleport(float value) { this.SpaceDaoPerTeleport = value; }

    public float getSpaceDaoPerSecretRealmEntry() { return Math.max(0f, this.SpaceDaoPerSecretRealmEntry); }
    public void setSpaceDaoPerSecretRealmEntry(float value) { this.SpaceDaoPerSecretRealmEntry = value; }

    /**
     * Capped at 100 rather than 90: a stored 150 reads as 100, the whole Qi cost.
     */
    public float getSpaceDaoOneStepQiPercentAtMax() { return Math.max(0f, Math.min(100f, this.SpaceDaoOneStepQiPercentAtMax)); }
    public void setSpaceDaoOneStepQiPercentAtMax(float value) { this.SpaceDaoOneStepQiPercentAtMax = value; }

    /**
     * Same 0 to 90 clamp as the sword cooldown: a stored 95 reads as 90.
     */
    public float getSpaceDaoOneStepCooldownPercentAtMax() { return Math.max(0f, Math.min(90f, this.SpaceDaoOneStepCooldownPercentAtMax)); }
    public void setSpaceDaoOneStepCooldownPercentAtMax(float value) { this.SpaceDaoOneStepCooldownPercentAtMax = value; }


    public float getBeastTamingDaoManifestThreshold() { return Math.max(0f, this.BeastTamingDaoManifestThreshold); }
    public void setBeastTamingDaoManifestThreshold(float value) { this.BeastTamingDaoManifestThreshold = value; }

    public float getBeastTamingDaoMaxComprehension() { return Math.max(1f, this.BeastTamingDaoMaxComprehension); }
    public void setBeastTamingDaoMaxComprehension(float value) { this.BeastTamingDaoMaxComprehension = value; }

    public float getBeastTamingDaoPerSuccessfulTame() { return Math.max(0f, this.BeastTamingDaoPerSuccessfulTame); }
    public void setBeastTamingDaoPerSuccessfulTame(float value) { this.BeastTamingDaoPerSuccessfulTame = value; }

    public float getBeastTamingDaoDamagePercentAtMax() { return Math.max(0f, this.BeastTamingDaoDamagePercentAtMax); }
    public void setBeastTamingDaoDamagePercentAtMax(float value) { this.BeastTamingDaoDamagePercentAtMax = value; }


    public float getDevilDaoManifestThreshold() { return Math.max(0f, this.DevilDaoManifestThreshold); }
    public void setDevilDaoManifestThreshold(float value) { this.DevilDaoManifestThreshold = value; }

    public float getDevilDaoMaxComprehension() { return Math.max(1f, this.DevilDaoMaxComprehension); }
    public void setDevilDaoMaxComprehension(float value) { this.DevilDaoMaxComprehension = value; }

    public float getDevilDaoPerPvpKill() { return Math.max(0f, this.DevilDaoPerPvpKill); }
    public void setDevilDaoPerPvpKill(float value) { this.DevilDaoPerPvpKill = value; }

    /**
     * Floored at 0, so a negative decay reads as 0 rather than as a gain per hour.
     */
    public float getDevilDaoDecayPerHour() { return Math.max(0f, this.DevilDaoDecayPerHour); }
    public void setDevilDaoDecayPerHour(float value) { this.DevilDaoDecayPerHour = value; }

    /**
     * Each end of the Devil roll is floored at 0 on its own; neither getter consults the other, so
     * a stored min of 50 and max of 40 come back as 50 and 40.
     */
    public float getDevilDaoDamagePercentMinAtMax() { return Math.max(0f, this.DevilDaoDamagePercentMinAtMax); }
    public void setDevilDaoDamagePercentMinAtMax(float value) { this.DevilDaoDamagePercentMinAtMax = value; }

    public float getDevilDaoDamagePercentMaxAtMax() { return Math.max(0f, this.DevilDaoDamagePercentMaxAtMax); }
    public void setDevilDaoDamagePercentMaxAtMax(float value) { this.DevilDaoDamagePercentMaxAtMax = value; }


    public float getBodyRefinementDaoManifestThreshold() { return Math.max(0f, this.BodyRefinementDaoManifestThreshold); }
    public void setBodyRefinementDaoManifestThreshold(float value) { this.BodyRefinementDaoManifestThreshold = value; }

    public float getBodyRefinementDaoMaxComprehension() { return Math.max(1f, this.BodyRefinementDaoMaxComprehension); }
    public void setBodyRefinementDaoMaxComprehension(float value) { this.BodyRefinementDaoMaxComprehension = value; }

    public float getBodyRefinementDaoPerXpGranted() { return Math.max(0f, this.BodyRefinementDaoPerXpGranted); }
    public void setBodyRefinementDaoPerXpGranted(float value) { this.BodyRefinementDaoPerXpGranted = value; }

    public float getBodyRefinementDaoDamagePercentAtMax() { return Math.max(0f, this.BodyRefinementDaoDamagePercentAtMax); }
    public void setBodyRefinementDaoDamagePercentAtMax(float value) { this.BodyRefinementDaoDamagePercentAtMax = value; }


    public float getElementalDaoManifestThreshold() { return Math.max(0f, this.ElementalDaoManifestThreshold); }
    public void setElementalDaoManifestThreshold(float value) { this.ElementalDaoManifestThreshold = value; }

    public float getElementalDaoMaxComprehension() { return Math.max(1f, this.ElementalDaoMaxComprehension); }
    public void setElementalDaoMaxComprehension(float value) { this.ElementalDaoMaxComprehension = value; }

    public float getElementalDaoPerNewElement() { return Math.max(0f, this.ElementalDaoPerNewElement); }
    public void setElementalDaoPerNewElement(float value) { this.ElementalDaoPerNewElement = value; }

    public float getElementalDaoDamagePercentAtMax() { return Math.max(0f, this.ElementalDaoDamagePercentAtMax); }
    public void setElementalDaoDamagePercentAtMax(float value) { this.ElementalDaoDamagePercentAtMax = value; }


    public boolean isDaoEnlightenmentEnabled() { return this.DaoEnlightenmentEnabled; }
    public void setDaoEnlightenmentEnabled(boolean value) { this.DaoEnlightenmentEnabled = value; }

    /**
     * Floored at 0 but not capped: a value such as 2.0 per point is returned unchanged.
     */
    public float getDaoEnlightenmentChancePerComprehension() { return Math.max(0f, this.DaoEnlightenmentChancePerComprehension); }
    public void setDaoEnlightenmentChancePerComprehension(float value) { this.DaoEnlightenmentChancePerComprehension = value; }

    public float getDaoEnlightenmentCooldownHours() { return Math.max(0f, this.DaoEnlightenmentCooldownHours); }
    public void setDaoEnlightenmentCooldownHours(float value) { this.DaoEnlightenmentCooldownHours = value; }

    /**
     * Floored at 0 with no cap, so a stored 150 reads as 150.
     */
    public float getDaoEnlightenmentComprehensionPercentOfMax() { return Math.max(0f, this.DaoEnlightenmentComprehensionPercentOfMax); }
    public void setDaoEnlightenmentComprehensionPercentOfMax(float value) { this.DaoEnlightenmentComprehensionPercentOfMax = value; }

    public float getDaoEnlightenmentQiPercentOfRequirement() { return Math.max(0f, this.DaoEnlightenmentQiPercentOfRequirement); }
    public void setDaoEnlightenmentQiPercentOfRequirement(float value) { this.DaoEnlightenmentQiPercentOfRequirement = value; }

    /**
     * Floored at 0 only, so values above 1 are returned as stored.
     */
    public float getDaoEnlightenmentQiCapFractionOfRequirement() { return Math.max(0f, this.DaoEnlightenmentQiCapFractionOfRequirement); }
    public void setDaoEnlightenmentQiCapFractionOfRequirement(float value) { this.DaoEnlightenmentQiCapFractionOfRequirement = value; }

    /**
     * Returned as stored; per the description, false keeps manifestations out of the server-wide
     * announcement.
     */
    public boolean isDaoEnlightenmentBroadcastManifestations() { return this.DaoEnlightenmentBroadcastManifestations; }
    public void setDaoEnlightenmentBroadcastManifestations(boolean value) { this.DaoEnlightenmentBroadcastManifestations = value; }
}
