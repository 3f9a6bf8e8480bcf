package plugin.siren.Utils.Sect;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Persisted store of every sect, Forming and hall-holding alike.
 */
public class SectsData {
    /**
     * The KeyedCodec name is the key used in the saved file. Renaming it would stop existing data
     * under it from loading.
     */
    public static final BuilderCodec<SectsData> CODEC =
        BuilderCodec.builder(SectsData.class, SectsData::new)
            .append(new KeyedCodec<>("Sects", ArrayCodec.ofBuilderCodec(Sect.CODEC, Sect[]::new)),
                (d, v) -> d.Sects = v, d -> d.Sects).add()
            .build();

    /**
     * Defaults to empty, so a fresh file holds no sects instead of a null array.
     */
    private Sect[] Sects = new Sect[0];

    /**
     * The getter returns the stored array itself, and the setter replaces the whole array.
     */
    public Sect[] getSects() { return Sects; }
    public void setSects(Sect[] v) { this.Sects = v; }
}
