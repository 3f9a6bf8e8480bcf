package plugin.siren.Utils.Dwelling;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Persisted store of every dwelling: personal cave abodes and sect springs alike.
 */
public class DwellingsData {
    /**
     * The KeyedCodec name is the key used in the saved file. Renaming it would stop existing data
     * under it from loading.
     */
    public static final BuilderCodec<DwellingsData> CODEC =
        BuilderCodec.builder(DwellingsData.class, DwellingsData::new)
            .append(new KeyedCodec<>("Dwellings", ArrayCodec.ofBuilderCodec(Dwelling.CODEC, Dwelling[]::new)),
                (d, v) -> d.Dwellings = v, d -> d.Dwellings).add()
            .build();

    /**
     * Defaults to empty, so a fresh file holds no dwellings instead of a null array.
     */
    private Dwelling[] Dwellings = new Dwelling[0];

    /**
     * The getter returns the stored array itself, and the setter replaces the whole array.
     */
    public Dwelling[] getDwellings() { return Dwellings; }
    public void setDwellings(Dwelling[] v) { this.Dwellings = v; }
}
