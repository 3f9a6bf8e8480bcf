/*
 * Holds the server-wide tuning for sect sieges: master switches, phase timings, eligibility gates,
 * suppression effects, the conquest and reinforcement tracks, and the formation and banner rules.
 * CODEC maps each hyphenated key to a field in both directions, starting from an instance built by
 * the no-argument constructor, so each field's initializer is its starting value. After decoding,
 * ifConfigUpdate resets the name, the description and a lower version number to the built-in
 * values and reports whether it changed anything. Callers read values through the getters. Every
 * integer getter and two float getters clamp on read, while setters store raw values.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * The class has no explicit constructor, so WarConfig::new in CODEC yields an object holding
 * exactly the initializers below, and decoding then overwrites it one key at a time.
 */
public class WarConfig {
    /**
     * Each append pairs a key with a decode lambda that assigns the field and an encode lambda
     * that reads it. The encoders read raw fields rather than the clamping getters, so a stored
     * negative is saved back as negative. The key made of a single space decodes into Space but
     * always encodes a literal single space, whatever Space holds. Keys differ from field names
     * (hyphens, and Description-Wars for WarsDesc), so renaming a field leaves the saved format
     * alone but renaming a key does not.
     */
    public static final BuilderCodec<WarConfig> CODEC = BuilderCodec
            .builder(WarConfig.class, WarConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Wars-Enabled", Codec.BOOLEAN), (config, value) -> config.WarsEnabled = value, config -> config.WarsEnabled).add()
            .append(new KeyedCodec<>("War-Required-Hold-Seconds", Codec.FLOAT), (config, value) -> config.WarRequiredHoldSeconds = value, config -> config.WarRequiredHoldSeconds).add()
            .append(new KeyedCodec<>("War-Window-Seconds", Codec.FLOAT), (config, value) -> config.WarWindowSeconds = value, config -> config.WarWindowSeconds).add()
            .append(new KeyedCodec<>("War-Defender-Grace-Seconds", Codec.FLOAT), (config, value) -> config.WarDefenderGraceSeconds = value, config -> config.WarDefenderGraceSeconds).add()
            .append(new KeyedCodec<>("War-Cooldown-Hours", Codec.FLOAT), (config, value) -> config.WarCooldownHours = value, config -> config.WarCooldownHours).add()
            .append(new KeyedCodec<>("War-Requires-Defender-Online", Codec.BOOLEAN), (config, value) -> config.WarRequiresDefenderOnline = value, config -> config.WarRequiresDefenderOnline).add()
            .append(new KeyedCodec<>("Description-Wars", Codec.STRING), (config, value) -> config.WarsDesc = value, config -> config.WarsDesc).add()
            .append(new KeyedCodec<>("War-Capture-Contribution-Per-Member", Codec.INTEGER), (config, value) -> config.WarCaptureContributionPerMember = value, config -> config.WarCaptureContributionPerMember).add()
            // === Siege lifecycle and eligibility keys ===
            .append(new KeyedCodec<>("War-Notice-Seconds", Codec.FLOAT), (config, value) -> config.WarNoticeSeconds = value, config -> config.WarNoticeSeconds).add()
            .append(new KeyedCodec<>("War-Muster-Seconds", Codec.FLOAT), (config, value) -> config.WarMusterSeconds = value, config -> config.WarMusterSeconds).add()
            .append(new KeyedCodec<>("War-Muster-Attacker-Min-Online", Codec.INTEGER), (config, value) -> config.WarMusterAttackerMinOnline = value, config -> config.WarMusterAttackerMinOnline).add()
            .append(new KeyedCodec<>("War-Muster-Defender-Min-Online", Codec.INTEGER), (config, value) -> config.WarMusterDefenderMinOnline = value, config -> config.WarMusterDefenderMinOnline).add()
            .append(new KeyedCodec<>("War-Contest-Grace-On-Absence-Seconds", Codec.FLOAT), (config, value) -> config.WarContestGraceOnAbsenceSeconds = value, config -> config.WarContestGraceOnAbsenceSeconds).add()
            .append(new KeyedCodec<>("War-Attacker-Cooldown-Hours", Codec.FLOAT), (config, value) -> config.WarAttackerCooldownHours = value, config -> config.WarAttackerCooldownHours).add()
            .append(new KeyedCodec<>("War-Pair-Escalation-Window-Days", Codec.FLOAT), (config, value) -> config.WarPairEscalationWindowDays = value, config -> config.WarPairEscalationWindowDays).add()
            .append(new KeyedCodec<>("War-Pair-Escalation-Multiplier", Codec.FLOAT), (config, value) -> config.WarPairEscalationMultiplier = value, config -> config.WarPairEscalationMultiplier).add()
            .append(new KeyedCodec<>("War-Pair-Escalation-Cap-Hours", Codec.FLOAT), (config, value) -> config.WarPairEscalationCapHours = value, config -> config.WarPairEscalationCapHours).add()
            .append(new KeyedCodec<>("War-Min-Member-Count", Codec.INTEGER), (config, value) -> config.WarMinMemberCount = value, config -> config.WarMinMemberCount).add()
            .append(new KeyedCodec<>("War-Min-Sect-Level", Codec.INTEGER), (config, value) -> config.WarMinSectLevel = value, config -> config.WarMinSectLevel).add()
            .append(new KeyedCodec<>("War-Hall-Min-Settling-Days", Codec.FLOAT), (config, value) -> config.WarHallMinSettlingDays = value, config -> config.WarHallMinSettlingDays).add()
            .append(new KeyedCodec<>("War-Score-Ratio-Min", Codec.FLOAT), (config, value) -> config.WarScoreRatioMin = value, config -> config.WarScoreRatioMin).add()
            .append(new KeyedCodec<>("War-Score-Ratio-Max", Codec.FLOAT), (config, value) -> config.WarScoreRatioMax = value, config -> config.WarScoreRatioMax).add()
            .append(new KeyedCodec<>("War-Declaration-Cost-Contribution", Codec.INTEGER), (config, value) -> config.WarDeclarationCostContribution = value, config -> config.WarDeclarationCostContribution).add()
            .append(new KeyedCodec<>("War-Max-Concurrent-Sieges", Codec.INTEGER), (config, value) -> config.WarMaxConcurrentSieges = value, config -> config.WarMaxConcurrentSieges).add()
            // === Suppression keys ===
            .append(new KeyedCodec<>("War-Suppression-Vein-Tier-Steps", Codec.INTEGER), (config, value) -> config.WarSuppressionVeinTierSteps = value, config -> config.WarSuppressionVeinTierSteps).add()
            .append(new KeyedCodec<>("War-Suppression-Duration-Hours", Codec.FLOAT), (config, value) -> config.WarSuppressionDurationHours = value, config -> config.WarSuppressionDurationHours).add()
            .append(new KeyedCodec<>("War-Suppression-Contribution-Penalty-Per-Member", Codec.INTEGER), (config, value) -> config.WarSuppressionContributionPenaltyPerMember = value, config -> config.WarSuppressionContributionPenaltyPerMember).add()
            // === War-of-Conquest track ===
            .append(new KeyedCodec<>("War-Conquest-Enabled", Codec.BOOLEAN), (config, value) -> config.WarConquestEnabled = value, config -> config.WarConquestEnabled).add()
            .append(new KeyedCodec<>("War-Conquest-Min-Sect-Level", Codec.INTEGER), (config, value) -> config.WarConquestMinSectLevel = value, config -> config.WarConquestMinSectLevel).add()
            .append(new KeyedCodec<>("War-Conquest-Score-Ratio-Min", Codec.FLOAT), (config, value) -> config.WarConquestScoreRatioMin = value, config -> config.WarConquestScoreRatioMin).add()
            .append(new KeyedCodec<>("War-Conquest-Score-Ratio-Max", Codec.FLOAT), (config, value) -> config.WarConquestScoreRatioMax = value, config -> config.WarConquestScoreRatioMax).add()
            .append(new KeyedCodec<>("War-Conquest-Required-Hold-Seconds", Codec.FLOAT), (config, value) -> config.WarConquestRequiredHoldSeconds = value, config -> config.WarConquestRequiredHoldSeconds).add()
            .append(new KeyedCodec<>("War-Conquest-Hall-Min-Settling-Days", Codec.FLOAT), (config, value) -> config.WarConquestHallMinSettlingDays = value, config -> config.WarConquestHallMinSettlingDays).add()
            .append(new KeyedCodec<>("War-Conquest-Declaration-Cost-Contribution", Codec.INTEGER), (config, value) -> config.WarConquestDeclarationCostContribution = value, config -> config.WarConquestDeclarationCostContribution).add()
            .append(new KeyedCodec<>("War-Conquest-Cooldown-Hours", Codec.FLOAT), (config, value) -> config.WarConquestCooldownHours = value, config -> config.WarConquestCooldownHours).add()
            // === Reinforcement track ===
            .append(new KeyedCodec<>("War-Reinforcement-Contribution-Per-Member", Codec.INTEGER), (config, value) -> config.WarReinforcementContributionPerMember = value, config -> config.WarReinforcementContributionPerMember).add()
            .append(new KeyedCodec<>("War-Reinforcement-Min-Alliance-Age-Hours", Codec.FLOAT), (config, value) -> config.WarReinforcementMinAllianceAgeHours = value, config -> config.WarReinforcementMinAllianceAgeHours).add()
            // === Formations 2.0 switches ===
            .append(new KeyedCodec<>("War-Formation-Assault-Enabled", Codec.BOOLEAN), (config, value) -> config.WarFormationAssaultEnabled = value, config -> config.WarFormationAssaultEnabled).add()
            .append(new KeyedCodec<>("War-Formation-Break-Radius-Chunks", Codec.INTEGER), (config, value) -> config.WarFormationBreakRadiusChunks = value, config -> config.WarFormationBreakRadiusChunks).add()
            .append(new KeyedCodec<>("War-Warding-Slow-Base-Percent", Codec.FLOAT), (config, value) -> config.WarWardingSlowBasePercent = value, config -> config.WarWardingSlowBasePercent).add()
            .append(new KeyedCodec<>("War-Warding-Slow-Per-Tier-Percent", Codec.FLOAT), (config, value) -> config.WarWardingSlowPerTierPercent = value, config -> config.WarWardingSlowPerTierPercent).add()
            .append(new KeyedCodec<>("War-Warding-Slow-Max-Percent", Codec.FLOAT), (config, value) -> config.WarWardingSlowMaxPercent = value, config -> config.WarWardingSlowMaxPercent).add()
            .append(new KeyedCodec<>("War-Siege-Banner-Enabled", Codec.BOOLEAN), (config, value) -> config.WarSiegeBannerEnabled = value, config -> config.WarSiegeBannerEnabled).add()
            .append(new KeyedCodec<>("War-Siege-Banner-Max-Per-Siege", Codec.INTEGER), (config, value) -> config.WarSiegeBannerMaxPerSiege = value, config -> config.WarSiegeBannerMaxPerSiege).add()
            .append(new KeyedCodec<>("War-Siege-Banner-Place-Radius-Chunks", Codec.INTEGER), (config, value) -> config.WarSiegeBannerPlaceRadiusChunks = value, config -> config.WarSiegeBannerPlaceRadiusChunks).add()
            .append(new KeyedCodec<>("War-Siege-Banner-Suppression-Radius-Chunks", Codec.INTEGER), (config, value) -> config.WarSiegeBannerSuppressionRadiusChunks = value, config -> config.WarSiegeBannerSuppressionRadiusChunks).add()
            .append(new KeyedCodec<>("War-Siege-Banner-Trap-Suppression-Steps", Codec.INTEGER), (config, value) -> config.WarSiegeBannerTrapSuppressionSteps = value, config -> config.WarSiegeBannerTrapSuppressionSteps).add()
            .build();
    /**
     * Reference name. ifConfigUpdate overwrites ConfigName with it whenever the two differ by more
     * than letter case.
     */
    private String ConfigNameDefault = "War Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Built-in layout version. ifConfigUpdate only ever raises ConfigVersion to this, so a loaded
     * 4 becomes 6 while a loaded 7 stays 7.
     */
    private final int ConfigVersionDefault = 6;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Master switch for ordinary sieges only. The Conquest, formation-assault and banner switches
     * each have their own getter, and none of those getters reads this flag.
     */
    private boolean WarsEnabled = true;
    /**
     * Seconds of attacker hold needed to win an ordinary siege; a Conquest siege uses
     * WarConquestRequiredHoldSeconds instead. The getter returns it unclamped, so zero or negative
     * values pass through.
     */
    private float WarRequiredHoldSeconds = 120.0f;
    /**
     * Length of the attacker's contest window in seconds. Per the description, running out before
     * the hold is reached is the lapse outcome, the only one that pays reinforcing allies.
     */
    private float WarWindowSeconds = 600.0f;
    /**
     * Per the description, attacker accrual stays paused while a defender has been on the hall
     * chunk within this many seconds.
     */
    private float WarDefenderGraceSeconds = 8.0f;
    /**
     * Hours of general defender immunity after an ordinary-siege resolution; a Conquest resolution
     * uses WarConquestCooldownHours instead.
     */
    private float WarCooldownHours = 24.0f;
    private boolean WarRequiresDefenderOnline = true;

    /**
     * Fixed explanatory text saved under Description-Wars. ifConfigUpdate replaces any loaded text
     * that differs by more than case, so an edit to this entry in the saved config is undone on
     * the next check, and only this literal controls the wording. When a key is renamed or its
     * meaning changes, this text has to be changed to match.
     */
    private String WarsDescDefault = "Wars-Enabled is the master toggle. A sect leader declares a siege on a rival sect's claimed hall, which now runs through 4 real phases: DECLARED (War-Notice-Seconds of advance warning, nothing accrues yet), MUSTER (War-Muster-Seconds for War-Muster-Attacker-Min-Online attackers and War-Muster-Defender-Min-Online defenders - defenders counted only while actually IN the hall's own world, never merely 'online somewhere' - to both be present, or the siege lapses as a total no-op), CONTEST (the familiar hold-time accrual - an attacking-sect member on the hall chunk accrues while no defender has been there within War-Defender-Grace-Seconds, but now additionally hard-stops the instant live defender world-presence hits zero, resolving in the defender's favor after War-Contest-Grace-On-Absence-Seconds with no loss), and RESOLUTION. THE HALL NEVER CHANGES HANDS: reaching War-Required-Hold-Seconds instead SUPPRESSES it - for War-Suppression-Duration-Hours its effective vein tier reads War-Suppression-Vein-Tier-Steps lower, its taught technique goes dormant, and every member loses War-Suppression-Contribution-Penalty-Per-Member contribution, all read-time effects that never touch the hall's real stored tier. Declaring costs War-Declaration-Cost-Contribution of the DECLARING LEADER'S OWN contribution, forfeit on every outcome. Both sides need at least War-Min-Member-Count members and War-Min-Sect-Level sect level, the hall must have stood at least War-Hall-Min-Settling-Days days, and the attacker's SectManager.score must sit within [War-Score-Ratio-Min, War-Score-Ratio-Max] of the defender's (an unranked, zero-score sect on either side is simply ineligible) - together these stop a strong sect farming a weak one, and a weak throwaway sect farming a strong one's cooldowns. At most War-Max-Concurrent-Sieges may run across the whole server at once. Every siege this pair starts (win, lose or no-op) sets a per-(attacker,defender) cooldown at War-Attacker-Cooldown-Hours, multiplying by War-Pair-Escalation-Multiplier per repeat attempt on the SAME defender within War-Pair-Escalation-Window-Days (capped at War-Pair-Escalation-Cap-Hours) - attacking a different sect is unaffected. Independently, the defender sect stays generally immune to ANY attacker for War-Cooldown-Hours after any resolution (War-Capture-Contribution-Per-Member is still paid to the attacking roster on a win, now the moment SUPPRESS is applied rather than on a hall transfer). The defender's own Warding/Trapping formations naturally hinder attackers. War-Conquest-Enabled (its own master switch, independent of Wars-Enabled) turns on a second, costlier declare-type - War of Conquest - that a leader chooses instead of the default suppress-only siege; Suppress sieges are completely unaffected by this switch either way. A Conquest siege shares the exact same DECLARED/MUSTER/CONTEST/RESOLUTION phases, the same per-defender siege slot (a sect already besieged by either type cannot be sieged again by anyone until it resolves) and the same per-(attacker,defender) escalating cooldown as Suppress, but is gated STRICTER on four of those checks - War-Conquest-Min-Sect-Level, War-Conquest-Hall-Min-Settling-Days and the [War-Conquest-Score-Ratio-Min, War-Conquest-Score-Ratio-Max] band replace their Suppress counterparts for a Conquest declaration, and War-Conquest-Required-Hold-Seconds (a longer hold) replaces War-Required-Hold-Seconds for a Conquest CONTEST win - and costs more up front (War-Conquest-Declaration-Cost-Contribution). Unlike Suppress, reaching the hold on a Conquest siege actually TRANSFERS the hall to the attacker (SectManager.captureHall) rather than merely suppressing it, and afterward the defender's general immunity runs for War-Conquest-Cooldown-Hours instead of War-Cooldown-Hours. A defender's allied sects (a full ALLIANCE, not merely Non-Aggression or Trade) can reinforce during CONTEST: a member of an allied sect standing on the hall pauses attacker hold accrual exactly like the defender's own members do. If the siege then LAPSES (the attacker's CONTEST window runs out without reaching the hold) - and only then, never on any other outcome - every allied sect that reinforced is paid War-Reinforcement-Contribution-Per-Member per member, once per siege per qualifying ally, but ONLY if that alliance had already stood for at least War-Reinforcement-Min-Alliance-Age-Hours real-world hours before the siege resolved; a too-recent alliance still gets the pause benefit but not the reward, closing the obvious ally-just-to-farm-it exploit. Formations 2.0 makes a defender's own spirit arrays part of the siege: War-Formation-Assault-Enabled (its own master switch) lets an attacking-sect member break the defender's altar blocks within War-Formation-Break-Radius-Chunks of the contested hall, but ONLY while the siege is in CONTEST - a personal (sectless) array nearby is never opened this way, and the array's usual blast protection is untouched (explosives still can't demolish one). A defender-controlled Warding array covering the hall now slows the attacker's hold accrual by (War-Warding-Slow-Base-Percent + tier * War-Warding-Slow-Per-Tier-Percent)%, capped at War-Warding-Slow-Max-Percent so the clock can never be driven to a full stop. War-Siege-Banner-Enabled lets an attacker plant a Siege Banner (within War-Siege-Banner-Place-Radius-Chunks of the hall, capped at War-Siege-Banner-Max-Per-Siege standing at once) - while it stands, it cancels that Warding slow outright and reduces the defender's Trapping arrays' effective tier by War-Siege-Banner-Trap-Suppression-Steps within War-Siege-Banner-Suppression-Radius-Chunks, but the banner itself carries NO protection - any defender may tear it down bare-handed. Every standing banner is removed automatically the moment its siege ends, regardless of outcome.";
    private String WarsDesc = WarsDescDefault;

    // Contribution paid to each member of the attacking sect on a win (floored at zero by its getter).
    private int WarCaptureContributionPerMember = 15;

    // ==== Siege lifecycle timing (DECLARED -> MUSTER -> CONTEST -> RESOLUTION) ====
    private float WarNoticeSeconds = 600.0f;
    /**
     * Seconds allowed for both sides to reach their minimum presence. Per the description, if they
     * do not, the siege lapses with no effect.
     */
    private float WarMusterSeconds = 300.0f;
    /**
     * Attackers required during muster. The getter floors negatives at zero, so -1 reads as 0.
     */
    private int WarMusterAttackerMinOnline = 2;
    /**
     * Defenders required during muster, counted only inside the hall's own world per the
     * description. Floored at zero on read, like the attacker minimum.
     */
    private int WarMusterDefenderMinOnline = 1;
    /**
     * Seconds CONTEST continues after live defender presence drops to zero, before it resolves in
     * the defender's favor.
     */
    private float WarContestGraceOnAbsenceSeconds = 120.0f;
    /**
     * Base per-(attacker, defender) cooldown in hours, set by every siege the pair starts,
     * whatever the outcome.
     */
    private float WarAttackerCooldownHours = 24.0f;
    /**
     * Days within which repeat attempts on the same defender count toward escalation.
     */
    private float WarPairEscalationWindowDays = 7.0f;
    /**
     * Factor applied per repeat attempt. Under the description's rule the defaults give 24, then
     * 48, then 96 hours, and the next step of 192 is held at the 168-hour cap. Returned unclamped.
     */
    private float WarPairEscalationMultiplier = 2.0f;
    /**
     * Upper bound in hours on the escalated pair cooldown; returned unclamped.
     */
    private float WarPairEscalationCapHours = 168.0f;

    // ==== Eligibility gates (who may declare/be besieged at all) ====
    private int WarMinMemberCount = 3;
    /**
     * Minimum sect level for both sides of an ordinary siege; a Conquest declaration uses
     * WarConquestMinSectLevel instead. Floored at zero on read.
     */
    private int WarMinSectLevel = 1;
    /**
     * Days the hall must have stood before an ordinary siege may target it.
     */
    private float WarHallMinSettlingDays = 3.0f;
    /**
     * Lower edge of the allowed attacker-to-defender score ratio. With the defaults 0.5 and 2.0,
     * an attacker facing a defender scoring 1000 must score between 500 and 2000. Neither getter
     * clamps the bounds or checks them against each other.
     */
    private float WarScoreRatioMin = 0.5f;
    /**
     * Upper edge of the ordinary score-ratio band.
     */
    private float WarScoreRatioMax = 2.0f;
    /**
     * Contribution taken from the declaring leader and forfeit on every outcome, per the
     * description. Floored at zero on read, so a negative setting reads as a zero cost.
     */
    private int WarDeclarationCostContribution = 50;
    /**
     * Server-wide cap on running sieges. Its getter floors at 1, not 0, so a stored 0 or a
     * negative value reads as 1.
     */
    private int WarMaxConcurrentSieges = 5;

    // ==== Suppression (what a win actually does to the contested hall) ====
    private int WarSuppressionVeinTierSteps = 1;
    /**
     * Hours a won ordinary siege keeps the hall suppressed; returned unclamped.
     */
    private float WarSuppressionDurationHours = 48.0f;
    /**
     * Contribution removed from each defending member when suppression applies. Floored at zero on
     * read.
     */
    private int WarSuppressionContributionPenaltyPerMember = 10;

    // ==== Conquest track (optional, costlier declare-type) ====
    private boolean WarConquestEnabled = true;
    /**
     * Conquest counterparts of the ordinary gates, which per the description replace them for
     * Conquest declarations only. The defaults are the stricter side: level 3 against 1, 7
     * settling days against 3, a band of 0.75 to 1.35 against 0.5 to 2.0, and a 300-second hold
     * against 120.
     */
    private int WarConquestMinSectLevel = 3;
    /**
     * An attacker facing a defender scoring 1000 fits the default Conquest band when scoring from
     * 750 to 1350. Like the ordinary band, it is returned unclamped and unordered.
     */
    private float WarConquestScoreRatioMin = 0.75f;
    private float WarConquestScoreRatioMax = 1.35f;
    private float WarConquestRequiredHoldSeconds = 300.0f;
    private float WarConquestHallMinSettlingDays = 7.0f;
    /**
     * Leader's up-front cost for a Conquest declaration. Floored at zero on read.
     */
    private int WarConquestDeclarationCostContribution = 150;
    /**
     * Hours of defender immunity after a Conquest resolution, used in place of WarCooldownHours.
     */
    private float WarConquestCooldownHours = 96.0f;

    /**
     * Resets only the three layout fields and returns true if any of them changed, false when all
     * three already matched. Every check runs, so one call can reset several fields. Tuning values
     * are left exactly as loaded.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        // Compared ignoring case, so a name that differs only in case is kept as loaded and does
        // not count as an update.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // Only a lower loaded version is raised. An equal or higher one is left alone and does not
        // mark the config as updated.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // Same case-insensitive test as the name. Any other edit to the description is discarded
        // in favor of WarsDescDefault.
        if (!WarsDesc.equalsIgnoreCase(WarsDescDefault)) {
            configUpdated = true;
            WarsDesc = WarsDescDefault;
        }

        return configUpdated;
    }

    public boolean isWarsEnabled() {
        return WarsEnabled;
    }

    public void setWarsEnabled(boolean value) {
        WarsEnabled = value;
    }

    public float getWarRequiredHoldSeconds() {
        return WarRequiredHoldSeconds;
    }

    public void setWarRequiredHoldSeconds(float value) {
        WarRequiredHoldSeconds = value;
    }

    public float getWarWindowSeconds() {
        return WarWindowSeconds;
    }

    public void setWarWindowSeconds(float value) {
        WarWindowSeconds = value;
    }

    public float getWarDefenderGraceSeconds() {
        return WarDefenderGraceSeconds;
    }

    public void setWarDefenderGraceSeconds(float value) {
        WarDefenderGraceSeconds = value;
    }

    public float getWarCooldownHours() {
        return WarCooldownHours;
    }

    public void setWarCooldownHours(float value) {
        WarCooldownHours = value;
    }

    public boolean isWarRequiresDefenderOnline() {
        return WarRequiresDefenderOnline;
    }

    public void setWarRequiresDefenderOnline(boolean value) {
        WarRequiresDefenderOnline = value;
    }

    /**
     * Floored at zero, so a loaded -5 reads as 0.
     */
    public int getWarCaptureContributionPerMember() {
        return Math.max(0, WarCaptureContributionPerMember);
    }

    /**
     * Setters store the value as given, and clamping happens only in the getters. Because CODEC
     * encodes raw fields, a negative set here is saved as negative while getter reads still see
     * the floor.
     */
    public void setWarCaptureContributionPerMember(int value) {
        WarCaptureContributionPerMember = value;
    }

    public float getWarNoticeSeconds() {
        return WarNoticeSeconds;
    }

    public void setWarNoticeSeconds(float value) {
        WarNoticeSeconds = value;
    }

    public float getWarMusterSeconds() {
        return WarMusterSeconds;
    }

    public void setWarMusterSeconds(float value) {
        WarMusterSeconds = value;
    }

    public int getWarMusterAttackerMinOnline() {
        return Math.max(0, WarMusterAttackerMinOnline);
    }

    public void setWarMusterAttackerMinOnline(int value) {
        WarMusterAttackerMinOnline = value;
    }

    public int getWarMusterDefenderMinOnline() {
        return Math.max(0, WarMusterDefenderMinOnline);
    }

    public void setWarMusterDefenderMinOnline(int value) {
        WarMusterDefenderMinOnline = value;
    }

    public float getWarContestGraceOnAbsenceSeconds() {
        return WarContestGraceOnAbsenceSeconds;
    }

    public void setWarContestGraceOnAbsenceSeconds(float value) {
        WarContestGraceOnAbsenceSeconds = value;
    }

    public float getWarAttackerCooldownHours() {
        return WarAttackerCooldownHours;
    }

    public void setWarAttackerCooldownHours(float value) {
        WarAttackerCooldownHours = value;
    }

    public float getWarPairEscalationWindowDays() {
        return WarPairEscalationWindowDays;
    }

    public void setWarPairEscalationWindowDays(float value) {
        WarPairEscalationWindowDays = value;
    }

    public float getWarPairEscalationMultiplier() {
        return WarPairEscalationMultiplier;
    }

    public void setWarPairEscalationMultiplier(float value) {
        WarPairEscalationMultiplier = value;
    }

    public float getWarPairEscalationCapHours() {
        return WarPairEscalationCapHours;
    }

    public void setWarPairEscalationCapHours(float value) {
        WarPairEscalationCapHours = value;
    }

    /**
     * Floored at zero: a stored -2 reads as 0.
     */
    public int getWarMinMemberCount() {
        return Math.max(0, WarMinMemberCount);
    }

    public void setWarMinMemberCount(int value) {
        WarMinMemberCount = value;
    }

    public int getWarMinSectLevel() {
        return Math.max(0, WarMinSectLevel);
    }

    public void setWarMinSectLevel(int value) {
        WarMinSectLevel = value;
    }

    public float getWarHallMinSettlingDays() {
        return WarHallMinSettlingDays;
    }

    public void setWarHallMinSettlingDays(float value) {
        WarHallMinSettlingDays = value;
    }

    public float getWarScoreRatioMin() {
        return WarScoreRatioMin;
    }

    public void setWarScoreRatioMin(float value) {
        WarScoreRatioMin = value;
    }

    public float getWarScoreRatioMax() {
        return WarScoreRatioMax;
    }

    public void setWarScoreRatioMax(float value) {
        WarScoreRatioMax = value;
    }

    public int getWarDeclarationCostContribution() {
        return Math.max(0, WarDeclarationCostContribution);
    }

    public void setWarDeclarationCostContribution(int value) {
        WarDeclarationCostContribution = value;
    }

    /**
     * The floor here is 1 rather than the zero used by the other integer getters.
     */
    public int getWarMaxConcurrentSieges() {
        return Math.max(1, WarMaxConcurrentSieges);
    }

    public void setWarMaxConcurrentSieges(int value) {
        WarMaxConcurrentSieges = value;
    }

    public int getWarSuppressionVeinTierSteps() {
        return Math.max(0, WarSuppressionVeinTierSteps);
    }

    public void setWarSuppressionVeinTierSteps(int value) {
        WarSuppressionVeinTierSteps = value;
    }

    public float getWarSuppressionDurationHours() {
        return WarSuppressionDurationHours;
    }

    public void setWarSuppressionDurationHours(float value) {
        WarSuppressionDurationHours = value;
    }

    public int getWarSuppressionContributionPenaltyPerMember() {
        return Math.max(0, WarSuppressionContributionPenaltyPerMember);
    }

    public void setWarSuppressionContributionPenaltyPerMember(int value) {
        WarSuppressionContributionPenaltyPerMember = value;
    }

    /**
     * Returns only the Conquest flag; nothing here combines it with isWarsEnabled.
     */
    public boolean isWarConquestEnabled() {
        return WarConquestEnabled;
    }

    public void setWarConquestEnabled(boolean value) {
        WarConquestEnabled = value;
    }

    public int getWarConquestMinSectLevel() {
        return Math.max(0, WarConquestMinSectLevel);
    }

    public void setWarConquestMinSectLevel(int value) {
        WarConquestMinSectLevel = value;
    }

    /**
     * Returned unclamped, unlike the integer Conquest gates.
     */
    public float getWarConquestScoreRatioMin() {
        return WarConquestScoreRatioMin;
    }

    public void setWarConquestScoreRatioMin(float value) {
        WarConquestScoreRatioMin = value;
    }

    public float getWarConquestScoreRatioMax() {
        return WarConquestScoreRatioMax;
    }

    public void setWarConquestScoreRatioMax(float value) {
        WarConquestScoreRatioMax = value;
    }

    public float getWarConquestRequiredHoldSeconds() {
        return WarConquestRequiredHoldSeconds;
    }

    public void setWarConquestRequiredHoldSeconds(float value) {
        WarConquestRequiredHoldSeconds = value;
    }

    public float getWarConquestHallMinSettlingDays() {
        return WarConquestHallMinSettlingDays;
    }

    public void setWarConquestHallMinSettlingDays(float value) {
        WarConquestHallMinSettlingDays = value;
    }

    public int getWarConquestDeclarationCostContribution() {
        return Math.max(0, WarConquestDeclarationCostContribution);
    }

    public void setWarConquestDeclarationCostContribution(int value) {
        WarConquestDeclarationCostContribution = value;
    }

    public float getWarConquestCooldownHours() {
        return WarConquestCooldownHours;
    }

    public void setWarConquestCooldownHours(float value) {
        WarConquestCooldownHours = value;
    }

    // ==== Reinforcement track ====
    private int WarReinforcementContributionPerMember = 15;
    /**
     * Hours an alliance must have stood before the siege resolved for its members to receive the
     * reinforcement payout. Per the description, younger allies still pause accrual but are not
     * paid.
     */
    private float WarReinforcementMinAllianceAgeHours = 24.0f;

    public int getWarReinforcementContributionPerMember() {
        return Math.max(0, WarReinforcementContributionPerMember);
    }

    public void setWarReinforcementContributionPerMember(int value) {
        WarReinforcementContributionPerMember = value;
    }

    /**
     * Floored at 0.0, so a stored -3 reads as 0.0.
     */
    public float getWarReinforcementMinAllianceAgeHours() {
        return Math.max(0.0f, WarReinforcementMinAllianceAgeHours);
    }

    public void setWarReinforcementMinAllianceAgeHours(float value) {
        WarReinforcementMinAllianceAgeHours = value;
    }

    // ==== Formations 2.0 ====
    private boolean WarFormationAssaultEnabled = true;
    /**
     * Chunk radius around the contested hall within which attackers may break defender altar
     * blocks, per the description only during CONTEST. Floored at zero on read.
     */
    private int WarFormationBreakRadiusChunks = 2;
    /**
     * Warding slow in percent, per the description: base plus tier times per-tier, capped by
     * getWarWardingSlowMaxPercent. With the defaults, tier 2 gives 10 + 2 × 10 = 30%, while tier 5
     * gives 60% and is held at 50%. The base and per-tier getters return raw values.
     */
    private float WarWardingSlowBasePercent = 10.0f;
    private float WarWardingSlowPerTierPercent = 10.0f;
    /**
     * Stored uncapped; only its getter applies the 0 to 90 clamp.
     */
    private float WarWardingSlowMaxPercent = 50.0f;
    private boolean WarSiegeBannerEnabled = true;
    /**
     * Banners allowed standing at once per siege. Floored at 1 on read, so a stored 0 reads as 1.
     */
    private int WarSiegeBannerMaxPerSiege = 2;
    /**
     * Placement radius in chunks around the hall for a Siege Banner. Floored at zero on read.
     */
    private int WarSiegeBannerPlaceRadiusChunks = 2;
    /**
     * Radius in chunks within which a standing banner lowers the defender's Trapping tier.
     */
    private int WarSiegeBannerSuppressionRadiusChunks = 2;
    /**
     * Tier steps a standing banner removes from nearby Trapping arrays. Floored at zero on read.
     */
    private int WarSiegeBannerTrapSuppressionSteps = 2;

    public boolean isWarFormationAssaultEnabled() {
        return WarFormationAssaultEnabled;
    }

    public void setWarFormationAssaultEnabled(boolean value) {
        WarFormationAssaultEnabled = value;
    }

    public int getWarFormationBreakRadiusChunks() {
        return Math.max(0, WarFormationBreakRadiusChunks);
    }

    public void setWarFormationBreakRadiusChunks(int value) {
        WarFormationBreakRadiusChunks = value;
    }

    public float getWarWardingSlowBasePercent() {
        return WarWardingSlowBasePercent;
    }

    public void setWarWardingSlowBasePercent(float value) {
        WarWardingSlowBasePercent = value;
    }

    public float getWarWardingSlowPerTierPercent() {
        return WarWardingSlowPerTierPercent;
    }

    public void setWarWardingSlowPerTierPercent(float value) {
        WarWardingSlowPerTierPercent = value;
    }

    /**
     * A hard ceiling (clamped to 0..90) on the attacker's hold-accrual slowdown from Warding arrays
     * covering the contested hall, so no Warding read (however high its tier) can drive the effective
     * attacker speed all the way to zero.
     */
    public float getWarWardingSlowMaxPercent() {
        // The upper bound is applied first and the lower second: 120 becomes 90, -10 becomes 0,
        // and 50 stays 50.
        return Math.max(0.0f, Math.min(90.0f, WarWardingSlowMaxPercent));
    }

    public void setWarWardingSlowMaxPercent(float value) {
        WarWardingSlowMaxPercent = value;
    }

    public boolean isWarSiegeBannerEnabled() {
        return WarSiegeBannerEnabled;
    }

    public void setWarSiegeBannerEnabled(boolean value) {
        WarSiegeBannerEnabled = value;
    }

    public int getWarSiegeBannerMaxPerSiege() {
        // Same floor of 1 as the concurrent-siege cap.
        return Math.max(1, WarSiegeBannerMaxPerSiege);
    }

    public void setWarSiegeBannerMaxPerSiege(int value) {
        WarSiegeBannerMaxPerSiege = value;
    }

    public int getWarSiegeBannerPlaceRadiusChunks() {
        // Radius getters floor at zero, so a negative radius reads as 0 chunks.
        return Math.max(0, WarSiegeBannerPlaceRadiusChunks);
    }

    public void setWarSiegeBannerPlaceRadiusChunks(int value) {
        WarSiegeBannerPlaceRadiusChunks = value;
    }

    public int getWarSiegeBannerSuppressionRadiusChunks() {
        return Math.max(0, WarSiegeBannerSuppressionRadiusChunks);
    }

    public void setWarSiegeBannerSuppressionRadiusChunks(int value) {
        WarSiegeBannerSuppressionRadiusChunks = value;
    }

    public int getWarSiegeBannerTrapSuppressionSteps() {
        // A negative step count reads as 0.
        return Math.max(0, WarSiegeBannerTrapSuppressionSteps);
    }

    public void setWarSiegeBannerTrapSuppressionSteps(int value) {
        WarSiegeBannerTrapSuppressionSteps = value;
    }

    private String Space = " ";
}
