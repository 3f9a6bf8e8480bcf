package plugin.siren.Utils.Expedition;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * The persisted beast-expedition ledger, wrapped in an object under the {@code "Expeditions"} key.
 * Saved by {@link ExpeditionManager}.
 */
public class ExpeditionsData {

    /**
     * Stored as an object whose "Expeditions" key holds an array of entries, each encoded with
     * Expedition.CODEC.
     */
    public static final BuilderCodec<ExpeditionsData> CODEC = BuilderCodec.builder(ExpeditionsData.class, ExpeditionsData::new)
            .append(new KeyedCodec<>("Expeditions", ArrayCodec.ofBuilderCodec(Expedition.CODEC, Expedition[]::new)),
                    (data, value) -> data.Expeditions = value, data -> data.Expeditions)
            .add()
            .build();

    /**
     * Starts empty, so a new data object yields no expeditions rather than null.
     */
    private Expedition[] Expeditions = new Expedition[0];

    public Expedition[] getExpeditions() {
        return Expeditions;
    }

    public void setExpeditions(Expedition[] expeditions) {
        Expeditions = expeditions;
    }
}
