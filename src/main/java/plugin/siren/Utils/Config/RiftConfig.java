/*
 * Holds the tunable settings of a timed rift encounter and converts them to and from keyed config
 * data through the static CODEC. These settings cover scheduling, spawn placement, waves, a Warden
 * boss, rewards and presentation. Field initializers carry the defaults: the codec's supplier
 * builds a fresh instance, then each key's setter lambda writes its field directly, so decoded
 * values skip the clamping done by the public setters. The public setters keep numbers
 * non-negative and, for paired minimum and maximum settings, keep the minimum at or below the
 * maximum. ifConfigUpdate is the one method that rewrites metadata fields back to their defaults
 * and reports whether anything changed.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class RiftConfig {

    /**
     * Each append pairs a key with a value codec, a setter lambda used when decoding and a getter
     * lambda used when encoding. The lambdas assign fields directly, so a value such as a negative
     * Rift-Wave-Count read from the file is stored as given rather than clamped to zero as
     * setRiftWaveCount would do.
     */
    public static final BuilderCodec<RiftConfig> CODEC = BuilderCodec.builder(RiftConfig.class, RiftConfig::new)
        .append(new KeyedCodec<>("ConfigName", Codec.STRING), (RiftConfig o, String v) -> o.ConfigName = v, (RiftConfig o) -> o.ConfigName).add()
        .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (RiftConfig o, Integer v) -> o.ConfigVersion = v, (RiftConfig o) -> o.ConfigVersion).add()
        .append(new KeyedCodec<>(" ", Codec.STRING), (RiftConfig o, String v) -> o.Space = v, (RiftConfig o) -> " ").add()
        .append(new KeyedCodec<>("Rift-Enabled", Codec.BOOLEAN), (RiftConfig o, Boolean v) -> o.RiftEnabled = v, (RiftConfig o) -> o.RiftEnabled).add()
        .append(new KeyedCodec<>("Rift-Lethal", Codec.BOOLEAN), (RiftConfig o, Boolean v) -> o.RiftLethal = v, (RiftConfig o) -> o.RiftLethal).add()
        .append(new KeyedCodec<>("Rift-Tick-Interval-Seconds", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftTickIntervalSeconds = v, (RiftConfig o) -> o.RiftTickIntervalSeconds).add()
        .append(new KeyedCodec<>("Rift-Interval-Min-Minutes", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftIntervalMinMinutes = v, (RiftConfig o) -> o.RiftIntervalMinMinutes).add()
        .append(new KeyedCodec<>("Rift-Interval-Max-Minutes", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftIntervalMaxMinutes = v, (RiftConfig o) -> o.RiftIntervalMaxMinutes).add()
        .append(new KeyedCodec<>("Rift-Cooldown-Minutes", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftCooldownMinutes = v, (RiftConfig o) -> o.RiftCooldownMinutes).add()
        .append(new KeyedCodec<>("Rift-Min-Online-Players", Codec.INTEGER), (RiftConfig o, Integer v) -> o.RiftMinOnlinePlayers = v, (RiftConfig o) -> o.RiftMinOnlinePlayers).add()
        .append(new KeyedCodec<>("Rift-Max-Concurrent", Codec.INTEGER), (RiftConfig o, Integer v) -> o.RiftMaxConcurrent = v, (RiftConfig o) -> o.RiftMaxConcurrent).add()
        .append(new KeyedCodec<>("Rift-Defer-While-Other-Event-Active", Codec.BOOLEAN), (RiftConfig o, Boolean v) -> o.RiftDeferWhileOtherEventActive = v, (RiftConfig o) -> o.RiftDeferWhileOtherEventActive).add()
        .append(new KeyedCodec<>("Rift-Spawn-Min-Radius-Blocks", Codec.INTEGER), (RiftConfig o, Integer v) -> o.RiftSpawnMinRadiusBlocks = v, (RiftConfig o) -> o.RiftSpawnMinRadiusBlocks).add()
        .append(new KeyedCodec<>("Rift-Spawn-Max-Radius-Blocks", Codec.INTEGER), (RiftConfig o, Integer v) -> o.RiftSpawnMaxRadiusBlocks = v, (RiftConfig o) -> o.RiftSpawnMaxRadiusBlocks).add()
        .append(new KeyedCodec<>("Rift-Guard-Radius-Blocks", Codec.INTEGER), (RiftConfig o, Integer v) -> o.RiftGuardRadiusBlocks = v, (RiftConfig o) -> o.RiftGuardRadiusBlocks).add()
        .append(new KeyedCodec<>("Rift-Spawn-Attempts", Codec.INTEGER), (RiftConfig o, Integer v) -> o.RiftSpawnAttempts = v, (RiftConfig o) -> o.RiftSpawnAttempts).add()
        .append(new KeyedCodec<>("Rift-Opening-Seconds", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftOpeningSeconds = v, (RiftConfig o) -> o.RiftOpeningSeconds).add()
        .append(new KeyedCodec<>("Rift-Wave-Count", Codec.INTEGER), (RiftConfig o, Integer v) -> o.RiftWaveCount = v, (RiftConfig o) -> o.RiftWaveCount).add()
        .append(new KeyedCodec<>("Rift-Wave-Spacing-Seconds", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftWaveSpacingSeconds = v, (RiftConfig o) -> o.RiftWaveSpacingSeconds).add()
        .append(new KeyedCodec<>("Rift-Wave-Spawn-Config-Ids", Codec.STRING), (RiftConfig o, String v) -> o.RiftWaveSpawnConfigIds = v, (RiftConfig o) -> o.RiftWaveSpawnConfigIds).add()
        .append(new KeyedCodec<>("Rift-Wave-Scale-Multipliers", Codec.STRING), (RiftConfig o, String v) -> o.RiftWaveScaleMultipliers = v, (RiftConfig o) -> o.RiftWaveScaleMultipliers).add()
        .append(new KeyedCodec<>("Rift-Warden-Role-Id", Codec.STRING), (RiftConfig o, String v) -> o.RiftWardenRoleId = v, (RiftConfig o) -> o.RiftWardenRoleId).add()
        .append(new KeyedCodec<>("Rift-Warden-Max-Health", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftWardenMaxHealth = v, (RiftConfig o) -> o.RiftWardenMaxHealth).add()
        .append(new KeyedCodec<>("Rift-Warden-Scale-Multiplier", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftWardenScaleMultiplier = v, (RiftConfig o) -> o.RiftWardenScaleMultiplier).add()
        .append(new KeyedCodec<>("Rift-Warden-Health-Per-Contributor-Percent", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftWardenHealthPerContributorPercent = v, (RiftConfig o) -> o.RiftWardenHealthPerContributorPercent).add()
        .append(new KeyedCodec<>("Rift-Warden-Health-Bonus-Max-Percent", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftWardenHealthBonusMaxPercent = v, (RiftConfig o) -> o.RiftWardenHealthBonusMaxPercent).add()
        .append(new KeyedCodec<>("Rift-Timeout-Minutes", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftTimeoutMinutes = v, (RiftConfig o) -> o.RiftTimeoutMinutes).add()
        .append(new KeyedCodec<>("Rift-Beacon-Spawn-Retry-Ticks", Codec.INTEGER), (RiftConfig o, Integer v) -> o.RiftBeaconSpawnRetryTicks = v, (RiftConfig o) -> o.RiftBeaconSpawnRetryTicks).add()
        .append(new KeyedCodec<>("Rift-Qualifying-Contribution", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftQualifyingContribution = v, (RiftConfig o) -> o.RiftQualifyingContribution).add()
        .append(new KeyedCodec<>("Rift-Kill-Contribution-Credit", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftKillContributionCredit = v, (RiftConfig o) -> o.RiftKillContributionCredit).add()
        .append(new KeyedCodec<>("Rift-Reward-Contribution-Tiers", Codec.STRING), (RiftConfig o, String v) -> o.RiftRewardContributionTiers = v, (RiftConfig o) -> o.RiftRewardContributionTiers).add()
        .append(new KeyedCodec<>("Rift-Participation-Bonus-Percent", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftParticipationBonusPercent = v, (RiftConfig o) -> o.RiftParticipationBonusPercent).add()
        .append(new KeyedCodec<>("Rift-Participation-Bonus-Max-Percent", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftParticipationBonusMaxPercent = v, (RiftConfig o) -> o.RiftParticipationBonusMaxPercent).add()
        .append(new KeyedCodec<>("Rift-Reward-Qi-Per-Currency", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftRewardQiPerCurrency = v, (RiftConfig o) -> o.RiftRewardQiPerCurrency).add()
        .append(new KeyedCodec<>("Rift-Reward-Manual-Chance", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftRewardManualChance = v, (RiftConfig o) -> o.RiftRewardManualChance).add()
        .append(new KeyedCodec<>("Rift-Timeout-Payout-Percent", Codec.FLOAT), (RiftConfig o, Float v) -> o.RiftTimeoutPayoutPercent = v, (RiftConfig o) -> o.RiftTimeoutPayoutPercent).add()
        .append(new KeyedCodec<>("Rift-World-Event-Enabled", Codec.BOOLEAN), (RiftConfig o, Boolean v) -> o.RiftWorldEventEnabled = v, (RiftConfig o) -> o.RiftWorldEventEnabled).add()
        .append(new KeyedCodec<>("Rift-World-Event-Asset-Id", Codec.STRING), (RiftConfig o, String v) -> o.RiftWorldEventAssetId = v, (RiftConfig o) -> o.RiftWorldEventAssetId).add()
        .append(new KeyedCodec<>("Rift-Encounter-Boss-Bar-Enabled", Codec.BOOLEAN), (RiftConfig o, Boolean v) -> o.RiftEncounterBossBarEnabled = v, (RiftConfig o) -> o.RiftEncounterBossBarEnabled).add()
        .append(new KeyedCodec<>("Rift-Encounter-Radius-Blocks", Codec.INTEGER), (RiftConfig o, Integer v) -> o.RiftEncounterRadiusBlocks = v, (RiftConfig o) -> o.RiftEncounterRadiusBlocks).add()
        .append(new KeyedCodec<>("Rift-Encounter-Music-Id", Codec.STRING), (RiftConfig o, String v) -> o.RiftEncounterMusicId = v, (RiftConfig o) -> o.RiftEncounterMusicId).add()
        .append(new KeyedCodec<>("Rift-Announce-Server-Wide", Codec.BOOLEAN), (RiftConfig o, Boolean v) -> o.RiftAnnounceServerWide = v, (RiftConfig o) -> o.RiftAnnounceServerWide).add()
        .append(new KeyedCodec<>("Rift-Title-Enabled", Codec.BOOLEAN), (RiftConfig o, Boolean v) -> o.RiftTitleEnabled = v, (RiftConfig o) -> o.RiftTitleEnabled).add()
        .append(new KeyedCodec<>("Description-Rift", Codec.STRING), (RiftConfig o, String v) -> o.RiftDesc = v, (RiftConfig o) -> o.RiftDesc).add()
        .build();

    /**
     * ConfigNameDefault and ConfigVersionDefault are what ifConfigUpdate compares against;
     * ConfigName and ConfigVersion start equal to them and change only through the codec or that
     * method, since no accessor exists for them.
     */
    private String ConfigNameDefault = "Void Rift Config";
    private String ConfigName = this.ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = this.ConfigVersionDefault;
    private String Space = " ";
    private boolean RiftEnabled = true;
    private boolean RiftLethal = true;
    private float RiftTickIntervalSeconds = 1.0f;
    private float RiftIntervalMinMinutes = 60.0f;
    private float RiftIntervalMaxMinutes = 120.0f;
    private float RiftCooldownMinutes = 30.0f;
    private int RiftMinOnlinePlayers = 2;
    private int RiftMaxConcurrent = 1;
    private boolean RiftDeferWhileOtherEventActive = true;
    private int RiftSpawnMinRadiusBlocks = 90;
    private int RiftSpawnMaxRadiusBlocks = 220;
    private int RiftGuardRadiusBlocks = 40;
    private int RiftSpawnAttempts = 12;
    private float RiftOpeningSeconds = 30.0f;
    private int RiftWaveCount = 5;
    private float RiftWaveSpacingSeconds = 35.0f;
    /**
     * Both wave lists hold five comma-separated entries by default, matching the default
     * RiftWaveCount of 5; their setters store whatever string they get without checking the entry
     * count against RiftWaveCount, so changing one of the three means changing the others to
     * match.
     */
    private String RiftWaveSpawnConfigIds = "Cultivation_VoidRift_Fodder,Cultivation_VoidRift_Fodder,Cultivation_VoidRift_Bruiser,Cultivation_VoidRift_Bruiser,Cultivation_VoidRift_Elite";
    private String RiftWaveScaleMultipliers = "1.0,1.0,1.15,1.15,1.3";
    private String RiftWardenRoleId = "Cultivation_Corrupted_Lord_RexCave";
    private float RiftWardenMaxHealth = 2200.0f;
    private float RiftWardenScaleMultiplier = 1.6f;
    private float RiftWardenHealthPerContributorPercent = 20.0f;
    private float RiftWardenHealthBonusMaxPercent = 120.0f;
    private float RiftTimeoutMinutes = 15.0f;
    private int RiftBeaconSpawnRetryTicks = 20;
    private float RiftQualifyingContribution = 25.0f;
    private float RiftKillContributionCredit = 15.0f;
    /**
     * Stored unparsed as comma-separated threshold:reward pairs; the lowest default threshold, 25,
     * equals the default RiftQualifyingContribution of 25.0, and thresholds rise from there to
     * 800.
     */
    private String RiftRewardContributionTiers = "25:15,120:45,350:110,800:240";
    private float RiftParticipationBonusPercent = 15.0f;
    private float RiftParticipationBonusMaxPercent = 90.0f;
    private float RiftRewardQiPerCurrency = 12.0f;
    /**
     * A probability on a 0 to 1 scale, unlike the percent fields beside it, which use 0 to 100:
     * setRiftRewardManualChance clamps into 0..1 while setRiftTimeoutPayoutPercent clamps into
     * 0..100, so the default 0.15 here means fifteen percent.
     */
    private float RiftRewardManualChance = 0.15f;
    private float RiftTimeoutPayoutPercent = 25.0f;
    private boolean RiftWorldEventEnabled = true;
    private String RiftWorldEventAssetId = "Cultivation_VoidRift";
    private boolean RiftEncounterBossBarEnabled = true;
    private int RiftEncounterRadiusBlocks = 64;
    private String RiftEncounterMusicId = "Track_Portal_Void_Event";
    private boolean RiftAnnounceServerWide = false;
    private boolean RiftTitleEnabled = true;
    /**
     * Help text written out under the Description-Rift key; ifConfigUpdate restores it whenever
     * the stored copy differs ignoring case, so edits made to this text in the file do not survive
     * that call, and wording changes belong here instead.
     */
    private String RiftDescDefault = "Rift-Enabled is the master switch for the whole Void Rift event; Rift-Lethal " +
        "(on by default, like Boss-Lethal) must be consulted by whatever deals wave/Warden damage to a player. " +
        "Rift-Tick-Interval-Seconds paces the encounter's own tick loop. Scheduling: Rift-Interval-Min/Max-Minutes " +
        "jitters how often a new rift may open, Rift-Cooldown-Minutes is the minimum gap enforced after one " +
        "resolves, Rift-Min-Online-Players/Rift-Max-Concurrent gate whether one may open at all, and " +
        "Rift-Defer-While-Other-Event-Active makes it wait its turn rather than colliding with another active " +
        "world event (see WorldBossConfig/TideConfig for the CelestialManager slot-contention pattern this " +
        "should follow). Spawn placement: Rift-Spawn-Min/Max-Radius-Blocks bound how far from a chosen anchor " +
        "the rift may appear, Rift-Guard-Radius-Blocks keeps it clear of anything sensitive nearby, and " +
        "Rift-Spawn-Attempts caps how many placement tries are made before giving up this cycle. Opening & " +
        "waves: Rift-Opening-Seconds is the grace period before the assault begins, " +
        "Rift-Wave-Count/Rift-Wave-Spacing-Seconds pace the wave assault, and " +
        "Rift-Wave-Spawn-Config-Ids/Rift-Wave-Scale-Multipliers are parallel comma-separated lists (one entry " +
        "per wave) picking each wave's spawn config and difficulty scale. The Warden: Rift-Warden-Role-Id is " +
        "the boss NPCRole spawned once every wave has resolved, Rift-Warden-Max-Health/" +
        "Rift-Warden-Scale-Multiplier set its base stats, and Rift-Warden-Health-Per-Contributor-Percent " +
        "(capped by Rift-Warden-Health-Bonus-Max-Percent) scales its health pool up with how many contributors " +
        "actually engaged. Rift-Timeout-Minutes forces the whole encounter to end if nobody finishes it, " +
        "retrying a stuck beacon spawn every Rift-Beacon-Spawn-Retry-Ticks. Rewards: " +
        "Rift-Qualifying-Contribution is the minimum contribution to earn anything at all, " +
        "Rift-Kill-Contribution-Credit is what a killing blow alone is worth, " +
        "Rift-Reward-Contribution-Tiers is a comma-separated threshold:reward list (same discipline as " +
        "Boss-Reward-Contribution-Tiers), Rift-Participation-Bonus-Percent (capped by " +
        "Rift-Participation-Bonus-Max-Percent) rewards simply showing up across every wave, " +
        "Rift-Reward-Qi-Per-Currency converts payout currency into Qi, Rift-Reward-Manual-Chance (0-1) is the " +
        "odds of a bonus technique manual drop, and Rift-Timeout-Payout-Percent is what a qualifying " +
        "contributor still gets if the rift times out unresolved. World event / encounter presentation: " +
        "Rift-World-Event-Enabled/Rift-World-Event-Asset-Id back the client-visible world-event marker, " +
        "Rift-Encounter-Boss-Bar-Enabled/Rift-Encounter-Radius-Blocks/Rift-Encounter-Music-Id control the " +
        "in-encounter boss bar and music, and Rift-Announce-Server-Wide/Rift-Title-Enabled control the opening " +
        "announcement.";
    private String RiftDesc = this.RiftDescDefault;

    /**
     * A new instance already matches every default that ifConfigUpdate checks, so calling it on
     * one returns false.
     */
    public RiftConfig() {
    }

    /**
     * Compares ConfigName, ConfigVersion and RiftDesc with their defaults, resets any that differ
     * and returns true if at least one was reset, so a caller can tell the in-memory copy no
     * longer matches what was loaded. No other setting is touched, so tuned values survive.
     * Example: a file holding ConfigVersion 0 with the default name and text yields version 1 and
     * true; a file already at the defaults yields false.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        // The name check ignores case, so a stored "void rift config" counts as matching and is
        // left as it is.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        // Only a lower version is raised; a stored version above the default, say 3, stays 3 and
        // does not by itself mark the config as updated.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        if (!this.RiftDesc.equalsIgnoreCase(this.RiftDescDefault)) {
            configUpdated = true;
            this.RiftDesc = this.RiftDescDefault;
        }
        return configUpdated;
    }

    /**
     * Clamps negatives to zero: -5 becomes 0 and 7 stays 7. Math.max returns NaN when either
     * argument is NaN, so a NaN float passes through unchanged.
     */
    private static float nonNegative(float value) {
        return Math.max(0.0f, value);
    }

    private static int nonNegative(int value) {
        return Math.max(0, value);
    }

    /**
     * Floors at zero, then caps at 100: 150 becomes 100, -20 becomes 0 and 25 stays 25.
     */
    private static float percent(float value) {
        return Math.min(100.0f, nonNegative(value));
    }

    /**
     * Same pattern for probabilities, clamped into 0..1: 1.5 becomes 1.0 and -0.2 becomes 0.0.
     */
    private static float unitInterval(float value) {
        return Math.min(1.0f, nonNegative(value));
    }

    public boolean isRiftEnabled() {
        return this.RiftEnabled;
    }

    public void setRiftEnabled(boolean value) {
        this.RiftEnabled = value;
    }

    public boolean isRiftLethal() {
        return this.RiftLethal;
    }

    public void setRiftLethal(boolean value) {
        this.RiftLethal = value;
    }

    public float getRiftTickIntervalSeconds() {
        return this.RiftTickIntervalSeconds;
    }

    /**
     * Only negatives are clamped, so an interval of zero seconds can still be stored.
     */
    public void setRiftTickIntervalSeconds(float value) {
        this.RiftTickIntervalSeconds = nonNegative(value);
    }

    public float getRiftIntervalMinMinutes() {
        return this.RiftIntervalMinMinutes;
    }

    /**
     * Clamped against the current maximum so the minimum never rises above it, which makes call
     * order matter when both bounds move. Starting from 60 and 120, moving to 150..200 by calling
     * this first stores min(150, 120) = 120; call setRiftIntervalMaxMinutes(200) first, then this
     * with 150, to get 150.
     */
    public void setRiftIntervalMinMinutes(float value) {
        this.RiftIntervalMinMinutes = Math.min(nonNegative(value), this.RiftIntervalMaxMinutes);
    }

    public float getRiftIntervalMaxMinutes() {
        return this.RiftIntervalMaxMinutes;
    }

    /**
     * Mirror of the minimum setter: the maximum is raised to at least the current minimum, so from
     * 60..120 a call with 30 stores 60. When lowering both bounds, set the minimum first.
     */
    public void setRiftIntervalMaxMinutes(float value) {
        this.RiftIntervalMaxMinutes = Math.max(nonNegative(value), this.RiftIntervalMinMinutes);
    }

    public float getRiftCooldownMinutes() {
        return this.RiftCooldownMinutes;
    }

    public void setRiftCooldownMinutes(float value) {
        this.RiftCooldownMinutes = nonNegative(value);
    }

    public int getRiftMinOnlinePlayers() {
        return this.RiftMinOnlinePlayers;
    }

    public void setRiftMinOnlinePlayers(int value) {
        this.RiftMinOnlinePlayers = nonNegative(value);
    }

    public int getRiftMaxConcurrent() {
        return this.RiftMaxConcurrent;
    }

    public void setRiftMaxConcurrent(int value) {
        this.RiftMaxConcurrent = nonNegative(value);
    }

    public boolean isRiftDeferWhileOtherEventActive() {
        return this.RiftDeferWhileOtherEventActive;
    }

    public void setRiftDeferWhileOtherEventActive(boolean value) {
        this.RiftDeferWhileOtherEventActive = value;
    }

    public int getRiftSpawnMinRadiusBlocks() {
        return this.RiftSpawnMinRadiusBlocks;
    }

    /**
     * Same ordering rule as the interval setters: from the defaults 90 and 220, a call with 300
     * stores min(300, 220) = 220 unless the maximum is raised first.
     */
    public void setRiftSpawnMinRadiusBlocks(int value) {
        this.RiftSpawnMinRadiusBlocks = Math.min(nonNegative(value), this.RiftSpawnMaxRadiusBlocks);
    }

    public int getRiftSpawnMaxRadiusBlocks() {
        return this.RiftSpawnMaxRadiusBlocks;
    }

    /**
     * Floored at the current minimum; from 90..220 a call with 50 stores 90, so lowering both
     * bounds needs the minimum set first.
     */
    public void setRiftSpawnMaxRadiusBlocks(int value) {
        this.RiftSpawnMaxRadiusBlocks = Math.max(nonNegative(value), this.RiftSpawnMinRadiusBlocks);
    }

    public int getRiftGuardRadiusBlocks() {
        return this.RiftGuardRadiusBlocks;
    }

    public void setRiftGuardRadiusBlocks(int value) {
        this.RiftGuardRadiusBlocks = nonNegative(value);
    }

    public int getRiftSpawnAttempts() {
        return this.RiftSpawnAttempts;
    }

    public void setRiftSpawnAttempts(int value) {
        this.RiftSpawnAttempts = nonNegative(value);
    }

    public float getRiftOpeningSeconds() {
        return this.RiftOpeningSeconds;
    }

    public void setRiftOpeningSeconds(float value) {
        this.RiftOpeningSeconds = nonNegative(value);
    }

    public int getRiftWaveCount() {
        return this.RiftWaveCount;
    }

    public void setRiftWaveCount(int value) {
        this.RiftWaveCount = nonNegative(value);
    }

    public float getRiftWaveSpacingSeconds() {
        return this.RiftWaveSpacingSeconds;
    }

    public void setRiftWaveSpacingSeconds(float value) {
        this.RiftWaveSpacingSeconds = nonNegative(value);
    }

    public String getRiftWaveSpawnConfigIds() {
        return this.RiftWaveSpawnConfigIds;
    }

    /**
     * String setters store the value unchanged, with no trimming or null check, and the
     * comma-separated entries are not parsed or validated here.
     */
    public void setRiftWaveSpawnConfigIds(String value) {
        this.RiftWaveSpawnConfigIds = value;
    }

    public String getRiftWaveScaleMultipliers() {
        return this.RiftWaveScaleMultipliers;
    }

    public void setRiftWaveScaleMultipliers(String value) {
        this.RiftWaveScaleMultipliers = value;
    }

    public String getRiftWardenRoleId() {
        return this.RiftWardenRoleId;
    }

    public void setRiftWardenRoleId(String value) {
        this.RiftWardenRoleId = value;
    }

    public float getRiftWardenMaxHealth() {
        return this.RiftWardenMaxHealth;
    }

    public void setRiftWardenMaxHealth(float value) {
        this.RiftWardenMaxHealth = nonNegative(value);
    }

    public float getRiftWardenScaleMultiplier() {
        return this.RiftWardenScaleMultiplier;
    }

    public void setRiftWardenScaleMultiplier(float value) {
        this.RiftWardenScaleMultiplier = nonNegative(value);
    }

    public float getRiftWardenHealthPerContributorPercent() {
        return this.RiftWardenHealthPerContributorPercent;
    }

    /**
     * Only floored at zero, with no upper cap; its companion RiftWardenHealthBonusMaxPercent is
     * likewise only floored at zero, so both may exceed 100, as that one's default of 120 does.
     */
    public void setRiftWardenHealthPerContributorPercent(float value) {
        this.RiftWardenHealthPerContributorPercent = nonNegative(value);
    }

    public float getRiftWardenHealthBonusMaxPercent() {
        return this.RiftWardenHealthBonusMaxPercent;
    }

    public void setRiftWardenHealthBonusMaxPercent(float value) {
        this.RiftWardenHealthBonusMaxPercent = nonNegative(value);
    }

    public float getRiftTimeoutMinutes() {
        return this.RiftTimeoutMinutes;
    }

    public void setRiftTimeoutMinutes(float value) {
        this.RiftTimeoutMinutes = nonNegative(value);
    }

    public int getRiftBeaconSpawnRetryTicks() {
        return this.RiftBeaconSpawnRetryTicks;
    }

    public void setRiftBeaconSpawnRetryTicks(int value) {
        this.RiftBeaconSpawnRetryTicks = nonNegative(value);
    }

    public float getRiftQualifyingContribution() {
        return this.RiftQualifyingContribution;
    }

    public void setRiftQualifyingContribution(float value) {
        this.RiftQualifyingContribution = nonNegative(value);
    }

    public float getRiftKillContributionCredit() {
        return this.RiftKillContributionCredit;
    }

    public void setRiftKillContributionCredit(float value) {
        this.RiftKillContributionCredit = nonNegative(value);
    }

    public String getRiftRewardContributionTiers() {
        return this.RiftRewardContributionTiers;
    }

    public void setRiftRewardContributionTiers(String value) {
        this.RiftRewardContributionTiers = value;
    }

    public float getRiftParticipationBonusPercent() {
        return this.RiftParticipationBonusPercent;
    }

    /**
     * Floored at zero but not capped at 100, unlike setRiftTimeoutPayoutPercent; the default
     * maximum of 90 is six times the default 15.
     */
    public void setRiftParticipationBonusPercent(float value) {
        this.RiftParticipationBonusPercent = nonNegative(value);
    }

    public float getRiftParticipationBonusMaxPercent() {
        return this.RiftParticipationBonusMaxPercent;
    }

    public void setRiftParticipationBonusMaxPercent(float value) {
        this.RiftParticipationBonusMaxPercent = nonNegative(value);
    }

    public float getRiftRewardQiPerCurrency() {
        return this.RiftRewardQiPerCurrency;
    }

    public void setRiftRewardQiPerCurrency(float value) {
        this.RiftRewardQiPerCurrency = nonNegative(value);
    }

    public float getRiftRewardManualChance() {
        return this.RiftRewardManualChance;
    }

    /**
     * Clamped with unitInterval, so 0.15 stays 0.15 while 2 is stored as 1.0.
     */
    public void setRiftRewardManualChance(float value) {
        this.RiftRewardManualChance = unitInterval(value);
    }

    public float getRiftTimeoutPayoutPercent() {
        return this.RiftTimeoutPayoutPercent;
    }

    /**
     * Clamped with percent into 0..100, so 130 is stored as 100 and -10 as 0.
     */
    public void setRiftTimeoutPayoutPercent(float value) {
        this.RiftTimeoutPayoutPercent = percent(value);
    }

    public boolean isRiftWorldEventEnabled() {
        return this.RiftWorldEventEnabled;
    }

    public void setRiftWorldEventEnabled(boolean value) {
        this.RiftWorldEventEnabled = value;
    }

    public String getRiftWorldEventAssetId() {
        return this.RiftWorldEventAssetId;
    }

    public void setRiftWorldEventAssetId(String value) {
        this.RiftWorldEventAssetId = value;
    }

    public boolean isRiftEncounterBossBarEnabled() {
        return this.RiftEncounterBossBarEnabled;
    }

    public void setRiftEncounterBossBarEnabled(boolean value) {
        this.RiftEncounterBossBarEnabled = value;
    }

    public int getRiftEncounterRadiusBlocks() {
        return this.RiftEncounterRadiusBlocks;
    }

    /**
     * Only floored at zero; no relation to the spawn, guard or other radii is enforced.
     */
    public void setRiftEncounterRadiusBlocks(int value) {
        this.RiftEncounterRadiusBlocks = nonNegative(value);
    }

    public String getRiftEncounterMusicId() {
        return this.RiftEncounterMusicId;
    }

    public void setRiftEncounterMusicId(String value) {
        this.RiftEncounterMusicId = value;
    }

    public boolean isRiftAnnounceServerWide() {
        return this.RiftAnnounceServerWide;
    }

    public void setRiftAnnounceServerWide(boolean value) {
        this.RiftAnnounceServerWide = value;
    }

    public boolean isRiftTitleEnabled() {
        return this.RiftTitleEnabled;
    }

    /**
     * Boolean setters need no clamping, so this one and the others like it store the value exactly
     * as given.
     */
    public void setRiftTitleEnabled(boolean value) {
        this.RiftTitleEnabled = value;
    }
}
