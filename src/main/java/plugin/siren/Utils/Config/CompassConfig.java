/*
 * Holds the single on/off switch for the compass feature, with a name, version and description
 * that CODEC reads from and writes to the config file. After decoding, ifConfigUpdate puts the
 * name and description back to their built-in text and raises a version lower than 1, returning
 * whether any of them changed.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class CompassConfig {
    /**
     * The " " key loads into Space but is always written back as a single space. Compass-Enabled
     * and the description are stored exactly as decoded, with no checks.
     */
    public static final BuilderCodec<CompassConfig> CODEC =
            BuilderCodec.builder(CompassConfig.class, CompassConfig::new)
                    .append(new KeyedCodec<>("ConfigName", Codec.STRING), (cfg, v) -> cfg.ConfigName = v, cfg -> cfg.ConfigName).add()
                    .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (cfg, v) -> cfg.ConfigVersion = v, cfg -> cfg.ConfigVersion).add()
                    .append(new KeyedCodec<>(" ", Codec.STRING), (cfg, v) -> cfg.Space = v, cfg -> " ").add()
                    .append(new KeyedCodec<>("Compass-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.CompassEnabled = v, cfg -> cfg.CompassEnabled).add()
                    .append(new KeyedCodec<>("Description-Compass", Codec.STRING), (cfg, v) -> cfg.CompassDesc = v, cfg -> cfg.CompassDesc).add()
                    .build();

    private String ConfigNameDefault = "Compass Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = 1;

    private boolean CompassEnabled = true;

    private String CompassDescDefault = "Compass-Enabled is the master switch for the Progression Compass, the standalone page (reached from the Misc nav page) that always shows a cultivator's top 3 unexplored-or-pending suggestions across every subsystem this mod ships. Off shows a disabled label instead of computing or rendering anything.";
    private String CompassDesc = CompassDescDefault;

    private String Space = " ";

    /**
     * The comparisons ignore case, so a stored description that differs from the default only in
     * capitalization is kept. A stored version above 1 is also kept, since only a lower version is
     * raised.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!CompassDesc.equalsIgnoreCase(CompassDescDefault)) {
            configUpdated = true;
            CompassDesc = CompassDescDefault;
        }
        return configUpdated;
    }

    public boolean isCompassEnabled() {
        return CompassEnabled;
    }

    /**
     * Changes only the in-memory flag; it reaches the file only when this object is next encoded
     * with CODEC.
     */
    public void setCompassEnabled(boolean value) {
        CompassEnabled = value;
    }
}
