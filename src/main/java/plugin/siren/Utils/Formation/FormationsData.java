package plugin.siren.Utils.Formation;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Persisted store of every placed formation, chunk-anchored and altar-anchored alike.
 */
public class FormationsData {
    /**
     * The KeyedCodec name is the key used in the saved file. Renaming it would stop existing data
     * under it from loading.
     */
    public static final BuilderCodec<FormationsData> CODEC =
        BuilderCodec.builder(FormationsData.class, FormationsData::new)
            .append(new KeyedCodec<>("Formations", ArrayCodec.ofBuilderCodec(Formation.CODEC, Formation[]::new)),
                (d, v) -> d.Formations = v, d -> d.Formations).add()
            .build();

    /**
     * Defaults to empty, so a fresh file holds no formations instead of a null array.
     */
    private Formation[] Formations = new Formation[0];

    /**
     * The getter returns the stored array itself, and the setter replaces the whole array.
     */
    public Formation[] getFormations() { return Formations; }
    public void setFormations(Formation[] v) { this.Formations = v; }
}
