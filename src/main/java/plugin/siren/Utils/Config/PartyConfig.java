package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings for parties ({@code /cultivation party}), the small groups that enter dungeons
 * together.
 */
public class PartyConfig {
    /**
     * Values are stored as read and bounded by the getters. The " " key always writes a single
     * space, whatever was read under it.
     */
    public static final BuilderCodec<PartyConfig> CODEC = BuilderCodec.builder(PartyConfig.class, PartyConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (cfg, v) -> cfg.ConfigName = v, cfg -> cfg.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (cfg, v) -> cfg.ConfigVersion = v, cfg -> cfg.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (cfg, v) -> cfg.Space = v, cfg -> " ").add()
            .append(new KeyedCodec<>("Party-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.PartyEnabled = v, cfg -> cfg.PartyEnabled).add()
            .append(new KeyedCodec<>("Party-Max-Size", Codec.INTEGER), (cfg, v) -> cfg.PartyMaxSize = v, cfg -> cfg.PartyMaxSize).add()
            .append(new KeyedCodec<>("Party-Invite-Expiry-Seconds", Codec.FLOAT), (cfg, v) -> cfg.PartyInviteExpirySeconds = v, cfg -> cfg.PartyInviteExpirySeconds).add()
            .append(new KeyedCodec<>("Description-Party", Codec.STRING), (cfg, v) -> cfg.PartyDesc = v, cfg -> cfg.PartyDesc).add()
            .build();

    private String ConfigNameDefault = "Party Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean PartyEnabled = true;
    /** The most members a party may hold, leader included. */
    private int PartyMaxSize = 4;
    /** How long an invite waits for an answer. */
    private float PartyInviteExpirySeconds = 60.0f;

    private String PartyDescDefault = "Party-Enabled is the master toggle for /cultivation party. Any player starts a party with /cultivation party create, or by inviting someone (/cultivation party invite <player>), and leads it; the invite waits Party-Invite-Expiry-Seconds for /cultivation party accept <player> or decline <player>. A party holds at most Party-Max-Size members, leader included, and a player belongs to one party at a time. The leader may kick members, hand the lead over (promote) or disband the party; when the leader leaves, the longest-standing member takes over, and the party ends when its last member leaves. A party of one is a real party, so a lone cultivator can still enter a dungeon that allows it. Parties live in memory only and are gone after a restart. Dungeons read the party: only its leader may start a run, and the dungeon's own size limits apply on top of Party-Max-Size.";
    private String PartyDesc = PartyDescDefault;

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
        if (!PartyDesc.equalsIgnoreCase(PartyDescDefault)) {
            configUpdated = true;
            PartyDesc = PartyDescDefault;
        }
        return configUpdated;
    }

    public boolean isPartyEnabled() {
        return PartyEnabled;
    }

    public void setPartyEnabled(boolean value) {
        PartyEnabled = value;
    }

    /**
     * A party needs room for its leader and one more, so anything below 2 reads as 2.
     */
    public int getPartyMaxSize() {
        return Math.max(2, PartyMaxSize);
    }

    public void setPartyMaxSize(int value) {
        PartyMaxSize = value;
    }

    /**
     * Floored at 1 second, so an invite can always be answered.
     */
    public float getPartyInviteExpirySeconds() {
        return Math.max(1.0f, PartyInviteExpirySeconds);
    }

    public void setPartyInviteExpirySeconds(float value) {
        PartyInviteExpirySeconds = value;
    }
}
