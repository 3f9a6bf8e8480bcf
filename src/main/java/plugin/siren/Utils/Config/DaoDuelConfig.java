/*
 * Holds the Dao Duel settings: a master toggle, a per-side spirit-stone wager cap, whether a
 * chosen element is required, and the bonus percent for an elemental counter. CODEC maps each key
 * straight to its field without clamping. The plain getters and setters likewise return and store
 * values unchanged. ifConfigUpdate runs after decoding to restore the name and description
 * defaults and raise an outdated version, returning whether anything changed.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class DaoDuelConfig {
    /**
     * Unlike the combat-depth codec, no value is clamped here, so a negative wager or bonus
     * percent is stored as read. The wager uses Codec.LONG to match its long field, and the " "
     * key always encodes a single space.
     */
    public static final BuilderCodec<DaoDuelConfig> CODEC =
            BuilderCodec.builder(DaoDuelConfig.class, DaoDuelConfig::new)
                    .append(new KeyedCodec<>("ConfigName", Codec.STRING), (cfg, v) -> cfg.ConfigName = v, cfg -> cfg.ConfigName).add()
                    .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (cfg, v) -> cfg.ConfigVersion = v, cfg -> cfg.ConfigVersion).add()
                    .append(new KeyedCodec<>(" ", Codec.STRING), (cfg, v) -> cfg.Space = v, cfg -> " ").add()
                    .append(new KeyedCodec<>("DaoDuel-Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.DaoDuelEnabled = v, cfg -> cfg.DaoDuelEnabled).add()
                    .append(new KeyedCodec<>("DaoDuel-Max-Spirit-Stone-Wager", Codec.LONG), (cfg, v) -> cfg.DaoDuelMaxSpiritStoneWager = v, cfg -> cfg.DaoDuelMaxSpiritStoneWager).add()
                    .append(new KeyedCodec<>("DaoDuel-Requires-Chosen-Element", Codec.BOOLEAN), (cfg, v) -> cfg.DaoDuelRequiresChosenElement = v, cfg -> cfg.DaoDuelRequiresChosenElement).add()
                    .append(new KeyedCodec<>("DaoDuel-Elemental-Bonus-Percent", Codec.FLOAT), (cfg, v) -> cfg.DaoDuelElementalBonusPercent = v, cfg -> cfg.DaoDuelElementalBonusPercent).add()
                    .append(new KeyedCodec<>("Description-DaoDuel", Codec.STRING), (cfg, v) -> cfg.DaoDuelDesc = v, cfg -> cfg.DaoDuelDesc).add()
                    .build();

    private String ConfigNameDefault = "Dao Duel Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Final, so the version check in ifConfigUpdate always compares against 1.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = 1;

    private boolean DaoDuelEnabled = true;
    /** Max wager per side, or 0 for uncapped. */
    private long DaoDuelMaxSpiritStoneWager = 0L;
    /** Off drops the "both sides need a chosen Elemental Dao" requirement entirely. */
    private boolean DaoDuelRequiresChosenElement = true;
    /** Percent of the loser's stake charged fresh from the loser when the winner's element counters theirs. */
    private float DaoDuelElementalBonusPercent = 10.0f;

    /**
     * Kept as the default so ifConfigUpdate can replace any edited copy. A copy differing only in
     * letter case is not replaced.
     */
    private String DaoDuelDescDefault = "DaoDuel-Enabled is the master toggle for the elemental Dao Duel wager layered on /cultivation duel. Both combatants need a chosen Elemental Dao (see /cultivation dao) before a Dao Duel can be challenged or accepted, unless DaoDuel-Requires-Chosen-Element is switched off. Each side's Spirit Stone stake (up to DaoDuel-Max-Spirit-Stone-Wager, 0 means uncapped) is escrowed - removed from their inventory - the instant the duel is accepted, and returned in full to whoever it belonged to if the duel is ever voided (a disconnect, a timeout, or a decline). When the duel is decided, the winner gets their own stake back plus whatever of the loser's stake the duel's own payout rules forfeit, and - only when the winner's chosen element counters the loser's - an extra DaoDuel-Elemental-Bonus-Percent of the loser's stake, charged fresh from the loser's remaining inventory (skipped entirely if they cannot cover it; never minted). A Dao Duel decided by /cultivation duel yield cannot always be resolved with a known winner - see DaoDuelManager's own class doc - in which case both stakes are simply returned rather than guessed at.";
    private String DaoDuelDesc = DaoDuelDescDefault;

    private String Space = " ";

    /**
     * Each of the three checks runs even after an earlier one has set configUpdated, so one call
     * repairs the name, version and description together. For example, a stored name "dao duel
     * config" passes unchanged, while "Duels" is reset and makes the call return true.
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
        if (!DaoDuelDesc.equalsIgnoreCase(DaoDuelDescDefault)) {
            configUpdated = true;
            DaoDuelDesc = DaoDuelDescDefault;
        }
        return configUpdated;
    }

    public boolean isDaoDuelEnabled() {
        return DaoDuelEnabled;
    }

    public void setDaoDuelEnabled(boolean value) {
        DaoDuelEnabled = value;
    }

    public long getDaoDuelMaxSpiritStoneWager() {
        return DaoDuelMaxSpiritStoneWager;
    }

    /**
     * Stores the value unchanged with no lower bound, unlike the combat-depth reward setter, which
     * clamps at zero.
     */
    public void setDaoDuelMaxSpiritStoneWager(long value) {
        DaoDuelMaxSpiritStoneWager = value;
    }

    public boolean isDaoDuelRequiresChosenElement() {
        return DaoDuelRequiresChosenElement;
    }

    public void setDaoDuelRequiresChosenElement(boolean value) {
        DaoDuelRequiresChosenElement = value;
    }

    public float getDaoDuelElementalBonusPercent() {
        return DaoDuelElementalBonusPercent;
    }

    /**
     * Stores the percent unchanged, e.g. 10.0f stays 10.0f and is not turned into a fraction here.
     */
    public void setDaoDuelElementalBonusPercent(float value) {
        DaoDuelElementalBonusPercent = value;
    }
}
