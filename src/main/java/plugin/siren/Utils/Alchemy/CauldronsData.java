package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * The on-disk shape for the placed pill cauldrons - a single array, loaded whole at startup and
 * written back whole on every place/move.
 */
public class CauldronsData {

    public static final BuilderCodec<CauldronsData> CODEC = BuilderCodec.builder(CauldronsData.class, CauldronsData::new)
            .append(new KeyedCodec<>("Cauldrons", ArrayCodec.ofBuilderCodec(Cauldron.CODEC, Cauldron[]::new)),
                    (data, value) -> data.Cauldrons = value, data -> data.Cauldrons).add()
            .build();

    /** Starts empty, so a fresh instance reports no cauldrons rather than null. */
    private Cauldron[] Cauldrons = new Cauldron[0];

    public Cauldron[] getCauldrons() {
        return Cauldrons;
    }

    /** Keeps the given array reference; CauldronManager passes a fresh snapshot on every save. */
    public void setCauldrons(Cauldron[] cauldrons) {
        this.Cauldrons = cauldrons;
    }
}
