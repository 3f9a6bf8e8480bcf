package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * The quality score (0..1) stamped on a herb stack under the {@value #KEY} metadata key. The
 * refine roll averages it over the herbs a refine consumes.
 */
public class AlchemyHerbMetadata {

    /** Metadata key shared by the stamp (AlchemyManager.stampHerbQuality) and the read-back. */
    public static final String KEY = "HerbQuality";

    /**
     * Quality an herb reads as when it carries no stamp: the middle of the 0..1 range, so an
     * unstamped herb neither helps nor hurts the roll much.
     */
    private static final float DEFAULT_QUALITY = 0.5f;

    public static final BuilderCodec<AlchemyHerbMetadata> CODEC = BuilderCodec.<AlchemyHerbMetadata>builder(
                    AlchemyHerbMetadata.class, AlchemyHerbMetadata::new)
            .append(new KeyedCodec<>("Quality", Codec.FLOAT),
                    (meta, value) -> meta.quality = value,
                    meta -> meta.quality).add()
            .build();
    public static final KeyedCodec<AlchemyHerbMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    private float quality = DEFAULT_QUALITY;

    public AlchemyHerbMetadata() {
    }

    public AlchemyHerbMetadata(float quality) {
        this.quality = quality;
    }

    /**
     * The stored score, clamped to 0..1 on read. NaN and infinities read as 0, so a damaged
     * stamp can never push the refine roll outside its range.
     */
    public float getQuality() {
        if (!Float.isFinite(quality)) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, quality));
    }
}
