package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Land protection settings: which claims guard their ground and how often a refused player is
 * told why. Loaded and saved through CODEC. The description text is reset from code by
 * ifConfigUpdate; the switches are left as loaded.
 */
public class LandConfig {

    /**
     * The blank " " key's encoder always writes a single space, whatever was read into Space. The
     * hyphenated key strings are what appear in the file, so renaming one changes the file format.
     */
    public static final BuilderCodec<LandConfig> CODEC = BuilderCodec
            .builder(LandConfig.class, LandConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("Land-Protection-Enabled", Codec.BOOLEAN), (o, v) -> o.LandProtectionEnabled = v, o -> o.LandProtectionEnabled).add()
            .append(new KeyedCodec<>("Protect-Sect-Halls", Codec.BOOLEAN), (o, v) -> o.ProtectSectHalls = v, o -> o.ProtectSectHalls).add()
            .append(new KeyedCodec<>("Protect-Sect-Buildings", Codec.BOOLEAN), (o, v) -> o.ProtectSectBuildings = v, o -> o.ProtectSectBuildings).add()
            .append(new KeyedCodec<>("Protect-Dwellings", Codec.BOOLEAN), (o, v) -> o.ProtectDwellings = v, o -> o.ProtectDwellings).add()
            .append(new KeyedCodec<>("Protect-Lapsed-Dwellings", Codec.BOOLEAN), (o, v) -> o.ProtectLapsedDwellings = v, o -> o.ProtectLapsedDwellings).add()
            .append(new KeyedCodec<>("Protect-During-Siege", Codec.BOOLEAN), (o, v) -> o.ProtectDuringSiege = v, o -> o.ProtectDuringSiege).add()
            .append(new KeyedCodec<>("Denied-Message-Cooldown-Seconds", Codec.FLOAT), (o, v) -> o.DeniedMessageCooldownSeconds = v, o -> o.DeniedMessageCooldownSeconds).add()
            .append(new KeyedCodec<>("Description-Land-Protection", Codec.STRING), (o, v) -> o.LandProtectionDesc = v, o -> o.LandProtectionDesc).add()
            .build();

    // CHANGE this when making change to the class
    private String ConfigNameDefault = "Land Protection Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * Raising this makes ifConfigUpdate report every file saved with a lower ConfigVersion as
     * updated. It is an instance constant and is never serialized itself.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean LandProtectionEnabled = true;
    private boolean ProtectSectHalls = true;
    private boolean ProtectSectBuildings = true;
    private boolean ProtectDwellings = true;
    /**
     * Off by default: an abode whose upkeep has run out stops guarding its ground, so a forgotten
     * claim does not lock a chunk away for ever.
     */
    private boolean ProtectLapsedDwellings = false;
    /**
     * Off by default: while a siege on a sect is in its contest phase, that sect's land stands open
     * to everyone.
     */
    private boolean ProtectDuringSiege = false;
    /** Refusals are still enforced during the gap; only the chat line is held back. */
    private float DeniedMessageCooldownSeconds = 2.5f;

    private String LandProtectionDescDefault = "Land-Protection-Enabled is the master toggle for claim protection (/land). "
            + "A claimed chunk guards four actions - breaking blocks, placing blocks, using blocks (doors, chests, benches) "
            + "and hurting the creatures on it - and each claim keeps one rule set for its own people and one for "
            + "outsiders, edited on the land page. Protect-Sect-Halls and Protect-Sect-Buildings switch protection on "
            + "for a sect's hall chunk and for the chunks its buildings stand on; a sect's leader, elders, trusted "
            + "guests and allied sects always pass there. Protect-Dwellings guards every cave abode and sect spring "
            + "while its upkeep holds, and Protect-Lapsed-Dwellings keeps guarding one whose upkeep has run out. "
            + "With Protect-During-Siege off, a sect's land stands open while a siege against it is in its contest "
            + "phase. Denied-Message-Cooldown-Seconds is the least time between two 'you may not' lines to the same "
            + "player; the action is refused either way. Players with the cultivation.land.bypass permission, or an "
            + "active admin bypass, are never refused.";
    /**
     * Overwritten by ifConfigUpdate whenever it differs from the default other than by letter
     * case, so edits made in the file do not last.
     */
    private String LandProtectionDesc = LandProtectionDescDefault;

    /**
     * Only ever set from the file. The codec never reads it back when writing.
     */
    private String Space = " ";

    /**
     * Brings the name, version and description text in line with the code defaults and returns
     * true if any of them changed. The switches are never touched, so user settings survive an
     * upgrade.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        // The comparison ignores case, so a name or description that differs only in letter case
        // is kept as loaded and does not count as a change.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // Only an older version is raised; a newer stored version is left alone.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!LandProtectionDesc.equalsIgnoreCase(LandProtectionDescDefault)) {
            configUpdated = true;
            LandProtectionDesc = LandProtectionDescDefault;
        }
        return configUpdated;
    }

    public boolean isLandProtectionEnabled() { return LandProtectionEnabled; }

    public boolean isProtectSectHalls() { return ProtectSectHalls; }

    public boolean isProtectSectBuildings() { return ProtectSectBuildings; }

    public boolean isProtectDwellings() { return ProtectDwellings; }

    public boolean isProtectLapsedDwellings() { return ProtectLapsedDwellings; }

    public boolean isProtectDuringSiege() { return ProtectDuringSiege; }

    public float getDeniedMessageCooldownSeconds() { return DeniedMessageCooldownSeconds; }
}
