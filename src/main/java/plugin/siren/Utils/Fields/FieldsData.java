/*
 * Holds the saved field plots, which the codec reads and writes under the key "Plots" as an array
 * of FieldPlot entries.
 */
package plugin.siren.Utils.Fields;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class FieldsData {
    public static final BuilderCodec<FieldsData> CODEC = BuilderCodec.builder(FieldsData.class, FieldsData::new)
            .append(new KeyedCodec<>("Plots", ArrayCodec.ofBuilderCodec(FieldPlot.CODEC, FieldPlot[]::new)),
                    (data, value) -> data.Plots = value, data -> data.Plots).add()
            .build();

    /**
     * Starts empty, so a data file with no saved plots yields no plots rather than null.
     */
    private FieldPlot[] Plots = new FieldPlot[0];

    public FieldPlot[] getPlots() {
        return Plots;
    }

    /**
     * Replaces the whole array reference; callers pass the full plot set each time.
     */
    public void setPlots(FieldPlot[] plots) {
        this.Plots = plots;
    }
}
