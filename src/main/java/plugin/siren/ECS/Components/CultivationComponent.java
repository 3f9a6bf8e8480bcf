/*
 * Holds one entity's cultivation progress in the entity store: realm and stage as enum ordinals, a
 * qi pool, seclusion and meditation statistics, per-rank-up qi counters, legacy buff values and
 * several strength percentages. CODEC maps 23 of these fields to named keys for persistence,
 * building a fresh instance with the no-arg constructor and writing each decoded value straight
 * into its field. Callers get the component type through the plugin singleton, then read and write
 * state with the accessors, and most setters store values without checking them. A separate
 * provider view, set through setProviderView and kept out of CODEC, can change the realm that
 * getRealm reports without touching the stored realm.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;

/**
 * A mutable component whose clone goes through the copy constructor, so a new field must be copied
 * there and, if it should persist, also get a key in CODEC.
 */
public class CultivationComponent implements Component<EntityStore> {

    /**
     * Each entry pairs a key with a setter lambda and a getter lambda, and decoding writes fields
     * directly, so clamps in setters such as setLegacyMotesSpent do not apply to loaded data. Six
     * keys (LegacyBuffReductionPercent, LegacyBuffExpiresAtMillis, LocationStrengthPercent,
     * TribulationPerformancePercent, AuspiciousTimingPercent, SacrificePenaltyPercent) turn a null
     * value into zero, and the other seventeen assign the boxed value as it is. providerCached,
     * providerRealm and providerLevel have no key, so the provider view does not survive a save
     * and load.
     */
    public static final BuilderCodec<CultivationComponent> CODEC = BuilderCodec
            .builder(CultivationComponent.class, CultivationComponent::new)
            .append(new KeyedCodec<>("Realm", Codec.INTEGER),
                    (component, value) -> component.realm = value,
                    component -> component.realm).add()
            .append(new KeyedCodec<>("Stage", Codec.INTEGER),
                    (component, value) -> component.stage = value,
                    component -> component.stage).add()
            .append(new KeyedCodec<>("Qi", Codec.FLOAT),
                    (component, value) -> component.qi = value,
                    component -> component.qi).add()
            .append(new KeyedCodec<>("SeclusionStartMillis", Codec.LONG),
                    (component, value) -> component.seclusionStartMillis = value,
                    component -> component.seclusionStartMillis).add()
            .append(new KeyedCodec<>("FastestBreakthroughSeconds", Codec.FLOAT),
                    (component, value) -> component.fastestBreakthroughSeconds = value,
                    component -> component.fastestBreakthroughSeconds).add()
            .append(new KeyedCodec<>("LongestMeditationStreakSeconds", Codec.FLOAT),
                    (component, value) -> component.longestMeditationStreakSeconds = value,
                    component -> component.longestMeditationStreakSeconds).add()
            .append(new KeyedCodec<>("SoloLifetimeMeditationHours", Codec.FLOAT),
                    (component, value) -> component.soloLifetimeMeditationHours = value,
                    component -> component.soloLifetimeMeditationHours).add()
            .append(new KeyedCodec<>("SoloStreakDays", Codec.INTEGER),
                    (component, value) -> component.soloStreakDays = value,
                    component -> component.soloStreakDays).add()
            .append(new KeyedCodec<>("SoloLastMeditationDayEpoch", Codec.LONG),
                    (component, value) -> component.soloLastMeditationDayEpoch = value,
                    component -> component.soloLastMeditationDayEpoch).add()
            .append(new KeyedCodec<>("MeditatedQiSinceRankUp", Codec.FLOAT),
                    (component, value) -> component.meditatedQiSinceRankUp = value,
                    component -> component.meditatedQiSinceRankUp).add()
            .append(new KeyedCodec<>("QiEarnedSinceRankUp", Codec.FLOAT),
                    (component, value) -> component.qiEarnedSinceRankUp = value,
                    component -> component.qiEarnedSinceRankUp).add()
            .append(new KeyedCodec<>("ImpureQiSinceRankUp", Codec.FLOAT),
                    (component, value) -> component.impureQiSinceRankUp = value,
                    component -> component.impureQiSinceRankUp).add()
            .append(new KeyedCodec<>("BreakthroughImpurityPenaltyPercent", Codec.FLOAT),
                    (component, value) -> component.breakthroughImpurityPenaltyPercent = value,
                    component -> component.breakthroughImpurityPenaltyPercent).add()
            .append(new KeyedCodec<>("LegacyMotesSpent", Codec.INTEGER),
                    (component, value) -> component.legacyMotesSpent = value,
                    component -> component.legacyMotesSpent).add()
            .append(new KeyedCodec<>("LegacyBuffReductionPercent", Codec.FLOAT),
                    (component, value) -> component.legacyBuffReductionPercent = value == null ? 0f : value,
                    component -> component.legacyBuffReductionPercent).add()
            .append(new KeyedCodec<>("LegacyBuffExpiresAtMillis", Codec.LONG),
                    (component, value) -> component.legacyBuffExpiresAtMillis = value == null ? 0L : value,
                    component -> component.legacyBuffExpiresAtMillis).add()
            .append(new KeyedCodec<>("DifficultyStrengthPercentSum", Codec.FLOAT),
                    (component, value) -> component.difficultyStrengthPercentSum = value,
                    component -> component.difficultyStrengthPercentSum).add()
            .append(new KeyedCodec<>("DifficultyQiWeightSum", Codec.FLOAT),
                    (component, value) -> component.difficultyQiWeightSum = value,
                    component -> component.difficultyQiWeightSum).add()
            .append(new KeyedCodec<>("DifficultyStrengthPercent", Codec.FLOAT),
                    (component, value) -> component.difficultyStrengthPercent = value,
                    component -> component.difficultyStrengthPercent).add()
            .append(new KeyedCodec<>("LocationStrengthPercent", Codec.FLOAT),
                    (component, value) -> component.locationStrengthPercent = value == null ? 0f : value,
                    component -> component.locationStrengthPercent).add()
            .append(new KeyedCodec<>("TribulationPerformancePercent", Codec.FLOAT),
                    (component, value) -> component.tribulationPerformancePercent = value == null ? 0f : value,
                    component -> component.tribulationPerformancePercent).add()
            .append(new KeyedCodec<>("AuspiciousTimingPercent", Codec.FLOAT),
                    (component, value) -> component.auspiciousTimingPercent = value == null ? 0f : value,
                    component -> component.auspiciousTimingPercent).add()
            .append(new KeyedCodec<>("SacrificePenaltyPercent", Codec.FLOAT),
                    (component, value) -> component.sacrificePenaltyPercent = value == null ? 0f : value,
                    component -> component.sacrificePenaltyPercent).add()
            .build();

    /**
     * Stored as a CultivationRealm ordinal, so reordering that enum's constants changes what saved
     * values mean.
     */
    private int realm;
    /**
     * A CultivationStage ordinal, turned back into the enum by CultivationStage.get in getStage.
     */
    private int stage;
    private float qi;
    /**
     * Zero means not in seclusion, because isSecluded tests for a positive value, so a start time
     * of 0 cannot mark active seclusion.
     */
    private long seclusionStartMillis;
    /**
     * Starts at -1 rather than 0, unlike the other statistics, and the setter stores any value
     * without checking it.
     */
    private float fastestBreakthroughSeconds = -1f;
    private float longestMeditationStreakSeconds;
    private float soloLifetimeMeditationHours;
    private int soloStreakDays;
    private long soloLastMeditationDayEpoch;
    /**
     * Also starts at -1, and addMeditatedQiSinceRankUp lifts any negative value to 0 before
     * adding, so the first add counts from zero rather than from -1.
     */
    private float meditatedQiSinceRankUp = -1f;
    private float qiEarnedSinceRankUp;
    private float impureQiSinceRankUp;
    private float breakthroughImpurityPenaltyPercent;
    private int legacyMotesSpent;
    private float legacyBuffReductionPercent;
    private long legacyBuffExpiresAtMillis;
    /**
     * This class never combines this sum with difficultyQiWeightSum or difficultyStrengthPercent;
     * each of the three is set and read on its own.
     */
    private float difficultyStrengthPercentSum;
    private float difficultyQiWeightSum;
    private float difficultyStrengthPercent;
    private float locationStrengthPercent;
    private float tribulationPerformancePercent;
    private float auspiciousTimingPercent;
    private float sacrificePenaltyPercent;
    /**
     * When providerCached is true, getRealm reports providerRealm instead of realm. The copy
     * constructor carries all three provider fields, so a clone keeps the view even though CODEC
     * does not.
     */
    private boolean providerCached;
    private int providerRealm;
    private int providerLevel;

    /**
     * Delegates to the Cultivation plugin singleton, which holds the registered type for this
     * component.
     */
    public static ComponentType<EntityStore, CultivationComponent> getComponentType() {
        return Cultivation.get().getCultivationComponentType();
    }

    /**
     * A new entity starts at BODY_REFINEMENT, EARLY stage, with no qi, and every other field keeps
     * its declared default, including the two -1 values.
     */
    public CultivationComponent() {
        this.realm = CultivationRealm.BODY_REFINEMENT.ordinal();
        this.stage = CultivationStage.EARLY.ordinal();
        this.qi = 0f;
    }

    /**
     * Copies field by field, and every field is a primitive, so the copy shares no mutable state
     * with other.
     */
    public CultivationComponent(CultivationComponent other) {
        this.realm = other.realm;
        this.stage = other.stage;
        this.qi = other.qi;
        this.seclusionStartMillis = other.seclusionStartMillis;
        this.fastestBreakthroughSeconds = other.fastestBreakthroughSeconds;
        this.longestMeditationStreakSeconds = other.longestMeditationStreakSeconds;
        this.soloLifetimeMeditationHours = other.soloLifetimeMeditationHours;
        this.soloStreakDays = other.soloStreakDays;
        this.soloLastMeditationDayEpoch = other.soloLastMeditationDayEpoch;
        this.meditatedQiSinceRankUp = other.meditatedQiSinceRankUp;
        this.qiEarnedSinceRankUp = other.qiEarnedSinceRankUp;
        this.impureQiSinceRankUp = other.impureQiSinceRankUp;
        this.breakthroughImpurityPenaltyPercent = other.breakthroughImpurityPenaltyPercent;
        this.legacyMotesSpent = other.legacyMotesSpent;
        this.legacyBuffReductionPercent = other.legacyBuffReductionPercent;
        this.legacyBuffExpiresAtMillis = other.legacyBuffExpiresAtMillis;
        this.difficultyStrengthPercentSum = other.difficultyStrengthPercentSum;
        this.difficultyQiWeightSum = other.difficultyQiWeightSum;
        this.difficultyStrengthPercent = other.difficultyStrengthPercent;
        this.locationStrengthPercent = other.locationStrengthPercent;
        this.tribulationPerformancePercent = other.tribulationPerformancePercent;
        this.auspiciousTimingPercent = other.auspiciousTimingPercent;
        this.sacrificePenaltyPercent = other.sacrificePenaltyPercent;
        this.providerCached = other.providerCached;
        this.providerRealm = other.providerRealm;
        this.providerLevel = other.providerLevel;
    }

    public long getSeclusionStartMillis() {
        return seclusionStartMillis;
    }

    public void setSeclusionStartMillis(long seclusionStartMillis) {
        this.seclusionStartMillis = seclusionStartMillis;
    }

    /**
     * For example, setSeclusionStartMillis(1500) makes this true, while setting 0 or any negative
     * value makes it false.
     */
    public boolean isSecluded() {
        return seclusionStartMillis > 0L;
    }

    public float getFastestBreakthroughSeconds() {
        return fastestBreakthroughSeconds;
    }

    public void setFastestBreakthroughSeconds(float fastestBreakthroughSeconds) {
        this.fastestBreakthroughSeconds = fastestBreakthroughSeconds;
    }

    public float getLongestMeditationStreakSeconds() {
        return longestMeditationStreakSeconds;
    }

    public void setLongestMeditationStreakSeconds(float longestMeditationStreakSeconds) {
        this.longestMeditationStreakSeconds = longestMeditationStreakSeconds;
    }

    public float getSoloLifetimeMeditationHours() {
        return soloLifetimeMeditationHours;
    }

    public void setSoloLifetimeMeditationHours(float soloLifetimeMeditationHours) {
        this.soloLifetimeMeditationHours = soloLifetimeMeditationHours;
    }

    public int getSoloStreakDays() {
        return soloStreakDays;
    }

    public void setSoloStreakDays(int soloStreakDays) {
        this.soloStreakDays = soloStreakDays;
    }

    public long getSoloLastMeditationDayEpoch() {
        return soloLastMeditationDayEpoch;
    }

    public void setSoloLastMeditationDayEpoch(long soloLastMeditationDayEpoch) {
        this.soloLastMeditationDayEpoch = soloLastMeditationDayEpoch;
    }

    public float getMeditatedQiSinceRankUp() {
        return meditatedQiSinceRankUp;
    }

    public void setMeditatedQiSinceRankUp(float meditatedQiSinceRankUp) {
        this.meditatedQiSinceRankUp = meditatedQiSinceRankUp;
    }

    /**
     * For example, with the field at its -1 default, adding 5 gives max(0, -1) + 5 = 5, and with
     * it at 3, adding 5 gives 8. A negative amount is not clamped, so the total can drop below
     * zero.
     */
    public void addMeditatedQiSinceRankUp(float amount) {
        this.meditatedQiSinceRankUp = Math.max(0f, meditatedQiSinceRankUp) + amount;
    }

    public float getQiEarnedSinceRankUp() {
        return qiEarnedSinceRankUp;
    }

    public void setQiEarnedSinceRankUp(float qiEarnedSinceRankUp) {
        this.qiEarnedSinceRankUp = qiEarnedSinceRankUp;
    }

    public float getImpureQiSinceRankUp() {
        return impureQiSinceRankUp;
    }

    public void setImpureQiSinceRankUp(float impureQiSinceRankUp) {
        this.impureQiSinceRankUp = impureQiSinceRankUp;
    }

    public float getBreakthroughImpurityPenaltyPercent() {
        return breakthroughImpurityPenaltyPercent;
    }

    public void setBreakthroughImpurityPenaltyPercent(float breakthroughImpurityPenaltyPercent) {
        this.breakthroughImpurityPenaltyPercent = breakthroughImpurityPenaltyPercent;
    }

    public int getLegacyMotesSpent() {
        return legacyMotesSpent;
    }

    /**
     * Negative counts are clamped, so -3 is stored as 0, but values loaded through CODEC skip this
     * clamp.
     */
    public void setLegacyMotesSpent(int legacyMotesSpent) {
        this.legacyMotesSpent = Math.max(0, legacyMotesSpent);
    }

    public float getLegacyBuffReductionPercent() {
        return legacyBuffReductionPercent;
    }

    public void setLegacyBuffReductionPercent(float legacyBuffReductionPercent) {
        this.legacyBuffReductionPercent = legacyBuffReductionPercent;
    }

    public long getLegacyBuffExpiresAtMillis() {
        return legacyBuffExpiresAtMillis;
    }

    public void setLegacyBuffExpiresAtMillis(long legacyBuffExpiresAtMillis) {
        this.legacyBuffExpiresAtMillis = legacyBuffExpiresAtMillis;
    }

    public float getDifficultyStrengthPercentSum() {
        return difficultyStrengthPercentSum;
    }

    public void setDifficultyStrengthPercentSum(float difficultyStrengthPercentSum) {
        this.difficultyStrengthPercentSum = difficultyStrengthPercentSum;
    }

    public float getDifficultyQiWeightSum() {
        return difficultyQiWeightSum;
    }

    public void setDifficultyQiWeightSum(float difficultyQiWeightSum) {
        this.difficultyQiWeightSum = difficultyQiWeightSum;
    }

    public float getDifficultyStrengthPercent() {
        return difficultyStrengthPercent;
    }

    public void setDifficultyStrengthPercent(float difficultyStrengthPercent) {
        this.difficultyStrengthPercent = difficultyStrengthPercent;
    }

    public float getLocationStrengthPercent() {
        return locationStrengthPercent;
    }

    public void setLocationStrengthPercent(float locationStrengthPercent) {
        this.locationStrengthPercent = locationStrengthPercent;
    }

    public float getTribulationPerformancePercent() {
        return tribulationPerformancePercent;
    }

    public void setTribulationPerformancePercent(float tribulationPerformancePercent) {
        this.tribulationPerformancePercent = tribulationPerformancePercent;
    }

    public float getAuspiciousTimingPercent() {
        return auspiciousTimingPercent;
    }

    public void setAuspiciousTimingPercent(float auspiciousTimingPercent) {
        this.auspiciousTimingPercent = auspiciousTimingPercent;
    }

    public float getSacrificePenaltyPercent() {
        return sacrificePenaltyPercent;
    }

    public void setSacrificePenaltyPercent(float sacrificePenaltyPercent) {
        this.sacrificePenaltyPercent = sacrificePenaltyPercent;
    }

    /**
     * Returns an independent copy built by the copy constructor, with the provider view included,
     * and this implementation never returns null.
     */
    @Override
    @Nullable
    public Component<EntityStore> clone() {
        return new CultivationComponent(this);
    }

    /**
     * Gives the effective realm: while a provider view is present its ordinal wins, so stored
     * realm 0 with providerRealm 2 yields CultivationRealm.get(2). The conversion from ordinal to
     * enum is left to CultivationRealm.get.
     */
    public CultivationRealm getRealm() {
        return CultivationRealm.get(providerCached ? providerRealm : realm);
    }

    /**
     * Ignores the provider view and returns the realm that CODEC persists.
     */
    public CultivationRealm getStoredRealm() {
        return CultivationRealm.get(realm);
    }

    /**
     * Writes only the stored ordinal, so while a provider view is present getRealm keeps returning
     * the provider realm until setProviderView is called with present set to false.
     */
    public void setRealm(CultivationRealm realm) {
        this.realm = realm.ordinal();
    }

    /**
     * With present false the ordinal and level are still stored, but getRealm ignores them. The
     * stage has no provider override, so getStage always reads the stored ordinal.
     */
    public void setProviderView(boolean present, int realmOrdinal, int level) {
        this.providerCached = present;
        this.providerRealm = realmOrdinal;
        this.providerLevel = level;
    }

    /**
     * Tells whether getRealm is currently reporting providerRealm instead of the stored realm.
     */
    public boolean hasProviderView() {
        return providerCached;
    }

    /**
     * Returns the last level passed to setProviderView, or 0 if it was never called, even when the
     * view is not present, so check hasProviderView first.
     */
    public int getProviderLevel() {
        return providerLevel;
    }

    public CultivationStage getStage() {
        return CultivationStage.get(stage);
    }

    public void setStage(CultivationStage stage) {
        this.stage = stage.ordinal();
    }

    public float getQi() {
        return qi;
    }

    public void setQi(float qi) {
        this.qi = qi;
    }

    /**
     * Has no bounds, so a negative amount can take qi below zero, and nothing here caps the total.
     */
    public void addQi(float amount) {
        this.qi += amount;
    }
}
