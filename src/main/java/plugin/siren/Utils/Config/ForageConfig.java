/*
 * Holds the settings for a timed scatter of forage plants and reads and writes them through a
 * BuilderCodec, whose keyed entries each pair a key with a setter lambda and a getter lambda on
 * one field. The codec builds instances with ForageConfig::new, so the field initializers are the
 * defaults, and any value the decoder does not set keeps its initializer. After decoding,
 * ifConfigUpdate restores the name, raises an old version and resets the description text, and it
 * returns true when any of these changed.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class ForageConfig {

    /**
     * Entries are listed in the order shown. The " " entry's getter always encodes a single space,
     * whatever the Space field holds, and decoding that key writes only to Space.
     */
    public static final BuilderCodec<ForageConfig> CODEC = BuilderCodec
            .builder(ForageConfig.class, ForageConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            // Spirit forage - scattered, regrowing forage plants.
            .append(new KeyedCodec<>("Spirit-Forage-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.SpiritForageEnabled = value,
                    config -> config.SpiritForageEnabled).add()
            .append(new KeyedCodec<>("Spirit-Forage-Spawn-Interval-Min-Minutes", Codec.FLOAT),
                    (config, value) -> config.SpiritForageSpawnIntervalMinMinutes = value,
                    config -> config.SpiritForageSpawnIntervalMinMinutes).add()
            .append(new KeyedCodec<>("Spirit-Forage-Spawn-Interval-Max-Minutes", Codec.FLOAT),
                    (config, value) -> config.SpiritForageSpawnIntervalMaxMinutes = value,
                    config -> config.SpiritForageSpawnIntervalMaxMinutes).add()
            .append(new KeyedCodec<>("Spirit-Forage-Spawn-Radius-Min-Chunks", Codec.INTEGER),
                    (config, value) -> config.SpiritForageSpawnRadiusMinChunks = value,
                    config -> config.SpiritForageSpawnRadiusMinChunks).add()
            .append(new KeyedCodec<>("Spirit-Forage-Spawn-Radius-Max-Chunks", Codec.INTEGER),
                    (config, value) -> config.SpiritForageSpawnRadiusMaxChunks = value,
                    config -> config.SpiritForageSpawnRadiusMaxChunks).add()
            .append(new KeyedCodec<>("Spirit-Forage-Max-Concurrent-Per-World", Codec.INTEGER),
                    (config, value) -> config.SpiritForageMaxConcurrentPerWorld = value,
                    config -> config.SpiritForageMaxConcurrentPerWorld).add()

            // Description text, reset to its default on config update.
            .append(new KeyedCodec<>("Description-Spawn", Codec.STRING),
                    (config, value) -> config.SpawnDesc = value,
                    config -> config.SpawnDesc).add()
            .build();


    /**
     * ifConfigUpdate compares the stored name against this text ignoring case, so a change of case
     * alone is kept.
     */
    private String ConfigNameDefault = "Spirit Cooking Forage Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * ifConfigUpdate only raises the version. A stored 0 becomes 1 and reports a change, but a
     * stored 3 stays 3 and reports nothing.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean SpiritForageEnabled = true;
    /**
     * The two interval values bound a band in minutes. Nothing in this class checks that the
     * minimum is at most the maximum.
     */
    private float SpiritForageSpawnIntervalMinMinutes = 6.0f;
    private float SpiritForageSpawnIntervalMaxMinutes = 12.0f;
    /**
     * The two radius values are counted in chunks, with the same minimum and maximum pairing as
     * the interval values and no ordering check.
     */
    private int SpiritForageSpawnRadiusMinChunks = 4;
    private int SpiritForageSpawnRadiusMaxChunks = 14;
    private int SpiritForageMaxConcurrentPerWorld = 40;

    
     /**
      * This text is encoded under Description-Spawn. Because ifConfigUpdate replaces any version
      * that differs from it other than by case, edits to the description in the stored data do not
      * last.
      */
     private String SpawnDescDefault = "Spirit-Forage-Enabled is the master toggle for the wild forage scatter." +
     " Roughly every Spirit-Forage-Spawn-Interval-Min..Max-Minutes (a random point in that band) each world" +
     " with at least one online player and fewer than Spirit-Forage-Max-Concurrent-Per-World forage plants" +
     " already planted by this system gets one more, anchored Spirit-Forage-Spawn-Radius-Min..Max-Chunks" +
     " from a random online player in that world - the same anchor reasoning Rival-Spawn-Anchor-Min..Max-Radius-Chunks" +
     " already uses. The cap counts every plant this system has ever placed in that world since the last restart," +
     " not how many currently stand (they are permanent, regrowing scenery, not timed encounters)," +
     " so it is a density ceiling rather than a live count.";

    private String SpawnDesc = SpawnDescDefault;
    private String Space = " ";



    /**
     * The checks run one after another and do not stop at the first change, so a single call
     * repairs all three fields. The flag i becomes true if any of them was reset, for example when
     * only the name was altered.
     */
    public boolean ifConfigUpdate(){
        boolean i = false;;
        // Updating Config
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)){//if the config file name is messed up change it back
            i= true;
            ConfigName = ConfigNameDefault;
        }
        // A version higher than the default passes this test unchanged.
        if (ConfigVersionDefault > ConfigVersion) {//if the version is less than the default version
            i = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // Text that matches ignoring case is left as stored. Anything else, including text with
        // one word added, is replaced by the default.
        if (!SpawnDesc.equalsIgnoreCase(SpawnDescDefault)){
            i = true;
            SpawnDesc = SpawnDescDefault;
        }
        return i;
    }

    /// getter setter ///


    public boolean isSpiritForageEnabled() {
        return SpiritForageEnabled;
    }

    /**
     * Like the setters below, this stores the given value as it is, with no clamping. Only the
     * spawn settings have getters and setters here, so the name, version and description can be
     * changed only through the codec or ifConfigUpdate.
     */
    public void setSpiritForageEnabled(boolean spiritForageEnabled) {
        this.SpiritForageEnabled = spiritForageEnabled;
    }

    public float getSpiritForageSpawnIntervalMinMinutes() {
        return SpiritForageSpawnIntervalMinMinutes;
    }

    public void setSpiritForageSpawnIntervalMinMinutes(float v) {
        this.SpiritForageSpawnIntervalMinMinutes = v;
    }

    public float getSpiritForageSpawnIntervalMaxMinutes() {
        return SpiritForageSpawnIntervalMaxMinutes;
    }

    public void setSpiritForageSpawnIntervalMaxMinutes(float v) {
        this.SpiritForageSpawnIntervalMaxMinutes = v;
    }

    public int getSpiritForageSpawnRadiusMinChunks() {
        return SpiritForageSpawnRadiusMinChunks;
    }

    public void setSpiritForageSpawnRadiusMinChunks(int v) {
        this.SpiritForageSpawnRadiusMinChunks = v;
    }

    public int getSpiritForageSpawnRadiusMaxChunks() {
        return SpiritForageSpawnRadiusMaxChunks;
    }

    public void setSpiritForageSpawnRadiusMaxChunks(int v) {
        this.SpiritForageSpawnRadiusMaxChunks = v;
    }

    public int getSpiritForageMaxConcurrentPerWorld() {
        return SpiritForageMaxConcurrentPerWorld;
    }

    /**
     * A zero or negative cap is stored unchanged, since this class puts no range on the value.
     */
    public void setSpiritForageMaxConcurrentPerWorld(int v) {
        this.SpiritForageMaxConcurrentPerWorld = v;
    }

}
