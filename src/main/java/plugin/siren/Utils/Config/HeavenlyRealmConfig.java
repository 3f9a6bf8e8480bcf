package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Operator-tunable config for the Heavenly Realm: one shared instance world above the mortal
 * realms, open only to cultivators who have reached its realm and (by default) completed a true
 * Ascension. It is entered with /cultivation heaven and left with /cultivation heaven leave.
 *
 * World events never reach it: no Calamity Beast, Void Rift, Beast Tide, rival cultivator, herb
 * scatter, forage site or formation is placed there.
 *
 * ifConfigUpdate() resets the config name, the version (when older) and the Description-* fields
 * to their defaults; all other values are left as set.
 */
public class HeavenlyRealmConfig {

   /**
    * Each KeyedCodec string is the key read from and written to the config file, so renaming a key
    * leaves any value saved under the old key unread. The " " entry always encodes a single space,
    * which keeps a blank separator line between the header and the settings.
    */
   public static final BuilderCodec<HeavenlyRealmConfig> CODEC = BuilderCodec.<HeavenlyRealmConfig>builder(HeavenlyRealmConfig.class, HeavenlyRealmConfig::new)
      .append(new KeyedCodec<>("ConfigName", Codec.STRING),
         (config, value) -> config.ConfigName = value,
         config -> config.ConfigName).add()
      .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
         (config, value) -> config.ConfigVersion = value,
         config -> config.ConfigVersion).add()
      .append(new KeyedCodec<>(" ", Codec.STRING),
         (config, value) -> config.Space = value, config -> " ").add()

      //* General/Settings
      .append(new KeyedCodec<>("Heaven-Enabled", Codec.BOOLEAN),
         (config, value) -> config.HeavenEnabled = value,
         config -> config.HeavenEnabled).add()
      .append(new KeyedCodec<>("Heaven-Unlock-Realm", Codec.STRING),
         (config, value) -> config.HeavenUnlockRealm = value,
         config -> config.HeavenUnlockRealm).add()
      .append(new KeyedCodec<>("Heaven-Requires-Ascension", Codec.BOOLEAN),
         (config, value) -> config.HeavenRequiresAscension = value,
         config -> config.HeavenRequiresAscension).add()
      .append(new KeyedCodec<>("Description-General", Codec.STRING),
         (config, value) -> config.GeneralDesc = value,
         config -> config.GeneralDesc).add()

      //* World
      .append(new KeyedCodec<>("Heaven-Instance-Name", Codec.STRING),
         (config, value) -> config.HeavenInstanceName = value,
         config -> config.HeavenInstanceName).add()
      .append(new KeyedCodec<>("Heaven-Entry-Timeout-Seconds", Codec.INTEGER),
         (config, value) -> config.HeavenEntryTimeoutSeconds = value,
         config -> config.HeavenEntryTimeoutSeconds).add()
      .append(new KeyedCodec<>("Description-World", Codec.STRING),
         (config, value) -> config.WorldDesc = value,
         config -> config.WorldDesc).add()

      .build();

   // -- Self Info
   // The default stays declared above ConfigName: field initializers run in textual order.
   private String ConfigNameDefault = "Heavenly Realm Config";
   private String ConfigName = ConfigNameDefault;
   private final int ConfigVersionDefault = 1;
   private int ConfigVersion = ConfigVersionDefault;
   private String Space = " ";// empty space for formatting

   // -- General/Settings
   private boolean HeavenEnabled = true;
   private String HeavenUnlockRealm = "Void Refinement"; // by name or 1-based index, see CultivationRealm.fromName
   private boolean HeavenRequiresAscension = true;
   private String GeneralDescDefault = "Heaven-Enabled is the master switch for entering the Heavenly Realm; players already inside may still leave while it is off. "
      + "Heaven-Unlock-Realm (by name or 1-based index, see CultivationRealm.fromName; an unknown name disables the realm gate) is the realm a cultivator must have reached, "
      + "and with Heaven-Requires-Ascension they must also have completed at least one Ascension (a peak or a prestige ascension).";
   private String GeneralDesc = GeneralDescDefault;

   // -- World
   private String HeavenInstanceName = "Cultivation_HeavenlyRealm"; // PLACEHOLDER instance asset name
   private int HeavenEntryTimeoutSeconds = 35;
   private String WorldDescDefault = "Heaven-Instance-Name is the instance asset the Heavenly Realm world is spawned from the first time anyone enters; every later entry joins that same world. "
      + "Heaven-Entry-Timeout-Seconds bounds how long a player waits for the world to finish loading before being told the entry failed. "
      + "Each player's way back (the world and spot they entered from) is saved, so leaving still works after a restart.";
   private String WorldDesc = WorldDescDefault;

   // Resets the config name, an older version and the description fields to their defaults; returns true if anything changed
   public boolean ifConfigUpdate() {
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
      if (!GeneralDesc.equalsIgnoreCase(GeneralDescDefault)) {
         configUpdated = true;
         GeneralDesc = GeneralDescDefault;
      }
      if (!WorldDesc.equalsIgnoreCase(WorldDescDefault)) {
         configUpdated = true;
         WorldDesc = WorldDescDefault;
      }
      return configUpdated;
   }

   /**
    * Read-only accessors for the operator settings; only the config file sets them.
    */
   public boolean isHeavenEnabled() {
      return HeavenEnabled;
   }
   public String getHeavenUnlockRealm() {
      return HeavenUnlockRealm;
   }
   public boolean isHeavenRequiresAscension() {
      return HeavenRequiresAscension;
   }
   public String getHeavenInstanceName() {
      return HeavenInstanceName;
   }
   public int getHeavenEntryTimeoutSeconds() {
      return HeavenEntryTimeoutSeconds;
   }
}
