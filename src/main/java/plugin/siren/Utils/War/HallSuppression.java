/*
 * Records a suppression against one sect as a step count plus an expiry time, stored and loaded
 * through a keyed builder codec. isActive needs both parts: a positive step count and a moment
 * before the expiry. The public no-argument constructor supplies the instance the codec fills. The
 * package-private constructor sets all three fields for code in this package.
 */
package plugin.siren.Utils.War;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

public class HallSuppression {
    /**
     * On decode, each key's value is written into its field by the setter lambda. On encode, it is
     * read back by the getter lambda.
     */
    public static final BuilderCodec<HallSuppression> CODEC = BuilderCodec.builder(HallSuppression.class,
                    HallSuppression::new).append(new KeyedCodec<>("SectName", Codec.STRING),
                    (suppression, value) -> suppression.sectName = value, suppression -> suppression.sectName).add()
            .append(new KeyedCodec<>("SuppressedUntilMillis", Codec.LONG),
                    (suppression, value) -> suppression.suppressedUntilMillis = value,
                    suppression -> suppression.suppressedUntilMillis).add()
            .append(new KeyedCodec<>("SuppressionSteps", Codec.INTEGER),
                    (suppression, value) -> suppression.suppressionSteps = value,
                    suppression -> suppression.suppressionSteps).add()
            .build();

    /**
     * Starts empty rather than null, so a record built with the no-argument constructor still
     * returns a string from getSectName.
     */
    private String sectName = "";
    private long suppressedUntilMillis;
    private int suppressionSteps;

    public HallSuppression() {
    }

    HallSuppression(@Nonnull String sectName, long suppressedUntilMillis, int suppressionSteps) {
        this.sectName = sectName;
        this.suppressedUntilMillis = suppressedUntilMillis;
        this.suppressionSteps = suppressionSteps;
    }

    public String getSectName() {
        return sectName;
    }

    public long getSuppressedUntilMillis() {
        return suppressedUntilMillis;
    }

    public int getSuppressionSteps() {
        return suppressionSteps;
    }

    // True while the suppression is in force at the given moment.
    public boolean isActive(long nowMillis) {
        // Both conditions must hold, and the time test is strict. With steps 2 and expiry 10000,
        // now 9999 is active and now 10000 is not. With steps 0 the record is inactive at any
        // time.
        return suppressionSteps > 0 && nowMillis < suppressedUntilMillis;
    }
}
