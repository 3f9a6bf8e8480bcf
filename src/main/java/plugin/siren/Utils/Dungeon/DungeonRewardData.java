/*
 * Keeps the queue of undelivered dungeon rewards and serializes it through a codec. Callers append
 * with addPendingReward and later drainRewardsFor removes one player's unclaimed entries and hands
 * them back. Both methods lock the same instance and swap the whole array rather than editing it
 * in place, so each drain sees every reward added before it.
 */
package plugin.siren.Utils.Dungeon;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted dungeon reward ledger.
 *
 * <p>Holds the {@link PendingReward} queue: contribution rewards a won dungeon run granted to
 * players that are waiting to be delivered (on the spot for online contributors, on their next
 * login otherwise).</p>
 */
public class DungeonRewardData {

    /**
     * Stores the queue under the key PendingRewards as an array whose elements are each encoded by
     * PendingReward.CODEC.
     */
    public static final BuilderCodec<DungeonRewardData> CODEC = BuilderCodec.builder(DungeonRewardData.class, DungeonRewardData::new)
            .append(new KeyedCodec<>("PendingRewards", ArrayCodec.ofBuilderCodec(PendingReward.CODEC, PendingReward[]::new)),
                    (data, arr) -> data.PendingRewards = arr,
                    data -> data.PendingRewards).add()
            .build();

    /**
     * Starts empty, so draining data that was never loaded returns an empty list.
     */
    private PendingReward[] PendingRewards = new PendingReward[0];

    public synchronized void addPendingReward(PendingReward reward) {
        // List.of gives an immutable list, so it is copied into an ArrayList before appending;
        // List.of throws NullPointerException if the array holds a null entry.
        List<PendingReward> list = new ArrayList<>(List.of(PendingRewards));
        list.add(reward);
        PendingRewards = list.toArray(new PendingReward[0]);
    }

    /**
     * Atomically claims every unclaimed reward for {@code playerUuid} (matched ignoring case):
     * marks them claimed and removes them from the queue in one synchronized pass, returning just
     * that player's rewards (possibly empty).
     */
    public synchronized List<PendingReward> drainRewardsFor(String playerUuid) {
        List<PendingReward> claimed = new ArrayList<>();
        List<PendingReward> kept = new ArrayList<>();
        // Example: queue [A for u1, B for u2, C for u1 already claimed], draining u1 returns [A]
        // and leaves [B, C], because a claimed entry is kept rather than returned again.
        for (PendingReward reward : PendingRewards) {
            // Matching ignores case, so the same UUID written in upper or lower case claims the
            // same rewards.
            if (!reward.isClaimed() && reward.getPlayerUuid().equalsIgnoreCase(playerUuid)) {
                reward.setClaimed(true);
                claimed.add(reward);
            } else {
                kept.add(reward);
            }
        }
        // The queue is replaced only after the loop finishes, so the array being iterated is never
        // altered mid-pass.
        PendingRewards = kept.toArray(new PendingReward[0]);
        return claimed;
    }

    public static final class PendingReward {

        /**
         * Each key names one saved field, so renaming a key strands rewards already stored under
         * the old name.
         */
        public static final BuilderCodec<PendingReward> CODEC = BuilderCodec.builder(PendingReward.class, PendingReward::new)
                .append(new KeyedCodec<>("PlayerUuid", Codec.STRING),
                        (r, v) -> r.playerUuid = v,
                        r -> r.playerUuid).add()
                .append(new KeyedCodec<>("RewardType", Codec.STRING),
                        (r, v) -> r.rewardType = v,
                        r -> r.rewardType).add()
                .append(new KeyedCodec<>("Amount", Codec.INTEGER),
                        (r, v) -> r.amount = v,
                        r -> r.amount).add()
                .append(new KeyedCodec<>("GrantedAtMillis", Codec.LONG),
                        (r, v) -> r.grantedAtMillis = v,
                        r -> r.grantedAtMillis).add()
                .append(new KeyedCodec<>("Claimed", Codec.BOOLEAN),
                        (r, v) -> r.claimed = v,
                        r -> r.claimed).add()
                .build();

        private String  playerUuid;
        private String  rewardType;
        private int     amount;
        private long    grantedAtMillis;
        /** True once this reward has been drained for delivery. */
        private boolean claimed;

        /**
         * Used by the codec, which then sets each field from saved data.
         */
        public PendingReward() {
            this.playerUuid      = "";
            this.rewardType      = "";
            this.amount          = 0;
            this.grantedAtMillis = 0L;
            this.claimed         = false;
        }

        /**
         * A newly granted reward always starts unclaimed.
         */
        public PendingReward(String playerUuid, String rewardType, int amount, long grantedAtMillis) {
            this.playerUuid      = playerUuid;
            this.rewardType      = rewardType;
            this.amount          = amount;
            this.grantedAtMillis = grantedAtMillis;
            this.claimed         = false;
        }

        public String getPlayerUuid()     { return playerUuid; }
        public String getRewardType()     { return rewardType; }
        public int getAmount()            { return amount; }
        public long getGrantedAtMillis()  { return grantedAtMillis; }
        public boolean isClaimed()        { return claimed; }
        public void setClaimed(boolean claimed) { this.claimed = claimed; }
    }
}
