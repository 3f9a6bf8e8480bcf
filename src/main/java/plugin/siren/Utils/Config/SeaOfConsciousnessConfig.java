/*
 * Holds the settings of the Sea of Consciousness and maps them to and from named keys through one
 * BuilderCodec. On decode, the codec writes each field through its setter lambda; on encode, it
 * reads each field back through the matching getter lambda. After loading, ifConfigUpdate restores
 * the name, the version floor and the three description texts to their built-in defaults, leaving
 * every tunable value as it was decoded. The plain getters and setters then expose those values
 * with no range checks in this class.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/*
 *	The Sea of Consciousness is a permanent, PER-PLAYER pocket world entered
 *	through a command, not a physical gate. This config owns its feature toggle,
 *	the realm a cultivator must have reached to enter their Sea at all, the
 *	Sea's carved geometry and vertical bounds, and the world-lifecycle settings
 *	that decide when an idle Sea is unloaded from memory.
 */
public class SeaOfConsciousnessConfig {

	/**
	 * Each append pairs a file key with a setter used while decoding and a getter used while
	 * encoding. The key made of a single space is decoded into Space but always encoded as a
	 * literal space, whatever was read, so edits to it in the file are not carried back out.
	 */
	public static final BuilderCodec<SeaOfConsciousnessConfig> CODEC = BuilderCodec.builder(SeaOfConsciousnessConfig.class, SeaOfConsciousnessConfig::new)
									.append(new KeyedCodec<>("ConfigName", Codec.STRING),
											(config, value) -> 
											config.ConfigName = value,
											config ->
											config.ConfigName
											).add()
									.append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
											(config, value) -> 
											config.ConfigVersion = value,
											config ->
											config.ConfigVersion
											).add()
									.append(new KeyedCodec<>(" ", Codec.STRING),
											(config, value) -> 
											config.Space = value,
											config -> " "
											).add()
									.append(new KeyedCodec<>("Sea-Of-Consciousness-Enabled", Codec.BOOLEAN),
											(config, value) -> 
											config.Enabled = value,
											config ->
											config.Enabled
									).add()	
									.append(new KeyedCodec<>("Sea-Unlock-Realm", Codec.STRING),
											(config, value) -> 
											config.UnlockRealm = value,
											config ->
											config.UnlockRealm
									).add()					
									.append(new KeyedCodec<>("Description-General", Codec.STRING),
											(config, value) -> 
											config.GeneralDesc = value,
											config ->
											config.GeneralDesc
									).add()	
									.append(new KeyedCodec<>("Sea-Radius-Base-Blocks", Codec.INTEGER),
											(config, value) -> 
											config.RadiusBaseBlocks = value,
											config ->
											config.RadiusBaseBlocks
									).add()					
									.append(new KeyedCodec<>("Sea-Radius-Per-Realm-Blocks", Codec.INTEGER),
											(config, value) -> 
											config.RadiusPerRealmBlocks = value,
											config ->
											config.RadiusPerRealmBlocks
									).add()					
									.append(new KeyedCodec<>("Description-Geometry", Codec.STRING),
											(config, value) -> 
											config.GeometryDesc = value,
											config ->
											config.GeometryDesc
									).add()	
									.append(new KeyedCodec<>("Sea-Floor-Y", Codec.INTEGER),
											(config, value) -> 
											config.FloorY = value,
											config ->
											config.FloorY
									).add()					
									.append(new KeyedCodec<>("Sea-Level-Y", Codec.INTEGER),
											(config, value) -> 
											config.LevelY = value,
											config ->
											config.LevelY
									).add()					
									.append(new KeyedCodec<>("Sea-Boundary-Tick-Seconds", Codec.FLOAT),
											(config, value) -> 
											config.BoundaryTickSeconds = value,
											config ->
											config.BoundaryTickSeconds
									).add()	
									.append(new KeyedCodec<>("Sea-Idle-Unload-Minutes", Codec.INTEGER),
											(config, value) -> 
											config.IdleUnloadMinutes = value,
											config ->
											config.IdleUnloadMinutes
									).add()		
									.append(new KeyedCodec<>("Sea-Idle-Check-Seconds", Codec.INTEGER),
											(config, value) -> 
											config.IdleCheckSeconds = value,
											config ->
											config.IdleCheckSeconds
									).add()		
									.append(new KeyedCodec<>("Sea-Max-Loaded-Worlds", Codec.INTEGER),
											(config, value) -> 
											config.MaxLoadedWorlds = value,
											config ->
											config.MaxLoadedWorlds
									).add()		
									.append(new KeyedCodec<>("Sea-Entry-Timeout-Seconds", Codec.INTEGER),
											(config, value) -> 
											config.EntryTimeoutSeconds = value,
											config ->
											config.EntryTimeoutSeconds
									).add()	
									.append(new KeyedCodec<>("Description-Lifecycle", Codec.STRING),
											(config, value) -> 
											config.LifecycleDesc = value,
											config ->
											config.LifecycleDesc
									).add()	
									.build();
									
	/**
	 * Reference value that ifConfigUpdate compares ConfigName against; a decoded name that differs
	 * in more than letter case is replaced with it.
	 */
	private String ConfigNameDefault = "Sea of Consciousness Config";	
	private String ConfigName = ConfigNameDefault;
	/**
	 * Acts only as a floor: ifConfigUpdate raises a lower stored version to it and leaves a higher
	 * one, for example 3, as it is.
	 */
	private final int ConfigVersionDefault = 1;
	private int ConfigVersion = 1;
	/**
	 * Receives whatever the space key decoded to; the codec never reads this field back when
	 * encoding.
	 */
	private String Space = " ";
	
	//------------------------------------------Enable------------------------------------//	
	private boolean Enabled = true;

	//------------------------------------------Entry Gate------------------------------------//	
	//Accepts a realm by name or 1-based index - see CultivationRealm.fromName.
	private String UnlockRealm = "Qi Condensation";

	/**
	 * Reference text for GeneralDesc; any decoded text that differs beyond letter case is
	 * overwritten with this one by ifConfigUpdate.
	 */
	private String GeneralDescDefault = "Sea-Of-Consciousness-Enabled is the master switch for "
			+ "the whole feature - a permanent, PER-PLAYER world entered through a command, not a "
			+ "physical gate. Sea-Unlock-Realm (by name or 1-based index, see CultivationRealm.fromName) "
			+ "is the realm a cultivator must have reached to enter their own Sea.";	
	private String GeneralDesc = GeneralDescDefault;

	//------------------------------------------Geometry------------------------------------//	
	private int RadiusBaseBlocks = 256;
	/**
	 * Both radii default to 256 blocks and are stored exactly as given, so a zero or negative
	 * value reaches callers unchanged.
	 */
	private int RadiusPerRealmBlocks = 256;
	/**
	 * Reference text for GeometryDesc, restored by ifConfigUpdate in the same way as the general
	 * description.
	 */
	private String GeometryDescDefault = "Sea-Radius-Base-Blocks is the carved radius at Qi "
			+ "Condensation; Sea-Radius-Per-Realm-Blocks is added for every realm past that. "
			+ "Sea-Floor-Y/Sea-Level-Y are the vertical bounds SeaWorldGenProvider fills with floor "
			+ "block / fluid respectively - kept here for admin visibility, but changing them does "
			+ "NOT retroactively resize an already-generated Sea's terrain.";	
	private String GeometryDesc = GeometryDescDefault;
	/**
	 * With the defaults, LevelY sits 32 blocks above FloorY (96 - 64); the two are stored
	 * independently of each other.
	 */
	private int FloorY = 64;
	private int LevelY = 96;
	/**
	 * The only float in the geometry group, so fractional seconds are kept; the default 0.5 works
	 * out to two ticks per second.
	 */
	private float BoundaryTickSeconds = 0.5f;

	//------------------------------------------Lifecycle------------------------------------//	
	private String LifecycleDescDefault = "Sea-Idle-Check-Seconds is how often the unload sweep "
			+ "runs; a Sea world empty for Sea-Idle-Unload-Minutes is unloaded from memory (never "
			+ "deleted from disk - it reloads fully intact next visit). Sea-Max-Loaded-Worlds caps "
			+ "how many Sea worlds may be loaded at once; a new Sea past the cap is refused until "
			+ "the idle-unload sweep frees room. Setting Sea-Max-Loaded-Worlds to 0 (or a negative "
			+ "number) blocks any NEW Sea from being created at all, though a Sea already loaded "
			+ "keeps working normally. Sea-Entry-Timeout-Seconds bounds how long a player who is "
			+ "not already inside their Sea will wait for it to finish loading before being told "
			+ "entry failed, instead of being pulled out of their current world indefinitely.";	
	private String LifecycleDesc = LifecycleDescDefault;
	/**
	 * Units differ within this group: IdleUnloadMinutes is in minutes while IdleCheckSeconds and
	 * EntryTimeoutSeconds are in seconds. The default 5 minutes is therefore 300 seconds, five
	 * times the default 60-second check interval.
	 */
	private int IdleUnloadMinutes = 5;
	private int IdleCheckSeconds = 60;
	/**
	 * Stored without clamping, so 0 or a negative number is returned by getMaxLoadedWorlds exactly
	 * as written.
	 */
	private int MaxLoadedWorlds = 12;
	private int EntryTimeoutSeconds = 35;

	/**
	 * Serves as the codec's factory; every default comes from the field initialisers above.
	 */
	public SeaOfConsciousnessConfig() {
	}

	/**
	 * Rewrites only the bookkeeping fields (name, version and the three description texts) and
	 * never the tunable values, returning true if at least one of them changed. String checks
	 * ignore case, so a name that differs only by capitalisation is kept as decoded and is not
	 * counted as a change. The version only moves upward: 0 becomes 1 and the method returns true,
	 * while 1 or higher is left alone.
	 */
	public boolean ifConfigUpdate(){
		boolean ConfigUpdated = false;
		if(!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)){
			ConfigUpdated = true;
			this.ConfigName = this.ConfigNameDefault;
		}
		// Strict greater-than, so an equal version is not a change.
		if(this.ConfigVersionDefault > this.ConfigVersion){
			ConfigUpdated = true;
			this.ConfigVersion = this.ConfigVersionDefault;
		}
		if(!this.GeneralDesc.equalsIgnoreCase(this.GeneralDescDefault)){
			ConfigUpdated = true;
			this.GeneralDesc = this.GeneralDescDefault;
		}
		if(!this.GeometryDesc.equalsIgnoreCase(this.GeometryDescDefault)){
			ConfigUpdated = true;
			this.GeometryDesc = this.GeometryDescDefault;
		}
		if(!this.LifecycleDesc.equalsIgnoreCase(this.LifecycleDescDefault)){
			ConfigUpdated = true;
			this.LifecycleDesc = this.LifecycleDescDefault;
		}
		return ConfigUpdated;
	}

	/**
	 * These accessors read and write the raw fields with no validation, unlike the clamped length
	 * getter in SolarTermConfig.
	 */
	public boolean isEnabled(){
		return this.Enabled;
	}
	public void setEnabled(boolean value){
		this.Enabled = value;
	}

	/**
	 * Returns the unparsed text; no realm lookup happens here.
	 */
	public String getSeaUnlockRealm(){
		return this.UnlockRealm;
	}
	public void setSeaUnlockRealm(String value){
		this.UnlockRealm = value;
	}

	public int getRadiusBaseBlocks(){
		return this.RadiusBaseBlocks;
	}
	public void setRadiusBaseBlocks(int value){
		this.RadiusBaseBlocks = value;
	}

	public int getRadiusPerRealmBlocks(){
		return this.RadiusPerRealmBlocks;
	}
	public void setRadiusPerRealmBlocks(int value){
		this.RadiusPerRealmBlocks = value;
	}

	public int getFloorY(){
		return this.FloorY;
	}
	public void setFloorY(int value){
		this.FloorY = value;
	}

	public int getLevelY(){
		return this.LevelY;
	}
	public void setLevelY(int value){
		this.LevelY = value;
	}

	/**
	 * Returned as stored, fraction included.
	 */
	public float getBoundaryTickSeconds(){
		return this.BoundaryTickSeconds;
	}
	public void setBoundaryTickSeconds(float value){
		this.BoundaryTickSeconds = value;
	}

	public int getIdleUnloadMinutes(){
		return this.IdleUnloadMinutes;
	}
	public void setIdleUnloadMinutes(int value){
		this.IdleUnloadMinutes = value;
	}

	public int getIdleCheckSeconds(){
		return this.IdleCheckSeconds;
	}
	public void setIdleCheckSeconds(int value){
		this.IdleCheckSeconds = value;
	}

	/**
	 * May return 0 or a negative number if the file or a setter supplied one.
	 */
	public int getMaxLoadedWorlds(){
		return this.MaxLoadedWorlds;
	}
	public void setMaxLoadedWorlds(int value){
		this.MaxLoadedWorlds = value;
	}

	public int getEntryTimeoutSeconds(){
		return this.EntryTimeoutSeconds;
	}
	/**
	 * Accepts any int, including zero or negative values.
	 */
	public void setEntryTimeoutSeconds(int value){
		this.EntryTimeoutSeconds = value;
	}
}
