/*
 * Holds the campaign's tunable values as plain fields, which CODEC fills from a saved file and
 * writes back under its hyphenated keys. Setters store values raw, and the getters apply bounds on
 * every read: realm ordinals and rewards are floored at 0, item and slay counts at 1, the manual
 * chance is clamped between 0 and 1, and null strings read as empty, while coordinates pass
 * through untouched. After a load, ifConfigUpdate can be called to put the name and the two
 * description texts back to their built-in values and lift an older version number. Its boolean
 * result reports whether any of those fields changed.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings for the built-in campaign "Roots of Ruin": the master switch, the kill prefix its slay
 * steps count, and per chapter the realm gate, the step counts, the rewards and where the
 * chapter's named character stands.
 */
public class CampaignConfig {
    /**
     * Values are stored as read and bounded by the getters. The " " key always writes a single
     * space, whatever was read under it.
     */
    public static final BuilderCodec<CampaignConfig> CODEC = BuilderCodec.builder(CampaignConfig.class, CampaignConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (cfg, v) -> cfg.ConfigName = v, cfg -> cfg.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (cfg, v) -> cfg.ConfigVersion = v, cfg -> cfg.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (cfg, v) -> cfg.Space = v, cfg -> " ").add()
            .append(new KeyedCodec<>("Campaign-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.CampaignEnabled = v, cfg -> cfg.CampaignEnabled).add()
            .append(new KeyedCodec<>("Campaign-Kill-Role-Prefix", Codec.STRING), (cfg, v) -> cfg.KillRolePrefix = v, cfg -> cfg.KillRolePrefix).add()
            .append(new KeyedCodec<>("Description-Campaign", Codec.STRING), (cfg, v) -> cfg.CampaignDesc = v, cfg -> cfg.CampaignDesc).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Min-Realm-Ordinal", Codec.INTEGER), (cfg, v) -> cfg.Ch1MinRealmOrdinal = v, cfg -> cfg.Ch1MinRealmOrdinal).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Herb-Count", Codec.INTEGER), (cfg, v) -> cfg.Ch1HerbCount = v, cfg -> cfg.Ch1HerbCount).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Slay-Count", Codec.INTEGER), (cfg, v) -> cfg.Ch1SlayCount = v, cfg -> cfg.Ch1SlayCount).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Reward-Qi", Codec.FLOAT), (cfg, v) -> cfg.Ch1RewardQi = v, cfg -> cfg.Ch1RewardQi).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Reward-Faction-Standing", Codec.FLOAT), (cfg, v) -> cfg.Ch1RewardFactionStanding = v, cfg -> cfg.Ch1RewardFactionStanding).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Mentor-World", Codec.STRING), (cfg, v) -> cfg.Ch1MentorWorld = v, cfg -> cfg.Ch1MentorWorld).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Mentor-X", Codec.INTEGER), (cfg, v) -> cfg.Ch1MentorX = v, cfg -> cfg.Ch1MentorX).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Mentor-Y", Codec.INTEGER), (cfg, v) -> cfg.Ch1MentorY = v, cfg -> cfg.Ch1MentorY).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Mentor-Z", Codec.INTEGER), (cfg, v) -> cfg.Ch1MentorZ = v, cfg -> cfg.Ch1MentorZ).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Min-Realm-Ordinal", Codec.INTEGER), (cfg, v) -> cfg.Ch2MinRealmOrdinal = v, cfg -> cfg.Ch2MinRealmOrdinal).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Spirit-Stone-Count", Codec.INTEGER), (cfg, v) -> cfg.Ch2SpiritStoneCount = v, cfg -> cfg.Ch2SpiritStoneCount).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Slay-Count", Codec.INTEGER), (cfg, v) -> cfg.Ch2SlayCount = v, cfg -> cfg.Ch2SlayCount).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Reward-Qi", Codec.FLOAT), (cfg, v) -> cfg.Ch2RewardQi = v, cfg -> cfg.Ch2RewardQi).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Reward-Manual-Chance", Codec.FLOAT), (cfg, v) -> cfg.Ch2RewardManualChance = v, cfg -> cfg.Ch2RewardManualChance).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Ally-World", Codec.STRING), (cfg, v) -> cfg.Ch2AllyWorld = v, cfg -> cfg.Ch2AllyWorld).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Ally-X", Codec.INTEGER), (cfg, v) -> cfg.Ch2AllyX = v, cfg -> cfg.Ch2AllyX).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Ally-Y", Codec.INTEGER), (cfg, v) -> cfg.Ch2AllyY = v, cfg -> cfg.Ch2AllyY).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Ally-Z", Codec.INTEGER), (cfg, v) -> cfg.Ch2AllyZ = v, cfg -> cfg.Ch2AllyZ).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Min-Realm-Ordinal", Codec.INTEGER), (cfg, v) -> cfg.Ch3MinRealmOrdinal = v, cfg -> cfg.Ch3MinRealmOrdinal).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Paper-Count", Codec.INTEGER), (cfg, v) -> cfg.Ch3PaperCount = v, cfg -> cfg.Ch3PaperCount).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Ink-Count", Codec.INTEGER), (cfg, v) -> cfg.Ch3InkCount = v, cfg -> cfg.Ch3InkCount).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Reward-Qi", Codec.FLOAT), (cfg, v) -> cfg.Ch3RewardQi = v, cfg -> cfg.Ch3RewardQi).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Mentor-World", Codec.STRING), (cfg, v) -> cfg.Ch3MentorWorld = v, cfg -> cfg.Ch3MentorWorld).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Mentor-X", Codec.INTEGER), (cfg, v) -> cfg.Ch3MentorX = v, cfg -> cfg.Ch3MentorX).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Mentor-Y", Codec.INTEGER), (cfg, v) -> cfg.Ch3MentorY = v, cfg -> cfg.Ch3MentorY).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Mentor-Z", Codec.INTEGER), (cfg, v) -> cfg.Ch3MentorZ = v, cfg -> cfg.Ch3MentorZ).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Min-Realm-Ordinal", Codec.INTEGER), (cfg, v) -> cfg.Ch4MinRealmOrdinal = v, cfg -> cfg.Ch4MinRealmOrdinal).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Slay-Count", Codec.INTEGER), (cfg, v) -> cfg.Ch4SlayCount = v, cfg -> cfg.Ch4SlayCount).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Reward-Qi-Trusted", Codec.FLOAT), (cfg, v) -> cfg.Ch4RewardQiTrusted = v, cfg -> cfg.Ch4RewardQiTrusted).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Reward-Qi-Confronted", Codec.FLOAT), (cfg, v) -> cfg.Ch4RewardQiConfronted = v, cfg -> cfg.Ch4RewardQiConfronted).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Reward-Faction-Standing-Confronted", Codec.FLOAT), (cfg, v) -> cfg.Ch4RewardFactionStandingConfronted = v, cfg -> cfg.Ch4RewardFactionStandingConfronted).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Antagonist-World", Codec.STRING), (cfg, v) -> cfg.Ch4AntagonistWorld = v, cfg -> cfg.Ch4AntagonistWorld).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Antagonist-X", Codec.INTEGER), (cfg, v) -> cfg.Ch4AntagonistX = v, cfg -> cfg.Ch4AntagonistX).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Antagonist-Y", Codec.INTEGER), (cfg, v) -> cfg.Ch4AntagonistY = v, cfg -> cfg.Ch4AntagonistY).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Antagonist-Z", Codec.INTEGER), (cfg, v) -> cfg.Ch4AntagonistZ = v, cfg -> cfg.Ch4AntagonistZ).add()
            .append(new KeyedCodec<>("Campaign-Ch5-Min-Realm-Ordinal", Codec.INTEGER), (cfg, v) -> cfg.Ch5MinRealmOrdinal = v, cfg -> cfg.Ch5MinRealmOrdinal).add()
            .append(new KeyedCodec<>("Campaign-Ch5-Reward-Qi", Codec.FLOAT), (cfg, v) -> cfg.Ch5RewardQi = v, cfg -> cfg.Ch5RewardQi).add()
            .append(new KeyedCodec<>("Campaign-Ch5-Boss-World", Codec.STRING), (cfg, v) -> cfg.Ch5BossWorld = v, cfg -> cfg.Ch5BossWorld).add()
            .append(new KeyedCodec<>("Campaign-Ch5-Boss-X", Codec.INTEGER), (cfg, v) -> cfg.Ch5BossX = v, cfg -> cfg.Ch5BossX).add()
            .append(new KeyedCodec<>("Campaign-Ch5-Boss-Y", Codec.INTEGER), (cfg, v) -> cfg.Ch5BossY = v, cfg -> cfg.Ch5BossY).add()
            .append(new KeyedCodec<>("Campaign-Ch5-Boss-Z", Codec.INTEGER), (cfg, v) -> cfg.Ch5BossZ = v, cfg -> cfg.Ch5BossZ).add()
            .append(new KeyedCodec<>("Description-Chapters", Codec.STRING), (cfg, v) -> cfg.ChaptersDesc = v, cfg -> cfg.ChaptersDesc).add()
            .build();

    /**
     * There is no codec key for this default, so a file cannot alter it. It is the text that
     * ifConfigUpdate compares ConfigName against and restores. ConfigName can start from it
     * because Java runs field initializers in order from top to bottom, so this value is already
     * set when the next line runs.
     */
    private String ConfigNameDefault = "Campaign Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * This value is final and has no codec entry. Raising it makes ifConfigUpdate lift any lower
     * saved version up to it. A saved version above it is left alone.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean CampaignEnabled = true;
    /** Slay steps of chapters 1, 2 and 4 count creatures whose NPC role starts with this. */
    private String KillRolePrefix = "Skeleton";

    /**
     * The built-in help text has no codec entry. The saved Description-Campaign is compared with
     * it by ifConfigUpdate and replaced if the two differ by more than letter case. Editing this
     * string therefore replaces the description in each loaded config the next time that check
     * runs.
     */
    private String CampaignDescDefault = "Campaign-Enabled is the master toggle for the story campaign \"Roots of Ruin\" (/cultivation campaign). Start it with /cultivation campaign start. Each of its five chapters grants one quest chain and introduces a named character at the chapter's World/X/Y/Z; the chapter advances once its chain is finished, and the next one begins as soon as you meet its Min-Realm-Ordinal (0 = Body Refinement) - until then it waits, and /cultivation campaign continue opens it once you have grown. Slay steps count creatures whose NPC role starts with Campaign-Kill-Role-Prefix. A character's World left blank keeps that character from appearing at all, so set the positions before players reach the chapter.";
    private String CampaignDesc = CampaignDescDefault;

    /**
     * Chapter 1 values may be stored as zero or negative. getCh1HerbCount and getCh1SlayCount read
     * counts as at least 1, and the reward getters floor rewards at 0. For example, a saved slay
     * count of -5 is read as 1 and a reward of -30 as 0.
     */
    private int Ch1MinRealmOrdinal = 0;
    private int Ch1HerbCount = 10;
    private int Ch1SlayCount = 8;
    private float Ch1RewardQi = 150.0f;
    private float Ch1RewardFactionStanding = 50.0f;
    /**
     * Where the chapter's named character stands. A blank world leaves the character unspawned
     * (with a warning in the log) until one is set.
     */
    private String Ch1MentorWorld = "";
    /**
     * In the defaults, positions are 0, 64, 0 in every chapter. Unlike counts and rewards, no
     * getter bounds the coordinates, so any int read from a file reaches callers unchanged.
     */
    private int Ch1MentorX = 0;
    private int Ch1MentorY = 64;
    private int Ch1MentorZ = 0;
    /**
     * In the defaults, the realm gates rise by one per chapter, from 0 in chapter 1 to 4 in
     * chapter 5. Each gate getter turns a negative value into 0 and returns larger values as
     * stored.
     */
    private int Ch2MinRealmOrdinal = 1;
    private int Ch2SpiritStoneCount = 12;
    private int Ch2SlayCount = 10;
    private float Ch2RewardQi = 250.0f;
    /** Fraction of 1: 0.25 is a 25% roll for a manual when chapter 2 pays out. */
    private float Ch2RewardManualChance = 0.25f;
    /**
     * Like every world field, this one has no setter, so only the codec or the initializer sets
     * it. Its getter turns null into an empty string.
     */
    private String Ch2AllyWorld = "";
    private int Ch2AllyX = 0;
    private int Ch2AllyY = 64;
    private int Ch2AllyZ = 0;
    private int Ch3MinRealmOrdinal = 2;
    private int Ch3PaperCount = 6;
    private int Ch3InkCount = 3;
    private float Ch3RewardQi = 350.0f;
    private String Ch3MentorWorld = "";
    private int Ch3MentorX = 0;
    private int Ch3MentorY = 64;
    private int Ch3MentorZ = 0;
    private int Ch4MinRealmOrdinal = 3;
    private int Ch4SlayCount = 14;
    /**
     * Chapter 4 has two separate Qi amounts, and each getter floors its own at 0. Setting one
     * negative therefore reads as 0 without affecting the other.
     */
    private float Ch4RewardQiTrusted = 450.0f;
    private float Ch4RewardQiConfronted = 550.0f;
    private float Ch4RewardFactionStandingConfronted = 120.0f;
    private String Ch4AntagonistWorld = "";
    private int Ch4AntagonistX = 0;
    private int Ch4AntagonistY = 64;
    private int Ch4AntagonistZ = 0;
    /**
     * Chapter 5 has getters only. In this class only the initializers and the codec set its
     * fields, whereas chapters 1 to 4 have a setter for each numeric value.
     */
    private int Ch5MinRealmOrdinal = 4;
    private float Ch5RewardQi = 800.0f;
    private String Ch5BossWorld = "";
    private int Ch5BossX = 0;
    private int Ch5BossY = 64;
    private int Ch5BossZ = 0;

    /**
     * The default chapter text is checked and restored by ifConfigUpdate in the same way as
     * CampaignDescDefault, and it likewise has no codec key of its own.
     */
    private String ChaptersDescDefault = "Chapter 1 (Elder Shen): hand in Ch1-Herb-Count Spirit Herbs, slay Ch1-Slay-Count, speak; pays Ch1-Reward-Qi and Ch1-Reward-Faction-Standing with the Azure Dawn. Chapter 2 (Lin Qingzhu): Ch2-Spirit-Stone-Count Spirit Stones, Ch2-Slay-Count kills; pays Ch2-Reward-Qi and a Ch2-Reward-Manual-Chance roll for a manual. Chapter 3 (Elder Shen): Ch3-Paper-Count Spirit Paper and Ch3-Ink-Count Cinnabar Ink, then a choice - trust or confront the elder - that is remembered; pays Ch3-Reward-Qi. Chapter 4 (Duan Heiyan): Ch4-Slay-Count kills; pays Ch4-Reward-Qi-Trusted or Ch4-Reward-Qi-Confronted by that choice, confronting also earns Ch4-Reward-Faction-Standing-Confronted, and a lore page unlocks. Chapter 5: defeat the Ruins Heart, a boss that only its own challenger can harm; pays Ch5-Reward-Qi, the Voidscar Reclamation technique and a last lore page.";
    private String ChaptersDesc = ChaptersDescDefault;

    /**
     * Receives whatever the file holds under the " " key. The codec always writes a literal space
     * for that key instead of this field, and no method here reads it.
     */
    private String Space = " ";

    /**
     * Restores the name and descriptions to their defaults and raises an older version, returning
     * true if any changed. The tunable values are never reset. Case-only differences are ignored.
     */
    public boolean ifConfigUpdate() {
        // The checks below run one after another, not as alternatives, so a single call can reset
        // several fields. The flag only records that at least one did.
        boolean configUpdated = false;
        // Because the comparison is case-insensitive, a saved name of "campaign config" counts as
        // matching and is kept exactly as written.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // Only a lower saved version is raised. A file at version 0 is set to 1 and makes the call
        // return true, while a file at version 2 keeps 2 and adds nothing to the result.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // A description changed in the file is overwritten with the default text. Only a
        // difference in letter case survives.
        if (!CampaignDesc.equalsIgnoreCase(CampaignDescDefault)) {
            configUpdated = true;
            CampaignDesc = CampaignDescDefault;
        }
        if (!ChaptersDesc.equalsIgnoreCase(ChaptersDescDefault)) {
            configUpdated = true;
            ChaptersDesc = ChaptersDescDefault;
        }
        // The method returns true when at least one of the four fields above was replaced, and
        // false when all of them already matched.
        return configUpdated;
    }

    public boolean isCampaignEnabled() {
        return CampaignEnabled;
    }

    public void setCampaignEnabled(boolean value) {
        CampaignEnabled = value;
    }

    /**
     * A null field is read as an empty string. Any other value, including an empty one, is
     * returned as stored, with no trimming.
     */
    public String getKillRolePrefix() {
        return KillRolePrefix == null ? "" : KillRolePrefix;
    }

    public int getCh1MinRealmOrdinal() {
        // A negative ordinal is read as 0, the lowest gate. For example, -2 gives 0 and 3 gives 3.
        return Math.max(0, Ch1MinRealmOrdinal);
    }

    public void setCh1MinRealmOrdinal(int value) {
        Ch1MinRealmOrdinal = value;
    }

    public int getCh1HerbCount() {
        // Counts are floored at 1, so a saved 0 or -4 is read as 1. A step can therefore never ask
        // for no items.
        return Math.max(1, Ch1HerbCount);
    }

    public void setCh1HerbCount(int value) {
        Ch1HerbCount = value;
    }

    public int getCh1SlayCount() {
        return Math.max(1, Ch1SlayCount);
    }

    public void setCh1SlayCount(int value) {
        Ch1SlayCount = value;
    }

    public float getCh1RewardQi() {
        // Rewards are floored at 0, so a saved -50 is read as 0. Through this getter, a reward can
        // be set to nothing but never to a negative amount.
        return Math.max(0.0f, Ch1RewardQi);
    }

    public void setCh1RewardQi(float value) {
        Ch1RewardQi = value;
    }

    public float getCh1RewardFactionStanding() {
        return Math.max(0.0f, Ch1RewardFactionStanding);
    }

    public void setCh1RewardFactionStanding(float value) {
        Ch1RewardFactionStanding = value;
    }

    public String getCh1MentorWorld() {
        // Null is read as "", so a missing world and a blank one look the same to any caller.
        return Ch1MentorWorld == null ? "" : Ch1MentorWorld;
    }

    public int getCh1MentorX() {
        return Ch1MentorX;
    }

    public void setCh1MentorX(int value) {
        Ch1MentorX = value;
    }

    public int getCh1MentorY() {
        return Ch1MentorY;
    }

    public void setCh1MentorY(int value) {
        Ch1MentorY = value;
    }

    public int getCh1MentorZ() {
        return Ch1MentorZ;
    }

    public void setCh1MentorZ(int value) {
        Ch1MentorZ = value;
    }

    public int getCh2MinRealmOrdinal() {
        return Math.max(0, Ch2MinRealmOrdinal);
    }

    public void setCh2MinRealmOrdinal(int value) {
        Ch2MinRealmOrdinal = value;
    }

    public int getCh2SpiritStoneCount() {
        // Follows the same floor at 1 as the chapter 1 counts, so a saved 0 is read as 1.
        return Math.max(1, Ch2SpiritStoneCount);
    }

    public void setCh2SpiritStoneCount(int value) {
        Ch2SpiritStoneCount = value;
    }

    public int getCh2SlayCount() {
        return Math.max(1, Ch2SlayCount);
    }

    public void setCh2SlayCount(int value) {
        Ch2SlayCount = value;
    }

    public float getCh2RewardQi() {
        return Math.max(0.0f, Ch2RewardQi);
    }

    public void setCh2RewardQi(float value) {
        Ch2RewardQi = value;
    }

    public float getCh2RewardManualChance() {
        // The value is clamped at both ends into the range of a probability. For example, 1.5
        // reads as 1, -0.2 reads as 0, and 0.25 passes through as 0.25.
        return Math.max(0.0f, Math.min(1.0f, Ch2RewardManualChance));
    }

    public void setCh2RewardManualChance(float value) {
        Ch2RewardManualChance = value;
    }

    public String getCh2AllyWorld() {
        return Ch2AllyWorld == null ? "" : Ch2AllyWorld;
    }

    public int getCh2AllyX() {
        return Ch2AllyX;
    }

    public void setCh2AllyX(int value) {
        Ch2AllyX = value;
    }

    public int getCh2AllyY() {
        return Ch2AllyY;
    }

    public void setCh2AllyY(int value) {
        Ch2AllyY = value;
    }

    public int getCh2AllyZ() {
        return Ch2AllyZ;
    }

    public void setCh2AllyZ(int value) {
        Ch2AllyZ = value;
    }

    public int getCh3MinRealmOrdinal() {
        return Math.max(0, Ch3MinRealmOrdinal);
    }

    public void setCh3MinRealmOrdinal(int value) {
        Ch3MinRealmOrdinal = value;
    }

    public int getCh3PaperCount() {
        // Paper and ink counts are floored at 1 on their own. Setting one to 0 does not change how
        // the other is read.
        return Math.max(1, Ch3PaperCount);
    }

    public void setCh3PaperCount(int value) {
        Ch3PaperCount = value;
    }

    public int getCh3InkCount() {
        return Math.max(1, Ch3InkCount);
    }

    public void setCh3InkCount(int value) {
        Ch3InkCount = value;
    }

    public float getCh3RewardQi() {
        return Math.max(0.0f, Ch3RewardQi);
    }

    public void setCh3RewardQi(float value) {
        Ch3RewardQi = value;
    }

    public String getCh3MentorWorld() {
        return Ch3MentorWorld == null ? "" : Ch3MentorWorld;
    }

    public int getCh3MentorX() {
        return Ch3MentorX;
    }

    public void setCh3MentorX(int value) {
        Ch3MentorX = value;
    }

    public int getCh3MentorY() {
        return Ch3MentorY;
    }

    public void setCh3MentorY(int value) {
        Ch3MentorY = value;
    }

    public int getCh3MentorZ() {
        return Ch3MentorZ;
    }

    public void setCh3MentorZ(int value) {
        Ch3MentorZ = value;
    }

    public int getCh4MinRealmOrdinal() {
        return Math.max(0, Ch4MinRealmOrdinal);
    }

    public void setCh4MinRealmOrdinal(int value) {
        Ch4MinRealmOrdinal = value;
    }

    public int getCh4SlayCount() {
        return Math.max(1, Ch4SlayCount);
    }

    public void setCh4SlayCount(int value) {
        Ch4SlayCount = value;
    }

    public float getCh4RewardQiTrusted() {
        return Math.max(0.0f, Ch4RewardQiTrusted);
    }

    public void setCh4RewardQiTrusted(float value) {
        Ch4RewardQiTrusted = value;
    }

    public float getCh4RewardQiConfronted() {
        return Math.max(0.0f, Ch4RewardQiConfronted);
    }

    public void setCh4RewardQiConfronted(float value) {
        Ch4RewardQiConfronted = value;
    }

    public float getCh4RewardFactionStandingConfronted() {
        // Floored at 0 like the Qi rewards. A negative value is read as 0 standing.
        return Math.max(0.0f, Ch4RewardFactionStandingConfronted);
    }

    public void setCh4RewardFactionStandingConfronted(float value) {
        Ch4RewardFactionStandingConfronted = value;
    }

    public String getCh4AntagonistWorld() {
        return Ch4AntagonistWorld == null ? "" : Ch4AntagonistWorld;
    }

    public int getCh4AntagonistX() {
        return Ch4AntagonistX;
    }

    public void setCh4AntagonistX(int value) {
        Ch4AntagonistX = value;
    }

    public int getCh4AntagonistY() {
        return Ch4AntagonistY;
    }

    public void setCh4AntagonistY(int value) {
        Ch4AntagonistY = value;
    }

    public int getCh4AntagonistZ() {
        return Ch4AntagonistZ;
    }

    public void setCh4AntagonistZ(int value) {
        Ch4AntagonistZ = value;
    }

    public int getCh5MinRealmOrdinal() {
        // Uses the same floor at 0 as the other chapters' gates, even though this chapter has no
        // setter.
        return Math.max(0, Ch5MinRealmOrdinal);
    }

    public float getCh5RewardQi() {
        // A negative reward is read as 0. Other values are returned unchanged, so 800 stays 800.
        return Math.max(0.0f, Ch5RewardQi);
    }

    public String getCh5BossWorld() {
        // As with the other world getters, null is read as an empty string.
        return Ch5BossWorld == null ? "" : Ch5BossWorld;
    }

    public int getCh5BossX() {
        // Boss coordinates are returned as stored, with no bounds, like the positions of the other
        // named characters.
        return Ch5BossX;
    }

    public int getCh5BossY() {
        return Ch5BossY;
    }

    public int getCh5BossZ() {
        return Ch5BossZ;
    }
}
