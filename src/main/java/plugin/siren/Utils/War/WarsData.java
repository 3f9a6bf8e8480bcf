/*
 * Persisted holder for war state, encoding four arrays under the keys Sieges, Cooldowns,
 * PairCooldowns and Suppressions, each with its element type's CODEC. Setters replace an array
 * whole, so callers build a new array and set it.
 */
package plugin.siren.Utils.War;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class WarsData {
    /**
     * Each append pairs a key with a setter lambda used on decode and a getter lambda used on
     * encode; the key strings are the stored names, so renaming one changes the saved format.
     */
    public static final BuilderCodec<WarsData> CODEC =
        BuilderCodec.builder(WarsData.class, WarsData::new)
            .append(new KeyedCodec<>("Sieges", ArrayCodec.ofBuilderCodec(Siege.CODEC, Siege[]::new)),
                (d, v) -> d.Sieges = v, d -> d.Sieges).add()
            .append(new KeyedCodec<>("Cooldowns", ArrayCodec.ofBuilderCodec(WarCooldown.CODEC, WarCooldown[]::new)),
                (d, v) -> d.Cooldowns = v, d -> d.Cooldowns).add()
            .append(new KeyedCodec<>("PairCooldowns", ArrayCodec.ofBuilderCodec(PairCooldown.CODEC, PairCooldown[]::new)),
                (d, v) -> d.PairCooldowns = v, d -> d.PairCooldowns).add()
            .append(new KeyedCodec<>("Suppressions", ArrayCodec.ofBuilderCodec(HallSuppression.CODEC, HallSuppression[]::new)),
                (d, v) -> d.Suppressions = v, d -> d.Suppressions).add()
            .build();

    /**
     * Every array starts empty rather than null, so a fresh instance holds no sieges, cooldowns or
     * suppressions.
     */
    private Siege[] Sieges = new Siege[0];
    private WarCooldown[] Cooldowns = new WarCooldown[0];
    private PairCooldown[] PairCooldowns = new PairCooldown[0];
    private HallSuppression[] Suppressions = new HallSuppression[0];

    public Siege[] getSieges() { return Sieges; }
    public void setSieges(Siege[] v) { this.Sieges = v; }

    public WarCooldown[] getCooldowns() { return Cooldowns; }
    public void setCooldowns(WarCooldown[] v) { this.Cooldowns = v; }

    public PairCooldown[] getPairCooldowns() { return PairCooldowns; }
    public void setPairCooldowns(PairCooldown[] v) { this.PairCooldowns = v; }

    public HallSuppression[] getSuppressions() { return Suppressions; }
    public void setSuppressions(HallSuppression[] v) { this.Suppressions = v; }
}
