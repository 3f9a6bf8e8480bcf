package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * The refine grade stamped on a pill stack under the {@value #KEY} metadata key.
 */
public class AlchemyPillMetadata {

    /** Metadata key shared by the stamp (AlchemyManager.stampGrade) and the read-back. */
    public static final String KEY = "AlchemyGrade";

    public static final BuilderCodec<AlchemyPillMetadata> CODEC = BuilderCodec.<AlchemyPillMetadata>builder(
                    AlchemyPillMetadata.class, AlchemyPillMetadata::new)
            .append(new KeyedCodec<>("Grade", Codec.STRING),
                    (meta, value) -> meta.grade = value,
                    meta -> meta.grade).add()
            .build();
    public static final KeyedCodec<AlchemyPillMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    /**
     * Kept as the enum name so the codec stores a plain string. An instance built through the
     * no-arg constructor reads as LOW.
     */
    private String grade = PillGrade.LOW.name();

    public AlchemyPillMetadata() {
    }

    public AlchemyPillMetadata(@Nonnull PillGrade grade) {
        this.grade = grade.name();
    }

    /**
     * A stored name that matches no grade resolves to LOW, so this never returns null.
     */
    @Nonnull
    public PillGrade getGrade() {
        PillGrade resolved = PillGrade.fromName(grade);
        return resolved == null ? PillGrade.LOW : resolved;
    }
}
