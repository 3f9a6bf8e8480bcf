/*
 * Holds the settings for meditation timing, per-chunk vein capacity and refill, vein tier rolls,
 * held-item Qi multipliers and vein sensing, and moves them to and from a stored file through
 * CODEC. Decoding starts from a fresh instance and overwrites only the keys the file holds.
 * ifConfigUpdate is then run against the loaded object. The getters correct out-of-range values
 * when they are read, but the raw fields, and so the saved file, keep what was loaded. The realm
 * and stage gates depend on the constant counts of CultivationRealm and CultivationStage.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;

/**
 * Only some tunables have setters (regen, drain, the tier chances and multipliers, dragon capacity
 * and the sense switch). Every other field changes only by decoding.
 */
public class SpiritVeinConfig {
    /**
     * Each entry pairs a file key with a setter used on decode and a getter used on encode.
     * Renaming a key string makes existing files lose that value, and it falls back to the field's
     * initializer below. The " " key always encodes a literal space.
     */
    public static final BuilderCodec<SpiritVeinConfig> CODEC = BuilderCodec.builder(SpiritVeinConfig.class, SpiritVeinConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Meditation-Tick-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> config.MeditationTickIntervalSeconds = value, config -> config.MeditationTickIntervalSeconds).add()
            .append(new KeyedCodec<>("Meditation-Movement-Check-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> config.MeditationMovementCheckIntervalSeconds = value, config -> config.MeditationMovementCheckIntervalSeconds).add()
            .append(new KeyedCodec<>("Description-Meditation", Codec.STRING),
                    (config, value) -> config.MeditationDesc = value, config -> config.MeditationDesc).add()
            .append(new KeyedCodec<>("Spirit-Vein-Max-Qi", Codec.FLOAT),
                    (config, value) -> config.SpiritVeinMaxQi = value, config -> config.SpiritVeinMaxQi).add()
            .append(new KeyedCodec<>("Spirit-Vein-Regen-Per-Second", Codec.FLOAT),
                    (config, value) -> config.SpiritVeinRegenPerSecond = value, config -> config.SpiritVeinRegenPerSecond).add()
            .append(new KeyedCodec<>("Spirit-Vein-Drain-Per-Second", Codec.FLOAT),
                    (config, value) -> config.SpiritVeinDrainPerSecond = value, config -> config.SpiritVeinDrainPerSecond).add()
            .append(new KeyedCodec<>("Spirit-Vein-Drain-Radius-Chunks", Codec.INTEGER),
                    (config, value) -> config.SpiritVeinDrainRadiusChunks = value, config -> config.SpiritVeinDrainRadiusChunks).add()
            .append(new KeyedCodec<>("Description-Spirit-Veins", Codec.STRING),
                    (config, value) -> config.SpiritVeinsDesc = value, config -> config.SpiritVeinsDesc).add()
            .append(new KeyedCodec<>("Spirit-Vein-Rich-Chance", Codec.FLOAT),
                    (config, value) -> config.SpiritVeinRichChance = value, config -> config.SpiritVeinRichChance).add()
            .append(new KeyedCodec<>("Spirit-Vein-Rich-Regen-Multiplier", Codec.FLOAT),
                    (config, value) -> config.SpiritVeinRichRegenMultiplier = value, config -> config.SpiritVeinRichRegenMultiplier).add()
            .append(new KeyedCodec<>("Spirit-Vein-Dragon-Chance", Codec.FLOAT),
                    (config, value) -> config.SpiritVeinDragonChance = value, config -> config.SpiritVeinDragonChance).add()
            .append(new KeyedCodec<>("Spirit-Vein-Dragon-Min-Qi", Codec.FLOAT),
                    (config, value) -> config.SpiritVeinDragonMinQi = value, config -> config.SpiritVeinDragonMinQi).add()
            .append(new KeyedCodec<>("Spirit-Vein-Dragon-Max-Qi", Codec.FLOAT),
                    (config, value) -> config.SpiritVeinDragonMaxQi = value, config -> config.SpiritVeinDragonMaxQi).add()
            .append(new KeyedCodec<>("Spirit-Vein-Dragon-Regen-Multiplier", Codec.FLOAT),
                    (config, value) -> config.SpiritVeinDragonRegenMultiplier = value, config -> config.SpiritVeinDragonRegenMultiplier).add()
            .append(new KeyedCodec<>("Spirit-Vein-Turbid-Chance", Codec.FLOAT),
                    (config, value) -> config.SpiritVeinTurbidChance = value, config -> config.SpiritVeinTurbidChance).add()
            .append(new KeyedCodec<>("Description-Spirit-Vein-Tiers", Codec.STRING),
                    (config, value) -> config.SpiritVeinTiersDesc = value, config -> config.SpiritVeinTiersDesc).add()
            .append(new KeyedCodec<>("Qi-Absorption-Item-Modifiers",
                            ArrayCodec.ofBuilderCodec(QiAbsorptionItemModifier.CODEC, QiAbsorptionItemModifier[]::new)),
                    (config, value) -> config.QiAbsorptionItemModifiers = value, config -> config.QiAbsorptionItemModifiers).add()
            .append(new KeyedCodec<>("Description-Qi-Absorption-Items", Codec.STRING),
                    (config, value) -> config.QiAbsorptionItemsDesc = value, config -> config.QiAbsorptionItemsDesc).add()
            .append(new KeyedCodec<>("Spirit-Sense-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.SpiritSenseEnabled = value, config -> config.SpiritSenseEnabled).add()
            .append(new KeyedCodec<>("Spirit-Sense-Qualitative-Min-Realm", Codec.INTEGER),
                    (config, value) -> config.SpiritSenseQualitativeMinRealm = value, config -> config.SpiritSenseQualitativeMinRealm).add()
            .append(new KeyedCodec<>("Spirit-Sense-Qualitative-Min-Stage", Codec.INTEGER),
                    (config, value) -> config.SpiritSenseQualitativeMinStage = value, config -> config.SpiritSenseQualitativeMinStage).add()
            .append(new KeyedCodec<>("Spirit-Sense-Precise-Min-Realm", Codec.INTEGER),
                    (config, value) -> config.SpiritSensePreciseMinRealm = value, config -> config.SpiritSensePreciseMinRealm).add()
            .append(new KeyedCodec<>("Spirit-Sense-Precise-Min-Stage", Codec.INTEGER),
                    (config, value) -> config.SpiritSensePreciseMinStage = value, config -> config.SpiritSensePreciseMinStage).add()
            .append(new KeyedCodec<>("Spirit-Sense-Base-Radius-Chunks", Codec.INTEGER),
                    (config, value) -> config.SpiritSenseBaseRadiusChunks = value, config -> config.SpiritSenseBaseRadiusChunks).add()
            .append(new KeyedCodec<>("Spirit-Sense-Radius-Per-Realm", Codec.INTEGER),
                    (config, value) -> config.SpiritSenseRadiusPerRealm = value, config -> config.SpiritSenseRadiusPerRealm).add()
            .append(new KeyedCodec<>("Spirit-Sense-Max-Radius-Chunks", Codec.INTEGER),
                    (config, value) -> config.SpiritSenseMaxRadiusChunks = value, config -> config.SpiritSenseMaxRadiusChunks).add()
            .append(new KeyedCodec<>("Spirit-Sense-Tick-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> config.SpiritSenseTickIntervalSeconds = value, config -> config.SpiritSenseTickIntervalSeconds).add()
            .append(new KeyedCodec<>("Description-Spirit-Sense", Codec.STRING),
                    (config, value) -> config.SpiritSenseDesc = value, config -> config.SpiritSenseDesc).add()
            .build();

    /**
     * The initializers below are the defaults for any key absent from the file. They are also the
     * targets ifConfigUpdate resets to.
     */
    private String ConfigNameDefault = "Spirit Vein Config";
    /**
     * ifConfigUpdate compares this value case-insensitively, so a file that changes only its
     * letter case keeps that spelling and does not count as changed.
     */
    private String ConfigName = ConfigNameDefault;

    /**
     * Final so the value compared against in ifConfigUpdate cannot drift at runtime. Raise it when
     * the stored format changes.
     */
    private final int ConfigVersionDefault = 1;
    /**
     * With the default of 1, a file holding 0 is raised to 1 and the object is marked as changed.
     * A file holding 2 keeps 2.
     */
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Both intervals are read once, when the systems are registered at startup, so a change needs
     * a restart.
     */
    private float MeditationTickIntervalSeconds = 1.0f;
    /**
     * The default checks movement twice per meditation tick: every 0.5 s against a 1.0 s tick.
     */
    private float MeditationMovementCheckIntervalSeconds = 0.5f;

    /**
     * This text is saved beside the keys it explains. Any edit to it other than letter case is
     * overwritten by the next ifConfigUpdate.
     */
    private String MeditationDescDefault = "Meditation-Tick-Interval-Seconds is how often a meditating cultivator draws Qi from the land, and how often breakthrough, advancement and ascension rituals advance. Meditation-Movement-Check-Interval-Seconds is how often a meditator is checked for having stood up or walked off their anchor. Both are read at startup.";
    private String MeditationDesc = MeditationDescDefault;

    /** Capacity of an ordinary or rich vein; dragon veins roll their own capacity. */
    private float SpiritVeinMaxQi = 1000f;
    /**
     * At 0.5 Qi per second, an ordinary vein drained from 1000 Qi to empty needs 2000 seconds to
     * refill. The getter returns this value with no floor.
     */
    private float SpiritVeinRegenPerSecond = 0.5f;
    /**
     * Following the split in the veins text, the default 2.0 asks 1.0 Qi of the chunk underfoot
     * and 0.25 of each of the four arms.
     */
    private float SpiritVeinDrainPerSecond = 2.0f;
    /**
     * This value is returned as stored, with no floor, unlike the sense radii further down.
     */
    private int SpiritVeinDrainRadiusChunks = 2;

    /**
     * The minimum Qi a ritual needs underfoot belongs to BreakthroughConfig. This class only
     * points players to it.
     */
    private String SpiritVeinsDescDefault = "Every chunk holds a Spirit Vein of up to Spirit-Vein-Max-Qi Qi that refills by Spirit-Vein-Regen-Per-Second. A meditating cultivator asks Spirit-Vein-Drain-Per-Second Qi of the land each second: half of it from the chunk beneath them and an eighth along each of the four cardinal arms, walking up to Spirit-Vein-Drain-Radius-Chunks chunks outward (further with the Insight-Harmony keystone) while a chunk runs dry. A drained vein gives nothing until it refills, so a crowded spot or a long session thins the Qi - move on, or wait. Breakthroughs, advancements and the Ascension additionally need the chunk beneath the cultivator to hold a minimum of Qi (see BreakthroughConfig).";
    private String SpiritVeinsDesc = SpiritVeinsDescDefault;

    /**
     * Chances are fractions between 0 and 1, rolled once per chunk from the world seed, so a chunk
     * keeps its tier for good. The admin panel shows them as percentages.
     */
    private float SpiritVeinRichChance = 0.12f;
    /**
     * At the defaults, a Rich vein refills at 0.5 × 2.0 = 1.0 Qi per second.
     */
    private float SpiritVeinRichRegenMultiplier = 2.0f;
    /**
     * The tier text rolls Dragon first and Rich only on a miss, so at the defaults about 0.98 ×
     * 0.12 ≈ 11.8% of chunks come out Rich.
     */
    private float SpiritVeinDragonChance = 0.02f;
    /**
     * Both dragon bounds are returned exactly as stored, so only the file keeps Min at or below
     * Max.
     */
    private float SpiritVeinDragonMinQi = 5000f;
    private float SpiritVeinDragonMaxQi = 9000f;
    /**
     * At the defaults, a Dragon vein refills at 0.5 × 4.0 = 2.0 Qi per second.
     */
    private float SpiritVeinDragonRegenMultiplier = 4.0f;
    /**
     * This chance is independent of the tier roll and has no setter. Its getter returns the stored
     * value.
     */
    private float SpiritVeinTurbidChance = 0.25f;

    /**
     * Like the other description texts, this is compared and reset by ifConfigUpdate and has no
     * getter.
     */
    private String SpiritVeinTiersDescDefault = "Each chunk's vein is rolled once from the world seed. With Spirit-Vein-Dragon-Chance it is a Dragon vein, holding between Spirit-Vein-Dragon-Min-Qi and Spirit-Vein-Dragon-Max-Qi and refilling Spirit-Vein-Dragon-Regen-Multiplier times as fast - the only veins deep enough for an Ascension. Otherwise, with Spirit-Vein-Rich-Chance, it is a Rich vein that refills Spirit-Vein-Rich-Regen-Multiplier times as fast; everything else is an ordinary vein. Independently, Spirit-Vein-Turbid-Chance of veins carry turbid (Yin-leaning) Qi that draws a meditator's balance toward Yin, the rest pull toward Yang. A meditator is told when they settle on a Rich or Dragon vein.";
    private String SpiritVeinTiersDesc = SpiritVeinTiersDescDefault;

    /**
     * Starts with the two items made to help a cultivator draw Qi. An empty array is allowed and
     * disables every held-item bonus.
     */
    private QiAbsorptionItemModifier[] QiAbsorptionItemModifiers = {
            new QiAbsorptionItemModifier("Cultivation_QiGatheringTalisman", 1.5f),
            new QiAbsorptionItemModifier("Cultivation_SpiritStone", 1.1f)
    };

    /**
     * This text promises that an item listed twice uses the last entry. The array itself is kept
     * in file order, duplicates included.
     */
    private String QiAbsorptionItemsDescDefault = "Holding one of these items in the active hotbar slot while meditating multiplies the Qi drawn from the veins by its Multiplier (1.5 = half as much again). Only the item in hand counts; items elsewhere in the inventory do nothing. An item listed twice uses the last entry. Read at startup.";
    private String QiAbsorptionItemsDesc = QiAbsorptionItemsDescDefault;

    /**
     * This is the server-wide switch and has a setter. The per-player opt-out mentioned in the
     * sense text is not held in this class.
     */
    private boolean SpiritSenseEnabled = true;
    /** Realm and stage ordinals, 0-based: realm 1 is Qi Condensation, stage 0 is Early. */
    private int SpiritSenseQualitativeMinRealm = 1;
    /**
     * Stage 0 with realm 1 means vague sensing begins at the first stage of realm 1.
     */
    private int SpiritSenseQualitativeMinStage = 0;
    /**
     * By default precise sensing starts one whole realm after vague sensing.
     */
    private int SpiritSensePreciseMinRealm = 2;
    private int SpiritSensePreciseMinStage = 0;
    /**
     * By the sense text, with vague sensing from realm 1 the reach is 1 chunk at realm 1 and 3 at
     * realm 3. At realm 5 the sum is 5, so the cap of 4 applies.
     */
    private int SpiritSenseBaseRadiusChunks = 1;
    private int SpiritSenseRadiusPerRealm = 1;
    /**
     * Nothing keeps this cap at or above the base radius. If it is lower, the cap limits every
     * realm.
     */
    private int SpiritSenseMaxRadiusChunks = 4;
    /**
     * The default of 2 s refreshes the reading half as often as the 1 s meditation tick.
     */
    private float SpiritSenseTickIntervalSeconds = 2.0f;

    private String SpiritSenseDescDefault = "Spirit-Sense-Enabled lets cultivators feel the veins around them. From Spirit-Sense-Qualitative-Min-Realm/-Stage (realm and stage ordinals counted from 0, so realm 1 stage 0 is Qi Condensation Early) the sense is vague: the HUD names the tier of the vein underfoot and how full it feels, and whether it could host the next ritual. From Spirit-Sense-Precise-Min-Realm/-Stage it turns precise: exact Qi figures, the Spirit Sense page, map markers for the Rich and Dragon veins in range, hidden treasure caches and /sensechannel. The sensed area reaches Spirit-Sense-Base-Radius-Chunks chunks in every direction at the first sensing realm, plus Spirit-Sense-Radius-Per-Realm for every realm beyond it, up to Spirit-Sense-Max-Radius-Chunks. The reading is refreshed every Spirit-Sense-Tick-Interval-Seconds (read at startup). Players can switch their own sense off on the settings page.";
    /**
     * Decoded straight from the file. A file without this key keeps the built-in text, which
     * ifConfigUpdate then sees as unchanged.
     */
    private String SpiritSenseDesc = SpiritSenseDescDefault;

    /**
     * Receives whatever the " " key held on decode. Encoding ignores this field and always writes
     * " ".
     */
    private String Space = " ";

    /**
     * Brings a loaded config back in line with this build and reports whether anything changed, so
     * the caller knows to write the file back out. Only the name, the version and the description
     * texts are reset; every tunable keeps the value the file held.
     */
    public boolean ifConfigUpdate() {
        // The flag only ever turns on. Every check below runs regardless of the ones before it, so
        // a single call can reset several fields.
        boolean configUpdated = false;
        // Only a difference beyond letter case counts, so "spirit vein config" is left as it is.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // The version is only ever raised, never lowered.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // The description checks follow one pattern. Any text other than the built-in one,
        // ignoring case, is replaced by it.
        if (!MeditationDesc.equalsIgnoreCase(MeditationDescDefault)) {
            configUpdated = true;
            MeditationDesc = MeditationDescDefault;
        }
        if (!SpiritVeinsDesc.equalsIgnoreCase(SpiritVeinsDescDefault)) {
            configUpdated = true;
            SpiritVeinsDesc = SpiritVeinsDescDefault;
        }
        if (!SpiritVeinTiersDesc.equalsIgnoreCase(SpiritVeinTiersDescDefault)) {
            configUpdated = true;
            SpiritVeinTiersDesc = SpiritVeinTiersDescDefault;
        }
        // Only the explanatory text is reset here. The modifier array itself is never touched by
        // this method.
        if (!QiAbsorptionItemsDesc.equalsIgnoreCase(QiAbsorptionItemsDescDefault)) {
            configUpdated = true;
            QiAbsorptionItemsDesc = QiAbsorptionItemsDescDefault;
        }
        if (!SpiritSenseDesc.equalsIgnoreCase(SpiritSenseDescDefault)) {
            configUpdated = true;
            SpiritSenseDesc = SpiritSenseDescDefault;
        }
        // True if at least one field was replaced. False means the loaded object already matched
        // the built-in name, version and texts.
        return configUpdated;
    }

    /**
     * Intervals are floored at 0.05 s so a zero in the file cannot make a system run on every
     * frame. The realm and stage gates are clamped into the ladder's range, so a value past the top
     * means the last realm or stage.
     */
    public float getMeditationTickIntervalSeconds() { return Math.max(0.05f, MeditationTickIntervalSeconds); }
    /**
     * For example, a 0 in the file reads as 0.05 s, so this check runs at most twenty times per
     * second.
     */
    public float getMeditationMovementCheckIntervalSeconds() { return Math.max(0.05f, MeditationMovementCheckIntervalSeconds); }
    /**
     * A capacity of zero or below in the file reads as 1 Qi.
     */
    public float getSpiritVeinMaxQi() { return Math.max(1f, SpiritVeinMaxQi); }
    /**
     * These regen and drain getters return the stored values with no floor. Their setters accept
     * any value.
     */
    public float getSpiritVeinRegenPerSecond() { return SpiritVeinRegenPerSecond; }
    public void setSpiritVeinRegenPerSecond(float value) { this.SpiritVeinRegenPerSecond = value; }
    public float getSpiritVeinDrainPerSecond() { return SpiritVeinDrainPerSecond; }
    public void setSpiritVeinDrainPerSecond(float value) { this.SpiritVeinDrainPerSecond = value; }
    public int getSpiritVeinDrainRadiusChunks() { return SpiritVeinDrainRadiusChunks; }
    /**
     * The tier chances and multipliers are passed through unclamped. The admin-facing setters
     * store whatever they are given.
     */
    public float getSpiritVeinRichChance() { return SpiritVeinRichChance; }
    public void setSpiritVeinRichChance(float value) { this.SpiritVeinRichChance = value; }
    public float getSpiritVeinRichRegenMultiplier() { return SpiritVeinRichRegenMultiplier; }
    public void setSpiritVeinRichRegenMultiplier(float value) { this.SpiritVeinRichRegenMultiplier = value; }
    public float getSpiritVeinDragonChance() { return SpiritVeinDragonChance; }
    public void setSpiritVeinDragonChance(float value) { this.SpiritVeinDragonChance = value; }
    public float getSpiritVeinDragonMinQi() { return SpiritVeinDragonMinQi; }
    public void setSpiritVeinDragonMinQi(float value) { this.SpiritVeinDragonMinQi = value; }
    public float getSpiritVeinDragonMaxQi() { return SpiritVeinDragonMaxQi; }
    public void setSpiritVeinDragonMaxQi(float value) { this.SpiritVeinDragonMaxQi = value; }
    public float getSpiritVeinDragonRegenMultiplier() { return SpiritVeinDragonRegenMultiplier; }
    public void setSpiritVeinDragonRegenMultiplier(float value) { this.SpiritVeinDragonRegenMultiplier = value; }
    public float getSpiritVeinTurbidChance() { return SpiritVeinTurbidChance; }
    /**
     * Returns the field's own array, not a copy, so a caller that writes into it changes the
     * config object, and the next encode saves that change.
     */
    public QiAbsorptionItemModifier[] getQiAbsorptionItemModifiers() { return QiAbsorptionItemModifiers; }
    public boolean isSpiritSenseEnabled() { return SpiritSenseEnabled; }
    public void setSpiritSenseEnabled(boolean value) { this.SpiritSenseEnabled = value; }
    /**
     * The gates are clamped on every read, so the stored value may lie outside the ladder while
     * callers always see a valid ordinal.
     */
    public int getSpiritSenseQualitativeMinRealm() { return clampRealm(SpiritSenseQualitativeMinRealm); }
    public int getSpiritSenseQualitativeMinStage() { return clampStage(SpiritSenseQualitativeMinStage); }
    public int getSpiritSensePreciseMinRealm() { return clampRealm(SpiritSensePreciseMinRealm); }
    public int getSpiritSensePreciseMinStage() { return clampStage(SpiritSensePreciseMinStage); }
    /**
     * The three sense radii are floored at 0, so a negative value reads as a sense that reaches
     * only the current chunk.
     */
    public int getSpiritSenseBaseRadiusChunks() { return Math.max(0, SpiritSenseBaseRadiusChunks); }
    public int getSpiritSenseRadiusPerRealm() { return Math.max(0, SpiritSenseRadiusPerRealm); }
    public int getSpiritSenseMaxRadiusChunks() { return Math.max(0, SpiritSenseMaxRadiusChunks); }
    /**
     * Like the meditation intervals, this floor keeps the refresh from running more than twenty
     * times per second.
     */
    public float getSpiritSenseTickIntervalSeconds() { return Math.max(0.05f, SpiritSenseTickIntervalSeconds); }

    /**
     * With N realm constants, the result lies in 0..N-1. For example, -3 becomes 0 and 99 becomes
     * N-1. Each call builds a fresh values() array.
     */
    private static int clampRealm(int ordinal) {
        return Math.max(0, Math.min(CultivationRealm.values().length - 1, ordinal));
    }

    /**
     * Works the same way as clampRealm but against the count of CultivationStage constants, so the
     * realm and stage bounds differ if the two enums differ in size.
     */
    private static int clampStage(int ordinal) {
        return Math.max(0, Math.min(CultivationStage.values().length - 1, ordinal));
    }

    /** One held item that multiplies meditation Qi. */
    public static class QiAbsorptionItemModifier {
        /**
         * Each array element in the file is an object with these two keys. A key missing from an
         * element leaves that field at its initializer.
         */
        public static final BuilderCodec<QiAbsorptionItemModifier> CODEC = BuilderCodec.builder(
                        QiAbsorptionItemModifier.class, QiAbsorptionItemModifier::new)
                .append(new KeyedCodec<>("Item-Id", Codec.STRING),
                        (entry, value) -> entry.ItemId = value, entry -> entry.ItemId).add()
                .append(new KeyedCodec<>("Multiplier", Codec.FLOAT),
                        (entry, value) -> entry.Multiplier = value, entry -> entry.Multiplier).add()
                .build();

        /**
         * An element decoded without Item-Id keeps the empty string here.
         */
        private String ItemId = "";
        /**
         * A multiplier of 1.0 leaves the Qi drawn unchanged, so this default has no effect on the
         * Qi drawn.
         */
        private float Multiplier = 1.0f;

        /**
         * CODEC creates elements through this constructor and then fills them with its setters.
         */
        public QiAbsorptionItemModifier() {
        }

        /**
         * Used for the built-in defaults. Its arguments are stored without any check.
         */
        public QiAbsorptionItemModifier(String itemId, float multiplier) {
            this.ItemId = itemId;
            this.Multiplier = multiplier;
        }

        /**
         * Returned as stored, so an empty or unmatched id is passed on to callers as it is.
         */
        public String getItemId() { return ItemId; }
        /**
         * Unlike most getters in this file, this one is not clamped, so zero or negative
         * multipliers reach callers as they are.
         */
        public float getMultiplier() { return Multiplier; }
    }
}
