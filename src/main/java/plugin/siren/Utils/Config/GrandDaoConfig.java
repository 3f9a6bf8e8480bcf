/*
 * Holds the Grand Dao capstone settings and maps them to named keys through CODEC for loading and
 * saving. These are two switches and one forge-count threshold. The threshold is kept at 1 or more
 * on every path in: decoding, the setter and the getter. ifConfigUpdate works as in
 * FormationConfig: it restores the name, a lower version and the single description text, and
 * reports whether anything changed.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class GrandDaoConfig {
    /**
     * Uses the same builder pattern as FormationConfig, including the single-space spacer key,
     * whose getter always writes a space. The threshold's setter lambda clamps on decode, so a
     * stored 0 or -4 loads as 1.
     */
    public static final BuilderCodec<GrandDaoConfig> CODEC = (((((((BuilderCodec.builder(GrandDaoConfig.class, GrandDaoConfig::new)
        .append(new KeyedCodec<>("ConfigName", Codec.STRING),
            (config, value) -> config.ConfigName = value,
            config -> config.ConfigName)
        .add())
        .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
            (config, value) -> config.ConfigVersion = value,
            config -> config.ConfigVersion)
        .add())
        .append(new KeyedCodec<>(" ", Codec.STRING),
            (config, value) -> config.Space = value,
            config -> " ")
        .add())
        .append(new KeyedCodec<>("Grand-Dao-Enabled", Codec.BOOLEAN),
            (config, value) -> config.GrandDaoEnabled = value,
            config -> config.GrandDaoEnabled)
        .add())
        .append(new KeyedCodec<>("Grand-Dao-Forging-Max-Tier-Threshold", Codec.INTEGER),
            (config, value) -> config.GrandDaoForgingMaxTierThreshold = Math.max(1, value),
            config -> config.GrandDaoForgingMaxTierThreshold)
        .add())
        .append(new KeyedCodec<>("Grand-Dao-Aura-Enabled", Codec.BOOLEAN),
            (config, value) -> config.GrandDaoAuraEnabled = value,
            config -> config.GrandDaoAuraEnabled)
        .add())
        .append(new KeyedCodec<>("Description-GrandDao", Codec.STRING),
            (config, value) -> config.GrandDaoDesc = value,
            config -> config.GrandDaoDesc)
        .add()).build();

    private String ConfigNameDefault = "Grand Dao Config";
    private String ConfigName = ConfigNameDefault;

    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean GrandDaoEnabled = true;
    /**
     * The number of lifetime max-tier successful forges the capstone requires, per the description
     * text; defaults to 3.
     */
    private int GrandDaoForgingMaxTierThreshold = 3;
    private boolean GrandDaoAuraEnabled = true;
    /**
     * Shown to server owners only. ifConfigUpdate overwrites any edited copy with this text.
     */
    private String GrandDaoDescDefault = "Grand Dao Config (万法归宗) tunes the Grand Dao Capstone - the breadth-mastery endgame that requires PROVEN, currently-true mastery across five unrelated subsystems at once: maxed Alchemy mastery, maxed Talisman mastery, Grand-Dao-Forging-Max-Tier-Threshold lifetime max-tier successful forges, any one Personal Dao fully comprehended, and Sect-Library-Patron-Title-Threshold lifetime Sect Library funding. All five are live-derived, exactly like the Ascension Capstone's own Transcendent milestone - there is no persisted 'once granted, always granted' flag, so the title and standing aura can revert if a condition later becomes untrue (the Personal Dao leg is the only one that can, via setting a Way aside or Devil Dao's own decay), while the one exclusive technique it grants stays learned forever once earned. Grand-Dao-Enabled is the master switch. Grand-Dao-Forging-Max-Tier-Threshold is the only genuinely new threshold this feature needs - every other leg reuses an existing config value or already-tracked stat. Grand-Dao-Aura-Enabled is the standing jade aura's own server-wide kill switch; the per-player opt-out lives on the Settings page like every other flex aura here.";
    private String GrandDaoDesc = GrandDaoDescDefault;

    private String Space = " ";

    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // Only raises the version: a loaded 0 becomes 1, while a loaded 2 is kept.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        if (!GrandDaoDesc.equalsIgnoreCase(GrandDaoDescDefault)) {
            configUpdated = true;
            GrandDaoDesc = GrandDaoDescDefault;
        }

        return configUpdated;
    }

    public boolean isGrandDaoEnabled() {
        return GrandDaoEnabled;
    }

    public void setGrandDaoEnabled(boolean value) {
        GrandDaoEnabled = value;
    }

    /**
     * Clamps again on read, matching the decode lambda and the setter. A field holding 3 returns
     * 3, and no path yields less than 1.
     */
    public int getGrandDaoForgingMaxTierThreshold() {
        return Math.max(1, GrandDaoForgingMaxTierThreshold);
    }

    public void setGrandDaoForgingMaxTierThreshold(int value) {
        GrandDaoForgingMaxTierThreshold = Math.max(1, value);
    }

    /**
     * Server-wide switch for the standing aura, stored apart from GrandDaoEnabled. This class does
     * not make one depend on the other.
     */
    public boolean isGrandDaoAuraEnabled() {
        return GrandDaoAuraEnabled;
    }

    public void setGrandDaoAuraEnabled(boolean value) {
        GrandDaoAuraEnabled = value;
    }
}
