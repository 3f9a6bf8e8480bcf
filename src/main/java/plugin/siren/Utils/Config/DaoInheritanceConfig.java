/*
 * Holds the tunable settings for Dao Inheritance and maps them to and from named keys through a
 * BuilderCodec. Decoding routes every numeric key through its setter, so values read from the file
 * are clamped to the same floors the setters enforce, while the booleans and strings are assigned
 * directly. After a load, ifConfigUpdate restores the name, version and description to their
 * defaults and reports whether anything changed, and the getters then hand the clamped values to
 * callers.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class DaoInheritanceConfig {
    /**
     * Each append pairs a key with a decoder lambda and an encoder lambda, and the encoders read
     * the fields directly, so a clamped value is what gets written back. The key " " always
     * encodes a single space whatever Space holds. ConfigNameDefault and DaoInheritanceDescDefault
     * have no key, so they always come from the field initializers.
     */
    public static final BuilderCodec<DaoInheritanceConfig> CODEC = BuilderCodec.builder(DaoInheritanceConfig.class, DaoInheritanceConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, i) -> o.ConfigName = i, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, i) -> o.ConfigVersion = i, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, i) -> o.Space = i, o -> " ").add()
            .append(new KeyedCodec<>("DaoInheritance-Enabled", Codec.BOOLEAN), (o, i) -> o.DaoInheritanceEnabled = i, o -> o.DaoInheritanceEnabled).add()
            .append(new KeyedCodec<>("DaoInheritance-Heir-Confirmation-Required", Codec.BOOLEAN), (o, i) -> o.DaoInheritanceHeirConfirmationRequired = i, o -> o.DaoInheritanceHeirConfirmationRequired).add()
            .append(new KeyedCodec<>("DaoInheritance-Bfs-Max-Nodes", Codec.INTEGER), (o, i) -> o.setDaoInheritanceBfsMaxNodes(i), o -> o.DaoInheritanceBfsMaxNodes).add()
            .append(new KeyedCodec<>("DaoInheritance-Bonus-Per-Point-Percent", Codec.FLOAT), (o, i) -> o.setDaoInheritanceBonusPerPointPercent(i), o -> o.DaoInheritanceBonusPerPointPercent).add()
            .append(new KeyedCodec<>("DaoInheritance-Bonus-Cap-Percent", Codec.FLOAT), (o, i) -> o.setDaoInheritanceBonusCapPercent(i), o -> o.DaoInheritanceBonusCapPercent).add()
            .append(new KeyedCodec<>("DaoInheritance-Bonus-Refresh-Interval-Seconds", Codec.FLOAT), (o, i) -> o.setDaoInheritanceBonusRefreshIntervalSeconds(i), o -> o.DaoInheritanceBonusRefreshIntervalSeconds).add()
            .append(new KeyedCodec<>("DaoInheritance-House-Rename-Cooldown-Hours", Codec.FLOAT), (o, i) -> o.setDaoInheritanceHouseRenameCooldownHours(i), o -> o.DaoInheritanceHouseRenameCooldownHours).add()
            .append(new KeyedCodec<>("DaoInheritance-Rivalry-Withdraw-Cooldown-Hours", Codec.FLOAT), (o, i) -> o.setDaoInheritanceRivalryWithdrawCooldownHours(i), o -> o.DaoInheritanceRivalryWithdrawCooldownHours).add()
            .append(new KeyedCodec<>("DaoInheritance-Duel-Rivalry-Heavenly-Reward", Codec.FLOAT), (o, i) -> o.setDaoInheritanceDuelRivalryHeavenlyReward(i), o -> o.DaoInheritanceDuelRivalryHeavenlyReward).add()
            .append(new KeyedCodec<>("DaoInheritance-Duel-Reward-Cooldown-Hours", Codec.FLOAT), (o, i) -> o.setDaoInheritanceDuelRewardCooldownHours(i), o -> o.DaoInheritanceDuelRewardCooldownHours).add()
            .append(new KeyedCodec<>("DaoInheritance-Confirm-Cooldown-Seconds", Codec.FLOAT), (o, i) -> o.setDaoInheritanceConfirmCooldownSeconds(i), o -> o.DaoInheritanceConfirmCooldownSeconds).add()
            .append(new KeyedCodec<>("Description-DaoInheritance", Codec.STRING), (o, i) -> o.DaoInheritanceDesc = i, o -> o.DaoInheritanceDesc).add()
            .build();

    /**
     * Not read from the file; ifConfigUpdate compares ConfigName against it and overwrites
     * ConfigName on any case-insensitive mismatch.
     */
    private String ConfigNameDefault = "Dao Inheritance Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    /**
     * Starts equal to ConfigVersionDefault; ifConfigUpdate raises a file value below 1 to 1 and
     * keeps a higher one as it is.
     */
    private int ConfigVersion = 1;

    // Master toggle for /cultivation inheritance.
    private boolean DaoInheritanceEnabled = true;

    // When on, a Legacy heir edge only counts toward the passive bonus once the heir confirms it.
    private boolean DaoInheritanceHeirConfirmationRequired = true;

    // Upper bound on nodes visited per graph traversal; the setter keeps it at least 1.
    private int DaoInheritanceBfsMaxNodes = 500;

    // Passive bonus: percent per combined point, the cap in percent, and the minimum refresh interval.
    private float DaoInheritanceBonusPerPointPercent = 0.5f;
    /**
     * With the defaults of 0.5 percent per point and this 25 percent cap, the cap is reached at 25
     * / 0.5 = 50 combined points. Both setters floor at 0, so a negative value in the file is
     * stored as 0.
     */
    private float DaoInheritanceBonusCapPercent = 25.0f;
    /**
     * The setter floors this at 1 second, so a file value of 0 or 0.25 is stored as 1.0.
     */
    private float DaoInheritanceBonusRefreshIntervalSeconds = 53.0f;

    // Cooldowns for renaming a house and withdrawing a declared rivalry.
    private float DaoInheritanceHouseRenameCooldownHours = 24.0f;
    /**
     * Both hour values are floored at 0 by their setters, so a negative entry such as -3 is stored
     * as 0.
     */
    private float DaoInheritanceRivalryWithdrawCooldownHours = 6.0f;

    // Heavenly Dao comprehension granted to the winner of a duel against a rival house member.
    private float DaoInheritanceDuelRivalryHeavenlyReward = 25.0f;

    /**
     * Hours read from DaoInheritance-Duel-Reward-Cooldown-Hours; like the other cooldowns, a
     * negative file value is stored as 0 through its setter.
     */
    private float DaoInheritanceDuelRewardCooldownHours = 4.0f;

    /**
     * Unlike the hour-based cooldowns this one is in seconds; its setter also floors it at 0 on
     * load.
     */
    private float DaoInheritanceConfirmCooldownSeconds = 60.0f;

    /**
     * Because ifConfigUpdate resets DaoInheritanceDesc to this text on any case-insensitive
     * difference, edits made to the description in the file do not survive a load followed by that
     * check.
     */
    private String DaoInheritanceDescDefault = "DaoInheritance-Enabled is the master toggle for /cultivation inheritance. Dao Inheritance unifies Master-Disciple bonds and Legacy heir designations into one connected web: every member of your web gets a passive Dao comprehension bonus scaled by the whole web's combined Dao Mastery strength (DaoInheritance-Bonus-Per-Point-Percent per combined point, capped at DaoInheritance-Bonus-Cap-Percent, refreshed at most every DaoInheritance-Bonus-Refresh-Interval-Seconds), and you may register a shared 'Dao House' name for whichever web you currently belong to. Because a Legacy heir designation needs no consent from the heir, DaoInheritance-Heir-Confirmation-Required (on by default) means an heir edge only counts toward that passive bonus once the named heir explicitly confirms it with /cultivation inheritance house confirm <benefactor> - who named you heir is always visible regardless, only the BONUS is gated. Any connected member may (re)name the house with /cultivation inheritance house name <name>, cooldown-gated by DaoInheritance-House-Rename-Cooldown-Hours. A house may unilaterally declare rivalry on another with /cultivation inheritance house rival declare <house> (withdrawable after DaoInheritance-Rivalry-Withdraw-Cooldown-Hours) - winning a Dao Duel against a member of a rival house grants the WINNER (never their whole web) DaoInheritance-Duel-Rivalry-Heavenly-Reward Heavenly Dao comprehension.";
    private String DaoInheritanceDesc = DaoInheritanceDescDefault;

    /**
     * Receives whatever the " " key decodes, but the codec always encodes a literal space, so this
     * field does not affect the output.
     */
    private String Space = " ";

    /**
     * Checks the three fixed fields in order and resets each one that has drifted: the name on any
     * case-insensitive mismatch, the version only when it is below the default, and the
     * description on any case-insensitive mismatch. Returns true if at least one was reset. For
     * example, a file with ConfigVersion 0 returns true and ends at version 1, while ConfigVersion
     * 2 with the default name and text returns false.
     */
    public boolean ifConfigUpdate() {
        boolean Update = false;

        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            Update = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            Update = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        if (!this.DaoInheritanceDesc.equalsIgnoreCase(this.DaoInheritanceDescDefault)) {
            Update = true;
            this.DaoInheritanceDesc = this.DaoInheritanceDescDefault;
        }

        return Update;
    }

    public boolean isDaoInheritanceEnabled() { return this.DaoInheritanceEnabled; }
    public void setDaoInheritanceEnabled(boolean value) { this.DaoInheritanceEnabled = value; }

    public boolean isDaoInheritanceHeirConfirmationRequired() { return this.DaoInheritanceHeirConfirmationRequired; }
    public void setDaoInheritanceHeirConfirmationRequired(boolean value) { this.DaoInheritanceHeirConfirmationRequired = value; }

    public int getDaoInheritanceBfsMaxNodes() { return this.DaoInheritanceBfsMaxNodes; }
    /**
     * The numeric setters clamp rather than reject; this one lifts 0 or negatives to 1, so the
     * node bound is never zero or negative.
     */
    public void setDaoInheritanceBfsMaxNodes(int value) { this.DaoInheritanceBfsMaxNodes = Math.max(1, value); }

    public float getDaoInheritanceBonusPerPointPercent() { return this.DaoInheritanceBonusPerPointPercent; }
    public void setDaoInheritanceBonusPerPointPercent(float value) { this.DaoInheritanceBonusPerPointPercent = Math.max(0.0f, value); }

    public float getDaoInheritanceBonusCapPercent() { return this.DaoInheritanceBonusCapPercent; }
    public void setDaoInheritanceBonusCapPercent(float value) { this.DaoInheritanceBonusCapPercent = Math.max(0.0f, value); }

    public float getDaoInheritanceBonusRefreshIntervalSeconds() { return this.DaoInheritanceBonusRefreshIntervalSeconds; }
    public void setDaoInheritanceBonusRefreshIntervalSeconds(float value) { this.DaoInheritanceBonusRefreshIntervalSeconds = Math.max(1.0f, value); }

    public float getDaoInheritanceHouseRenameCooldownHours() { return this.DaoInheritanceHouseRenameCooldownHours; }
    public void setDaoInheritanceHouseRenameCooldownHours(float value) { this.DaoInheritanceHouseRenameCooldownHours = Math.max(0.0f, value); }

    public float getDaoInheritanceRivalryWithdrawCooldownHours() { return this.DaoInheritanceRivalryWithdrawCooldownHours; }
    public void setDaoInheritanceRivalryWithdrawCooldownHours(float value) { this.DaoInheritanceRivalryWithdrawCooldownHours = Math.max(0.0f, value); }

    public float getDaoInheritanceDuelRivalryHeavenlyReward() { return this.DaoInheritanceDuelRivalryHeavenlyReward; }
    public void setDaoInheritanceDuelRivalryHeavenlyReward(float value) { this.DaoInheritanceDuelRivalryHeavenlyReward = Math.max(0.0f, value); }

    public float getDaoInheritanceDuelRewardCooldownHours() { return this.DaoInheritanceDuelRewardCooldownHours; }
    public void setDaoInheritanceDuelRewardCooldownHours(float value) { this.DaoInheritanceDuelRewardCooldownHours = Math.max(0.0f, value); }

    public float getDaoInheritanceConfirmCooldownSeconds() { return this.DaoInheritanceConfirmCooldownSeconds; }
    public void setDaoInheritanceConfirmCooldownSeconds(float value) { this.DaoInheritanceConfirmCooldownSeconds = Math.max(0.0f, value); }
}
