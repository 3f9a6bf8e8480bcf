/*
 * Holds the server-wide Grand Tournament settings and reads and writes them through a BuilderCodec
 * that maps each hyphenated key to a field. On decode the codec writes values straight into the
 * fields, so any value can arrive there; the getters clamp on read, and callers should read
 * through them rather than the fields. The setters store raw values and leave the clamping to the
 * getters. ifConfigUpdate resets the name, version and description to their defaults and returns
 * whether anything changed, so the caller can decide whether to save again.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * The single grand server-wide tournament (not per-sect), open to any player who opts
 * into the signup window.
 *
 * {@link #getGrandTournamentIntervalHours()} is optional auto-restart scheduling; 0 means
 * manual start only.
 */
public class GrandTournamentConfig {
	

	/**
	 * Each append pairs a setter lambda used when decoding with a getter lambda used when
	 * encoding; the " " key always encodes a literal single space rather than the Space field.
	 */
	public static final BuilderCodec<GrandTournamentConfig> CODEC = BuilderCodec.builder(GrandTournamentConfig.class, GrandTournamentConfig::new)
			.append(new KeyedCodec<>("ConfigName", Codec.STRING),(config, configname) -> config.ConfigName = configname, config -> config.ConfigName).add()
			.append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),(config, configversion) -> config.ConfigVersion = configversion, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),(config, spaces) -> config.Space = spaces, config -> " ").add()
            .append(new KeyedCodec<>("Grand-Tournament-Enabled", Codec.BOOLEAN),(config, enabled) -> config.GrandTournamentEnabled = enabled, config -> config.GrandTournamentEnabled).add()
            .append(new KeyedCodec<>("Grand-Tournament-Registration-Window-Minutes", Codec.INTEGER),(config, mins) -> config.GrandTournamentRegistrationWindowMinutes = mins, config -> config.GrandTournamentRegistrationWindowMinutes).add()
            .append(new KeyedCodec<>("Grand-Tournament-Min-Entrants", Codec.INTEGER),(config, min) -> config.GrandTournamentMinEntrants = min, config -> config.GrandTournamentMinEntrants).add()
            .append(new KeyedCodec<>("Grand-Tournament-Max-Entrants", Codec.INTEGER),(config, max) -> config.GrandTournamentMaxEntrants = max, config -> config.GrandTournamentMaxEntrants).add()
            .append(new KeyedCodec<>("Grand-Tournament-Match-Deadline-Minutes", Codec.INTEGER),(config, mins) -> config.GrandTournamentMatchDeadlineMinutes = mins, config -> config.GrandTournamentMatchDeadlineMinutes).add()
            .append(new KeyedCodec<>("Grand-Tournament-Entry-Fee", Codec.INTEGER),(config, fee) -> config.GrandTournamentEntryFee = fee, config -> config.GrandTournamentEntryFee).add()
            .append(new KeyedCodec<>("Grand-Tournament-Interval-Hours", Codec.FLOAT),(config, hours) -> config.GrandTournamentIntervalHours = hours, config -> config.GrandTournamentIntervalHours).add()
            .append(new KeyedCodec<>("Grand-Tournament-Kill-Sanctioned", Codec.BOOLEAN),(config, sanctioned) -> config.GrandTournamentKillSanctioned = sanctioned, config -> config.GrandTournamentKillSanctioned).add()
            .append(new KeyedCodec<>("Description-GrandTournament", Codec.STRING),(config, desc) -> config.GrandTournamentDesc = desc, config -> config.GrandTournamentDesc).add()
            .build();
	
    /**
     * ifConfigUpdate compares the stored name against this default and restores it when they
     * differ.
     */
    private String ConfigNameDefault = "Grand Tournament Config";
    private String	ConfigName = ConfigNameDefault;
    /**
     * ifConfigUpdate raises any stored version below this default up to it.
     */
    private final int ConfigVersionDefault = 1;
    private int	ConfigVersion = ConfigVersionDefault;
    
	private boolean  GrandTournamentEnabled = true;
	private int GrandTournamentRegistrationWindowMinutes = 10;
	private int GrandTournamentMinEntrants = 4;
	private int GrandTournamentMaxEntrants = 32;
	private int GrandTournamentMatchDeadlineMinutes = 5;
	private int GrandTournamentEntryFee = 0;
	/**
	 * A value of 0 means registration only starts manually.
	 */
	private float GrandTournamentIntervalHours = 0f;
	private boolean  GrandTournamentKillSanctioned = true;

	/**
	 * ifConfigUpdate overwrites any stored description that differs from this text, so edits to
	 * Description-GrandTournament do not survive that call.
	 */
	private String	GrandTournamentDescDefault = "Grand-Tournament-Enabled is the master toggle for the Grand Tournament, a single-elimination bracket run SERVER-WIDE (not per-sect) among whoever opts in during a signup window - unlike the sect tournament, there is a real registration step. Grand-Tournament-Registration-Window-Minutes is how long that signup window stays open once started; Grand-Tournament-Min-Entrants/Grand-Tournament-Max-Entrants bound how many may enter. If the entrant count is not already a power of two, round 1 only seeds enough byes (by signup order) to make round 2 a clean bracket - every later round pairs everyone with no byes. Matches are same-world-only and players are never teleported to make a pairing possible; a paired match that has not both-started within Grand-Tournament-Match-Deadline-Minutes forfeits to whichever entrant is still eligible (online and not otherwise dueling), or eliminates both if that is ambiguous. Grand-Tournament-Entry-Fee is a one-time signup cost (0 = free). Grand-Tournament-Interval-Hours, if nonzero, is how often registration should reopen automatically; 0 means manual-start only. Grand-Tournament-Kill-Sanctioned flags whether a Grand Tournament kill is treated as sanctioned combat for karma/Dao purposes elsewhere in the mod.";
	private String GrandTournamentDesc = this.GrandTournamentDescDefault;
	private String Space = " ";
	
	public GrandTournamentConfig() {
	}
	
	/** Updates anything if needed **/
	public boolean ifConfigUpdate() {
		boolean configUpdated = false;
		// The comparison ignores case, so a stored "grand tournament config" counts as matching
		// and is kept unchanged.
		if(!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
			configUpdated = true;
			this.ConfigName = this.ConfigNameDefault;
		}
		// Only raises the version: a stored version of 3 is left as 3, while 0 becomes 1.
		if(this.ConfigVersionDefault > this.ConfigVersion) {
			configUpdated = true;
			this.ConfigVersion = this.ConfigVersionDefault;
		}
		if(!this.GrandTournamentDesc.equalsIgnoreCase(this.GrandTournamentDescDefault)) {
			configUpdated = true;
			this.GrandTournamentDesc = this.GrandTournamentDescDefault;
		}
		
		
		// True if at least one of the three resets happened.
		return configUpdated;
	}

	public boolean isGrandTournamentEnabled() {
		return this.GrandTournamentEnabled;
	}

	public void setGrandTournamentEnabled(boolean enabled) {
		this.GrandTournamentEnabled = enabled;
	}

	public int getGrandTournamentRegistrationWindowMinutes() {
		// Floors at 1 minute, so a stored 0 or -5 reads as 1.
		return Math.max(1, this.GrandTournamentRegistrationWindowMinutes);
	}

	/**
	 * Stores the raw value; the getter applies the floor of 1 when it is read.
	 */
	public void setGrandTournamentRegistrationWindowMinutes(int minutes) {
		this.GrandTournamentRegistrationWindowMinutes = minutes;
	}

	public int getGrandTournamentMinEntrants() {
		// Floors at 2, the fewest entrants a match can pair.
		return Math.max(2, this.GrandTournamentMinEntrants);
	}

	public void setGrandTournamentMinEntrants(int min) {
		this.GrandTournamentMinEntrants = min;
	}

	public int getGrandTournamentMaxEntrants() {
		// Compares against the clamped minimum, not the raw field, so the result is never below
		// the minimum. With min 4 and max 2 this returns 4; with min 0 and max 32 the minimum
		// reads as 2 and 32 is returned.
		return Math.max(this.getGrandTournamentMinEntrants(), this.GrandTournamentMaxEntrants);
	}

	public void setGrandTournamentMaxEntrants(int max) {
		this.GrandTournamentMaxEntrants = max;
	}

	public int getGrandTournamentMatchDeadlineMinutes() {
		// Floors at 1 minute, so a paired match always gets at least a minute before the deadline.
		return Math.max(1, this.GrandTournamentMatchDeadlineMinutes);
	}

	public void setGrandTournamentMatchDeadlineMinutes(int minutes) {
		this.GrandTournamentMatchDeadlineMinutes = minutes;
	}

	public int getGrandTournamentEntryFee() {
		// A negative fee reads as 0, which means free entry.
		return Math.max(0, this.GrandTournamentEntryFee);
	}

	public void setGrandTournamentEntryFee(int fee) {
		this.GrandTournamentEntryFee = fee;
	}

	public float getGrandTournamentIntervalHours() {
		// A negative interval reads as 0, which means manual start only.
		return Math.max(0f, this.GrandTournamentIntervalHours);
	}

	public void setGrandTournamentIntervalHours(float hours) {
		this.GrandTournamentIntervalHours = hours;
	}

	public boolean isGrandTournamentKillSanctioned() {
		return this.GrandTournamentKillSanctioned;
	}

	public void setGrandTournamentKillSanctioned(boolean sanctioned) {
		this.GrandTournamentKillSanctioned = sanctioned;
	}
}
