/*
 * Holds the celestial schedule settings as private fields with declared defaults, and maps each
 * one to a named key in a config file through CODEC. CODEC builds instances with the no-argument
 * constructor, so every field starts at its default before decoded values are assigned. There is a
 * general block plus one block per event, and each event block carries an enable flag, a weight, a
 * duration in minutes, one to three strength values, a sky name and a description string. After
 * decoding, ifConfigUpdate() is the step that pulls the bookkeeping fields back into line, and its
 * boolean result is the only signal that the instance now differs from what was read. Getters and
 * setters pass values through with no clamping.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Operator-tunable config for the server-wide celestial events run by CelestialManager.
 *
 * At a jittered interval one enabled event type is picked by weight and started for everyone:
 * Spirit Tide (spirit veins regenerate faster), Meteor Shower (a share of chunks become temporary
 * rich vein sites), Blood Moon (Devil-path cultivators hit harder, Righteous ones softer) and
 * Starfall Convergence (enlightenment comes more easily). Only one celestial event plays at a
 * time; the Calamity Beast omen and the Heavenly Schism share the same slot.
 *
 * ifConfigUpdate() resets the config name, the version (when older) and the Description-* fields
 * to their defaults; all other values are left as set.
 */
public class CelestialConfig {

   /**
    * Each KeyedCodec string is the key read from and written to the config file, so renaming a key
    * leaves any value saved under the old key unread. The " " entry always encodes a single space,
    * which keeps a blank separator line between the header and the settings.
    */
   public static final BuilderCodec<CelestialConfig> CODEC = BuilderCodec.<CelestialConfig>builder(CelestialConfig.class, CelestialConfig::new)
      .append(new KeyedCodec<>("ConfigName", Codec.STRING),
         (config, value) -> config.ConfigName = value,
         config -> config.ConfigName).add()
      .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
         (config, value) -> config.ConfigVersion = value,
         config -> config.ConfigVersion).add()
      .append(new KeyedCodec<>(" ", Codec.STRING),
         (config, value) -> config.Space = value, config -> " ").add()

      //* General/Settings
      .append(new KeyedCodec<>("Celestial-Enabled", Codec.BOOLEAN),
         (config, value) -> config.CelestialEnabled = value,
         config -> config.CelestialEnabled).add()
      .append(new KeyedCodec<>("Celestial-Interval-Min-Minutes", Codec.FLOAT),
         (config, value) -> config.CelestialIntervalMinMinutes = value,
         config -> config.CelestialIntervalMinMinutes).add()
      .append(new KeyedCodec<>("Celestial-Interval-Max-Minutes", Codec.FLOAT),
         (config, value) -> config.CelestialIntervalMaxMinutes = value,
         config -> config.CelestialIntervalMaxMinutes).add()
      .append(new KeyedCodec<>("Celestial-Check-Interval-Seconds", Codec.FLOAT),
         (config, value) -> config.CelestialCheckIntervalSeconds = value,
         config -> config.CelestialCheckIntervalSeconds).add()
      .append(new KeyedCodec<>("Celestial-Sky-Transition-Seconds", Codec.FLOAT),
         (config, value) -> config.CelestialSkyTransitionSeconds = value,
         config -> config.CelestialSkyTransitionSeconds).add()
      .append(new KeyedCodec<>("Celestial-Announce-Titles-Enabled", Codec.BOOLEAN),
         (config, value) -> config.CelestialAnnounceTitlesEnabled = value,
         config -> config.CelestialAnnounceTitlesEnabled).add()
      .append(new KeyedCodec<>("Description-General", Codec.STRING),
         (config, value) -> config.GeneralDesc = value,
         config -> config.GeneralDesc).add()

      //* Spirit Tide
      .append(new KeyedCodec<>("Spirit-Tide-Enabled", Codec.BOOLEAN),
         (config, value) -> config.SpiritTideEnabled = value,
         config -> config.SpiritTideEnabled).add()
      .append(new KeyedCodec<>("Spirit-Tide-Weight", Codec.FLOAT),
         (config, value) -> config.SpiritTideWeight = value,
         config -> config.SpiritTideWeight).add()
      .append(new KeyedCodec<>("Spirit-Tide-Duration-Minutes", Codec.FLOAT),
         (config, value) -> config.SpiritTideDurationMinutes = value,
         config -> config.SpiritTideDurationMinutes).add()
      .append(new KeyedCodec<>("Spirit-Tide-Vein-Regen-Multiplier", Codec.FLOAT),
         (config, value) -> config.SpiritTideVeinRegenMultiplier = value,
         config -> config.SpiritTideVeinRegenMultiplier).add()
      .append(new KeyedCodec<>("Spirit-Tide-Weather", Codec.STRING),
         (config, value) -> config.SpiritTideWeather = value,
         config -> config.SpiritTideWeather).add()
      .append(new KeyedCodec<>("Description-Spirit-Tide", Codec.STRING),
         (config, value) -> config.SpiritTideDesc = value,
         config -> config.SpiritTideDesc).add()

      //* Meteor Shower
      .append(new KeyedCodec<>("Meteor-Shower-Enabled", Codec.BOOLEAN),
         (config, value) -> config.MeteorShowerEnabled = value,
         config -> config.MeteorShowerEnabled).add()
      .append(new KeyedCodec<>("Meteor-Shower-Weight", Codec.FLOAT),
         (config, value) -> config.MeteorShowerWeight = value,
         config -> config.MeteorShowerWeight).add()
      .append(new KeyedCodec<>("Meteor-Shower-Duration-Minutes", Codec.FLOAT),
         (config, value) -> config.MeteorShowerDurationMinutes = value,
         config -> config.MeteorShowerDurationMinutes).add()
      .append(new KeyedCodec<>("Meteor-Shower-Site-Density-Percent", Codec.FLOAT),
         (config, value) -> config.MeteorShowerSiteDensityPercent = value,
         config -> config.MeteorShowerSiteDensityPercent).add()
      .append(new KeyedCodec<>("Meteor-Shower-Vein-Tier", Codec.INTEGER),
         (config, value) -> config.MeteorShowerVeinTier = value,
         config -> config.MeteorShowerVeinTier).add()
      .append(new KeyedCodec<>("Meteor-Shower-Vein-Qi", Codec.FLOAT),
         (config, value) -> config.MeteorShowerVeinQi = value,
         config -> config.MeteorShowerVeinQi).add()
      .append(new KeyedCodec<>("Meteor-Shower-Weather", Codec.STRING),
         (config, value) -> config.MeteorShowerWeather = value,
         config -> config.MeteorShowerWeather).add()
      .append(new KeyedCodec<>("Description-Meteor-Shower", Codec.STRING),
         (config, value) -> config.MeteorShowerDesc = value,
         config -> config.MeteorShowerDesc).add()

      //* Blood Moon
      .append(new KeyedCodec<>("Blood-Moon-Enabled", Codec.BOOLEAN),
         (config, value) -> config.BloodMoonEnabled = value,
         config -> config.BloodMoonEnabled).add()
      .append(new KeyedCodec<>("Blood-Moon-Weight", Codec.FLOAT),
         (config, value) -> config.BloodMoonWeight = value,
         config -> config.BloodMoonWeight).add()
      .append(new KeyedCodec<>("Blood-Moon-Duration-Minutes", Codec.FLOAT),
         (config, value) -> config.BloodMoonDurationMinutes = value,
         config -> config.BloodMoonDurationMinutes).add()
      .append(new KeyedCodec<>("Blood-Moon-Devil-Damage-Bonus-Percent", Codec.FLOAT),
         (config, value) -> config.BloodMoonDevilDamageBonusPercent = value,
         config -> config.BloodMoonDevilDamageBonusPercent).add()
      .append(new KeyedCodec<>("Blood-Moon-Righteous-Damage-Penalty-Percent", Codec.FLOAT),
         (config, value) -> config.BloodMoonRighteousDamagePenaltyPercent = value,
         config -> config.BloodMoonRighteousDamagePenaltyPercent).add()
      .append(new KeyedCodec<>("Blood-Moon-Weather", Codec.STRING),
         (config, value) -> config.BloodMoonWeather = value,
         config -> config.BloodMoonWeather).add()
      .append(new KeyedCodec<>("Description-Blood-Moon", Codec.STRING),
         (config, value) -> config.BloodMoonDesc = value,
         config -> config.BloodMoonDesc).add()

      //* Starfall Convergence
      .append(new KeyedCodec<>("Starfall-Convergence-Enabled", Codec.BOOLEAN),
         (config, value) -> config.StarfallConvergenceEnabled = value,
         config -> config.StarfallConvergenceEnabled).add()
      .append(new KeyedCodec<>("Starfall-Convergence-Weight", Codec.FLOAT),
         (config, value) -> config.StarfallConvergenceWeight = value,
         config -> config.StarfallConvergenceWeight).add()
      .append(new KeyedCodec<>("Starfall-Convergence-Duration-Minutes", Codec.FLOAT),
         (config, value) -> config.StarfallConvergenceDurationMinutes = value,
         config -> config.StarfallConvergenceDurationMinutes).add()
      .append(new KeyedCodec<>("Starfall-Convergence-Enlightenment-Chance-Multiplier", Codec.FLOAT),
         (config, value) -> config.StarfallConvergenceEnlightenmentChanceMultiplier = value,
         config -> config.StarfallConvergenceEnlightenmentChanceMultiplier).add()
      .append(new KeyedCodec<>("Starfall-Convergence-Weather", Codec.STRING),
         (config, value) -> config.StarfallConvergenceWeather = value,
         config -> config.StarfallConvergenceWeather).add()
      .append(new KeyedCodec<>("Description-Starfall-Convergence", Codec.STRING),
         (config, value) -> config.StarfallConvergenceDesc = value,
         config -> config.StarfallConvergenceDesc).add()

      .build();

   // -- Self Info
   // The default stays declared above ConfigName: field initializers run in textual order.
   private String ConfigNameDefault = "Celestial Config";
   /**
    * Compared ignoring case in ifConfigUpdate(), so a file holding "CELESTIAL CONFIG" is kept
    * exactly as written and does not count as a change, while any other text is replaced by the
    * default.
    */
   private String ConfigName = ConfigNameDefault;
   /**
    * Final with a constant initializer, so it is a compile-time constant. With the value 1, a file
    * saved as version 0 is raised to 1 by ifConfigUpdate(), while one saved as 3 keeps 3.
    */
   private final int ConfigVersionDefault = 1;
   /**
    * Starts equal to the default, so a freshly built instance counts as current until a decoded
    * file value overrides it.
    */
   private int ConfigVersion = ConfigVersionDefault;
   /**
    * The codec assigns whatever the file holds under the " " key to this field, but its encoder
    * ignores the field and always writes a single space, so an edited separator line comes back as
    * one space on the next encode.
    */
   private String Space = " ";// empty space for formatting

   // -- General/Settings
   private boolean CelestialEnabled = true;
   /**
    * Nothing here orders this value against the max. With the defaults, the wait spans 90 to 180
    * minutes, that is 1.5 to 3 hours.
    */
   private float CelestialIntervalMinMinutes = 90.0f; // jittered wait between one event's end and the next roll
   private float CelestialIntervalMaxMinutes = 180.0f;
   private float CelestialCheckIntervalSeconds = 10.0f; // how often the schedule system ticks CelestialManager
   private float CelestialSkyTransitionSeconds = 8.0f; // blend time when an event's sky closes in or clears
   private boolean CelestialAnnounceTitlesEnabled = true;
   /**
    * ifConfigUpdate() rewrites this whenever the loaded text differs other than in letter case, so
    * changes to the wording belong in this literal; an operator's edit to the text in the file
    * does not survive a call to that method.
    */
   private String GeneralDescDefault = "Celestial-Enabled is the master switch for the natural celestial schedule. "
      + "Celestial-Interval-Min/Max-Minutes jitters the wait before the next event may start, measured from the end of the last one. "
      + "Celestial-Check-Interval-Seconds is how often the schedule is checked, so an event may start or end up to that late. "
      + "Celestial-Sky-Transition-Seconds is how long an event's sky takes to close in and to clear. "
      + "Celestial-Announce-Titles-Enabled shows the on-screen title to every player when an event starts (the chat line is always sent).";
   private String GeneralDesc = GeneralDescDefault;

   // -- Spirit Tide
   private boolean SpiritTideEnabled = true;
   /**
    * The four default weights are 3, 2, 2 and 1 for Spirit Tide, Meteor Shower, Blood Moon and
    * Starfall Convergence, summing to 8. Read as relative chances, as the description text puts
    * it, Spirit Tide would take 3 in 8 with everything enabled and Starfall Convergence 1 in 8.
    */
   private float SpiritTideWeight = 3.0f;
   /**
    * Durations are minutes stored as floats, so a file value such as 7.5 keeps its half minute;
    * the defaults are 20, 15, 15 and 10 across the four events.
    */
   private float SpiritTideDurationMinutes = 20.0f;
   /**
    * The getter returns the stored number as is, 2.0 by default, with no floor or ceiling applied
    * in this class.
    */
   private float SpiritTideVeinRegenMultiplier = 2.0f;
   /**
    * The class offers a getter for this field but no setter, so after construction only the codec
    * can change it; the same holds for the other three Weather fields.
    */
   private String SpiritTideWeather = ""; // blank = shipped sky
   private String SpiritTideDescDefault = "While a Spirit Tide runs, every spirit vein regenerates Spirit-Tide-Vein-Regen-Multiplier times as fast (never below 0.1). "
      + "Weight is the relative chance against the other enabled events; Spirit-Tide-Weather names the sky (blank uses the shipped one).";
   /**
    * Description strings are encoded like any other field, so each encode writes the current text,
    * which ifConfigUpdate() will have reset to the literal.
    */
   private String SpiritTideDesc = SpiritTideDescDefault;

   // -- Meteor Shower
   private boolean MeteorShowerEnabled = true;
   private float MeteorShowerWeight = 2.0f;
   private float MeteorShowerDurationMinutes = 15.0f;
   /**
    * A percentage rather than a fraction: the default 5.0 stands for five chunks in a hundred, so
    * out of 400 chunks, 20 would become sites.
    */
   private float MeteorShowerSiteDensityPercent = 5.0f;
   /**
    * Neither the integer codec nor the setter restricts the range, so a value such as 5 is kept as
    * given.
    */
   private int MeteorShowerVeinTier = 2; // 0 = ordinary, 1 = rich, 2 = dragon vein
   /**
    * Per the description, this is the qi a site's vein is filled to, and when the shower ends only
    * qi up to the vein's earlier capacity is kept.
    */
   private float MeteorShowerVeinQi = 6000.0f;
   private String MeteorShowerWeather = ""; // blank = shipped sky
   private String MeteorShowerDescDefault = "While a Meteor Shower runs, Meteor-Shower-Site-Density-Percent of chunks become meteor sites: "
      + "their spirit vein is raised to Meteor-Shower-Vein-Tier (0-2) and filled to Meteor-Shower-Vein-Qi. "
      + "When the shower ends each site's original tier and capacity come back, keeping whatever qi is left up to the old capacity.";
   private String MeteorShowerDesc = MeteorShowerDescDefault;

   // -- Blood Moon
   private boolean BloodMoonEnabled = true;
   private float BloodMoonWeight = 2.0f;
   private float BloodMoonDurationMinutes = 15.0f;
   /**
    * Both Blood Moon values are percentages. Per the description, the 25 percent bonus turns a 100
    * damage hit into 125 for a Devil-path attacker, and the 15 percent penalty turns it into 85
    * for a Righteous one.
    */
   private float BloodMoonDevilDamageBonusPercent = 25.0f;
   private float BloodMoonRighteousDamagePenaltyPercent = 15.0f;
   private String BloodMoonWeather = ""; // blank = shipped sky
   private String BloodMoonDescDefault = "While a Blood Moon runs, Devil-path cultivators deal Blood-Moon-Devil-Damage-Bonus-Percent more damage and "
      + "Righteous-path cultivators deal Blood-Moon-Righteous-Damage-Penalty-Percent less (their multiplier never drops below 0.05). Other paths are unaffected.";
   private String BloodMoonDesc = BloodMoonDescDefault;

   // -- Starfall Convergence
   private boolean StarfallConvergenceEnabled = true;
   private float StarfallConvergenceWeight = 1.0f;
   private float StarfallConvergenceDurationMinutes = 10.0f;
   /**
    * Multiplies enlightenment roll chances; at the default 2.0, a roll described as 1 percent
    * would become 2 percent.
    */
   private float StarfallConvergenceEnlightenmentChanceMultiplier = 2.0f;
   private String StarfallConvergenceWeather = ""; // blank = shipped sky
   private String StarfallConvergenceDescDefault = "While a Starfall Convergence runs, every enlightenment (technique insight) roll has its chance multiplied by "
      + "Starfall-Convergence-Enlightenment-Chance-Multiplier (never below 0.1). It is the rarest event by default.";
   private String StarfallConvergenceDesc = StarfallConvergenceDescDefault;

   // Resets the config name, an older version and the description fields to their defaults; returns true if anything changed
   public boolean ifConfigUpdate() {
      // The checks below run independently, so one call can reset several fields; this flag only
      // records that at least one of them was reset.
      boolean configUpdated = false;
      if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
         configUpdated = true;
         ConfigName = ConfigNameDefault;
      }
      // The version is only ever raised.
      if (ConfigVersionDefault > ConfigVersion) {
         configUpdated = true;
         ConfigVersion = ConfigVersionDefault;
      }
      // Each description uses the same case-insensitive test as the name, so text that differs
      // only in letter case is left in place and does not set the flag.
      if (!GeneralDesc.equalsIgnoreCase(GeneralDescDefault)) {
         configUpdated = true;
         GeneralDesc = GeneralDescDefault;
      }
      if (!SpiritTideDesc.equalsIgnoreCase(SpiritTideDescDefault)) {
         configUpdated = true;
         SpiritTideDesc = SpiritTideDescDefault;
      }
      if (!MeteorShowerDesc.equalsIgnoreCase(MeteorShowerDescDefault)) {
         configUpdated = true;
         MeteorShowerDesc = MeteorShowerDescDefault;
      }
      if (!BloodMoonDesc.equalsIgnoreCase(BloodMoonDescDefault)) {
         configUpdated = true;
         BloodMoonDesc = BloodMoonDescDefault;
      }
      if (!StarfallConvergenceDesc.equalsIgnoreCase(StarfallConvergenceDescDefault)) {
         configUpdated = true;
         StarfallConvergenceDesc = StarfallConvergenceDescDefault;
      }
      // Calling the method again straight away returns false, because every checked field then
      // matches its default, or holds a version newer than the default, which is left alone.
      return configUpdated;
   }

   /**
    * Accessors exist only for operator settings. Every setter stores its argument as given.
    */
   public boolean isCelestialEnabled() {
      return CelestialEnabled;
   }
   public void setCelestialEnabled(boolean value) {
      CelestialEnabled = value;
   }
   public float getCelestialIntervalMinMinutes() {
      return CelestialIntervalMinMinutes;
   }
   /**
    * CODEC's encoder reads the field directly, so setCelestialIntervalMinMinutes(-5) leaves -5 in
    * the field and -5 is what gets written to the file.
    */
   public void setCelestialIntervalMinMinutes(float value) {
      CelestialIntervalMinMinutes = value;
   }
   public float getCelestialIntervalMaxMinutes() {
      return CelestialIntervalMaxMinutes;
   }
   public void setCelestialIntervalMaxMinutes(float value) {
      CelestialIntervalMaxMinutes = value;
   }
   public float getCelestialCheckIntervalSeconds() {
      return CelestialCheckIntervalSeconds;
   }
   public void setCelestialCheckIntervalSeconds(float value) {
      CelestialCheckIntervalSeconds = value;
   }
   public float getCelestialSkyTransitionSeconds() {
      return CelestialSkyTransitionSeconds;
   }
   public void setCelestialSkyTransitionSeconds(float value) {
      CelestialSkyTransitionSeconds = value;
   }
   public boolean isCelestialAnnounceTitlesEnabled() {
      return CelestialAnnounceTitlesEnabled;
   }
   public void setCelestialAnnounceTitlesEnabled(boolean value) {
      CelestialAnnounceTitlesEnabled = value;
   }
   public boolean isSpiritTideEnabled() {
      return SpiritTideEnabled;
   }
   public void setSpiritTideEnabled(boolean value) {
      SpiritTideEnabled = value;
   }
   public float getSpiritTideWeight() {
      return SpiritTideWeight;
   }
   public void setSpiritTideWeight(float value) {
      SpiritTideWeight = value;
   }
   public float getSpiritTideDurationMinutes() {
      return SpiritTideDurationMinutes;
   }
   public void setSpiritTideDurationMinutes(float value) {
      SpiritTideDurationMinutes = value;
   }
   public float getSpiritTideVeinRegenMultiplier() {
      return SpiritTideVeinRegenMultiplier;
   }
   public void setSpiritTideVeinRegenMultiplier(float value) {
      SpiritTideVeinRegenMultiplier = value;
   }
   /**
    * Returns the empty string by default; otherwise it returns whatever string the file supplied
    * under Spirit-Tide-Weather.
    */
   public String getSpiritTideWeather() {
      return SpiritTideWeather;
   }
   public boolean isMeteorShowerEnabled() {
      return MeteorShowerEnabled;
   }
   public void setMeteorShowerEnabled(boolean value) {
      MeteorShowerEnabled = value;
   }
   public float getMeteorShowerWeight() {
      return MeteorShowerWeight;
   }
   public void setMeteorShowerWeight(float value) {
      MeteorShowerWeight = value;
   }
   public float getMeteorShowerDurationMinutes() {
      return MeteorShowerDurationMinutes;
   }
   public void setMeteorShowerDurationMinutes(float value) {
      MeteorShowerDurationMinutes = value;
   }
   public float getMeteorShowerSiteDensityPercent() {
      return MeteorShowerSiteDensityPercent;
   }
   public void setMeteorShowerSiteDensityPercent(float value) {
      MeteorShowerSiteDensityPercent = value;
   }
   public int getMeteorShowerVeinTier() {
      return MeteorShowerVeinTier;
   }
   public void setMeteorShowerVeinTier(int value) {
      MeteorShowerVeinTier = value;
   }
   public float getMeteorShowerVeinQi() {
      return MeteorShowerVeinQi;
   }
   public void setMeteorShowerVeinQi(float value) {
      MeteorShowerVeinQi = value;
   }
   public String getMeteorShowerWeather() {
      return MeteorShowerWeather;
   }
   public boolean isBloodMoonEnabled() {
      return BloodMoonEnabled;
   }
   public void setBloodMoonEnabled(boolean value) {
      BloodMoonEnabled = value;
   }
   public float getBloodMoonWeight() {
      return BloodMoonWeight;
   }
   public void setBloodMoonWeight(float value) {
      BloodMoonWeight = value;
   }
   public float getBloodMoonDurationMinutes() {
      return BloodMoonDurationMinutes;
   }
   public void setBloodMoonDurationMinutes(float value) {
      BloodMoonDurationMinutes = value;
   }
   public float getBloodMoonDevilDamageBonusPercent() {
      return BloodMoonDevilDamageBonusPercent;
   }
   public void setBloodMoonDevilDamageBonusPercent(float value) {
      BloodMoonDevilDamageBonusPercent = value;
   }
   public float getBloodMoonRighteousDamagePenaltyPercent() {
      return BloodMoonRighteousDamagePenaltyPercent;
   }
   public void setBloodMoonRighteousDamagePenaltyPercent(float value) {
      BloodMoonRighteousDamagePenaltyPercent = value;
   }
   public String getBloodMoonWeather() {
      return BloodMoonWeather;
   }
   /**
    * The Starfall Convergence block has getters only, so its values come solely from the field
    * declarations and the codec.
    */
   public boolean isStarfallConvergenceEnabled() {
      return StarfallConvergenceEnabled;
   }
   public float getStarfallConvergenceWeight() {
      return StarfallConvergenceWeight;
   }
   public float getStarfallConvergenceDurationMinutes() {
      return StarfallConvergenceDurationMinutes;
   }
   public float getStarfallConvergenceEnlightenmentChanceMultiplier() {
      return StarfallConvergenceEnlightenmentChanceMultiplier;
   }
   public String getStarfallConvergenceWeather() {
      return StarfallConvergenceWeather;
   }
}
