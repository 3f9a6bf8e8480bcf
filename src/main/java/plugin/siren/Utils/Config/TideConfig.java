/*
 * Holds the operator settings for Beast Tides as plain fields with built-in defaults, and CODEC
 * ties each field to a fixed config key for both reading and writing. After a file is decoded into
 * an instance, ifConfigUpdate can put the config name, an older version and the five description
 * texts back to the defaults declared here, and it reports whether anything changed. The getters
 * and setters give other code the tunable values. The three role ids and the tick interval have
 * getters only, so within this class only the codec assigns them.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Operator-tunable config for Beast Tides: sieges of wild beasts that fall on a sect hall or a
 * Cave Abode.
 *
 * A tide is announced to its target, then a tide beacon rises near the anchor and releases waves of
 * beasts that march on it; the last wave is led by a scaled-up Tide Lord. Beasts that reach the
 * anchor breach the defence and wear down its integrity. The defenders win by clearing every wave
 * or by breaking the beacon; the tide wins once the integrity is spent.
 *
 * ifConfigUpdate() resets the config name, the version (when older) and the Description-* fields
 * to their defaults; all other values are left as set.
 */
public class TideConfig {

   /**
    * Each KeyedCodec string is the key read from and written to the config file, so renaming a key
    * leaves any value saved under the old key unread. The " " entry always encodes a single space,
    * which keeps a blank separator line between the header and the settings.
    */
   public static final BuilderCodec<TideConfig> CODEC = BuilderCodec.<TideConfig>builder(TideConfig.class, TideConfig::new)
      .append(new KeyedCodec<>("ConfigName", Codec.STRING),
         (config, value) -> config.ConfigName = value,
         config -> config.ConfigName).add()
      .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
         (config, value) -> config.ConfigVersion = value,
         config -> config.ConfigVersion).add()
      .append(new KeyedCodec<>(" ", Codec.STRING),
         (config, value) -> config.Space = value, config -> " ").add()

      //* General/Settings
      .append(new KeyedCodec<>("Tide-Enabled", Codec.BOOLEAN),
         (config, value) -> config.TideEnabled = value,
         config -> config.TideEnabled).add()
      .append(new KeyedCodec<>("Tide-Lethal", Codec.BOOLEAN),
         (config, value) -> config.TideLethal = value,
         config -> config.TideLethal).add()
      .append(new KeyedCodec<>("Tide-Tick-Interval-Seconds", Codec.FLOAT),
         (config, value) -> config.TickIntervalSeconds = value,
         config -> config.TickIntervalSeconds).add()
      .append(new KeyedCodec<>("Description-General", Codec.STRING),
         (config, value) -> config.GeneralDesc = value,
         config -> config.GeneralDesc).add()

      //* Scheduling/Targeting
      .append(new KeyedCodec<>("Tide-Interval-Min-Minutes", Codec.FLOAT),
         (config, value) -> config.IntervalMinMinutes = value,
         config -> config.IntervalMinMinutes).add()
      .append(new KeyedCodec<>("Tide-Interval-Max-Minutes", Codec.FLOAT),
         (config, value) -> config.IntervalMaxMinutes = value,
         config -> config.IntervalMaxMinutes).add()
      .append(new KeyedCodec<>("Tide-Max-Concurrent-Assaults", Codec.INTEGER),
         (config, value) -> config.MaxConcurrentAssaults = value,
         config -> config.MaxConcurrentAssaults).add()
      .append(new KeyedCodec<>("Tide-Warning-Duration-Minutes", Codec.FLOAT),
         (config, value) -> config.WarningDurationMinutes = value,
         config -> config.WarningDurationMinutes).add()
      .append(new KeyedCodec<>("Tide-Abode-Wave-Count-Scale", Codec.FLOAT),
         (config, value) -> config.AbodeWaveCountScale = value,
         config -> config.AbodeWaveCountScale).add()
      .append(new KeyedCodec<>("Tide-Abode-Min-Realm-Ordinal", Codec.INTEGER),
         (config, value) -> config.AbodeMinRealmOrdinal = value,
         config -> config.AbodeMinRealmOrdinal).add()
      .append(new KeyedCodec<>("Tide-Retarget-Cooldown-Minutes", Codec.FLOAT),
         (config, value) -> config.RetargetCooldownMinutes = value,
         config -> config.RetargetCooldownMinutes).add()
      .append(new KeyedCodec<>("Description-Scheduling", Codec.STRING),
         (config, value) -> config.SchedulingDesc = value,
         config -> config.SchedulingDesc).add()

      //* Waves/Beacon
      .append(new KeyedCodec<>("Tide-Wave-Count", Codec.INTEGER),
         (config, value) -> config.WaveCount = value,
         config -> config.WaveCount).add()
      .append(new KeyedCodec<>("Tide-Wave-Spacing-Seconds", Codec.FLOAT),
         (config, value) -> config.WaveSpacingSeconds = value,
         config -> config.WaveSpacingSeconds).add()
      .append(new KeyedCodec<>("Tide-Beast-Role-Ids", Codec.STRING),
         (config, value) -> config.BeastRoleIds = value,
         config -> config.BeastRoleIds).add()
      .append(new KeyedCodec<>("Tide-Lord-Role-Id", Codec.STRING),
         (config, value) -> config.LordRoleId = value,
         config -> config.LordRoleId).add()
      .append(new KeyedCodec<>("Tide-Lord-Scale-Multiplier", Codec.FLOAT),
         (config, value) -> config.LordScaleMultiplier = value,
         config -> config.LordScaleMultiplier).add()
      .append(new KeyedCodec<>("Tide-Beacon-Max-Health", Codec.FLOAT),
         (config, value) -> config.BeaconMaxHealth = value,
         config -> config.BeaconMaxHealth).add()
      .append(new KeyedCodec<>("Tide-Beacon-Role-Id", Codec.STRING),
         (config, value) -> config.BeaconRoleId = value,
         config -> config.BeaconRoleId).add()
      .append(new KeyedCodec<>("Tide-Resolution-Delay-Seconds", Codec.FLOAT),
         (config, value) -> config.ResolutionDelaySeconds = value,
         config -> config.ResolutionDelaySeconds).add()
      .append(new KeyedCodec<>("Description-Waves", Codec.STRING),
         (config, value) -> config.WavesDesc = value,
         config -> config.WavesDesc).add()

      //* Integrity
      .append(new KeyedCodec<>("Tide-Assault-Integrity-Max", Codec.FLOAT),
         (config, value) -> config.AssaultIntegrityMax = value,
         config -> config.AssaultIntegrityMax).add()
      .append(new KeyedCodec<>("Tide-Breach-Integrity-Cost-Base", Codec.FLOAT),
         (config, value) -> config.BreachIntegrityCostBase = value,
         config -> config.BreachIntegrityCostBase).add()
      .append(new KeyedCodec<>("Tide-Breach-Integrity-Cost-Scale-Exponent", Codec.FLOAT),
         (config, value) -> config.BreachIntegrityCostScaleExponent = value,
         config -> config.BreachIntegrityCostScaleExponent).add()
      .append(new KeyedCodec<>("Description-Integrity", Codec.STRING),
         (config, value) -> config.IntegrityDesc = value,
         config -> config.IntegrityDesc).add()

      //* Outcome
      .append(new KeyedCodec<>("Tide-Suppression-Tier-Steps", Codec.INTEGER),
         (config, value) -> config.SuppressionTierSteps = value,
         config -> config.SuppressionTierSteps).add()
      .append(new KeyedCodec<>("Tide-Suppression-Duration-Minutes", Codec.FLOAT),
         (config, value) -> config.SuppressionDurationMinutes = value,
         config -> config.SuppressionDurationMinutes).add()
      .append(new KeyedCodec<>("Tide-Win-Contribution-Reward", Codec.INTEGER),
         (config, value) -> config.WinContributionReward = value,
         config -> config.WinContributionReward).add()
      .append(new KeyedCodec<>("Tide-Loss-Contribution-Penalty", Codec.INTEGER),
         (config, value) -> config.LossContributionPenalty = value,
         config -> config.LossContributionPenalty).add()
      .append(new KeyedCodec<>("Description-Outcome", Codec.STRING),
         (config, value) -> config.OutcomeDesc = value,
         config -> config.OutcomeDesc).add()

      .build();

   // -- Self Info
   // The default stays declared above ConfigName: field initializers run in textual order.
   private String ConfigNameDefault = "Beast Tide Config";
   /**
    * ifConfigUpdate compares this name with the default without regard to case, so a saved name
    * that differs only in letter case is kept as written.
    */
   private String ConfigName = ConfigNameDefault;
   /**
    * Raising this number makes ifConfigUpdate lift any config saved with a lower version up to it.
    * A config carrying a higher version keeps its own number.
    */
   private final int ConfigVersionDefault = 1;
   private int ConfigVersion = ConfigVersionDefault;
   /**
    * Decoding stores whatever the " " key held here, but encoding ignores this field and always
    * writes a single space.
    */
   private String Space = " ";// empty space for formatting

   // -- General/Settings
   private boolean TideEnabled = true;
   private boolean TideLethal = false; // off: tide beasts can bring a player down to a sliver of health but never kill
   /**
    * No setter exists, so a changed value has to come from the config file.
    */
   private float TickIntervalSeconds = 2.0f; // read once at start-up to register the tide systems
   /**
    * ifConfigUpdate replaces any description that differs from its default. Editing this text is
    * therefore how the description changes, and an operator's edit to Description-General is
    * undone the next time that method runs.
    */
   private String GeneralDescDefault = "Tide-Enabled is the master switch for Beast Tides, natural and admin-triggered alike. "
      + "Tide-Lethal, OFF by default (unlike Boss-Lethal), lets tide beasts kill players; while off, a blow that would kill leaves the player at a sliver of health instead. "
      + "Tide-Tick-Interval-Seconds paces the wave, loss-penalty and win-cleanup systems (and the Calamity Beast system, which shares it); it is read at start-up, so changing it needs a restart.";
   private String GeneralDesc = GeneralDescDefault;

   // -- Scheduling/Targeting
   private float IntervalMinMinutes = 120.0f; // jittered wait between natural tides
   /**
    * Upper bound of the jittered wait, paired with Tide-Interval-Min-Minutes. With the defaults of
    * 120 and 240, the wait between tries falls between two and four hours.
    */
   private float IntervalMaxMinutes = 240.0f;
   /**
    * With the default of 1, a second tide cannot start while one is running. By the scheduling
    * description, admin triggers obey this cap too.
    */
   private int MaxConcurrentAssaults = 1;
   private float WarningDurationMinutes = 3.0f; // omen before the beacon rises
   /**
    * Example with the defaults: a sect hall faces 5 waves, and an abode faces 5 × 0.6 = 3 waves.
    * The scheduling description keeps at least one wave even when the product falls below 1.
    */
   private float AbodeWaveCountScale = 0.6f; // a lone cultivator's abode faces fewer waves than a sect hall
   /**
    * By the scheduling description, an admin trigger ignores this realm floor.
    */
   private int AbodeMinRealmOrdinal = 2; // abodes of owners below this realm ordinal are never picked by the natural schedule
   /**
    * The default of 360 minutes keeps a target out of the natural schedule for six hours after its
    * tide. Admin triggers skip this cooldown.
    */
   private float RetargetCooldownMinutes = 360.0f;
   private String SchedulingDescDefault = "Tide-Interval-Min/Max-Minutes jitters how often the natural schedule tries to start a tide; a failed try waits a full new interval. "
      + "At most Tide-Max-Concurrent-Assaults tides run at once. A target is a sect hall with a member online in its world, or the Cave Abode of an online owner standing in its world "
      + "whose realm ordinal is at least Tide-Abode-Min-Realm-Ordinal; an abode tide has its wave count scaled by Tide-Abode-Wave-Count-Scale (at least one wave). "
      + "A target that just faced a tide is skipped for Tide-Retarget-Cooldown-Minutes. Tide-Warning-Duration-Minutes is the warning given to the defenders before the beacon rises. "
      + "An admin trigger skips the realm floor and the retarget cooldown, but not the master switch or the concurrency cap.";
   private String SchedulingDesc = SchedulingDescDefault;

   // -- Waves/Beacon
   private int WaveCount = 5;
   /**
    * With the defaults of 5 waves 45 seconds apart, the last wave comes 4 × 45 = 180 seconds after
    * the first.
    */
   private float WaveSpacingSeconds = 45.0f;
   /**
    * One comma-separated string rather than a list. This class does not split it, and no setter
    * exists.
    */
   private String BeastRoleIds = "Cultivation_TideBeast_Wolf,Cultivation_TideBeast_Boar,Cultivation_TideBeast_Serpent"; // PLACEHOLDER role ids, must match the shipped NPCRole asset names
   private String LordRoleId = "Cultivation_TideBeast_Lord";
   /**
    * Also feeds the breach cost. At scale 1.8 and the default exponent 1.5, a breach costs 8 ×
    * 1.8^1.5 ≈ 8 × 2.41 ≈ 19.3 integrity, against 8 for a beast at scale 1.
    */
   private float LordScaleMultiplier = 1.8f;
   /**
    * By the waves description, defenders who wear this health down end the tide in their favour at
    * once, whatever the integrity or the waves left.
    */
   private float BeaconMaxHealth = 400.0f;
   private String BeaconRoleId = "Cultivation_TideBeacon";
   /**
    * Per the waves description, leftover beasts and the beacon stay in the world for these 20
    * seconds before the clean-up and the settlement.
    */
   private float ResolutionDelaySeconds = 20.0f; // grace between the outcome and the clean-up
   private String WavesDescDefault = "A tide releases Tide-Wave-Count waves from its beacon, Tide-Wave-Spacing-Seconds apart; each wave brings one more beast than the last, "
      + "drawn from Tide-Beast-Role-Ids (comma-separated PLACEHOLDER role names the asset slice must match). The final wave is led by Tide-Lord-Role-Id at Tide-Lord-Scale-Multiplier size. "
      + "The beacon (Tide-Beacon-Role-Id, PLACEHOLDER like the beast roles) holds Tide-Beacon-Max-Health against defenders' blows; breaking it ends the tide in the defenders' favour at once. "
      + "Tide-Resolution-Delay-Seconds after the outcome, the remaining beasts and the beacon are cleared away and the reward or penalty is settled.";
   private String WavesDesc = WavesDescDefault;

   // -- Integrity
   private float AssaultIntegrityMax = 100.0f;
   /**
    * With the default maximum of 100 and no Tide Lord, 12 breaches by scale-1 beasts leave 4
    * integrity, and the 13th takes it past zero, so the tide is lost.
    */
   private float BreachIntegrityCostBase = 8.0f;
   /**
    * Above 1, bigger beasts cost more than in proportion to their scale. At 1, cost grows linearly
    * with scale, and at 0 every beast costs exactly the base.
    */
   private float BreachIntegrityCostScaleExponent = 1.5f;
   private String IntegrityDescDefault = "The defence starts each tide at Tide-Assault-Integrity-Max. A beast that reaches the anchor breaches: it is removed and costs "
      + "Tide-Breach-Integrity-Cost-Base x (its size scale ^ Tide-Breach-Integrity-Cost-Scale-Exponent) integrity, so the Tide Lord costs far more than a wave beast. "
      + "The tide is lost once the integrity reaches zero. The defenders' Trapping formations strike tide beasts inside them on the formation trapping interval.";
   private String IntegrityDesc = IntegrityDescDefault;

   // -- Outcome
   private int SuppressionTierSteps = 1;
   /**
    * With the default of 120 minutes, an overrun hall reads suppressed for two hours.
    */
   private float SuppressionDurationMinutes = 120.0f;
   /**
    * Paid per member. For example, a sect of 4 that holds its hall gains 4 × 25 = 100 contribution
    * in total.
    */
   private int WinContributionReward = 25;
   /**
    * Also charged per member, so the same sect of 4 would lose 4 × 10 = 40 if its hall is overrun.
    */
   private int LossContributionPenalty = 10;
   private String OutcomeDescDefault = "A sect that holds its hall earns Tide-Win-Contribution-Reward contribution for every member. A sect whose hall is overrun loses Tide-Loss-Contribution-Penalty per member, "
      + "and its hall's effective vein tier reads Tide-Suppression-Tier-Steps lower for Tide-Suppression-Duration-Minutes (a read-time effect; the stored tier is never touched). "
      + "Cave Abode tides carry no contribution or suppression; their owner is only told the outcome.";
   private String OutcomeDesc = OutcomeDescDefault;

   // Resets the config name, an older version and the description fields to their defaults; returns true if anything changed
   public boolean ifConfigUpdate() {
      // Collects whether any of the seven checks below reset a field. Every check still runs after
      // the first change, so all stale values are restored in one call.
      boolean configUpdated = false;
      // The check ignores case, so a name that differs only in letter case counts as current and
      // is left alone.
      if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
         configUpdated = true;
         ConfigName = ConfigNameDefault;
      }
      // The version is only ever raised.
      if (ConfigVersionDefault > ConfigVersion) {
         configUpdated = true;
         ConfigVersion = ConfigVersionDefault;
      }
      // Each description check uses the same case-insensitive match. An operator edit that only
      // changes letter case survives, while any other edit is replaced by the default text.
      if (!GeneralDesc.equalsIgnoreCase(GeneralDescDefault)) {
         configUpdated = true;
         GeneralDesc = GeneralDescDefault;
      }
      if (!SchedulingDesc.equalsIgnoreCase(SchedulingDescDefault)) {
         configUpdated = true;
         SchedulingDesc = SchedulingDescDefault;
      }
      if (!WavesDesc.equalsIgnoreCase(WavesDescDefault)) {
         configUpdated = true;
         WavesDesc = WavesDescDefault;
      }
      if (!IntegrityDesc.equalsIgnoreCase(IntegrityDescDefault)) {
         configUpdated = true;
         IntegrityDesc = IntegrityDescDefault;
      }
      if (!OutcomeDesc.equalsIgnoreCase(OutcomeDescDefault)) {
         configUpdated = true;
         OutcomeDesc = OutcomeDescDefault;
      }
      // A true result means this object no longer matches what was decoded. A false result means
      // all seven fields already held their defaults, ignoring case, or a version at or above the
      // default.
      return configUpdated;
   }

   /**
    * Accessors exist only for operator settings. Every setter stores its argument as given.
    */
   public boolean isTideEnabled() {
      // Read by the master switch for natural and admin-triggered tides alike, per the general
      // description.
      return TideEnabled;
   }
   /**
    * Changes only this in-memory object; nothing in this class writes the new value back to the
    * config file.
    */
   public void setTideEnabled(boolean value) {
      TideEnabled = value;
   }
   public boolean isTideLethal() {
      return TideLethal;
   }
   public void setTideLethal(boolean value) {
      TideLethal = value;
   }
   /**
    * Per the general description, this is read at start-up to pace the tide systems, and no setter
    * is offered.
    */
   public float getTickIntervalSeconds() {
      return TickIntervalSeconds;
   }
   public float getIntervalMinMinutes() {
      return IntervalMinMinutes;
   }
   /**
    * Stored as given; nothing here keeps the minimum at or below getIntervalMaxMinutes.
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
   public int getMaxConcurrentAssaults() {
      return MaxConcurrentAssaults;
   }
   public void setMaxConcurrentAssaults(int value) {
      MaxConcurrentAssaults = value;
   }
   public float getWarningDurationMinutes() {
      return WarningDurationMinutes;
   }
   public void setWarningDurationMinutes(float value) {
      WarningDurationMinutes = value;
   }
   public float getAbodeWaveCountScale() {
      return AbodeWaveCountScale;
   }
   public void setAbodeWaveCountScale(float value) {
      AbodeWaveCountScale = value;
   }
   public int getAbodeMinRealmOrdinal() {
      return AbodeMinRealmOrdinal;
   }
   public void setAbodeMinRealmOrdinal(int value) {
      AbodeMinRealmOrdinal = value;
   }
   public float getRetargetCooldownMinutes() {
      return RetargetCooldownMinutes;
   }
   public void setRetargetCooldownMinutes(float value) {
      RetargetCooldownMinutes = value;
   }
   public int getWaveCount() {
      return WaveCount;
   }
   /**
    * The abode scale from getAbodeWaveCountScale is applied on top of this count for abode tides.
    */
   public void setWaveCount(int value) {
      WaveCount = value;
   }
   public float getWaveSpacingSeconds() {
      return WaveSpacingSeconds;
   }
   public void setWaveSpacingSeconds(float value) {
      WaveSpacingSeconds = value;
   }
   /**
    * Returns the raw comma-separated string, so any splitting or trimming happens in the caller.
    */
   public String getBeastRoleIds() {
      return BeastRoleIds;
   }
   public String getLordRoleId() {
      return LordRoleId;
   }
   public float getLordScaleMultiplier() {
      return LordScaleMultiplier;
   }
   public void setLordScaleMultiplier(float value) {
      LordScaleMultiplier = value;
   }
   public float getBeaconMaxHealth() {
      return BeaconMaxHealth;
   }
   public void setBeaconMaxHealth(float value) {
      BeaconMaxHealth = value;
   }
   public String getBeaconRoleId() {
      return BeaconRoleId;
   }
   public float getResolutionDelaySeconds() {
      return ResolutionDelaySeconds;
   }
   public void setResolutionDelaySeconds(float value) {
      ResolutionDelaySeconds = value;
   }
   /**
    * The starting integrity for every tide, and the amount breaches count down from.
    */
   public float getAssaultIntegrityMax() {
      return AssaultIntegrityMax;
   }
   public void setAssaultIntegrityMax(float value) {
      AssaultIntegrityMax = value;
   }
   public float getBreachIntegrityCostBase() {
      return BreachIntegrityCostBase;
   }
   public void setBreachIntegrityCostBase(float value) {
      BreachIntegrityCostBase = value;
   }
   /**
    * The exponent used on a beast's size scale when working out its breach cost, as traced at
    * LordScaleMultiplier.
    */
   public float getBreachIntegrityCostScaleExponent() {
      return BreachIntegrityCostScaleExponent;
   }
   public void setBreachIntegrityCostScaleExponent(float value) {
      BreachIntegrityCostScaleExponent = value;
   }
   public int getSuppressionTierSteps() {
      return SuppressionTierSteps;
   }
   /**
    * Stored as given, so a value of 0 leaves an overrun hall's effective tier unchanged.
    */
   public void setSuppressionTierSteps(int value) {
      SuppressionTierSteps = value;
   }
   public float getSuppressionDurationMinutes() {
      return SuppressionDurationMinutes;
   }
   public void setSuppressionDurationMinutes(float value) {
      SuppressionDurationMinutes = value;
   }
   public int getWinContributionReward() {
      return WinContributionReward;
   }
   /**
    * Settled per member when a sect holds its hall. Cave Abode tides carry no contribution, per
    * the outcome description.
    */
   public void setWinContributionReward(int value) {
      WinContributionReward = value;
   }
   public int getLossContributionPenalty() {
      return LossContributionPenalty;
   }
   /**
    * Stored as given; nothing here clamps a negative penalty, which is charged per member of an
    * overrun sect.
    */
   public void setLossContributionPenalty(int value) {
      LossContributionPenalty = value;
   }
}
