package plugin.siren.Utils.Refinement;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;

/**
 * A weapon's refinement, stored on the stack under the {@value #KEY} metadata key: the Dao element
 * it was tempered toward and the tier reached.
 */
public class RefinementMetadata {

    /** Metadata key shared by RefinementManager's stamp and read-back. */
    public static final String KEY = "Refinement";

    public static final BuilderCodec<RefinementMetadata> CODEC = BuilderCodec.<RefinementMetadata>builder(
                    RefinementMetadata.class, RefinementMetadata::new)
            .append(new KeyedCodec<>("Element", Codec.STRING),
                    (meta, value) -> meta.element = value,
                    meta -> meta.element).add()
            .append(new KeyedCodec<>("Tier", Codec.INTEGER),
                    (meta, value) -> meta.tier = value,
                    meta -> meta.tier).add()
            .build();
    public static final KeyedCodec<RefinementMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    /** Kept as the enum name so the codec stores a plain string. */
    private String element = "";
    private int tier;

    public RefinementMetadata() {
    }

    public RefinementMetadata(@Nonnull DaoElement element, int tier) {
        this.element = element.name();
        this.tier = tier;
    }

    /** The element, or null when the stored name matches none. */
    @Nullable
    public DaoElement getElement() {
        return DaoElement.fromName(element);
    }

    /** The tier reached, never below 0. */
    public int getTier() {
        return Math.max(0, tier);
    }
}
