/*
 * Holds every dwelling tunable as a plain mutable object that CODEC fills from a keyed config file
 * and writes back to it. Values are stored exactly as read or set, and the getters bound them on
 * the way out. Most numeric getters keep values at zero or above, the drop chances are held to
 * 0..1, and the drop maximum is kept at or above the minimum. After loading, ifConfigUpdate pulls
 * the name, an older version and the six description texts back to the defaults written here, and
 * reports whether it changed anything.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings for cave abodes and sect springs (dwellings), their upkeep, closed-door seclusion, the
 * Spirit Stone drops that pay for them, and the herb fields sown at an abode. Loaded and saved
 * through CODEC. Description and metadata fields are reset from code by ifConfigUpdate, while the
 * numeric and boolean tunables are left as loaded.
 */
public class DwellingConfig {

    /**
     * Each append binds one file key to a setter lambda used on load and a getter lambda used on
     * save. The save side reads the fields directly, so a value the getters would clamp, such as a
     * negative rate, goes back to the file unchanged. Objects start from the no-argument
     * constructor, so the initializers below are in place before any key is applied. The " " key
     * writes a single space whatever was read under it.
     */
    public static final BuilderCodec<DwellingConfig> CODEC = BuilderCodec
            .builder(DwellingConfig.class, DwellingConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("Dwellings-Enabled", Codec.BOOLEAN), (o, v) -> o.DwellingsEnabled = v, o -> o.DwellingsEnabled).add()
            .append(new KeyedCodec<>("Abode-Regen-Multiplier-Normal", Codec.FLOAT), (o, v) -> o.AbodeRegenMultiplierNormal = v, o -> o.AbodeRegenMultiplierNormal).add()
            .append(new KeyedCodec<>("Abode-Regen-Multiplier-Rich", Codec.FLOAT), (o, v) -> o.AbodeRegenMultiplierRich = v, o -> o.AbodeRegenMultiplierRich).add()
            .append(new KeyedCodec<>("Abode-Regen-Multiplier-Dragon", Codec.FLOAT), (o, v) -> o.AbodeRegenMultiplierDragon = v, o -> o.AbodeRegenMultiplierDragon).add()
            .append(new KeyedCodec<>("Abode-Qi-Per-Hour", Codec.FLOAT), (o, v) -> o.AbodeQiPerHour = v, o -> o.AbodeQiPerHour).add()
            .append(new KeyedCodec<>("Abode-Qi-Pool-Cap", Codec.FLOAT), (o, v) -> o.AbodeQiPoolCap = v, o -> o.AbodeQiPoolCap).add()
            .append(new KeyedCodec<>("Description-Dwellings", Codec.STRING), (o, v) -> o.DwellingsDesc = v, o -> o.DwellingsDesc).add()
            .append(new KeyedCodec<>("Upkeep-Enabled", Codec.BOOLEAN), (o, v) -> o.UpkeepEnabled = v, o -> o.UpkeepEnabled).add()
            .append(new KeyedCodec<>("Upkeep-Hours-Per-Spirit-Stone", Codec.FLOAT), (o, v) -> o.UpkeepHoursPerSpiritStone = v, o -> o.UpkeepHoursPerSpiritStone).add()
            .append(new KeyedCodec<>("Upkeep-Max-Banked-Days", Codec.FLOAT), (o, v) -> o.UpkeepMaxBankedDays = v, o -> o.UpkeepMaxBankedDays).add()
            .append(new KeyedCodec<>("Upkeep-Founding-Grace-Hours", Codec.FLOAT), (o, v) -> o.UpkeepFoundingGraceHours = v, o -> o.UpkeepFoundingGraceHours).add()
            .append(new KeyedCodec<>("Description-Upkeep", Codec.STRING), (o, v) -> o.UpkeepDesc = v, o -> o.UpkeepDesc).add()
            .append(new KeyedCodec<>("Sect-Hall-Spring-Enabled", Codec.BOOLEAN), (o, v) -> o.SectHallSpringEnabled = v, o -> o.SectHallSpringEnabled).add()
            .append(new KeyedCodec<>("Description-Sect-Hall-Spring", Codec.STRING), (o, v) -> o.SpringDesc = v, o -> o.SpringDesc).add()
            .append(new KeyedCodec<>("Seclusion-Enabled", Codec.BOOLEAN), (o, v) -> o.SeclusionEnabled = v, o -> o.SeclusionEnabled).add()
            .append(new KeyedCodec<>("Seclusion-Qi-Per-Hour", Codec.FLOAT), (o, v) -> o.SeclusionQiPerHour = v, o -> o.SeclusionQiPerHour).add()
            .append(new KeyedCodec<>("Seclusion-Max-Hours", Codec.FLOAT), (o, v) -> o.SeclusionMaxHours = v, o -> o.SeclusionMaxHours).add()
            .append(new KeyedCodec<>("Seclusion-Drains-Spring", Codec.BOOLEAN), (o, v) -> o.SeclusionDrainsSpring = v, o -> o.SeclusionDrainsSpring).add()
            .append(new KeyedCodec<>("Description-Seclusion", Codec.STRING), (o, v) -> o.SeclusionDesc = v, o -> o.SeclusionDesc).add()
            .append(new KeyedCodec<>("Spirit-Stone-Kill-Drop-Chance", Codec.FLOAT), (o, v) -> o.SpiritStoneKillDropChance = v, o -> o.SpiritStoneKillDropChance).add()
            .append(new KeyedCodec<>("Spirit-Stone-Tribulation-Drop-Chance", Codec.FLOAT), (o, v) -> o.SpiritStoneTribulationDropChance = v, o -> o.SpiritStoneTribulationDropChance).add()
            .append(new KeyedCodec<>("Spirit-Stone-Drop-Min", Codec.INTEGER), (o, v) -> o.SpiritStoneDropMin = v, o -> o.SpiritStoneDropMin).add()
            .append(new KeyedCodec<>("Spirit-Stone-Drop-Max", Codec.INTEGER), (o, v) -> o.SpiritStoneDropMax = v, o -> o.SpiritStoneDropMax).add()
            .append(new KeyedCodec<>("Description-Spirit-Stones", Codec.STRING), (o, v) -> o.SpiritStonesDesc = v, o -> o.SpiritStonesDesc).add()
            .append(new KeyedCodec<>("Fields-Enabled", Codec.BOOLEAN), (o, v) -> o.FieldsEnabled = v, o -> o.FieldsEnabled).add()
            .append(new KeyedCodec<>("Field-Herbs-Per-Hour", Codec.FLOAT), (o, v) -> o.FieldHerbsPerHour = v, o -> o.FieldHerbsPerHour).add()
            .append(new KeyedCodec<>("Field-Rich-Vein-Multiplier", Codec.FLOAT), (o, v) -> o.FieldRichVeinMultiplier = v, o -> o.FieldRichVeinMultiplier).add()
            .append(new KeyedCodec<>("Field-Dragon-Vein-Multiplier", Codec.FLOAT), (o, v) -> o.FieldDragonVeinMultiplier = v, o -> o.FieldDragonVeinMultiplier).add()
            .append(new KeyedCodec<>("Field-Pool-Cap", Codec.FLOAT), (o, v) -> o.FieldPoolCap = v, o -> o.FieldPoolCap).add()
            .append(new KeyedCodec<>("Herb-Quality-Normal-Base", Codec.FLOAT), (o, v) -> o.HerbQualityNormalBase = v, o -> o.HerbQualityNormalBase).add()
            .append(new KeyedCodec<>("Herb-Quality-Rich-Base", Codec.FLOAT), (o, v) -> o.HerbQualityRichBase = v, o -> o.HerbQualityRichBase).add()
            .append(new KeyedCodec<>("Herb-Quality-Dragon-Base", Codec.FLOAT), (o, v) -> o.HerbQualityDragonBase = v, o -> o.HerbQualityDragonBase).add()
            .append(new KeyedCodec<>("Herb-Quality-Formation-Bonus-Scale", Codec.FLOAT), (o, v) -> o.HerbQualityFormationBonusScale = v, o -> o.HerbQualityFormationBonusScale).add()
            .append(new KeyedCodec<>("Field-Weather-Match-Multiplier", Codec.FLOAT), (o, v) -> o.FieldWeatherMatchMultiplier = v, o -> o.FieldWeatherMatchMultiplier).add()
            .append(new KeyedCodec<>("Field-Weather-Ambient-Multiplier", Codec.FLOAT), (o, v) -> o.FieldWeatherAmbientMultiplier = v, o -> o.FieldWeatherAmbientMultiplier).add()
            .append(new KeyedCodec<>("Field-Resonance-Max-Multiplier", Codec.FLOAT), (o, v) -> o.FieldResonanceMaxMultiplier = v, o -> o.FieldResonanceMaxMultiplier).add()
            .append(new KeyedCodec<>("Field-Weather-Sample-Interval-Seconds", Codec.FLOAT), (o, v) -> o.FieldWeatherSampleIntervalSeconds = v, o -> o.FieldWeatherSampleIntervalSeconds).add()
            .append(new KeyedCodec<>("Field-Weather-Sample-Ttl-Minutes", Codec.FLOAT), (o, v) -> o.FieldWeatherSampleTtlMinutes = v, o -> o.FieldWeatherSampleTtlMinutes).add()
            .append(new KeyedCodec<>("Herb-Affinity-Matched-Multiplier", Codec.FLOAT), (o, v) -> o.HerbAffinityMatchedMultiplier = v, o -> o.HerbAffinityMatchedMultiplier).add()
            .append(new KeyedCodec<>("Herb-Affinity-Mismatched-Multiplier", Codec.FLOAT), (o, v) -> o.HerbAffinityMismatchedMultiplier = v, o -> o.HerbAffinityMismatchedMultiplier).add()
            .append(new KeyedCodec<>("Description-Fields", Codec.STRING), (o, v) -> o.FieldsDesc = v, o -> o.FieldsDesc).add()
            .build();

    // CHANGE this when making change to the class
    private String ConfigNameDefault = "Dwelling Config";
    /**
     * This must stay below ConfigNameDefault, because its initializer reads that field and Java
     * rejects a forward reference to an instance field declared later.
     */
    private String ConfigName = ConfigNameDefault;

    /**
     * This is a final int with a constant initializer, so it is 1 for every instance and no codec
     * key reaches it; only ConfigVersion is read and written.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Master switch for abodes. The upkeep, spring, seclusion and field sections keep their own
     * switches, and nothing in this class ties them to this one.
     */
    private boolean DwellingsEnabled = true;
    /**
     * This is read through a getter that turns a negative value into 0. A value between 0 and 1
     * passes through unchanged, so it would scale meditation gains down rather than up.
     */
    private float AbodeRegenMultiplierNormal = 1.1f;
    private float AbodeRegenMultiplierRich = 1.25f;
    /**
     * A base meditation gain of 100 becomes 110, 125 or 150 inside a sustained abode on a normal,
     * rich or dragon vein.
     */
    private float AbodeRegenMultiplierDragon = 1.5f;
    /**
     * Qi is added to the abode pool per hour before the vein multiplier. On a dragon vein the
     * defaults give 40 * 1.5 = 60 an hour, which fills the 480 pool in 8 hours.
     */
    private float AbodeQiPerHour = 40.0f;
    /**
     * With the defaults a normal-vein abode fills its pool in 480 / (40 * 1.1) = about 11 hours.
     */
    private float AbodeQiPoolCap = 480.0f;
    /**
     * This is help text only and nothing here parses it. ifConfigUpdate restores it from this
     * default, so an edit in the file survives only if it differs from this text in letter case
     * alone; changing the help text means editing the default.
     */
    private String DwellingsDescDefault = "Dwellings-Enabled is the master toggle for cave abodes (/cultivation abode). A cultivator founds ONE personal abode on the chunk they stand in (not on sect land, another dwelling, or ground warded against them); it remembers the spirit vein tier that chunk read at founding. While its upkeep holds, meditating inside your own abode (or one you are trusted in) multiplies meditation Qi by Abode-Regen-Multiplier-Normal/Rich/Dragon for a normal, rich or dragon vein, the abode wards its chunk against outsiders' formations, and it gathers Abode-Qi-Per-Hour Qi (times the same vein multiplier) into a pool capped at Abode-Qi-Pool-Cap that you take with /cultivation abode collect. Collected Qi is unearned Qi in the eyes of Qi Deviation's rush rules, just like a Spirit Core.";
    private String DwellingsDesc = DwellingsDescDefault;

    private boolean UpkeepEnabled = true;
    /**
     * With the defaults a stack of 20 stones pays for 120 hours, five days.
     */
    private float UpkeepHoursPerSpiritStone = 6.0f;
    /**
     * Fourteen days is 336 hours, so at six hours a stone the bank holds at most 56 stones' worth.
     */
    private float UpkeepMaxBankedDays = 14.0f;
    /**
     * At the default rate of six hours a stone, 72 grace hours equal the upkeep bought by 12
     * stones.
     */
    private float UpkeepFoundingGraceHours = 72.0f;
    private String UpkeepDescDefault = "With Upkeep-Enabled, a dwelling only works while its upkeep is paid: /cultivation abode deposit hands over the whole held stack of Spirit Stones, each buying Upkeep-Hours-Per-Spirit-Stone hours, banked at most Upkeep-Max-Banked-Days ahead (stones beyond the cap stay in your hand). A newly founded dwelling starts with Upkeep-Founding-Grace-Hours paid. A lapsed dwelling stops gathering Qi and herbs, stops warding and stops boosting meditation - and LandConfig's Protect-Lapsed-Dwellings decides whether its ground stays protected. With Upkeep-Enabled false, every dwelling counts as sustained for ever.";
    private String UpkeepDesc = UpkeepDescDefault;

    private boolean SectHallSpringEnabled = true;
    private String SpringDescDefault = "With Sect-Hall-Spring-Enabled, a sect leader may found the sect's spring (/cultivation abode spring found) on a chunk sharing an edge with the sect hall: a dwelling owned by the whole sect. Every member draws the abode meditation bonus there, may seclude there, and may pay its upkeep with /cultivation abode spring deposit; outsiders are held to the spring's land rules. Disbanding the sect dries the spring up.";
    private String SpringDesc = SpringDescDefault;

    private boolean SeclusionEnabled = true;
    /**
     * Credited per hour of seclusion before the vein multiplier. At the twelve-hour cap a normal
     * vein pays 12 * 60 * 1.1 = 792 Qi and a dragon vein pays 12 * 60 * 1.5 = 1,080.
     */
    private float SeclusionQiPerHour = 60.0f;
    /**
     * With the defaults a night of eight hours away in a rich-vein abode is worth 8 * 60 * 1.25 =
     * 600 Qi; anything past twelve hours earns nothing more.
     */
    private float SeclusionMaxHours = 12.0f;
    /**
     * Per the seclusion description, hours spent in a spring are taken from its banked upkeep on
     * top of its normal clock. Eight hours away therefore costs that spring sixteen hours of
     * upkeep in all.
     */
    private boolean SeclusionDrainsSpring = true;
    private String SeclusionDescDefault = "With Seclusion-Enabled, logging out while meditating inside a sustained dwelling you may use enters closed-door seclusion. When you return (still standing in that dwelling), you are credited Seclusion-Qi-Per-Hour Qi per hour away, times the dwelling's vein multiplier, for at most Seclusion-Max-Hours and only for the time its upkeep covered. With Seclusion-Drains-Spring, seclusion in a sect spring is paid out of the spring's banked upkeep, hour for hour, on top of its normal clock.";
    private String SeclusionDesc = SeclusionDescDefault;

    /**
     * This is read through a getter clamped to 0..1. At 0.04, about one kill in 25 yields a drop.
     */
    private float SpiritStoneKillDropChance = 0.04f;
    /**
     * At 0.5, about half of survived tribulations yield a drop.
     */
    private float SpiritStoneTribulationDropChance = 0.5f;
    /**
     * The getters bound the minimum and maximum together. A negative minimum reads as 0, and a
     * maximum below the minimum reads as the minimum.
     */
    private int SpiritStoneDropMin = 1;
    private int SpiritStoneDropMax = 3;
    private String SpiritStonesDescDefault = "Spirit Stones are the coin of dwellings. Slaying a creature drops one with Spirit-Stone-Kill-Drop-Chance and surviving a tribulation with Spirit-Stone-Tribulation-Drop-Chance; each drop is between Spirit-Stone-Drop-Min and Spirit-Stone-Drop-Max stones, straight into the inventory.";
    private String SpiritStonesDesc = SpiritStonesDescDefault;

    /**
     * This switch is only read, through isFieldsEnabled. Unlike the other switches it has no
     * setter in this class, so only the loaded file changes it.
     */
    private boolean FieldsEnabled = true;
    /**
     * These are base herbs per hour before the vein and formation factors. With the cap of 24, a
     * field fills in 12 hours on a normal vein, 8 on a rich one (2 * 1.5 = 3 an hour) and 6 on a
     * dragon one (2 * 2 = 4).
     */
    private float FieldHerbsPerHour = 2.0f;
    private float FieldRichVeinMultiplier = 1.5f;
    private float FieldDragonVeinMultiplier = 2.0f;
    private float FieldPoolCap = 24.0f;
    /**
     * This is the base quality per vein tier. Per the fields description the formation bonus is
     * scaled and added, so a bonus of 0.5 adds 0.5 * 0.4 = 0.2 and takes a normal vein from 0.45
     * to 0.65. The getters only keep each base from going below 0.
     */
    private float HerbQualityNormalBase = 0.45f;
    private float HerbQualityRichBase = 0.6f;
    private float HerbQualityDragonBase = 0.75f;
    private float HerbQualityFormationBonusScale = 0.4f;
    private float FieldWeatherMatchMultiplier = 1.5f;
    /**
     * Matched 1.5 and ambient 1.1 give a midpoint of 1.3, which is where a field reads as resonant.
     */
    private float FieldWeatherAmbientMultiplier = 1.1f;
    /**
     * This caps the combined weather and solar-term factor. Two matching readings would give 1.5 *
     * 1.5 = 2.25, which the default cap holds to 2.0.
     */
    private float FieldResonanceMaxMultiplier = 2.0f;
    /**
     * This interval is in seconds, while the time-to-live below is in minutes.
     */
    private float FieldWeatherSampleIntervalSeconds = 20.0f;
    /**
     * A reading stays usable for 30 minutes, the span of 1,800 / 20 = 90 sampling intervals at the
     * default rate.
     */
    private float FieldWeatherSampleTtlMinutes = 30.0f;
    /**
     * In the cauldron, a herb whose variety favours the pill counts 1.25 times toward quality and
     * one that does not counts 0.9 times. That is a ratio of about 1.39 between the two.
     */
    private float HerbAffinityMatchedMultiplier = 1.25f;
    private float HerbAffinityMismatchedMultiplier = 0.9f;
    private String FieldsDescDefault = "Fields-Enabled lets an abode owner sow one herb field at their abode. It grows Field-Herbs-Per-Hour herbs (times Field-Rich-Vein-Multiplier or Field-Dragon-Vein-Multiplier on a rich or dragon vein, times any Qi-Gathering formation over it) into a pool capped at Field-Pool-Cap, but only while the abode's upkeep holds. Harvested herbs carry a quality from Herb-Quality-Normal/Rich/Dragon-Base plus the formation bonus scaled by Herb-Quality-Formation-Bonus-Scale. While the owner stands at their abode, every Field-Weather-Sample-Interval-Seconds the weather and the solar term are read: each one matching the sown variety's element multiplies growth by Field-Weather-Match-Multiplier, any other by Field-Weather-Ambient-Multiplier, capped at Field-Resonance-Max-Multiplier, and a reading goes stale after Field-Weather-Sample-Ttl-Minutes. In the cauldron, a variety herb weighs Herb-Affinity-Matched-Multiplier toward quality when it favours the pill being refined and Herb-Affinity-Mismatched-Multiplier otherwise.";
    private String FieldsDesc = FieldsDescDefault;


    private String Space = " ";

    /**
     * Compares each metadata and description field with its default and overwrites it on any
     * mismatch; no tunable is touched. It returns true if at least one field was rewritten, which
     * is the only sign that the object now differs from what was loaded.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        // Because this uses equalsIgnoreCase, a name that differs only in case, such as "dwelling
        // config", is kept as read and does not count as an update.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // Only an older version is raised; a newer stored version is left alone.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // The six description checks are independent and each sets the same flag, so any mix of
        // them returns true and their order does not change the result.
        if (!DwellingsDesc.equalsIgnoreCase(DwellingsDescDefault)) {
            configUpdated = true;
            DwellingsDesc = DwellingsDescDefault;
        }
        if (!UpkeepDesc.equalsIgnoreCase(UpkeepDescDefault)) {
            configUpdated = true;
            UpkeepDesc = UpkeepDescDefault;
        }
        if (!SpringDesc.equalsIgnoreCase(SpringDescDefault)) {
            configUpdated = true;
            SpringDesc = SpringDescDefault;
        }
        if (!SeclusionDesc.equalsIgnoreCase(SeclusionDescDefault)) {
            configUpdated = true;
            SeclusionDesc = SeclusionDescDefault;
        }
        if (!SpiritStonesDesc.equalsIgnoreCase(SpiritStonesDescDefault)) {
            configUpdated = true;
            SpiritStonesDesc = SpiritStonesDescDefault;
        }
        if (!FieldsDesc.equalsIgnoreCase(FieldsDescDefault)) {
            configUpdated = true;
            FieldsDesc = FieldsDescDefault;
        }
        return configUpdated;
    }

    /**
     * The boolean switches pass through as stored, while each numeric getter below bounds its
     * field. The setters store whatever they are given, so the bounds apply on every read rather
     * than on write.
     */
    public boolean isDwellingsEnabled() { return DwellingsEnabled; }
    public void setDwellingsEnabled(boolean value) { this.DwellingsEnabled = value; }

    /**
     * A negative multiplier such as -0.5 reads as 0, so multiplying a gain by it yields 0 rather
     * than a negative amount.
     */
    public float getAbodeRegenMultiplierNormal() { return Math.max(0f, AbodeRegenMultiplierNormal); }

    public float getAbodeRegenMultiplierRich() { return Math.max(0f, AbodeRegenMultiplierRich); }

    public float getAbodeRegenMultiplierDragon() { return Math.max(0f, AbodeRegenMultiplierDragon); }

    public float getAbodeQiPerHour() { return Math.max(0f, AbodeQiPerHour); }

    public float getAbodeQiPoolCap() { return Math.max(0f, AbodeQiPoolCap); }

    public boolean isUpkeepEnabled() { return UpkeepEnabled; }
    public void setUpkeepEnabled(boolean value) { this.UpkeepEnabled = value; }

    /**
     * A stored 0 or a negative rate reads as 0, and at that rate each deposited stone buys no
     * hours.
     */
    public float getUpkeepHoursPerSpiritStone() { return Math.max(0f, UpkeepHoursPerSpiritStone); }

    public float getUpkeepMaxBankedDays() { return Math.max(0f, UpkeepMaxBankedDays); }

    public float getUpkeepFoundingGraceHours() { return Math.max(0f, UpkeepFoundingGraceHours); }

    public boolean isSectHallSpringEnabled() { return SectHallSpringEnabled; }
    public void setSectHallSpringEnabled(boolean value) { this.SectHallSpringEnabled = value; }

    public boolean isSeclusionEnabled() { return SeclusionEnabled; }
    public void setSeclusionEnabled(boolean value) { this.SeclusionEnabled = value; }

    public float getSeclusionQiPerHour() { return Math.max(0f, SeclusionQiPerHour); }

    /**
     * A negative cap reads as 0, which leaves no seclusion hours to credit.
     */
    public float getSeclusionMaxHours() { return Math.max(0f, SeclusionMaxHours); }

    public boolean isSeclusionDrainsSpring() { return SeclusionDrainsSpring; }
    public void setSeclusionDrainsSpring(boolean value) { this.SeclusionDrainsSpring = value; }

    /**
     * This clamps to the 0..1 range of a probability. A stored 1.7 reads as 1, a certain drop, and
     * -0.2 reads as 0, no drop at all.
     */
    public float getSpiritStoneKillDropChance() { return Math.max(0f, Math.min(1f, SpiritStoneKillDropChance)); }

    public float getSpiritStoneTribulationDropChance() { return Math.max(0f, Math.min(1f, SpiritStoneTribulationDropChance)); }

    public int getSpiritStoneDropMin() { return Math.max(0, SpiritStoneDropMin); }

    /**
     * This builds on getSpiritStoneDropMin so that both bounds agree. A stored min of 5 and max of
     * 3 read as 5 and 5, a fixed drop of five; a stored min of -2 and max of 3 read as 0 and 3.
     */
    public int getSpiritStoneDropMax() { return Math.max(getSpiritStoneDropMin(), SpiritStoneDropMax); }

    public boolean isFieldsEnabled() { return FieldsEnabled; }

    public float getFieldHerbsPerHour() { return Math.max(0f, FieldHerbsPerHour); }

    public float getFieldRichVeinMultiplier() { return Math.max(0f, FieldRichVeinMultiplier); }

    public float getFieldDragonVeinMultiplier() { return Math.max(0f, FieldDragonVeinMultiplier); }

    public float getFieldPoolCap() { return Math.max(0f, FieldPoolCap); }

    public float getHerbQualityNormalBase() { return Math.max(0f, HerbQualityNormalBase); }

    public float getHerbQualityRichBase() { return Math.max(0f, HerbQualityRichBase); }

    public float getHerbQualityDragonBase() { return Math.max(0f, HerbQualityDragonBase); }

    public float getHerbQualityFormationBonusScale() { return Math.max(0f, HerbQualityFormationBonusScale); }

    public float getFieldWeatherMatchMultiplier() { return Math.max(0f, FieldWeatherMatchMultiplier); }

    public float getFieldWeatherAmbientMultiplier() { return Math.max(0f, FieldWeatherAmbientMultiplier); }

    public float getFieldResonanceMaxMultiplier() { return Math.max(0f, FieldResonanceMaxMultiplier); }

    public float getFieldWeatherSampleIntervalSeconds() { return Math.max(0f, FieldWeatherSampleIntervalSeconds); }

    public float getFieldWeatherSampleTtlMinutes() { return Math.max(0f, FieldWeatherSampleTtlMinutes); }

    /**
     * Both affinity weights clamp only at 0, so a mismatched weight above the matched one is
     * returned as stored.
     */
    public float getHerbAffinityMatchedMultiplier() { return Math.max(0f, HerbAffinityMatchedMultiplier); }

    public float getHerbAffinityMismatchedMultiplier() { return Math.max(0f, HerbAffinityMismatchedMultiplier); }
}
