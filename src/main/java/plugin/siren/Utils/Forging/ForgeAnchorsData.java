package plugin.siren.Utils.Forging;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * The on-disk shape for the placed forge anchors - a single array, loaded whole at startup and
 * written back whole on every place/move.
 */
public class ForgeAnchorsData {

    public static final BuilderCodec<ForgeAnchorsData> CODEC = BuilderCodec.builder(ForgeAnchorsData.class, ForgeAnchorsData::new)
            .append(new KeyedCodec<>("Anchors", ArrayCodec.ofBuilderCodec(ForgeAnchor.CODEC, ForgeAnchor[]::new)),
                    (data, value) -> data.Anchors = value, data -> data.Anchors).add()
            .build();

    /** Starts empty, so a fresh instance reports no anchors rather than null. */
    private ForgeAnchor[] Anchors = new ForgeAnchor[0];

    public ForgeAnchor[] getAnchors() {
        return Anchors;
    }

    /** Keeps the given array reference; ForgeAnchorManager passes a fresh snapshot on every save. */
    public void setAnchors(ForgeAnchor[] anchors) {
        this.Anchors = anchors;
    }
}
