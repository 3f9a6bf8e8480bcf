package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings shared by every race, as opposed to the per-race files under {@code Race/}.
 */
public class RaceSystemConfig {
    /**
     * The " " key always writes a single space, whatever was read under it.
     */
    public static final BuilderCodec<RaceSystemConfig> CODEC =
            BuilderCodec.builder(RaceSystemConfig.class, RaceSystemConfig::new)
                    .append(new KeyedCodec<>("ConfigName", Codec.STRING), (cfg, v) -> cfg.ConfigName = v, cfg -> cfg.ConfigName).add()
                    .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (cfg, v) -> cfg.ConfigVersion = v, cfg -> cfg.ConfigVersion).add()
                    .append(new KeyedCodec<>(" ", Codec.STRING), (cfg, v) -> cfg.Space = v, cfg -> " ").add()
                    .append(new KeyedCodec<>("Race-Admin-Bypasses-Realm-Gate", Codec.BOOLEAN), (cfg, v) -> cfg.RaceAdminBypassesRealmGate = v, cfg -> cfg.RaceAdminBypassesRealmGate).add()
                    .append(new KeyedCodec<>("Description-Race-Admin-Bypasses-Realm-Gate", Codec.STRING), (cfg, v) -> cfg.RaceAdminBypassesRealmGateDesc = v, cfg -> cfg.RaceAdminBypassesRealmGateDesc).add()
                    .build();

    private String ConfigNameDefault = "Race System Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = 1;

    private boolean RaceAdminBypassesRealmGate = true;

    private String RaceAdminBypassesRealmGateDescDefault = "Race-Admin-Bypasses-Realm-Gate decides whether an admin setting a player's race ignores that race's Unlock-Realm (from its file under Race/). On (the default), the admin override applies any registered race regardless of the player's realm; off, the override only applies races the player could also pick from the race menu. Either way the override never consumes one of the player's race changes.";
    private String RaceAdminBypassesRealmGateDesc = RaceAdminBypassesRealmGateDescDefault;

    private String Space = " ";

    /**
     * Restores the name and description to their defaults and raises an older version, returning
     * true if any changed. The switch itself is never reset, so an admin's choice survives.
     * Differences only in letter case are ignored.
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
        if (!RaceAdminBypassesRealmGateDesc.equalsIgnoreCase(RaceAdminBypassesRealmGateDescDefault)) {
            configUpdated = true;
            RaceAdminBypassesRealmGateDesc = RaceAdminBypassesRealmGateDescDefault;
        }
        return configUpdated;
    }

    public boolean isRaceAdminBypassesRealmGate() {
        return RaceAdminBypassesRealmGate;
    }

    /**
     * This only assigns the field. Nothing in this class writes the change back to the file.
     */
    public void setRaceAdminBypassesRealmGate(boolean value) {
        RaceAdminBypassesRealmGate = value;
    }
}
