package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import plugin.siren.Utils.Sect.Sect;

/*
 * 	One entry in the catalog of sect missions. Data-driven rather than
 *	hardcoded: the kind of mission is distinguished only by Metric, with
 *	TargetItemId naming what the mission targets.
 *
 *		Id (Field): Stable identifier, doubles as this mission's translation-key
 *					suffix.
 *		Metric (Field): Which kind of progress this mission counts.
 *		TargetItemId (Field): Id of what the mission targets; may be left blank
 *					for metrics that don't need it.
 *		TargetCount (Field): How many it takes to complete the mission (at least 1).
 *		RewardContribution (Field): Flat contribution reward (never negative).
 *		MinRank (Field): Lowest Sect.Rank allowed to see/accept this mission,
 *					parsed by Sect.Rank.fromName.
 *		CooldownHours (Field): Hours before the disciple may take another mission
 *					(never negative).
 *		Enabled (Field): Toggle to disable a specific mission type without deleting its row.
 */
public class SectMissionType {

	/**
	 * Getters below clamp their values, but the codec reads the raw fields. An out-of-range
	 * TargetCount, RewardContribution or CooldownHours is written back to the file unchanged.
	 */
	public static final BuilderCodec<SectMissionType> CODEC = BuilderCodec.builder(SectMissionType.class, SectMissionType::new)
									.append(new KeyedCodec<>("Id", Codec.STRING),
											(type, value) -> 
											type.Id = value,
											type ->
											type.Id
											).add()
									.append(new KeyedCodec<>("Metric", Codec.STRING),
											(type, value) -> 
											type.Metric = value,
											type ->
											type.Metric
											).add()
									.append(new KeyedCodec<>("TargetItemId", Codec.STRING),
											(type, value) -> 
											type.TargetItemId = value,
											type ->
											type.TargetItemId
											).add()
									.append(new KeyedCodec<>("TargetCount", Codec.INTEGER),
											(type, value) -> 
											type.TargetCount = value,
											type ->
											type.TargetCount
											).add()
									.append(new KeyedCodec<>("RewardContribution", Codec.INTEGER),
											(type, value) -> 
											type.RewardContribution = value,
											type ->
											type.RewardContribution
											).add()
									.append(new KeyedCodec<>("MinRank", Codec.STRING),
											(type, value) -> 
											type.MinRank = value,
											type ->
											type.MinRank
											).add()
									.append(new KeyedCodec<>("CooldownHours", Codec.FLOAT),
											(type, value) -> 
											type.CooldownHours = value,
											type ->
											type.CooldownHours
											).add()
									.append(new KeyedCodec<>("Enabled", Codec.BOOLEAN),
											(type, value) -> 
											type.Enabled = value,
											type ->
											type.Enabled
											).add()
									.build();
									
	public SectMissionType(){
	}

	/**
	 * Enabled is not a parameter, so instances built here stay enabled unless the codec later sets
	 * the field.
	 */
	public SectMissionType(String id, String metric, String targetItemId, int targetCount, int rewardContribution, String minRank, float cooldownHours) {
		this.Id = id;
		this.Metric = metric;
		this.TargetItemId = targetItemId;
		this.TargetCount = targetCount;
		this.RewardContribution = rewardContribution;
		this.MinRank = minRank;
		this.CooldownHours = cooldownHours;
	}

	/**
	 * An empty Id leaves the translation key ending in "mission.".
	 */
	private String Id = "";
	private String Metric = "";
	private String TargetItemId = "";
	private int TargetCount = 1;
	private int RewardContribution = 10;
	private String MinRank = "outer";
	private float CooldownHours = 12.0f;
	private boolean Enabled = true;

	public String getId(){
		return this.Id;
	}

	public String getMetric(){
		return this.Metric;
	}

	public String getTargetItemId(){
		return this.TargetItemId;
	}

	/**
	 * Zero or negative counts read as 1, so a mission always needs at least one unit of progress.
	 */
	public int getTargetCount(){
		return Math.max(1, this.TargetCount);
	}

	/**
	 * Negative rewards read as 0, so completing a mission never deducts contribution.
	 */
	public int getRewardContribution(){
		return Math.max(0, this.RewardContribution);
	}

	/**
	 * Parsed again on every call. The result for an unrecognised name is whatever
	 * Sect.Rank.fromName returns.
	 */
	public Sect.Rank getMinRank(){
		return Sect.Rank.fromName(this.MinRank);
	}

	/**
	 * Negative cooldowns read as 0.0, meaning no wait before the next mission.
	 */
	public float getCooldownHours(){
		return Math.max(0.0f, this.CooldownHours);
	}

	public boolean isEnabled(){
		return this.Enabled;
	}

	/*
	 *	Naming (Function): Translation key base for this mission, built from its Id.
	 *	Returns: Translation key base.
	 */
	public String getTranslationKey(){
		// Id is appended verbatim. For example, Id "patrol" gives
		// "server.cultivation.sect.mission.patrol".
		return "server.cultivation.sect.mission." + this.Id;
	}
}
