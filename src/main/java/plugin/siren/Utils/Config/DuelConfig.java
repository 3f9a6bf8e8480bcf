package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Codec-backed settings for the player-versus-player duel ({@code /cultivation duel}). Every field
 * starts at its initializer and keeps it until a decoded key overwrites it.
 */
public class DuelConfig {
    /**
     * Each key decodes straight into its field. The getters bound the numbers on read, so a
     * negative value in the file loads and saves back unchanged. The " " key always writes a single
     * space, whatever was read under it.
     */
    public static final BuilderCodec<DuelConfig> CODEC = BuilderCodec.builder(DuelConfig.class, DuelConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (cfg, v) -> cfg.ConfigName = v, cfg -> cfg.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (cfg, v) -> cfg.ConfigVersion = v, cfg -> cfg.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (cfg, v) -> cfg.Space = v, cfg -> " ").add()
            .append(new KeyedCodec<>("Duels-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.DuelsEnabled = v, cfg -> cfg.DuelsEnabled).add()
            .append(new KeyedCodec<>("Duel-Max-Wager", Codec.INTEGER), (cfg, v) -> cfg.DuelMaxWager = v, cfg -> cfg.DuelMaxWager).add()
            .append(new KeyedCodec<>("Duel-Challenge-Expiry-Seconds", Codec.FLOAT), (cfg, v) -> cfg.DuelChallengeExpirySeconds = v, cfg -> cfg.DuelChallengeExpirySeconds).add()
            .append(new KeyedCodec<>("Duel-Max-Duration-Seconds", Codec.FLOAT), (cfg, v) -> cfg.DuelMaxDurationSeconds = v, cfg -> cfg.DuelMaxDurationSeconds).add()
            .append(new KeyedCodec<>("Duel-Overrides-World-Pvp", Codec.BOOLEAN), (cfg, v) -> cfg.DuelOverridesWorldPvp = v, cfg -> cfg.DuelOverridesWorldPvp).add()
            .append(new KeyedCodec<>("Description-Duels", Codec.STRING), (cfg, v) -> cfg.DuelsDesc = v, cfg -> cfg.DuelsDesc).add()
            .build();

    private String ConfigNameDefault = "Duel Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean DuelsEnabled = true;
    /** The largest Qi wager a challenge may carry, or 0 for no cap. */
    private int DuelMaxWager = 1000;
    /** How long a challenge waits for an answer before it lapses. */
    private float DuelChallengeExpirySeconds = 60.0f;
    /** An accepted duel still running after this long is voided, or 0 for no limit. */
    private float DuelMaxDurationSeconds = 600.0f;
    /** Lets the two duelists hurt each other in a world whose PvP is switched off. */
    private boolean DuelOverridesWorldPvp = true;

    private String DuelsDescDefault = "Duels-Enabled is the master toggle for /cultivation duel. A player challenges another with /cultivation duel challenge <player> [wager]; the challenge waits Duel-Challenge-Expiry-Seconds for /cultivation duel accept <player> or /cultivation duel decline <player>, and a repeat challenge from the same player replaces the earlier one. The wager is Qi, capped at Duel-Max-Wager (0 = no cap): the loser pays up to that much of their own Qi to the winner, never more than they hold. A duel ends when one side falls or yields (/cultivation duel yield); one that runs past Duel-Max-Duration-Seconds (0 = no limit), or whose duelist leaves the server, is voided with no payout. With Duel-Overrides-World-Pvp the two duelists - and only they - can hurt each other in a world whose PvP is off; spawn protection and invulnerability still hold.";
    private String DuelsDesc = DuelsDescDefault;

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
        if (!DuelsDesc.equalsIgnoreCase(DuelsDescDefault)) {
            configUpdated = true;
            DuelsDesc = DuelsDescDefault;
        }
        return configUpdated;
    }

    public boolean isDuelsEnabled() {
        return DuelsEnabled;
    }

    public void setDuelsEnabled(boolean value) {
        DuelsEnabled = value;
    }

    /**
     * 0 means uncapped. A negative value in the file also reads as 0.
     */
    public int getDuelMaxWager() {
        return Math.max(0, DuelMaxWager);
    }

    public void setDuelMaxWager(int value) {
        DuelMaxWager = value;
    }

    /**
     * Floored at 1 second, so a challenge can always be answered.
     */
    public float getDuelChallengeExpirySeconds() {
        return Math.max(1.0f, DuelChallengeExpirySeconds);
    }

    public void setDuelChallengeExpirySeconds(float value) {
        DuelChallengeExpirySeconds = value;
    }

    /**
     * 0 or less disables the time limit; DuelManager treats it that way.
     */
    public float getDuelMaxDurationSeconds() {
        return DuelMaxDurationSeconds;
    }

    public void setDuelMaxDurationSeconds(float value) {
        DuelMaxDurationSeconds = value;
    }

    public boolean isDuelOverridesWorldPvp() {
        return DuelOverridesWorldPvp;
    }

    public void setDuelOverridesWorldPvp(boolean value) {
        DuelOverridesWorldPvp = value;
    }
}
