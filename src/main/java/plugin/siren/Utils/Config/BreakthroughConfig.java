/*
 * Holds the tuning values for realm breakthroughs, sub-stage advancements, tribulation lightning
 * and its storms, the Heart-Devil trial, Ascension with its Prestige and Legacy endings,
 * Transcendent status, Storm Omen and element-flavoured tribulation variants. CODEC maps each file
 * key to a field through two lambdas: one stores the decoded value and one supplies the value
 * written back. A new instance from the no-argument constructor starts from the field initialisers
 * declared after CODEC. After decoding, ifConfigUpdate restores the config name, raises the stored
 * version, resets breakthrough pacing for files below version 2 and rewrites every description
 * string to its built-in text, then reports whether anything changed. Plain getters and setters
 * expose the gameplay values to the rest of the plugin, and only the Transcendent threshold setter
 * clamps its input.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Pacing and tribulation tuning for realm breakthroughs, sub-stage advancements and Ascension.
 */
public class BreakthroughConfig {

    /**
     * Each append ties one key to one field and then calls add before the next key is chained on.
     * The first lambda receives the decoded value and assigns it, and the second returns what is
     * written for that key. Keys are grouped by feature, and padding keys made only of spaces sit
     * between several groups. Description keys are decoded like any other string, but
     * ifConfigUpdate later replaces them, so only the gameplay keys carry lasting edits. The
     * Transcendent threshold entry is the only one whose setter reshapes the value instead of
     * storing it unchanged.
     */
    public static final BuilderCodec<BreakthroughConfig> CODEC = BuilderCodec.builder(
            BreakthroughConfig.class, BreakthroughConfig::new)

            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // The name is stored exactly as read. ifConfigUpdate then compares it with
                        // ConfigNameDefault, so a name that differs by more than letter case is
                        // replaced and the call reports an update.
                        config.ConfigName = value;
                    },
                    (BreakthroughConfig config) -> config.ConfigName).add()

            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (BreakthroughConfig config, Integer value) -> {
                        // The version read from the file has to stay untouched here.
                        // ifConfigUpdate compares it first against 2, to decide whether
                        // breakthrough pacing is reset, and then against ConfigVersionDefault. The
                        // getter writes back whatever ifConfigUpdate left in the field.
                        config.ConfigVersion = value;
                    },
                    (BreakthroughConfig config) -> config.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // Any value read under a padding key lands in Space, but the paired getter
                        // ignores Space and returns a single space. So on write every padding
                        // entry becomes " ", whatever the file held before. The padding keys run
                        // from one to seven spaces wide, which gives each one its own distinct
                        // key.
                        config.Space = value;
                    },
                    (BreakthroughConfig config) -> " ").add()

            .append(new KeyedCodec<>("Breakthrough-Min-Chunk-Qi", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // This value is a threshold of Spirit Vein Qi, and its description calls
                        // it a presence check on the meditation chunk rather than a drain. The
                        // defaults are 200 for advancement, 750 for breakthrough and 4500 for
                        // Ascension, so the bar rises from the most frequent ritual to the rarest.
                        // No version check resets it, so a value stored in a file is kept across
                        // upgrades.
                        config.BreakthroughMinChunkQi = value;
                    },
                    (BreakthroughConfig config) -> config.BreakthroughMinChunkQi).add()

            .append(new KeyedCodec<>("Description-Breakthrough-Min-Chunk-Qi", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // The description is read but not kept. ifConfigUpdate overwrites it with
                        // MinChunkQiDescDefault unless the stored text matches that default when
                        // letter case is ignored. An edit here therefore survives only if it
                        // changes nothing but capitalisation.
                        config.MinChunkQiDesc = value;
                    },
                    (BreakthroughConfig config) -> config.MinChunkQiDesc).add()

            .append(new KeyedCodec<>("Breakthrough-Base-Seconds", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // Per the duration description, the total time is the base seconds times
                        // the realm multiplier raised to the realm index. With the defaults of 24
                        // and 1.35, realm index 2 gives 24 × 1.8225 = 43.74 seconds before race
                        // bonuses. Files below version 2 have this value forced back to 24,
                        // whatever they stored.
                        config.BreakthroughBaseSeconds = value;
                    },
                    (BreakthroughConfig config) -> config.BreakthroughBaseSeconds).add()
            .append(new KeyedCodec<>("Breakthrough-Duration-Realm-Multiplier", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // This is the growth factor per realm index. A value of 1.0 makes every
                        // realm take the base time, and a value below 1.0 makes later realms
                        // shorter. At 1.35, index 3 gives 1.35³ ≈ 2.46 times the base, about 59
                        // seconds. Files below version 2 have it reset to 1.35.
                        config.BreakthroughDurationRealmMultiplier = value;
                    },
                    (BreakthroughConfig config) -> config.BreakthroughDurationRealmMultiplier).add()

            .append(new KeyedCodec<>("Description-Breakthrough-Duration", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // Once ifConfigUpdate has run, this holds DurationDescDefault unless the
                        // file's text matched it ignoring case. The written file therefore carries
                        // the current formula wording, not a hand-edited one.
                        config.DurationDesc = value;
                    },
                    (BreakthroughConfig config) -> config.DurationDesc).add()

            .append(new KeyedCodec<>("  ", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // This second padding key separates breakthrough pacing from advancement
                        // pacing. It is two spaces wide, so it does not collide with the one-space
                        // key above, and its getter again writes a single space.
                        config.Space = value;
                    },
                    (BreakthroughConfig config) -> " ").add()

            .append(new KeyedCodec<>("Advancement-Min-Chunk-Qi", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // This is the advancement counterpart of Breakthrough-Min-Chunk-Qi, with a
                        // lower default of 200 against 750. Like the breakthrough threshold, no
                        // version check touches it.
                        config.AdvancementMinChunkQi = value;
                    },
                    (BreakthroughConfig config) -> config.AdvancementMinChunkQi).add()
            .append(new KeyedCodec<>("Description-Advancement-Min-Chunk-Qi", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // Replaced by ifConfigUpdate with AdvancementMinChunkQiDescDefault unless
                        // it matches that text when letter case is ignored.
                        config.AdvancementMinChunkQiDesc = value;
                    },
                    (BreakthroughConfig config) -> config.AdvancementMinChunkQiDesc).add()

            .append(new KeyedCodec<>("Advancement-Base-Seconds", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // With the defaults of 8 and 1.30, realm index 2 gives 8 × 1.69 = 13.52
                        // seconds, against 43.74 for a breakthrough at the same index. Unlike the
                        // breakthrough pair, no version check resets these two advancement pacing
                        // values.
                        config.AdvancementBaseSeconds = value;
                    },
                    (BreakthroughConfig config) -> config.AdvancementBaseSeconds).add()

            .append(new KeyedCodec<>("Advancement-Duration-Realm-Multiplier", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // The advancement multiplier of 1.30 grows more slowly than the
                        // breakthrough multiplier of 1.35. Both the absolute and the relative gap
                        // between the two ritual lengths therefore widen as the realm index rises.
                        config.AdvancementDurationRealmMultiplier = value;
                    },
                    (BreakthroughConfig config) -> config.AdvancementDurationRealmMultiplier).add()
            .append(new KeyedCodec<>("Description-Advancement-Duration", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // Restored to AdvancementDurationDescDefault by ifConfigUpdate whenever
                        // the stored wording differs beyond letter case.
                        config.AdvancementDurationDesc = value;
                    },
                    (BreakthroughConfig config) -> config.AdvancementDurationDesc).add()

            .append(new KeyedCodec<>("   ", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // The third padding key, three spaces wide, separates advancement pacing
                        // from the tribulation settings.
                        config.Space = value;
                    },
                    (BreakthroughConfig config) -> " ").add()
            .append(new KeyedCodec<>("Tribulation-Enabled", Codec.BOOLEAN),
                    (BreakthroughConfig config, Boolean value) -> {
                        // This is the breakthrough tribulation switch. Advancement lightning has
                        // its own flag, AdvancementTribulationEnabled, and its description says it
                        // reuses this group's interval, realm scaling and lethality rule.
                        config.TribulationEnabled = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationEnabled).add()

            .append(new KeyedCodec<>("Tribulation-Strike-Interval-Seconds", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // This interval is measured in seconds of ritual progress. With the
                        // 24-second breakthrough at realm index 0 and the default of 6, that
                        // ritual spans four strikes. Per its description, the Heart-Devil trial
                        // paces its pulses on this same interval.
                        config.TribulationStrikeIntervalSeconds = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationStrikeIntervalSeconds).add()

            .append(new KeyedCodec<>("Tribulation-Damage-Percent-Of-Max-Health", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // The value is a percent, not a fraction, so 15 means 15% of max health
                        // per strike before realm scaling.
                        config.TribulationDamagePercentOfMaxHealth = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationDamagePercentOfMaxHealth).add()

            .append(new KeyedCodec<>("Tribulation-Damage-Realm-Multiplier", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // Per the tribulation description, damage is raised by this factor once
                        // per realm index. At index 3, 1.12³ = 1.404928, so the 15% base becomes
                        // about 21.07% of max health per strike.
                        config.TribulationDamageRealmMultiplier = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationDamageRealmMultiplier).add()

            .append(new KeyedCodec<>("Tribulation-Lethal", Codec.BOOLEAN),
                    (BreakthroughConfig config, Boolean value) -> {
                        // Per the description, setting this to false makes a strike leave a sliver
                        // of health instead of killing. Ascension lightning reads its own
                        // AscensionLethal flag rather than this one.
                        config.TribulationLethal = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationLethal).add()

            .append(new KeyedCodec<>("Description-Tribulation", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // Rewritten by ifConfigUpdate to TribulationDescDefault unless it matches
                        // that text when letter case is ignored.
                        config.TribulationDesc = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationDesc).add()
            .append(new KeyedCodec<>("Advancement-Tribulation-Enabled", Codec.BOOLEAN),
                    (BreakthroughConfig config, Boolean value) -> {
                        // This is off by default. Unless a file turns it on, advancement rituals
                        // skip lightning even while breakthrough tribulation is enabled.
                        config.AdvancementTribulationEnabled = value;
                    },
                    (BreakthroughConfig config) -> config.AdvancementTribulationEnabled).add()

            .append(new KeyedCodec<>("Advancement-Tribulation-Damage-Percent-Of-Max-Health", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // Advancement lightning uses this percent in place of the breakthrough
                        // 15%. With the shared 1.12 realm multiplier at realm index 3, that gives
                        // 6 × 1.404928 ≈ 8.43% of max health per strike.
                        config.AdvancementTribulationDamagePercentOfMaxHealth = value;
                    },
                    (BreakthroughConfig config) -> config.AdvancementTribulationDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Description-Advancement-Tribulation", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // Replaced with AdvancementTribulationDescDefault by ifConfigUpdate
                        // whenever its wording differs beyond letter case.
                        config.AdvancementTribulationDesc = value;
                    },
                    (BreakthroughConfig config) -> config.AdvancementTribulationDesc).add()

            // ---- Tribulation storm ----
            .append(new KeyedCodec<>("Tribulation-Storm-Enabled", Codec.BOOLEAN),
                    (BreakthroughConfig config, Boolean value) -> {
                        // Per the Ascension storm description, this flag also switches the
                        // Ascension sky, so turning it off removes both the realm-band storms and
                        // the crimson one.
                        config.TribulationStormEnabled = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationStormEnabled).add()

            .append(new KeyedCodec<>("Tribulation-Storm-Radius", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // Players within this many blocks, measured horizontally, see the storm.
                        // The value is a float and is separate from the integer witness radius of
                        // the world-event encounter, even though both default to 96. Ascension
                        // uses AscensionStormRadius instead.
                        config.TribulationStormRadius = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationStormRadius).add()

            .append(new KeyedCodec<>("Tribulation-Storm-Transition-Seconds", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // This is the number of seconds the sky takes to close in, and again to
                        // clear. Per its description, the Ascension storm blends at this same
                        // duration.
                        config.TribulationStormTransitionSeconds = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationStormTransitionSeconds).add()

            .append(new KeyedCodec<>("Tribulation-Storm-Weather-White", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // This is the weather asset id for the lowest realm band. Each band's id
                        // is a plain string, so any weather asset name can be put in its place
                        // without code changes.
                        config.TribulationStormWeatherWhite = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationStormWeatherWhite).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Weather-Blue", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // This is the weather asset id for the middle realm band.
                        config.TribulationStormWeatherBlue = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationStormWeatherBlue).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Weather-Gold", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // This is the weather asset id for the highest realm band.
                        config.TribulationStormWeatherGold = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationStormWeatherGold).add()
            .append(new KeyedCodec<>("Description-Tribulation-Storm", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // Restored to TribulationStormDescDefault by ifConfigUpdate unless it
                        // matches that text when letter case is ignored.
                        config.TribulationStormDesc = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationStormDesc).add()

            // ---- World-event tribulation for high-tier cultivators ----
            .append(new KeyedCodec<>("Tribulation-World-Event-Enabled", Codec.BOOLEAN),
                    (BreakthroughConfig config, Boolean value) -> {
                        // Per its description, the world-event presentation is added on top of the
                        // ordinary storm. It needs both this flag and an effective realm index at
                        // or above TribulationWorldEventMinRealmIndex.
                        config.TribulationWorldEventEnabled = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationWorldEventEnabled).add()

            .append(new KeyedCodec<>("Tribulation-World-Event-Asset-Id", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // This names the world-event asset that the encounter registers under. It
                        // is stored as a plain id string.
                        config.TribulationWorldEventAssetId = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationWorldEventAssetId).add()

            .append(new KeyedCodec<>("Tribulation-World-Event-Min-Realm-Index", Codec.INTEGER),
                    (BreakthroughConfig config, Integer value) -> {
                        // The bound is inclusive, per the description's "at or above". With the
                        // default of 3, an effective realm index of 3 qualifies and an index of 2
                        // does not.
                        config.TribulationWorldEventMinRealmIndex = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationWorldEventMinRealmIndex).add()

            .append(new KeyedCodec<>("Tribulation-Encounter-Boss-Bar-Enabled", Codec.BOOLEAN),
                    (BreakthroughConfig config, Boolean value) -> {
                        // This toggles the boss-style bar shown to witnesses of a world-event
                        // tribulation.
                        config.TribulationEncounterBossBarEnabled = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationEncounterBossBarEnabled).add()

            .append(new KeyedCodec<>("Tribulation-Encounter-Witness-Radius-Blocks", Codec.INTEGER),
                    (BreakthroughConfig config, Integer value) -> {
                        // The witness radius is an integer count of blocks and is independent of
                        // the float TribulationStormRadius. Changing one leaves the other where it
                        // was, even though both start at 96.
                        config.TribulationEncounterWitnessRadiusBlocks = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationEncounterWitnessRadiusBlocks).add()

            .append(new KeyedCodec<>("Tribulation-Encounter-Music-Id", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // The default is an empty string. The encounter description treats a blank
                        // id as playing no forced music.
                        config.TribulationEncounterMusicId = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationEncounterMusicId).add()

            .append(new KeyedCodec<>("Tribulation-Death-Penalty-Enabled", Codec.BOOLEAN),
                    (BreakthroughConfig config, Boolean value) -> {
                        // This is off by default, so a tribulation death carries no extra item or
                        // durability penalty unless a file enables it.
                        config.TribulationDeathPenaltyEnabled = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationDeathPenaltyEnabled).add()

            .append(new KeyedCodec<>("Tribulation-Death-Item-Loss-Percent", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // The value is a percent of carried items lost on a tribulation death
                        // during a world-event breakthrough, so 25 means a quarter.
                        config.TribulationDeathItemLossPercent = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationDeathItemLossPercent).add()

            .append(new KeyedCodec<>("Tribulation-Death-Durability-Loss-Percent", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // Per the description, this durability cut applies to whatever survives
                        // the item loss. With both values at 25, three quarters of the items
                        // remain, each at 25% less durability.
                        config.TribulationDeathDurabilityLossPercent = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationDeathDurabilityLossPercent).add()

            .append(new KeyedCodec<>("Description-Tribulation-World-Event", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // The three world-event description strings are each reset by
                        // ifConfigUpdate to their own default, independently of one another.
                        config.TribulationWorldEventDesc = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationWorldEventDesc).add()

            .append(new KeyedCodec<>("Description-Tribulation-Encounter", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // Replaced with TribulationEncounterDescDefault unless the stored text
                        // matches it when letter case is ignored.
                        config.TribulationEncounterDesc = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationEncounterDesc).add()

            .append(new KeyedCodec<>("Description-Tribulation-Death-Penalty", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // Replaced with TribulationDeathPenaltyDescDefault unless the stored text
                        // matches it when letter case is ignored.
                        config.TribulationDeathPenaltyDesc = value;
                    },
                    (BreakthroughConfig config) -> config.TribulationDeathPenaltyDesc).add()

            .append(new KeyedCodec<>("    ", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // The fourth padding key, four spaces wide, sits before the Heart-Devil
                        // group.
                        config.Space = value;
                    },
                    (BreakthroughConfig config) -> " ").add()

            .append(new KeyedCodec<>("HeartDevil-Enabled", Codec.BOOLEAN),
                    (BreakthroughConfig config, Boolean value) -> {
                        // This switches the Heart-Devil replacement for breakthrough tribulation.
                        // Advancement rituals are also covered only when HeartDevilOnAdvancement
                        // is true.
                        config.HeartDevilEnabled = value;
                    },
                    (BreakthroughConfig config) -> config.HeartDevilEnabled).add()

            .append(new KeyedCodec<>("HeartDevil-Lean-Threshold", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // Unlike the percent-valued damage and loss settings in this class, this
                        // is a fraction. The default of 0.5 pairs with the description's drain
                        // factor of (0.5 + leanFraction).
                        config.HeartDevilLeanThreshold = value;
                    },
                    (BreakthroughConfig config) -> config.HeartDevilLeanThreshold).add()

            .append(new KeyedCodec<>("HeartDevil-Max-Composure", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // This is the per-attempt pool. With a drain of 34 and a lean of 0.5, each
                        // pulse drains 34 × 1.0 = 34, so composure goes 100 → 66 → 32 → below zero
                        // on the third pulse. At a lean of 1.0 the drain is 51, and two pulses
                        // deplete it.
                        config.HeartDevilMaxComposure = value;
                    },
                    (BreakthroughConfig config) -> config.HeartDevilMaxComposure).add()

            .append(new KeyedCodec<>("HeartDevil-Composure-Drain-Per-Pulse", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // This is the base drain before the (0.5 + leanFraction) factor from the
                        // description. At the default threshold of 0.5 that factor is exactly 1.0,
                        // and it grows as the lean grows.
                        config.HeartDevilComposureDrainPerPulse = value;
                    },
                    (BreakthroughConfig config) -> config.HeartDevilComposureDrainPerPulse).add()

            .append(new KeyedCodec<>("HeartDevil-Debuff-Effect", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // This names the entity effect applied on each pulse. It is stored as a
                        // plain string id.
                        config.HeartDevilDebuffEffect = value;
                    },
                    (BreakthroughConfig config) -> config.HeartDevilDebuffEffect).add()

            .append(new KeyedCodec<>("HeartDevil-Debuff-Duration-Seconds", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // The debuff lasts this many seconds per pulse. At 1.5 it ends well before
                        // the default 6-second pulse interval brings the next one.
                        config.HeartDevilDebuffDurationSeconds = value;
                    },
                    (BreakthroughConfig config) -> config.HeartDevilDebuffDurationSeconds).add()

            .append(new KeyedCodec<>("HeartDevil-Deviation-Demotes", Codec.BOOLEAN),
                    (BreakthroughConfig config, Boolean value) -> {
                        // When true, Qi Deviation drops the cultivator a sub-stage. When false,
                        // HeartDevilDeviationQiLossPercent decides how much banked Qi is lost
                        // instead.
                        config.HeartDevilDeviationDemotes = value;
                    },
                    (BreakthroughConfig config) -> config.HeartDevilDeviationDemotes).add()

            .append(new KeyedCodec<>("HeartDevil-Deviation-Qi-Loss-Percent", Codec.FLOAT),
                    (BreakthroughConfig config, Float value) -> {
                        // The value is a percent of banked Qi lost on deviation when demotion is
                        // off. 100 removes all of it, and 50 removes half.
                        config.HeartDevilDeviationQiLossPercent = value;
                    },
                    (BreakthroughConfig config) -> config.HeartDevilDeviationQiLossPercent).add()

            .append(new KeyedCodec<>("HeartDevil-On-Advancement", Codec.BOOLEAN),
                    (BreakthroughConfig config, Boolean value) -> {
                        // This is off by default, so the trial replaces only breakthrough
                        // tribulation unless a file extends it to advancements.
                        config.HeartDevilOnAdvancement = value;
                    },
                    (BreakthroughConfig config) -> config.HeartDevilOnAdvancement).add()

            .append(new KeyedCodec<>("Description-HeartDevil", Codec.STRING),
                    (BreakthroughConfig config, String value) -> {
                        // Restored to HeartDevilDescDefault by ifConfigUpdate whenever the stored
                        // wording differs beyond letter case.
                        config.HeartDevilDesc = value;
                    },
                    (BreakthroughConfig config) -> config.HeartDevilDesc).add()

            .append(new KeyedCodec<>("     ", Codec.STRING),
                    (BreakthroughConfig config, String value) -> { config.Space = value; },
                    (BreakthroughConfig config) -> " ").add()

            // ---- Ascension ----
            .append(new KeyedCodec<>("Ascension-Enabled", Codec.BOOLEAN),
                    (BreakthroughConfig c, Boolean v) -> { c.AscensionEnabled = v; },
                    (BreakthroughConfig c) -> c.AscensionEnabled).add()
            .append(new KeyedCodec<>("Ascension-Min-Chunk-Qi", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.AscensionMinChunkQi = v; },
                    (BreakthroughConfig c) -> c.AscensionMinChunkQi).add()
            .append(new KeyedCodec<>("Description-Ascension-Min-Chunk-Qi", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.AscensionMinChunkQiDesc = v; },
                    (BreakthroughConfig c) -> c.AscensionMinChunkQiDesc).add()
            .append(new KeyedCodec<>("Ascension-Base-Seconds", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.AscensionBaseSeconds = v; },
                    (BreakthroughConfig c) -> c.AscensionBaseSeconds).add()
            .append(new KeyedCodec<>("Ascension-Duration-Per-Ascension-Multiplier", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.AscensionDurationPerAscensionMultiplier = v; },
                    (BreakthroughConfig c) -> c.AscensionDurationPerAscensionMultiplier).add()
            .append(new KeyedCodec<>("Description-Ascension-Duration", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.AscensionDurationDesc = v; },
                    (BreakthroughConfig c) -> c.AscensionDurationDesc).add()
            .append(new KeyedCodec<>("Ascension-Strike-Interval-Seconds", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.AscensionStrikeIntervalSeconds = v; },
                    (BreakthroughConfig c) -> c.AscensionStrikeIntervalSeconds).add()
            .append(new KeyedCodec<>("Ascension-Damage-Percent-Of-Max-Health", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.AscensionDamagePercentOfMaxHealth = v; },
                    (BreakthroughConfig c) -> c.AscensionDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Ascension-Damage-Escalation-Per-Strike", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.AscensionDamageEscalationPerStrike = v; },
                    (BreakthroughConfig c) -> c.AscensionDamageEscalationPerStrike).add()
            .append(new KeyedCodec<>("Ascension-Lethal", Codec.BOOLEAN),
                    (BreakthroughConfig c, Boolean v) -> { c.AscensionLethal = v; },
                    (BreakthroughConfig c) -> c.AscensionLethal).add()
            .append(new KeyedCodec<>("Ascension-Cooldown-Seconds-On-Failure", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.AscensionCooldownSecondsOnFailure = v; },
                    (BreakthroughConfig c) -> c.AscensionCooldownSecondsOnFailure).add()
            .append(new KeyedCodec<>("Description-Ascension-Tribulation", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.AscensionTribulationDesc = v; },
                    (BreakthroughConfig c) -> c.AscensionTribulationDesc).add()
            .append(new KeyedCodec<>("Ascension-Storm-Radius", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.AscensionStormRadius = v; },
                    (BreakthroughConfig c) -> c.AscensionStormRadius).add()
            .append(new KeyedCodec<>("Ascension-Storm-Weather-Crimson", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.AscensionStormWeatherCrimson = v; },
                    (BreakthroughConfig c) -> c.AscensionStormWeatherCrimson).add()
            .append(new KeyedCodec<>("Description-Ascension-Storm", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.AscensionStormDesc = v; },
                    (BreakthroughConfig c) -> c.AscensionStormDesc).add()

            // ---- Ascension Prestige (repeatable loop) ----
            .append(new KeyedCodec<>("Ascension-Prestige-Enabled", Codec.BOOLEAN),
                    (BreakthroughConfig c, Boolean v) -> { c.AscensionPrestigeEnabled = v; },
                    (BreakthroughConfig c) -> c.AscensionPrestigeEnabled).add()
            .append(new KeyedCodec<>("Ascension-Prestige-Qi-Gain-Percent-Per-Stack", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.AscensionPrestigeQiGainPercentPerStack = v; },
                    (BreakthroughConfig c) -> c.AscensionPrestigeQiGainPercentPerStack).add()
            .append(new KeyedCodec<>("Ascension-Prestige-Ritual-Ease-Percent-Per-Stack", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.AscensionPrestigeRitualEasePercentPerStack = v; },
                    (BreakthroughConfig c) -> c.AscensionPrestigeRitualEasePercentPerStack).add()
            .append(new KeyedCodec<>("Ascension-Prestige-Max-Stacks", Codec.INTEGER),
                    (BreakthroughConfig c, Integer v) -> { c.AscensionPrestigeMaxStacks = v; },
                    (BreakthroughConfig c) -> c.AscensionPrestigeMaxStacks).add()
            .append(new KeyedCodec<>("Ascension-Prestige-Dao-Affinity-Nudge-Per-Stack", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.AscensionPrestigeDaoAffinityNudgePerStack = v; },
                    (BreakthroughConfig c) -> c.AscensionPrestigeDaoAffinityNudgePerStack).add()
            .append(new KeyedCodec<>("Ascension-Prestige-Starting-Technique-Id", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.AscensionPrestigeStartingTechniqueId = v; },
                    (BreakthroughConfig c) -> c.AscensionPrestigeStartingTechniqueId).add()
            .append(new KeyedCodec<>("Description-Ascension-Prestige", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.AscensionPrestigeDesc = v; },
                    (BreakthroughConfig c) -> c.AscensionPrestigeDesc).add()

            // ---- Ascension Legacy (third Ascension ending) ----
            .append(new KeyedCodec<>("Ascension-Legacy-Enabled", Codec.BOOLEAN),
                    (BreakthroughConfig c, Boolean v) -> { c.AscensionLegacyEnabled = v; },
                    (BreakthroughConfig c) -> c.AscensionLegacyEnabled).add()
            .append(new KeyedCodec<>("Ascension-Legacy-Sect-Percent-Per-Stack", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.AscensionLegacySectPercentPerStack = v; },
                    (BreakthroughConfig c) -> c.AscensionLegacySectPercentPerStack).add()
            .append(new KeyedCodec<>("Ascension-Legacy-Sect-Max-Stacks", Codec.INTEGER),
                    (BreakthroughConfig c, Integer v) -> { c.AscensionLegacySectMaxStacks = v; },
                    (BreakthroughConfig c) -> c.AscensionLegacySectMaxStacks).add()
            .append(new KeyedCodec<>("Ascension-Legacy-Mote-Percent", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.AscensionLegacyMotePercent = v; },
                    (BreakthroughConfig c) -> c.AscensionLegacyMotePercent).add()
            .append(new KeyedCodec<>("Ascension-Legacy-Mote-Max-Spent", Codec.INTEGER),
                    (BreakthroughConfig c, Integer v) -> { c.AscensionLegacyMoteMaxSpent = v; },
                    (BreakthroughConfig c) -> c.AscensionLegacyMoteMaxSpent).add()
            .append(new KeyedCodec<>("Ascension-Legacy-Mote-Fade-Realm", Codec.INTEGER),
                    (BreakthroughConfig c, Integer v) -> { c.AscensionLegacyMoteFadeRealm = v; },
                    (BreakthroughConfig c) -> c.AscensionLegacyMoteFadeRealm).add()
            .append(new KeyedCodec<>("Description-Ascension-Legacy", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.AscensionLegacyDesc = v; },
                    (BreakthroughConfig c) -> c.AscensionLegacyDesc).add()

            // ---- Transcendent status (gated by total ascension count) ----
            .append(new KeyedCodec<>("Transcendent-Ascension-Threshold", Codec.INTEGER),
                    (BreakthroughConfig c, Integer v) -> { c.TranscendentAscensionThreshold = Math.max(1, v == null ? 15 : v); },
                    (BreakthroughConfig c) -> c.TranscendentAscensionThreshold).add()
            .append(new KeyedCodec<>("Transcendent-Aura-Enabled", Codec.BOOLEAN),
                    (BreakthroughConfig c, Boolean v) -> { c.TranscendentAuraEnabled = v; },
                    (BreakthroughConfig c) -> c.TranscendentAuraEnabled).add()
            .append(new KeyedCodec<>("Description-Transcendent", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TranscendentDesc = v; },
                    (BreakthroughConfig c) -> c.TranscendentDesc).add()
            .append(new KeyedCodec<>("      ", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.Space = v; },
                    (BreakthroughConfig c) -> " ").add()

            // ---- Storm Omen (optional weather-gated tribulation variant) ----
            .append(new KeyedCodec<>("Tribulation-Storm-Omen-Enabled", Codec.BOOLEAN),
                    (BreakthroughConfig c, Boolean v) -> { c.TribulationStormOmenEnabled = v; },
                    (BreakthroughConfig c) -> c.TribulationStormOmenEnabled).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Omen-Opt-In-Required", Codec.BOOLEAN),
                    (BreakthroughConfig c, Boolean v) -> { c.TribulationStormOmenOptInRequired = v; },
                    (BreakthroughConfig c) -> c.TribulationStormOmenOptInRequired).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Omen-Consume-Opt-In", Codec.BOOLEAN),
                    (BreakthroughConfig c, Boolean v) -> { c.TribulationStormOmenConsumeOptIn = v; },
                    (BreakthroughConfig c) -> c.TribulationStormOmenConsumeOptIn).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Omen-Weather-Keywords", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationStormOmenWeatherKeywords = v; },
                    (BreakthroughConfig c) -> c.TribulationStormOmenWeatherKeywords).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Omen-Honour-Forced-Weather", Codec.BOOLEAN),
                    (BreakthroughConfig c, Boolean v) -> { c.TribulationStormOmenHonourForcedWeather = v; },
                    (BreakthroughConfig c) -> c.TribulationStormOmenHonourForcedWeather).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Omen-Damage-Multiplier", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.TribulationStormOmenDamageMultiplier = v; },
                    (BreakthroughConfig c) -> c.TribulationStormOmenDamageMultiplier).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Omen-Extra-Strikes", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.TribulationStormOmenExtraStrikes = v; },
                    (BreakthroughConfig c) -> c.TribulationStormOmenExtraStrikes).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Omen-Loot-Chance-Multiplier", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.TribulationStormOmenLootChanceMultiplier = v; },
                    (BreakthroughConfig c) -> c.TribulationStormOmenLootChanceMultiplier).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Omen-Lightning-Affinity", Codec.FLOAT),
                    (BreakthroughConfig c, Float v) -> { c.TribulationStormOmenLightningAffinity = v; },
                    (BreakthroughConfig c) -> c.TribulationStormOmenLightningAffinity).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Omen-Manual-Pool", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationStormOmenManualPool = v; },
                    (BreakthroughConfig c) -> c.TribulationStormOmenManualPool).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Omen-Fallback-Spirit-Stones", Codec.INTEGER),
                    (BreakthroughConfig c, Integer v) -> { c.TribulationStormOmenFallbackSpiritStones = v; },
                    (BreakthroughConfig c) -> c.TribulationStormOmenFallbackSpiritStones).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Omen-Weather", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationStormOmenWeather = v; },
                    (BreakthroughConfig c) -> c.TribulationStormOmenWeather).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Omen-Bolt-Particle", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationStormOmenBoltParticle = v; },
                    (BreakthroughConfig c) -> c.TribulationStormOmenBoltParticle).add()
            .append(new KeyedCodec<>("Description-Tribulation-Storm-Omen", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationStormOmenDesc = v; },
                    (BreakthroughConfig c) -> c.TribulationStormOmenDesc).add()
            .append(new KeyedCodec<>("       ", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.Space = v; },
                    (BreakthroughConfig c) -> " ").add()

            // ---- Tribulation variants (bolt and clap chosen by Dao element) ----
            .append(new KeyedCodec<>("Tribulation-Variants-Enabled", Codec.BOOLEAN),
                    (BreakthroughConfig c, Boolean v) -> { c.TribulationVariantsEnabled = v; },
                    (BreakthroughConfig c) -> c.TribulationVariantsEnabled).add()
            .append(new KeyedCodec<>("Tribulation-Variant-Sound-Ice", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationVariantSoundIce = v; },
                    (BreakthroughConfig c) -> c.TribulationVariantSoundIce).add()
            .append(new KeyedCodec<>("Tribulation-Variant-Sound-Voices", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationVariantSoundVoices = v; },
                    (BreakthroughConfig c) -> c.TribulationVariantSoundVoices).add()
            .append(new KeyedCodec<>("Tribulation-Variant-Sound-Earth", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationVariantSoundEarth = v; },
                    (BreakthroughConfig c) -> c.TribulationVariantSoundEarth).add()
            .append(new KeyedCodec<>("Tribulation-Variant-Sound-Fire", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationVariantSoundFire = v; },
                    (BreakthroughConfig c) -> c.TribulationVariantSoundFire).add()
            .append(new KeyedCodec<>("Tribulation-Variant-Sound-Metal", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationVariantSoundMetal = v; },
                    (BreakthroughConfig c) -> c.TribulationVariantSoundMetal).add()
            .append(new KeyedCodec<>("Tribulation-Variant-Sound-Wind", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationVariantSoundWind = v; },
                    (BreakthroughConfig c) -> c.TribulationVariantSoundWind).add()
            .append(new KeyedCodec<>("Tribulation-Variant-Sound-Poison", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationVariantSoundPoison = v; },
                    (BreakthroughConfig c) -> c.TribulationVariantSoundPoison).add()
            .append(new KeyedCodec<>("Tribulation-Variant-Sound-Void", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationVariantSoundVoid = v; },
                    (BreakthroughConfig c) -> c.TribulationVariantSoundVoid).add()
            .append(new KeyedCodec<>("Tribulation-Variant-Sound-Frost", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationVariantSoundFrost = v; },
                    (BreakthroughConfig c) -> c.TribulationVariantSoundFrost).add()
            .append(new KeyedCodec<>("Description-Tribulation-Variants", Codec.STRING),
                    (BreakthroughConfig c, String v) -> { c.TribulationVariantsDesc = v; },
                    (BreakthroughConfig c) -> c.TribulationVariantsDesc).add()

            .build();

    /**
     * This default is not appended to CODEC, so a file can never change it. ifConfigUpdate
     * compares ConfigName against this value and writes it back when the two differ.
     */
    private String ConfigNameDefault = "Breakthrough Config";
    /**
     * Because the field starts equal to its default, a fresh instance passes the name check in
     * ifConfigUpdate without being flagged.
     */
    private String ConfigName = ConfigNameDefault;

    /**
     * This is the current schema version. It is final and outside CODEC. Stored versions below it
     * are raised to it, while a stored version above it is left alone because the comparison only
     * ever raises the field.
     */
    private final int ConfigVersionDefault = 13;
    /**
     * Starts at the default so that a freshly built instance needs no version bump.
     */
    private int ConfigVersion = ConfigVersionDefault;

    // ---- Breakthrough pacing ----
    private float BreakthroughMinChunkQi = 750.0f;
    /**
     * Each description default doubles as the reference text for ifConfigUpdate. Changing one of
     * these literals makes every existing config report an update on its next check, because the
     * stored text no longer matches.
     */
    private String MinChunkQiDescDefault = "The chunk a player is meditating in must hold at least this much Spirit Vein Qi for their breakthrough attempt to make progress - this is a presence check, not a drain, so the vein isn't consumed by it.";
    private String MinChunkQiDesc = MinChunkQiDescDefault;

    /**
     * This initialiser equals the 24 that ifConfigUpdate forces on files below version 2. An
     * upgraded old file therefore ends with the same pacing a new one starts with.
     */
    private float BreakthroughBaseSeconds = 24.0f;
    /**
     * Matches the 1.35 literal that ifConfigUpdate applies to files below version 2.
     */
    private float BreakthroughDurationRealmMultiplier = 1.35f;
    private String DurationDescDefault = "Total breakthrough duration (seconds) = Breakthrough-Base-Seconds * Breakthrough-Duration-Realm-Multiplier ^ realmIndex, before any race-based speed bonus is applied.";
    private String DurationDesc = DurationDescDefault;

    // ---- Sub-stage advancement pacing ----
    private float AdvancementMinChunkQi = 200.0f;
    private String AdvancementMinChunkQiDescDefault = "The chunk a player is meditating in must hold at least this much Spirit Vein Qi for their sub-stage advancement attempt to make progress - same presence-check mechanism as Breakthrough-Min-Chunk-Qi, just a lower bar since advancements happen far more often than breakthroughs.";
    private String AdvancementMinChunkQiDesc = AdvancementMinChunkQiDescDefault;

    private float AdvancementBaseSeconds = 8.0f;
    private float AdvancementDurationRealmMultiplier = 1.30f;
    private String AdvancementDurationDescDefault = "Total sub-stage advancement duration (seconds) = Advancement-Base-Seconds * Advancement-Duration-Realm-Multiplier ^ realmIndex, before any race-based speed bonus is applied. Same formula shape as breakthroughs, just shorter.";
    private String AdvancementDurationDesc = AdvancementDurationDescDefault;

    // ---- Tribulation ----
    private boolean TribulationEnabled = true;
    /**
     * Six seconds between strikes, shared by the Heart-Devil pulse cadence according to its
     * description.
     */
    private float TribulationStrikeIntervalSeconds = 6.0f;
    private float TribulationDamagePercentOfMaxHealth = 15.0f;
    private float TribulationDamageRealmMultiplier = 1.12f;
    /**
     * The default is true, so a strike can kill unless a file sets this to false.
     */
    private boolean TribulationLethal = true;
    private String TribulationDescDefault = "While a realm breakthrough ritual progresses, tribulation lightning strikes the cultivator every Tribulation-Strike-Interval-Seconds of ritual progress, dealing Tribulation-Damage-Percent-Of-Max-Health % of their max health, multiplied by Tribulation-Damage-Realm-Multiplier ^ realmIndex. If Tribulation-Lethal is false, a strike always leaves at least a sliver of health instead of killing.";
    private String TribulationDesc = TribulationDescDefault;

    // Whether sub-stage advancement rituals also call down tribulation lightning; off by default.
    private boolean AdvancementTribulationEnabled = false;
    private float AdvancementTribulationDamagePercentOfMaxHealth = 6.0f;
    private String AdvancementTribulationDescDefault = "If Advancement-Tribulation-Enabled is true, sub-stage advancement rituals also call down tribulation lightning - same interval, realm scaling, and lethality rule as breakthroughs, but using this (much lower) damage percent.";
    private String AdvancementTribulationDesc = AdvancementTribulationDescDefault;

    private boolean TribulationStormEnabled = true;
    private float TribulationStormRadius = 96.0f;
    private float TribulationStormTransitionSeconds = 2.5f;
    private String TribulationStormWeatherWhite = "Cultivation_Tribulation_White";
    private String TribulationStormWeatherBlue = "Cultivation_Tribulation_Blue";
    private String TribulationStormWeatherGold = "Cultivation_Tribulation_Gold";
    private String TribulationStormDescDefault = "While a tribulation runs, the sky turns to night and a cloud deck forms over the ritual ground, coloured by how far the cultivator has climbed: WHITE through Foundation Establishment, BLUE through Nascent Soul, GOLD at Soul Formation and above. The lightning is coloured to match. Anyone within Tribulation-Storm-Radius blocks of the cultivator sees it, horizontally - so witnesses share the storm and the rest of the server keeps its own weather and time of day untouched. Tribulation-Storm-Transition-Seconds is how long the sky takes to close in and to clear afterwards. Each Tribulation-Storm-Weather-* key names the Weather asset that band uses; point one at any weather in any pack to change that sky (the Heart-Devil Trial darkens the sky the same way, without the lightning).";
    private String TribulationStormDesc = TribulationStormDescDefault;

    private boolean TribulationWorldEventEnabled = true;
    private String TribulationWorldEventAssetId = "Cultivation_Tribulation";
    private int TribulationWorldEventMinRealmIndex = 3;
    private String TribulationWorldEventDescDefault = "When Tribulation-World-Event-Enabled and the breaking-through cultivator's effective realm index is at or above Tribulation-World-Event-Min-Realm-Index (3 by default - Golden Core Formation, the floor of the Blue tribulation tier, see TribulationTier), the tribulation additionally announces itself as a world event: witnesses within Tribulation-Encounter-Witness-Radius-Blocks get the encounter presentation described below. Tribulation-World-Event-Asset-Id names the world-event asset the encounter registers under.";
    private String TribulationWorldEventDesc = TribulationWorldEventDescDefault;

    private boolean TribulationEncounterBossBarEnabled = true;
    private int TribulationEncounterWitnessRadiusBlocks = 96;
    /**
     * The empty default means no forced music, per the encounter description.
     */
    private String TribulationEncounterMusicId = "";
    private String TribulationEncounterDescDefault = "The presentation layer a world-event tribulation adds on top of the ordinary storm and lightning: Tribulation-Encounter-Boss-Bar-Enabled shows a boss-style bar to every witness within Tribulation-Encounter-Witness-Radius-Blocks (the same radius the world-event gate above checks), and Tribulation-Encounter-Music-Id, if non-blank, forces that music asset for witnesses for the ritual's duration - blank plays no forced music.";
    private String TribulationEncounterDesc = TribulationEncounterDescDefault;

    /**
     * This is off by default, which keeps tribulation deaths free of the item and durability
     * penalty.
     */
    private boolean TribulationDeathPenaltyEnabled = false;
    private float TribulationDeathItemLossPercent = 25.0f;
    private float TribulationDeathDurabilityLossPercent = 25.0f;
    private String TribulationDeathPenaltyDescDefault = "If Tribulation-Death-Penalty-Enabled, dying to tribulation lightning during a world-event breakthrough costs the cultivator Tribulation-Death-Item-Loss-Percent % of their carried items and Tribulation-Death-Durability-Loss-Percent % durability off whatever survives. Applied per-player by Cultivation's own death handling (see CultivationDeathSystem) - this is never a swap of the server's own death or keep-inventory rules for everyone, so a player who never faces a world-event tribulation is never touched by it.";
    private String TribulationDeathPenaltyDesc = TribulationDeathPenaltyDescDefault;

    // ---- Heart-Devil Trial (inner-demon alternative form of a tribulation) ----
    // When a breakthrough tribulation strikes a cultivator whose stronger Yin/Yang lean fraction
    // reaches HeartDevilLeanThreshold, the pulse is drawn as an inner-demon torment instead of
    // lightning. Each pulse drains composure from a per-attempt pool and applies a debuff; a banked
    // Clear-Mind Pill charge negates one pulse's drain. Depleted composure = Qi Deviation - a
    // configurable demotion (or Qi loss fallback) and a failed ritual.
    private boolean HeartDevilEnabled = true;
    private float HeartDevilLeanThreshold = 0.5f;
    private float HeartDevilMaxComposure = 100.0f;
    private float HeartDevilComposureDrainPerPulse = 34.0f;
    private String HeartDevilDebuffEffect = "Stun";
    private float HeartDevilDebuffDurationSeconds = 1.5f;
    private boolean HeartDevilDeviationDemotes = true;
    private float HeartDevilDeviationQiLossPercent = 100.0f;
    private boolean HeartDevilOnAdvancement = false;
    private String HeartDevilDescDefault = "When HeartDevil-Enabled is true, a breakthrough tribulation for a cultivator whose stronger Yin/Yang lean fraction reaches HeartDevil-Lean-Threshold takes the form of an inner-demon torment instead of lightning. Each Tribulation-Strike-Interval-Seconds pulse drains HeartDevil-Composure-Drain-Per-Pulse * (0.5 + leanFraction) from a per-attempt pool of HeartDevil-Max-Composure and applies the HeartDevil-Debuff-Effect entity effect for HeartDevil-Debuff-Duration-Seconds. A banked Clear-Mind Pill charge negates one pulse's drain. If composure hits zero the cultivator suffers Qi Deviation: if HeartDevil-Deviation-Demotes they drop a sub-stage, otherwise they lose HeartDevil-Deviation-Qi-Loss-Percent % of banked Qi; either way the ritual fails. HeartDevil-On-Advancement extends this to sub-stage advancement rituals too.";
    private String HeartDevilDesc = HeartDevilDescDefault;

    // ---- Ascension ----
    private boolean AscensionEnabled = true;
    /**
     * The Ascension threshold is six times the breakthrough default of 750. Its description says
     * it is high enough that only a Dragon vein can host an attempt.
     */
    private float AscensionMinChunkQi = 4500.0f;
    private String AscensionMinChunkQiDescDefault = "The chunk a player is meditating in must hold at least this much Spirit Vein Qi for their Ascension attempt to make progress - same presence-check mechanism as Breakthrough-Min-Chunk-Qi, set high enough that only a Dragon vein can ever host it. Ascension-Enabled switches the whole capstone off.";
    private String AscensionMinChunkQiDesc = AscensionMinChunkQiDescDefault;

    /**
     * The first Ascension takes 900 seconds, which is fifteen minutes. With the multiplier of 1.2
     * per prior ascension, counts 0, 1 and 2 give 900, 1080 and 1296 seconds before speed bonuses.
     */
    private float AscensionBaseSeconds = 900.0f;
    /**
     * This multiplier applies per prior ascension, not per realm index, so repeating Ascension
     * lengthens the ritual even though the realm is the same each time.
     */
    private float AscensionDurationPerAscensionMultiplier = 1.2f;
    private String AscensionDurationDescDefault = "Total Ascension duration (seconds) = Ascension-Base-Seconds * Ascension-Duration-Per-Ascension-Multiplier ^ priorAscensionCount, before any race/skill-tree/Ascension-Prestige-Ritual-Ease speed bonus. priorAscensionCount is how many times this cultivator has already completed the prestige loop (0 the first time), so repeating it is deliberately, and increasingly, harder - see the field comments for the exact tuning reasoning.";
    private String AscensionDurationDesc = AscensionDurationDescDefault;

    /**
     * At one strike every 20 seconds, a 900-second first attempt spans 45 strikes.
     */
    private float AscensionStrikeIntervalSeconds = 20.0f;
    private float AscensionDamagePercentOfMaxHealth = 8.0f;
    /**
     * Per the description, strike n deals the base percent times this factor raised to n, counting
     * the first strike as index 0. At the defaults, strike index 10 deals 8 × 1.1605 ≈ 9.28% and
     * strike index 44 deals about 15.4%.
     */
    private float AscensionDamageEscalationPerStrike = 1.015f;
    private boolean AscensionLethal = true;
    /**
     * This is 3600 seconds, one hour, before another attempt may begin after walking away or
     * dying.
     */
    private float AscensionCooldownSecondsOnFailure = 3600.0f;
    private String AscensionTribulationDescDefault = "While an Ascension attempt progresses, crimson tribulation lightning strikes every Ascension-Strike-Interval-Seconds, dealing Ascension-Damage-Percent-Of-Max-Health % of max health for the first strike, multiplied by Ascension-Damage-Escalation-Per-Strike ^ strikeIndex for every strike after it - so a long attempt starts survivable and ends fearsome. Ascension-Lethal false leaves a sliver of health, same rule as Tribulation-Lethal. Walking away mid-attempt (or dying) costs the same stage demotion a failed breakthrough does, plus Ascension-Cooldown-Seconds-On-Failure before another attempt may begin.";
    private String AscensionTribulationDesc = AscensionTribulationDescDefault;

    // Wider than the breakthrough storm radius so the sky can be seen from further away.
    private float AscensionStormRadius = 160.0f;
    /**
     * Per its description, a blank value falls back to the shipped crimson sky instead of leaving
     * the attempt without one.
     */
    private String AscensionStormWeatherCrimson = "Cultivation_Tribulation_Crimson";
    private String AscensionStormDescDefault = "The sky over an Ascension attempt, on the same per-player-override mechanism as the realm-band tribulation storms (see Description-Tribulation-Storm), switched by the same Tribulation-Storm-Enabled and blended at the same Tribulation-Storm-Transition-Seconds - just its own, wider radius, since this is meant to be seen from further away. Ascension-Storm-Weather-Crimson names the Weather asset; blank falls back to the shipped crimson sky.";
    private String AscensionStormDesc = AscensionStormDescDefault;

    // ---- Ascension Prestige (off by default) ----
    private boolean AscensionPrestigeEnabled = false;
    /**
     * Per the description, the bonus is 4% per stack with a cap of AscensionPrestigeMaxStacks. The
     * default cap of 10 gives at most 40% more Qi, and a cultivator with 12 ascensions still
     * receives 40%.
     */
    private float AscensionPrestigeQiGainPercentPerStack = 4.0f;
    /**
     * Eases each timed ritual by 2% per stack, up to 20% at the default ten-stack cap, per the
     * prestige description.
     */
    private float AscensionPrestigeRitualEasePercentPerStack = 2.0f;
    /**
     * According to the prestige description, this cap limits both the Qi and ritual-ease bonuses.
     * The ascension count itself may keep climbing past it.
     */
    private int AscensionPrestigeMaxStacks = 10;
    /**
     * This Yin-Yang nudge toward the existing lean is applied on every prestige completion, per
     * the description.
     */
    private float AscensionPrestigeDaoAffinityNudgePerStack = 1.5f;
    /**
     * The empty default grants no technique. A non-blank id is granted once, on the first
     * completed loop, per the description.
     */
    private String AscensionPrestigeStartingTechniqueId = "";
    private String AscensionPrestigeDescDefault = "If Ascension-Prestige-Enabled, completing an Ascension may reset the cultivator to Body Refinement Early Stage with 0 Qi instead of leaving them at the peak - everything else (skill tree, techniques, dao, sect membership, equipment, titles) is kept. Each completed prestige loop raises the cultivator's Ascension count by one, which permanently grants Ascension-Prestige-Qi-Gain-Percent-Per-Stack % more Qi from every source and eases every timed ritual (shorter, and its tribulation strikes softer) by Ascension-Prestige-Ritual-Ease-Percent-Per-Stack %, both stacking up to Ascension-Prestige-Max-Stacks times - the count itself may climb past that cap (it still names the cultivator's title tier), but the bonus stops growing there. Ascension-Prestige-Dao-Affinity-Nudge-Per-Stack additionally nudges the cultivator's Yin-Yang balance toward their existing lean on every completion, and Ascension-Prestige-Starting-Technique-Id (if set) grants that technique once, the very first time the loop is completed.";
    private String AscensionPrestigeDesc = AscensionPrestigeDescDefault;

    // ---- Ascension Legacy (off by default) ----
    private boolean AscensionLegacyEnabled = false;
    /**
     * The sect bonus is 1.5% per legacy inscribed into a sect, capped at
     * AscensionLegacySectMaxStacks. The default cap of 8 gives at most 12%.
     */
    private float AscensionLegacySectPercentPerStack = 1.5f;
    private int AscensionLegacySectMaxStacks = 8;
    /**
     * Each mote adds 25% to a new profile's Qi gain. With AscensionLegacyMoteMaxSpent at 2, a
     * profile can reach 50% until it hits AscensionLegacyMoteFadeRealm.
     */
    private float AscensionLegacyMotePercent = 25.0f;
    private int AscensionLegacyMoteMaxSpent = 2;
    /**
     * This is the realm at which the mote bonus fades out for good, per the legacy description.
     * The default is 3.
     */
    private int AscensionLegacyMoteFadeRealm = 3;
    private String AscensionLegacyDescDefault = "The third Ascension ending, armed at entry with /ascend legacy sect or /ascend legacy self (Ascension-Legacy-Enabled required, independently of Ascension-Prestige-Enabled) and completed with the identical realm/stage/Qi reset /ascend prestige uses. /ascend legacy sect inscribes a permanent legacy into the player's CURRENT sect - refused outright, before the ritual ever arms, if they have none - raising every member's Qi gain by Ascension-Legacy-Sect-Percent-Per-Stack % per legacy ever inscribed into that sect, capped at Ascension-Legacy-Sect-Max-Stacks stacks (the roster itself keeps growing past that cap, purely for display). /ascend legacy self instead banks a Legacy Mote, spent automatically the next time the player creates a new cultivation profile (up to Ascension-Legacy-Mote-Max-Spent motes per profile), raising that profile's own Qi gain by Ascension-Legacy-Mote-Percent % per mote spent until it reaches realm Ascension-Legacy-Mote-Fade-Realm, after which the bonus fades out for good. If the player's sect is gone (disbanded, left, kicked) by the time a sect-aimed attempt completes, it silently falls back to a self Legacy Mote instead rather than the legacy being lost.";
    private String AscensionLegacyDesc = AscensionLegacyDescDefault;

    // ---- Transcendent status ----
    private int TranscendentAscensionThreshold = 15;
    /**
     * Server-wide switch for the Transcendent aura. The description adds that players can also opt
     * out individually.
     */
    private boolean TranscendentAuraEnabled = true;
    private String TranscendentDescDefault = "Transcendent-Ascension-Threshold is how many completed Ascension prestige loops (see Description-Ascension-Prestige) mark a cultivator Transcendent - a permanent status well beyond the plain prestige-title ladder, granting its own capstone title, a world-visible aura (Transcendent-Aura-Enabled; a player may additionally opt out on their own settings page) and one exclusive technique nobody else may ever come to know. Live-derived from the cultivator's own ascension count, so raising or lowering this threshold takes effect immediately for every existing save, with nothing to migrate.";
    private String TranscendentDesc = TranscendentDescDefault;

    // ---- Storm Omen ----
    private boolean TribulationStormOmenEnabled = true;
    /**
     * With this set to true, a player must arm Storm Omen before a ritual can latch it. When
     * false, every ritual checks the natural sky at its start.
     */
    private boolean TribulationStormOmenOptInRequired = true;
    /**
     * Per the description, this controls whether a successful storm ritual disarms the player's
     * opt-in. A ritual that checked a calm sky leaves the opt-in in place either way.
     */
    private boolean TribulationStormOmenConsumeOptIn = true;
    /**
     * The keywords are stored as one comma-separated string, and the default lists two entries.
     * The natural weather is matched against these entries at the start of a ritual.
     */
    private String TribulationStormOmenWeatherKeywords = "Thunder,Storm";
    private boolean TribulationStormOmenHonourForcedWeather = false;
    /**
     * This multiplies tribulation damage on a latched ritual. At realm index 3, the base
     * breakthrough strike of about 21.07% becomes about 28.45% of max health.
     */
    private float TribulationStormOmenDamageMultiplier = 1.35f;
    /**
     * The value is a float count of bolts added and compressed into the same duration. At the
     * defaults, a 24-second breakthrough at realm index 0 goes from four bolts to six.
     */
    private float TribulationStormOmenExtraStrikes = 2.0f;
    /**
     * This multiplies the manual and Spirit Stone survival rolls after a successful endured
     * completion. The default of 2 doubles them.
     */
    private float TribulationStormOmenLootChanceMultiplier = 2.0f;
    private float TribulationStormOmenLightningAffinity = 6.0f;
    /**
     * Two manual ids, comma-separated, from which the omen bonus draws deterministically. The
     * description says the fallback Spirit Stones are granted once every manual in the pool is
     * known.
     */
    private String TribulationStormOmenManualPool = "Cultivation_Manual_ThunderPalm,Cultivation_Manual_ThunderclapDescent";
    /**
     * This is the number of Spirit Stones granted instead of a manual once the whole pool is
     * already known.
     */
    private int TribulationStormOmenFallbackSpiritStones = 3;
    /**
     * Weather and bolt particle asset ids used while the omen is latched, kept as plain strings
     * like the band weathers.
     */
    private String TribulationStormOmenWeather = "Cultivation_Tribulation_Wrath";
    private String TribulationStormOmenBoltParticle = "Cultivation_TribulationBolt_Wrath";
    private String TribulationStormOmenDescDefault = "Storm Omen is an optional, weather-gated tribulation variant. With Tribulation-Storm-Omen-Opt-In-Required true (the default), a player must arm it first (e.g. /cultivation tribulation stormomen arm) - a non-participating player's ritual is byte-identical to one with this feature off entirely. At a ritual's start, if armed (or opt-in is not required), the NATURAL sky (never this mod's own tribulation override) is checked against Tribulation-Storm-Omen-Weather-Keywords; a match latches the omen for that ritual only. A latched ritual deals Tribulation-Storm-Omen-Damage-Multiplier x tribulation damage and draws Tribulation-Storm-Omen-Extra-Strikes more bolts compressed into the same duration, and on a successful ENDURED completion multiplies the manual/Spirit Stone survival rolls by Tribulation-Storm-Omen-Loot-Chance-Multiplier and grants a once-per-ritual bonus: Tribulation-Storm-Omen-Lightning-Affinity Lightning Dao affinity plus a deterministic manual from Tribulation-Storm-Omen-Manual-Pool (or Tribulation-Storm-Omen-Fallback-Spirit-Stones Spirit Stones once every manual in the pool is already known). Tribulation-Storm-Omen-Consume-Opt-In controls whether a successful storm ritual disarms the request (a checked-but-calm ritual never consumes it either way). Storms are intentionally more common in some biomes/weather setups than others - this is a deliberate pilgrimage mechanic, not something to widen away by adding more keywords.";
    private String TribulationStormOmenDesc = TribulationStormOmenDescDefault;

    // ---- Tribulation variants ----
    private boolean TribulationVariantsEnabled = true;
    /**
     * Empty sound ids mean each variant uses its own shipped sound, per the variants description.
     * A non-blank value names the SoundEvent asset for that variant's clap.
     */
    private String TribulationVariantSoundIce = "";
    private String TribulationVariantSoundVoices = "";
    private String TribulationVariantSoundEarth = "";
    private String TribulationVariantSoundFire = "";
    private String TribulationVariantSoundMetal = "";
    private String TribulationVariantSoundWind = "";
    private String TribulationVariantSoundPoison = "";
    private String TribulationVariantSoundVoid = "";
    private String TribulationVariantSoundFrost = "";
    private String TribulationVariantsDescDefault = "If Tribulation-Variants-Enabled, a breakthrough/advancement tribulation's bolt and clap are chosen by the ritualist's chosen Dao element instead of always the classic Lightning bolt: Wood dao draws a whispering Trial of Voices, Earth a slamming ground-shake, Water an Ice bolt, Fire a searing fireball impact, Metal a ringing steel impact, Wind a gusting tearing strike, Poison a corrosive spitting strike, Lightning (shadow ring) the classic Lightning bolt itself, Void an unmaking blast, and Ice (shadow ring) a rimed Frost slam - the off-ring Duck element, and no element chosen at all, also draw the classic Lightning bolt and SFX_Global_Weather_Thunder clap. False restores that classic bolt/clap unconditionally, for every ritualist, regardless of their dao. Unlike TribulationTier's realm-band bolts, none of these flavoured bolts are tier-varied - one fixed asset each. Each Tribulation-Variant-Sound-* key (Ice, Voices, Earth, Fire, Metal, Wind, Poison, Void, Frost) names the SoundEvent asset that variant's clap uses; blank uses that variant's own shipped sound. DamageCause is never affected by this setting - every variant still deals ENVIRONMENT damage.";
    private String TribulationVariantsDesc = TribulationVariantsDescDefault;

    /**
     * This field receives every padding key's value on read. The getters for those keys return a
     * literal single space instead of this field.
     */
    private String Space = " ";

    /**
     * Normalises a freshly decoded config in a fixed order: name, the version-based pacing reset,
     * the version bump, then the descriptions. It returns true when at least one field was changed
     * by this call, so false means everything it checks already matched.
     */
    public boolean ifConfigUpdate() {
        // The flag only accumulates. Any single change sets it, and nothing in the method clears
        // it again.
        boolean configUpdated = false;

        // The comparison ignores letter case, so a stored "breakthrough config" is neither
        // replaced nor flagged, while any other wording is replaced by ConfigNameDefault.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // Configs older than version 2 get the retuned breakthrough pacing defaults.
        if (ConfigVersion < 2) {
            // Setting the flag ensures that an old file reports an update even if its stored
            // pacing already equalled the new values.
            configUpdated = true;
            // These literals repeat the field initialisers of 24 and 1.35, and the two stay equal
            // only if both are edited together.
            BreakthroughBaseSeconds = 24.0f;
            BreakthroughDurationRealmMultiplier = 1.35f;
        }

        // This check must follow the pacing reset, because once ConfigVersion is raised to 13 the
        // check against 2 can no longer fire. A stored 1 gets reset pacing, version 13 and a true
        // result. A stored 13 changes neither. A stored 20 stays at 20.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // Each description check restores the default unless the stored text equals it when letter
        // case is ignored. Text edited only in capitalisation is therefore kept without flagging
        // an update, and any other wording is replaced.
        if (!MinChunkQiDesc.equalsIgnoreCase(MinChunkQiDescDefault)) {
            configUpdated = true;
            MinChunkQiDesc = MinChunkQiDescDefault;
        }

        if (!DurationDesc.equalsIgnoreCase(DurationDescDefault)) {
            configUpdated = true;
            DurationDesc = DurationDescDefault;
        }

        if (!AdvancementMinChunkQiDesc.equalsIgnoreCase(AdvancementMinChunkQiDescDefault)) {
            configUpdated = true;
            AdvancementMinChunkQiDesc = AdvancementMinChunkQiDescDefault;
        }

        if (!AdvancementDurationDesc.equalsIgnoreCase(AdvancementDurationDescDefault)) {
            configUpdated = true;
            AdvancementDurationDesc = AdvancementDurationDescDefault;
        }

        if (!TribulationDesc.equalsIgnoreCase(TribulationDescDefault)) {
            configUpdated = true;
            TribulationDesc = TribulationDescDefault;
        }
        // The description checks are independent of one another, so their order has no effect on
        // the result or on which fields end up reset.
        if (!TribulationStormDesc.equalsIgnoreCase(TribulationStormDescDefault)) {
            configUpdated = true;
            TribulationStormDesc = TribulationStormDescDefault;
        }
        if (!TribulationWorldEventDesc.equalsIgnoreCase(TribulationWorldEventDescDefault)) {
            configUpdated = true;
            TribulationWorldEventDesc = TribulationWorldEventDescDefault;
        }
        if (!TribulationEncounterDesc.equalsIgnoreCase(TribulationEncounterDescDefault)) {
            configUpdated = true;
            TribulationEncounterDesc = TribulationEncounterDescDefault;
        }
        if (!TribulationDeathPenaltyDesc.equalsIgnoreCase(TribulationDeathPenaltyDescDefault)) {
            configUpdated = true;
            TribulationDeathPenaltyDesc = TribulationDeathPenaltyDescDefault;
        }
        if (!AdvancementTribulationDesc.equalsIgnoreCase(AdvancementTribulationDescDefault)) {
            configUpdated = true;
            AdvancementTribulationDesc = AdvancementTribulationDescDefault;
        }
        if (!HeartDevilDesc.equalsIgnoreCase(HeartDevilDescDefault)) {
            configUpdated = true;
            HeartDevilDesc = HeartDevilDescDefault;
        }
        if (!AscensionMinChunkQiDesc.equalsIgnoreCase(AscensionMinChunkQiDescDefault)) {
            configUpdated = true;
            AscensionMinChunkQiDesc = AscensionMinChunkQiDescDefault;
        }
        if (!AscensionDurationDesc.equalsIgnoreCase(AscensionDurationDescDefault)) {
            configUpdated = true;
            AscensionDurationDesc = AscensionDurationDescDefault;
        }
        if (!AscensionTribulationDesc.equalsIgnoreCase(AscensionTribulationDescDefault)) {
            configUpdated = true;
            AscensionTribulationDesc = AscensionTribulationDescDefault;
        }
        if (!AscensionStormDesc.equalsIgnoreCase(AscensionStormDescDefault)) {
            configUpdated = true;
            AscensionStormDesc = AscensionStormDescDefault;
        }
        if (!AscensionPrestigeDesc.equalsIgnoreCase(AscensionPrestigeDescDefault)) {
            configUpdated = true;
            AscensionPrestigeDesc = AscensionPrestigeDescDefault;
        }
        if (!AscensionLegacyDesc.equalsIgnoreCase(AscensionLegacyDescDefault)) {
            configUpdated = true;
            AscensionLegacyDesc = AscensionLegacyDescDefault;
        }
        if (!TranscendentDesc.equalsIgnoreCase(TranscendentDescDefault)) {
            configUpdated = true;
            TranscendentDesc = TranscendentDescDefault;
        }
        if (!TribulationStormOmenDesc.equalsIgnoreCase(TribulationStormOmenDescDefault)) {
            configUpdated = true;
            TribulationStormOmenDesc = TribulationStormOmenDescDefault;
        }
        if (!TribulationVariantsDesc.equalsIgnoreCase(TribulationVariantsDescDefault)) {
            configUpdated = true;
            TribulationVariantsDesc = TribulationVariantsDescDefault;
        }

        // Returns true if the name, version, pacing or any description was rewritten above.
        // Otherwise every checked field already held its expected value.
        return configUpdated;
    }

    /**
     * The gameplay fields have accessors, but the description strings, the name and the version do
     * not. Those move only through CODEC and ifConfigUpdate.
     */
    public boolean isTribulationEnabled() {
        return TribulationEnabled;
    }

    /**
     * Except for the Transcendent threshold, setters in this class store their value as given,
     * without range checks.
     */
    public void setTribulationEnabled(boolean value) {
        this.TribulationEnabled = value;
    }

    public float getTribulationStrikeIntervalSeconds() {
        return TribulationStrikeIntervalSeconds;
    }

    public void setTribulationStrikeIntervalSeconds(float value) {
        this.TribulationStrikeIntervalSeconds = value;
    }

    public float getTribulationDamagePercentOfMaxHealth() {
        return TribulationDamagePercentOfMaxHealth;
    }

    public void setTribulationDamagePercentOfMaxHealth(float value) {
        this.TribulationDamagePercentOfMaxHealth = value;
    }

    public float getTribulationDamageRealmMultiplier() {
        return TribulationDamageRealmMultiplier;
    }

    public void setTribulationDamageRealmMultiplier(float value) {
        this.TribulationDamageRealmMultiplier = value;
    }

    public boolean isTribulationLethal() {
        return TribulationLethal;
    }

    public void setTribulationLethal(boolean value) {
        this.TribulationLethal = value;
    }

    public boolean isTribulationWorldEventEnabled() {
        return TribulationWorldEventEnabled;
    }

    public void setTribulationWorldEventEnabled(boolean value) {
        this.TribulationWorldEventEnabled = value;
    }

    public String getTribulationWorldEventAssetId() {
        return TribulationWorldEventAssetId;
    }

    public void setTribulationWorldEventAssetId(String value) {
        this.TribulationWorldEventAssetId = value;
    }

    public int getTribulationWorldEventMinRealmIndex() {
        return TribulationWorldEventMinRealmIndex;
    }

    public void setTribulationWorldEventMinRealmIndex(int value) {
        this.TribulationWorldEventMinRealmIndex = value;
    }

    public boolean isTribulationEncounterBossBarEnabled() {
        return TribulationEncounterBossBarEnabled;
    }

    public void setTribulationEncounterBossBarEnabled(boolean value) {
        this.TribulationEncounterBossBarEnabled = value;
    }

    public int getTribulationEncounterWitnessRadiusBlocks() {
        return TribulationEncounterWitnessRadiusBlocks;
    }

    public void setTribulationEncounterWitnessRadiusBlocks(int value) {
        this.TribulationEncounterWitnessRadiusBlocks = value;
    }

    public String getTribulationEncounterMusicId() {
        return TribulationEncounterMusicId;
    }

    public void setTribulationEncounterMusicId(String value) {
        this.TribulationEncounterMusicId = value;
    }

    public boolean isTribulationDeathPenaltyEnabled() {
        return TribulationDeathPenaltyEnabled;
    }

    public void setTribulationDeathPenaltyEnabled(boolean value) {
        this.TribulationDeathPenaltyEnabled = value;
    }

    public float getTribulationDeathItemLossPercent() {
        return TribulationDeathItemLossPercent;
    }

    public void setTribulationDeathItemLossPercent(float value) {
        this.TribulationDeathItemLossPercent = value;
    }

    public float getTribulationDeathDurabilityLossPercent() {
        return TribulationDeathDurabilityLossPercent;
    }

    public void setTribulationDeathDurabilityLossPercent(float value) {
        this.TribulationDeathDurabilityLossPercent = value;
    }

    public boolean isAdvancementTribulationEnabled() {
        return AdvancementTribulationEnabled;
    }

    public void setAdvancementTribulationEnabled(boolean value) {
        this.AdvancementTribulationEnabled = value;
    }

    public float getAdvancementTribulationDamagePercentOfMaxHealth() {
        return AdvancementTribulationDamagePercentOfMaxHealth;
    }

    public void setAdvancementTribulationDamagePercentOfMaxHealth(float value) {
        this.AdvancementTribulationDamagePercentOfMaxHealth = value;
    }

    public boolean isTribulationStormEnabled() {
        return TribulationStormEnabled;
    }

    public void setTribulationStormEnabled(boolean value) {
        this.TribulationStormEnabled = value;
    }

    public float getTribulationStormRadius() {
        return TribulationStormRadius;
    }

    public void setTribulationStormRadius(float value) {
        this.TribulationStormRadius = value;
    }

    public float getTribulationStormTransitionSeconds() {
        return TribulationStormTransitionSeconds;
    }

    public void setTribulationStormTransitionSeconds(float value) {
        this.TribulationStormTransitionSeconds = value;
    }

    public String getTribulationStormWeatherWhite() {
        return TribulationStormWeatherWhite;
    }

    public void setTribulationStormWeatherWhite(String value) {
        this.TribulationStormWeatherWhite = value;
    }

    public String getTribulationStormWeatherBlue() {
        return TribulationStormWeatherBlue;
    }

    public void setTribulationStormWeatherBlue(String value) {
        this.TribulationStormWeatherBlue = value;
    }

    public String getTribulationStormWeatherGold() {
        return TribulationStormWeatherGold;
    }

    public void setTribulationStormWeatherGold(String value) {
        this.TribulationStormWeatherGold = value;
    }

    public boolean isHeartDevilEnabled() {
        return HeartDevilEnabled;
    }

    public void setHeartDevilEnabled(boolean value) {
        this.HeartDevilEnabled = value;
    }

    public float getHeartDevilLeanThreshold() {
        return HeartDevilLeanThreshold;
    }

    public void setHeartDevilLeanThreshold(float value) {
        this.HeartDevilLeanThreshold = value;
    }

    public float getHeartDevilMaxComposure() {
        return HeartDevilMaxComposure;
    }

    public void setHeartDevilMaxComposure(float value) {
        this.HeartDevilMaxComposure = value;
    }

    public float getHeartDevilComposureDrainPerPulse() {
        return HeartDevilComposureDrainPerPulse;
    }

    public void setHeartDevilComposureDrainPerPulse(float value) {
        this.HeartDevilComposureDrainPerPulse = value;
    }

    public String getHeartDevilDebuffEffect() {
        return HeartDevilDebuffEffect;
    }

    public void setHeartDevilDebuffEffect(String value) {
        this.HeartDevilDebuffEffect = value;
    }

    public float getHeartDevilDebuffDurationSeconds() {
        return HeartDevilDebuffDurationSeconds;
    }

    public void setHeartDevilDebuffDurationSeconds(float value) {
        this.HeartDevilDebuffDurationSeconds = value;
    }

    public boolean isHeartDevilDeviationDemotes() {
        return HeartDevilDeviationDemotes;
    }

    public void setHeartDevilDeviationDemotes(boolean value) {
        this.HeartDevilDeviationDemotes = value;
    }

    public float getHeartDevilDeviationQiLossPercent() {
        return HeartDevilDeviationQiLossPercent;
    }

    public void setHeartDevilDeviationQiLossPercent(float value) {
        this.HeartDevilDeviationQiLossPercent = value;
    }

    public boolean isHeartDevilOnAdvancement() {
        return HeartDevilOnAdvancement;
    }

    public void setHeartDevilOnAdvancement(boolean value) {
        this.HeartDevilOnAdvancement = value;
    }

    public float getBreakthroughMinChunkQi() {
        return BreakthroughMinChunkQi;
    }

    public void setBreakthroughMinChunkQi(float value) {
        this.BreakthroughMinChunkQi = value;
    }

    /**
     * The value can differ from what the file stored, because ifConfigUpdate resets it to 24 for
     * files below version 2.
     */
    public float getBreakthroughBaseSeconds() {
        return BreakthroughBaseSeconds;
    }

    public void setBreakthroughBaseSeconds(float value) {
        this.BreakthroughBaseSeconds = value;
    }

    /**
     * The multiplier can likewise come from the version-2 reset rather than from the file.
     */
    public float getBreakthroughDurationRealmMultiplier() {
        return BreakthroughDurationRealmMultiplier;
    }

    public void setBreakthroughDurationRealmMultiplier(float value) {
        this.BreakthroughDurationRealmMultiplier = value;
    }

    public float getAdvancementMinChunkQi() {
        return AdvancementMinChunkQi;
    }

    public void setAdvancementMinChunkQi(float value) {
        this.AdvancementMinChunkQi = value;
    }

    public float getAdvancementBaseSeconds() {
        return AdvancementBaseSeconds;
    }

    public void setAdvancementBaseSeconds(float value) {
        this.AdvancementBaseSeconds = value;
    }

    public float getAdvancementDurationRealmMultiplier() {
        return AdvancementDurationRealmMultiplier;
    }

    public void setAdvancementDurationRealmMultiplier(float value) {
        this.AdvancementDurationRealmMultiplier = value;
    }

    public boolean isAscensionEnabled() {
        return AscensionEnabled;
    }

    public void setAscensionEnabled(boolean value) {
        this.AscensionEnabled = value;
    }

    public float getAscensionMinChunkQi() {
        return AscensionMinChunkQi;
    }

    public void setAscensionMinChunkQi(float value) {
        this.AscensionMinChunkQi = value;
    }

    public float getAscensionBaseSeconds() {
        return AscensionBaseSeconds;
    }

    public void setAscensionBaseSeconds(float value) {
        this.AscensionBaseSeconds = value;
    }

    /**
     * This multiplier is raised to the prior ascension count, so a value of 1.0 would make every
     * repeat take AscensionBaseSeconds.
     */
    public float getAscensionDurationPerAscensionMultiplier() {
        return AscensionDurationPerAscensionMultiplier;
    }

    public void setAscensionDurationPerAscensionMultiplier(float value) {
        this.AscensionDurationPerAscensionMultiplier = value;
    }

    public float getAscensionStrikeIntervalSeconds() {
        return AscensionStrikeIntervalSeconds;
    }

    public void setAscensionStrikeIntervalSeconds(float value) {
        this.AscensionStrikeIntervalSeconds = value;
    }

    public float getAscensionDamagePercentOfMaxHealth() {
        return AscensionDamagePercentOfMaxHealth;
    }

    public void setAscensionDamagePercentOfMaxHealth(float value) {
        this.AscensionDamagePercentOfMaxHealth = value;
    }

    public float getAscensionDamageEscalationPerStrike() {
        return AscensionDamageEscalationPerStrike;
    }

    public void setAscensionDamageEscalationPerStrike(float value) {
        this.AscensionDamageEscalationPerStrike = value;
    }

    public boolean isAscensionLethal() {
        return AscensionLethal;
    }

    public void setAscensionLethal(boolean value) {
        this.AscensionLethal = value;
    }

    public float getAscensionCooldownSecondsOnFailure() {
        return AscensionCooldownSecondsOnFailure;
    }

    public void setAscensionCooldownSecondsOnFailure(float value) {
        this.AscensionCooldownSecondsOnFailure = value;
    }

    public float getAscensionStormRadius() {
        return AscensionStormRadius;
    }

    public void setAscensionStormRadius(float value) {
        this.AscensionStormRadius = value;
    }

    public String getAscensionStormWeatherCrimson() {
        return AscensionStormWeatherCrimson;
    }

    public void setAscensionStormWeatherCrimson(String value) {
        this.AscensionStormWeatherCrimson = value;
    }

    public boolean isAscensionPrestigeEnabled() {
        return AscensionPrestigeEnabled;
    }

    public void setAscensionPrestigeEnabled(boolean value) {
        this.AscensionPrestigeEnabled = value;
    }

    public float getAscensionPrestigeQiGainPercentPerStack() {
        return AscensionPrestigeQiGainPercentPerStack;
    }

    public void setAscensionPrestigeQiGainPercentPerStack(float value) {
        this.AscensionPrestigeQiGainPercentPerStack = value;
    }

    public float getAscensionPrestigeRitualEasePercentPerStack() {
        return AscensionPrestigeRitualEasePercentPerStack;
    }

    public void setAscensionPrestigeRitualEasePercentPerStack(float value) {
        this.AscensionPrestigeRitualEasePercentPerStack = value;
    }

    /**
     * According to the prestige description, this cap is shared by the Qi-gain and ritual-ease
     * bonuses.
     */
    public int getAscensionPrestigeMaxStacks() {
        return AscensionPrestigeMaxStacks;
    }

    public void setAscensionPrestigeMaxStacks(int value) {
        this.AscensionPrestigeMaxStacks = value;
    }

    public float getAscensionPrestigeDaoAffinityNudgePerStack() {
        return AscensionPrestigeDaoAffinityNudgePerStack;
    }

    public void setAscensionPrestigeDaoAffinityNudgePerStack(float value) {
        this.AscensionPrestigeDaoAffinityNudgePerStack = value;
    }

    public String getAscensionPrestigeStartingTechniqueId() {
        return AscensionPrestigeStartingTechniqueId;
    }

    public void setAscensionPrestigeStartingTechniqueId(String value) {
        this.AscensionPrestigeStartingTechniqueId = value;
    }

    public boolean isAscensionLegacyEnabled() {
        return AscensionLegacyEnabled;
    }

    public void setAscensionLegacyEnabled(boolean value) {
        this.AscensionLegacyEnabled = value;
    }

    public float getAscensionLegacySectPercentPerStack() {
        return AscensionLegacySectPercentPerStack;
    }

    public void setAscensionLegacySectPercentPerStack(float value) {
        this.AscensionLegacySectPercentPerStack = value;
    }

    public int getAscensionLegacySectMaxStacks() {
        return AscensionLegacySectMaxStacks;
    }

    public void setAscensionLegacySectMaxStacks(int value) {
        this.AscensionLegacySectMaxStacks = value;
    }

    public float getAscensionLegacyMotePercent() {
        return AscensionLegacyMotePercent;
    }

    public void setAscensionLegacyMotePercent(float value) {
        this.AscensionLegacyMotePercent = value;
    }

    public int getAscensionLegacyMoteMaxSpent() {
        return AscensionLegacyMoteMaxSpent;
    }

    public void setAscensionLegacyMoteMaxSpent(int value) {
        this.AscensionLegacyMoteMaxSpent = value;
    }

    public int getAscensionLegacyMoteFadeRealm() {
        return AscensionLegacyMoteFadeRealm;
    }

    public void setAscensionLegacyMoteFadeRealm(int value) {
        this.AscensionLegacyMoteFadeRealm = value;
    }

    public int getTranscendentAscensionThreshold() {
        return TranscendentAscensionThreshold;
    }

    /**
     * The clamp makes 1 the smallest threshold. Setting -5 or 0 stores 1, and 15 stays 15. The
     * codec setter applies the same clamp and also maps a null decoded value to 15 before
     * clamping.
     */
    public void setTranscendentAscensionThreshold(int value) {
        this.TranscendentAscensionThreshold = Math.max(1, value);
    }

    public boolean isTranscendentAuraEnabled() {
        return TranscendentAuraEnabled;
    }

    public void setTranscendentAuraEnabled(boolean value) {
        this.TranscendentAuraEnabled = value;
    }

    public boolean isTribulationStormOmenEnabled() {
        return TribulationStormOmenEnabled;
    }

    public void setTribulationStormOmenEnabled(boolean value) {
        this.TribulationStormOmenEnabled = value;
    }

    public boolean isTribulationStormOmenOptInRequired() {
        return TribulationStormOmenOptInRequired;
    }

    public void setTribulationStormOmenOptInRequired(boolean value) {
        this.TribulationStormOmenOptInRequired = value;
    }

    public boolean isTribulationStormOmenConsumeOptIn() {
        return TribulationStormOmenConsumeOptIn;
    }

    public void setTribulationStormOmenConsumeOptIn(boolean value) {
        this.TribulationStormOmenConsumeOptIn = value;
    }

    /**
     * Returned raw, commas included, exactly as stored.
     */
    public String getTribulationStormOmenWeatherKeywords() {
        return TribulationStormOmenWeatherKeywords;
    }

    public void setTribulationStormOmenWeatherKeywords(String value) {
        this.TribulationStormOmenWeatherKeywords = value;
    }

    public boolean isTribulationStormOmenHonourForcedWeather() {
        return TribulationStormOmenHonourForcedWeather;
    }

    public void setTribulationStormOmenHonourForcedWeather(boolean value) {
        this.TribulationStormOmenHonourForcedWeather = value;
    }

    public float getTribulationStormOmenDamageMultiplier() {
        return TribulationStormOmenDamageMultiplier;
    }

    public void setTribulationStormOmenDamageMultiplier(float value) {
        this.TribulationStormOmenDamageMultiplier = value;
    }

    public float getTribulationStormOmenExtraStrikes() {
        return TribulationStormOmenExtraStrikes;
    }

    public void setTribulationStormOmenExtraStrikes(float value) {
        this.TribulationStormOmenExtraStrikes = value;
    }

    public float getTribulationStormOmenLootChanceMultiplier() {
        return TribulationStormOmenLootChanceMultiplier;
    }

    public void setTribulationStormOmenLootChanceMultiplier(float value) {
        this.TribulationStormOmenLootChanceMultiplier = value;
    }

    public float getTribulationStormOmenLightningAffinity() {
        return TribulationStormOmenLightningAffinity;
    }

    public void setTribulationStormOmenLightningAffinity(float value) {
        this.TribulationStormOmenLightningAffinity = value;
    }

    /**
     * Returned as one string. The default holds two comma-separated manual ids.
     */
    public String getTribulationStormOmenManualPool() {
        return TribulationStormOmenManualPool;
    }

    public void setTribulationStormOmenManualPool(String value) {
        this.TribulationStormOmenManualPool = value;
    }

    public int getTribulationStormOmenFallbackSpiritStones() {
        return TribulationStormOmenFallbackSpiritStones;
    }

    public void setTribulationStormOmenFallbackSpiritStones(int value) {
        this.TribulationStormOmenFallbackSpiritStones = value;
    }

    public String getTribulationStormOmenWeather() {
        return TribulationStormOmenWeather;
    }

    public void setTribulationStormOmenWeather(String value) {
        this.TribulationStormOmenWeather = value;
    }

    public String getTribulationStormOmenBoltParticle() {
        return TribulationStormOmenBoltParticle;
    }

    public void setTribulationStormOmenBoltParticle(String value) {
        this.TribulationStormOmenBoltParticle = value;
    }

    public boolean isTribulationVariantsEnabled() {
        return TribulationVariantsEnabled;
    }

    public void setTribulationVariantsEnabled(boolean value) {
        this.TribulationVariantsEnabled = value;
    }

    /**
     * Returned as stored, and may be empty. The variants description gives a blank value the
     * meaning of the variant's own shipped sound.
     */
    public String getTribulationVariantSoundIce() {
        return TribulationVariantSoundIce;
    }

    public void setTribulationVariantSoundIce(String value) {
        this.TribulationVariantSoundIce = value;
    }

    public String getTribulationVariantSoundVoices() {
        return TribulationVariantSoundVoices;
    }

    public void setTribulationVariantSoundVoices(String value) {
        this.TribulationVariantSoundVoices = value;
    }

    public String getTribulationVariantSoundEarth() {
        return TribulationVariantSoundEarth;
    }

    public void setTribulationVariantSoundEarth(String value) {
        this.TribulationVariantSoundEarth = value;
    }

    public String getTribulationVariantSoundFire() {
        return TribulationVariantSoundFire;
    }

    public void setTribulationVariantSoundFire(String value) {
        this.TribulationVariantSoundFire = value;
    }

    public String getTribulationVariantSoundMetal() {
        return TribulationVariantSoundMetal;
    }

    public void setTribulationVariantSoundMetal(String value) {
        this.TribulationVariantSoundMetal = value;
    }

    public String getTribulationVariantSoundWind() {
        return TribulationVariantSoundWind;
    }

    public void setTribulationVariantSoundWind(String value) {
        this.TribulationVariantSoundWind = value;
    }

    public String getTribulationVariantSoundPoison() {
        return TribulationVariantSoundPoison;
    }

    public void setTribulationVariantSoundPoison(String value) {
        this.TribulationVariantSoundPoison = value;
    }

    public String getTribulationVariantSoundVoid() {
        return TribulationVariantSoundVoid;
    }

    public void setTribulationVariantSoundVoid(String value) {
        this.TribulationVariantSoundVoid = value;
    }

    public String getTribulationVariantSoundFrost() {
        return TribulationVariantSoundFrost;
    }

    public void setTribulationVariantSoundFrost(String value) {
        this.TribulationVariantSoundFrost = value;
    }
}
