package plugin.siren.Utils.Quest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An immutable quest chain: an ordered list of {@link QuestStep}s and the {@link QuestReward}s
 * paid once the last step is done. Built once through the {@link Builder} and registered in
 * {@link QuestRegistry}; per-player progress lives in {@link QuestProgress}.
 *
 * <p>A chain with a wandering giver is offered by that NPC, which {@link QuestGiverManager}
 * keeps in each world; a chain without one is only ever granted by code (the campaign grants its
 * chapters' chains).
 */
public final class QuestChain {

    private final String id;
    private final String nameKey;
    private final IntSupplier minRealmOrdinal;
    private final List<QuestStep> steps;
    private final List<QuestReward> rewards;
    @Nullable
    private final String giverRoleId;

    private QuestChain(@Nonnull Builder builder) {
        this.id = builder.id;
        this.nameKey = builder.nameKey;
        this.minRealmOrdinal = builder.minRealmOrdinal;
        this.steps = List.copyOf(builder.steps);
        this.rewards = List.copyOf(builder.rewards);
        this.giverRoleId = builder.giverRoleId;
    }

    @Nonnull
    public static Builder builder(@Nonnull String id) {
        return new Builder(id);
    }

    /**
     * The giver's line for step {@code stepNumber} (1-based) of chain {@code chainId}: the part of
     * the id after its first colon names it, so "cultivation:rootsOfRuinCh1" and 2 give
     * {@code server.cultivation.quest.rootsOfRuinCh1.step2}.
     */
    @Nonnull
    public static String dialogKeyFor(@Nonnull String chainId, int stepNumber) {
        return keyPrefix(chainId) + "step" + stepNumber;
    }

    /** {@code server.cultivation.quest.<id after the colon>.}, the root of a chain's own keys. */
    @Nonnull
    static String keyPrefix(@Nonnull String chainId) {
        int colon = chainId.indexOf(':');
        return "server.cultivation.quest." + (colon < 0 ? chainId : chainId.substring(colon + 1)) + ".";
    }

    /** Stable id, e.g. {@code "cultivation:rootsOfRuinCh1"}. */
    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getNameKey() {
        return nameKey;
    }

    /** Lowest realm ordinal allowed to take the chain; never negative. */
    public int getMinRealmOrdinal() {
        return Math.max(0, minRealmOrdinal.getAsInt());
    }

    public int getStepCount() {
        return steps.size();
    }

    /** The step at the 0-based {@code index}, or null when out of range (a finished chain). */
    @Nullable
    public QuestStep getStep(int index) {
        return index >= 0 && index < steps.size() ? steps.get(index) : null;
    }

    /** Rewards in payout order. */
    @Nonnull
    public List<QuestReward> getRewards() {
        return rewards;
    }

    /** NPC role of the wandering giver who offers the chain, or null for a granted-only chain. */
    @Nullable
    public String getGiverRoleId() {
        return giverRoleId;
    }

    /** Whether players can take the chain from its giver. */
    public boolean isOfferedByGiver() {
        return giverRoleId != null;
    }

    public static final class Builder {

        private final String id;
        private String nameKey;
        private IntSupplier minRealmOrdinal = () -> 0;
        private final List<QuestStep> steps = new ArrayList<>();
        private final List<QuestReward> rewards = new ArrayList<>();
        private String giverRoleId;

        private Builder(@Nonnull String id) {
            this.id = id;
        }

        @Nonnull
        public Builder nameKey(@Nonnull String nameKey) {
            this.nameKey = nameKey;
            return this;
        }

        /** The realm gate, read each time a player tries to take the chain. */
        @Nonnull
        public Builder minRealmOrdinal(@Nonnull IntSupplier minRealmOrdinal) {
            this.minRealmOrdinal = minRealmOrdinal;
            return this;
        }

        /** Appends a step; steps are worked in the order added. */
        @Nonnull
        public Builder step(@Nonnull QuestStep step) {
            steps.add(step);
            return this;
        }

        /** Appends a reward; rewards pay in the order added. */
        @Nonnull
        public Builder reward(@Nonnull QuestReward reward) {
            rewards.add(reward);
            return this;
        }

        /** Has a wandering NPC of role {@code npcRoleId} offer the chain. */
        @Nonnull
        public Builder wanderingGiver(@Nonnull String npcRoleId) {
            this.giverRoleId = npcRoleId;
            return this;
        }

        @Nonnull
        public QuestChain build() {
            if (id == null || id.isBlank()) {
                throw new IllegalStateException("A quest chain needs an id.");
            }
            if (nameKey == null || nameKey.isBlank()) {
                throw new IllegalStateException("Quest chain '" + id + "' has no nameKey.");
            }
            if (steps.isEmpty()) {
                throw new IllegalStateException("Quest chain '" + id + "' has no steps.");
            }
            // Two rewards on one bit would let paying the first mark the second as paid too.
            int seen = 0;
            for (QuestReward reward : rewards) {
                int bit = reward.maskBit();
                if (bit < 0 || bit > 30) {
                    throw new IllegalStateException("Quest chain '" + id + "' has a reward on bit " + bit + ".");
                }
                if ((seen & (1 << bit)) != 0) {
                    throw new IllegalStateException("Quest chain '" + id + "' has two rewards on bit " + bit + ".");
                }
                seen |= 1 << bit;
            }
            return new QuestChain(this);
        }
    }
}
