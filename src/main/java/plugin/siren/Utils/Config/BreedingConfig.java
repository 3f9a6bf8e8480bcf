/*
 * Holds the breeding settings: a new instance starts from the field initializers, each key CODEC
 * decodes overwrites its field, and ifConfigUpdate then puts the name and both descriptions back
 * to their defaults and raises an old version. The tunable numbers and the toggle are never reset
 * by that pass, so a saved file keeps its values. Every getter returns the stored value unchanged,
 * with no clamping, so ranges such as Min not above Max or chances within 0 to 1 are not enforced
 * in this class. The setters write straight into the same fields the codec reads from.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings for spirit-beast breeding (pens, the breeding ritual and the eggs it lays), persisted
 * through CODEC. The field initializers are the shipped defaults. The *Default fields and
 * ConfigVersionDefault have no codec entry, so a saved file can never change them.
 */
public class BreedingConfig {

    /**
     * Each persisted field needs its own append entry. The spacer key's getter always returns a
     * fixed " ", so whatever a file holds under it is written back as a single space.
     */
    public static final BuilderCodec<BreedingConfig> CODEC = BuilderCodec.builder(BreedingConfig.class, BreedingConfig::new)
        .append(new KeyedCodec<>("ConfigName", Codec.STRING), (v, s) -> v.ConfigName = s, v -> v.ConfigName).add()
        .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (v, n) -> v.ConfigVersion = n, v -> v.ConfigVersion).add()

        .append(new KeyedCodec<>(" ", Codec.STRING), (v, s) -> v.Space = s, v -> " ").add()

        .append(new KeyedCodec<>("Breeding-Enabled", Codec.BOOLEAN), (v, b) -> v.BreedingEnabled = b, v -> v.BreedingEnabled).add()
        .append(new KeyedCodec<>("Breeding-Pen-Radius-Blocks", Codec.FLOAT), (v, f) -> v.BreedingPenRadiusBlocks = f, v -> v.BreedingPenRadiusBlocks).add()
        .append(new KeyedCodec<>("Breeding-Offer-Expiry-Seconds", Codec.FLOAT), (v, f) -> v.BreedingOfferExpirySeconds = f, v -> v.BreedingOfferExpirySeconds).add()
        .append(new KeyedCodec<>("Breeding-Ritual-Duration-Seconds", Codec.FLOAT), (v, f) -> v.BreedingRitualDurationSeconds = f, v -> v.BreedingRitualDurationSeconds).add()
        .append(new KeyedCodec<>("Breeding-Ritual-Tick-Interval-Seconds", Codec.FLOAT), (v, f) -> v.BreedingRitualTickIntervalSeconds = f, v -> v.BreedingRitualTickIntervalSeconds).add()
        .append(new KeyedCodec<>("Breeding-Qi-Drain-Per-Second", Codec.FLOAT), (v, f) -> v.BreedingQiDrainPerSecond = f, v -> v.BreedingQiDrainPerSecond).add()
        .append(new KeyedCodec<>("Breeding-Minimum-Qi-To-Start", Codec.FLOAT), (v, f) -> v.BreedingMinimumQiToStart = f, v -> v.BreedingMinimumQiToStart).add()
        .append(new KeyedCodec<>("Description-Breeding", Codec.STRING), (v, s) -> v.BreedingDesc = s, v -> v.BreedingDesc).add()

        .append(new KeyedCodec<>("Incubation-Hours-Min", Codec.FLOAT), (v, f) -> v.IncubationHoursMin = f, v -> v.IncubationHoursMin).add()
        .append(new KeyedCodec<>("Incubation-Hours-Max", Codec.FLOAT), (v, f) -> v.IncubationHoursMax = f, v -> v.IncubationHoursMax).add()
        .append(new KeyedCodec<>("Trait-Inheritance-Parent-A-Chance", Codec.FLOAT), (v, f) -> v.TraitInheritanceParentAChance = f, v -> v.TraitInheritanceParentAChance).add()
        .append(new KeyedCodec<>("Trait-Inheritance-Species-Match-Chance", Codec.FLOAT), (v, f) -> v.TraitInheritanceSpeciesMatchChance = f, v -> v.TraitInheritanceSpeciesMatchChance).add()
        .append(new KeyedCodec<>("Hatch-Xp-Bonus-Base", Codec.FLOAT), (v, f) -> v.HatchXpBonusBase = f, v -> v.HatchXpBonusBase).add()
        .append(new KeyedCodec<>("Hatch-Xp-Bonus-Per-Parent-Level", Codec.FLOAT), (v, f) -> v.HatchXpBonusPerParentLevel = f, v -> v.HatchXpBonusPerParentLevel).add()
        .append(new KeyedCodec<>("Description-Eggs", Codec.STRING), (v, s) -> v.EggsDesc = s, v -> v.EggsDesc).add()
        .build();

    /**
     * ifConfigUpdate compares against this, ignoring case, so a file that renames the config gets
     * this name back.
     */
    private String  ConfigNameDefault       = "Spirit Beast Breeding Config";
    private String  ConfigName              = ConfigNameDefault;
    /**
     * Final and absent from the codec; a file with a lower ConfigVersion is raised to this value,
     * while a higher one is left as it is.
     */
    private final int ConfigVersionDefault  = 1;
    private int     ConfigVersion           = ConfigVersionDefault;

    // pens and the ritual
    private boolean BreedingEnabled                     = true;
    /**
     * Handed out as stored; zero or a negative radius is not rejected here.
     */
    private float   BreedingPenRadiusBlocks             = 8f;
    /**
     * How long a breeding offer stays open for the partner's accept command.
     */
    private float   BreedingOfferExpirySeconds          = 120f;
    /**
     * With the defaults the ritual lasts 60 seconds and is checked every 1 second, so a full
     * ritual passes through 60 checks.
     */
    private float   BreedingRitualDurationSeconds       = 60f;
    /**
     * Read by its getter only; this field has no setter.
     */
    private float   BreedingRitualTickIntervalSeconds   = 1f;
    /**
     * With the defaults a full ritual drains 5 x 60 = 300 Qi from the offerer, on top of the 200
     * it must hold to begin.
     */
    private float   BreedingQiDrainPerSecond            = 5f;
    /**
     * The offerer must hold at least this much Qi before the ritual starts; the drain is counted
     * on top of it.
     */
    private float   BreedingMinimumQiToStart            = 200f;
    /**
     * ifConfigUpdate replaces this text whenever it differs from the default by more than letter
     * case, so edits to it in the file do not last. The key names written in the text match the
     * codec keys.
     */
    private String  BreedingDescDefault     = "Beast breeding. Place a Beast Pen (Breeding-Enabled) where you stand; it is your "
        + "one pen and placing another moves it. Offer a breeding to another cultivator with /cultivation beast breed offer "
        + "<player>; they have Breeding-Offer-Expiry-Seconds to answer with /cultivation beast breed accept <you>. Both "
        + "companions must be summoned (never a Familiar, never away on an expedition) and standing within "
        + "Breeding-Pen-Radius-Blocks of the OFFERER's pen. The offerer needs Breeding-Minimum-Qi-To-Start to begin, and "
        + "the ritual then drains Breeding-Qi-Drain-Per-Second from them for Breeding-Ritual-Duration-Seconds, checked every "
        + "Breeding-Ritual-Tick-Interval-Seconds. A companion dismissed or straying from the pen, a partner who leaves, or "
        + "running dry of Qi ends the ritual with nothing laid. A completed ritual lays one Spirit Beast Egg for the offerer.";
    /**
     * Loaded from the file, then checked against BreedingDescDefault.
     */
    private String  BreedingDesc            = BreedingDescDefault;

    // the egg
    private float   IncubationHoursMin                  = 1f;
    /**
     * Min and Max are not checked against each other here; the defaults give an incubation span
     * from 1 to 6 hours.
     */
    private float   IncubationHoursMax                  = 6f;
    /**
     * Fractions of 1. With the defaults the offerer's companion passes its traits half the time,
     * and the egg then runs true to that parent's species three times in four.
     */
    private float   TraitInheritanceParentAChance       = 0.5f;
    /**
     * With both defaults, the chance that parent A is chosen and the egg also keeps its species is
     * 0.5 x 0.75 = 0.375.
     */
    private float   TraitInheritanceSpeciesMatchChance  = 0.75f;
    /**
     * A hatchling from two level-8 parents starts with 60 + 10 x 8 = 140 XP.
     */
    private float   HatchXpBonusBase                    = 60f;
    /**
     * Per the description, counted against the parents' average level: parents at levels 3 and 5
     * average 4, giving 60 + 10 x 4 = 100 starting XP.
     */
    private float   HatchXpBonusPerParentLevel          = 10f;
    /**
     * Like BreedingDescDefault, this text has no codec entry and is restored by ifConfigUpdate
     * whenever the loaded copy differs beyond letter case.
     */
    private String  EggsDescDefault         = "A bred egg incubates for a random span between Incubation-Hours-Min and "
        + "Incubation-Hours-Max and cannot be hatched before then. Its traits come from the offerer's companion (parent A) "
        + "with Trait-Inheritance-Parent-A-Chance, otherwise from the partner's. The egg runs true to that parent's species "
        + "with Trait-Inheritance-Species-Match-Chance; otherwise it keeps only that parent's Element and hatches as another "
        + "species of that element, weighted by EggWeight. The hatchling starts with Hatch-Xp-Bonus-Base XP plus "
        + "Hatch-Xp-Bonus-Per-Parent-Level per level of its parents' average level. Hatching respects MinRealm and is "
        + "refused while you already keep a beast, exactly as for a wild egg.";
    /**
     * The loaded copy, checked against EggsDescDefault.
     */
    private String  EggsDesc                = EggsDescDefault;

    /**
     * Holds whatever a file has under the " " key, but the codec always writes back a single
     * space.
     */
    private String  Space = " ";

    // resets the name and descriptions to their defaults and raises an old version; returns true if anything changed
    public boolean ifConfigUpdate() {
        // Set by any of the four checks below; true tells the caller something was changed.
        boolean ConfigUpdated = false;
        // Because the comparison ignores case, a name differing only in capitals is kept exactly
        // as the file spelt it.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) { ConfigUpdated = true; this.ConfigName = this.ConfigNameDefault; }
        // Only raises the version; a file carrying a higher number keeps it.
        if (this.ConfigVersionDefault > this.ConfigVersion) { ConfigUpdated = true; this.ConfigVersion = this.ConfigVersionDefault; }
        // Each description check works the same way: differing beyond letter case means reset to
        // the default.
        if (!this.BreedingDesc.equalsIgnoreCase(this.BreedingDescDefault)) { ConfigUpdated = true; this.BreedingDesc = this.BreedingDescDefault; }
        if (!this.EggsDesc.equalsIgnoreCase(this.EggsDescDefault)) { ConfigUpdated = true; this.EggsDesc = this.EggsDescDefault; }
        return ConfigUpdated;
    }

    /**
     * The getters below return the raw field values with no bounds applied.
     */
    public boolean isBreedingEnabled() { return BreedingEnabled; }
    /**
     * Changes only this instance's field, the same one the codec encodes.
     */
    public void setBreedingEnabled(boolean v) { BreedingEnabled = v; }
    /**
     * Block radius; zero or negative values pass through unchanged.
     */
    public float getBreedingPenRadiusBlocks() { return BreedingPenRadiusBlocks; }
    public void setBreedingPenRadiusBlocks(float v) { BreedingPenRadiusBlocks = v; }
    public float getBreedingOfferExpirySeconds() { return BreedingOfferExpirySeconds; }
    public void setBreedingOfferExpirySeconds(float v) { BreedingOfferExpirySeconds = v; }
    public float getBreedingRitualDurationSeconds() { return BreedingRitualDurationSeconds; }
    public void setBreedingRitualDurationSeconds(float v) { BreedingRitualDurationSeconds = v; }
    /**
     * Read once, when the breeding system is registered; a change applies from the next start.
     */
    public float getBreedingRitualTickIntervalSeconds() { return BreedingRitualTickIntervalSeconds; }
    /**
     * Qi drained each second of the ritual; with the defaults 5 x 60 = 300 over a full run.
     */
    public float getBreedingQiDrainPerSecond() { return BreedingQiDrainPerSecond; }
    public void setBreedingQiDrainPerSecond(float v) { BreedingQiDrainPerSecond = v; }
    public float getBreedingMinimumQiToStart() { return BreedingMinimumQiToStart; }
    public void setBreedingMinimumQiToStart(float v) { BreedingMinimumQiToStart = v; }
    /**
     * The lower bound of the random incubation span, in hours.
     */
    public float getIncubationHoursMin() { return IncubationHoursMin; }
    public void setIncubationHoursMin(float v) { IncubationHoursMin = v; }
    public float getIncubationHoursMax() { return IncubationHoursMax; }
    public void setIncubationHoursMax(float v) { IncubationHoursMax = v; }
    /**
     * A fraction of 1, not a percentage.
     */
    public float getTraitInheritanceParentAChance() { return TraitInheritanceParentAChance; }
    public void setTraitInheritanceParentAChance(float v) { TraitInheritanceParentAChance = v; }
    public float getTraitInheritanceSpeciesMatchChance() { return TraitInheritanceSpeciesMatchChance; }
    public void setTraitInheritanceSpeciesMatchChance(float v) { TraitInheritanceSpeciesMatchChance = v; }
    public float getHatchXpBonusBase() { return HatchXpBonusBase; }
    public void setHatchXpBonusBase(float v) { HatchXpBonusBase = v; }
    /**
     * Read only; like the tick interval, this value has no setter.
     */
    public float getHatchXpBonusPerParentLevel() { return HatchXpBonusPerParentLevel; }
}
