package plugin.siren.Utils.Quest;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One payout of a finished {@link QuestChain}. Rewards are paid in the order the chain lists
 * them; each one that pays sets its bit in the chain's {@link QuestProgress} reward mask, so a
 * reward that could not be paid (a full inventory, say) is retried later without paying the
 * others twice. Ready-made rewards are in {@link QuestRewards}.
 */
public interface QuestReward {

    /**
     * The bit (0 to 30) recording this reward as paid. Every reward of one chain needs its own
     * bit.
     */
    int maskBit();

    /**
     * Pays the reward to the player at {@code ref}.
     *
     * @return true once paid, or when there was nothing to pay; false to have it retried on a
     *         later attempt (for example on the player's next join)
     */
    boolean grant(@Nonnull ComponentAccessor<EntityStore> accessor,
                  @Nonnull Ref<EntityStore> ref,
                  @Nullable PlayerRef playerRef);
}
