/*
 * Holds the Depths tunables as plain fields that start at their defaults, and CODEC moves them to
 * and from storage through paired setter and getter lambdas. After decoding, ifConfigUpdate puts
 * the name, a version below 1 and the four description strings back to their built-in text, and
 * its result says whether the object now differs from what was read. The gameplay tunables reach
 * other code only through the read-only getters at the end. The name and the description strings
 * have no getters and leave the object only through CODEC.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Tunables for the Depths, the floor-by-floor descent opened from inside a secret realm: entry,
 * how each floor scales, what the escrow holds and when a run ends. Read and written through CODEC;
 * only the name, version and the description strings are ever forced back to defaults.
 */
public class DepthsConfig {
    /**
     * Each key string is the name stored on disk, so renaming one stops the codec from reading a
     * value saved under the old name. The " " entry always writes a single space.
     */
    public static final BuilderCodec<DepthsConfig> CODEC = BuilderCodec.<DepthsConfig>builder(
                    DepthsConfig.class, DepthsConfig::new)
            .append(new KeyedCodec<String>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName
            ).add()
            .append(new KeyedCodec<Integer>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion
            ).add()
            .append(new KeyedCodec<String>(" ",Codec.STRING),
                    (config,value)->config.Space = value,
                    config -> " "
            ).add()

            .append(new KeyedCodec<Boolean>("Depths-Enabled",Codec.BOOLEAN),
                    (config, value)-> config.DepthsEnabled = value,
                    config -> config.DepthsEnabled
            ).add()

            .append(new KeyedCodec<Integer>("Depths-Min-Entry-Realm",Codec.INTEGER),
                    (config, value)-> config.DepthsMinEntryRealm = value,
                    config -> config.DepthsMinEntryRealm
            ).add()

            .append(new KeyedCodec<Boolean>("Depths-Requires-Open-Realm",Codec.BOOLEAN),
                    (config, value)-> config.DepthsRequiresOpenRealm = value,
                    config -> config.DepthsRequiresOpenRealm
            ).add()

            .append(new KeyedCodec<Float>("Depths-Cooldown-Seconds",Codec.FLOAT),
                    (config, value)-> config.DepthsCooldownSeconds = value,
                    config -> config.DepthsCooldownSeconds
            ).add()

            .append(new KeyedCodec<String>("Depths-Instance-Name",Codec.STRING),
                    (config, value)-> config.DepthsInstanceName = value,
                    config -> config.DepthsInstanceName
            ).add()

            .append(new KeyedCodec<String>("Description-Depths-Entry",Codec.STRING),
                    (config, value)-> config.EntryDesc = value,
                    config -> config.EntryDesc
            ).add()

            .append(new KeyedCodec<String>("Depths-Beast-Role-Ids",Codec.STRING),
                    (config, value)-> config.DepthsBeastRoleIds = value,
                    config -> config.DepthsBeastRoleIds
            ).add()

            .append(new KeyedCodec<Float>("Depths-Beast-Base-Max-Health",Codec.FLOAT),
                    (config, value)-> config.DepthsBeastBaseMaxHealth = value,
                    config -> config.DepthsBeastBaseMaxHealth
            ).add()

            .append(new KeyedCodec<Float>("Depths-Beast-Spawn-Radius-Blocks",Codec.FLOAT),
                    (config, value)-> config.DepthsBeastSpawnRadiusBlocks = value,
                    config -> config.DepthsBeastSpawnRadiusBlocks
            ).add()

            .append(new KeyedCodec<Integer>("Depths-Beast-Count-Base",Codec.INTEGER),
                    (config, value)-> config.DepthsBeastCountBase = value,
                    config -> config.DepthsBeastCountBase
            ).add()

            .append(new KeyedCodec<Float>("Depths-Beast-Count-Per-Floor",Codec.FLOAT),
                    (config, value)-> config.DepthsBeastCountPerFloor = value,
                    config -> config.DepthsBeastCountPerFloor
            ).add()

            .append(new KeyedCodec<Integer>("Depths-Beast-Count-Max",Codec.INTEGER),
                    (config, value)-> config.DepthsBeastCountMax = value,
                    config -> config.DepthsBeastCountMax
            ).add()

            .append(new KeyedCodec<Float>("Depths-Elite-Scale-Per-Floor",Codec.FLOAT),
                    (config, value)-> config.DepthsEliteScalePerFloor = value,
                    config -> config.DepthsEliteScalePerFloor
            ).add()

            .append(new KeyedCodec<Float>("Depths-Elite-Scale-Max",Codec.FLOAT),
                    (config, value)-> config.DepthsEliteScaleMax = value,
                    config -> config.DepthsEliteScaleMax
            ).add()

            .append(new KeyedCodec<String>("Description-Depths-Floors",Codec.STRING),
                    (config, value)-> config.FloorsDesc = value,
                    config -> config.FloorsDesc
            ).add()

            .append(new KeyedCodec<Float>("Depths-Escrow-Chance-Base",Codec.FLOAT),
                    (config, value)-> config.DepthsEscrowChanceBase = value,
                    config -> config.DepthsEscrowChanceBase
            ).add()

            .append(new KeyedCodec<Float>("Depths-Escrow-Chance-Per-Floor",Codec.FLOAT),
                    (config, value)-> config.DepthsEscrowChancePerFloor = value,
                    config -> config.DepthsEscrowChancePerFloor
            ).add()

            .append(new KeyedCodec<Float>("Depths-Escrow-Chance-Max",Codec.FLOAT),
                    (config, value)-> config.DepthsEscrowChanceMax = value,
                    config -> config.DepthsEscrowChanceMax
            ).add()

            .append(new KeyedCodec<String>("Depths-Escrow-Item-Ids",Codec.STRING),
                    (config, value)-> config.DepthsEscrowItemIds = value,
                    config -> config.DepthsEscrowItemIds
            ).add()

            .append(new KeyedCodec<Float>("Depths-Extract-Qi-Per-Floor",Codec.FLOAT),
                    (config, value)-> config.DepthsExtractQiPerFloor = value,
                    config -> config.DepthsExtractQiPerFloor
            ).add()

            .append(new KeyedCodec<String>("Description-Depths-Escrow",Codec.STRING),
                    (config, value)-> config.EscrowDesc = value,
                    config -> config.EscrowDesc
            ).add()

            .append(new KeyedCodec<Float>("Depths-Floor-Time-Limit-Seconds",Codec.FLOAT),
                    (config, value)-> config.DepthsFloorTimeLimitSeconds = value,
                    config -> config.DepthsFloorTimeLimitSeconds
            ).add()

            .append(new KeyedCodec<Float>("Depths-Choice-Timeout-Seconds",Codec.FLOAT),
                    (config, value)-> config.DepthsChoiceTimeoutSeconds = value,
                    config -> config.DepthsChoiceTimeoutSeconds
            ).add()

            .append(new KeyedCodec<String>("Description-Depths-Ending",Codec.STRING),
                    (config, value)-> config.EndingDesc = value,
                    config -> config.EndingDesc
            ).add()

            .build();

    /**
     * The *Default fields are the reference values ifConfigUpdate restores.
     */
    private String ConfigNameDefault = "Secret Realm Depths Config";
    /**
     * Java runs field initializers in textual order, so this line must stay below
     * ConfigNameDefault; moved above it, this.ConfigNameDefault would still be null here.
     */
    private String ConfigName = this.ConfigNameDefault;
    /**
     * An instance field and not a static constant, and it has no codec key, so it is never read
     * from or written to storage.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = this.ConfigVersionDefault;

    /**
     * Master switch for the feature, stored under Depths-Enabled and returned unchanged by
     * isDepthsEnabled.
     */
    private boolean DepthsEnabled = true;
    /**
     * EntryDesc says 0 stands for Mortal, so the default of 2 sets the entry bar two steps above
     * that scale's start.
     */
    private int DepthsMinEntryRealm = 2;
    private boolean DepthsRequiresOpenRealm = true;
    /**
     * 600 seconds is ten minutes between the end of one run and the start of the next.
     */
    private float DepthsCooldownSeconds = 600.0F;
    private String DepthsInstanceName = "Cultivation_Depths";
    /**
     * Like the other *Default strings, this is the text ifConfigUpdate compares against, so
     * editing it makes every stored copy that differs from the new wording get reset on the next
     * check.
     */
    private String EntryDescDefault = "/cultivation depths descends into the Depths: a private instance (Depths-Instance-Name) for the caller alone. With Depths-Requires-Open-Realm on, the way down only opens inside an open secret realm whose gate the cultivator meets. Depths-Min-Entry-Realm gates it (0 = Mortal), and Depths-Cooldown-Seconds must pass after a run ends before another begins. Run again during a descent, the same command opens the floor summary.";
    /**
     * Must stay below EntryDescDefault for the same initializer-order reason as ConfigName.
     */
    private String EntryDesc = this.EntryDescDefault;

    /**
     * Several role ids packed into one comma-separated string; the getter returns it unsplit, so
     * callers do their own splitting and trimming.
     */
    private String DepthsBeastRoleIds = "Wolf_Black,Hyena,Raptor_Cave,Bear_Grizzly,Tiger_Sabertooth";
    private float DepthsBeastBaseMaxHealth = 120.0F;
    private float DepthsBeastSpawnRadiusBlocks = 8.0F;
    private int DepthsBeastCountBase = 3;
    /**
     * A float, so the per-floor growth can be fractional. With the defaults and the FloorsDesc
     * formula, floor 4 holds 3 + 3 x 1.0 = 6 beasts, and floor 10 reaches the cap of 12.
     */
    private float DepthsBeastCountPerFloor = 1.0F;
    private int DepthsBeastCountMax = 12;
    /**
     * Under the FloorsDesc formula, floor 5 has an elite scale of 1 + 4 x 0.15 = 1.6, so beast
     * health is 120 x 1.6 = 192. The cap of 4.0 is first reached on floor 21, where 1 + 20 x 0.15
     * = 4.0.
     */
    private float DepthsEliteScalePerFloor = 0.15F;
    private float DepthsEliteScaleMax = 4.0F;
    private String FloorsDescDefault = "Each floor fills with Depths-Beast-Count-Base + (floor - 1) x Depths-Beast-Count-Per-Floor beasts (whole beasts, at most Depths-Beast-Count-Max), drawn from Depths-Beast-Role-Ids and placed up to Depths-Beast-Spawn-Radius-Blocks from the floor's centre. Their health is Depths-Beast-Base-Max-Health times the floor's elite scale, 1 + (floor - 1) x Depths-Elite-Scale-Per-Floor, capped at Depths-Elite-Scale-Max. A floor is cleared when its last beast falls.";
    private String FloorsDesc = this.FloorsDescDefault;

    private float DepthsEscrowChanceBase = 0.35F;
    /**
     * On floor 4 the chance is about 0.35 + 3 x 0.05 = 0.50. It reaches the 0.9 cap from floor 12
     * on, where 0.35 + 11 x 0.05 = 0.90; float rounding can make these sums slightly off.
     */
    private float DepthsEscrowChancePerFloor = 0.05F;
    private float DepthsEscrowChanceMax = 0.9F;
    /**
     * Another comma-separated list in a single string, left unsplit for the caller.
     */
    private String DepthsEscrowItemIds = "Cultivation_SpiritStone,Cultivation_ForgingMaterial_Common,Cultivation_QiGatheringPill";
    /**
     * Paid once per cleared floor on extraction, according to EscrowDesc, so a run that extracts
     * after three cleared floors earns 3 x 120 = 360 Qi on top of the escrow.
     */
    private float DepthsExtractQiPerFloor = 120.0F;
    private String EscrowDescDefault = "Every beast slain rolls the floor's escrow chance, Depths-Escrow-Chance-Base + (floor - 1) x Depths-Escrow-Chance-Per-Floor (at most Depths-Escrow-Chance-Max), to set one item from Depths-Escrow-Item-Ids aside. Nothing in escrow is yours yet. After clearing a floor you choose: extract, and carry the whole escrow home plus Depths-Extract-Qi-Per-Floor Qi for each floor cleared - or push deeper, to a harder floor and a richer escrow, and risk it all.";
    private String EscrowDesc = this.EscrowDescDefault;

    /**
     * 300 seconds, or five minutes, per floor. EndingDesc gives 0 as "no limit", so code that
     * reads this value must treat zero as a special case and not as an instant timeout.
     */
    private float DepthsFloorTimeLimitSeconds = 300.0F;
    /**
     * 60 seconds at the extract-or-descend choice, and 0 again means no limit.
     */
    private float DepthsChoiceTimeoutSeconds = 60.0F;
    private String EndingDescDefault = "A run ends in one of four ways. Extracting keeps the escrow. Dying, disconnecting, or failing to clear a floor within Depths-Floor-Time-Limit-Seconds (0 = no limit) loses it: the Depths close and you wake at the surface empty-handed. Lingering at the choice for longer than Depths-Choice-Timeout-Seconds (0 = no limit) extracts for you.";
    private String EndingDesc = this.EndingDescDefault;

    /**
     * Holds whatever was read for the " " key but is never written back.
     */
    private String Space = " ";

    /**
     * CODEC builds each instance through this constructor, so every field begins at its
     * initializer value, and a field whose setter the codec never calls keeps that value.
     */
    public DepthsConfig() {
    }

    /**
     * Returns true when at least one field was reset to its default. Only the name, a version
     * below 1 and the description strings are reset; every tunable keeps what was loaded.
     */
    public boolean ifConfigUpdate(){
        // Set by any of the six checks below and never cleared, so a single reset is enough to
        // make the method return true.
        boolean configUpdated=false;

        // equalsIgnoreCase means a stored name that differs only in letter case is left alone. The
        // call also requires ConfigName to be non-null, and the same holds for each description
        // string checked below.
        if(!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)){
            configUpdated=true;
            this.ConfigName= this.ConfigNameDefault;
        }
        // Only versions below 1 are reset. A stored 0 or -3 becomes 1, while a stored 3 is kept as
        // it is.
        if(1 > this.ConfigVersion){
            configUpdated=true;
            this.ConfigVersion= this.ConfigVersionDefault;
        }
        // Any edit to the stored description, even a single added space, brings back the built-in
        // text. A difference in letter case alone does not.
        if(!this.EntryDesc.equalsIgnoreCase(this.EntryDescDefault)){
            configUpdated = true;
            this.EntryDesc = this.EntryDescDefault;
        }
        if(!this.FloorsDesc.equalsIgnoreCase(this.FloorsDescDefault)){
            configUpdated = true;
            this.FloorsDesc = this.FloorsDescDefault;
        }
        if(!this.EscrowDesc.equalsIgnoreCase(this.EscrowDescDefault)){
            configUpdated = true;
            this.EscrowDesc = this.EscrowDescDefault;
        }
        if(!this.EndingDesc.equalsIgnoreCase(this.EndingDescDefault)){
            configUpdated = true;
            this.EndingDesc = this.EndingDescDefault;
        }

        // Each check runs no matter what the earlier ones found, so one call resets every
        // out-of-line string at once.
        return configUpdated;
    }

    /**
     * Reports only the stored switch; whether the Depths can actually be entered is decided by
     * whoever reads it.
     */
    public boolean isDepthsEnabled() { return this.DepthsEnabled; }

    /**
     * Returns the raw realm index with no bounds check, so a negative stored value comes back
     * negative.
     */
    public int getDepthsMinEntryRealm() { return this.DepthsMinEntryRealm; }

    public boolean isDepthsRequiresOpenRealm() { return this.DepthsRequiresOpenRealm; }

    /**
     * Returns seconds as a float, so a fractional cooldown such as 90.5 survives the round trip
     * through CODEC.
     */
    public float getDepthsCooldownSeconds() { return this.DepthsCooldownSeconds; }

    public String getDepthsInstanceName() { return this.DepthsInstanceName; }

    /**
     * The unsplit comma-separated role list described above.
     */
    public String getDepthsBeastRoleIds() { return this.DepthsBeastRoleIds; }

    public float getDepthsBeastBaseMaxHealth() { return this.DepthsBeastBaseMaxHealth; }

    public float getDepthsBeastSpawnRadiusBlocks() { return this.DepthsBeastSpawnRadiusBlocks; }

    public int getDepthsBeastCountBase() { return this.DepthsBeastCountBase; }

    /**
     * Callers applying the FloorsDesc formula have to turn the float product into whole beasts
     * themselves, for example 3 + 3 x 0.5 = 4.5 on floor 4.
     */
    public float getDepthsBeastCountPerFloor() { return this.DepthsBeastCountPerFloor; }

    /**
     * An int cap, compared against a count that the caller builds from an int base and a float
     * per-floor step.
     */
    public int getDepthsBeastCountMax() { return this.DepthsBeastCountMax; }

    public float getDepthsEliteScalePerFloor() { return this.DepthsEliteScalePerFloor; }

    /**
     * Upper bound on the elite scale, not on health; with the defaults, health is capped at 120 x
     * 4.0 = 480.
     */
    public float getDepthsEliteScaleMax() { return this.DepthsEliteScaleMax; }

    public float getDepthsEscrowChanceBase() { return this.DepthsEscrowChanceBase; }

    public float getDepthsEscrowChancePerFloor() { return this.DepthsEscrowChancePerFloor; }

    /**
     * Upper bound on the escrow chance; values above 1.0 can be stored because nothing in this
     * class clamps them.
     */
    public float getDepthsEscrowChanceMax() { return this.DepthsEscrowChanceMax; }

    /**
     * The unsplit comma-separated escrow item list.
     */
    public String getDepthsEscrowItemIds() { return this.DepthsEscrowItemIds; }

    public float getDepthsExtractQiPerFloor() { return this.DepthsExtractQiPerFloor; }

    /**
     * Zero here means no limit, as with the choice timeout below.
     */
    public float getDepthsFloorTimeLimitSeconds() { return this.DepthsFloorTimeLimitSeconds; }

    /**
     * Once this timeout passes, EndingDesc says the run extracts for the player, so the escrow is
     * kept rather than lost.
     */
    public float getDepthsChoiceTimeoutSeconds() { return this.DepthsChoiceTimeoutSeconds; }
}
