/*
 * Holds every tunable of the sect system in one object whose fields are tied to named file keys by
 * the static CODEC. Decoding builds a SectConfig through its no-argument constructor, so every
 * field starts at its initializer default before decoded values are written over it. Each group of
 * settings has a long description string that is written into the file for server owners to read.
 * ifConfigUpdate forces those texts, the config name and an older version back to the built-in
 * values and returns whether anything changed, which a caller can use to decide whether to write
 * the file back. The rest of the plugin reads settings through the getters. Several getters clamp
 * or parse on every read, and the two type arrays are returned without copying.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Sect.Sect;

/**
 * Sect (cultivator-faction) system settings, serialized through {@link #CODEC}.
 */
public class SectConfig {
    /**
     * Each append pairs a file key with a codec, a lambda that writes the decoded value straight
     * into the field, and a lambda that reads the field when encoding. Because these lambdas
     * assign the fields directly, the clamping in the public setters below is never applied to
     * values from the file. Only getters that clamp on read keep out-of-range file numbers from
     * reaching callers. Renaming a key means existing files no longer fill that field. The two
     * array keys nest the SectBuildingType and SectMissionType codecs, and the blank key " " is
     * encoded from the literal " " rather than from the Space field.
     */
    public static final BuilderCodec<SectConfig> CODEC = BuilderCodec
            .builder(SectConfig.class, SectConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            .append(new KeyedCodec<>("Sects-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.SectsEnabled = value,
                    config -> config.SectsEnabled).add()
            .append(new KeyedCodec<>("Description-Sects-Enabled", Codec.STRING),
                    (config, value) -> config.SectsEnabledDesc = value,
                    config -> config.SectsEnabledDesc).add()
            .append(new KeyedCodec<>("Sect-Max-Members", Codec.INTEGER),
                    (config, value) -> config.SectMaxMembers = value,
                    config -> config.SectMaxMembers).add()
            .append(new KeyedCodec<>("Sect-Hall-Min-Vein-Tier", Codec.INTEGER),
                    (config, value) -> config.SectHallMinVeinTier = value,
                    config -> config.SectHallMinVeinTier).add()
            .append(new KeyedCodec<>("Description-Sect-Hall", Codec.STRING),
                    (config, value) -> config.SectHallDesc = value,
                    config -> config.SectHallDesc).add()
            .append(new KeyedCodec<>("Sect-Hall-Beacon-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.SectHallBeaconEnabled = value,
                    config -> config.SectHallBeaconEnabled).add()
            .append(new KeyedCodec<>("Sect-Hall-Beacon-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> config.SectHallBeaconIntervalSeconds = value,
                    config -> config.SectHallBeaconIntervalSeconds).add()
            .append(new KeyedCodec<>("Description-Sect-Hall-Beacon", Codec.STRING),
                    (config, value) -> config.SectHallBeaconDesc = value,
                    config -> config.SectHallBeaconDesc).add()
            .append(new KeyedCodec<>("Sect-Qi-Bonus-Percent-Rich-Hall", Codec.FLOAT),
                    (config, value) -> config.SectQiBonusPercentRichHall = value,
                    config -> config.SectQiBonusPercentRichHall).add()
            .append(new KeyedCodec<>("Sect-Qi-Bonus-Percent-Dragon-Hall", Codec.FLOAT),
                    (config, value) -> config.SectQiBonusPercentDragonHall = value,
                    config -> config.SectQiBonusPercentDragonHall).add()
            .append(new KeyedCodec<>("Sect-Dao-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.SectDaoEnabled = value,
                    config -> config.SectDaoEnabled).add()
            .append(new KeyedCodec<>("Sect-Dao-Matched-Multiplier", Codec.FLOAT),
                    (config, value) -> config.SectDaoMatchedMultiplier = value,
                    config -> config.SectDaoMatchedMultiplier).add()
            .append(new KeyedCodec<>("Sect-Dao-Ambient-Multiplier", Codec.FLOAT),
                    (config, value) -> config.SectDaoAmbientMultiplier = value,
                    config -> config.SectDaoAmbientMultiplier).add()
            .append(new KeyedCodec<>("Sect-Dao-Affinity-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> config.SectDaoAffinityIntervalSeconds = value,
                    config -> config.SectDaoAffinityIntervalSeconds).add()
            .append(new KeyedCodec<>("Sect-Dao-Affinity-Per-Interval", Codec.FLOAT),
                    (config, value) -> config.SectDaoAffinityPerInterval = value,
                    config -> config.SectDaoAffinityPerInterval).add()
            .append(new KeyedCodec<>("Description-Sect-Dao", Codec.STRING),
                    (config, value) -> config.SectDaoDesc = value,
                    config -> config.SectDaoDesc).add()
            .append(new KeyedCodec<>("Sect-Buildings-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.SectBuildingsEnabled = value,
                    config -> config.SectBuildingsEnabled).add()
            .append(new KeyedCodec<>("Sect-Xp-Per-Member-Advancement", Codec.FLOAT),
                    (config, value) -> config.SectXpPerMemberAdvancement = value,
                    config -> config.SectXpPerMemberAdvancement).add()
            .append(new KeyedCodec<>("Sect-Xp-Per-Member-Breakthrough", Codec.FLOAT),
                    (config, value) -> config.SectXpPerMemberBreakthrough = value,
                    config -> config.SectXpPerMemberBreakthrough).add()
            .append(new KeyedCodec<>("Sect-Level-Base-Xp", Codec.FLOAT),
                    (config, value) -> config.SectLevelBaseXp = value,
                    config -> config.SectLevelBaseXp).add()
            .append(new KeyedCodec<>("Sect-Level-Growth-Rate", Codec.FLOAT),
                    (config, value) -> config.SectLevelGrowthRate = value,
                    config -> config.SectLevelGrowthRate).add()
            .append(new KeyedCodec<>("Sect-Buildings-Per-Level", Codec.INTEGER),
                    (config, value) -> config.SectBuildingsPerLevel = value,
                    config -> config.SectBuildingsPerLevel).add()
            .append(new KeyedCodec<>("Sect-Buildings-Max", Codec.INTEGER),
                    (config, value) -> config.SectBuildingsMax = value,
                    config -> config.SectBuildingsMax).add()
            .append(new KeyedCodec<>("Sect-Chunks-Base", Codec.INTEGER),
                    (config, value) -> config.SectChunksBase = value,
                    config -> config.SectChunksBase).add()
            .append(new KeyedCodec<>("Sect-Chunks-Per-Member", Codec.INTEGER),
                    (config, value) -> config.SectChunksPerMember = value,
                    config -> config.SectChunksPerMember).add()
            .append(new KeyedCodec<>("Sect-Chunks-Max", Codec.INTEGER),
                    (config, value) -> config.SectChunksMax = value,
                    config -> config.SectChunksMax).add()
            .append(new KeyedCodec<>("Description-Sect-Buildings", Codec.STRING),
                    (config, value) -> config.SectBuildingsDesc = value,
                    config -> config.SectBuildingsDesc).add()
            .append(new KeyedCodec<>("Sect-Building-Types", ArrayCodec.ofBuilderCodec(SectBuildingType.CODEC, SectBuildingType[]::new)),
                    (config, value) -> config.SectBuildingTypes = value,
                    config -> config.SectBuildingTypes).add()
            .append(new KeyedCodec<>("Description-Sect-Qi-Bonus", Codec.STRING),
                    (config, value) -> config.SectQiBonusDesc = value,
                    config -> config.SectQiBonusDesc).add()
            .append(new KeyedCodec<>("Sect-Invite-Expiry-Seconds", Codec.INTEGER),
                    (config, value) -> config.SectInviteExpirySeconds = value,
                    config -> config.SectInviteExpirySeconds).add()
            .append(new KeyedCodec<>("Sect-Inscription-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.SectInscriptionEnabled = value,
                    config -> config.SectInscriptionEnabled).add()
            .append(new KeyedCodec<>("Description-Sect-Inscription", Codec.STRING),
                    (config, value) -> config.SectInscriptionDesc = value,
                    config -> config.SectInscriptionDesc).add()
            .append(new KeyedCodec<>("Sect-Contribution-Per-Spirit-Stone", Codec.FLOAT),
                    (config, value) -> config.SectContributionPerSpiritStone = value,
                    config -> config.SectContributionPerSpiritStone).add()
            .append(new KeyedCodec<>("Sect-Pavilion-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.SectPavilionEnabled = value,
                    config -> config.SectPavilionEnabled).add()
            .append(new KeyedCodec<>("Description-Sect-Contribution", Codec.STRING),
                    (config, value) -> config.SectContributionDesc = value,
                    config -> config.SectContributionDesc).add()
            .append(new KeyedCodec<>("Sect-Missions-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.SectMissionsEnabled = value,
                    config -> config.SectMissionsEnabled).add()
            .append(new KeyedCodec<>("Sect-Mission-Types", ArrayCodec.ofBuilderCodec(SectMissionType.CODEC, SectMissionType[]::new)),
                    (config, value) -> config.SectMissionTypes = value,
                    config -> config.SectMissionTypes).add()
            .append(new KeyedCodec<>("Description-Sect-Missions", Codec.STRING),
                    (config, value) -> config.SectMissionsDesc = value,
                    config -> config.SectMissionsDesc).add()
            .append(new KeyedCodec<>("Sect-Hermit-Xp-Multiplier", Codec.FLOAT),
                    (config, value) -> config.SectHermitXpMultiplier = value,
                    config -> config.SectHermitXpMultiplier).add()
            .append(new KeyedCodec<>("Description-Sect-Hermit-Xp-Multiplier", Codec.STRING),
                    (config, value) -> config.SectHermitXpMultiplierDesc = value,
                    config -> config.SectHermitXpMultiplierDesc).add()
            .append(new KeyedCodec<>("Sect-Library-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.SectLibraryEnabled = value,
                    config -> config.SectLibraryEnabled).add()
            .append(new KeyedCodec<>("Sect-Library-Requires-Scripture-Hall", Codec.BOOLEAN),
                    (config, value) -> config.SectLibraryRequiresScriptureHall = value,
                    config -> config.SectLibraryRequiresScriptureHall).add()
            .append(new KeyedCodec<>("Sect-Library-Max-Total", Codec.INTEGER),
                    (config, value) -> config.SectLibraryMaxTotal = value,
                    config -> config.SectLibraryMaxTotal).add()
            .append(new KeyedCodec<>("Sect-Library-Cost-Base", Codec.FLOAT),
                    (config, value) -> config.SectLibraryCostBase = value,
                    config -> config.SectLibraryCostBase).add()
            .append(new KeyedCodec<>("Sect-Library-Cost-Weight-Floor", Codec.FLOAT),
                    (config, value) -> config.SectLibraryCostWeightFloor = value,
                    config -> config.SectLibraryCostWeightFloor).add()
            .append(new KeyedCodec<>("Sect-Library-Progress-Per-Hour", Codec.FLOAT),
                    (config, value) -> config.SectLibraryProgressPerHour = value,
                    config -> config.SectLibraryProgressPerHour).add()
            .append(new KeyedCodec<>("Sect-Library-Progress-Per-Member-Bonus", Codec.FLOAT),
                    (config, value) -> config.SectLibraryProgressPerMemberBonus = value,
                    config -> config.SectLibraryProgressPerMemberBonus).add()
            .append(new KeyedCodec<>("Sect-Library-Funding-Per-Progress", Codec.FLOAT),
                    (config, value) -> config.SectLibraryFundingPerProgress = value,
                    config -> config.SectLibraryFundingPerProgress).add()
            .append(new KeyedCodec<>("Sect-Library-Max-Offline-Hours", Codec.FLOAT),
                    (config, value) -> config.SectLibraryMaxOfflineHours = value,
                    config -> config.SectLibraryMaxOfflineHours).add()
            .append(new KeyedCodec<>("Sect-Library-Sect-Level-Per-Realm", Codec.INTEGER),
                    (config, value) -> config.SectLibrarySectLevelPerRealm = value,
                    config -> config.SectLibrarySectLevelPerRealm).add()
            .append(new KeyedCodec<>("Sect-Library-Abandon-Forfeit-Percent", Codec.FLOAT),
                    (config, value) -> config.SectLibraryAbandonForfeitPercent = value,
                    config -> config.SectLibraryAbandonForfeitPercent).add()
            .append(new KeyedCodec<>("Sect-Library-Min-Rank-Fund", Codec.STRING),
                    (config, value) -> config.SectLibraryMinRankFund = value,
                    config -> config.SectLibraryMinRankFund).add()
            .append(new KeyedCodec<>("Sect-Library-Min-Rank-Choose", Codec.STRING),
                    (config, value) -> config.SectLibraryMinRankChoose = value,
                    config -> config.SectLibraryMinRankChoose).add()
            .append(new KeyedCodec<>("Sect-Library-Min-Rank-Redeem", Codec.STRING),
                    (config, value) -> config.SectLibraryMinRankRedeem = value,
                    config -> config.SectLibraryMinRankRedeem).add()
            .append(new KeyedCodec<>("Sect-Library-Patron-Title-Threshold", Codec.INTEGER),
                    (config, value) -> config.SectLibraryPatronTitleThreshold = value,
                    config -> config.SectLibraryPatronTitleThreshold).add()
            .append(new KeyedCodec<>("Description-Sect-Library", Codec.STRING),
                    (config, value) -> config.SectLibraryDesc = value,
                    config -> config.SectLibraryDesc).add()
            .build();

    /**
     * Compared case-insensitively in ifConfigUpdate. A file holding "sect config" is left alone
     * and not reported, while any other name is overwritten with this one.
     */
    private String ConfigNameDefault = "Sect Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * ifConfigUpdate only ever raises ConfigVersion to this value. A file at version 4 is bumped
     * to 6 and reported as changed, while a file claiming 7 keeps 7 and counts as unchanged.
     */
    private final int ConfigVersionDefault = 6;
    private int ConfigVersion = ConfigVersionDefault;
    /**
     * Master switch for the whole sect system, returned by isSectsEnabled without any other check.
     * The description below states what turning it off is meant to do, but nothing in this class
     * enforces that.
     */
    private boolean SectsEnabled = true;
    private String SectsEnabledDescDefault = "Master toggle for the whole sect system. When false, every /sect command refuses politely, the sect Qi bonus stops applying, and the sect section disappears from the rankings - existing sect data is kept on disk untouched for if you re-enable.";
    /**
     * Every description field has a Default twin. The codec reads and writes the plain field, and
     * ifConfigUpdate copies the twin back over it whenever the two differ by more than letter
     * case. Edits to this text in the file therefore do not outlast the next update check.
     */
    private String SectsEnabledDesc = SectsEnabledDescDefault;

    /**
     * Roster cap, leader included according to its description, read through getSectMaxMembers.
     * Neither the codec nor the setter bounds it, so a zero or negative value from the file
     * reaches callers unchanged.
     */
    private int SectMaxMembers = 12;
    //1 = rich veins and above, 2 = dragon veins only.
    private int SectHallMinVeinTier = 1;
    private String SectHallDescDefault = "Sect-Max-Members caps each sect's roster (leader included). Sect-Hall-Min-Vein-Tier is the minimum Spirit Vein quality the chunk must roll for /sect claim to succeed there: 1 = rich veins and above, 2 = dragon veins only. One hall per sect; claiming again moves the hall.";
    /**
     * Explains both the roster cap and the vein tier to server owners. It is reset like the other
     * descriptions, so the explanation for tier values 1 and 2 must be edited here rather than in
     * the file.
     */
    private String SectHallDesc = SectHallDescDefault;
    /**
     * Turns the hall beacon on or off. According to its description, this switch does not govern
     * the hall's world-map marker.
     */
    private boolean SectHallBeaconEnabled = true;
    /**
     * Seconds between beacon pulses. The default 2.5 sits just above the particle lifespan quoted
     * in the description, which leaves only a short gap between one pulse fading and the next.
     * Nothing here clamps it, so callers receive zero or negative file values as they are.
     */
    private float SectHallBeaconIntervalSeconds = 2.5f;
    private String SectHallBeaconDescDefault = "Sect-Hall-Beacon-Enabled toggles the pillar of light every claimed sect hall radiates, visible to any nearby player (not just sect members) so a sect's territory can be seen - and contested - without opening a menu. Sect-Hall-Beacon-Interval-Seconds sets how often it re-pulses; 2.5 keeps it lit almost continuously, matching the beacon particle's own ~2.4 second lifespan. This never places, removes, or replaces a single block - only particles and a world-map marker. The hall's world-map marker (see the sect hall entries on the map) is unaffected by this toggle.";
    private String SectHallBeaconDesc = SectHallBeaconDescDefault;
    //Extra Qi percent for members of a sect whose hall sits on a rich or dragon vein.
    private float SectQiBonusPercentRichHall = 5.0f;
    /**
     * Used instead of the rich-hall percent when the hall sits on a dragon vein. With the
     * defaults, a member gains 5 percent extra Qi under a rich-vein hall and 8 percent under a
     * dragon-vein hall. A sect with no hall gets neither, per the description.
     */
    private float SectQiBonusPercentDragonHall = 8.0f;
    private String SectQiBonusDescDefault = "While a sect holds a claimed hall, every member gains this percent extra Qi from all sources, server-wide - the rich-hall value for a hall on a rich vein, the dragon-hall value for one on a dragon vein. A sect with no hall gets no bonus.";
    private String SectQiBonusDesc = SectQiBonusDescDefault;
    /**
     * Lifetime of a pending sect invite in seconds, so the default 300 is five minutes. It is
     * stored and returned without bounds.
     */
    private int SectInviteExpirySeconds = 300;

    /**
     * Gates /sect inscribe. Its description says only one technique can be inscribed at a time and
     * that it stays only while the hall is held.
     */
    private boolean SectInscriptionEnabled = true;
    private String SectInscriptionDescDefault = "When enabled, a sect leader standing in their hall can consume a technique manual with /sect inscribe to carve that art into the hall. Every member then knows the technique - without spending their own manual - for exactly as long as the sect HOLDS that hall: lose it to a siege, unclaim it, or disband, and the art is gone from every member at once. Only one technique can be inscribed at a time (inscribing again replaces it), and only manuals that teach a TECHNIQUE work - skill-tree manuals grant permanent stat nodes and cannot be lent out this way.";
    private String SectInscriptionDesc = SectInscriptionDescDefault;

    //Contribution points banked per Spirit Stone donated.
    private float SectContributionPerSpiritStone = 5.0f;
    //Master toggle for the sect pavilion - the per-sect shop bought with contribution.
    private boolean SectPavilionEnabled = true;
    /**
     * Worked with the rate above: donating a held stack of 12 Spirit Stones banks 12 × 5 = 60
     * contribution, since the description says the whole stack goes at once.
     */
    private String SectContributionDescDefault = "Sect-Contribution-Per-Spirit-Stone is how many contribution points /sect donate banks per Spirit Stone handed over (the whole held stack goes at once, like /cultivation abode deposit). Sect-Pavilion-Enabled is the master toggle for /sect pavilion, where a Patriarch decides what contribution buys - each sect configures its OWN shelf (items, or a one-time hall-inscription right) at whatever rank and price they choose; there is nothing to tune here beyond turning the feature on.";
    private String SectContributionDesc = SectContributionDescDefault;

    //The mission board. Each type's CooldownHours is the anti-farm throttle
    //before the same mission counts for a member again.
    private boolean SectMissionsEnabled = true;
    /**
     * Default mission board with four entries. Only the gather_item entry names an item id; the
     * others pass an empty string because, per the description, that id matters only for
     * gather_item. The getter hands out this array itself, so changes a caller makes to it or its
     * elements change the live config.
     */
    private SectMissionType[] SectMissionTypes = {
            new SectMissionType("gather_spirit_stones", "gather_item", "Cultivation_SpiritStone", 20, 30, "outer", 12f),
            new SectMissionType("slay_spirit_beasts", "slay_beast", "", 10, 40, "outer", 12f),
            new SectMissionType("meditate_on_sect_ground", "meditate_seconds", "", 1800, 25, "outer", 12f),
            new SectMissionType("win_duels", "win_duel", "", 3, 35, "inner", 24f)
    };
    private String SectMissionsDescDefault = "Sect-Missions-Enabled is the master toggle for the sect mission board (/sect mission). Sect-Mission-Types lists the repeatable tasks on it - Metric names which of this mod's own trackers feeds it (gather_item, slay_beast, meditate_seconds, win_duel; TargetItemId only matters for gather_item), TargetCount is how much of it completes the mission, RewardContribution is what it pays, MinRank gates who may work it (outer/inner/elder), and CooldownHours is how long a member must wait after completing one before it can progress again for them - the anti-farm limit. Progress accrues automatically as a member does the thing (meditating on their sect's own ground, slaying a tameable Spirit Beast species, winning any duel) except gather_item, which is a manual turn-in with /sect mission deposit since there is no passive 'picked up an item' hook to accrue it from.";
    /**
     * Explains the mission fields and the rule that gather_item progresses only through a manual
     * deposit. Like the other descriptions, ifConfigUpdate restores it to its default text.
     */
    private String SectMissionsDesc = SectMissionsDescDefault;

    //Sect XP multiplier applied to a sect with exactly one member.
    private float SectHermitXpMultiplier = 4.0f;
    /**
     * Applies only to a sect with exactly one member. With the defaults, a lone member's
     * breakthrough that would give 60 sect XP gives 60 × 4 = 240 instead.
     */
    private String SectHermitXpMultiplierDescDefault = "Sect-Hermit-Xp-Multiplier multiplies sect XP gains (from Sect-Xp-Per-Member-Advancement/Breakthrough) for a sect with EXACTLY ONE member. Sects have no minimum-member requirement and no upkeep cost, so a lone cultivator can run a fully functional one-person sect - without this, it would simply level far slower than a full roster, since sect XP only comes from members' own progress. Sects with two or more members are unaffected.";
    private String SectHermitXpMultiplierDesc = SectHermitXpMultiplierDescDefault;

    /**
     * Master switch for the sect Library. Its description explains the contribution-funded
     * research toward one manual the sect keeps.
     */
    private boolean SectLibraryEnabled = true;
    //Whether research conversion needs a scripture_hall building.
    private boolean SectLibraryRequiresScriptureHall = true;
    //One compiled manual per sect, by default.
    private int SectLibraryMaxTotal = 1;
    //Research cost is this base divided by the manual's drop weight, with the
    //weight floored at SectLibraryCostWeightFloor.
    private float SectLibraryCostBase = 600f;
    /**
     * Lower bound on a manual's drop weight in the cost formula, so very rare arts cannot push the
     * cost without limit. With a base of 600, weight 2 costs 300 and weight 0.25 costs 2400.
     * Weight 0.1 is floored to 0.25 and also costs 2400.
     */
    private float SectLibraryCostWeightFloor = 0.25f;
    /**
     * Base research progress per real hour, before the per-member bonus. With the defaults, a
     * 12-member sect gains 25 + 12 × 1.5 = 43 points an hour. At 2 funding per point, that hour
     * consumes 86 banked funding.
     */
    private float SectLibraryProgressPerHour = 25f;
    //Added to hourly progress per member.
    private float SectLibraryProgressPerMemberBonus = 1.5f;
    //Banked funding consumed per point of research progress.
    private float SectLibraryFundingPerProgress = 2f;
    //Caps how many hours of elapsed time one settlement converts.
    private float SectLibraryMaxOfflineHours = 24f;
    /**
     * Sect levels needed per cultivation realm when deciding which techniques the Library may
     * choose. A negative file value reads as 0 through the getter.
     */
    private int SectLibrarySectLevelPerRealm = 1;
    //Percent of accumulated progress lost when the Library is redirected mid-research.
    private float SectLibraryAbandonForfeitPercent = 50f;
    /**
     * Minimum ranks are kept as plain strings so the file shows simple words. The getters convert
     * them with Sect.Rank.fromName on every call, and the setters store rank.name() instead. Text
     * written back after a setter call can therefore differ in spelling from these lowercase
     * defaults.
     */
    private String SectLibraryMinRankFund = "outer";
    private String SectLibraryMinRankChoose = "elder";
    private String SectLibraryMinRankRedeem = "inner";
    /**
     * Patron-title threshold for Library donors. A negative file value reads as 0 through the
     * getter.
     */
    private int SectLibraryPatronTitleThreshold = 500;
    private String SectLibraryDescDefault = "Sect-Library-Enabled toggles the sect Library: a sect pools its MEMBERS' existing contribution (the same currency the pavilion spends, not a second one) into research toward compiling ONE exclusive technique manual it may keep forever - unlike the hall inscription, which is borrowed and lost the instant the hall falls to a siege. Sect-Library-Max-Total caps how many arts a sect may ever compile this way (confirmed at 1). An elder or higher (Sect-Library-Min-Rank-Choose) picks the subject from techniques the sect's level and Unlock-Realm allow (Sect-Library-Sect-Level-Per-Realm); there is no vote - funding a subject nobody wants simply stalls it at zero progress. Anyone at Sect-Library-Min-Rank-Fund or above may donate contribution, which converts into research progress over real time at Sect-Library-Progress-Per-Hour (plus Sect-Library-Progress-Per-Member-Bonus per member), gated by Sect-Library-Funding-Per-Progress banked funding per point and capped per settle at Sect-Library-Max-Offline-Hours. The research target itself scales with the chosen art's rarity: Sect-Library-Cost-Base divided by its manual's drop weight (floored at Sect-Library-Cost-Weight-Floor), so a rare art costs more to compile than a common one. Conversion pauses (never decays) whenever the hall's inscription would also be dormant - no hall, no scripture_hall building (Sect-Library-Requires-Scripture-Hall), or a lost siege's suppression - though funding is still accepted during a pause. Redirecting the Library at a different subject mid-research forfeits Sect-Library-Abandon-Forfeit-Percent of its accumulated progress. Once compiled, any member at Sect-Library-Min-Rank-Redeem or above may claim their own copy of the manual - a real, tradeable item like any other.";
    /**
     * Longest of the description texts. It documents every Library key by name, so renaming a key
     * in CODEC leaves this text pointing at the old name until the default string is edited too.
     */
    private String SectLibraryDesc = SectLibraryDescDefault;

    /**
     * Receives the decoded value of the spacer key. Nothing in this class reads it back.
     */
    private String Space = " ";

    /** Resets the config name, an outdated version and any changed description
     *  text to their defaults; returns true if anything was changed. */
    public boolean ifConfigUpdate() {
        // Flag returned to the caller. The method touches only the name, the version and the
        // description fields, so gameplay values edited in the file are kept.
        boolean configUpdated = false;

        // Case-insensitive match: a differently cased name is neither reset nor reported, while
        // any other spelling is replaced.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // One-way check: only a stored version lower than the built-in one is raised. A higher
        // stored version survives and does not count as a change.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // A hand edit to a checked description never survives this method unless it changes only
        // letter case. Each block resets its own field independently, so one call resets every
        // description that differs.
        if (!SectsEnabledDesc.equalsIgnoreCase(SectsEnabledDescDefault)) {
            configUpdated = true;
            SectsEnabledDesc = SectsEnabledDescDefault;
        }
        if (!SectHallDesc.equalsIgnoreCase(SectHallDescDefault)) {
            configUpdated = true;
            SectHallDesc = SectHallDescDefault;
        }
        if (!SectHallBeaconDesc.equalsIgnoreCase(SectHallBeaconDescDefault)) {
            configUpdated = true;
            SectHallBeaconDesc = SectHallBeaconDescDefault;
        }
        if (!SectQiBonusDesc.equalsIgnoreCase(SectQiBonusDescDefault)) {
            configUpdated = true;
            SectQiBonusDesc = SectQiBonusDescDefault;
        }
        if (!SectInscriptionDesc.equalsIgnoreCase(SectInscriptionDescDefault)) {
            configUpdated = true;
            SectInscriptionDesc = SectInscriptionDescDefault;
        }
        if (!SectContributionDesc.equalsIgnoreCase(SectContributionDescDefault)) {
            configUpdated = true;
            SectContributionDesc = SectContributionDescDefault;
        }
        if (!SectMissionsDesc.equalsIgnoreCase(SectMissionsDescDefault)) {
            configUpdated = true;
            SectMissionsDesc = SectMissionsDescDefault;
        }
        if (!SectHermitXpMultiplierDesc.equalsIgnoreCase(SectHermitXpMultiplierDescDefault)) {
            configUpdated = true;
            SectHermitXpMultiplierDesc = SectHermitXpMultiplierDescDefault;
        }
        if (!SectLibraryDesc.equalsIgnoreCase(SectLibraryDescDefault)) {
            configUpdated = true;
            SectLibraryDesc = SectLibraryDescDefault;
        }
        if (!SectDaoDesc.equalsIgnoreCase(SectDaoDescDefault)) {
            configUpdated = true;
            SectDaoDesc = SectDaoDescDefault;
        }
        if (!SectBuildingsDesc.equalsIgnoreCase(SectBuildingsDescDefault)) {
            configUpdated = true;
            SectBuildingsDesc = SectBuildingsDescDefault;
        }
        // True when at least one field was reset. False means the object already has the built-in
        // name up to letter case, a current or newer version, and default description texts up to
        // letter case.
        return configUpdated;
    }

    /**
     * Plain accessors with no bounds. Values set here or decoded from the file are returned as
     * they are.
     */
    public boolean isSectsEnabled() { return SectsEnabled; }
    public void setSectsEnabled(boolean value) { this.SectsEnabled = value; }

    public boolean isSectInscriptionEnabled() { return SectInscriptionEnabled; }
    public void setSectInscriptionEnabled(boolean value) { this.SectInscriptionEnabled = value; }

    public int getSectMaxMembers() { return SectMaxMembers; }
    public void setSectMaxMembers(int value) { this.SectMaxMembers = value; }

    /**
     * Minimum vein quality for /sect claim, as described in the field comment. Nothing here
     * restricts it to 1 or 2, so other values reach callers unchanged.
     */
    public int getSectHallMinVeinTier() { return SectHallMinVeinTier; }
    public void setSectHallMinVeinTier(int value) { this.SectHallMinVeinTier = value; }

    public boolean isSectHallBeaconEnabled() { return SectHallBeaconEnabled; }
    public void setSectHallBeaconEnabled(boolean value) { this.SectHallBeaconEnabled = value; }

    public float getSectHallBeaconIntervalSeconds() { return SectHallBeaconIntervalSeconds; }
    /**
     * No lower bound, so a caller scheduling pulses from this value receives a zero or negative
     * interval as is.
     */
    public void setSectHallBeaconIntervalSeconds(float value) { this.SectHallBeaconIntervalSeconds = value; }

    //Sect Dao: cultivating on sect ground turns Qi toward the sect's chosen element.
    private boolean SectDaoEnabled = true;
    //Meditation multiplier when the cultivator's own dao matches the sect's,
    //and the ambient one otherwise.
    private float SectDaoMatchedMultiplier = 1.3f;
    /**
     * With the defaults, a meditation gain of 100 on sect ground becomes 130 for a cultivator
     * whose dao matches the sect's and 110 for anyone else.
     */
    private float SectDaoAmbientMultiplier = 1.1f;
    //Affinity toward the sect's dao gained per interval of meditation on sect ground.
    private float SectDaoAffinityIntervalSeconds = 8f;
    /**
     * With the defaults, 80 seconds of meditation on sect ground is ten intervals of 8 seconds and
     * adds 10 × 2.5 = 25 affinity toward the sect's dao.
     */
    private float SectDaoAffinityPerInterval = 2.5f;
    /**
     * These Dao fields are declared after several methods, but Java runs every field initializer
     * before any constructor body. A freshly constructed SectConfig therefore holds these defaults
     * just like the fields above.
     */
    private String SectDaoDescDefault = "A sect may name one of the ten Daos as its own with /sect dao. Cultivating on ground the sect holds - its hall, and any building whose Dao switch is on - then turns Qi toward that element: Sect-Dao-Matched-Multiplier when the cultivator's own dao already matches, Sect-Dao-Ambient-Multiplier otherwise, and every Sect-Dao-Affinity-Interval-Seconds of meditation adds Sect-Dao-Affinity-Per-Interval affinity toward it, feeding the ordinary drift rules in DaoConfig. This is stronger than terrain on purpose: a sect's grounds are cultivated deliberately, and a disciple who sits in them for a season is meant to come out sharing its element. A member who does NOT want that has somewhere to go - see Sect-Buildings.";
    private String SectDaoDesc = SectDaoDescDefault;

    public boolean isSectDaoEnabled() { return SectDaoEnabled; }
    public void setSectDaoEnabled(boolean value) { this.SectDaoEnabled = value; }

    public float getSectDaoMatchedMultiplier() { return SectDaoMatchedMultiplier; }
    public void setSectDaoMatchedMultiplier(float value) { this.SectDaoMatchedMultiplier = value; }

    public float getSectDaoAmbientMultiplier() { return SectDaoAmbientMultiplier; }
    public void setSectDaoAmbientMultiplier(float value) { this.SectDaoAmbientMultiplier = value; }

    public float getSectDaoAffinityIntervalSeconds() { return SectDaoAffinityIntervalSeconds; }
    public void setSectDaoAffinityIntervalSeconds(float value) { this.SectDaoAffinityIntervalSeconds = value; }

    public float getSectDaoAffinityPerInterval() { return SectDaoAffinityPerInterval; }
    public void setSectDaoAffinityPerInterval(float value) { this.SectDaoAffinityPerInterval = value; }

    //Shared progression + buildings. A sect earns XP from its MEMBERS'
    //advancement and breakthroughs.
    private boolean SectBuildingsEnabled = true;
    /**
     * Sect XP paid each time a member advances a stage. At the defaults a breakthrough pays six
     * times as much (60 against 10), before the hermit multiplier for one-member sects.
     */
    private float SectXpPerMemberAdvancement = 10.0f;
    private float SectXpPerMemberBreakthrough = 60.0f;
    //Level N costs base * growth^(N-1).
    private float SectLevelBaseXp = 200.0f;
    /**
     * Worked with the defaults: level 1 costs 200 XP, level 2 costs 320 and level 3 costs 512,
     * each step multiplying the previous cost by 1.6.
     */
    private float SectLevelGrowthRate = 1.6f;
    //Building slots granted per level, capped by SectBuildingsMax.
    private int SectBuildingsPerLevel = 1;
    /**
     * With one slot per level and a cap of 6, a level 4 sect has 4 building slots, and any sect at
     * level 6 or above has the full 6.
     */
    private int SectBuildingsMax = 6;
    //Sect land: base + per-member chunk allowance, capped at SectChunksMax.
    private int SectChunksBase = 3;
    private int SectChunksPerMember = 1;
    /**
     * Worked with the defaults: a 12-member sect may hold 3 + 12 = 15 chunks. The 32 cap is
     * reached only at 29 members, which is above the default roster cap of 12.
     */
    private int SectChunksMax = 32;
    private String SectBuildingsDescDefault = "Shared sect progression and the buildings it buys. A sect earns XP whenever one of its MEMBERS advances a stage (Sect-Xp-Per-Member-Advancement) or breaks through a realm (Sect-Xp-Per-Member-Breakthrough), so a sect climbs because its disciples do - that is the whole of shared progression, and it means recruiting and actually raising people is what builds the sect. Level N costs Sect-Level-Base-Xp times Sect-Level-Growth-Rate^(N-1). Each level grants Sect-Buildings-Per-Level building slots up to Sect-Buildings-Max. A building is claimed on the chunk its leader stands in with /sect building claim, must be of a type listed in Sect-Building-Types (each with its own meditation multiplier and required sect level), and carries ONE switch that matters more than the rest: whether the sect's Dao presses on cultivators inside it. Toggle it with /sect building dao. A building with it off is neutral ground - which is how a sect takes in a friend who walks a different element without slowly turning them.";
    /**
     * Explains XP, levels, slots and the per-building Dao switch. ifConfigUpdate checks it last
     * among the descriptions.
     */
    private String SectBuildingsDesc = SectBuildingsDescDefault;
    //Building type definitions available to claim.
    private SectBuildingType[] SectBuildingTypes = {
            new SectBuildingType("scripture_hall", 1.2f, 1, true),
            new SectBuildingType("pavilion", 1.15f, 1, true),
            new SectBuildingType("guest_court", 1.1f, 2, false),
            new SectBuildingType("alchemy_garden", 1.1f, 2, false),
            new SectBuildingType("forge", 1.05f, 3, false),
            new SectBuildingType("trial_ground", 1.08f, 3, false),
            new SectBuildingType("ancestral_shrine", 1.3f, 4, true)
    };

    public boolean isSectBuildingsEnabled() { return SectBuildingsEnabled; }
    public void setSectBuildingsEnabled(boolean value) { this.SectBuildingsEnabled = value; }

    /**
     * Returned unclamped. A negative value from the file would take XP away on each member
     * advancement if callers add it as is.
     */
    public float getSectXpPerMemberAdvancement() { return SectXpPerMemberAdvancement; }
    public void setSectXpPerMemberAdvancement(float value) { this.SectXpPerMemberAdvancement = value; }

    public float getSectXpPerMemberBreakthrough() { return SectXpPerMemberBreakthrough; }
    public void setSectXpPerMemberBreakthrough(float value) { this.SectXpPerMemberBreakthrough = value; }

    /**
     * Base cost used in the level formula, returned as stored.
     */
    public float getSectLevelBaseXp() { return SectLevelBaseXp; }
    public void setSectLevelBaseXp(float value) { this.SectLevelBaseXp = value; }

    public float getSectLevelGrowthRate() { return SectLevelGrowthRate; }
    public void setSectLevelGrowthRate(float value) { this.SectLevelGrowthRate = value; }

    public int getSectChunksBase() { return SectChunksBase; }
    /**
     * Clamped to at least 0 only in this setter. The codec lambda and the getter do not clamp, so
     * a negative value decoded from the file is returned as is.
     */
    public void setSectChunksBase(int value) { this.SectChunksBase = Math.max(0, value); }

    public int getSectChunksPerMember() { return SectChunksPerMember; }
    /**
     * Same rule as the base allowance: the setter floors at 0, while a decoded value passes
     * through unchanged.
     */
    public void setSectChunksPerMember(int value) { this.SectChunksPerMember = Math.max(0, value); }

    public int getSectChunksMax() { return SectChunksMax; }
    /**
     * Keeps the cap at 1 or more when set through this method, so a setter call can never reduce
     * the chunk allowance to zero.
     */
    public void setSectChunksMax(int value) { this.SectChunksMax = Math.max(1, value); }

    public int getSectBuildingsPerLevel() { return SectBuildingsPerLevel; }
    public void setSectBuildingsPerLevel(int value) { this.SectBuildingsPerLevel = value; }

    public int getSectBuildingsMax() { return SectBuildingsMax; }
    public void setSectBuildingsMax(int value) { this.SectBuildingsMax = value; }

    /**
     * Never returns null: a null field becomes a fresh empty array on each call, while a present
     * array is returned itself rather than copied. The default list includes scripture_hall, the
     * building the Library can require.
     */
    public SectBuildingType[] getSectBuildingTypes() {
        return SectBuildingTypes == null ? new SectBuildingType[0] : SectBuildingTypes;
    }

    /**
     * Percent values are returned as stored, not as fractions. Callers must divide by 100 to apply
     * them.
     */
    public float getSectQiBonusPercentRichHall() { return SectQiBonusPercentRichHall; }
    public void setSectQiBonusPercentRichHall(float value) { this.SectQiBonusPercentRichHall = value; }

    public float getSectQiBonusPercentDragonHall() { return SectQiBonusPercentDragonHall; }
    public void setSectQiBonusPercentDragonHall(float value) { this.SectQiBonusPercentDragonHall = value; }

    public int getSectInviteExpirySeconds() { return SectInviteExpirySeconds; }
    public void setSectInviteExpirySeconds(int value) { this.SectInviteExpirySeconds = value; }

    /**
     * Returned unclamped, so the contribution banked per stone follows whatever the file holds,
     * including zero.
     */
    public float getSectContributionPerSpiritStone() { return SectContributionPerSpiritStone; }
    public void setSectContributionPerSpiritStone(float value) { this.SectContributionPerSpiritStone = value; }

    public boolean isSectPavilionEnabled() { return SectPavilionEnabled; }
    public void setSectPavilionEnabled(boolean value) { this.SectPavilionEnabled = value; }

    public boolean isSectMissionsEnabled() { return SectMissionsEnabled; }
    public void setSectMissionsEnabled(boolean value) { this.SectMissionsEnabled = value; }

    /**
     * Never returns null, like the building types. A caller that edits the returned array or its
     * elements edits the live mission board.
     */
    public SectMissionType[] getSectMissionTypes() {
        return SectMissionTypes == null ? new SectMissionType[0] : SectMissionTypes;
    }

    /**
     * Returned as stored. A value below 1 would slow a one-member sect rather than help it.
     */
    public float getSectHermitXpMultiplier() { return SectHermitXpMultiplier; }
    public void setSectHermitXpMultiplier(float value) { this.SectHermitXpMultiplier = value; }

    public boolean isSectLibraryEnabled() { return SectLibraryEnabled; }
    public void setSectLibraryEnabled(boolean value) { this.SectLibraryEnabled = value; }
    public boolean isSectLibraryRequiresScriptureHall() { return SectLibraryRequiresScriptureHall; }
    public void setSectLibraryRequiresScriptureHall(boolean value) { this.SectLibraryRequiresScriptureHall = value; }
    /**
     * The Library getters clamp on every read as well as in their setters, because values decoded
     * through CODEC bypass the setters. A -3 in the file reads as 0.
     */
    public int getSectLibraryMaxTotal() { return Math.max(0, SectLibraryMaxTotal); }
    public void setSectLibraryMaxTotal(int value) { this.SectLibraryMaxTotal = Math.max(0, value); }
    /**
     * Cost base floored at 0, so a negative file value cannot turn the research cost negative.
     */
    public float getSectLibraryCostBase() { return Math.max(0f, SectLibraryCostBase); }
    public void setSectLibraryCostBase(float value) { this.SectLibraryCostBase = Math.max(0f, value); }
    /**
     * Floor kept above zero because the cost is the base divided by the floored weight, so the
     * divisor never reaches zero. A 0 in the file reads as 0.0001.
     */
    public float getSectLibraryCostWeightFloor() { return Math.max(0.0001f, SectLibraryCostWeightFloor); }
    public void setSectLibraryCostWeightFloor(float value) { this.SectLibraryCostWeightFloor = Math.max(0.0001f, value); }
    /**
     * Both hourly progress values are floored at 0, so conversion can stall but never runs
     * backwards.
     */
    public float getSectLibraryProgressPerHour() { return Math.max(0f, SectLibraryProgressPerHour); }
    public void setSectLibraryProgressPerHour(float value) { this.SectLibraryProgressPerHour = Math.max(0f, value); }
    public float getSectLibraryProgressPerMemberBonus() { return Math.max(0f, SectLibraryProgressPerMemberBonus); }
    public void setSectLibraryProgressPerMemberBonus(float value) { this.SectLibraryProgressPerMemberBonus = Math.max(0f, value); }
    /**
     * Floored at 0. A value of 0 makes each point of progress cost no banked funding.
     */
    public float getSectLibraryFundingPerProgress() { return Math.max(0f, SectLibraryFundingPerProgress); }
    public void setSectLibraryFundingPerProgress(float value) { this.SectLibraryFundingPerProgress = Math.max(0f, value); }
    /**
     * Floored at 0. A value of 0 caps each settlement at zero hours, so no progress converts.
     */
    public float getSectLibraryMaxOfflineHours() { return Math.max(0f, SectLibraryMaxOfflineHours); }
    public void setSectLibraryMaxOfflineHours(float value) { this.SectLibraryMaxOfflineHours = Math.max(0f, value); }
    public int getSectLibrarySectLevelPerRealm() { return Math.max(0, SectLibrarySectLevelPerRealm); }
    public void setSectLibrarySectLevelPerRealm(int value) { this.SectLibrarySectLevelPerRealm = Math.max(0, value); }
    /**
     * Clamped to the range 0 through 100 on both paths: 150 reads as 100 and -10 reads as 0. A
     * redirect can therefore forfeit at most all accumulated progress.
     */
    public float getSectLibraryAbandonForfeitPercent() { return Math.max(0f, Math.min(100f, SectLibraryAbandonForfeitPercent)); }
    public void setSectLibraryAbandonForfeitPercent(float value) { this.SectLibraryAbandonForfeitPercent = Math.max(0f, Math.min(100f, value)); }
    @Nonnull
    public Sect.Rank getSectLibraryMinRankFund() { return Sect.Rank.fromName(SectLibraryMinRankFund); }
    /**
     * Stores rank.name(), whose spelling may differ from the lowercase defaults, so a later encode
     * writes that form to the file.
     */
    public void setSectLibraryMinRankFund(@Nonnull Sect.Rank rank) { this.SectLibraryMinRankFund = rank.name(); }
    @Nonnull
    public Sect.Rank getSectLibraryMinRankChoose() { return Sect.Rank.fromName(SectLibraryMinRankChoose); }
    public void setSectLibraryMinRankChoose(@Nonnull Sect.Rank rank) { this.SectLibraryMinRankChoose = rank.name(); }
    @Nonnull
    public Sect.Rank getSectLibraryMinRankRedeem() { return Sect.Rank.fromName(SectLibraryMinRankRedeem); }
    /**
     * Same storing rule as the other rank setters. The stored name is read back through fromName
     * when the redeem rank is next requested.
     */
    public void setSectLibraryMinRankRedeem(@Nonnull Sect.Rank rank) { this.SectLibraryMinRankRedeem = rank.name(); }
    /**
     * Negative thresholds read as 0, so with a 0 threshold any patron at all qualifies if callers
     * compare with at-least.
     */
    public int getSectLibraryPatronTitleThreshold() { return Math.max(0, SectLibraryPatronTitleThreshold); }
    public void setSectLibraryPatronTitleThreshold(int value) { this.SectLibraryPatronTitleThreshold = Math.max(0, value); }
}
