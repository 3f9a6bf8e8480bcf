/*
 * Stores the two tunable settings of the Solar Term calendar, its on/off switch and the length of
 * one term in hours, and converts them to and from named keys through a BuilderCodec. After
 * loading, ifConfigUpdate resets the name, raises the version to its floor and restores the
 * description text, then reports whether any of these changed. The length getter is the only
 * accessor that enforces a range, so every reader of the term length gets at least 0.05 hours.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/*
 *	The live Solar Term (节气) calendar - five terms (Spring Quickening,
 *	Summer Blaze, Earth Repose, Autumn Keening, Winter Stillness) cycling forever
 *	in that fixed element order, derived purely from wall-clock time - not
 *	configurable itself, just toggled on/off and sized by SolarTermLengthHours.
 */
public class SolarTermConfig {

	/**
	 * The space key is decoded into Space but always encoded as a literal space. The length uses
	 * Codec.DOUBLE, so fractional hours such as 0.5 load as written.
	 */
	public static final BuilderCodec<SolarTermConfig> CODEC = BuilderCodec.builder(SolarTermConfig.class, SolarTermConfig::new)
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
									.append(new KeyedCodec<>("SolarTerm-Enabled", Codec.BOOLEAN),
											(config, value) -> 
											config.SolarTermEnabled = value,
											config ->
											config.SolarTermEnabled
									).add()			
									.append(new KeyedCodec<>("SolarTerm-Length-Hours", Codec.DOUBLE),
											(config, value) -> 
											config.SolarTermLengthHours = value,
											config ->
											config.SolarTermLengthHours
									).add()			
									.append(new KeyedCodec<>("Description-SolarTerm", Codec.STRING),
											(config, value) -> 
											config.SolarTermDesc = value,
											config ->
											config.SolarTermDesc
									).add()										
									.build();
									
	private String ConfigNameDefault = "Solar Term Config";	
	private String ConfigName = ConfigNameDefault;
	/**
	 * Version floor: ifConfigUpdate raises a decoded version below 1 to it and keeps a higher one.
	 */
	private final int ConfigVersionDefault = 1;
	private int ConfigVersion = 1;
	private boolean SolarTermEnabled = true;
	/**
	 * Default 4.0 hours per term. The field keeps any decoded or set value, including zero or
	 * negatives, and only the getter clamps it.
	 */
	private double SolarTermLengthHours = 4.0;
	/**
	 * Reference text that ifConfigUpdate compares SolarTermDesc against, ignoring case.
	 */
	private String SolarTermDescDefault = "SolarTerm-Enabled is the master toggle for the "
			+ "live Solar Term (节气) calendar - Spring Quickening (Wood), Summer Blaze (Fire), "
			+ "Earth Repose (Earth), Autumn Keening (Metal) and Winter Stillness (Water), "
			+ "cycling in that fixed order forever. The current term is derived purely from "
			+ "wall-clock time (no save file, no join/leave hooks): each term lasts "
			+ "SolarTerm-Length-Hours real-world hours, so the full 5-term cycle takes 5x "
			+ "that long. Every server reading the clock at the same moment sees the same "
			+ "term - there is nothing per-player or per-world to desync. Spirit Field "
			+ "plots and Wild Spirit Herb scatter/quality both read the current term's "
			+ "element as a match bonus; this config only tunes the calendar itself, not "
			+ "how strongly anything reacts to it.";	
	private String SolarTermDesc = SolarTermDescDefault;
	/**
	 * Receives the space key's decoded value but is never written back by the codec.
	 */
	private String Space = " ";

	public SolarTermConfig() {
	}

	/**
	 * Only the name, version and description are corrected; SolarTermEnabled and
	 * SolarTermLengthHours are never touched here. Comparisons ignore case, so a description
	 * differing only in capitalisation is kept and does not by itself make the method return true.
	 */
	public boolean ifConfigUpdate(){
		boolean ConfigUpdated = false;
		if(!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)){
			ConfigUpdated = true;
			this.ConfigName = this.ConfigNameDefault;
		}
		if(this.ConfigVersionDefault > this.ConfigVersion){
			ConfigUpdated = true;
			this.ConfigVersion = this.ConfigVersionDefault;
		}
		if(!this.SolarTermDesc.equalsIgnoreCase(this.SolarTermDescDefault)){
			ConfigUpdated = true;
			this.SolarTermDesc = this.SolarTermDescDefault;
		}
		return ConfigUpdated;
	}

	public boolean isSolarTermEnabled(){
		return this.SolarTermEnabled;
	}

	public void setSolarTermEnabled(boolean value){
		this.SolarTermEnabled = value;
	}

	/**
	 * Clamps on every read rather than on load, so the stored field keeps its raw value. For
	 * example, 0 or -2 both give 0.05 hours (3 minutes), while the default 4.0 passes through
	 * unchanged.
	 */
	public double getSolarTermLengthHours(){
		return Math.max(0.05, this.SolarTermLengthHours);
	}

	/**
	 * Stores the value as given; the 0.05 floor applies only when it is read back.
	 */
	public void setSolarTermLengthHours(double value){
		this.SolarTermLengthHours = value;
	}
}
