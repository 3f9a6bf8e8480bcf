/*
 * Holds the combat-depth settings that the Hytale codec reads from and writes to the config file.
 * These are a technique-interrupt toggle and health-percent threshold, two punish-window
 * bonus/duration pairs, and a spirit-stone reward toggle and amount. CODEC maps each hyphenated
 * key to a field and clamps every numeric value at zero as it is decoded. After decoding,
 * ifConfigUpdate restores the name and description to their built-in text, raises an outdated
 * version number, and reports whether anything was rewritten.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class CombatDepthConfig {
    /**
     * Each append pairs a key with a setter used on decode and a getter used on encode. The four
     * float keys and the spirit-stone key pass through Math.max before storing, so a loaded -3.5
     * becomes 0.0 and a loaded 7 stays 7. Booleans and strings are stored as given. The " " key is
     * read into Space but always encoded as a single space, whatever was loaded.
     */
    public static final BuilderCodec<CombatDepthConfig> CODEC =
            BuilderCodec.builder(CombatDepthConfig.class, CombatDepthConfig::new)
                    .append(new KeyedCodec<>("ConfigName", Codec.STRING), (cfg, v) -> cfg.ConfigName = v, cfg -> cfg.ConfigName).add()
                    .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (cfg, v) -> cfg.ConfigVersion = v, cfg -> cfg.ConfigVersion).add()
                    .append(new KeyedCodec<>(" ", Codec.STRING), (cfg, v) -> cfg.Space = v, cfg -> " ").add()
                    .append(new KeyedCodec<>("Technique-Interrupt-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.TechniqueInterruptEnabled = v, cfg -> cfg.TechniqueInterruptEnabled).add()
                    .append(new KeyedCodec<>("Technique-Interrupt-Min-Damage-Percent-Of-Max-Health", Codec.FLOAT), (cfg, v) -> cfg.TechniqueInterruptMinDamagePercentOfMaxHealth = Math.max(0.0f, v), cfg -> cfg.TechniqueInterruptMinDamagePercentOfMaxHealth).add()
                    .append(new KeyedCodec<>("Punish-Window-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.PunishWindowEnabled = v, cfg -> cfg.PunishWindowEnabled).add()
                    .append(new KeyedCodec<>("Punish-Window-Interrupt-Bonus-Percent", Codec.FLOAT), (cfg, v) -> cfg.PunishWindowInterruptBonusPercent = Math.max(0.0f, v), cfg -> cfg.PunishWindowInterruptBonusPercent).add()
                    .append(new KeyedCodec<>("Punish-Window-Interrupt-Duration-Seconds", Codec.FLOAT), (cfg, v) -> cfg.PunishWindowInterruptDurationSeconds = Math.max(0.0f, v), cfg -> cfg.PunishWindowInterruptDurationSeconds).add()
                    .append(new KeyedCodec<>("Punish-Window-Counter-Hit-Bonus-Percent", Codec.FLOAT), (cfg, v) -> cfg.PunishWindowCounterHitBonusPercent = Math.max(0.0f, v), cfg -> cfg.PunishWindowCounterHitBonusPercent).add()
                    .append(new KeyedCodec<>("Punish-Window-Counter-Hit-Duration-Seconds", Codec.FLOAT), (cfg, v) -> cfg.PunishWindowCounterHitDurationSeconds = Math.max(0.0f, v), cfg -> cfg.PunishWindowCounterHitDurationSeconds).add()
                    .append(new KeyedCodec<>("Wuxing-Pvp-Reward-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.WuxingPvpRewardEnabled = v, cfg -> cfg.WuxingPvpRewardEnabled).add()
                    .append(new KeyedCodec<>("Wuxing-Pvp-Reward-Spirit-Stones", Codec.INTEGER), (cfg, v) -> cfg.setWuxingPvpRewardSpiritStones(v), cfg -> cfg.WuxingPvpRewardSpiritStones).add()
                    .append(new KeyedCodec<>("Description-Combat-Depth", Codec.STRING), (cfg, v) -> cfg.DescriptionCombatDepth = v, cfg -> cfg.DescriptionCombatDepth).add()
                    .build();

    private String ConfigNameDefault = "Combat Depth Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Final, and used only when ConfigVersion is lower, so a newer stored version is kept rather
     * than lowered.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = 1;

    /**
     * Receives whatever string the " " key carried when decoded.
     */
    private String Space = " ";

    private boolean TechniqueInterruptEnabled = true;
    /**
     * Percent of a target's max health, not a flat damage threshold.
     */
    private float TechniqueInterruptMinDamagePercentOfMaxHealth = 8.0f;

    private boolean PunishWindowEnabled = true;
    /**
     * The interrupt pair and the counter-hit pair are separate bonus/duration settings. Each is
     * clamped to zero or more only on decode, not in these initializers.
     */
    private float PunishWindowInterruptBonusPercent = 12.0f;
    private float PunishWindowInterruptDurationSeconds = 4.0f;
    private float PunishWindowCounterHitBonusPercent = 6.0f;
    private float PunishWindowCounterHitDurationSeconds = 2.0f;

    private boolean WuxingPvpRewardEnabled = true;
    /**
     * Kept at zero or more both on decode and through setWuxingPvpRewardSpiritStones, because
     * CODEC routes this key through that setter.
     */
    private int WuxingPvpRewardSpiritStones = 5;

    /**
     * Kept as the default so ifConfigUpdate can overwrite any edited copy of the description with
     * this text.
     */
    private String DescriptionCombatDepthDefault = "Combat Depth adds three related PvP mechanics. Technique Interrupts: a hard-enough hit against a cultivator mid-gathering (Technique-Interrupt-Min-Damage-Percent-Of-Max-Health, a percent of max health, not a flat threshold) breaks their charged technique outright. Punish Windows: landing an interrupt, or simply landing a Wu Xing-favorable hit, opens a short one-shot bonus-damage window against that same target for whoever landed it - consumed by their very next hit on that target, never a sustained buff. General Wu Xing PvP Reward: a favorable-matchup PvP kill pays a flat Spirit Stone grant, excluding any sanctioned duel (plain or Dao) - a duel already has its own stakes.";
    private String DescriptionCombatDepth = DescriptionCombatDepthDefault;

    /**
     * Resets the name and description when they differ from their defaults ignoring case, and
     * lifts ConfigVersion when it is lower. Returns true if any of the three changed, so the
     * caller can tell the stored copy is out of date. Example: a loaded version of 0 becomes 1 and
     * the call returns true, while a description differing only in letter case is left as loaded.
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
        if (!DescriptionCombatDepth.equalsIgnoreCase(DescriptionCombatDepthDefault)) {
            configUpdated = true;
            DescriptionCombatDepth = DescriptionCombatDepthDefault;
        }
        return configUpdated;
    }

    public boolean isTechniqueInterruptEnabled() {
        return TechniqueInterruptEnabled;
    }

    public float getTechniqueInterruptMinDamagePercentOfMaxHealth() {
        return TechniqueInterruptMinDamagePercentOfMaxHealth;
    }

    public boolean isPunishWindowEnabled() {
        return PunishWindowEnabled;
    }

    public float getPunishWindowInterruptBonusPercent() {
        return PunishWindowInterruptBonusPercent;
    }

    public float getPunishWindowInterruptDurationSeconds() {
        return PunishWindowInterruptDurationSeconds;
    }

    public float getPunishWindowCounterHitBonusPercent() {
        return PunishWindowCounterHitBonusPercent;
    }

    public float getPunishWindowCounterHitDurationSeconds() {
        return PunishWindowCounterHitDurationSeconds;
    }

    public boolean isWuxingPvpRewardEnabled() {
        return WuxingPvpRewardEnabled;
    }

    public int getWuxingPvpRewardSpiritStones() {
        return WuxingPvpRewardSpiritStones;
    }

    /**
     * Math.max keeps the reward at zero or above, e.g. -10 becomes 0 and 5 stays 5.
     */
    public void setWuxingPvpRewardSpiritStones(int value) {
        WuxingPvpRewardSpiritStones = Math.max(0, value);
    }
}
