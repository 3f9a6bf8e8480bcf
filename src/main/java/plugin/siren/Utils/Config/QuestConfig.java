package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings for quest chains: the master switch, the wandering hermits who offer the built-in
 * chains and where they settle, and the tuning of those chains. The campaign's own chains are
 * tuned in {@link CampaignConfig}.
 */
public class QuestConfig {
    /**
     * Values are stored as read and bounded by the getters. The " " key always writes a single
     * space, whatever was read under it.
     */
    public static final BuilderCodec<QuestConfig> CODEC = BuilderCodec.builder(QuestConfig.class, QuestConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (cfg, v) -> cfg.ConfigName = v, cfg -> cfg.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (cfg, v) -> cfg.ConfigVersion = v, cfg -> cfg.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (cfg, v) -> cfg.Space = v, cfg -> " ").add()

            // Master toggle and the quest givers
            .append(new KeyedCodec<>("Quest-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.QuestEnabled = v, cfg -> cfg.QuestEnabled).add()
            .append(new KeyedCodec<>("Quest-Giver-Site-Min-Radius-Chunks", Codec.INTEGER), (cfg, v) -> cfg.GiverSiteMinRadiusChunks = v, cfg -> cfg.GiverSiteMinRadiusChunks).add()
            .append(new KeyedCodec<>("Quest-Giver-Site-Max-Radius-Chunks", Codec.INTEGER), (cfg, v) -> cfg.GiverSiteMaxRadiusChunks = v, cfg -> cfg.GiverSiteMaxRadiusChunks).add()
            .append(new KeyedCodec<>("Quest-Giver-Respawn-Seconds", Codec.FLOAT), (cfg, v) -> cfg.GiverRespawnSeconds = v, cfg -> cfg.GiverRespawnSeconds).add()
            .append(new KeyedCodec<>("Quest-Dialog-Range-Blocks", Codec.FLOAT), (cfg, v) -> cfg.DialogRangeBlocks = v, cfg -> cfg.DialogRangeBlocks).add()
            .append(new KeyedCodec<>("Description-Quest", Codec.STRING), (cfg, v) -> cfg.QuestDesc = v, cfg -> cfg.QuestDesc).add()

            // The hermits' built-in chains
            .append(new KeyedCodec<>("Hermit-Herb-Count", Codec.INTEGER), (cfg, v) -> cfg.HermitHerbCount = v, cfg -> cfg.HermitHerbCount).add()
            .append(new KeyedCodec<>("Hermit-Herb-Reward-Qi", Codec.FLOAT), (cfg, v) -> cfg.HermitHerbRewardQi = v, cfg -> cfg.HermitHerbRewardQi).add()
            .append(new KeyedCodec<>("Hermit-Hunt-Min-Realm-Ordinal", Codec.INTEGER), (cfg, v) -> cfg.HermitHuntMinRealmOrdinal = v, cfg -> cfg.HermitHuntMinRealmOrdinal).add()
            .append(new KeyedCodec<>("Hermit-Hunt-Role-Prefix", Codec.STRING), (cfg, v) -> cfg.HermitHuntRolePrefix = v, cfg -> cfg.HermitHuntRolePrefix).add()
            .append(new KeyedCodec<>("Hermit-Hunt-Slay-Count", Codec.INTEGER), (cfg, v) -> cfg.HermitHuntSlayCount = v, cfg -> cfg.HermitHuntSlayCount).add()
            .append(new KeyedCodec<>("Hermit-Hunt-Reward-Qi", Codec.FLOAT), (cfg, v) -> cfg.HermitHuntRewardQi = v, cfg -> cfg.HermitHuntRewardQi).add()
            .append(new KeyedCodec<>("Hermit-Manual-Chance", Codec.FLOAT), (cfg, v) -> cfg.HermitManualChance = v, cfg -> cfg.HermitManualChance).add()
            .append(new KeyedCodec<>("Hermit-Fallback-Manual-Id", Codec.STRING), (cfg, v) -> cfg.HermitFallbackManualId = v, cfg -> cfg.HermitFallbackManualId).add()
            .append(new KeyedCodec<>("Hermit-Riddle-Min-Realm-Ordinal", Codec.INTEGER), (cfg, v) -> cfg.HermitRiddleMinRealmOrdinal = v, cfg -> cfg.HermitRiddleMinRealmOrdinal).add()
            .append(new KeyedCodec<>("Hermit-Riddle-Reward-Qi", Codec.FLOAT), (cfg, v) -> cfg.HermitRiddleRewardQi = v, cfg -> cfg.HermitRiddleRewardQi).add()
            .append(new KeyedCodec<>("Description-Hermit", Codec.STRING), (cfg, v) -> cfg.HermitDesc = v, cfg -> cfg.HermitDesc).add()
            .build();

    private String ConfigNameDefault = "Quest Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean QuestEnabled = true;
    /** The ring around a player in which a missing hermit settles, in chunks of 32 blocks. */
    private int GiverSiteMinRadiusChunks = 1;
    private int GiverSiteMaxRadiusChunks = 3;
    /** Wait after a hermit is placed, slain or unloaded before that world places one again. */
    private float GiverRespawnSeconds = 120.0f;
    /** How close a player must stay to a giver for the dialog buttons to act. */
    private float DialogRangeBlocks = 8.0f;

    private String QuestDescDefault = "Quest-Enabled is the master toggle for quest chains (/quest, /quest log). A chain is a row of steps - hand items to the giver, slay creatures whose NPC role starts with a prefix, speak with the giver, or make a choice - and its rewards pay once the last step is done. A reward that cannot be paid yet (a full inventory, say) waits and is retried on the next join; the chain only counts as finished once everything has paid. Wandering hermits offer the built-in chains: each world keeps one hermit per chain, settled Quest-Giver-Site-Min..Max-Radius-Chunks from an online player when none is about, and places a new one Quest-Giver-Respawn-Seconds after the last was placed or lost. Hermits and the sites of your open chains show on the world map. Talk to a hermit to open its dialog; its buttons only act while you stay within Quest-Dialog-Range-Blocks of it.";
    private String QuestDesc = QuestDescDefault;

    private int HermitHerbCount = 8;
    private float HermitHerbRewardQi = 80.0f;
    private int HermitHuntMinRealmOrdinal = 1;
    private String HermitHuntRolePrefix = "Wolf";
    private int HermitHuntSlayCount = 6;
    private float HermitHuntRewardQi = 140.0f;
    /** Fraction of 1: 0.15 is a 15% roll per finished herb or hunt chain. */
    private float HermitManualChance = 0.15f;
    private String HermitFallbackManualId = "Cultivation_Manual_IronBody";
    private int HermitRiddleMinRealmOrdinal = 2;
    private float HermitRiddleRewardQi = 220.0f;

    private String HermitDescDefault = "The hermits' three chains. The Herb Basket wants Hermit-Herb-Count Spirit Herbs and pays Hermit-Herb-Reward-Qi; the Hunt (from realm Hermit-Hunt-Min-Realm-Ordinal, 0 = Body Refinement) wants Hermit-Hunt-Slay-Count creatures whose role starts with Hermit-Hunt-Role-Prefix and pays Hermit-Hunt-Reward-Qi; both also roll Hermit-Manual-Chance for a manual from the manual table, or Hermit-Fallback-Manual-Id when the table has none to give (the campaign's chance manual uses the same fallback). The Riddle (from realm Hermit-Riddle-Min-Realm-Ordinal) asks a question whose answer is remembered, pays Hermit-Riddle-Reward-Qi and unlocks a lore page in the codex.";
    private String HermitDesc = HermitDescDefault;

    private String Space = " ";

    /**
     * Restores the name and descriptions to their defaults and raises an older version, returning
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
        if (!QuestDesc.equalsIgnoreCase(QuestDescDefault)) {
            configUpdated = true;
            QuestDesc = QuestDescDefault;
        }
        if (!HermitDesc.equalsIgnoreCase(HermitDescDefault)) {
            configUpdated = true;
            HermitDesc = HermitDescDefault;
        }
        return configUpdated;
    }

    public boolean isQuestEnabled() {
        return QuestEnabled;
    }

    public int getGiverSiteMinRadiusChunks() {
        return Math.max(0, GiverSiteMinRadiusChunks);
    }

    public int getGiverSiteMaxRadiusChunks() {
        return Math.max(0, GiverSiteMaxRadiusChunks);
    }

    public float getGiverRespawnSeconds() {
        return Math.max(0.0f, GiverRespawnSeconds);
    }

    /** Never below 1 block, so a zero cannot shut every dialog. */
    public float getDialogRangeBlocks() {
        return Math.max(1.0f, DialogRangeBlocks);
    }

    public int getHermitHerbCount() {
        return Math.max(1, HermitHerbCount);
    }

    public float getHermitHerbRewardQi() {
        return Math.max(0.0f, HermitHerbRewardQi);
    }

    public int getHermitHuntMinRealmOrdinal() {
        return Math.max(0, HermitHuntMinRealmOrdinal);
    }

    /** Never null; a blank prefix matches no creature, so the hunt cannot progress. */
    public String getHermitHuntRolePrefix() {
        return HermitHuntRolePrefix == null ? "" : HermitHuntRolePrefix;
    }

    public int getHermitHuntSlayCount() {
        return Math.max(1, HermitHuntSlayCount);
    }

    public float getHermitHuntRewardQi() {
        return Math.max(0.0f, HermitHuntRewardQi);
    }

    /** Clamped to 0..1. */
    public float getHermitManualChance() {
        return Math.max(0.0f, Math.min(1.0f, HermitManualChance));
    }

    /** Never null; blank means no fallback manual. */
    public String getHermitFallbackManualId() {
        return HermitFallbackManualId == null ? "" : HermitFallbackManualId;
    }

    public int getHermitRiddleMinRealmOrdinal() {
        return Math.max(0, HermitRiddleMinRealmOrdinal);
    }

    public float getHermitRiddleRewardQi() {
        return Math.max(0.0f, HermitRiddleRewardQi);
    }
}
