/*
 * Stores the rift's pending rewards together with a single cooldown timestamp, and CODEC persists
 * both fields. Each reward is matched to a player by comparing its UUID string. The add, remove
 * and drain methods are synchronized, and each one builds a new array and swaps it in, so it never
 * edits the current array in place. getRewardsFor only reads the unclaimed matches, while
 * drainRewardsFor marks those matches claimed and removes them from the stored array.
 */
package plugin.siren.Utils.Rift;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class RiftData {

    /**
     * Each setter lambda writes straight into the private field, and each getter lambda reads from
     * it, so there are no public setters involved in decoding.
     */
    public static final BuilderCodec<RiftData> CODEC = BuilderCodec.builder(RiftData.class, RiftData::new)
            .append(new KeyedCodec<>("PendingRewards", ArrayCodec.ofBuilderCodec(PendingReward.CODEC,
                    PendingReward[]::new)),
                    (data, value) -> data.PendingRewards = value,
                    data -> data.PendingRewards)
                    .add()
            .append(new KeyedCodec<>("NextRiftAllowedAtMillis", Codec.LONG),
                    (data, value) -> data.NextRiftAllowedAtMillis = value,
                    data -> data.NextRiftAllowedAtMillis)
                    .add()
            .build();

    /**
     * Starts as an empty array, so a freshly built instance can be looped over without a null
     * check.
     */
    private PendingReward[] PendingRewards = new PendingReward[0];
    private long NextRiftAllowedAtMillis = 0L;

    public RiftData() {
    }

    public PendingReward[] getPendingRewards() {
        return this.PendingRewards;
    }

    public void setPendingRewards(PendingReward[] rewards) {
        this.PendingRewards = rewards;
    }

    public long getNextRiftAllowedAtMillis() {
        return NextRiftAllowedAtMillis;
    }

    public void setNextRiftAllowedAtMillis(long value) {
        this.NextRiftAllowedAtMillis = value;
    }

    public synchronized void addPendingReward(PendingReward reward) {
        // List.of gives an immutable list, so it is copied into an ArrayList before adding;
        // List.of throws NullPointerException if the array holds a null element.
        java.util.List<PendingReward> list = new java.util.ArrayList<>(java.util.List.of(this.PendingRewards));
        list.add(reward);
        this.PendingRewards = list.toArray(new PendingReward[0]);
    }

    public synchronized void removePendingReward(PendingReward reward) {
        java.util.List<PendingReward> list = new java.util.ArrayList<>(java.util.List.of(this.PendingRewards));
        // Matches by identity, not equals, so only this exact object is removed, including
        // repeated entries of that same object.
        list.removeIf(pendingReward -> pendingReward == reward);
        this.PendingRewards = list.toArray(new PendingReward[0]);
    }

    /**
     * Returns a new list of the unclaimed rewards whose stored UUID string equals the given UUID,
     * ignoring case, and leaves the array unchanged; an uppercase stored string still matches the
     * lowercase output of UUID.toString().
     */
    public synchronized java.util.List<PendingReward> getRewardsFor(java.util.UUID playerUuid) {
        String needle = playerUuid.toString();
        java.util.List<PendingReward> matches = new java.util.ArrayList<>();
        for (PendingReward reward : this.PendingRewards) {
            if (reward.isClaimed() || !reward.getPlayerUuid().equalsIgnoreCase(needle)) {
                continue;
            }
            matches.add(reward);
        }
        return matches;
    }

    /**
     * Works in one pass: each unclaimed match is flagged claimed and returned, and everything else
     * is kept. For example, [A(p, unclaimed), B(p, claimed), C(q)] drained for p returns [A] and
     * leaves [B, C].
     */
    public synchronized java.util.List<PendingReward> drainRewardsFor(java.util.UUID playerUuid) {
        String needle = playerUuid.toString();
        java.util.List<PendingReward> matches = new java.util.ArrayList<>();
        java.util.List<PendingReward> remaining = new java.util.ArrayList<>();
        for (PendingReward reward : this.PendingRewards) {
            if (!reward.isClaimed() && reward.getPlayerUuid().equalsIgnoreCase(needle)) {
                reward.setClaimed(true);
                matches.add(reward);
            } else {
                remaining.add(reward);
            }
        }
        this.PendingRewards = remaining.toArray(new PendingReward[0]);
        return matches;
    }

    /**
     * One reward entry; after construction only the claimed flag changes, through setClaimed.
     */
    public static final class PendingReward {

        /**
         * Maps six keys onto the six private fields; Amount and QiAmount are stored as floats and
         * GrantedAtMillis as a long.
         */
        public static final BuilderCodec<PendingReward> CODEC = BuilderCodec.builder(PendingReward.class, PendingReward::new)
                .append(new KeyedCodec<>("PlayerUuid", Codec.STRING),
                        (reward, value) -> reward.playerUuid = value,
                        reward -> reward.playerUuid)
                        .add()
                .append(new KeyedCodec<>("RewardType", Codec.STRING),
                        (reward, value) -> reward.rewardType = value,
                        reward -> reward.rewardType)
                        .add()
                .append(new KeyedCodec<>("Amount", Codec.FLOAT),
                        (reward, value) -> reward.amount = value,
                        reward -> reward.amount)
                        .add()
                .append(new KeyedCodec<>("QiAmount", Codec.FLOAT),
                        (reward, value) -> reward.qiAmount = value,
                        reward -> reward.qiAmount)
                        .add()
                .append(new KeyedCodec<>("GrantedAtMillis", Codec.LONG),
                        (reward, value) -> reward.grantedAtMillis = value,
                        reward -> reward.grantedAtMillis)
                        .add()
                .append(new KeyedCodec<>("Claimed", Codec.BOOLEAN),
                        (reward, value) -> reward.claimed = value,
                        reward -> reward.claimed)
                        .add()
                .build();

        private String playerUuid = "";
        private String rewardType = "";
        private float amount;
        private float qiAmount;
        private long grantedAtMillis;
        private boolean claimed;

        public PendingReward() {
        }

        /**
         * Rewards made through this constructor always start unclaimed, so getRewardsFor and
         * drainRewardsFor can pick them up.
         */
        public PendingReward(String playerUuid, String rewardType, float amount, float qiAmount, long grantedAtMillis) {
            this.playerUuid = playerUuid;
            this.rewardType = rewardType;
            this.amount = amount;
            this.qiAmount = qiAmount;
            this.grantedAtMillis = grantedAtMillis;
            this.claimed = false;
        }

        public String getPlayerUuid() {
            return this.playerUuid;
        }

        public String getRewardType() {
            return this.rewardType;
        }

        public float getAmount() {
            return this.amount;
        }

        public float getQiAmount() {
            return this.qiAmount;
        }

        public long getGrantedAtMillis() {
            return this.grantedAtMillis;
        }

        public boolean isClaimed() {
            return this.claimed;
        }

        public void setClaimed(boolean claimed) {
            this.claimed = claimed;
        }
    }
}
