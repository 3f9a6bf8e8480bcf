/*
 * Describes one posted bounty: its id, a type id, a target key, a target count, three reward
 * values and a posted timestamp. CODEC maps all eight fields to keyed entries so bounties can be
 * stored inside the board array. Apart from the codec's setter lambdas, which write the fields
 * directly, the class has no setters. Its values are therefore fixed once it is constructed or
 * decoded.
 */
package plugin.siren.Utils.Bounty;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class Bounty {
    /**
     * Every append ends with add(), and build() is called only after the last entry. The keys here
     * are the names the stored data uses, so renaming one changes what is read and written.
     */
    public static final BuilderCodec<Bounty> CODEC = BuilderCodec.builder(Bounty.class, Bounty::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (o, v) -> o.id = v, (o) -> o.id).add()
            .append(new KeyedCodec<>("TypeId", Codec.STRING), (o, v) -> o.typeId = v, (o) -> o.typeId).add()
            .append(new KeyedCodec<>("TargetKey", Codec.STRING), (o, v) -> o.targetKey = v, (o) -> o.targetKey).add()
            .append(new KeyedCodec<>("TargetCount", Codec.INTEGER), (o, v) -> o.targetCount = v, (o) -> o.targetCount).add()
            .append(new KeyedCodec<>("RewardQi", Codec.FLOAT), (o, v) -> o.rewardQi = v, (o) -> o.rewardQi).add()
            .append(new KeyedCodec<>("RewardPillEffect", Codec.STRING), (o, v) -> o.rewardPillEffect = v, (o) -> o.rewardPillEffect).add()
            .append(new KeyedCodec<>("RewardManualId", Codec.STRING), (o, v) -> o.rewardManualId = v, (o) -> o.rewardManualId).add()
            .append(new KeyedCodec<>("PostedMillis", Codec.LONG), (o, v) -> o.postedMillis = v, (o) -> o.postedMillis)
            .add().build();

    /**
     * Strings default to empty rather than null, and numeric fields default to zero, until the
     * constructor or the codec assigns them.
     */
    private String id = "";
    private String typeId = "";
    private String targetKey = "";
    private int targetCount;
    private float rewardQi;
    private String rewardPillEffect = "";
    private String rewardManualId = "";
    private long postedMillis;

    /**
     * Used as the factory in CODEC, which fills the fields afterwards through its setter lambdas.
     */
    public Bounty() {}

    /**
     * Assigns each argument as given, with no checks, so null strings or a negative count pass
     * straight through.
     */
    public Bounty(String id, String typeId, String targetKey, int targetCount, float rewardQi, String rewardPillEffect, String rewardManualId, long postedMillis) {
        this.id = id;
        this.typeId = typeId;
        this.targetKey = targetKey;
        this.targetCount = targetCount;
        this.rewardQi = rewardQi;
        this.rewardPillEffect = rewardPillEffect;
        this.rewardManualId = rewardManualId;
        this.postedMillis = postedMillis;
    }

    /**
     * Only getters follow, which keeps a constructed bounty read-only to other code.
     */
    public String getId() { return this.id; }
    public String getTypeId() { return this.typeId; }
    public String getTargetKey() { return this.targetKey; }
    public int getTargetCount() { return this.targetCount; }
    public float getRewardQi() { return this.rewardQi; }
    public String getRewardPillEffect() { return this.rewardPillEffect; }
    public String getRewardManualId() { return this.rewardManualId; }
    public long getPostedMillis() { return this.postedMillis; }
}
