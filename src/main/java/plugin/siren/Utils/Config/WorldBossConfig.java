/*
 * Holds the tunable values for the Calamity Beast and the four event bosses as private fields with
 * defaults, and exposes them through CODEC and plain getter/setter pairs. CODEC ties each field to
 * a hyphenated key, so decoding fills an instance built by the no-argument constructor and
 * encoding writes out the current field values. After loading, ifConfigUpdate restores the name,
 * raises an older version and overwrites the six Description-* texts, then reports whether it
 * changed anything. The setters store values exactly as given, with no range, ordering or null
 * check anywhere in the class.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Operator-tunable config for the Calamity Beast world boss and for the
 * optional Event World Bosses.
 *
 * Calamity Beast: its own schedule, omen phase, spawn band around a chosen
 * player, relocation limits, health, timeout and contribution-tiered rewards.
 *
 * Event World Bosses: four celestial events (spirit_tide, meteor_shower,
 * blood_moon, starfall_convergence) may each roll for a themed boss of
 * their own. Each one is individually toggleable, has its own chance,
 * role id and reward multiplier, and is separate from Calamity's own
 * Boss-Enabled/schedule.
 *
 * ifConfigUpdate() resets the config name, the version (when older) and the
 * Description-* fields to their defaults; all other values are left as set.
 */
public class WorldBossConfig {

   /**
    * Each append pairs a key with a setter lambda used when decoding and a getter lambda used when
    * encoding. Adding a setting therefore takes a field, an append here and, if operators should
    * read about it, text in the matching description default. A stored value reaches its field
    * only through the exact key string written here. The " " key is an exception: its encoder
    * returns a literal single space, not the Space field, so whatever is decoded into Space is
    * never written back.
    */
   public static final BuilderCodec<WorldBossConfig> CODEC = BuilderCodec.<WorldBossConfig>builder(WorldBossConfig.class, WorldBossConfig::new)
      .append(new KeyedCodec<>("ConfigName", Codec.STRING),
         (config, value) -> config.ConfigName = value,
         config -> config.ConfigName).add()
      .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
         (config, value) -> config.ConfigVersion = value,
         config -> config.ConfigVersion).add()
      .append(new KeyedCodec<>(" ", Codec.STRING),
         (config, value) -> config.Space = value, config -> " ").add()

      //* General/Settings
      .append(new KeyedCodec<>("Boss-Enabled", Codec.BOOLEAN),
         (config, value) -> config.BossEnabled = value,
         config -> config.BossEnabled).add()
      .append(new KeyedCodec<>("Boss-Lethal", Codec.BOOLEAN),
         (config, value) -> config.BossLethal = value,
         config -> config.BossLethal).add()
      .append(new KeyedCodec<>("Description-General", Codec.STRING),
         (config, value) -> config.GeneralDesc = value,
         config -> config.GeneralDesc).add()

      //* Scheduling/Visual
      .append(new KeyedCodec<>("Boss-Interval-Min-Minutes", Codec.FLOAT),
         (config, value) -> config.IntervalMinMinutes = value,
         config -> config.IntervalMinMinutes).add()
      .append(new KeyedCodec<>("Boss-Interval-Max-Minutes", Codec.FLOAT),
         (config, value) -> config.IntervalMaxMinutes = value,
         config -> config.IntervalMaxMinutes).add()
      .append(new KeyedCodec<>("Boss-Omen-Duration-Minutes", Codec.FLOAT),
         (config, value) -> config.OmenDurationMinutes = value,
         config -> config.OmenDurationMinutes).add()
      .append(new KeyedCodec<>("Boss-Omen-Weather", Codec.STRING),
         (config, value) -> config.OmenWeather = value,
         config -> config.OmenWeather).add()
      .append(new KeyedCodec<>("Description-Scheduling", Codec.STRING),
         (config, value) -> config.SchedulingDesc = value,
         config -> config.SchedulingDesc).add()

      //* Spawn/Targeting
      .append(new KeyedCodec<>("Boss-Spawn-Min-Radius-Blocks", Codec.INTEGER),
         (config, value) -> config.SpawnMinRadiusBlocks = value,
         config -> config.SpawnMinRadiusBlocks).add()
      .append(new KeyedCodec<>("Boss-Spawn-Max-Radius-Blocks", Codec.INTEGER),
         (config, value) -> config.SpawnMaxRadiusBlocks = value,
         config -> config.SpawnMaxRadiusBlocks).add()
      .append(new KeyedCodec<>("Boss-Max-Relocations", Codec.INTEGER),
         (config, value) -> config.MaxRelocations = value,
         config -> config.MaxRelocations).add()
      .append(new KeyedCodec<>("Boss-Relocation-Check-Seconds", Codec.FLOAT),
         (config, value) -> config.RelocationCheckSeconds = value,
         config -> config.RelocationCheckSeconds).add()
      .append(new KeyedCodec<>("Description-Spawn", Codec.STRING),
         (config, value) -> config.SpawnDesc = value,
         config -> config.SpawnDesc).add()

      //* Boss/Stats
      .append(new KeyedCodec<>("Boss-Role-Ids", Codec.STRING),
         (config, value) -> config.RoleIds = value,
         config -> config.RoleIds).add()
      .append(new KeyedCodec<>("Boss-Max-Health", Codec.FLOAT),
         (config, value) -> config.MaxHealth = value,
         config -> config.MaxHealth).add()
      .append(new KeyedCodec<>("Boss-Timeout-Minutes", Codec.FLOAT),
         (config, value) -> config.TimeoutMinutes = value,
         config -> config.TimeoutMinutes).add()
      .append(new KeyedCodec<>("Description-Boss", Codec.STRING),
         (config, value) -> config.BossDesc = value,
         config -> config.BossDesc).add()

      //* Rewards
      .append(new KeyedCodec<>("Boss-Reward-Contribution-Tiers", Codec.STRING),
         (config, value) -> config.RewardContributionTiers = value,
         config -> config.RewardContributionTiers).add()
      .append(new KeyedCodec<>("Description-Rewards", Codec.STRING),
         (config, value) -> config.RewardsDesc = value,
         config -> config.RewardsDesc).add()

      //* Event World Boss Settings
      .append(new KeyedCodec<>("Event-Boss-Enabled", Codec.BOOLEAN),
         (config, value) -> config.EventBossEnabled = value,
         config -> config.EventBossEnabled).add()
      .append(new KeyedCodec<>("Event-Boss-Max-Health", Codec.FLOAT),
         (config, value) -> config.EventBossMaxHealth = value,
         config -> config.EventBossMaxHealth).add()
      .append(new KeyedCodec<>("Event-Boss-Min-Contribution-Realm", Codec.INTEGER),
         (config, value) -> config.EventBossMinContributionRealm = value,
         config -> config.EventBossMinContributionRealm).add()
      .append(new KeyedCodec<>("Event-Boss-SpiritTide-Enabled", Codec.BOOLEAN),
         (config, value) -> config.EventBossSpiritTideEnabled = value,
         config -> config.EventBossSpiritTideEnabled).add()
      .append(new KeyedCodec<>("Event-Boss-SpiritTide-Chance-Percent", Codec.FLOAT),
         (config, value) -> config.EventBossSpiritTideChancePercent = value,
         config -> config.EventBossSpiritTideChancePercent).add()
      .append(new KeyedCodec<>("Event-Boss-SpiritTide-Role-Id", Codec.STRING),
         (config, value) -> config.EventBossSpiritTideRoleId = value,
         config -> config.EventBossSpiritTideRoleId).add()
      .append(new KeyedCodec<>("Event-Boss-SpiritTide-Reward-Multiplier", Codec.FLOAT),
         (config, value) -> config.EventBossSpiritTideRewardMultiplier = value,
         config -> config.EventBossSpiritTideRewardMultiplier).add()
      .append(new KeyedCodec<>("Event-Boss-MeteorShower-Enabled", Codec.BOOLEAN),
         (config, value) -> config.EventBossMeteorShowerEnabled = value,
         config -> config.EventBossMeteorShowerEnabled).add()
      .append(new KeyedCodec<>("Event-Boss-MeteorShower-Chance-Percent", Codec.FLOAT),
         (config, value) -> config.EventBossMeteorShowerChancePercent = value,
         config -> config.EventBossMeteorShowerChancePercent).add()
      .append(new KeyedCodec<>("Event-Boss-MeteorShower-Role-Id", Codec.STRING),
         (config, value) -> config.EventBossMeteorShowerRoleId = value,
         config -> config.EventBossMeteorShowerRoleId).add()
      .append(new KeyedCodec<>("Event-Boss-MeteorShower-Reward-Multiplier", Codec.FLOAT),
         (config, value) -> config.EventBossMeteorShowerRewardMultiplier = value,
         config -> config.EventBossMeteorShowerRewardMultiplier).add()
      .append(new KeyedCodec<>("Event-Boss-BloodMoon-Enabled", Codec.BOOLEAN),
         (config, value) -> config.EventBossBloodMoonEnabled = value,
         config -> config.EventBossBloodMoonEnabled).add()
      .append(new KeyedCodec<>("Event-Boss-BloodMoon-Chance-Percent", Codec.FLOAT),
         (config, value) -> config.EventBossBloodMoonChancePercent = value,
         config -> config.EventBossBloodMoonChancePercent).add()
      .append(new KeyedCodec<>("Event-Boss-BloodMoon-Role-Id", Codec.STRING),
         (config, value) -> config.EventBossBloodMoonRoleId = value,
         config -> config.EventBossBloodMoonRoleId).add()
      .append(new KeyedCodec<>("Event-Boss-BloodMoon-Reward-Multiplier", Codec.FLOAT),
         (config, value) -> config.EventBossBloodMoonRewardMultiplier = value,
         config -> config.EventBossBloodMoonRewardMultiplier).add()
      .append(new KeyedCodec<>("Event-Boss-StarfallConvergence-Enabled", Codec.BOOLEAN),
         (config, value) -> config.EventBossStarfallConvergenceEnabled = value,
         config -> config.EventBossStarfallConvergenceEnabled).add()
      .append(new KeyedCodec<>("Event-Boss-StarfallConvergence-Chance-Percent", Codec.FLOAT),
         (config, value) -> config.EventBossStarfallConvergenceChancePercent = value,
         config -> config.EventBossStarfallConvergenceChancePercent).add()
      .append(new KeyedCodec<>("Event-Boss-StarfallConvergence-Role-Id", Codec.STRING),
         (config, value) -> config.EventBossStarfallConvergenceRoleId = value,
         config -> config.EventBossStarfallConvergenceRoleId).add()
      .append(new KeyedCodec<>("Event-Boss-StarfallConvergence-Reward-Multiplier", Codec.FLOAT),
         (config, value) -> config.EventBossStarfallConvergenceRewardMultiplier = value,
         config -> config.EventBossStarfallConvergenceRewardMultiplier).add()
      .append(new KeyedCodec<>("Description-Event-Boss", Codec.STRING),
         (config, value) -> config.EventBossDesc = value,
         config -> config.EventBossDesc).add()

      .build();

   // -- Self Info
   private String ConfigNameDefault = "World Boss Config";
   /**
    * ConfigName is initialised from ConfigNameDefault. Java rejects an instance initialiser that
    * names a field declared further down, so the default must stay above this line.
    */
   private String ConfigName = ConfigNameDefault;

   /**
    * This is the version the current code expects. ifConfigUpdate only ever raises a stored
    * version to it: a stored 1 becomes 2 and is reported as a change, while a stored 3 is left at
    * 3.
    */
   private final int ConfigVersionDefault = 2;
   private int ConfigVersion = ConfigVersionDefault;

   private String Space = " ";// empty space for formatting
   
   // -- General/Settings
   private boolean BossEnabled = true;
   /**
    * Nothing in this class acts on BossLethal; it only passes through the codec and its accessor
    * pair.
    */
   private boolean BossLethal = true;
   /**
    * The *Default strings are the reference copies that ifConfigUpdate compares against. Editing
    * one changes the text every loaded config is rewritten to on its next call.
    */
   private String GeneralDescDefault = "Boss-Enabled is the master switch for the whole Calamity Beast event. "
      + "Boss-Lethal, ON by default (unlike Beast Tide's Tide-Lethal), "
      + "must be consulted by whatever deals the beast's damage to a player - a Calamity Beast is an opt-in "
      + "wandering event, not a siege that can catch an unprepared bystander.";
   /**
    * GeneralDesc is decoded like any other key, so an operator's edit is read in. ifConfigUpdate
    * then replaces it unless it matches the default when case is ignored.
    */
   private String GeneralDesc = GeneralDescDefault;

   // -- Scheduling/Visual
   private float IntervalMinMinutes = 240.0f; // jittered wait between Calamity Beast spawns, separate from CelestialManager event rolls
   /**
    * With the defaults the wait band runs from 240 to 480 minutes, four to eight hours. The two
    * floats are independent, so nothing here stops a maximum below the minimum.
    */
   private float IntervalMaxMinutes = 480.0f;
   private float OmenDurationMinutes = 5.0f; // warning-phase length before the beast actually appears
   // Weather id shown during the omen phase (blank = no swap, keeps whatever sky is already showing).
   private String OmenWeather = "";
   /**
    * Like the other description defaults, this text is only data written to the config. Changing
    * the scheduling values above does not update it.
    */
   private String SchedulingDescDefault = "Boss-Interval-Min/Max-Minutes jitters how often the Calamity Beast's OWN scheduler "
      + "(not CelestialManager.pickWeighted - see this file's class javadoc) may spawn a new one. "
      + "Boss-Omen-Duration-Minutes is the warning-phase length before the beast actually appears, and Boss-Omen-Weather is the sky shown during it "
      + "(blank falls back to whatever sky is already showing).";
   private String SchedulingDesc = SchedulingDescDefault;

   // -- Spawn/Targeting
   private int SpawnMinRadiusBlocks = 110; // spawn distance band around the chosen player
   /**
    * The default band is 90 blocks wide, from 110 to 200. As with the intervals, min and max are
    * stored separately and their order is not enforced.
    */
   private int SpawnMaxRadiusBlocks = 200;
   private int MaxRelocations = 2; // relocate up to this many times before despawning instead
   private float RelocationCheckSeconds = 120.0f; // how often the beast checks whether it has been engaged
   private String SpawnDescDefault = "The Calamity Beast spawns between Boss-Spawn-Min-Radius-Blocks and Boss-Spawn-Max-Radius-Blocks of a chosen player, with no fixed "
      + "target location (unlike a Beast Tide's sect hall/Cave Abode anchor). Every Boss-Relocation-Check-Seconds it checks for engagement; "
      + "if still unengaged it relocates, up to Boss-Max-Relocations times, then despawns instead.";
   /**
    * SpawnDesc follows the same read-then-reset cycle as GeneralDesc in ifConfigUpdate.
    */
   private String SpawnDesc = SpawnDescDefault;

   // -- Boss/Stats - PLACEHOLDER role ids, must match the shipped NPCRole asset names.
   private String RoleIds = "Cultivation_WorldBoss_Serpent,Cultivation_WorldBoss_Tiger,Cultivation_WorldBoss_Phoenix";
   /**
    * The Calamity health pool defaults to 3000, against 2500 for every event boss. RoleIds above
    * is held as one comma-joined string of three names, and this class never splits or trims it.
    */
   private float MaxHealth = 3000.0f;
   private float TimeoutMinutes = 30.0f; // beast's own total time-to-live before a forced despawn, independent of Max-Relocations
   /**
    * The default description names both Boss-Max-Relocations and Boss-Timeout-Minutes. It needs
    * editing by hand if either key string in CODEC is renamed.
    */
   private String BossDescDefault = "Boss-Role-Ids (comma-separated) lists the NPCRole ids one of which is picked at spawn - these are PLACEHOLDER "
      + "names the asset slice must match exactly, or this default must be updated to match whatever it ships. Boss-Max-Health is the beast's "
      + "health pool. Boss-Timeout-Minutes is its total time-to-live before a forced despawn, independent of Boss-Max-Relocations.";
   /**
    * BossDesc is reset to BossDescDefault by ifConfigUpdate whenever the two differ other than in
    * letter case.
    */
   private String BossDesc = BossDescDefault;

   // -- Rewards - contribution-tiered payout, format: "threshold:reward" pairs, comma-separated, ascending thresholds.
   private String RewardContributionTiers = "10:20,50:75,150:200";
   /**
    * RewardContributionTiers above is stored as raw text and never parsed here. Its default holds
    * three pairs whose thresholds, 10, 50 and 150, ascend as the format comment requires.
    */
   private String RewardsDescDefault = "Boss-Reward-Contribution-Tiers is a comma-separated list of threshold:reward pairs, ascending by threshold, "
      + "used to pay out damage-contribution-based rewards once the beast falls - see WorldBossData for the persisted per-player pending-reward "
      + "ledger a later slice pays out on next login.";
   /**
    * RewardsDesc is kept in step with RewardsDescDefault by ifConfigUpdate.
    */
   private String RewardsDesc = RewardsDescDefault;

   // -- Event World Boss Settings - optional themed World Boss spawned by an ordinary celestial event
   // -- Pool is only spirit_tide, meteor_shower, blood_moon and starfall_convergence, never beast_omen or heavenly_schism
   private boolean EventBossEnabled = true;
   private float EventBossMaxHealth = 2500.0f; // shared by every event boss - lower than Boss-Max-Health since an event boss only lives as long as its own event's window, not Boss-Timeout-Minutes
   private int EventBossMinContributionRealm = 3; // players below this realm still deal damage, but are withheld from reward-ledger credit - never applied to Calamity
   // SPIRIT_TIDE -> Leviathan
   private boolean EventBossSpiritTideEnabled = true;
   private float EventBossSpiritTideChancePercent = 35.0f; // rolled once when the event begins
   private String EventBossSpiritTideRoleId = "Cultivation_WorldBoss_TideLeviathan"; // PLACEHOLDER - same caveat as Boss-Role-Ids above
   private float EventBossSpiritTideRewardMultiplier = 1.0f; // scales ONLY this boss's own contribution-tier rewards - Calamity's own encounters always pay 1.0x, unaffected by any of these
   // METEOR_SHOWER -> Meteor Golem
   private boolean EventBossMeteorShowerEnabled = true;
   /**
    * Meteor shower shares the 35 percent default with spirit tide and starfall convergence. Only
    * blood moon differs, at 50.
    */
   private float EventBossMeteorShowerChancePercent = 35.0f;
   private String EventBossMeteorShowerRoleId = "Cultivation_WorldBoss_MeteorGolem"; // PLACEHOLDER - same caveat as Boss-Role-Ids above
   /**
    * A multiplier of 1.0 leaves this boss's payouts equal to the unscaled tiers.
    */
   private float EventBossMeteorShowerRewardMultiplier = 1.0f;
   // BLOOD_MOON -> Bloodmoon Wolf
   private boolean EventBossBloodMoonEnabled = true;
   /**
    * By default blood moon has both the highest roll chance, 50, and the only multiplier other
    * than 1.0, 1.25.
    */
   private float EventBossBloodMoonChancePercent = 50.0f;
   private String EventBossBloodMoonRoleId = "Cultivation_WorldBoss_BloodmoonWolf"; // PLACEHOLDER - same caveat as Boss-Role-Ids above
   private float EventBossBloodMoonRewardMultiplier = 1.25f; // scales ONLY this boss's own contribution-tier rewards - Calamity's own encounters always pay 1.0x, unaffected by any of these
   // STARFALL_CONVERGENCE -> Starfall Snapdragon
   private boolean EventBossStarfallConvergenceEnabled = true;
   /**
    * Every per-event chance is a plain float, stored without clamping to 0 through 100.
    */
   private float EventBossStarfallConvergenceChancePercent = 35.0f;
   private String EventBossStarfallConvergenceRoleId = "Cultivation_WorldBoss_StarfallSnapdragon"; // PLACEHOLDER - same caveat as Boss-Role-Ids above
   /**
    * Starfall convergence keeps the neutral 1.0 multiplier, like spirit tide and meteor shower.
    */
   private float EventBossStarfallConvergenceRewardMultiplier = 1.0f;
   /**
    * The event-boss text covers every Event-Boss-* key in one string. A new event added to CODEC
    * needs a matching sentence here for operators to see it documented.
    */
   private String EventBossDescDefault = "Event-Boss-Enabled is the master switch for every Event World Boss below - a themed boss that may appear once "
      + "its own public celestial event begins (spirit_tide, meteor_shower, blood_moon, starfall_convergence only; never beast_omen or heavenly_schism). "
      + "Event-Boss-Max-Health is shared by all four (deliberately lower than Boss-Max-Health - an event boss lives only as long as its own event's "
      + "window, not the longer Boss-Timeout-Minutes). Event-Boss-Min-Contribution-Realm withholds reward-ledger credit (not damage) from a "
      + "contributor below that realm, with a one-time notice - never applied to Calamity. "
      + "Per event: -Enabled toggles that event's own boss independently, -Chance-Percent is the roll made once when that event begins (skipped silently if a "
      + "Calamity Beast already occupies the single boss slot), -Role-Id is the NPCRole spawned, and -Reward-Multiplier scales that boss's own contribution-tier "
      + "payouts (Calamity's own encounters always carry a fixed 1.0, unaffected by any of this).";
   /**
    * EventBossDesc is the last of the six description fields that ifConfigUpdate checks.
    */
   private String EventBossDesc = EventBossDescDefault;


   // Resets the config name, an older version and the description fields to their defaults; returns true if anything changed
   public boolean ifConfigUpdate(){
      // configUpdated collects the result across all checks instead of returning early, so one
      // call resets every stale field.
      boolean configUpdated = false;

      // Comparisons ignore case, so a name or description that differs only in letter case counts
      // as current and is neither replaced nor reported. equalsIgnoreCase is called on the stored
      // field, so each checked field must be non-null when this runs.
      if(!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
         configUpdated = true;
         ConfigName = ConfigNameDefault;
      }
      // Only a lower stored version is raised. A higher one, for example from a newer build, is
      // left as it is and does not set configUpdated.
      if(ConfigVersionDefault > ConfigVersion) {
         configUpdated = true;
         ConfigVersion = ConfigVersionDefault;
      }
      // Description checks run one after another for General, Scheduling, Spawn, Boss, Rewards and
      // Event-Boss. Their order has no effect on the result.
      if(!GeneralDesc.equalsIgnoreCase(GeneralDescDefault)) {
         configUpdated = true;
         GeneralDesc = GeneralDescDefault;
      }
      if(!SchedulingDesc.equalsIgnoreCase(SchedulingDescDefault)) {
         configUpdated = true;
         SchedulingDesc = SchedulingDescDefault;
      }
      if(!SpawnDesc.equalsIgnoreCase(SpawnDescDefault)) {
         configUpdated = true;
         SpawnDesc = SpawnDescDefault;
      }
      if(!BossDesc.equalsIgnoreCase(BossDescDefault)) {
         configUpdated = true;
         BossDesc = BossDescDefault;
      }
      if(!RewardsDesc.equalsIgnoreCase(RewardsDescDefault)) {
         configUpdated = true;
         RewardsDesc = RewardsDescDefault;
      }
      // This is the last check. Any new Description-* field must get its own block like this one,
      // or an edited copy of it would stay in the config.
      if(!EventBossDesc.equalsIgnoreCase(EventBossDescDefault)) {
         configUpdated = true;
         EventBossDesc = EventBossDescDefault;
      }

      // Returns true when at least one of the eight checks (name, version and six descriptions)
      // replaced a value, and false when the instance was left untouched.
      return configUpdated;
   }

   /**
    * The accessors read and write the fields directly. A setter changes only this in-memory
    * instance, and CODEC's getter lambdas pick up the new value on the next encode.
    */
   public boolean isBossEnabled() {
      return BossEnabled;
   }
   /**
    * Turning BossEnabled off touches only the Calamity fields here. The Event-Boss-* toggles are
    * separate fields and keep their own values.
    */
   public void setBossEnabled(boolean value) {
      BossEnabled = value;
   }
   public boolean isBossLethal() {
      return BossLethal;
   }
   public void setBossLethal(boolean value) {
      BossLethal = value;
   }
   public float getIntervalMinMinutes() {
      return IntervalMinMinutes;
   }
   /**
    * setIntervalMinMinutes accepts any float, including zero or negative values and values above
    * the current maximum.
    */
   public void setIntervalMinMinutes(float value) {
      IntervalMinMinutes = value;
   }
   public float getIntervalMaxMinutes() {
      return IntervalMaxMinutes;
   }
   public void setIntervalMaxMinutes(float value) {
      IntervalMaxMinutes = value;
   }
   public float getOmenDurationMinutes() {
      return OmenDurationMinutes;
   }
   /**
    * OmenDurationMinutes is stored in minutes, like the interval fields, while
    * RelocationCheckSeconds is in seconds.
    */
   public void setOmenDurationMinutes(float value) {
      OmenDurationMinutes = value;
   }
   public String getOmenWeather() {
      return OmenWeather;
   }
   /**
    * An empty string is the default meaning no weather swap. This setter also stores null
    * unchecked.
    */
   public void setOmenWeather(String value) {
      OmenWeather = value;
   }
   public int getSpawnMinRadiusBlocks() {
      return SpawnMinRadiusBlocks;
   }
   /**
    * The spawn radii are ints in blocks. Setting the minimum above the maximum is not caught here.
    */
   public void setSpawnMinRadiusBlocks(int value) {
      SpawnMinRadiusBlocks = value;
   }
   public int getSpawnMaxRadiusBlocks() {
      return SpawnMaxRadiusBlocks;
   }
   public void setSpawnMaxRadiusBlocks(int value) {
      SpawnMaxRadiusBlocks = value;
   }
   public int getMaxRelocations() {
      return MaxRelocations;
   }
   /**
    * A value of zero or below is stored as given. MaxRelocations and TimeoutMinutes are separate
    * fields with no link between them in this class.
    */
   public void setMaxRelocations(int value) {
      MaxRelocations = value;
   }
   public float getRelocationCheckSeconds() {
      return RelocationCheckSeconds;
   }
   public void setRelocationCheckSeconds(float value) {
      RelocationCheckSeconds = value;
   }
   public String getRoleIds() {
      return RoleIds;
   }
   /**
    * The role list is kept as one string, so callers pass all ids comma-separated in a single
    * value.
    */
   public void setRoleIds(String value) {
      RoleIds = value;
   }
   public float getMaxHealth() {
      return MaxHealth;
   }
   public void setMaxHealth(float value) {
      MaxHealth = value;
   }
   public float getTimeoutMinutes() {
      return TimeoutMinutes;
   }
   public void setTimeoutMinutes(float value) {
      TimeoutMinutes = value;
   }
   public String getRewardContributionTiers() {
      return RewardContributionTiers;
   }
   /**
    * The tier string is saved without any check of its threshold:reward format or threshold order.
    */
   public void setRewardContributionTiers(String value) {
      RewardContributionTiers = value;
   }

   /**
    * EventBossEnabled is a field of its own. Reading it does not consult the four per-event
    * toggles below, nor they it.
    */
   public boolean isEventBossEnabled() {
      return EventBossEnabled;
   }
   public void setEventBossEnabled(boolean value) {
      EventBossEnabled = value;
   }
   /**
    * The event health value is shared by all four event bosses, so changing it affects every one
    * of them at once.
    */
   public float getEventBossMaxHealth() {
      return EventBossMaxHealth;
   }
   public void setEventBossMaxHealth(float value) {
      EventBossMaxHealth = value;
   }
   public int getEventBossMinContributionRealm() {
      return EventBossMinContributionRealm;
   }
   /**
    * The realm threshold is a plain int with a default of 3, and no range is enforced here.
    */
   public void setEventBossMinContributionRealm(int value) {
      EventBossMinContributionRealm = value;
   }
   public boolean isEventBossSpiritTideEnabled() {
      return EventBossSpiritTideEnabled;
   }
   public void setEventBossSpiritTideEnabled(boolean value) {
      EventBossSpiritTideEnabled = value;
   }
   public float getEventBossSpiritTideChancePercent() {
      return EventBossSpiritTideChancePercent;
   }
   /**
    * The chance is stored as a percentage figure, 35 by default, not as a 0 to 1 fraction.
    */
   public void setEventBossSpiritTideChancePercent(float value) {
      EventBossSpiritTideChancePercent = value;
   }
   public String getEventBossSpiritTideRoleId() {
      return EventBossSpiritTideRoleId;
   }
   public void setEventBossSpiritTideRoleId(String value) {
      EventBossSpiritTideRoleId = value;
   }
   public float getEventBossSpiritTideRewardMultiplier() {
      return EventBossSpiritTideRewardMultiplier;
   }
   /**
    * The reward multiplier is an unclamped float, so zero or negative values are stored as given.
    */
   public void setEventBossSpiritTideRewardMultiplier(float value) {
      EventBossSpiritTideRewardMultiplier = value;
   }
   public boolean isEventBossMeteorShowerEnabled() {
      return EventBossMeteorShowerEnabled;
   }
   public void setEventBossMeteorShowerEnabled(boolean value) {
      EventBossMeteorShowerEnabled = value;
   }
   public float getEventBossMeteorShowerChancePercent() {
      return EventBossMeteorShowerChancePercent;
   }
   /**
    * The meteor shower accessors mirror the spirit tide set field for field.
    */
   public void setEventBossMeteorShowerChancePercent(float value) {
      EventBossMeteorShowerChancePercent = value;
   }
   public String getEventBossMeteorShowerRoleId() {
      return EventBossMeteorShowerRoleId;
   }
   public void setEventBossMeteorShowerRoleId(String value) {
      EventBossMeteorShowerRoleId = value;
   }
   public float getEventBossMeteorShowerRewardMultiplier() {
      return EventBossMeteorShowerRewardMultiplier;
   }
   /**
    * Like every multiplier setter, this one stores the float unchanged.
    */
   public void setEventBossMeteorShowerRewardMultiplier(float value) {
      EventBossMeteorShowerRewardMultiplier = value;
   }
   public boolean isEventBossBloodMoonEnabled() {
      return EventBossBloodMoonEnabled;
   }
   public void setEventBossBloodMoonEnabled(boolean value) {
      EventBossBloodMoonEnabled = value;
   }
   public float getEventBossBloodMoonChancePercent() {
      return EventBossBloodMoonChancePercent;
   }
   /**
    * The blood moon chance defaults to 50. This setter replaces it with any float given.
    */
   public void setEventBossBloodMoonChancePercent(float value) {
      EventBossBloodMoonChancePercent = value;
   }
   public String getEventBossBloodMoonRoleId() {
      return EventBossBloodMoonRoleId;
   }
   public void setEventBossBloodMoonRoleId(String value) {
      EventBossBloodMoonRoleId = value;
   }
   public float getEventBossBloodMoonRewardMultiplier() {
      return EventBossBloodMoonRewardMultiplier;
   }
   /**
    * Overwriting the 1.25 default with 1.0 removes blood moon's bonus.
    */
   public void setEventBossBloodMoonRewardMultiplier(float value) {
      EventBossBloodMoonRewardMultiplier = value;
   }
   public boolean isEventBossStarfallConvergenceEnabled() {
      return EventBossStarfallConvergenceEnabled;
   }
   public void setEventBossStarfallConvergenceEnabled(boolean value) {
      EventBossStarfallConvergenceEnabled = value;
   }
   public float getEventBossStarfallConvergenceChancePercent() {
      return EventBossStarfallConvergenceChancePercent;
   }
   /**
    * Starfall convergence has the same four per-event settings as the other events.
    */
   public void setEventBossStarfallConvergenceChancePercent(float value) {
      EventBossStarfallConvergenceChancePercent = value;
   }
   public String getEventBossStarfallConvergenceRoleId() {
      return EventBossStarfallConvergenceRoleId;
   }
   public void setEventBossStarfallConvergenceRoleId(String value) {
      EventBossStarfallConvergenceRoleId = value;
   }
   public float getEventBossStarfallConvergenceRewardMultiplier() {
      return EventBossStarfallConvergenceRewardMultiplier;
   }
   /**
    * The last setter, like every other, writes the field without validation. A bad value is kept
    * until it is changed or the config is decoded again.
    */
   public void setEventBossStarfallConvergenceRewardMultiplier(float value) {
      EventBossStarfallConvergenceRewardMultiplier = value;
   }
}
