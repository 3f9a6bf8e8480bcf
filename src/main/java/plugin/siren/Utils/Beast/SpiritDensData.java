package plugin.siren.Utils.Beast;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * The persisted spirit-beast-den list, wrapped in an object under the {@code "Dens"} key. Saved by
 * {@link SpiritDenManager}.
 */
public class SpiritDensData {

    /**
     * Stored as an object whose "Dens" key holds an array of dens, each encoded with
     * SpiritDen.CODEC.
     */
    public static final BuilderCodec<SpiritDensData> CODEC = BuilderCodec.builder(SpiritDensData.class, SpiritDensData::new)
            .append(new KeyedCodec<>("Dens", ArrayCodec.ofBuilderCodec(SpiritDen.CODEC, SpiritDen[]::new)),
                    (data, value) -> data.Dens = value, data -> data.Dens)
            .add()
            .build();

    /**
     * Starts empty, so a new data object yields no dens rather than null.
     */
    private SpiritDen[] Dens = new SpiritDen[0];

    public SpiritDen[] getDens() {
        return Dens;
    }

    public void setDens(SpiritDen[] dens) {
        Dens = dens;
    }
}
