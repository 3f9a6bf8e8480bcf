package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings for Heavenly Oaths ({@code /cultivation oath}): which oaths may be sworn, how long an
 * offer waits, and what breaking one costs - Qi, karma and a Dao Heart flaw.
 */
public class OathConfig {
    /**
     * Values are stored as read and bounded by the getters. The " " key always writes a single
     * space, whatever was read under it.
     */
    public static final BuilderCodec<OathConfig> CODEC = BuilderCodec.builder(OathConfig.class, OathConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (cfg, v) -> cfg.ConfigName = v, cfg -> cfg.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (cfg, v) -> cfg.ConfigVersion = v, cfg -> cfg.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (cfg, v) -> cfg.Space = v, cfg -> " ").add()
            .append(new KeyedCodec<>("Oaths-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.OathsEnabled = v, cfg -> cfg.OathsEnabled).add()
            .append(new KeyedCodec<>("Oath-Non-Aggression-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.OathNonAggressionEnabled = v, cfg -> cfg.OathNonAggressionEnabled).add()
            .append(new KeyedCodec<>("Oath-Sect-Loyalty-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.OathSectLoyaltyEnabled = v, cfg -> cfg.OathSectLoyaltyEnabled).add()
            .append(new KeyedCodec<>("Oath-Wagered-Duel-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.OathWageredDuelEnabled = v, cfg -> cfg.OathWageredDuelEnabled).add()
            .append(new KeyedCodec<>("Oath-Master-Teach-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.OathMasterTeachEnabled = v, cfg -> cfg.OathMasterTeachEnabled).add()
            .append(new KeyedCodec<>("Oath-Offer-Expiry-Seconds", Codec.FLOAT), (cfg, v) -> cfg.OathOfferExpirySeconds = v, cfg -> cfg.OathOfferExpirySeconds).add()
            .append(new KeyedCodec<>("Oath-Max-Wager", Codec.INTEGER), (cfg, v) -> cfg.OathMaxWager = v, cfg -> cfg.OathMaxWager).add()
            .append(new KeyedCodec<>("Breach-Qi-Loss-Percent", Codec.FLOAT), (cfg, v) -> cfg.BreachQiLossPercent = v, cfg -> cfg.BreachQiLossPercent).add()
            .append(new KeyedCodec<>("Breach-Karma-Swing", Codec.FLOAT), (cfg, v) -> cfg.BreachKarmaSwing = v, cfg -> cfg.BreachKarmaSwing).add()
            .append(new KeyedCodec<>("Flaw-Base-Duration-Minutes", Codec.FLOAT), (cfg, v) -> cfg.FlawBaseDurationMinutes = v, cfg -> cfg.FlawBaseDurationMinutes).add()
            .append(new KeyedCodec<>("Flaw-Severity-Percent", Codec.FLOAT), (cfg, v) -> cfg.FlawSeverityPercent = v, cfg -> cfg.FlawSeverityPercent).add()
            .append(new KeyedCodec<>("Flaw-Heart-Devil-Risk-Increase-Percent", Codec.FLOAT), (cfg, v) -> cfg.FlawHeartDevilRiskIncreasePercent = v, cfg -> cfg.FlawHeartDevilRiskIncreasePercent).add()
            .append(new KeyedCodec<>("Flaw-Companion-Cure-Multiplier", Codec.FLOAT), (cfg, v) -> cfg.FlawCompanionCureMultiplier = v, cfg -> cfg.FlawCompanionCureMultiplier).add()
            .append(new KeyedCodec<>("Flaw-Companion-Radius-Blocks", Codec.FLOAT), (cfg, v) -> cfg.FlawCompanionRadiusBlocks = v, cfg -> cfg.FlawCompanionRadiusBlocks).add()
            .append(new KeyedCodec<>("Flaw-Reminder-Interval-Seconds", Codec.FLOAT), (cfg, v) -> cfg.FlawReminderIntervalSeconds = v, cfg -> cfg.FlawReminderIntervalSeconds).add()
            .append(new KeyedCodec<>("Description-Oaths", Codec.STRING), (cfg, v) -> cfg.OathsDesc = v, cfg -> cfg.OathsDesc).add()
            .build();

    private String ConfigNameDefault = "Oath Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean OathsEnabled = true;
    private boolean OathNonAggressionEnabled = true;
    private boolean OathSectLoyaltyEnabled = true;
    private boolean OathWageredDuelEnabled = true;
    private boolean OathMasterTeachEnabled = true;
    /** How long an offered oath waits for the other party to swear it. */
    private float OathOfferExpirySeconds = 120.0f;
    /** The largest Qi wager a wagered-duel oath may name. */
    private int OathMaxWager = 500;
    /** Share of the breaker's current Qi lost on a breach. */
    private float BreachQiLossPercent = 10.0f;
    /** Karma the breaker takes on, before the karma cap. */
    private float BreachKarmaSwing = 15.0f;
    /**
     * The Dao Heart flaw a breach leaves: how long it lasts, how much it cuts Qi gain, and how
     * much Heart-Devil risk it adds while it lasts.
     */
    private float FlawBaseDurationMinutes = 60.0f;
    private float FlawSeverityPercent = 20.0f;
    private float FlawHeartDevilRiskIncreasePercent = 10.0f;
    /**
     * A companion within FlawCompanionRadiusBlocks makes the flaw heal this many times as fast.
     * With 2.0 an hour-long flaw heals in half an hour of company.
     */
    private float FlawCompanionCureMultiplier = 2.0f;
    private float FlawCompanionRadiusBlocks = 8.0f;
    private float FlawReminderIntervalSeconds = 300.0f;

    private String OathsDescDefault = "Oaths-Enabled is the master toggle for Heavenly Oaths (/cultivation oath). One player offers an oath (/cultivation oath swear <player> <type> [wager]) and the other swears it by accepting within Oath-Offer-Expiry-Seconds; each type has its own switch. non_aggression (Oath-Non-Aggression-Enabled) binds both: neither may strike the other - a hit caught in the splash of an area technique is forgiven, a direct hit is a breach. sect_loyalty (Oath-Sect-Loyalty-Enabled) is sworn by a member to a fellow member's sect: striking a member of that sect or leaving it is a breach. wagered_duel (Oath-Wagered-Duel-Enabled) starts a duel for a Qi wager of at most Oath-Max-Wager the moment it is sworn: the oath is kept when the duel is decided, and whoever flees it by leaving the server breaks it (the breach lands when they return). master_teach (Oath-Master-Teach-Enabled) may only be sworn across a live master-disciple bond and binds the master: a master who walks away from the disciple breaks it, while a disciple who leaves ends it cleanly. Renouncing an oath you are bound by is a breach; releasing someone from an oath sworn to you is not. A breach costs the breaker Breach-Qi-Loss-Percent of their current Qi, adds Breach-Karma-Swing karma, and cracks their Dao Heart for Flaw-Base-Duration-Minutes of time spent online: their Qi gain falls by Flaw-Severity-Percent and their Heart-Devil pulses drain Flaw-Heart-Devil-Risk-Increase-Percent more composure until it heals (a second breach keeps the worse of each). The flaw heals Flaw-Companion-Cure-Multiplier times as fast while a master, disciple or oath-sworn companion stands within Flaw-Companion-Radius-Blocks, and the flawed cultivator is reminded of it every Flaw-Reminder-Interval-Seconds.";
    private String OathsDesc = OathsDescDefault;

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
        if (!OathsDesc.equalsIgnoreCase(OathsDescDefault)) {
            configUpdated = true;
            OathsDesc = OathsDescDefault;
        }
        return configUpdated;
    }

    public boolean isOathsEnabled() {
        return OathsEnabled;
    }

    public void setOathsEnabled(boolean value) {
        OathsEnabled = value;
    }

    public boolean isOathNonAggressionEnabled() {
        return OathNonAggressionEnabled;
    }

    public void setOathNonAggressionEnabled(boolean value) {
        OathNonAggressionEnabled = value;
    }

    public boolean isOathSectLoyaltyEnabled() {
        return OathSectLoyaltyEnabled;
    }

    public void setOathSectLoyaltyEnabled(boolean value) {
        OathSectLoyaltyEnabled = value;
    }

    public boolean isOathWageredDuelEnabled() {
        return OathWageredDuelEnabled;
    }

    public void setOathWageredDuelEnabled(boolean value) {
        OathWageredDuelEnabled = value;
    }

    public boolean isOathMasterTeachEnabled() {
        return OathMasterTeachEnabled;
    }

    public void setOathMasterTeachEnabled(boolean value) {
        OathMasterTeachEnabled = value;
    }

    /**
     * Floored at 1 second, so an offer can always be answered.
     */
    public float getOathOfferExpirySeconds() {
        return Math.max(1.0f, OathOfferExpirySeconds);
    }

    public void setOathOfferExpirySeconds(float value) {
        OathOfferExpirySeconds = value;
    }

    public int getOathMaxWager() {
        return Math.max(0, OathMaxWager);
    }

    public void setOathMaxWager(int value) {
        OathMaxWager = value;
    }

    /**
     * Clamped to 0..100, so a breach can never take more than the Qi the breaker holds.
     */
    public float getBreachQiLossPercent() {
        return Math.max(0.0f, Math.min(100.0f, BreachQiLossPercent));
    }

    public void setBreachQiLossPercent(float value) {
        BreachQiLossPercent = value;
    }

    public float getBreachKarmaSwing() {
        return Math.max(0.0f, BreachKarmaSwing);
    }

    public void setBreachKarmaSwing(float value) {
        BreachKarmaSwing = value;
    }

    /**
     * 0 leaves no flaw at all.
     */
    public float getFlawBaseDurationMinutes() {
        return Math.max(0.0f, FlawBaseDurationMinutes);
    }

    public void setFlawBaseDurationMinutes(float value) {
        FlawBaseDurationMinutes = value;
    }

    /**
     * Clamped to 0..100; 100 stops Qi gain outright while the flaw lasts.
     */
    public float getFlawSeverityPercent() {
        return Math.max(0.0f, Math.min(100.0f, FlawSeverityPercent));
    }

    public void setFlawSeverityPercent(float value) {
        FlawSeverityPercent = value;
    }

    public float getFlawHeartDevilRiskIncreasePercent() {
        return Math.max(0.0f, FlawHeartDevilRiskIncreasePercent);
    }

    public void setFlawHeartDevilRiskIncreasePercent(float value) {
        FlawHeartDevilRiskIncreasePercent = value;
    }

    /**
     * Floored at 1, so company can never slow the healing down.
     */
    public float getFlawCompanionCureMultiplier() {
        return Math.max(1.0f, FlawCompanionCureMultiplier);
    }

    public void setFlawCompanionCureMultiplier(float value) {
        FlawCompanionCureMultiplier = value;
    }

    public float getFlawCompanionRadiusBlocks() {
        return Math.max(0.0f, FlawCompanionRadiusBlocks);
    }

    public void setFlawCompanionRadiusBlocks(float value) {
        FlawCompanionRadiusBlocks = value;
    }

    /**
     * 0 or less sends no reminders.
     */
    public float getFlawReminderIntervalSeconds() {
        return FlawReminderIntervalSeconds;
    }

    public void setFlawReminderIntervalSeconds(float value) {
        FlawReminderIntervalSeconds = value;
    }
}
