package plugin.siren.Utils.Fields;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.DwellingConfig;

/**
 * Persisted form of one owner's herb field. The no-argument constructor exists for the codec; a
 * missing Variety key loads as blank, which reads as the base herb.
 */
public class FieldPlot {
    public static final BuilderCodec<FieldPlot> CODEC = BuilderCodec.builder(FieldPlot.class, FieldPlot::new)
            .append(new KeyedCodec<>("OwnerUuid", Codec.STRING),
                    (plot, value) -> plot.ownerUuid = value, plot -> plot.ownerUuid).add()
            .append(new KeyedCodec<>("BankedProgress", Codec.FLOAT),
                    (plot, value) -> plot.bankedProgress = value, plot -> plot.bankedProgress).add()
            .append(new KeyedCodec<>("LastAccrualMillis", Codec.LONG),
                    (plot, value) -> plot.lastAccrualMillis = value, plot -> plot.lastAccrualMillis).add()
            .append(new KeyedCodec<>("PlantedMillis", Codec.LONG),
                    (plot, value) -> plot.plantedMillis = value, plot -> plot.plantedMillis).add()
            .append(new KeyedCodec<>("Variety", Codec.STRING),
                    (plot, value) -> plot.variety = value == null ? "" : value, plot -> plot.variety).add()
            // The last resonance sample is persisted so it survives a restart.
            .append(new KeyedCodec<>("ResonanceFactor", Codec.FLOAT),
                    (plot, value) -> plot.resonanceFactor = value, plot -> plot.resonanceFactor).add()
            .append(new KeyedCodec<>("ResonanceSampleMillis", Codec.LONG),
                    (plot, value) -> plot.resonanceSampleMillis = value, plot -> plot.resonanceSampleMillis).add()
            .build();

    /**
     * Stored as a string. FieldsManager compares it case-insensitively and treats an id that is
     * not a UUID as an owner with no dwelling.
     */
    private String ownerUuid = "";
    private float bankedProgress;
    /**
     * 0 means accrual has not started. The first accrual only stamps the time and banks nothing.
     */
    private long lastAccrualMillis;
    /**
     * Set once at planting and never changed here.
     */
    private long plantedMillis;
    /** The {@link HerbVariety#getId()} this plot was sown with; blank reads as {@link HerbVariety#BASE}. */
    private String variety = "";
    /**
     * The resonance factor recorded by the last sample. Used for accrual only until
     * {@link #getResonanceSampleMillis()} ages past the configured sample ttl.
     */
    private float resonanceFactor = 1.0f;
    /** Wall-clock millis of the last elemental sample; {@code 0} = never (treated as still). */
    private long resonanceSampleMillis = 0L;

    public FieldPlot() {
    }

    /**
     * Plants the base herb, because an empty variety id is BASE.
     */
    public FieldPlot(String ownerUuid, long nowMillis) {
        this(ownerUuid, nowMillis, "");
    }

    public FieldPlot(String ownerUuid, long nowMillis, String variety) {
        this.ownerUuid = ownerUuid;
        this.lastAccrualMillis = nowMillis;
        this.plantedMillis = nowMillis;
        this.variety = variety == null ? "" : variety;
    }

    public String getOwnerUuid() {
        return ownerUuid;
    }

    public float getBankedProgress() {
        return bankedProgress;
    }

    public void setBankedProgress(float bankedProgress) {
        this.bankedProgress = bankedProgress;
    }

    public long getLastAccrualMillis() {
        return lastAccrualMillis;
    }

    public void setLastAccrualMillis(long lastAccrualMillis) {
        this.lastAccrualMillis = lastAccrualMillis;
    }

    public long getPlantedMillis() {
        return plantedMillis;
    }

    public String getVariety() {
        return variety;
    }

    /** Records a fresh elemental-resonance sample. */
    public void setResonance(float factor, long sampleMillis) {
        this.resonanceFactor = factor;
        this.resonanceSampleMillis = sampleMillis;
    }

    /** Wall-clock millis of the last elemental-resonance sample; {@code 0} = never sampled. */
    public long getResonanceSampleMillis() {
        return resonanceSampleMillis;
    }

    /**
     * The resonance factor to apply for accrual at {@code nowMillis}: the stored factor while the
     * sample is still inside {@code fieldWeatherSampleTtlMinutes}, otherwise {@code 1.0f}. The stored
     * factor isn't cleared; it's just read as stale.
     */
    public float getEffectiveResonance(long nowMillis) {
        // An unsampled plot is neutral no matter what the stored factor holds.
        if (resonanceSampleMillis <= 0L) {
            return 1.0f;
        }
        // A negative ttl is clamped to 0, so only a sample taken at exactly nowMillis counts as
        // fresh.
        float ttlMinutes = Math.max(0f, Cultivation.getDwellingConfig().get().getFieldWeatherSampleTtlMinutes());
        // Example: a ttl of 30 minutes gives 1,800,000 ms. A sample taken at t is used up to
        // t+1,800,000 and ignored from t+1,800,001.
        long ttlMillis = (long) (ttlMinutes * 60000f);
        // A nowMillis earlier than the sample gives a negative gap, so the sample still counts as
        // fresh.
        if (nowMillis - resonanceSampleMillis > ttlMillis) {
            return 1.0f;
        }
        return resonanceFactor;
    }
}
