/*
 * Item metadata that stores a dish's grade as its enum name in the "Grade" field, read and written
 * through the codecs below; a name that cannot be resolved reads back as PLAIN.
 */
package plugin.siren.Utils.Cooking;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class DishMetadata {
    public static final String KEY = "DishGrade";
    public static final BuilderCodec<DishMetadata> CODEC = BuilderCodec.<DishMetadata>builder(DishMetadata.class, DishMetadata::new)
            .append(
                    new KeyedCodec<>("Grade", Codec.STRING),
                    (meta, value) -> meta.grade = value,
                    meta -> meta.grade
            ).add()
            .build();
    /**
     * Binds the codec to the "DishGrade" key, the same key stampDish writes under, so reads and
     * writes find the same entry.
     */
    public static final KeyedCodec<DishMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    /**
     * Kept as a string so whatever the codec decodes is stored as is; it defaults to PLAIN's name.
     */
    private String grade = DishGrade.PLAIN.name();

    public DishMetadata() {
    }

    public DishMetadata(DishGrade grade) {
        this.grade = grade.name();
    }

    /**
     * fromName returns null for a missing, blank or unknown name, and that null is mapped to PLAIN
     * here so callers never receive null.
     */
    public DishGrade getGrade() {
        DishGrade resolved = DishGrade.fromName(grade);
        return resolved == null ? DishGrade.PLAIN : resolved;
    }

    public void setGrade(DishGrade grade) {
        this.grade = grade.name();
    }
}
