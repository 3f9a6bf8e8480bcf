package plugin.siren.ECS.Dao;

import com.hypixel.hytale.server.core.Message;

import java.util.function.DoubleSupplier;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Text;

/**
 * One Personal Dao (a Way): a key, its display texts, and the comprehension it takes to manifest
 * and to master it. The two thresholds are read through suppliers, so a config edit applies at
 * once without re-registering the Way.
 */
public final class PersonalDao {

    private final String key;
    private final String nameKey;
    private final String howToKey;
    private final String effectKey;
    private final DoubleSupplier maxComprehension;
    private final DoubleSupplier manifestThreshold;

    /**
     * @param key               the id comprehension is stored under ("sword", "slaughter", ...)
     * @param nameKey           message key of the Way's name
     * @param howToKey          message key telling how the Way is comprehended
     * @param effectKey         message key describing what the Way does once manifested, with a
     *                          {@code percent} parameter for its current strength
     * @param maxComprehension  the comprehension at which the Way is mastered
     * @param manifestThreshold the comprehension at which the Way can manifest
     */
    public PersonalDao(@Nonnull String key, @Nonnull String nameKey, @Nonnull String howToKey,
                       @Nonnull String effectKey, @Nonnull DoubleSupplier maxComprehension,
                       @Nonnull DoubleSupplier manifestThreshold) {
        this.key = key;
        this.nameKey = nameKey;
        this.howToKey = howToKey;
        this.effectKey = effectKey;
        this.maxComprehension = maxComprehension;
        this.manifestThreshold = manifestThreshold;
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    @Nonnull
    public Message getName() {
        return Text.of(nameKey);
    }

    @Nonnull
    public Message getHowToComprehend() {
        return Text.of(howToKey);
    }

    /** What the Way does at {@code fraction} (0..1) of its max comprehension. */
    @Nonnull
    public Message getEffect(float fraction) {
        return Text.of(effectKey).param("percent", Math.round(Math.max(0f, Math.min(1f, fraction)) * 100f));
    }

    /** Never below 1, so a fraction of it never divides by zero. */
    public float getMaxComprehension() {
        return (float) Math.max(1.0, maxComprehension.getAsDouble());
    }

    /** Never above the max, so a manifest threshold is always reachable. */
    public float getManifestThreshold() {
        return (float) Math.max(0.0, Math.min(getMaxComprehension(), manifestThreshold.getAsDouble()));
    }
}
