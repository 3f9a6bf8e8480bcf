package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/*
 * 	One entry in the catalog of sect buildings a leader may raise with
 *	/sect building claim.
 *
 *		Id (Field): Stable identifier, typed in the command and used as the
 *					translation-key suffix.
 *		MeditationMultiplier (Field): Factor on meditation Qi for anyone
 *					cultivating on the building's chunk (never negative).
 *		RequiredSectLevel (Field): Sect level needed to raise it (never negative).
 *		DaoByDefault (Field): Whether the sect's Dao presses on cultivators inside
 *					a newly raised building of this type; the leader flips it per
 *					building with /sect building dao.
 *		Enabled (Field): Toggle to withdraw a type without deleting its row.
 */
public class SectBuildingType {

	/**
	 * Getters below clamp their values, but the codec reads the raw fields, so an out-of-range
	 * value is written back to the file unchanged.
	 */
	public static final BuilderCodec<SectBuildingType> CODEC = BuilderCodec.builder(SectBuildingType.class, SectBuildingType::new)
									.append(new KeyedCodec<>("Id", Codec.STRING),
											(type, value) ->
											type.Id = value,
											type ->
											type.Id
											).add()
									.append(new KeyedCodec<>("MeditationMultiplier", Codec.FLOAT),
											(type, value) ->
											type.MeditationMultiplier = value,
											type ->
											type.MeditationMultiplier
											).add()
									.append(new KeyedCodec<>("RequiredSectLevel", Codec.INTEGER),
											(type, value) ->
											type.RequiredSectLevel = value,
											type ->
											type.RequiredSectLevel
											).add()
									.append(new KeyedCodec<>("DaoByDefault", Codec.BOOLEAN),
											(type, value) ->
											type.DaoByDefault = value,
											type ->
											type.DaoByDefault
											).add()
									.append(new KeyedCodec<>("Enabled", Codec.BOOLEAN),
											(type, value) ->
											type.Enabled = value,
											type ->
											type.Enabled
											).add()
									.build();

	public SectBuildingType(){
	}

	/**
	 * Enabled is not a parameter, so instances built here stay enabled unless the codec later sets
	 * the field.
	 */
	public SectBuildingType(String id, float meditationMultiplier, int requiredSectLevel, boolean daoByDefault) {
		this.Id = id;
		this.MeditationMultiplier = meditationMultiplier;
		this.RequiredSectLevel = requiredSectLevel;
		this.DaoByDefault = daoByDefault;
	}

	private String Id = "";
	private float MeditationMultiplier = 1.0f;
	private int RequiredSectLevel = 1;
	private boolean DaoByDefault = true;
	private boolean Enabled = true;

	public String getId(){
		return this.Id;
	}

	/**
	 * Negative multipliers read as 0; a value below 1 makes the building a poorer place to sit.
	 */
	public float getMeditationMultiplier(){
		return Math.max(0.0f, this.MeditationMultiplier);
	}

	/**
	 * Negative levels read as 0, meaning any sect may raise it.
	 */
	public int getRequiredSectLevel(){
		return Math.max(0, this.RequiredSectLevel);
	}

	public boolean isDaoByDefault(){
		return this.DaoByDefault;
	}

	public boolean isEnabled(){
		return this.Enabled;
	}

	/*
	 *	Naming (Function): Translation key of this building's name, built from its Id.
	 *	Returns: Translation key.
	 */
	public String getTranslationKey(){
		// Id is appended verbatim. For example, Id "forge" gives
		// "server.cultivation.sect.building.forge".
		return "server.cultivation.sect.building." + this.Id;
	}
}
