/*
 * Root object of the hearth data file: a single array of SpiritHearth entries under "Hearths",
 * each element decoded with SpiritHearth.CODEC.
 */
package plugin.siren.Utils.Cooking;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class SpiritHearthsData {

    public static final BuilderCodec<SpiritHearthsData> CODEC = BuilderCodec.<SpiritHearthsData>builder(SpiritHearthsData.class, SpiritHearthsData::new)
            .append(
                    new KeyedCodec<>("Hearths", ArrayCodec.ofBuilderCodec(SpiritHearth.CODEC, SpiritHearth[]::new)),
                    (data, value) -> data.Hearths = value,
                    data -> data.Hearths
            ).add()
            .build();

    /**
     * Starts empty, so getHearths on a fresh instance returns an empty array rather than null.
     */
    private SpiritHearth[] Hearths = new SpiritHearth[0];

    public SpiritHearth[] getHearths() {
        return Hearths;
    }

    /**
     * Keeps the given array itself; SpiritHearthManager passes a new array built by toArray.
     */
    public void setHearths(SpiritHearth[] hearths) {
        this.Hearths = hearths;
    }
}
