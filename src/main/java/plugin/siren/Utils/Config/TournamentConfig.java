package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings for the sect tournament: a single-elimination bracket fought among one sect's own
 * online members, with no registration step (the Grand Tournament is the server-wide one).
 */
public class TournamentConfig {
    /**
     * Values are stored as read and bounded by the getters. The " " key always writes a single
     * space, whatever was read under it.
     */
    public static final BuilderCodec<TournamentConfig> CODEC = BuilderCodec.builder(TournamentConfig.class, TournamentConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (cfg, v) -> cfg.ConfigName = v, cfg -> cfg.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (cfg, v) -> cfg.ConfigVersion = v, cfg -> cfg.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (cfg, v) -> cfg.Space = v, cfg -> " ").add()
            .append(new KeyedCodec<>("Tournaments-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.TournamentsEnabled = v, cfg -> cfg.TournamentsEnabled).add()
            .append(new KeyedCodec<>("Tournament-Min-Entrants", Codec.INTEGER), (cfg, v) -> cfg.TournamentMinEntrants = v, cfg -> cfg.TournamentMinEntrants).add()
            .append(new KeyedCodec<>("Tournament-Champion-Contribution", Codec.INTEGER), (cfg, v) -> cfg.TournamentChampionContribution = v, cfg -> cfg.TournamentChampionContribution).add()
            .append(new KeyedCodec<>("Tournament-Manual-Cooldown-Hours", Codec.FLOAT), (cfg, v) -> cfg.TournamentManualCooldownHours = v, cfg -> cfg.TournamentManualCooldownHours).add()
            .append(new KeyedCodec<>("Tournament-Auto-Start-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.TournamentAutoStartEnabled = v, cfg -> cfg.TournamentAutoStartEnabled).add()
            .append(new KeyedCodec<>("Tournament-Auto-Start-Interval-Hours", Codec.FLOAT), (cfg, v) -> cfg.TournamentAutoStartIntervalHours = v, cfg -> cfg.TournamentAutoStartIntervalHours).add()
            .append(new KeyedCodec<>("Description-Tournaments", Codec.STRING), (cfg, v) -> cfg.TournamentsDesc = v, cfg -> cfg.TournamentsDesc).add()
            .build();

    private String ConfigNameDefault = "Tournament Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean TournamentsEnabled = true;
    /** Online members a sect needs before a bracket can be seeded. */
    private int TournamentMinEntrants = 4;
    /** Sect contribution credited to the champion. */
    private int TournamentChampionContribution = 100;
    /** How long a sect leader waits between two manual starts. */
    private float TournamentManualCooldownHours = 24.0f;
    private boolean TournamentAutoStartEnabled = false;
    /** Hours between automatic starts for a sect, counted from its last tournament of any kind. */
    private float TournamentAutoStartIntervalHours = 72.0f;

    private String TournamentsDesc = "Tournaments-Enabled is the master toggle for the sect tournament, a single-elimination bracket fought among ONE sect's own members - there is no signup: every member online when it starts is entered, seeded in random order, and needs Tournament-Min-Entrants of them online. The sect leader starts one (/sect tournament), at most once per Tournament-Manual-Cooldown-Hours; with Tournament-Auto-Start-Enabled a sect whose last tournament is Tournament-Auto-Start-Interval-Hours old starts one by itself the next time enough members are online. Matches are ordinary 0-Qi duels between the paired members, started automatically once both are online, free and in the same world; a match that cannot start within five minutes goes to whichever side is still eligible, or eliminates both. The champion is paid Tournament-Champion-Contribution sect contribution and earns the sect champion title. A server restart cancels a bracket in progress.";

    private String Space = " ";

    public boolean isTournamentsEnabled() {
        return TournamentsEnabled;
    }

    public void setTournamentsEnabled(boolean value) {
        TournamentsEnabled = value;
    }

    /**
     * A bracket needs two fighters, so anything below 2 reads as 2.
     */
    public int getTournamentMinEntrants() {
        return Math.max(2, TournamentMinEntrants);
    }

    public void setTournamentMinEntrants(int value) {
        TournamentMinEntrants = value;
    }

    /**
     * A negative value reads as 0, so it can never take contribution from the champion.
     */
    public int getTournamentChampionContribution() {
        return Math.max(0, TournamentChampionContribution);
    }

    public void setTournamentChampionContribution(int value) {
        TournamentChampionContribution = value;
    }

    public float getTournamentManualCooldownHours() {
        return Math.max(0.0f, TournamentManualCooldownHours);
    }

    public void setTournamentManualCooldownHours(float value) {
        TournamentManualCooldownHours = value;
    }

    public boolean isTournamentAutoStartEnabled() {
        return TournamentAutoStartEnabled;
    }

    public void setTournamentAutoStartEnabled(boolean value) {
        TournamentAutoStartEnabled = value;
    }

    /**
     * Floored at one hour, so an automatic start can never fire on every pump.
     */
    public float getTournamentAutoStartIntervalHours() {
        return Math.max(1.0f, TournamentAutoStartIntervalHours);
    }

    public void setTournamentAutoStartIntervalHours(float value) {
        TournamentAutoStartIntervalHours = value;
    }
}
