/*
 * Holds the tunable settings for sect diplomacy and rivalry, and maps each one to a named key
 * through a builder codec so the whole object can be read from and written to a config document.
 * Decoding calls the setters, or writes the field directly for the name, version, spacer and
 * description, and encoding calls the matching getters. After loading, ifConfigUpdate restores the
 * fixed name and description text, raises an older version number, and reports whether anything
 * changed. The remaining fields are plain getter and setter pairs with in-code defaults.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * The {@code /sect ally} diplomacy ladder (NON_AGGRESSION / TRADE / ALLIANCE) and the
 * {@code /sect rival} feud layer.
 */
public class AllianceConfig {

    /**
     * Each append pairs a key with a setter used on decode and a getter used on encode, and the
     * order of the appends is the order of keys in the built codec. The ConfigName, ConfigVersion,
     * spacer and Description entries write fields directly rather than through setters, which is
     * why those four have no public accessors.
     */
    public static final BuilderCodec<AllianceConfig> CODEC = BuilderCodec.builder(AllianceConfig.class, AllianceConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            // spacer entry; always written as a single space
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Alliance-Enabled", Codec.BOOLEAN), AllianceConfig::setAllianceEnabled, AllianceConfig::isAllianceEnabled).add()
            .append(new KeyedCodec<>("Alliance-Proposal-Expiry-Minutes", Codec.FLOAT), AllianceConfig::setAllianceProposalExpiryMinutes, AllianceConfig::getAllianceProposalExpiryMinutes).add()
            .append(new KeyedCodec<>("Alliance-Tribulation-Assist-Radius-Blocks", Codec.INTEGER), AllianceConfig::setAllianceTribulationAssistRadiusBlocks, AllianceConfig::getAllianceTribulationAssistRadiusBlocks).add()
            .append(new KeyedCodec<>("Alliance-Tribulation-Damage-Reduction-Percent", Codec.FLOAT), AllianceConfig::setAllianceTribulationDamageReductionPercent, AllianceConfig::getAllianceTribulationDamageReductionPercent).add()
            .append(new KeyedCodec<>("Non-Aggression-Enabled", Codec.BOOLEAN), AllianceConfig::setNonAggressionEnabled, AllianceConfig::isNonAggressionEnabled).add()
            .append(new KeyedCodec<>("Trade-Enabled", Codec.BOOLEAN), AllianceConfig::setTradeEnabled, AllianceConfig::isTradeEnabled).add()
            .append(new KeyedCodec<>("Rivalry-Enabled", Codec.BOOLEAN), AllianceConfig::setRivalryEnabled, AllianceConfig::isRivalryEnabled).add()
            .append(new KeyedCodec<>("Trade-Auction-Cut-Reduction-Percent", Codec.FLOAT), AllianceConfig::setTradeAuctionCutReductionPercent, AllianceConfig::getTradeAuctionCutReductionPercent).add()
            .append(new KeyedCodec<>("Relation-Cooldown-Hours", Codec.FLOAT), AllianceConfig::setRelationCooldownHours, AllianceConfig::getRelationCooldownHours).add()
            .append(new KeyedCodec<>("Rivalry-Withdraw-Cooldown-Hours", Codec.FLOAT), AllianceConfig::setRivalryWithdrawCooldownHours, AllianceConfig::getRivalryWithdrawCooldownHours).add()
            .append(new KeyedCodec<>("Rivalry-Blocks-Proposals", Codec.BOOLEAN), AllianceConfig::setRivalryBlocksProposals, AllianceConfig::isRivalryBlocksProposals).add()
            .append(new KeyedCodec<>("Rivalry-Win-Contribution-Bonus-Per-Member", Codec.FLOAT), AllianceConfig::setRivalryWinContributionBonusPerMember, AllianceConfig::getRivalryWinContributionBonusPerMember).add()
            .append(new KeyedCodec<>("Feud-Disables-Pair-Escalation", Codec.BOOLEAN), AllianceConfig::setFeudDisablesPairEscalation, AllianceConfig::isFeudDisablesPairEscalation).add()
            .append(new KeyedCodec<>("Description-Alliance", Codec.STRING), (config, value) -> config.AllianceDesc = value, config -> config.AllianceDesc).add()
            .build();

    /**
     * Reference value that ifConfigUpdate compares the loaded name against; a name that differs
     * only in letter case counts as equal and is left as loaded.
     */
    private String ConfigNameDefault = "Alliance Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * Version written by this code; raising it only affects files whose stored version is lower,
     * because ifConfigUpdate never lowers a version.
     */
    private final int ConfigVersionDefault = 2;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * The defaults below are what a freshly constructed instance holds before any decode.
     */
    private boolean AllianceEnabled = true;
    /**
     * Stored as a float, so fractional minutes such as 0.5 can be represented.
     */
    private float AllianceProposalExpiryMinutes = 60;
    private int AllianceTribulationAssistRadiusBlocks = 32;
    /**
     * Defaults to 25, and the trade cut below defaults to 50; both are plain floats with no
     * clamping, so a loaded value outside 0 to 100 is kept as is.
     */
    private float AllianceTribulationDamageReductionPercent = 25;
    private boolean NonAggressionEnabled = true;
    private boolean TradeEnabled = true;
    private boolean RivalryEnabled = true;
    private float TradeAuctionCutReductionPercent = 50;
    private float RelationCooldownHours = 24;
    private float RivalryWithdrawCooldownHours = 6;
    private boolean RivalryBlocksProposals = true;
    private float RivalryWinContributionBonusPerMember = 5;
    /**
     * The only diplomacy toggle that defaults to off.
     */
    private boolean FeudDisablesPairEscalation = false;

    /**
     * Help text serialized under Description-Alliance. ifConfigUpdate replaces any loaded text
     * that differs from this, so editing this string is the only lasting way to change the
     * description, and a change here is pushed into existing files on their next update check.
     */
    private String AllianceDescDefault = "Alliance-Enabled is the master toggle for the whole diplomacy ladder (NON_AGGRESSION, TRADE, ALLIANCE). "
            + "A sect leader proposes a rung to a rival with /sect ally propose <sect> <nonaggression|trade|alliance>; the other sect's leader accepts it with "
            + "/sect ally accept within Alliance-Proposal-Expiry-Minutes or the proposal lapses. Non-Aggression-Enabled and Trade-Enabled "
            + "each gate whether that specific rung can be proposed. Either side's leader may break a standing relation unilaterally with /sect ally break - "
            + "no mutual consent is needed to end one, and doing so starts Relation-Cooldown-Hours, which blocks both re-forming any rung and declaring a new "
            + "siege between that pair. Every rung stops a war between the two sects; TRADE additionally discounts the seller's Auction House cut by "
            + "Trade-Auction-Cut-Reduction-Percent on a sale to the other sect's members; ALLIANCE additionally treats the other sect's members "
            + "like a trusted guest on claimed ground, and during a tribulation, if any online member of a full ALLIANCE stands within "
            + "Alliance-Tribulation-Assist-Radius-Blocks of the ritualist, that bolt's damage is cut by Alliance-Tribulation-Damage-Reduction-Percent - "
            + "reinforcements nearby, not shared damage; the storm itself is still keyed to the one ritualist. "
            + "Rivalry-Enabled governs the entirely separate /sect rival declare/withdraw - a unilateral, directed feud declaration that needs no acceptance; "
            + "Rivalry-Withdraw-Cooldown-Hours is how long a declaration must stand before its own declarer can withdraw it, and Rivalry-Blocks-Proposals (when on) refuses any "
            + "relation proposal between two sects with a rivalry declared between them. "
            + "Feud-Disables-Pair-Escalation ships off - when a server owner turns it on, a MUTUAL rivalry (both sects have declared on each other) waives the escalating pair-cooldown multiplier "
            + "WarManager otherwise applies after repeated sieges between the same two sects, leaving the base cooldown untouched.";
    /**
     * Overwritten on decode from the file, then possibly reset to the default by ifConfigUpdate.
     */
    private String AllianceDesc = AllianceDescDefault;

    /**
     * Receives whatever the spacer key held on decode; the codec ignores this field on encode and
     * always writes a single space.
     */
    private String Space = " ";

    /**
     * Meant to be called after decoding. It brings the loaded name, version and description back
     * to the values this code defines, and returns true if at least one of them changed, so the
     * caller can tell the stored file is out of date. Tuning values are never touched here, so
     * edits to them survive.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        if(!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // Only upgrades: a stored version of 1 becomes 2 and sets the flag, while a stored 3 stays
        // 3 and does not set it.
        if(ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // Case-insensitive like the name check, so a file whose description differs only in
        // capitalization is not rewritten.
        if(!AllianceDesc.equalsIgnoreCase(AllianceDescDefault)) {
            configUpdated = true;
            AllianceDesc = AllianceDescDefault;
        }

        return configUpdated;
    }

    /**
     * These accessors are used as method references by CODEC; renaming them or changing their
     * types means updating the matching append entry.
     */
    public boolean isAllianceEnabled() { return AllianceEnabled; }
    public void setAllianceEnabled(boolean value) { AllianceEnabled = value; }

    public float getAllianceProposalExpiryMinutes() { return AllianceProposalExpiryMinutes; }
    public void setAllianceProposalExpiryMinutes(float value) { AllianceProposalExpiryMinutes = value; }

    public int getAllianceTribulationAssistRadiusBlocks() { return AllianceTribulationAssistRadiusBlocks; }
    public void setAllianceTribulationAssistRadiusBlocks(int value) { AllianceTribulationAssistRadiusBlocks = value; }

    public float getAllianceTribulationDamageReductionPercent() { return AllianceTribulationDamageReductionPercent; }
    public void setAllianceTribulationDamageReductionPercent(float value) { AllianceTribulationDamageReductionPercent = value; }

    public boolean isNonAggressionEnabled() { return NonAggressionEnabled; }
    public void setNonAggressionEnabled(boolean value) { NonAggressionEnabled = value; }

    public boolean isTradeEnabled() { return TradeEnabled; }
    public void setTradeEnabled(boolean value) { TradeEnabled = value; }

    public boolean isRivalryEnabled() { return RivalryEnabled; }
    public void setRivalryEnabled(boolean value) { RivalryEnabled = value; }

    public float getTradeAuctionCutReductionPercent() { return TradeAuctionCutReductionPercent; }
    public void setTradeAuctionCutReductionPercent(float value) { TradeAuctionCutReductionPercent = value; }

    public float getRelationCooldownHours() { return RelationCooldownHours; }
    public void setRelationCooldownHours(float value) { RelationCooldownHours = value; }

    public float getRivalryWithdrawCooldownHours() { return RivalryWithdrawCooldownHours; }
    public void setRivalryWithdrawCooldownHours(float value) { RivalryWithdrawCooldownHours = value; }

    public boolean isRivalryBlocksProposals() { return RivalryBlocksProposals; }
    public void setRivalryBlocksProposals(boolean value) { RivalryBlocksProposals = value; }

    /**
     * Per-member float with a default of 5; like the other tuning values it has no range check
     * here.
     */
    public float getRivalryWinContributionBonusPerMember() { return RivalryWinContributionBonusPerMember; }
    public void setRivalryWinContributionBonusPerMember(float value) { RivalryWinContributionBonusPerMember = value; }

    /**
     * Used by the Feud-Disables-Pair-Escalation key; the value is only stored here, and nothing in
     * this class reads it.
     */
    public boolean isFeudDisablesPairEscalation() { return FeudDisablesPairEscalation; }
    public void setFeudDisablesPairEscalation(boolean value) { FeudDisablesPairEscalation = value; }
}
