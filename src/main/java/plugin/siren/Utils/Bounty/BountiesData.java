/*
 * Holds the saved state of the bounty board: the bounties currently posted, a long timestamp for
 * when the board is next due to rotate, and every player acceptance. CODEC reads and writes all
 * three together under the keys Board, RotationDueMillis and Acceptances.
 */
package plugin.siren.Utils.Bounty;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class BountiesData {
    /**
     * Each append links a key to a setter lambda for decoding and a getter lambda for encoding.
     * The two array keys reuse the element classes' own CODECs and build typed arrays through the
     * Bounty[]::new and BountyAcceptance[]::new factories.
     */
    public static final BuilderCodec<BountiesData> CODEC = BuilderCodec.builder(BountiesData.class, BountiesData::new)
            .append(new KeyedCodec<>("Board", ArrayCodec.ofBuilderCodec(Bounty.CODEC, Bounty[]::new)), (o, v) -> o.Board = v, (o) -> o.Board)
            .add()
            .append(new KeyedCodec<>("RotationDueMillis", Codec.LONG), (o, v) -> o.RotationDueMillis = v, (o) -> o.RotationDueMillis)
            .add()
            .append(new KeyedCodec<>("Acceptances", ArrayCodec.ofBuilderCodec(BountyAcceptance.CODEC, BountyAcceptance[]::new)), (o, v) -> o.Acceptances = v, (o) -> o.Acceptances)
            .add().build();

    /**
     * Starts as an empty array, so a freshly constructed instance has a board with no entries
     * rather than null.
     */
    private Bounty[] Board = new Bounty[0];
    private long RotationDueMillis;
    private BountyAcceptance[] Acceptances = new BountyAcceptance[0];

    /**
     * Returns the stored array itself, not a copy, so changes made to its slots change this
     * object's state.
     */
    public Bounty[] getBoard() { return this.Board; }
    public void setBoard(Bounty[] v) { this.Board = v; }
    public long getRotationDueMillis() { return this.RotationDueMillis; }
    public void setRotationDueMillis(long v) { this.RotationDueMillis = v; }
    public BountyAcceptance[] getAcceptances() { return this.Acceptances; }
    public void setAcceptances(BountyAcceptance[] v) { this.Acceptances = v; }
}
