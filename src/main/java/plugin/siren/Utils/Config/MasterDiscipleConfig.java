/*
 * Holds the master-disciple bond and lineage settings and turns them to and from stored data
 * through CODEC, using the hyphenated keys. The field initializers supply the defaults.
 * ifConfigUpdate puts the name, version and both description texts back to their built-in values.
 * Every numeric setter clamps negative input to zero. During decoding, only the three tutelage
 * multipliers and the lineage depth go through those clamping setters. All other decoded values
 * are written straight into their fields.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class MasterDiscipleConfig {
  /**
   * Each append pairs a stored key with a decode lambda and an encode lambda. The instance comes
   * from the no-arg constructor, so every field starts at the default below before any decoded
   * value is applied. The " " entry decodes into Space, but its encoder always writes a single
   * space no matter what Space holds.
   */
  public static final BuilderCodec<MasterDiscipleConfig> CODEC =
      BuilderCodec.builder(MasterDiscipleConfig.class, MasterDiscipleConfig::new)
          .append(
              new KeyedCodec<>("ConfigName", Codec.STRING),
              (config, value) -> config.ConfigName = value,
              config -> config.ConfigName)
          .add()
          .append(
              new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
              (config, value) -> config.ConfigVersion = value,
              config -> config.ConfigVersion)
          .add()
          .append(
              new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ")
          .add()
          .append(
              new KeyedCodec<>("Master-Disciple-Enabled", Codec.BOOLEAN),
              (config, value) -> config.MasterDiscipleEnabled = value,
              config -> config.MasterDiscipleEnabled)
          .add()
          .append(
              new KeyedCodec<>("Bond-Min-Realm-Gap", Codec.INTEGER),
              (config, value) -> config.BondMinRealmGap = value,
              config -> config.BondMinRealmGap)
          .add()
          .append(
              new KeyedCodec<>("Bond-Max-Disciples-Per-Master", Codec.INTEGER),
              (config, value) -> config.BondMaxDisciplesPerMaster = value,
              config -> config.BondMaxDisciplesPerMaster)
          .add()
          .append(
              new KeyedCodec<>("Bond-Radius-Blocks", Codec.FLOAT),
              (config, value) -> config.BondRadiusBlocks = value,
              config -> config.BondRadiusBlocks)
          .add()
          .append(
              new KeyedCodec<>("Bond-Qi-Multiplier", Codec.FLOAT),
              (config, value) -> config.BondQiMultiplier = value,
              config -> config.BondQiMultiplier)
          .add()
          .append(
              new KeyedCodec<>("Bond-Offer-Expiry-Seconds", Codec.FLOAT),
              (config, value) -> config.BondOfferExpirySeconds = value,
              config -> config.BondOfferExpirySeconds)
          .add()
          .append(
              new KeyedCodec<>("Bond-Teach-Cooldown-Hours", Codec.FLOAT),
              (config, value) -> config.BondTeachCooldownHours = value,
              config -> config.BondTeachCooldownHours)
          .add()
          .append(
              new KeyedCodec<>("Bond-Dissolve-Cooldown-Hours", Codec.FLOAT),
              (config, value) -> config.BondDissolveCooldownHours = value,
              config -> config.BondDissolveCooldownHours)
          .add()
          .append(
              new KeyedCodec<>("Bond-Breakthrough-Qi-Reward-Base", Codec.FLOAT),
              (config, value) -> config.BondBreakthroughQiRewardBase = value,
              config -> config.BondBreakthroughQiRewardBase)
          .add()
          .append(
              new KeyedCodec<>("Bond-Breakthrough-Sect-Contribution-Enabled", Codec.BOOLEAN),
              (config, value) -> config.BondBreakthroughSectContributionEnabled = value,
              config -> config.BondBreakthroughSectContributionEnabled)
          .add()
          .append(
              new KeyedCodec<>("Description-MasterDisciple", Codec.STRING),
              (config, value) -> config.MasterDiscipleDesc = value,
              config -> config.MasterDiscipleDesc)
          .add()
          .append(
              new KeyedCodec<>("Lineage-Enabled", Codec.BOOLEAN),
              (config, value) -> config.LineageEnabled = value,
              config -> config.LineageEnabled)
          .add()
          .append(
              new KeyedCodec<>("Lineage-Tutelage-Qi-Cost-Min-Multiplier", Codec.FLOAT),
              (config, value) -> config.setLineageTutelageQiCostMinMultiplier(value),
              config -> config.LineageTutelageQiCostMinMultiplier)
          .add()
          .append(
              new KeyedCodec<>("Lineage-Tutelage-Qi-Cost-Max-Multiplier", Codec.FLOAT),
              (config, value) -> config.setLineageTutelageQiCostMaxMultiplier(value),
              config -> config.LineageTutelageQiCostMaxMultiplier)
          .add()
          .append(
              new KeyedCodec<>("Lineage-Tutelage-Mastery-Xp-Multiplier", Codec.FLOAT),
              (config, value) -> config.setLineageTutelageMasteryXpMultiplier(value),
              config -> config.LineageTutelageMasteryXpMultiplier)
          .add()
          .append(
              new KeyedCodec<>("Lineage-Max-Depth", Codec.INTEGER),
              (config, value) -> config.setLineageMaxDepth(value),
              config -> config.LineageMaxDepth)
          .add()
          .append(
              new KeyedCodec<>("Lineage-Conceal-Allowed", Codec.BOOLEAN),
              (config, value) -> config.LineageConcealAllowed = value,
              config -> config.LineageConcealAllowed)
          .add()
          .append(
              new KeyedCodec<>("Description-Lineage", Codec.STRING),
              (config, value) -> config.LineageDesc = value,
              config -> config.LineageDesc)
          .add()
          .build();
  /**
   * ifConfigUpdate compares ConfigName against this text and replaces any other name with it.
   */
  private String ConfigNameDefault = "Master-Disciple Config";
  private String ConfigName = this.ConfigNameDefault;
  /**
   * ifConfigUpdate and the ConfigVersion initializer use the literal 2, not this field. Raising
   * the version means changing those literals as well.
   */
  private final int ConfigVersionDefault = 2;
  private int ConfigVersion = 2;
  private boolean MasterDiscipleEnabled = true;
  /**
   * Only setBondMinRealmGap clamps this to zero or more. A value decoded from the stored key is
   * assigned unchecked.
   */
  private int BondMinRealmGap = 2;
  private int BondMaxDisciplesPerMaster = 3;
  private float BondRadiusBlocks = 8.0F;
  /**
   * This is read as a factor. Going by the description text, 1.15 turns a 100 Qi draw into 115 Qi
   * for each bonded partner.
   */
  private float BondQiMultiplier = 1.150F;
  /**
   * The expiry is in seconds, while the two cooldowns below are in hours. Callers must convert
   * each one to its own unit.
   */
  private float BondOfferExpirySeconds = 120.0F;
  private float BondTeachCooldownHours = 24.0F;
  private float BondDissolveCooldownHours = 1.0F;
  private float BondBreakthroughQiRewardBase = 15.0F;
  private boolean BondBreakthroughSectContributionEnabled = true;
  /**
   * ifConfigUpdate restores this text whenever the stored description differs, so an edited
   * description does not survive a config check.
   */
  private String MasterDiscipleDescDefault = "Master-Disciple bonds (\u5e08\u5f92) let a higher-realm cultivator formally take on a lower-realm one, consensually - the master sends an offer (/cultivation masterdisciple offer <player>), which the prospective disciple must accept (/cultivation masterdisciple accept <player>) before anything binds. The master's realm must lead the disciple's by at least Bond-Min-Realm-Gap realms, and a master may hold at most Bond-Max-Disciples-Per-Master at once - a disciple, by contrast, has exactly one master. While both are meditating together within Bond-Radius-Blocks in the same world, each draws Bond-Qi-Multiplier times as much Qi (multiplying with every other source, same as Partnered Cultivation). The master may teach one known technique to the disciple with /cultivation masterdisciple teach <disciple> <technique>, gated by Bond-Teach-Cooldown-Hours per bond - the same TechniqueUnlockManager.grant every other route to an art goes through. When the disciple breaks through to a new realm the master is credited Bond-Breakthrough-Qi-Reward-Base Qi (scaled by the new realm) and, if Bond-Breakthrough-Sect-Contribution-Enabled, shared progression toward their own sect. Either side may end the bond with /cultivation masterdisciple dissolve <player>; doing so bars either of them from forming a NEW bond for Bond-Dissolve-Cooldown-Hours.";
  private String MasterDiscipleDesc;

  {
    // Java runs instance initializers in textual order. This block must come after
    // MasterDiscipleDescDefault is assigned, or it would copy null.
    this.MasterDiscipleDesc = this.MasterDiscipleDescDefault;
  }

  private boolean LineageEnabled = true;
  /**
   * The "Min" multiplier is the larger one (0.95) and "Max" is the smaller one (0.80). "Max" names
   * the largest discount, which applies when the master has fully mastered the art, not the
   * largest multiplier.
   */
  private float LineageTutelageQiCostMinMultiplier = 0.950F;
  private float LineageTutelageQiCostMaxMultiplier = 0.800F;
  private float LineageTutelageMasteryXpMultiplier = 1.250F;
  /**
   * This counts ancestor hops for the offer-time cycle check. setLineageMaxDepth, which the codec
   * also uses, turns a negative value into 0.
   */
  private int LineageMaxDepth = 5;
  private boolean LineageConcealAllowed = true;
  private String LineageDescDefault = "Tutelage: a bonded disciple's technique Qi cost is discounted based on how far up TechniqueMasteryManager's own five-rung ladder their MASTER stands in that exact art - Lineage-Tutelage-Qi-Cost-Min-Multiplier applies when the master only just learned it, Lineage-Tutelage-Qi-Cost-Max-Multiplier when the master has fully mastered it, interpolated between the two by the master's stage. A synced art also banks Lineage-Tutelage-Mastery-Xp-Multiplier times as much mastery XP for the disciple. None of this reads the master live - their syllabus (every art they know, and their stage in each) is snapshotted onto the bond itself whenever it is safe to do so (an offer, a teach, learning something new, or a self-heal from their own /cultivation masterdisciple), so the discount still applies while the master is offline or on another world. The offer-time cycle guard also walks the prospective master's own ancestor chain up to Lineage-Max-Depth hops looking for the prospective disciple, refusing the offer if found - not just the direct one-hop case. If Lineage-Conceal-Allowed, a disciple may additionally hide who their master is from everyone but the master. Deliberately NOT extended to Bond-Teach-Cooldown-Hours: that cooldown is the one real guard against a master and disciple colluding to farm technique teaches back and forth, and a future server owner should not casually 'fix' that into an exploit by discounting it too.";
  private String LineageDesc;

  {
    // This has the same ordering need as the earlier block: it must follow the LineageDescDefault
    // assignment.
    this.LineageDesc = this.LineageDescDefault;
  }

  /**
   * Holds whatever was decoded under the " " key. Nothing else in this class reads it.
   */
  private String Space = " ";

  /**
   * Returns true when at least one of the four checked values was rewritten, and false when all
   * already matched. ConfigName and both descriptions must be non-null here, because each one is
   * the receiver of equalsIgnoreCase. The comparisons ignore case, so a stored text that differs
   * only in letter case is kept as it is.
   */
  public boolean ifConfigUpdate() {
    boolean configUpdated = false;
    if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
      configUpdated = true;
      this.ConfigName = this.ConfigNameDefault;
    }
    // This only raises an older version. For example, a stored 1 becomes 2 and is flagged, while a
    // stored 3 is left alone and not flagged.
    if (2 > this.ConfigVersion) {
      configUpdated = true;
      this.ConfigVersion = 2;
    }
    // A description compares equal when it matches the default apart from case.
    if (!this.MasterDiscipleDesc.equalsIgnoreCase(this.MasterDiscipleDescDefault)) {
      configUpdated = true;
      this.MasterDiscipleDesc = this.MasterDiscipleDescDefault;
    }
    if (!this.LineageDesc.equalsIgnoreCase(this.LineageDescDefault)) {
      configUpdated = true;
      this.LineageDesc = this.LineageDescDefault;
    }
    return configUpdated;
  }

  public boolean isMasterDiscipleEnabled() {
    return this.MasterDiscipleEnabled;
  }

  public void setMasterDiscipleEnabled(boolean value) {
    this.MasterDiscipleEnabled = value;
  }

  public int getBondMinRealmGap() {
    return this.BondMinRealmGap;
  }

  public void setBondMinRealmGap(int value) {
    // Clamps at zero, so -3 is stored as 0. The codec does not use this setter, so a negative
    // value in stored data bypasses the clamp.
    this.BondMinRealmGap = Math.max(0, value);
  }

  public int getBondMaxDisciplesPerMaster() {
    return this.BondMaxDisciplesPerMaster;
  }

  public void setBondMaxDisciplesPerMaster(int value) {
    // This has the same zero floor as the other int setters. Decoded values skip it because the
    // codec writes the field directly.
    this.BondMaxDisciplesPerMaster = Math.max(0, value);
  }

  public float getBondRadiusBlocks() {
    return this.BondRadiusBlocks;
  }

  public void setBondRadiusBlocks(float value) {
    // Float setters use Math.max with 0.0F. A radius of -2.5 becomes 0.0, and positive values pass
    // through unchanged.
    this.BondRadiusBlocks = Math.max(0.0F, value);
  }

  public float getBondQiMultiplier() {
    return this.BondQiMultiplier;
  }

  public void setBondQiMultiplier(float value) {
    // Zero is allowed as the lower bound. There is no upper bound, so a multiplier below 1 is
    // accepted too.
    this.BondQiMultiplier = Math.max(0.0F, value);
  }

  public float getBondOfferExpirySeconds() {
    return this.BondOfferExpirySeconds;
  }

  public void setBondOfferExpirySeconds(float value) {
    // A stored expiry of 0 is kept as 0. Any meaning given to that value lies with the callers.
    this.BondOfferExpirySeconds = Math.max(0.0F, value);
  }

  public float getBondTeachCooldownHours() {
    return this.BondTeachCooldownHours;
  }

  public void setBondTeachCooldownHours(float value) {
    // Like the other float setters, this only removes negatives. No unit conversion happens here.
    this.BondTeachCooldownHours = Math.max(0.0F, value);
  }

  public float getBondDissolveCooldownHours() {
    return this.BondDissolveCooldownHours;
  }

  public void setBondDissolveCooldownHours(float value) {
    this.BondDissolveCooldownHours = Math.max(0.0F, value);
  }

  public float getBondBreakthroughQiRewardBase() {
    return this.BondBreakthroughQiRewardBase;
  }

  public void setBondBreakthroughQiRewardBase(float value) {
    // Only the base amount is stored here. According to the description, the reward is scaled by
    // the new realm elsewhere.
    this.BondBreakthroughQiRewardBase = Math.max(0.0F, value);
  }

  public boolean isBondBreakthroughSectContributionEnabled() {
    return this.BondBreakthroughSectContributionEnabled;
  }

  public void setBondBreakthroughSectContributionEnabled(boolean value) {
    this.BondBreakthroughSectContributionEnabled = value;
  }

  public boolean isLineageEnabled() {
    return this.LineageEnabled;
  }

  public void setLineageEnabled(boolean value) {
    this.LineageEnabled = value;
  }

  public float getLineageTutelageQiCostMinMultiplier() {
    return this.LineageTutelageQiCostMinMultiplier;
  }

  /**
   * The codec decodes through this setter, so a negative value in stored data is loaded as 0.0.
   * Nothing enforces that this stays above the max multiplier.
   */
  public void setLineageTutelageQiCostMinMultiplier(float value) {
    this.LineageTutelageQiCostMinMultiplier = Math.max(0.0F, value);
  }

  public float getLineageTutelageQiCostMaxMultiplier() {
    return this.LineageTutelageQiCostMaxMultiplier;
  }

  /**
   * This is also the codec's decode path, clamped the same way. Its value is independent of the
   * min multiplier, with no ordering check between the two.
   */
  public void setLineageTutelageQiCostMaxMultiplier(float value) {
    this.LineageTutelageQiCostMaxMultiplier = Math.max(0.0F, value);
  }

  public float getLineageTutelageMasteryXpMultiplier() {
    return this.LineageTutelageMasteryXpMultiplier;
  }

  /**
   * The codec decodes through here too. A value of 0 is accepted.
   */
  public void setLineageTutelageMasteryXpMultiplier(float value) {
    this.LineageTutelageMasteryXpMultiplier = Math.max(0.0F, value);
  }

  public int getLineageMaxDepth() {
    return this.LineageMaxDepth;
  }

  public void setLineageMaxDepth(int value) {
    // The codec routes Lineage-Max-Depth through this setter, so a stored -1 loads as 0.
    this.LineageMaxDepth = Math.max(0, value);
  }

  public boolean isLineageConcealAllowed() {
    return this.LineageConcealAllowed;
  }

  public void setLineageConcealAllowed(boolean value) {
    this.LineageConcealAllowed = value;
  }
}
