/*
 * Holds the tunable settings for the Spirit Hearth cooking feature and converts them to and from a
 * keyed document through CODEC, whose hyphenated keys map one-to-one onto the private fields. A
 * decoded instance starts from the field initializers as defaults, then gets each value the
 * codec's setter lambdas store. ifConfigUpdate then forces the name, the description texts and a
 * too-low version back to the built-in values, and reports whether anything changed. Gameplay code
 * reads the cook timing, the grade bands and the buff multipliers through the getters, and reads
 * grade potency only through a clamped per-grade lookup.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import plugin.siren.Utils.Cooking.DishGrade;

public class HearthConfig {

    /**
     * Each append pairs a key with a setter lambda used on decode and a getter lambda used on
     * encode. The entries are encoded in the order they are appended. The blank-keyed entry's
     * getter returns a literal single space, so it encodes a space whatever value was decoded into
     * Space.
     */
    public static final BuilderCodec<HearthConfig> CODEC = BuilderCodec
            .builder(HearthConfig.class, HearthConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName)
            .add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("Spirit-Hearth-Enabled", Codec.BOOLEAN), (o, v) -> o.SpiritHearthEnabled = v, o -> o.SpiritHearthEnabled).add()
            .append(new KeyedCodec<>("Cook-Interaction-Radius-Blocks", Codec.FLOAT), (o, v) -> o.CookInteractionRadiusBlocks = v, o -> o.CookInteractionRadiusBlocks).add()
            .append(new KeyedCodec<>("Cook-Duration-Seconds", Codec.FLOAT), (o, v) -> o.CookDurationSeconds = v, o -> o.CookDurationSeconds).add()
            .append(new KeyedCodec<>("Cook-Tick-Interval-Seconds", Codec.FLOAT), (o, v) -> o.CookTickIntervalSeconds = v, o -> o.CookTickIntervalSeconds).add()
            .append(new KeyedCodec<>("Description-Hearth", Codec.STRING), (o, v) -> o.HearthDesc = v, o -> o.HearthDesc).add()
            .append(new KeyedCodec<>("Dish-Grade-Threshold-Good", Codec.FLOAT), (o, v) -> o.DishGradeThresholdGood = v, o -> o.DishGradeThresholdGood).add()
            .append(new KeyedCodec<>("Dish-Grade-Threshold-Exquisite", Codec.FLOAT), (o, v) -> o.DishGradeThresholdExquisite = v, o -> o.DishGradeThresholdExquisite).add()
            .append(new KeyedCodec<>("Dish-Grade-Quality-Jitter", Codec.FLOAT), (o, v) -> o.DishGradeQualityJitter = v, o -> o.DishGradeQualityJitter).add()
            .append(new KeyedCodec<>("Dish-Grade-Potency-Plain", Codec.FLOAT), (o, v) -> o.DishGradePotencyPlain = v, o -> o.DishGradePotencyPlain).add()
            .append(new KeyedCodec<>("Dish-Grade-Potency-Good", Codec.FLOAT), (o, v) -> o.DishGradePotencyGood = v, o -> o.DishGradePotencyGood).add()
            .append(new KeyedCodec<>("Dish-Grade-Potency-Exquisite", Codec.FLOAT), (o, v) -> o.DishGradePotencyExquisite = v, o -> o.DishGradePotencyExquisite).add()
            .append(new KeyedCodec<>("Description-DishGrade", Codec.STRING), (o, v) -> o.DishGradeDesc = v, o -> o.DishGradeDesc).add()
            .append(new KeyedCodec<>("Raw-Buff-Duration-Seconds", Codec.FLOAT), (o, v) -> o.RawBuffDurationSeconds = v, o -> o.RawBuffDurationSeconds).add()
            .append(new KeyedCodec<>("Raw-QiGain-Multiplier", Codec.FLOAT), (o, v) -> o.RawQiGainMultiplier = v, o -> o.RawQiGainMultiplier).add()
            .append(new KeyedCodec<>("Raw-MeditationQi-Multiplier", Codec.FLOAT), (o, v) -> o.RawMeditationQiMultiplier = v, o -> o.RawMeditationQiMultiplier).add()
            .append(new KeyedCodec<>("Raw-DamageTaken-Multiplier", Codec.FLOAT), (o, v) -> o.RawDamageTakenMultiplier = v, o -> o.RawDamageTakenMultiplier).add()
            .append(new KeyedCodec<>("Dish-Buff-Base-Duration-Seconds", Codec.FLOAT), (o, v) -> o.DishBuffBaseDurationSeconds = v, o -> o.DishBuffBaseDurationSeconds).add()
            .append(new KeyedCodec<>("Dish-QiGain-Multiplier", Codec.FLOAT), (o, v) -> o.DishQiGainMultiplier = v, o -> o.DishQiGainMultiplier).add()
            .append(new KeyedCodec<>("Dish-MeditationQi-Multiplier", Codec.FLOAT), (o, v) -> o.DishMeditationQiMultiplier = v, o -> o.DishMeditationQiMultiplier).add()
            .append(new KeyedCodec<>("Dish-DamageTaken-Multiplier", Codec.FLOAT), (o, v) -> o.DishDamageTakenMultiplier = v, o -> o.DishDamageTakenMultiplier).add()
            .append(new KeyedCodec<>("Dish-DamageDealt-Multiplier", Codec.FLOAT), (o, v) -> o.DishDamageDealtMultiplier = v, o -> o.DishDamageDealtMultiplier).add()
            .append(new KeyedCodec<>("Description-Buffs", Codec.STRING), (o, v) -> o.BuffsDesc = v, o -> o.BuffsDesc).add()
            .build();

    // CHANGE this when making change to the class
    private String ConfigNameDefault = "Spirit Cooking Hearth Config";
    /**
     * Starts equal to the default. ifConfigUpdate compares the two ignoring case, so a loaded name
     * that differs only in letter case is kept as written.
     */
    private String ConfigName = ConfigNameDefault;

    /**
     * Because this is final, a decoded version can only be raised to it, never lowered. A stored
     * version of 3 stays 3 and is not reported as a change.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    // ---- The Spirit Hearth's own default interaction fields -------------------
    private boolean SpiritHearthEnabled = true;
    /**
     * Distance in blocks. Neither the setter nor the codec checks for zero or negative values.
     */
    private float CookInteractionRadiusBlocks = 4.0f;
    /**
     * The cook timer and the tick interval are stored as given. Nothing here keeps the interval at
     * or below the duration.
     */
    private float CookDurationSeconds = 20.0f;
    private float CookTickIntervalSeconds = 1.0f;

    /**
     * The description strings are reference text written into the config. ifConfigUpdate
     * overwrites any edited copy with the built-in text, so edits to these keys do not last past a
     * call to it.
     */
    private String HearthDescDefault = "Spirit-Hearth-Enabled is the master toggle for the Spirit Hearth. "
            + "Cook-Interaction-Radius-Blocks is how close a cultivator must stand to their own Hearth to begin cooking. "
            + "Cook-Duration-Seconds is the fixed timer a cook takes to complete - unlike a Pill Cauldron's refining "
            + "ritual, a Hearth cook has no failure/botch chance and does not require the cultivator to stay nearby "
            + "once it has begun; it always produces its dish.";
    private String HearthDesc = HearthDescDefault;

    // ---- The Dish grade's OWN explicit default values -------------------------
    // "Good"/"Exquisite" are band boundaries on the 0..1 quality score; potencies
    // are clamped to be non-negative when read.
    private float DishGradeThresholdGood = 0.55f;
    /**
     * Nothing here enforces Good < Exquisite, or keeps either value inside 0..1. A misordered pair
     * is passed to callers exactly as configured.
     */
    private float DishGradeThresholdExquisite = 0.75f;
    /**
     * Returned unchanged by its getter, without clamping.
     */
    private float DishGradeQualityJitter = 0.15f;
    /**
     * Potencies have no getters of their own. They are read only through getDishGradePotency,
     * which floors negative values at zero.
     */
    private float DishGradePotencyPlain = 1.0f;
    private float DishGradePotencyGood = 1.3f;
    private float DishGradePotencyExquisite = 1.7f;

    private String DishGradeDescDefault = "Every completed cook rolls a 0..1 quality score (a baseline that rises "
            + "with how many ingredients the recipe combines, plus +/-Dish-Grade-Quality-Jitter of randomness) and "
            + "bands it into Plain/Good/Exquisite at Dish-Grade-Threshold-Good/Exquisite. The grade only multiplies "
            + "the dish's buff DURATION by Dish-Grade-Potency-Plain/Good/Exquisite - it never changes the buff's "
            + "magnitude, the same split Alchemy's own pill grades use.";
    private String DishGradeDesc = DishGradeDescDefault;

    // ---- Per-field buff compositions (all modest) ------------------------------
    // A raw forage ingredient eaten directly: short + very modest.
    private float RawBuffDurationSeconds = 90.0f;
    /**
     * A multiplier above 1 raises its channel and one below 1 lowers it. For example, 0.94 reduces
     * damage taken by 6%, and 1.1 raises qi gain by 10%.
     */
    private float RawQiGainMultiplier = 1.1f;        // +10% qiGain
    private float RawMeditationQiMultiplier = 1.1f;   // +10% meditationQi
    private float RawDamageTakenMultiplier = 0.94f;   // -6% damageTaken
    // A cooked dish: longer + stronger than raw, further scaled by its own
    // Dish-Grade-Potency-* (see DishGrade).
    private float DishBuffBaseDurationSeconds = 480.0f;
    /**
     * The same multiplier convention as the raw fields. None of these values is clamped on read.
     */
    private float DishQiGainMultiplier = 1.3f;        // +30% qiGain
    private float DishMeditationQiMultiplier = 1.3f;  // +30% meditationQi
    private float DishDamageTakenMultiplier = 0.8f;   // -20% damageTaken
    private float DishDamageDealtMultiplier = 1.25f;  // +25% damageDealt

    private String BuffsDescDefault = "Raw-Buff-Duration-Seconds and the four Raw-*-Multiplier fields tune eating a "
            + "raw forage ingredient directly (short, modest). Dish-Buff-Base-Duration-Seconds and the four "
            + "Dish-*-Multiplier fields tune a cooked dish before its own Dish-Grade-Potency-* scales the duration "
            + "further (stronger, longer). Every multiplier here composes into Cultivation's own bonus channels "
            + "through NourishmentModifierSource (registered as 'cultivation:spiritCooking') exactly the way a race, "
            + "a skill tree, or an addon constitution already does - qigain multiplies CultivationModifiers.qiGain, "
            + "meditationqi multiplies CultivationModifiers.meditationQi, damagetaken multiplies "
            + "CultivationModifiers.damageTaken, and damagedealt multiplies CultivationModifiers.damageDealt.";
    private String BuffsDesc = BuffsDescDefault;

    private String Space = " ";

    /**
     * Returns true if at least one field was reset, and false if the loaded values already
     * matched. Example: a decoded config with ConfigVersion 0 and untouched descriptions gets
     * version 1 and returns true. Only the name, the version and the three description strings are
     * checked. Gameplay values are never altered here.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        // A mismatched name is replaced with the default rather than rejected. It still counts as
        // an update.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // The comparison runs one way only, so older versions are bumped and newer ones are left
        // alone.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // Each description is compared ignoring case. A copy that differs only in letter case is
        // kept and does not mark the config updated.
        if (!HearthDesc.equalsIgnoreCase(HearthDescDefault)) {
            configUpdated = true;
            HearthDesc = HearthDescDefault;
        }
        if (!DishGradeDesc.equalsIgnoreCase(DishGradeDescDefault)) {
            configUpdated = true;
            DishGradeDesc = DishGradeDescDefault;
        }
        if (!BuffsDesc.equalsIgnoreCase(BuffsDescDefault)) {
            configUpdated = true;
            BuffsDesc = BuffsDescDefault;
        }
        // The flag accumulates across all five checks, so a single reset is enough to make the
        // result true.
        return configUpdated;
    }

    // ---------------- getters / setters ----------------

    public boolean isSpiritHearthEnabled() { return SpiritHearthEnabled; }
    public void setSpiritHearthEnabled(boolean v) { this.SpiritHearthEnabled = v; }

    public float getCookInteractionRadiusBlocks() { return CookInteractionRadiusBlocks; }
    public void setCookInteractionRadiusBlocks(float v) { this.CookInteractionRadiusBlocks = v; }

    public float getCookDurationSeconds() { return CookDurationSeconds; }
    public void setCookDurationSeconds(float v) { this.CookDurationSeconds = v; }

    public float getCookTickIntervalSeconds() { return CookTickIntervalSeconds; }
    public void setCookTickIntervalSeconds(float v) { this.CookTickIntervalSeconds = v; }

    public float getDishGradeThresholdGood() { return DishGradeThresholdGood; }
    public void setDishGradeThresholdGood(float v) { this.DishGradeThresholdGood = v; }

    public float getDishGradeThresholdExquisite() { return DishGradeThresholdExquisite; }
    public void setDishGradeThresholdExquisite(float v) { this.DishGradeThresholdExquisite = v; }

    public float getDishGradeQualityJitter() { return DishGradeQualityJitter; }
    public void setDishGradeQualityJitter(float v) { this.DishGradeQualityJitter = v; }

    /**
     * The switch covers all three grades with no default branch. A null grade throws
     * NullPointerException, as any switch on a null enum does. Example: a configured Good potency
     * of -0.5 returns 0.0, while 1.3 returns 1.3 unchanged.
     */
    public float getDishGradePotency(DishGrade grade) {
        return switch (grade) {
            case PLAIN -> Math.max(0.0f, DishGradePotencyPlain);
            case GOOD -> Math.max(0.0f, DishGradePotencyGood);
            case EXQUISITE -> Math.max(0.0f, DishGradePotencyExquisite);
        };
    }
    /**
     * These setters store values as given, negatives included. The floor at zero is applied only
     * when getDishGradePotency reads them back.
     */
    public void setDishGradePotencyPlain(float v) { this.DishGradePotencyPlain = v; }
    public void setDishGradePotencyGood(float v) { this.DishGradePotencyGood = v; }
    public void setDishGradePotencyExquisite(float v) { this.DishGradePotencyExquisite = v; }

    /**
     * Unlike potency, the raw buff values are returned exactly as stored, so a zero duration or a
     * negative multiplier reaches callers unchanged.
     */
    public float getRawBuffDurationSeconds() { return RawBuffDurationSeconds; }
    public void setRawBuffDurationSeconds(float v) { this.RawBuffDurationSeconds = v; }
    public float getRawQiGainMultiplier() { return RawQiGainMultiplier; }
    public void setRawQiGainMultiplier(float v) { this.RawQiGainMultiplier = v; }
    public float getRawMeditationQiMultiplier() { return RawMeditationQiMultiplier; }
    public void setRawMeditationQiMultiplier(float v) { this.RawMeditationQiMultiplier = v; }
    public float getRawDamageTakenMultiplier() { return RawDamageTakenMultiplier; }
    public void setRawDamageTakenMultiplier(float v) { this.RawDamageTakenMultiplier = v; }
    /**
     * Returns the base duration only. Grade potency is not applied by this getter, so callers
     * combine the two values themselves.
     */
    public float getDishBuffBaseDurationSeconds() { return DishBuffBaseDurationSeconds; }
    public void setDishBuffBaseDurationSeconds(float v) { this.DishBuffBaseDurationSeconds = v; }
    public float getDishQiGainMultiplier() { return DishQiGainMultiplier; }
    public void setDishQiGainMultiplier(float v) { this.DishQiGainMultiplier = v; }
    public float getDishMeditationQiMultiplier() { return DishMeditationQiMultiplier; }
    public void setDishMeditationQiMultiplier(float v) { this.DishMeditationQiMultiplier = v; }
    public float getDishDamageTakenMultiplier() { return DishDamageTakenMultiplier; }
    public void setDishDamageTakenMultiplier(float v) { this.DishDamageTakenMultiplier = v; }
    public float getDishDamageDealtMultiplier() { return DishDamageDealtMultiplier; }
    public void setDishDamageDealtMultiplier(float v) { this.DishDamageDealtMultiplier = v; }
}
