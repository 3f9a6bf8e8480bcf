/*
 * Records one owner's acceptance of a bounty: the owner uuid, the bounty id, a progress count,
 * three timestamps and an integer grantedMask. The owner and bounty id can only be set through the
 * constructor or the codec. Progress, the completed and claimed timestamps and grantedMask have
 * setters, so they can be updated as the acceptance advances. CODEC writes all seven fields so
 * that acceptances can be kept in the board's Acceptances array.
 */
package plugin.siren.Utils.Bounty;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class BountyAcceptance {
    /**
     * Has seven keyed entries, one per field, each paired with setter and getter lambdas. The int
     * and long entries use Codec.INTEGER and Codec.LONG, matching the field types.
     */
    public static final BuilderCodec<BountyAcceptance> CODEC = BuilderCodec.builder(BountyAcceptance.class, BountyAcceptance::new).append(new KeyedCodec<>("OwnerUuid", Codec.STRING), (o, v) -> o.ownerUuid = v, (o) -> o.ownerUuid).add()
            .append(new KeyedCodec<>("BountyId", Codec.STRING), (o, v) -> o.bountyId = v, (o) -> o.bountyId).add()
            .append(new KeyedCodec<>("Progress", Codec.INTEGER), (o, v) -> o.progress = v, (o) -> o.progress).add()
            .append(new KeyedCodec<>("AcceptedMillis", Codec.LONG), (o, v) -> o.acceptedMillis = v, (o) -> o.acceptedMillis).add()
            .append(new KeyedCodec<>("CompletedMillis", Codec.LONG), (o, v) -> o.completedMillis = v, (o) -> o.completedMillis).add()
            .append(new KeyedCodec<>("ClaimedMillis", Codec.LONG), (o, v) -> o.claimedMillis = v, (o) -> o.claimedMillis).add()
            .append(new KeyedCodec<>("GrantedMask", Codec.INTEGER), (o, v) -> o.grantedMask = v, (o) -> o.grantedMask).add().build();

    private String ownerUuid = "";
    private String bountyId = "";
    /**
     * Holds a plain int counter; nothing in this class compares it against a bounty's target
     * count.
     */
    private int progress;
    private long acceptedMillis;
    /**
     * The long timestamp fields default to zero until the constructor, the codec or a setter
     * assigns them.
     */
    private long completedMillis;
    private long claimedMillis;
    /**
     * Stored as a plain int; this class gives no meaning to its individual bits.
     */
    private int grantedMask;

    public BountyAcceptance() {}

    /**
     * Stores all seven arguments as given, without validation.
     */
    public BountyAcceptance(String ownerUuid, String bountyId, int progress, long acceptedMillis, long completedMillis, long claimedMillis, int grantedMask) {
        this.ownerUuid = ownerUuid;
        this.bountyId = bountyId;
        this.progress = progress;
        this.acceptedMillis = acceptedMillis;
        this.completedMillis = completedMillis;
        this.claimedMillis = claimedMillis;
        this.grantedMask = grantedMask;
    }

    public String getOwnerUuid() { return this.ownerUuid; }
    public String getBountyId() { return this.bountyId; }
    public int getProgress() { return this.progress; }
    /**
     * Accepts any value, including one that is negative or above the target, because it does no
     * clamping.
     */
    public void setProgress(int v) { this.progress = v; }
    public long getAcceptedMillis() { return this.acceptedMillis; }
    public long getCompletedMillis() { return this.completedMillis; }
    public void setCompletedMillis(long v) { this.completedMillis = v; }
    public long getClaimedMillis() { return this.claimedMillis; }
    public void setClaimedMillis(long v) { this.claimedMillis = v; }
    public int getGrantedMask() { return this.grantedMask; }
    /**
     * Replaces the whole mask; any bit merging has to be done by the caller before this call.
     */
    public void setGrantedMask(int v) { this.grantedMask = v; }
}
