/*
 * Holds the toggles, percentages, multipliers and help texts for the Dao features and binds each
 * one to a named key in the saved settings file through CODEC. Decoding builds an instance with
 * the field defaults and then applies the stored value of each key it reads; encoding writes the
 * fields back under the same keys. Game code reads settings through the getters, and most of them
 * clamp on every read, so the file keeps whatever was written while callers only see bounded
 * numbers. After a load, ifConfigUpdate rewrites the name, the version and the help texts, and its
 * result tells the caller whether anything was changed.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Codec-backed settings for the Dao system: the spiritual root (element) and its combat edge,
 * switching and drift, weather and terrain attunement, the Yin/Yang balance, the Righteous/Devil
 * paths and PK karma.
 */
public class DaoConfig {
    /**
     * Decoded values are assigned raw. Bounds live in the getters, so a hand-edited file can never
     * turn a percent or a multiplier negative where that would invert a rule.
     */
    public static final BuilderCodec<DaoConfig> CODEC = BuilderCodec.builder(DaoConfig.class, DaoConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, i) -> o.ConfigName = i, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, i) -> o.ConfigVersion = i, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, i) -> o.Space = i, o -> " ").add()
            // The spiritual root and its combat edge.
            .append(new KeyedCodec<>("Dao-Enabled", Codec.BOOLEAN), (o, i) -> o.DaoEnabled = i, o -> o.DaoEnabled).add()
            .append(new KeyedCodec<>("Dao-Unlock-Realm", Codec.STRING), (o, i) -> o.DaoUnlockRealm = i, o -> o.DaoUnlockRealm).add()
            .append(new KeyedCodec<>("Dao-Damage-Bonus-Percent", Codec.FLOAT), (o, i) -> o.DaoDamageBonusPercent = i, o -> o.DaoDamageBonusPercent).add()
            .append(new KeyedCodec<>("Dao-Counter-Bonus-Percent", Codec.FLOAT), (o, i) -> o.DaoCounterBonusPercent = i, o -> o.DaoCounterBonusPercent).add()
            .append(new KeyedCodec<>("Dao-Counter-Penalty-Percent", Codec.FLOAT), (o, i) -> o.DaoCounterPenaltyPercent = i, o -> o.DaoCounterPenaltyPercent).add()
            .append(new KeyedCodec<>("Dao-Wood-Heal-Percent-Of-Damage", Codec.FLOAT), (o, i) -> o.DaoWoodHealPercentOfDamage = i, o -> o.DaoWoodHealPercentOfDamage).add()
            .append(new KeyedCodec<>("Description-Dao", Codec.STRING), (o, i) -> o.DaoDesc = i, o -> o.DaoDesc).add()
            // Choosing, switching and drifting.
            .append(new KeyedCodec<>("Dao-Switch-Enabled", Codec.BOOLEAN), (o, i) -> o.DaoSwitchEnabled = i, o -> o.DaoSwitchEnabled).add()
            .append(new KeyedCodec<>("Dao-Switch-Base-Qi-Cost", Codec.FLOAT), (o, i) -> o.DaoSwitchBaseQiCost = i, o -> o.DaoSwitchBaseQiCost).add()
            .append(new KeyedCodec<>("Dao-Switch-Cooldown-Hours", Codec.FLOAT), (o, i) -> o.DaoSwitchCooldownHours = i, o -> o.DaoSwitchCooldownHours).add()
            .append(new KeyedCodec<>("Mutant-Roots-Enabled", Codec.BOOLEAN), (o, i) -> o.MutantRootsEnabled = i, o -> o.MutantRootsEnabled).add()
            .append(new KeyedCodec<>("Dao-Drift-Enabled", Codec.BOOLEAN), (o, i) -> o.DaoDriftEnabled = i, o -> o.DaoDriftEnabled).add()
            .append(new KeyedCodec<>("Dao-Drift-Margin", Codec.FLOAT), (o, i) -> o.DaoDriftMargin = i, o -> o.DaoDriftMargin).add()
            .append(new KeyedCodec<>("Dao-Affinity-Per-Elemental-Kill", Codec.FLOAT), (o, i) -> o.DaoAffinityPerElementalKill = i, o -> o.DaoAffinityPerElementalKill).add()
            .append(new KeyedCodec<>("Description-Dao-Roots", Codec.STRING), (o, i) -> o.DaoRootsDesc = i, o -> o.DaoRootsDesc).add()
            // Weather and terrain attunement.
            .append(new KeyedCodec<>("Weather-Qi-Enabled", Codec.BOOLEAN), (o, i) -> o.WeatherQiEnabled = i, o -> o.WeatherQiEnabled).add()
            .append(new KeyedCodec<>("Weather-Matched-Multiplier", Codec.FLOAT), (o, i) -> o.WeatherMatchedMultiplier = i, o -> o.WeatherMatchedMultiplier).add()
            .append(new KeyedCodec<>("Weather-Countered-Multiplier", Codec.FLOAT), (o, i) -> o.WeatherCounteredMultiplier = i, o -> o.WeatherCounteredMultiplier).add()
            .append(new KeyedCodec<>("Terrain-Dao-Enabled", Codec.BOOLEAN), (o, i) -> o.TerrainDaoEnabled = i, o -> o.TerrainDaoEnabled).add()
            .append(new KeyedCodec<>("Terrain-Matched-Multiplier", Codec.FLOAT), (o, i) -> o.TerrainMatchedMultiplier = i, o -> o.TerrainMatchedMultiplier).add()
            .append(new KeyedCodec<>("Terrain-Ambient-Multiplier", Codec.FLOAT), (o, i) -> o.TerrainAmbientMultiplier = i, o -> o.TerrainAmbientMultiplier).add()
            .append(new KeyedCodec<>("Terrain-Affinity-Interval-Seconds", Codec.FLOAT), (o, i) -> o.TerrainAffinityIntervalSeconds = i, o -> o.TerrainAffinityIntervalSeconds).add()
            .append(new KeyedCodec<>("Terrain-Affinity-Per-Interval", Codec.FLOAT), (o, i) -> o.TerrainAffinityPerInterval = i, o -> o.TerrainAffinityPerInterval).add()
            .append(new KeyedCodec<>("Description-Weather-And-Terrain", Codec.STRING), (o, i) -> o.WeatherTerrainDesc = i, o -> o.WeatherTerrainDesc).add()
            // Yin and Yang.
            .append(new KeyedCodec<>("Yin-Yang-Unlock-Realm", Codec.STRING), (o, i) -> o.YinYangUnlockRealm = i, o -> o.YinYangUnlockRealm).add()
            .append(new KeyedCodec<>("Yin-Yang-Endgame-Only", Codec.BOOLEAN), (o, i) -> o.YinYangEndgameOnly = i, o -> o.YinYangEndgameOnly).add()
            .append(new KeyedCodec<>("Balance-Window-Percent", Codec.FLOAT), (o, i) -> o.BalanceWindowPercent = i, o -> o.BalanceWindowPercent).add()
            .append(new KeyedCodec<>("Balance-Bonus-Percent", Codec.FLOAT), (o, i) -> o.BalanceBonusPercent = i, o -> o.BalanceBonusPercent).add()
            .append(new KeyedCodec<>("Lean-Threshold-Percent", Codec.FLOAT), (o, i) -> o.LeanThresholdPercent = i, o -> o.LeanThresholdPercent).add()
            .append(new KeyedCodec<>("Yin-Power-Damage-Percent", Codec.FLOAT), (o, i) -> o.YinPowerDamagePercent = i, o -> o.YinPowerDamagePercent).add()
            .append(new KeyedCodec<>("Yin-Lifedrain-Percent", Codec.FLOAT), (o, i) -> o.YinLifedrainPercent = i, o -> o.YinLifedrainPercent).add()
            .append(new KeyedCodec<>("Yang-Defense-Percent", Codec.FLOAT), (o, i) -> o.YangDefensePercent = i, o -> o.YangDefensePercent).add()
            .append(new KeyedCodec<>("Yang-Heal-Bonus-Percent", Codec.FLOAT), (o, i) -> o.YangHealBonusPercent = i, o -> o.YangHealBonusPercent).add()
            .append(new KeyedCodec<>("Meditation-Alignment-Shift-Per-Tick", Codec.FLOAT), (o, i) -> o.MeditationAlignmentShiftPerTick = i, o -> o.MeditationAlignmentShiftPerTick).add()
            .append(new KeyedCodec<>("Night-Kill-Yin-Enabled", Codec.BOOLEAN), (o, i) -> o.NightKillYinEnabled = i, o -> o.NightKillYinEnabled).add()
            .append(new KeyedCodec<>("Kill-Yin-Amount", Codec.FLOAT), (o, i) -> o.KillYinAmount = i, o -> o.KillYinAmount).add()
            .append(new KeyedCodec<>("Night-Kill-Yin-Multiplier", Codec.FLOAT), (o, i) -> o.NightKillYinMultiplier = i, o -> o.NightKillYinMultiplier).add()
            .append(new KeyedCodec<>("Description-Yin-Yang", Codec.STRING), (o, i) -> o.YinYangDesc = i, o -> o.YinYangDesc).add()
            // Righteous and Devil paths.
            .append(new KeyedCodec<>("Path-Enabled", Codec.BOOLEAN), (o, i) -> o.PathEnabled = i, o -> o.PathEnabled).add()
            .append(new KeyedCodec<>("Path-Lean-Fraction-Threshold", Codec.FLOAT), (o, i) -> o.PathLeanFractionThreshold = i, o -> o.PathLeanFractionThreshold).add()
            .append(new KeyedCodec<>("Path-Devil-Damage-Vs-Righteous-Percent", Codec.FLOAT), (o, i) -> o.PathDevilDamageVsRighteousPercent = i, o -> o.PathDevilDamageVsRighteousPercent).add()
            .append(new KeyedCodec<>("Path-Righteous-Damage-Vs-Devil-Percent", Codec.FLOAT), (o, i) -> o.PathRighteousDamageVsDevilPercent = i, o -> o.PathRighteousDamageVsDevilPercent).add()
            .append(new KeyedCodec<>("Path-Devil-Pk-Qi-Reward", Codec.FLOAT), (o, i) -> o.PathDevilPkQiReward = i, o -> o.PathDevilPkQiReward).add()
            .append(new KeyedCodec<>("Description-Paths", Codec.STRING), (o, i) -> o.PathsDesc = i, o -> o.PathsDesc).add()
            // PK karma.
            .append(new KeyedCodec<>("Karma-Enabled", Codec.BOOLEAN), (o, i) -> o.KarmaEnabled = i, o -> o.KarmaEnabled).add()
            .append(new KeyedCodec<>("Karma-Per-Player-Kill", Codec.FLOAT), (o, i) -> o.KarmaPerPlayerKill = i, o -> o.KarmaPerPlayerKill).add()
            .append(new KeyedCodec<>("Karma-Max", Codec.FLOAT), (o, i) -> o.KarmaMax = i, o -> o.KarmaMax).add()
            .append(new KeyedCodec<>("Karma-Decay-Per-Hour", Codec.FLOAT), (o, i) -> o.KarmaDecayPerHour = i, o -> o.KarmaDecayPerHour).add()
            .append(new KeyedCodec<>("Karma-Tribulation-Damage-Percent-At-Max", Codec.FLOAT), (o, i) -> o.KarmaTribulationDamagePercentAtMax = i, o -> o.KarmaTribulationDamagePercentAtMax).add()
            .append(new KeyedCodec<>("Karma-Tribulation-Extra-Strikes-At-Max", Codec.FLOAT), (o, i) -> o.KarmaTribulationExtraStrikesAtMax = i, o -> o.KarmaTribulationExtraStrikesAtMax).add()
            .append(new KeyedCodec<>("Pk-Min-Victim-Realm", Codec.INTEGER), (o, i) -> o.PkMinVictimRealm = i, o -> o.PkMinVictimRealm).add()
            .append(new KeyedCodec<>("Pk-Same-Victim-Cooldown-Seconds", Codec.FLOAT), (o, i) -> o.PkSameVictimCooldownSeconds = i, o -> o.PkSameVictimCooldownSeconds).add()
            .append(new KeyedCodec<>("Description-Karma", Codec.STRING), (o, i) -> o.KarmaDesc = i, o -> o.KarmaDesc).add()
            .build();

    /**
     * Reference name that ifConfigUpdate compares ConfigName against, ignoring letter case, and
     * restores when the stored name is missing or different.
     */
    private String ConfigNameDefault = "Dao Config";
    /**
     * Starts at the default so a freshly built instance already passes the name check in
     * ifConfigUpdate.
     */
    private String ConfigName = ConfigNameDefault;
    /**
     * Current schema version; ifConfigUpdate only ever raises a stored version up to this value,
     * so a file carrying 2 or more keeps its number.
     */
    private final int ConfigVersionDefault = 1;
    /**
     * Version as read from the file; it starts equal to the default, so a new instance needs no
     * version bump.
     */
    private int ConfigVersion = 1;

    /**
     * Master switch for the whole Dao system; its getter and setter pass it through unchanged.
     */
    private boolean DaoEnabled = true;
    /** A realm name; a name CultivationRealm.fromName cannot resolve means no realm gate. */
    private String DaoUnlockRealm = "QI_CONDENSATION";
    /**
     * Own-element bonus: at 10, a 50-damage blow carrying the attacker's element becomes 55.
     */
    private float DaoDamageBonusPercent = 10.0f;
    /**
     * Counter bonus: at 20, a 50-damage blow whose element overcomes the defender's root becomes
     * 60.
     */
    private float DaoCounterBonusPercent = 20.0f;
    /**
     * Penalty for being overcome: at 15, a 50-damage blow drops to 42.5.
     */
    private float DaoCounterPenaltyPercent = 15.0f;
    /**
     * Share of each landed blow returned to a Wood-root attacker as health: at 5, a 40-damage blow
     * heals 2.
     */
    private float DaoWoodHealPercentOfDamage = 5.0f;
    /**
     * Help text written under Description-Dao. Because ifConfigUpdate replaces any stored copy
     * that differs from this default, editing this text changes what every existing file gets
     * rewritten to on its next load.
     */
    private String DaoDescDefault = "Dao-Enabled is the master toggle for the Dao (spiritual root) system. Once a cultivator reaches Dao-Unlock-Realm they may choose one element on the Dao page as their root. A blow whose damage carries the attacker's own element deals Dao-Damage-Bonus-Percent % more; when the attacker's element overcomes the defender's root in the generating cycle (Wood > Earth > Water > Fire > Metal > Wood, and the Shadow ring Ice > Wind > Poison > Lightning > Void > Ice) the blow deals Dao-Counter-Bonus-Percent % more, and when it is overcome by the defender's root it deals Dao-Counter-Penalty-Percent % less. A Wood root heals the attacker for Dao-Wood-Heal-Percent-Of-Damage % of every blow it lands.";
    /**
     * Starts as the default so a newly created file already carries the full text.
     */
    private String DaoDesc = DaoDescDefault;

    private boolean DaoSwitchEnabled = true;
    /**
     * The switch price scales with the realm: base × (realm ordinal + 1), so with the default 150
     * a Golden Core cultivator (ordinal 3) pays 600 Qi.
     */
    private float DaoSwitchBaseQiCost = 150.0f;
    /**
     * Hours between paid switches; the getter floors negatives at 0, which means no cooldown at
     * all.
     */
    private float DaoSwitchCooldownHours = 24.0f;
    /**
     * Off by default, so per the help text only the five Classic elements can be chosen until a
     * file turns it on.
     */
    private boolean MutantRootsEnabled = false;
    private boolean DaoDriftEnabled = true;
    /**
     * A sect-land hour is worth 1125 affinity with SectConfig's defaults, so a 1000 margin drifts
     * a disciple after a little under an hour of deliberate cultivation on foreign ground.
     */
    private float DaoDriftMargin = 1000.0f;
    /**
     * Affinity per kill with an element's damage: at 5, a rival element needs a lead of just over
     * 200 such kills to cross the default 1000 drift margin.
     */
    private float DaoAffinityPerElementalKill = 5.0f;
    private String DaoRootsDescDefault = "Choosing a root for the first time is free. Changing it afterwards needs Dao-Switch-Enabled, costs Dao-Switch-Base-Qi-Cost times (realm number) Qi and can only be done once every Dao-Switch-Cooldown-Hours. Mutant-Roots-Enabled opens the five Shadow ring elements (Ice, Wind, Poison, Lightning, Void) for choosing; turning it off again moves every cultivator who holds a Shadow root to its Classic counterpart the next time they join. Everything a cultivator does leaves affinity toward an element: killing with an element's damage (Dao-Affinity-Per-Elemental-Kill), meditating on matching terrain or sect ground, riding out a storm omen. With Dao-Drift-Enabled, once another element's affinity exceeds the root's own by Dao-Drift-Margin the root drifts to it on its own, free of cost and cooldown - a cultivator becomes what they practise.";
    private String DaoRootsDesc = DaoRootsDescDefault;

    /**
     * Weather toggle; read raw, with no effect on the multipliers' own values.
     */
    private boolean WeatherQiEnabled = true;
    /**
     * Weather of the root's own element: 1.25 turns 80 Qi drawn into 100.
     */
    private float WeatherMatchedMultiplier = 1.25f;
    /**
     * Weather of the element that overcomes the root: 0.85 turns 100 Qi into 85. The getter only
     * floors this at 0, so a value above 1 would also be passed on as given.
     */
    private float WeatherCounteredMultiplier = 0.85f;
    private boolean TerrainDaoEnabled = true;
    /**
     * Matching terrain under the meditator: 1.2 turns 100 Qi into 120.
     */
    private float TerrainMatchedMultiplier = 1.2f;
    /**
     * Any other elemental terrain: 1.05 turns 100 Qi into 105.
     */
    private float TerrainAmbientMultiplier = 1.05f;
    /** Read with a floor of 0.5 seconds by the meditation system. */
    private float TerrainAffinityIntervalSeconds = 15.0f;
    /**
     * With the 15-second interval this adds 4 affinity a minute and 240 an hour, so terrain alone
     * needs a little over four hours to build a 1000 lead.
     */
    private float TerrainAffinityPerInterval = 1.0f;
    private String WeatherTerrainDescDefault = "Weather-Qi-Enabled lets the sky resonate with a cultivator's root while they meditate: rain is Water, storms Lightning, snow Ice, clear heat Fire, gales Wind, sandstorms Earth, fog Poison. Weather of the root's own element multiplies the Qi drawn by Weather-Matched-Multiplier; weather of the element that overcomes the root multiplies it by Weather-Countered-Multiplier. Terrain-Dao-Enabled does the same for the ground under the meditator, read from the surface it stands on (forest Wood, stone and hills Earth, water Water, sand and lava Fire, ore and gravel Metal, snow and ice Ice, swamp Poison): matching terrain gives Terrain-Matched-Multiplier, any other elemental terrain Terrain-Ambient-Multiplier, and every Terrain-Affinity-Interval-Seconds of meditation on it adds Terrain-Affinity-Per-Interval affinity toward its element, feeding the drift rules above.";
    private String WeatherTerrainDesc = WeatherTerrainDescDefault;

    /**
     * Realm name that opens Yin/Yang; getYinYangUnlockRealm ignores it whenever the endgame flag
     * is set, so edits here have no effect then.
     */
    private String YinYangUnlockRealm = "FOUNDATION_ESTABLISHMENT";
    private boolean YinYangEndgameOnly = false;
    /**
     * Half-width of the balanced zone around the 50 % centre: at 10, balances from 40 to 60 % Yin
     * count as balanced, per the help text.
     */
    private float BalanceWindowPercent = 10.0f;
    /**
     * Extra Qi from every source while inside the window: 10 turns 100 Qi into 110.
     */
    private float BalanceBonusPercent = 10.0f;
    private float LeanThresholdPercent = 65.0f;
    /**
     * Yin-lean damage bonus: 10 turns a 50-damage blow into 55.
     */
    private float YinPowerDamagePercent = 10.0f;
    /**
     * Yin-lean lifedrain: 5 returns 2 health from a 40-damage blow.
     */
    private float YinLifedrainPercent = 5.0f;
    /**
     * Yang-lean damage reduction: 10 means a 50-damage blow lands as 45.
     */
    private float YangDefensePercent = 10.0f;
    /**
     * Yang-lean healing bonus: 15 turns a 20-point heal into 23.
     */
    private float YangHealBonusPercent = 15.0f;
    /**
     * Shift per meditation tick before the race bias is applied: 500 ticks over one kind of vein
     * move the balance by 10.
     */
    private float MeditationAlignmentShiftPerTick = 0.02f;
    private boolean NightKillYinEnabled = true;
    private float KillYinAmount = 0.5f;
    /**
     * With the defaults a kill adds 0.5 toward Yin by day and 1.0 at night; per the help text the
     * multiplier only applies at night and only while Night-Kill-Yin-Enabled is on.
     */
    private float NightKillYinMultiplier = 2.0f;
    private String YinYangDescDefault = "Every cultivator past Yin-Yang-Unlock-Realm carries a Yin/Yang balance from 0 to 100 % Yin, starting at 50. (Yin-Yang-Endgame-Only holds the whole mechanic back until the final realm instead.) Meditating over an evil-aligned vein pushes it toward Yin and over a pure vein toward Yang by Meditation-Alignment-Shift-Per-Tick per tick, skewed by the race's own Yin bias; with Night-Kill-Yin-Enabled every kill adds Kill-Yin-Amount toward Yin, multiplied by Night-Kill-Yin-Multiplier at night. Staying within Balance-Window-Percent of the centre grants Balance-Bonus-Percent % more Qi from every source. Past Lean-Threshold-Percent on either side the lean shows itself: a Yin lean deals Yin-Power-Damage-Percent % more damage and drains Yin-Lifedrain-Percent % of every blow as health, a Yang lean takes Yang-Defense-Percent % less damage and heals Yang-Heal-Bonus-Percent % more.";
    private String YinYangDesc = YinYangDescDefault;

    private boolean PathEnabled = true;
    /** A lean fraction: 0 at the 50 % centre, 1 at a pure 0 % or 100 %. */
    private float PathLeanFractionThreshold = 0.6f;
    /**
     * Devil bonus against the Righteous: 10 turns 50 damage into 55. The reverse bonus below is a
     * separate value, so the two sides can be tuned apart.
     */
    private float PathDevilDamageVsRighteousPercent = 10.0f;
    private float PathRighteousDamageVsDevilPercent = 10.0f;
    /**
     * Qi paid to a Devil for each player it kills; per the karma help text, farmed kills pay
     * nothing.
     */
    private float PathDevilPkQiReward = 80.0f;
    private String PathsDescDefault = "Path-Enabled sorts every cultivator whose Yin/Yang lean fraction (0 at the centre, 1 at the pole) reaches Path-Lean-Fraction-Threshold onto a path: a Yin lean walks the Devil path, a Yang lean the Righteous path, anyone else stays Unaligned. The two paths are sworn enemies: a Devil deals Path-Devil-Damage-Vs-Righteous-Percent % more to the Righteous, and the Righteous deal Path-Righteous-Damage-Vs-Devil-Percent % more to Devils. A Devil also harvests Path-Devil-Pk-Qi-Reward Qi from every player it kills (farmed kills pay nothing).";
    private String PathsDesc = PathsDescDefault;

    private boolean KarmaEnabled = true;
    /**
     * At 10 per kill with the default cap of 100, ten player kills fill karma to its maximum.
     */
    private float KarmaPerPlayerKill = 10.0f;
    private float KarmaMax = 100.0f;
    /**
     * At 2 per hour, a full 100 karma fades to zero in 50 hours if no tribulation settles it
     * first.
     */
    private float KarmaDecayPerHour = 2.0f;
    /**
     * Per the help text, the penalty scales with karma: at 50 of 100 karma, a tribulation strikes
     * 25 % harder.
     */
    private float KarmaTribulationDamagePercentAtMax = 50.0f;
    /**
     * Held as a float, so the scaled count can be fractional: 1.5 extra strikes at half karma.
     */
    private float KarmaTribulationExtraStrikesAtMax = 3.0f;
    /** A realm ordinal; 0 or less switches the realm floor off. */
    private int PkMinVictimRealm = 1;
    /**
     * Repeat-kill window: at 600, killing the same victim again within ten minutes counts as
     * farmed.
     */
    private float PkSameVictimCooldownSeconds = 600.0f;
    private String KarmaDescDefault = "Karma-Enabled makes killing other players weigh on the heavens: every player kill adds Karma-Per-Player-Kill karma, up to Karma-Max, and karma fades by Karma-Decay-Per-Hour for every hour that passes. At full karma the next tribulation strikes Karma-Tribulation-Damage-Percent-At-Max % harder and Karma-Tribulation-Extra-Strikes-At-Max more times (in proportion below that), and surviving a tribulation settles the account to zero. A kill is FARMED - it still costs karma but pays nothing else (no Dao deeds, no devil harvest, no PvP reward) - when the victim is below realm Pk-Min-Victim-Realm (a realm number counted from 0; 0 switches the floor off) or was killed by the same killer within Pk-Same-Victim-Cooldown-Seconds.";
    private String KarmaDesc = KarmaDescDefault;

    /**
     * Backing field for the blank key; the encoder always writes a single space under that key,
     * whatever was decoded into this field.
     */
    private String Space = " ";

    /**
     * Restores the name and every description to its default and raises an outdated version.
     * Returns true if anything changed. Descriptions missing from a saved file decode as null and
     * are refilled here.
     */
    public boolean ifConfigUpdate() {
        // Collects the result of every check, so one call refreshes all the fields instead of
        // stopping at the first change.
        boolean Update = false;

        // The comparison ignores case: a stored name that differs only in letter case counts as
        // unchanged and keeps its own casing.
        if (this.ConfigName == null || !this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            Update = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        // Only an older stored version is raised; a newer one is left as is and does not flag an
        // update.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            Update = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        // Each help text follows the same rule. A null copy, or one that differs beyond letter
        // case, is replaced by the default, while a copy that changes only the case is kept and
        // not counted.
        if (this.DaoDesc == null || !this.DaoDesc.equalsIgnoreCase(this.DaoDescDefault)) {
            Update = true;
            this.DaoDesc = this.DaoDescDefault;
        }
        if (this.DaoRootsDesc == null || !this.DaoRootsDesc.equalsIgnoreCase(this.DaoRootsDescDefault)) {
            Update = true;
            this.DaoRootsDesc = this.DaoRootsDescDefault;
        }
        if (this.WeatherTerrainDesc == null || !this.WeatherTerrainDesc.equalsIgnoreCase(this.WeatherTerrainDescDefault)) {
            Update = true;
            this.WeatherTerrainDesc = this.WeatherTerrainDescDefault;
        }
        if (this.YinYangDesc == null || !this.YinYangDesc.equalsIgnoreCase(this.YinYangDescDefault)) {
            Update = true;
            this.YinYangDesc = this.YinYangDescDefault;
        }
        if (this.PathsDesc == null || !this.PathsDesc.equalsIgnoreCase(this.PathsDescDefault)) {
            Update = true;
            this.PathsDesc = this.PathsDescDefault;
        }
        if (this.KarmaDesc == null || !this.KarmaDesc.equalsIgnoreCase(this.KarmaDescDefault)) {
            Update = true;
            this.KarmaDesc = this.KarmaDescDefault;
        }

        // True means at least one of the fields above now differs from what was decoded.
        return Update;
    }

    public boolean isDaoEnabled() { return this.DaoEnabled; }
    public void setDaoEnabled(boolean value) { this.DaoEnabled = value; }

    public String getDaoUnlockRealm() { return this.DaoUnlockRealm; }

    /**
     * Setters store values raw, and this floor applies on every read, so a stored -10 reads as 0
     * rather than as a reduction.
     */
    public float getDaoDamageBonusPercent() { return Math.max(0f, this.DaoDamageBonusPercent); }
    public void setDaoDamageBonusPercent(float value) { this.DaoDamageBonusPercent = value; }

    /**
     * A negative counter bonus reads as 0, so overcoming a root never weakens a blow through this
     * value.
     */
    public float getDaoCounterBonusPercent() { return Math.max(0f, this.DaoCounterBonusPercent); }
    public void setDaoCounterBonusPercent(float value) { this.DaoCounterBonusPercent = value; }

    /** Capped at 100 so a countered blow is never turned into a heal. */
    public float getDaoCounterPenaltyPercent() { return Math.max(0f, Math.min(100f, this.DaoCounterPenaltyPercent)); }
    public void setDaoCounterPenaltyPercent(float value) { this.DaoCounterPenaltyPercent = value; }

    public float getDaoWoodHealPercentOfDamage() { return Math.max(0f, this.DaoWoodHealPercentOfDamage); }
    public void setDaoWoodHealPercentOfDamage(float value) { this.DaoWoodHealPercentOfDamage = value; }

    public boolean isDaoSwitchEnabled() { return this.DaoSwitchEnabled; }
    public void setDaoSwitchEnabled(boolean value) { this.DaoSwitchEnabled = value; }

    /**
     * Flooring keeps the realm-scaled price non-negative: a stored -150 reads as 0 and costs
     * nothing, never a refund.
     */
    public float getDaoSwitchBaseQiCost() { return Math.max(0f, this.DaoSwitchBaseQiCost); }
    public void setDaoSwitchBaseQiCost(float value) { this.DaoSwitchBaseQiCost = value; }

    public float getDaoSwitchCooldownHours() { return Math.max(0f, this.DaoSwitchCooldownHours); }

    public boolean isMutantRootsEnabled() { return this.MutantRootsEnabled; }
    public void setMutantRootsEnabled(boolean value) { this.MutantRootsEnabled = value; }

    public boolean isDaoDriftEnabled() { return this.DaoDriftEnabled; }
    public void setDaoDriftEnabled(boolean value) { this.DaoDriftEnabled = value; }

    /**
     * After flooring, a margin of 0 lets any lead over the root's own affinity trigger a drift.
     */
    public float getDaoDriftMargin() { return Math.max(0f, this.DaoDriftMargin); }

    /**
     * A negative per-kill affinity reads as 0, so elemental kills can never lower an element's
     * affinity.
     */
    public float getDaoAffinityPerElementalKill() { return Math.max(0f, this.DaoAffinityPerElementalKill); }

    public boolean isWeatherQiEnabled() { return this.WeatherQiEnabled; }
    public void setWeatherQiEnabled(boolean value) { this.WeatherQiEnabled = value; }

    /**
     * Flooring at 0 means a negative multiplier reads as 0 and yields no Qi rather than a negative
     * amount.
     */
    public float getWeatherMatchedMultiplier() { return Math.max(0f, this.WeatherMatchedMultiplier); }

    public float getWeatherCounteredMultiplier() { return Math.max(0f, this.WeatherCounteredMultiplier); }

    public boolean isTerrainDaoEnabled() { return this.TerrainDaoEnabled; }
    public void setTerrainDaoEnabled(boolean value) { this.TerrainDaoEnabled = value; }

    public float getTerrainMatchedMultiplier() { return Math.max(0f, this.TerrainMatchedMultiplier); }
    public void setTerrainMatchedMultiplier(float value) { this.TerrainMatchedMultiplier = value; }

    public float getTerrainAmbientMultiplier() { return Math.max(0f, this.TerrainAmbientMultiplier); }
    public void setTerrainAmbientMultiplier(float value) { this.TerrainAmbientMultiplier = value; }

    public float getTerrainAffinityIntervalSeconds() { return this.TerrainAffinityIntervalSeconds; }
    public void setTerrainAffinityIntervalSeconds(float value) { this.TerrainAffinityIntervalSeconds = value; }

    /**
     * Floored at 0, so meditating on terrain can never take affinity away.
     */
    public float getTerrainAffinityPerInterval() { return Math.max(0f, this.TerrainAffinityPerInterval); }
    public void setTerrainAffinityPerInterval(float value) { this.TerrainAffinityPerInterval = value; }

    /**
     * The realm Yin/Yang opens at. With Yin-Yang-Endgame-Only the final realm is returned instead,
     * so every reader (the codex included) sees the gate that actually applies.
     */
    public String getYinYangUnlockRealm() { return this.YinYangEndgameOnly ? "VOID_REFINEMENT" : this.YinYangUnlockRealm; }

    /**
     * Reports the raw flag; the realm substitution happens only in getYinYangUnlockRealm.
     */
    public boolean isYinYangEndgameOnly() { return this.YinYangEndgameOnly; }
    public void setYinYangEndgameOnly(boolean value) { this.YinYangEndgameOnly = value; }

    /** Clamped to 0..50, the widest window the 0..100 balance has room for. */
    public float getBalanceWindowPercent() { return Math.max(0f, Math.min(50f, this.BalanceWindowPercent)); }

    /**
     * A negative bonus reads as 0, so staying balanced never costs Qi.
     */
    public float getBalanceBonusPercent() { return Math.max(0f, this.BalanceBonusPercent); }
    public void setBalanceBonusPercent(float value) { this.BalanceBonusPercent = value; }

    /**
     * A Yin percent. Read as a lean on either side: with 65, Yin leans at 65 % and above and Yang
     * leans at 35 % and below. Clamped to 50..100.
     */
    public float getLeanThresholdPercent() { return Math.max(50f, Math.min(100f, this.LeanThresholdPercent)); }

    public float getYinPowerDamagePercent() { return Math.max(0f, this.YinPowerDamagePercent); }
    public float getYinLifedrainPercent() { return Math.max(0f, this.YinLifedrainPercent); }
    /** Capped at 100 so a Yang lean never turns damage into healing. */
    public float getYangDefensePercent() { return Math.max(0f, Math.min(100f, this.YangDefensePercent)); }
    public float getYangHealBonusPercent() { return Math.max(0f, this.YangHealBonusPercent); }

    /**
     * Floored at 0, so meditation can never push the balance the wrong way through this value.
     */
    public float getMeditationAlignmentShiftPerTick() { return Math.max(0f, this.MeditationAlignmentShiftPerTick); }

    public boolean isNightKillYinEnabled() { return this.NightKillYinEnabled; }
    public void setNightKillYinEnabled(boolean value) { this.NightKillYinEnabled = value; }

    /**
     * Both Yin kill values are floored, so the day amount and the night multiplier can only add
     * Yin or nothing.
     */
    public float getKillYinAmount() { return Math.max(0f, this.KillYinAmount); }
    public float getNightKillYinMultiplier() { return Math.max(0f, this.NightKillYinMultiplier); }

    public boolean isPathEnabled() { return this.PathEnabled; }
    public void setPathEnabled(boolean value) { this.PathEnabled = value; }

    /** Clamped to 0..1; 0 would put everyone off-centre on a path. */
    public float getPathLeanFractionThreshold() { return Math.max(0f, Math.min(1f, this.PathLeanFractionThreshold)); }

    /**
     * The three path rewards are floored at 0, so a misconfigured value removes the bonus instead
     * of reversing it.
     */
    public float getPathDevilDamageVsRighteousPercent() { return Math.max(0f, this.PathDevilDamageVsRighteousPercent); }
    public float getPathRighteousDamageVsDevilPercent() { return Math.max(0f, this.PathRighteousDamageVsDevilPercent); }
    public float getPathDevilPkQiReward() { return Math.max(0f, this.PathDevilPkQiReward); }

    public boolean isKarmaEnabled() { return this.KarmaEnabled; }
    public void setKarmaEnabled(boolean value) { this.KarmaEnabled = value; }

    /**
     * The karma gain and cap are floored separately; a cap of 0 leaves no room for karma to build
     * up.
     */
    public float getKarmaPerPlayerKill() { return Math.max(0f, this.KarmaPerPlayerKill); }
    public float getKarmaMax() { return Math.max(0f, this.KarmaMax); }
    public float getKarmaDecayPerHour() { return Math.max(0f, this.KarmaDecayPerHour); }
    /**
     * Both tribulation penalties are floored at 0, so full karma never makes a tribulation easier.
     */
    public float getKarmaTribulationDamagePercentAtMax() { return Math.max(0f, this.KarmaTribulationDamagePercentAtMax); }
    public float getKarmaTribulationExtraStrikesAtMax() { return Math.max(0f, this.KarmaTribulationExtraStrikesAtMax); }

    /**
     * Both PK anti-farming settings are returned as stored, with no clamp applied here.
     */
    public int getPkMinVictimRealm() { return this.PkMinVictimRealm; }
    public float getPkSameVictimCooldownSeconds() { return this.PkSameVictimCooldownSeconds; }
}
