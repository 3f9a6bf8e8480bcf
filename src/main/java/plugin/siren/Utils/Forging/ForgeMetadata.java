package plugin.siren.Utils.Forging;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Alchemy.PillGrade;

/**
 * A forged weapon's state, stored on the stack under the {@value #KEY} metadata key: the tier it
 * was forged to and the cosmetic grade of its last successful forge.
 */
public class ForgeMetadata {

    /** Metadata key shared by ForgingManager's stamp and read-back. */
    public static final String KEY = "Forging";

    public static final BuilderCodec<ForgeMetadata> CODEC = BuilderCodec.<ForgeMetadata>builder(
                    ForgeMetadata.class, ForgeMetadata::new)
            .append(new KeyedCodec<>("Tier", Codec.INTEGER),
                    (meta, value) -> meta.tier = value,
                    meta -> meta.tier).add()
            .append(new KeyedCodec<>("Grade", Codec.STRING),
                    (meta, value) -> meta.grade = value,
                    meta -> meta.grade).add()
            .build();
    public static final KeyedCodec<ForgeMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    private int tier;
    /** Kept as the enum name; forging shares the four-step grade ladder of alchemy. */
    private String grade = PillGrade.LOW.name();

    public ForgeMetadata() {
    }

    public ForgeMetadata(int tier, @Nonnull PillGrade grade) {
        this.tier = tier;
        this.grade = grade.name();
    }

    /** The forged tier, never below 0. */
    public int getTier() {
        return Math.max(0, tier);
    }

    /** A stored name that matches no grade resolves to LOW. */
    @Nonnull
    public PillGrade getGrade() {
        PillGrade resolved = PillGrade.fromName(grade);
        return resolved == null ? PillGrade.LOW : resolved;
    }
}
