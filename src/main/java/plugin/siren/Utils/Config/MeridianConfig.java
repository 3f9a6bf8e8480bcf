/*
 * Holds every Meridian Injury tunable as a plain field that CODEC maps one-to-one onto a key. Each
 * group of fields is followed by a description text that is saved along with it. The band getters
 * take a MeridianInjury and pick that kind's field through a switch; the other getters return
 * single values. Every numeric getter clamps on read: percents of a whole go to 0-100 through
 * clampPercent, chances to 0-1 through clampFraction, seconds, rates and increases are floored at
 * 0, and the two counts are floored at 1. Callers therefore only ever see values inside those
 * ranges, whatever the file holds.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Meridian.MeridianInjury;

/**
 * Every Meridian Injury number in one place: which injuries exist and how deep and long each can
 * run (its band), what each does at full magnitude, what can inflict them, and how they heal
 * (waiting, meditating, a companion, the Meridian-Mending Pill).
 *
 * <p>The Marrow-Cleansing Rite that cures an injury outright has its own CleanseRiteConfig.
 */
public class MeridianConfig {
    /**
     * Decoding assigns each field directly; the getters below clamp what they hand out, so an
     * out-of-range value in the file is kept as written but never acted on. Keys are written in
     * this order, with blank lines in the source marking the groups.
     */
    public static final BuilderCodec<MeridianConfig> CODEC = BuilderCodec.builder(MeridianConfig.class, MeridianConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()

            .append(new KeyedCodec<>("Meridian-Injuries-Enabled", Codec.BOOLEAN), (o, v) -> o.MeridianInjuriesEnabled = v, o -> o.MeridianInjuriesEnabled).add()
            .append(new KeyedCodec<>("Max-Simultaneous-Injuries", Codec.INTEGER), (o, v) -> o.MaxSimultaneousInjuries = v, o -> o.MaxSimultaneousInjuries).add()
            .append(new KeyedCodec<>("Description-Meridian-Injuries", Codec.STRING), (o, v) -> o.MeridianInjuriesDesc = v, o -> o.MeridianInjuriesDesc).add()

            .append(new KeyedCodec<>("Cracked-Dantian-Magnitude-Min-Percent", Codec.FLOAT), (o, v) -> o.CrackedDantianMagnitudeMinPercent = v, o -> o.CrackedDantianMagnitudeMinPercent).add()
            .append(new KeyedCodec<>("Cracked-Dantian-Magnitude-Max-Percent", Codec.FLOAT), (o, v) -> o.CrackedDantianMagnitudeMaxPercent = v, o -> o.CrackedDantianMagnitudeMaxPercent).add()
            .append(new KeyedCodec<>("Cracked-Dantian-Recovery-Min-Seconds", Codec.FLOAT), (o, v) -> o.CrackedDantianRecoveryMinSeconds = v, o -> o.CrackedDantianRecoveryMinSeconds).add()
            .append(new KeyedCodec<>("Cracked-Dantian-Recovery-Max-Seconds", Codec.FLOAT), (o, v) -> o.CrackedDantianRecoveryMaxSeconds = v, o -> o.CrackedDantianRecoveryMaxSeconds).add()
            .append(new KeyedCodec<>("Blocked-Meridians-Magnitude-Min-Percent", Codec.FLOAT), (o, v) -> o.BlockedMeridiansMagnitudeMinPercent = v, o -> o.BlockedMeridiansMagnitudeMinPercent).add()
            .append(new KeyedCodec<>("Blocked-Meridians-Magnitude-Max-Percent", Codec.FLOAT), (o, v) -> o.BlockedMeridiansMagnitudeMaxPercent = v, o -> o.BlockedMeridiansMagnitudeMaxPercent).add()
            .append(new KeyedCodec<>("Blocked-Meridians-Recovery-Min-Seconds", Codec.FLOAT), (o, v) -> o.BlockedMeridiansRecoveryMinSeconds = v, o -> o.BlockedMeridiansRecoveryMinSeconds).add()
            .append(new KeyedCodec<>("Blocked-Meridians-Recovery-Max-Seconds", Codec.FLOAT), (o, v) -> o.BlockedMeridiansRecoveryMaxSeconds = v, o -> o.BlockedMeridiansRecoveryMaxSeconds).add()
            .append(new KeyedCodec<>("Scorched-Channels-Magnitude-Min-Percent", Codec.FLOAT), (o, v) -> o.ScorchedChannelsMagnitudeMinPercent = v, o -> o.ScorchedChannelsMagnitudeMinPercent).add()
            .append(new KeyedCodec<>("Scorched-Channels-Magnitude-Max-Percent", Codec.FLOAT), (o, v) -> o.ScorchedChannelsMagnitudeMaxPercent = v, o -> o.ScorchedChannelsMagnitudeMaxPercent).add()
            .append(new KeyedCodec<>("Scorched-Channels-Recovery-Min-Seconds", Codec.FLOAT), (o, v) -> o.ScorchedChannelsRecoveryMinSeconds = v, o -> o.ScorchedChannelsRecoveryMinSeconds).add()
            .append(new KeyedCodec<>("Scorched-Channels-Recovery-Max-Seconds", Codec.FLOAT), (o, v) -> o.ScorchedChannelsRecoveryMaxSeconds = v, o -> o.ScorchedChannelsRecoveryMaxSeconds).add()
            .append(new KeyedCodec<>("Shaken-Heart-Vessel-Magnitude-Min-Percent", Codec.FLOAT), (o, v) -> o.ShakenHeartVesselMagnitudeMinPercent = v, o -> o.ShakenHeartVesselMagnitudeMinPercent).add()
            .append(new KeyedCodec<>("Shaken-Heart-Vessel-Magnitude-Max-Percent", Codec.FLOAT), (o, v) -> o.ShakenHeartVesselMagnitudeMaxPercent = v, o -> o.ShakenHeartVesselMagnitudeMaxPercent).add()
            .append(new KeyedCodec<>("Shaken-Heart-Vessel-Recovery-Min-Seconds", Codec.FLOAT), (o, v) -> o.ShakenHeartVesselRecoveryMinSeconds = v, o -> o.ShakenHeartVesselRecoveryMinSeconds).add()
            .append(new KeyedCodec<>("Shaken-Heart-Vessel-Recovery-Max-Seconds", Codec.FLOAT), (o, v) -> o.ShakenHeartVesselRecoveryMaxSeconds = v, o -> o.ShakenHeartVesselRecoveryMaxSeconds).add()
            .append(new KeyedCodec<>("Blood-Stasis-Magnitude-Min-Percent", Codec.FLOAT), (o, v) -> o.BloodStasisMagnitudeMinPercent = v, o -> o.BloodStasisMagnitudeMinPercent).add()
            .append(new KeyedCodec<>("Blood-Stasis-Magnitude-Max-Percent", Codec.FLOAT), (o, v) -> o.BloodStasisMagnitudeMaxPercent = v, o -> o.BloodStasisMagnitudeMaxPercent).add()
            .append(new KeyedCodec<>("Blood-Stasis-Recovery-Min-Seconds", Codec.FLOAT), (o, v) -> o.BloodStasisRecoveryMinSeconds = v, o -> o.BloodStasisRecoveryMinSeconds).add()
            .append(new KeyedCodec<>("Blood-Stasis-Recovery-Max-Seconds", Codec.FLOAT), (o, v) -> o.BloodStasisRecoveryMaxSeconds = v, o -> o.BloodStasisRecoveryMaxSeconds).add()
            .append(new KeyedCodec<>("Description-Injury-Bands", Codec.STRING), (o, v) -> o.InjuryBandsDesc = v, o -> o.InjuryBandsDesc).add()

            .append(new KeyedCodec<>("Cracked-Dantian-Ceiling-Loss-Percent-At-Full", Codec.FLOAT), (o, v) -> o.CrackedDantianCeilingLossPercentAtFull = v, o -> o.CrackedDantianCeilingLossPercentAtFull).add()
            .append(new KeyedCodec<>("Cracked-Dantian-Spill-Percent-Per-Second", Codec.FLOAT), (o, v) -> o.CrackedDantianSpillPercentPerSecond = v, o -> o.CrackedDantianSpillPercentPerSecond).add()
            .append(new KeyedCodec<>("Cracked-Dantian-Spill-Min-Per-Second", Codec.FLOAT), (o, v) -> o.CrackedDantianSpillMinPerSecond = v, o -> o.CrackedDantianSpillMinPerSecond).add()
            .append(new KeyedCodec<>("Blocked-Meridians-Meditation-Qi-Penalty-Percent-At-Full", Codec.FLOAT), (o, v) -> o.BlockedMeridiansMeditationQiPenaltyPercentAtFull = v, o -> o.BlockedMeridiansMeditationQiPenaltyPercentAtFull).add()
            .append(new KeyedCodec<>("Scorched-Channels-Technique-Qi-Cost-Increase-Percent-At-Full", Codec.FLOAT), (o, v) -> o.ScorchedChannelsTechniqueQiCostIncreasePercentAtFull = v, o -> o.ScorchedChannelsTechniqueQiCostIncreasePercentAtFull).add()
            .append(new KeyedCodec<>("Shaken-Heart-Vessel-Composure-Drain-Increase-Percent-At-Full", Codec.FLOAT), (o, v) -> o.ShakenHeartVesselComposureDrainIncreasePercentAtFull = v, o -> o.ShakenHeartVesselComposureDrainIncreasePercentAtFull).add()
            .append(new KeyedCodec<>("Blood-Stasis-Heal-Penalty-Percent-At-Full", Codec.FLOAT), (o, v) -> o.BloodStasisHealPenaltyPercentAtFull = v, o -> o.BloodStasisHealPenaltyPercentAtFull).add()
            .append(new KeyedCodec<>("Description-Injury-Effects", Codec.STRING), (o, v) -> o.InjuryEffectsDesc = v, o -> o.InjuryEffectsDesc).add()

            .append(new KeyedCodec<>("HeartDevil-Injury-Chance", Codec.FLOAT), (o, v) -> o.HeartDevilInjuryChance = v, o -> o.HeartDevilInjuryChance).add()
            .append(new KeyedCodec<>("Rushed-Foundation-Injury-Chance", Codec.FLOAT), (o, v) -> o.RushedFoundationInjuryChance = v, o -> o.RushedFoundationInjuryChance).add()
            .append(new KeyedCodec<>("Tribulation-Injury-Max-Chance", Codec.FLOAT), (o, v) -> o.TribulationInjuryMaxChance = v, o -> o.TribulationInjuryMaxChance).add()
            .append(new KeyedCodec<>("Combat-Injury-Enabled", Codec.BOOLEAN), (o, v) -> o.CombatInjuryEnabled = v, o -> o.CombatInjuryEnabled).add()
            .append(new KeyedCodec<>("Combat-Injury-Min-Damage-Percent-Of-Max-Health", Codec.FLOAT), (o, v) -> o.CombatInjuryMinDamagePercentOfMaxHealth = v, o -> o.CombatInjuryMinDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Combat-Injury-Chance", Codec.FLOAT), (o, v) -> o.CombatInjuryChance = v, o -> o.CombatInjuryChance).add()
            .append(new KeyedCodec<>("Backfire-Chance-Overcharged-At-Max", Codec.FLOAT), (o, v) -> o.BackfireChanceOverchargedAtMax = v, o -> o.BackfireChanceOverchargedAtMax).add()
            .append(new KeyedCodec<>("Description-Injury-Sources", Codec.STRING), (o, v) -> o.InjurySourcesDesc = v, o -> o.InjurySourcesDesc).add()

            .append(new KeyedCodec<>("Recovery-Rate-Idle", Codec.FLOAT), (o, v) -> o.RecoveryRateIdle = v, o -> o.RecoveryRateIdle).add()
            .append(new KeyedCodec<>("Recovery-Rate-Meditating", Codec.FLOAT), (o, v) -> o.RecoveryRateMeditating = v, o -> o.RecoveryRateMeditating).add()
            .append(new KeyedCodec<>("Recovery-Rate-Meditating-With-Companion", Codec.FLOAT), (o, v) -> o.RecoveryRateMeditatingWithCompanion = v, o -> o.RecoveryRateMeditatingWithCompanion).add()
            .append(new KeyedCodec<>("MendingPill-Seconds", Codec.FLOAT), (o, v) -> o.MendingPillSeconds = v, o -> o.MendingPillSeconds).add()
            .append(new KeyedCodec<>("MendingPill-Max-Injuries-Touched", Codec.INTEGER), (o, v) -> o.MendingPillMaxInjuriesTouched = v, o -> o.MendingPillMaxInjuriesTouched).add()
            .append(new KeyedCodec<>("Reminder-Interval-Seconds", Codec.FLOAT), (o, v) -> o.ReminderIntervalSeconds = v, o -> o.ReminderIntervalSeconds).add()
            .append(new KeyedCodec<>("Dantian-Ceiling-Notice-Cooldown-Seconds", Codec.FLOAT), (o, v) -> o.DantianCeilingNoticeCooldownSeconds = v, o -> o.DantianCeilingNoticeCooldownSeconds).add()
            .append(new KeyedCodec<>("Description-Recovery", Codec.STRING), (o, v) -> o.RecoveryDesc = v, o -> o.RecoveryDesc).add()
            .build();

    /**
     * Field initialisers run in source order, so each default is declared above the field it
     * seeds.
     */
    private final int ConfigVersionDefault = 1;
    private String ConfigNameDefault = "Meridian Injury Config";
    private String ConfigName = ConfigNameDefault;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * isEnabled returns this unclamped. CombatInjuryEnabled further down is a second, narrower
     * switch for combat alone.
     */
    private boolean MeridianInjuriesEnabled = true;
    // How many different injuries one cultivator can carry at once.
    private int MaxSimultaneousInjuries = 3;
    /**
     * Default text for the Description-Meridian-Injuries key. CODEC saves it back as loaded, so an
     * edited description stays in the file.
     */
    private String MeridianInjuriesDesc = "A Meridian Injury is a lingering wound to a cultivator's inner body, left by a broken Heart-Devil Trial, a rushed foundation, a tribulation survived on little health, a technique backfire, or a heavy blow in combat. Each of the five kinds hinders one part of cultivation, scaled by the injury's rolled magnitude, until its recovery time runs out. Meridian-Injuries-Enabled switches the whole system off. A cultivator carries at most Max-Simultaneous-Injuries different injuries: a fresh injury past that number deepens the deepest one already carried instead. Being struck by an injury already carried deepens it too, but never past the top of its own band. Check your own with /cultivation injuries.";

    // Bands: the magnitude is rolled between the min and max percent; the recovery time follows
    // it, from the min seconds for the shallowest roll to the max seconds for the deepest.
    private float CrackedDantianMagnitudeMinPercent = 20f;
    /**
     * Following the band comment above, a Cracked Dantian rolled at 40% sits halfway between 20
     * and 60. Its recovery time therefore lands halfway between 1800 and 5400 seconds, at 3600.
     */
    private float CrackedDantianMagnitudeMaxPercent = 60f;
    private float CrackedDantianRecoveryMinSeconds = 1800f;
    private float CrackedDantianRecoveryMaxSeconds = 5400f;
    /**
     * The getters clamp each end on its own and never compare the two, so each min and max reaches
     * callers exactly as configured relative to each other.
     */
    private float BlockedMeridiansMagnitudeMinPercent = 15f;
    private float BlockedMeridiansMagnitudeMaxPercent = 50f;
    private float BlockedMeridiansRecoveryMinSeconds = 1200f;
    private float BlockedMeridiansRecoveryMaxSeconds = 3600f;
    /**
     * Scorched Channels and Blood Stasis share the shortest default recovery band, 900 to 2700
     * seconds. That is half of Cracked Dantian's at each end.
     */
    private float ScorchedChannelsMagnitudeMinPercent = 15f;
    private float ScorchedChannelsMagnitudeMaxPercent = 60f;
    private float ScorchedChannelsRecoveryMinSeconds = 900f;
    private float ScorchedChannelsRecoveryMaxSeconds = 2700f;
    /**
     * Shaken Heart Vessel shares Cracked Dantian's 20-60% magnitude band but recovers on Blocked
     * Meridians' 1200-3600 second band.
     */
    private float ShakenHeartVesselMagnitudeMinPercent = 20f;
    private float ShakenHeartVesselMagnitudeMaxPercent = 60f;
    private float ShakenHeartVesselRecoveryMinSeconds = 1200f;
    private float ShakenHeartVesselRecoveryMaxSeconds = 3600f;
    private float BloodStasisMagnitudeMinPercent = 15f;
    private float BloodStasisMagnitudeMaxPercent = 50f;
    private float BloodStasisRecoveryMinSeconds = 900f;
    private float BloodStasisRecoveryMaxSeconds = 2700f;
    /**
     * Deepening example from this text: a Blocked Meridians at 45% struck by a fresh 20% roll
     * gains half of it, 10 points. The band's 50% maximum caps the result at 50.
     */
    private String InjuryBandsDesc = "Every injury kind has its own band. Its magnitude is rolled between <Kind>-Magnitude-Min-Percent and <Kind>-Magnitude-Max-Percent, and its recovery time follows the roll: the shallowest possible roll heals in <Kind>-Recovery-Min-Seconds, the deepest in <Kind>-Recovery-Max-Seconds, anything between in proportion. Deepening an injury already carried adds half of a fresh roll to both its magnitude and its remaining time, clamped to the band's maximum.";

    // Effects at magnitude 100%; a 50% injury has half the effect.
    // Percent of the next rank-up's Qi requirement cut from the dantian's ceiling.
    private float CrackedDantianCeilingLossPercentAtFull = 60f;
    // Percent of the Qi above the ceiling that spills away each second.
    private float CrackedDantianSpillPercentPerSecond = 2f;
    // The least Qi that spills each second while any Qi is above the ceiling.
    private float CrackedDantianSpillMinPerSecond = 0.5f;
    /**
     * At full magnitude meditation Qi is cut by 60%. A 25% Blocked Meridians cuts it by 15%.
     */
    private float BlockedMeridiansMeditationQiPenaltyPercentAtFull = 60f;
    /**
     * A 50% Scorched Channels raises costs by 40%, so a 10 Qi technique costs 14.
     */
    private float ScorchedChannelsTechniqueQiCostIncreasePercentAtFull = 80f;
    /**
     * A 50% Shaken Heart Vessel makes each composure drain 30% larger.
     */
    private float ShakenHeartVesselComposureDrainIncreasePercentAtFull = 60f;
    /**
     * A 50% Blood Stasis weakens each heal by 30%, so a 20-point heal restores 14.
     */
    private float BloodStasisHealPenaltyPercentAtFull = 60f;
    /**
     * Cracked Dantian example: magnitude 50% with loss 60 gives a ceiling of 100 - 60 x 0.5 = 70%
     * of the next rank-up's requirement, which is 700 Qi if that requirement is 1000. Holding 710
     * Qi leaves 10 excess. 2% of that is 0.2 per second, below the 0.5 floor, so 0.5 spills each
     * second.
     */
    private String InjuryEffectsDesc = "Each effect is given at magnitude 100% and scales down with the injury: a 40% Blocked Meridians with Blocked-Meridians-Meditation-Qi-Penalty-Percent-At-Full 60 cuts meditation Qi by 24%. A Cracked Dantian lowers the most Qi the cultivator can hold to (100 - Cracked-Dantian-Ceiling-Loss-Percent-At-Full x magnitude)% of what the next rank-up needs; Qi beyond it is refused, and Qi already held above it spills away at Cracked-Dantian-Spill-Percent-Per-Second % of the excess each second (never slower than Cracked-Dantian-Spill-Min-Per-Second). Scorched Channels make every technique cost more Qi, a Shaken Heart Vessel makes Heart-Devil, Inner Demon and Marrow-Cleansing pulses drain more composure, and Blood Stasis weakens every heal the cultivator receives.";

    // Chances are fractions 0-1.
    private float HeartDevilInjuryChance = 0.5f;
    /**
     * Default 60%, clamped to 0-1 when read.
     */
    private float RushedFoundationInjuryChance = 0.6f;
    // Chance when surviving a tribulation strike at no health left; it falls off in proportion
    // to the health kept, down to 0 at full health.
    private float TribulationInjuryMaxChance = 0.5f;
    /**
     * Checked separately from MeridianInjuriesEnabled and returned raw by isCombatInjuryEnabled.
     */
    private boolean CombatInjuryEnabled = true;
    /**
     * A percent of max health, not a fraction: with 200 max health, a single blow must deal at
     * least 60 to roll.
     */
    private float CombatInjuryMinDamagePercentOfMaxHealth = 30f;
    /**
     * Defaults give a 10% roll per qualifying blow.
     */
    private float CombatInjuryChance = 0.1f;
    /**
     * Chance (0-1) that releasing a charged art at the very end of its overcharge band leaves a
     * technique-backfire injury; a shallower overcharge rolls a proportional share of it.
     */
    private float BackfireChanceOverchargedAtMax = 0.35f;
    /**
     * Default text for Description-Injury-Sources. It names chances kept in other configs, which
     * are not read here.
     */
    private String InjurySourcesDesc = "A broken Heart-Devil Trial rolls HeartDevil-Injury-Chance (a Shaken Heart Vessel or Blocked Meridians), a rushed foundation that deviates at breakthrough rolls Rushed-Foundation-Injury-Chance (a Cracked Dantian or Blocked Meridians), and each tribulation strike survived rolls up to Tribulation-Injury-Max-Chance, scaled by the share of health the strike took. In combat, a single blow from another entity dealing at least Combat-Injury-Min-Damage-Percent-Of-Max-Health % of the cultivator's max health rolls Combat-Injury-Chance (Blood Stasis or Blocked Meridians) while Combat-Injury-Enabled is on. An off-race technique fizzle and an Inner Demon loss roll their own chances, set in TechniqueConfig (Off-Race-Backfire-Chance-Percent) and InnerDemonConfig (InnerDemon-Failure-Injury-Chance).";

    // Seconds of recovery per real second.
    private float RecoveryRateIdle = 1f;
    /**
     * At these rates, a Cracked Dantian with 3600 seconds left heals in an hour idle, in 30
     * minutes meditating and in 20 minutes beside a companion.
     */
    private float RecoveryRateMeditating = 2f;
    private float RecoveryRateMeditatingWithCompanion = 3f;
    /**
     * Spill example from the recovery text: with 900 seconds and two injuries touched, a deepest
     * injury with 600 seconds left is cleared. The remaining 300 come off the next-deepest.
     */
    private float MendingPillSeconds = 900f;
    /**
     * Caps how many injuries one pill's seconds can spread across. The getter raises anything
     * below 1 to 1.
     */
    private int MendingPillMaxInjuriesTouched = 2;
    // How often (seconds) a cultivator carrying injuries is reminded of them; 0 = never.
    private float ReminderIntervalSeconds = 300f;
    // Least time between two "your cracked dantian refused Qi" notices.
    private float DantianCeilingNoticeCooldownSeconds = 30f;
    /**
     * Default text for the Description-Recovery key.
     */
    private String RecoveryDesc = "Injuries heal by themselves: each second takes Recovery-Rate-Idle seconds off every carried injury, Recovery-Rate-Meditating while meditating, and Recovery-Rate-Meditating-With-Companion while meditating beside a cultivation partner or master/disciple. The clock stops while offline. The Meridian-Mending Pill and the Meridian Opening Art take MendingPill-Seconds (the art: its own healing) off the deepest injury first, spilling into the next-deepest, up to MendingPill-Max-Injuries-Touched injuries. Only the Marrow-Cleansing Rite (/cultivation cleanse) cures an injury outright. Every Reminder-Interval-Seconds a carrying cultivator is reminded of the deepest injury (0 = never).";
    /**
     * CODEC writes a constant " " for the blank key, so a value loaded here is never saved back.
     */
    private String Space = " ";

    /**
     * Returned unclamped.
     */
    public boolean isEnabled() { return MeridianInjuriesEnabled; }

    /**
     * At least 1, so a fresh injury always has somewhere to land.
     */
    public int getMaxSimultaneousInjuries() { return Math.max(1, MaxSimultaneousInjuries); }

    /**
     * Band percents are clamped to 0-100 when read.
     */
    public float getMagnitudeMinPercent(@Nonnull MeridianInjury injury) {
        // A switch expression over the enum must cover every constant. Adding a MeridianInjury
        // kind therefore fails to compile until all four band switches name it, and a null injury
        // throws NullPointerException here.
        float value = switch (injury) {
            case CRACKED_DANTIAN -> CrackedDantianMagnitudeMinPercent;
            case BLOCKED_MERIDIANS -> BlockedMeridiansMagnitudeMinPercent;
            case SCORCHED_CHANNELS -> ScorchedChannelsMagnitudeMinPercent;
            case SHAKEN_HEART_VESSEL -> ShakenHeartVesselMagnitudeMinPercent;
            case BLOOD_STASIS -> BloodStasisMagnitudeMinPercent;
        };
        // For example, 120 reads as 100 and -5 as 0.
        return clampPercent(value);
    }

    public float getMagnitudeMaxPercent(@Nonnull MeridianInjury injury) {
        // Same per-kind lookup as the min getter, clamped the same way.
        float value = switch (injury) {
            case CRACKED_DANTIAN -> CrackedDantianMagnitudeMaxPercent;
            case BLOCKED_MERIDIANS -> BlockedMeridiansMagnitudeMaxPercent;
            case SCORCHED_CHANNELS -> ScorchedChannelsMagnitudeMaxPercent;
            case SHAKEN_HEART_VESSEL -> ShakenHeartVesselMagnitudeMaxPercent;
            case BLOOD_STASIS -> BloodStasisMagnitudeMaxPercent;
        };
        // Clamped on its own; the result is not compared with the min.
        return clampPercent(value);
    }

    /**
     * Recovery seconds are floored at 0 when read.
     */
    public float getRecoveryMinSeconds(@Nonnull MeridianInjury injury) {
        // Same exhaustive switch as the magnitude getters.
        float value = switch (injury) {
            case CRACKED_DANTIAN -> CrackedDantianRecoveryMinSeconds;
            case BLOCKED_MERIDIANS -> BlockedMeridiansRecoveryMinSeconds;
            case SCORCHED_CHANNELS -> ScorchedChannelsRecoveryMinSeconds;
            case SHAKEN_HEART_VESSEL -> ShakenHeartVesselRecoveryMinSeconds;
            case BLOOD_STASIS -> BloodStasisRecoveryMinSeconds;
        };
        // A negative seconds value reads as 0.
        return Math.max(0f, value);
    }

    public float getRecoveryMaxSeconds(@Nonnull MeridianInjury injury) {
        // Same lookup for the deepest roll's recovery time.
        float value = switch (injury) {
            case CRACKED_DANTIAN -> CrackedDantianRecoveryMaxSeconds;
            case BLOCKED_MERIDIANS -> BlockedMeridiansRecoveryMaxSeconds;
            case SCORCHED_CHANNELS -> ScorchedChannelsRecoveryMaxSeconds;
            case SHAKEN_HEART_VESSEL -> ShakenHeartVesselRecoveryMaxSeconds;
            case BLOOD_STASIS -> BloodStasisRecoveryMaxSeconds;
        };
        // Floored at 0 only; no upper limit.
        return Math.max(0f, value);
    }

    /**
     * Clamped to 0-100, so at full magnitude the loss is at most the whole of the next rank-up's
     * requirement.
     */
    public float getCrackedDantianCeilingLossPercentAtFull() { return clampPercent(CrackedDantianCeilingLossPercentAtFull); }
    /**
     * Clamped to 0-100: at 100 the whole excess spills within a second.
     */
    public float getCrackedDantianSpillPercentPerSecond() { return clampPercent(CrackedDantianSpillPercentPerSecond); }
    /**
     * Floor only. At 0 the spill rate comes from the percent alone.
     */
    public float getCrackedDantianSpillMinPerSecond() { return Math.max(0f, CrackedDantianSpillMinPerSecond); }
    /**
     * At 100, a full-magnitude Blocked Meridians would cut meditation Qi to nothing.
     */
    public float getBlockedMeridiansMeditationQiPenaltyPercentAtFull() { return clampPercent(BlockedMeridiansMeditationQiPenaltyPercentAtFull); }
    /**
     * Increases have no upper bound; only negatives are blocked.
     */
    public float getScorchedChannelsTechniqueQiCostIncreasePercentAtFull() { return Math.max(0f, ScorchedChannelsTechniqueQiCostIncreasePercentAtFull); }
    /**
     * As with Scorched Channels, only negatives are blocked: 150 makes composure drain 2.5 times
     * as fast at full magnitude.
     */
    public float getShakenHeartVesselComposureDrainIncreasePercentAtFull() { return Math.max(0f, ShakenHeartVesselComposureDrainIncreasePercentAtFull); }
    /**
     * Clamped to 0-100, so a heal is never weakened by more than its whole amount.
     */
    public float getBloodStasisHealPenaltyPercentAtFull() { return clampPercent(BloodStasisHealPenaltyPercentAtFull); }

    /**
     * Chances are clamped to 0-1 when read.
     */
    public float getHeartDevilInjuryChance() { return clampFraction(HeartDevilInjuryChance); }
    /**
     * Clamped to 0-1 like the other chances.
     */
    public float getRushedFoundationInjuryChance() { return clampFraction(RushedFoundationInjuryChance); }
    /**
     * Tribulation example: with the default 0.5, a strike survived with half the health kept rolls
     * 0.5 x 0.5 = 0.25.
     */
    public float getTribulationInjuryMaxChance() { return clampFraction(TribulationInjuryMaxChance); }
    public boolean isCombatInjuryEnabled() { return CombatInjuryEnabled; }
    /**
     * A percent of max health, floored at 0 but not capped.
     */
    public float getCombatInjuryMinDamagePercentOfMaxHealth() { return Math.max(0f, CombatInjuryMinDamagePercentOfMaxHealth); }
    public float getCombatInjuryChance() { return clampFraction(CombatInjuryChance); }
    /**
     * With the default 0.35, an overcharge halfway through its band rolls 0.175.
     */
    public float getBackfireChanceOverchargedAtMax() { return clampFraction(BackfireChanceOverchargedAtMax); }

    /**
     * A rate of 0 stops recovery in that state. Each rate is floored on its own, so meditating may
     * be set slower than idle.
     */
    public float getRecoveryRateIdle() { return Math.max(0f, RecoveryRateIdle); }
    public float getRecoveryRateMeditating() { return Math.max(0f, RecoveryRateMeditating); }
    public float getRecoveryRateMeditatingWithCompanion() { return Math.max(0f, RecoveryRateMeditatingWithCompanion); }
    /**
     * Floored at 0. At 0, a pill changes no recovery time.
     */
    public float getMendingPillSeconds() { return Math.max(0f, MendingPillSeconds); }
    /**
     * At least 1, so a pill that is consumed always mends something.
     */
    public int getMendingPillMaxInjuriesTouched() { return Math.max(1, MendingPillMaxInjuriesTouched); }
    /**
     * Zero and negative values both read as 0, which the field comment defines as never.
     */
    public float getReminderIntervalSeconds() { return Math.max(0f, ReminderIntervalSeconds); }
    /**
     * Floored at 0. At 0, every refusal can send a notice.
     */
    public float getDantianCeilingNoticeCooldownSeconds() { return Math.max(0f, DantianCeilingNoticeCooldownSeconds); }

    /**
     * Used for values that are a share of something. Increases bypass it and stay uncapped.
     */
    private static float clampPercent(float value) {
        return Math.max(0f, Math.min(100f, value));
    }

    /**
     * Used for every chance. It keeps each roll's probability between 0 and 1.
     */
    private static float clampFraction(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
