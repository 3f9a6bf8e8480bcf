/*
 * Holds one race's tunable stat modifiers and builds the codec that reads and writes them as a
 * keyed config block. Each numeric setting except health and damage sits beside a description
 * string field that starts from a constant, and the codec writes that text next to its value.
 * Three spacer keys all decode into one shared Space field and always encode as a single space.
 * The human, demon and deity factories start from the field defaults and override only some
 * values, so any setting a factory skips, such as move speed and tribulation interval, stays at 0.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.function.Supplier;

/**
 * A race's full config block. Each race is an instance of this one class -
 * {@link #human()}, {@link #demon()}, and {@link #deity()} provide the
 * built-in default values for the three standard races.
 *
 * Every numeric setting is written alongside a description entry so the
 * serialized config explains itself.
 */
public class RaceConfig {

	// Move-Speed-Percent-Bonus: percent change to the race's base movement speed.
	private static final String MOVE_SPEED_DESC =
		"Percent change to this race's base movement speed. -50 = this race moves at half a normal cultivator's pace; 10 = +10%. Added to the skill tree's own Move Speed bonus in one formula, so the two compose instead of overwriting each other. Applied whenever a player's realm stats are re-applied (login, race change, realm change).";

	// Tribulation-Strike-Interval-Percent-Bonus: percent change to the time
	// between tribulation strikes during the breakthrough ritual.
	private static final String TRIBULATION_INTERVAL_DESC =
		"Percent change to the time between tribulation lightning strikes during this race's breakthrough ritual, using the same formula as Breakthrough-Duration-Percent-Reduction (a value of -900 means the interval is 10x longer). Use this to keep the tribulation bolt COUNT roughly constant for a race whose ritual duration differs sharply from normal, or to deliberately change it.";

	// Qi-Gain-Rate-Percent-Bonus: -10 (Demon) to +10 (Human) by default.
	private static final String QI_GAIN_DESC =
		"Percent bonus to ALL Qi gained by this race - both meditation (Spirit Vein) absorption and core absorption. 10 = +10% Qi from every source.";

	// Breakthrough-Duration-Percent-Reduction: percent reduction of the
	// breakthrough ritual's duration.
	private static final String BREAKTHROUGH_REDUCTION_DESC =
		"Percent reduction to how long this race's realm breakthrough ritual takes. 20 = breakthroughs take 20% less time. Clamped in code so it can never reduce the duration by more than 90%, however high this is set.";

	// Qi-Alignment-Yin-Bias-Percent: -30 (Deity) to +50 (Demon) by default.
	// Positive values shift would-be-yang qi toward yin, negative values shift
	// would-be-yin qi toward yang.
	private static final String YIN_BIAS_DESC =
		"Percent skew this race applies to the Yin/Yang alignment shift of meditation qi (Dao system): 50 = half of what would have been Yang becomes Yin instead (demonic natures darken absorbed qi); -30 = 30% of would-be Yin becomes Yang (heavenly natures purify it). 0 = neutral.";

	// Unlock-Realm: any realm name CultivationRealm.fromName accepts (e.g.
	// QiCondensation, GoldenCoreFormation, or a 1-based realm number like "3").
	// Demon and Deity default to Golden Core Formation, Human to Body Refinement.
	private static final String UNLOCK_REALM_DESC =
		"The realm a player's cultivation must reach before this race can be chosen from the race menu (see CultivationRealm.fromName for accepted values, e.g. QiCondensation, GoldenCoreFormation, or a 1-based realm number). Ignored by the admin setrace override unless Race-Admin-Bypasses-Realm-Gate is disabled in RaceSystemConfig.";

	// The " ", "  " and "   " keys are blank spacer entries that separate groups
	// in the written config; they always encode as a single space.
	public static BuilderCodec<RaceConfig> codec(Supplier<RaceConfig> defaultsFactory) {
		// The supplier is handed to BuilderCodec.builder with the class, so one codec layout
		// serves each race with its own defaults, e.g. codec(RaceConfig::deity). Each append pairs
		// a string key with a setter lambda for decoding and a getter lambda for encoding.
		// Renaming a key changes what existing config files must contain. Description keys are not
		// always the setting key with a prefix: the yin bias one is
		// Description-Qi-Alignment-Yin-Bias, without -Percent.
		return BuilderCodec.builder(RaceConfig.class, defaultsFactory)
			.append(new KeyedCodec<String>("Description", Codec.STRING),
				(config, value) -> config.Description = value, config -> config.Description).add()
			.append(new KeyedCodec<String>(" ", Codec.STRING),
				(config, value) -> config.Space = value, config -> " ").add()
			.append(new KeyedCodec<String>("Unlock-Realm", Codec.STRING),
				(config, value) -> config.UnlockRealm = value, config -> config.UnlockRealm).add()
			.append(new KeyedCodec<String>("Description-Unlock-Realm", Codec.STRING),
				(config, value) -> config.UnlockRealmDesc = value, config -> config.UnlockRealmDesc).add()
			.append(new KeyedCodec<String>("  ", Codec.STRING),
				(config, value) -> config.Space = value, config -> " ").add()
			.append(new KeyedCodec<Float>("Health-Bonus-Percent", Codec.FLOAT),
				(config, value) -> config.HealthBonusPercent = value, config -> config.HealthBonusPercent).add()
			.append(new KeyedCodec<Float>("Damage-Bonus-Percent", Codec.FLOAT),
				(config, value) -> config.DamageBonusPercent = value, config -> config.DamageBonusPercent).add()
			.append(new KeyedCodec<Float>("Move-Speed-Percent-Bonus", Codec.FLOAT),
				(config, value) -> config.MoveSpeedPercentBonus = value, config -> config.MoveSpeedPercentBonus).add()
			.append(new KeyedCodec<String>("Description-Move-Speed-Percent-Bonus", Codec.STRING),
				(config, value) -> config.MoveSpeedPercentBonusDesc = value, config -> config.MoveSpeedPercentBonusDesc).add()
			.append(new KeyedCodec<Float>("Tribulation-Strike-Interval-Percent-Bonus", Codec.FLOAT),
				(config, value) -> config.TribulationStrikeIntervalPercentBonus = value, config -> config.TribulationStrikeIntervalPercentBonus).add()
			.append(new KeyedCodec<String>("Description-Tribulation-Strike-Interval-Percent-Bonus", Codec.STRING),
				(config, value) -> config.TribulationStrikeIntervalPercentBonusDesc = value, config -> config.TribulationStrikeIntervalPercentBonusDesc).add()
			.append(new KeyedCodec<String>("   ", Codec.STRING),
				(config, value) -> config.Space = value, config -> " ").add()
			.append(new KeyedCodec<Float>("Qi-Gain-Rate-Percent-Bonus", Codec.FLOAT),
				(config, value) -> config.QiGainRatePercentBonus = value, config -> config.QiGainRatePercentBonus).add()
			.append(new KeyedCodec<String>("Description-Qi-Gain-Rate-Percent-Bonus", Codec.STRING),
				(config, value) -> config.QiGainRatePercentBonusDesc = value, config -> config.QiGainRatePercentBonusDesc).add()
			.append(new KeyedCodec<Float>("Breakthrough-Duration-Percent-Reduction", Codec.FLOAT),
				(config, value) -> config.BreakthroughDurationPercentReduction = value, config -> config.BreakthroughDurationPercentReduction).add()
			.append(new KeyedCodec<String>("Description-Breakthrough-Duration-Percent-Reduction", Codec.STRING),
				(config, value) -> config.BreakthroughDurationPercentReductionDesc = value, config -> config.BreakthroughDurationPercentReductionDesc).add()
			.append(new KeyedCodec<Float>("Qi-Alignment-Yin-Bias-Percent", Codec.FLOAT),
				(config, value) -> config.QiAlignmentYinBiasPercent = value, config -> config.QiAlignmentYinBiasPercent).add()
			.append(new KeyedCodec<String>("Description-Qi-Alignment-Yin-Bias", Codec.STRING),
				(config, value) -> config.QiAlignmentYinBiasDesc = value, config -> config.QiAlignmentYinBiasDesc).add()
			.build();
	}

	/**
	 * Human keeps every combat modifier at 0 and differs from a fresh instance only in its
	 * description and a +10 Qi gain bonus. The BodyRefinement unlock realm matches the field
	 * default anyway.
	 */
	public static RaceConfig human() {
		RaceConfig config = new RaceConfig();
		config.Description = "Adaptable and quick to learn. No combat extremes, but Qi flows a little more readily.";
		config.UnlockRealm = "BodyRefinement";
		config.HealthBonusPercent = 0f;
		config.DamageBonusPercent = 0f;
		config.QiGainRatePercentBonus = 10f;
		config.BreakthroughDurationPercentReduction = 0f;
		config.QiAlignmentYinBiasPercent = 0f;
		return config;
	}

	/**
	 * Demon gives up 10 percent health and 10 percent Qi gain for a 25 percent damage bonus. Its
	 * yin bias of 50 is the largest alignment shift among the three defaults.
	 */
	public static RaceConfig demon() {
		RaceConfig config = new RaceConfig();
		config.Description = "Brutal and battle-hungry. Ferocious in combat, but crude cultivation technique slows their Qi gathering.";
		config.UnlockRealm = "GoldenCoreFormation";
		config.HealthBonusPercent = -10f;
		config.DamageBonusPercent = 25f;
		config.QiGainRatePercentBonus = -10f;
		config.BreakthroughDurationPercentReduction = 0f;
		config.QiAlignmentYinBiasPercent = 50f;
		return config;
	}

	/**
	 * Deity is the only default race with a nonzero breakthrough reduction (20). Its yin bias of
	 * -30 pushes alignment the opposite way from demon, and it pairs a -10 damage bonus with a 20
	 * health bonus.
	 */
	public static RaceConfig deity() {
		RaceConfig config = new RaceConfig();
		config.Description = "Blessed with a heavenly constitution. Sturdy and swift to break through, though less fierce in a fight.";
		config.UnlockRealm = "GoldenCoreFormation";
		config.HealthBonusPercent = 20f;
		config.DamageBonusPercent = -10f;
		config.QiGainRatePercentBonus = 5f;
		config.BreakthroughDurationPercentReduction = 20f;
		config.QiAlignmentYinBiasPercent = -30f;
		return config;
	}

	/**
	 * Every factory replaces this, so an empty description appears only on an instance made with
	 * the plain constructor and left unchanged.
	 */
	private String Description = "";
	/**
	 * Stored as the raw text from config and never parsed in this class; UNLOCK_REALM_DESC lists
	 * the accepted forms.
	 */
	private String UnlockRealm = "BodyRefinement";
	/**
	 * The *Desc fields start from the constants above and change only through decoding, so a
	 * config file can override the explanatory text this instance later encodes.
	 */
	private String UnlockRealmDesc = UNLOCK_REALM_DESC;
	/**
	 * Health and damage are signed percentages with no paired description field: positive raises
	 * the stat and negative lowers it, e.g. demon's -10 health.
	 */
	private float HealthBonusPercent = 0f;
	private float DamageBonusPercent = 0f;
	private float MoveSpeedPercentBonus = 0f;
	private String MoveSpeedPercentBonusDesc = MOVE_SPEED_DESC;
	private float TribulationStrikeIntervalPercentBonus = 0f;
	private String TribulationStrikeIntervalPercentBonusDesc = TRIBULATION_INTERVAL_DESC;
	private float QiGainRatePercentBonus = 0f;
	private String QiGainRatePercentBonusDesc = QI_GAIN_DESC;
	private float BreakthroughDurationPercentReduction = 0f;
	private String BreakthroughDurationPercentReductionDesc = BREAKTHROUGH_REDUCTION_DESC;
	private float QiAlignmentYinBiasPercent = 0f;
	private String QiAlignmentYinBiasDesc = YIN_BIAS_DESC;
	/**
	 * All three spacer keys decode into this field, but encoding ignores it and writes a literal
	 * space, so its contents never reach the output.
	 */
	private String Space = " ";

	/**
	 * Leaves every field at its declared default, which is the base each factory then modifies.
	 */
	public RaceConfig() {

	}

	/**
	 * Description has a setter for runtime edits, while the *Desc text fields are reached only
	 * through the codec lambdas.
	 */
	public String getDescription() { return Description; }
	public void setDescription(String v) { Description = v; }

	public String getUnlockRealm() { return UnlockRealm; }
	public void setUnlockRealm(String v) { UnlockRealm = v; }
	public float getHealthBonusPercent() { return HealthBonusPercent; }
	public void setHealthBonusPercent(float v) { HealthBonusPercent = v; }
	
	public float getDamageBonusPercent() { return DamageBonusPercent; }
	public void setDamageBonusPercent(float v) { DamageBonusPercent = v; }
	public float getMoveSpeedPercentBonus() { return MoveSpeedPercentBonus; }
	public void setMoveSpeedPercentBonus(float v) { MoveSpeedPercentBonus = v; }
	/**
	 * Returns the stored percent as-is. Nothing in this class clamps or converts it, so a value
	 * such as -900 is kept exactly.
	 */
	public float getTribulationStrikeIntervalPercentBonus() { return TribulationStrikeIntervalPercentBonus; }

	public void setTribulationStrikeIntervalPercentBonus(float v) { TribulationStrikeIntervalPercentBonus = v; }
	
	public float getQiGainRatePercentBonus() { return QiGainRatePercentBonus; }
	public void setQiGainRatePercentBonus(float v) { QiGainRatePercentBonus = v; }
	
	/**
	 * This setting is a reduction rather than a bonus: a positive value shortens the ritual, e.g.
	 * deity's 20 means 20% less time by its own description.
	 */
	public float getBreakthroughDurationPercentReduction() { return BreakthroughDurationPercentReduction; }
	public void setBreakthroughDurationPercentReduction(float v) { BreakthroughDurationPercentReduction = v; }
	/**
	 * Positive values skew alignment toward yin, negative toward yang, and 0 is neutral. The
	 * defaults range from -30 (deity) to 50 (demon).
	 */
	public float getQiAlignmentYinBiasPercent() { return QiAlignmentYinBiasPercent; }
	public void setQiAlignmentYinBiasPercent(float v) { QiAlignmentYinBiasPercent = v; }
}
