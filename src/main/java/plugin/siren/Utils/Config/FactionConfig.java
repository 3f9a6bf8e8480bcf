package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings for faction standing: the three great factions of the world, the standing a player
 * earns with them, and the tier thresholds shown on the faction page.
 */
public class FactionConfig {
    /**
     * Values are stored as read and bounded by the getters. The three thresholds are separate
     * numbers and nothing checks their order against each other. The " " key always writes a
     * single space, whatever was read under it.
     */
    public static final BuilderCodec<FactionConfig> CODEC = BuilderCodec.builder(FactionConfig.class, FactionConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (cfg, v) -> cfg.ConfigName = v, cfg -> cfg.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (cfg, v) -> cfg.ConfigVersion = v, cfg -> cfg.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (cfg, v) -> cfg.Space = v, cfg -> " ").add()
            .append(new KeyedCodec<>("Faction-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.FactionEnabled = v, cfg -> cfg.FactionEnabled).add()
            .append(new KeyedCodec<>("Faction-Standing-Per-Quest-Chain", Codec.FLOAT), (cfg, v) -> cfg.FactionStandingPerQuestChain = v, cfg -> cfg.FactionStandingPerQuestChain).add()
            .append(new KeyedCodec<>("Faction-Friendly-Threshold", Codec.FLOAT), (cfg, v) -> cfg.FriendlyThreshold = v, cfg -> cfg.FriendlyThreshold).add()
            .append(new KeyedCodec<>("Faction-Honored-Threshold", Codec.FLOAT), (cfg, v) -> cfg.HonoredThreshold = v, cfg -> cfg.HonoredThreshold).add()
            .append(new KeyedCodec<>("Faction-Exalted-Threshold", Codec.FLOAT), (cfg, v) -> cfg.ExaltedThreshold = v, cfg -> cfg.ExaltedThreshold).add()
            .append(new KeyedCodec<>("Faction-Opposing-Path-Gain-Multiplier", Codec.FLOAT), (cfg, v) -> cfg.OpposingPathGainMultiplier = v, cfg -> cfg.OpposingPathGainMultiplier).add()
            .append(new KeyedCodec<>("Faction-Opposing-Path-Exalted-Multiplier", Codec.FLOAT), (cfg, v) -> cfg.OpposingPathExaltedMultiplier = v, cfg -> cfg.OpposingPathExaltedMultiplier).add()
            .append(new KeyedCodec<>("Description-Faction", Codec.STRING), (cfg, v) -> cfg.FactionDesc = v, cfg -> cfg.FactionDesc).add()
            .build();

    private String ConfigNameDefault = "Faction Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean FactionEnabled = true;
    /** Standing granted, with the faction of the player's own path, per finished quest chain. */
    private float FactionStandingPerQuestChain = 25.0f;
    /**
     * Tier floors. Below Friendly a player is Neutral. With the defaults, 600 standing is Honored
     * and 1,500 reaches Exalted.
     */
    private float FriendlyThreshold = 100.0f;
    private float HonoredThreshold = 500.0f;
    private float ExaltedThreshold = 1500.0f;
    /** Scales every gain with a faction whose path opposes the player's own. */
    private float OpposingPathGainMultiplier = 0.5f;
    /**
     * The ceiling, as a fraction of ExaltedThreshold, on standing with a faction of the opposing
     * path. 0.9 keeps an opposing cultivator at Honored for good; 1.0 or more lets them reach
     * Exalted.
     */
    private float OpposingPathExaltedMultiplier = 0.9f;

    private String FactionDescDefault = "Faction-Enabled is the master toggle for faction standing, shown on the faction page (/cultivation faction). Three great factions watch the world: the righteous Azure Dawn, the devil-path Blood Lotus and the unaligned Jade Caravan League. Standing is earned from campaign and quest rewards, and every finished quest chain adds Faction-Standing-Per-Quest-Chain with the faction of the cultivator's own path (Righteous, Devil or Unaligned - see /cultivation dao). Standing reaches Friendly at Faction-Friendly-Threshold, Honored at Faction-Honored-Threshold and Exalted at Faction-Exalted-Threshold; Exalted with a faction also earns its title. The Righteous and Devil paths oppose each other: a gain with the faction of the opposing path is multiplied by Faction-Opposing-Path-Gain-Multiplier, and that standing can never rise above Faction-Opposing-Path-Exalted-Multiplier times the Exalted threshold (below 1.0 an opposing cultivator can never become Exalted). The unaligned faction opposes no one.";
    private String FactionDesc = FactionDescDefault;

    private String Space = " ";

    /**
     * Restores the name and description to their defaults and raises an older version, returning
     * true if any changed. The tunable values are never reset. Case-only differences are ignored.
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
        if (!FactionDesc.equalsIgnoreCase(FactionDescDefault)) {
            configUpdated = true;
            FactionDesc = FactionDescDefault;
        }
        return configUpdated;
    }

    public boolean isFactionEnabled() {
        return FactionEnabled;
    }

    public void setFactionEnabled(boolean value) {
        FactionEnabled = value;
    }

    public float getFactionStandingPerQuestChain() {
        return Math.max(0.0f, FactionStandingPerQuestChain);
    }

    public void setFactionStandingPerQuestChain(float value) {
        FactionStandingPerQuestChain = value;
    }

    public float getFriendlyThreshold() {
        return Math.max(0.0f, FriendlyThreshold);
    }

    public void setFriendlyThreshold(float value) {
        FriendlyThreshold = value;
    }

    public float getHonoredThreshold() {
        return Math.max(0.0f, HonoredThreshold);
    }

    public void setHonoredThreshold(float value) {
        HonoredThreshold = value;
    }

    public float getExaltedThreshold() {
        return Math.max(0.0f, ExaltedThreshold);
    }

    public void setExaltedThreshold(float value) {
        ExaltedThreshold = value;
    }

    /**
     * A negative multiplier reads as 0, which stops opposing-path gains entirely rather than
     * turning them into losses.
     */
    public float getOpposingPathGainMultiplier() {
        return Math.max(0.0f, OpposingPathGainMultiplier);
    }

    public void setOpposingPathGainMultiplier(float value) {
        OpposingPathGainMultiplier = value;
    }

    public float getOpposingPathExaltedMultiplier() {
        return Math.max(0.0f, OpposingPathExaltedMultiplier);
    }

    public void setOpposingPathExaltedMultiplier(float value) {
        OpposingPathExaltedMultiplier = value;
    }
}
