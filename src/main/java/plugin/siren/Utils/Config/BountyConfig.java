/*
 * Holds the bounty board settings as one object that CODEC fills from and writes back to the
 * config file. The codec builds an instance with the no-argument constructor, so every field
 * starts at its initializer, and then assigns each decoded key through its setter lambda.
 * ifConfigUpdate, run on a decoded instance, resets the name, a too-low version and the three
 * description strings, and reports whether anything changed. All other tunables go out through
 * plain getters exactly as loaded, with no clamping and no check that a Min stays below its Max.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Tunables for the bounty board: how often it is reposted, how many contracts a cultivator may
 * hold, what each kind of bounty asks and what it pays. Read and written through CODEC; only the
 * name, version and the description strings are ever forced back to defaults.
 */
public class BountyConfig {
    /**
     * Each key string is the name stored on disk, so renaming one stops the codec from reading a
     * value saved under the old name. The " " entry always writes a single space.
     */
    public static final BuilderCodec<BountyConfig> CODEC = BuilderCodec.<BountyConfig>builder(
                    BountyConfig.class, BountyConfig::new)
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

            .append(new KeyedCodec<Boolean>("Bounty-Enabled",Codec.BOOLEAN),
                    (config, value)-> config.BountyEnabled = value,
                    config -> config.BountyEnabled
            ).add()

            .append(new KeyedCodec<Float>("Bounty-Rotation-Tick-Interval-Seconds",Codec.FLOAT),
                    (config, value)-> config.BountyRotationTickIntervalSeconds = value,
                    config -> config.BountyRotationTickIntervalSeconds
            ).add()

            .append(new KeyedCodec<Float>("Bounty-Rotation-Interval-Hours",Codec.FLOAT),
                    (config, value)-> config.BountyRotationIntervalHours = value,
                    config -> config.BountyRotationIntervalHours
            ).add()

            .append(new KeyedCodec<Integer>("Bounty-Board-Size",Codec.INTEGER),
                    (config, value)-> config.BountyBoardSize = value,
                    config -> config.BountyBoardSize
            ).add()

            .append(new KeyedCodec<Integer>("Bounty-Max-Active-Per-Player",Codec.INTEGER),
                    (config, value)-> config.BountyMaxActivePerPlayer = value,
                    config -> config.BountyMaxActivePerPlayer
            ).add()

            .append(new KeyedCodec<String>("Description-Bounty-Board",Codec.STRING),
                    (config, value)-> config.BoardDesc = value,
                    config -> config.BoardDesc
            ).add()

            .append(new KeyedCodec<String>("Bounty-Hunt-Role-Ids",Codec.STRING),
                    (config, value)-> config.BountyHuntRoleIds = value,
                    config -> config.BountyHuntRoleIds
            ).add()

            .append(new KeyedCodec<Integer>("Bounty-Hunt-Count-Min",Codec.INTEGER),
                    (config, value)-> config.BountyHuntCountMin = value,
                    config -> config.BountyHuntCountMin
            ).add()

            .append(new KeyedCodec<Integer>("Bounty-Hunt-Count-Max",Codec.INTEGER),
                    (config, value)-> config.BountyHuntCountMax = value,
                    config -> config.BountyHuntCountMax
            ).add()

            .append(new KeyedCodec<Float>("Bounty-Hunt-Qi-Per-Kill",Codec.FLOAT),
                    (config, value)-> config.BountyHuntQiPerKill = value,
                    config -> config.BountyHuntQiPerKill
            ).add()

            .append(new KeyedCodec<Integer>("Bounty-Realm-Count-Min",Codec.INTEGER),
                    (config, value)-> config.BountyRealmCountMin = value,
                    config -> config.BountyRealmCountMin
            ).add()

            .append(new KeyedCodec<Integer>("Bounty-Realm-Count-Max",Codec.INTEGER),
                    (config, value)-> config.BountyRealmCountMax = value,
                    config -> config.BountyRealmCountMax
            ).add()

            .append(new KeyedCodec<Float>("Bounty-Realm-Qi-Per-Kill",Codec.FLOAT),
                    (config, value)-> config.BountyRealmQiPerKill = value,
                    config -> config.BountyRealmQiPerKill
            ).add()

            .append(new KeyedCodec<Integer>("Bounty-Refine-Count-Min",Codec.INTEGER),
                    (config, value)-> config.BountyRefineCountMin = value,
                    config -> config.BountyRefineCountMin
            ).add()

            .append(new KeyedCodec<Integer>("Bounty-Refine-Count-Max",Codec.INTEGER),
                    (config, value)-> config.BountyRefineCountMax = value,
                    config -> config.BountyRefineCountMax
            ).add()

            .append(new KeyedCodec<Float>("Bounty-Refine-Qi-Per-Pill",Codec.FLOAT),
                    (config, value)-> config.BountyRefineQiPerPill = value,
                    config -> config.BountyRefineQiPerPill
            ).add()

            .append(new KeyedCodec<Integer>("Bounty-Treasure-Count-Min",Codec.INTEGER),
                    (config, value)-> config.BountyTreasureCountMin = value,
                    config -> config.BountyTreasureCountMin
            ).add()

            .append(new KeyedCodec<Integer>("Bounty-Treasure-Count-Max",Codec.INTEGER),
                    (config, value)-> config.BountyTreasureCountMax = value,
                    config -> config.BountyTreasureCountMax
            ).add()

            .append(new KeyedCodec<Float>("Bounty-Treasure-Qi-Per-Claim",Codec.FLOAT),
                    (config, value)-> config.BountyTreasureQiPerClaim = value,
                    config -> config.BountyTreasureQiPerClaim
            ).add()

            .append(new KeyedCodec<String>("Description-Bounty-Kinds",Codec.STRING),
                    (config, value)-> config.KindsDesc = value,
                    config -> config.KindsDesc
            ).add()

            .append(new KeyedCodec<String>("Bounty-Reward-Pill-Effects",Codec.STRING),
                    (config, value)-> config.BountyRewardPillEffects = value,
                    config -> config.BountyRewardPillEffects
            ).add()

            .append(new KeyedCodec<Float>("Bounty-Reward-Pill-Chance",Codec.FLOAT),
                    (config, value)-> config.BountyRewardPillChance = value,
                    config -> config.BountyRewardPillChance
            ).add()

            .append(new KeyedCodec<Float>("Bounty-Reward-Pill-Duration-Seconds",Codec.FLOAT),
                    (config, value)-> config.BountyRewardPillDurationSeconds = value,
                    config -> config.BountyRewardPillDurationSeconds
            ).add()

            .append(new KeyedCodec<Float>("Bounty-Reward-Manual-Chance",Codec.FLOAT),
                    (config, value)-> config.BountyRewardManualChance = value,
                    config -> config.BountyRewardManualChance
            ).add()

            .append(new KeyedCodec<String>("Description-Bounty-Rewards",Codec.STRING),
                    (config, value)-> config.RewardsDesc = value,
                    config -> config.RewardsDesc
            ).add()

            .build();

    /**
     * The *Default fields are the reference values ifConfigUpdate restores.
     */
    private String ConfigNameDefault = "Bounty Board Config";
    /**
     * Field initializers run top to bottom, so ConfigNameDefault must stay declared above this
     * line; moved below, it would still be null when copied here.
     */
    private String ConfigName = this.ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    /**
     * Copies the default declared just above, so a fresh instance and one whose file lacks the key
     * both start at version 1.
     */
    private int ConfigVersion = this.ConfigVersionDefault;

    private boolean BountyEnabled = true;
    /**
     * Measured in seconds, while the repost interval below is in hours; at the defaults one
     * 24-hour posting spans 86,400 seconds, or 2,880 of these 30-second intervals.
     */
    private float BountyRotationTickIntervalSeconds = 30.0F;
    private float BountyRotationIntervalHours = 24.0F;
    /**
     * Board size and the per-player limit are independent: with 5 posted and a limit of 3, a
     * cultivator can hold at most three of the five at once.
     */
    private int BountyBoardSize = 5;
    private int BountyMaxActivePerPlayer = 3;
    /**
     * The text names the config keys it explains, so renaming one of those keys leaves this
     * description out of date until the default string is edited too.
     */
    private String BoardDescDefault = "/bounty opens the bounty board. The board posts Bounty-Board-Size bounties at once and reposts a fresh set every Bounty-Rotation-Interval-Hours hours; any cultivator may take up a posted bounty as a contract, holding at most Bounty-Max-Active-Per-Player unfinished contracts at a time and each bounty only once per posting. A contract counts only what its holder does after accepting it. When the board is reposted, unfinished contracts lapse, while finished but unclaimed ones stay claimable until claimed.";
    private String BoardDesc = this.BoardDescDefault;

    /**
     * One comma-separated string of role ids; this class never splits or trims it, and
     * getBountyHuntRoleIds hands it out unchanged for the caller to parse.
     */
    private String BountyHuntRoleIds = "Wolf_Black,Hyena,Raptor_Cave,Bear_Grizzly,Leopard_Snow";
    /**
     * Each kind has a Min, a Max and a payout rate. Under the rule stated in KindsDesc, a hunt
     * drawn between 5 and 15 kills at 40 Qi each pays between 200 and 600 Qi.
     */
    private int BountyHuntCountMin = 5;
    private int BountyHuntCountMax = 15;
    private float BountyHuntQiPerKill = 40.0F;
    /**
     * At 80 Qi per kill, the default realm hunt of 5 to 12 kills pays 400 to 960 Qi.
     */
    private int BountyRealmCountMin = 5;
    private int BountyRealmCountMax = 12;
    private float BountyRealmQiPerKill = 80.0F;
    /**
     * At 150 Qi per pill, the default refining order of 2 to 5 pills pays 300 to 750 Qi.
     */
    private int BountyRefineCountMin = 2;
    private int BountyRefineCountMax = 5;
    private float BountyRefineQiPerPill = 150.0F;
    /**
     * At 300 Qi per claim, the default treasure hunt of 1 to 3 claims pays 300 to 900 Qi.
     */
    private int BountyTreasureCountMin = 1;
    private int BountyTreasureCountMax = 3;
    private float BountyTreasureQiPerClaim = 300.0F;
    private String KindsDescDefault = "Four kinds of bounty are posted, each with a target count drawn between its Min and Max: a hunt (slay that many of one creature from Bounty-Hunt-Role-Ids), a realm hunt (slay that many creatures of any kind inside an open secret realm - only while secret realms are enabled), a refining order (refine that many pills successfully) and a treasure hunt (claim that many ruin caches or vaults - only while treasure is enabled). A bounty pays its count times the kind's Qi-Per value.";
    private String KindsDesc = this.KindsDescDefault;

    /**
     * A comma-separated list of effect names, in the same format as the hunt role ids; the two
     * names here are the ones RewardsDesc describes.
     */
    private String BountyRewardPillEffects = "qigain,ritualspeed";
    /**
     * A probability from 0 to 1, although nothing here enforces that range; 0.5 means about half
     * of the posted bounties carry a pill blessing.
     */
    private float BountyRewardPillChance = 0.5F;
    /**
     * 600 seconds is a ten-minute blessing.
     */
    private float BountyRewardPillDurationSeconds = 600.0F;
    /**
     * Like the pill chance, a 0-1 probability that is passed through unchecked; 0.15 means about
     * one bounty in seven carries a manual.
     */
    private float BountyRewardManualChance = 0.15F;
    private String RewardsDescDefault = "Besides its Qi, a posted bounty carries a pill blessing with Bounty-Reward-Pill-Chance (0-1) - one of Bounty-Reward-Pill-Effects: qigain (the Qi Gathering Pill's gain multiplier) or ritualspeed (the Clarity Pill's ritual speed), lasting Bounty-Reward-Pill-Duration-Seconds - and a cultivation manual with Bounty-Reward-Manual-Chance. Rewards are claimed from the board once the contract is finished; a manual that does not fit in the inventory waits for a later claim while the rest is paid at once.";
    private String RewardsDesc = this.RewardsDescDefault;

    /**
     * Holds whatever was read for the " " key but is never written back.
     */
    private String Space = " ";

    /**
     * Supplied to CODEC as the factory (BountyConfig::new), so every initial value set above is
     * also what a decoded instance starts from.
     */
    public BountyConfig() {
    }

    /**
     * Returns true when at least one field was reset to its default. Only the name, a version
     * below 1 and the description strings are reset; every tunable keeps what was loaded.
     */
    public boolean ifConfigUpdate(){
        // Stays false unless at least one of the checks below overwrites a field.
        boolean configUpdated=false;

        // The comparison ignores case, so a name that differs only in letter case is kept as
        // written and does not count as a change.
        if(!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)){
            configUpdated=true;
            this.ConfigName= this.ConfigNameDefault;
        }
        // The version is compared with the literal 1 rather than ConfigVersionDefault. A stored
        // version of 1 or more, including one above the default, is left as it is.
        if(1 > this.ConfigVersion){
            configUpdated=true;
            this.ConfigVersion= this.ConfigVersionDefault;
        }
        // The three description blocks use the same rule. An edit that only changes letter case
        // survives, while any other edit, such as one added word, restores the default text and
        // marks the config as updated.
        if(!this.BoardDesc.equalsIgnoreCase(this.BoardDescDefault)){
            configUpdated = true;
            this.BoardDesc = this.BoardDescDefault;
        }
        if(!this.KindsDesc.equalsIgnoreCase(this.KindsDescDefault)){
            configUpdated = true;
            this.KindsDesc = this.KindsDescDefault;
        }
        if(!this.RewardsDesc.equalsIgnoreCase(this.RewardsDescDefault)){
            configUpdated = true;
            this.RewardsDesc = this.RewardsDescDefault;
        }

        // A true result means the in-memory values now differ from what was read, so the file has
        // to be rewritten for those resets to stick.
        return configUpdated;
    }

    /**
     * The codec reads this flag, but none of the other getters here checks it; they return their
     * values even while the board is disabled.
     */
    public boolean isBountyEnabled() { return this.BountyEnabled; }

    public float getBountyRotationTickIntervalSeconds() { return this.BountyRotationTickIntervalSeconds; }

    public float getBountyRotationIntervalHours() { return this.BountyRotationIntervalHours; }

    /**
     * Returned as loaded, so a zero or negative size reaches the caller unchanged.
     */
    public int getBountyBoardSize() { return this.BountyBoardSize; }

    public int getBountyMaxActivePerPlayer() { return this.BountyMaxActivePerPlayer; }

    /**
     * The comma-separated string, unsplit; callers have to handle blanks and spacing themselves.
     */
    public String getBountyHuntRoleIds() { return this.BountyHuntRoleIds; }

    /**
     * Min and Max are returned independently, so the caller that draws the target count has to
     * cope with a Min above the Max.
     */
    public int getBountyHuntCountMin() { return this.BountyHuntCountMin; }

    public int getBountyHuntCountMax() { return this.BountyHuntCountMax; }

    public float getBountyHuntQiPerKill() { return this.BountyHuntQiPerKill; }

    public int getBountyRealmCountMin() { return this.BountyRealmCountMin; }

    public int getBountyRealmCountMax() { return this.BountyRealmCountMax; }

    public float getBountyRealmQiPerKill() { return this.BountyRealmQiPerKill; }

    public int getBountyRefineCountMin() { return this.BountyRefineCountMin; }

    public int getBountyRefineCountMax() { return this.BountyRefineCountMax; }

    public float getBountyRefineQiPerPill() { return this.BountyRefineQiPerPill; }

    public int getBountyTreasureCountMin() { return this.BountyTreasureCountMin; }

    public int getBountyTreasureCountMax() { return this.BountyTreasureCountMax; }

    public float getBountyTreasureQiPerClaim() { return this.BountyTreasureQiPerClaim; }

    /**
     * Returned as the raw comma-separated string, like the hunt role ids.
     */
    public String getBountyRewardPillEffects() { return this.BountyRewardPillEffects; }

    /**
     * Not clamped to 0-1, unlike the percentages in the other config classes.
     */
    public float getBountyRewardPillChance() { return this.BountyRewardPillChance; }

    public float getBountyRewardPillDurationSeconds() { return this.BountyRewardPillDurationSeconds; }

    public float getBountyRewardManualChance() { return this.BountyRewardManualChance; }
}
