package plugin.siren.Utils.Quest;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * One player's standing on one quest chain, stored inside their quest component.
 */
public class QuestProgress {

    /**
     * States are saved as raw integers, so changing these values changes the meaning of stored
     * progress. A chain moves ACTIVE, then AWAITING_REWARD once its last step is done, then
     * COMPLETED once every reward has paid.
     */
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_AWAITING_REWARD = 2;
    public static final int STATE_COMPLETED = 3;

    /** No choice made yet on the chain's dialog-choice step. */
    public static final int NO_CHOICE = -1;

    /** The key strings are the saved field names. */
    public static final BuilderCodec<QuestProgress> CODEC = BuilderCodec.builder(QuestProgress.class, QuestProgress::new)
            .append(new KeyedCodec<>("ChainId", Codec.STRING), (p, v) -> p.chainId = v, p -> p.chainId).add()
            .append(new KeyedCodec<>("State", Codec.INTEGER), (p, v) -> p.state = v, p -> p.state).add()
            .append(new KeyedCodec<>("StepIndex", Codec.INTEGER), (p, v) -> p.stepIndex = v, p -> p.stepIndex).add()
            .append(new KeyedCodec<>("StepProgress", Codec.INTEGER), (p, v) -> p.stepProgress = v, p -> p.stepProgress).add()
            .append(new KeyedCodec<>("ChoiceIndex", Codec.INTEGER), (p, v) -> p.choiceIndex = v, p -> p.choiceIndex).add()
            .append(new KeyedCodec<>("RewardMask", Codec.INTEGER), (p, v) -> p.rewardMask = v, p -> p.rewardMask).add()
            .append(new KeyedCodec<>("AcceptedMillis", Codec.LONG), (p, v) -> p.acceptedMillis = v, p -> p.acceptedMillis).add()
            .append(new KeyedCodec<>("CompletedMillis", Codec.LONG), (p, v) -> p.completedMillis = v, p -> p.completedMillis).add()
            .build();

    private String chainId = "";
    private int state = STATE_ACTIVE;
    /** 0-based index of the step being worked; equals the step count once all are done. */
    private int stepIndex;
    /** Progress on the current step, reset to 0 whenever the step index moves. */
    private int stepProgress;
    private int choiceIndex = NO_CHOICE;
    /** Bits of the rewards already paid, see {@link QuestReward#maskBit()}. */
    private int rewardMask;
    private long acceptedMillis;
    /** Stays 0 until the chain completes. */
    private long completedMillis;

    public QuestProgress() {
    }

    /** A fresh, active progress on {@code chainId} accepted at {@code acceptedMillis}. */
    public QuestProgress(@Nonnull String chainId, long acceptedMillis) {
        this.chainId = chainId;
        this.acceptedMillis = acceptedMillis;
    }

    /** A field-for-field copy. */
    @Nonnull
    public QuestProgress copy() {
        QuestProgress copy = new QuestProgress(chainId, acceptedMillis);
        copy.state = state;
        copy.stepIndex = stepIndex;
        copy.stepProgress = stepProgress;
        copy.choiceIndex = choiceIndex;
        copy.rewardMask = rewardMask;
        copy.completedMillis = completedMillis;
        return copy;
    }

    public String getChainId() { return chainId; }

    public int getState() { return state; }
    public void setState(int value) { this.state = value; }

    public int getStepIndex() { return stepIndex; }

    /** Moves to step {@code value} with its progress back at 0. */
    public void setStepIndex(int value) {
        this.stepIndex = value;
        this.stepProgress = 0;
    }

    public int getStepProgress() { return stepProgress; }
    public void setStepProgress(int value) { this.stepProgress = value; }

    public int getChoiceIndex() { return choiceIndex; }
    public void setChoiceIndex(int value) { this.choiceIndex = value; }

    /** Records the reward on {@code bit} as paid. */
    public void markRewardPaid(int bit) { this.rewardMask |= 1 << bit; }

    public boolean isRewardPaid(int bit) { return (rewardMask & (1 << bit)) != 0; }

    public long getAcceptedMillis() { return acceptedMillis; }

    public void setCompletedMillis(long value) { this.completedMillis = value; }

    /** Active or awaiting its reward: still shown in the quest log as under way. */
    public boolean isOpen() {
        return state == STATE_ACTIVE || state == STATE_AWAITING_REWARD;
    }
}
