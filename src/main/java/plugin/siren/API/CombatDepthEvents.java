package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of the deeper combat rules: a charging technique broken by a hit, and the spirit-stone
 * reward for a PvP kill whose Dao element counters the victim's.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class CombatDepthEvents {

    private static final List<Consumer<PreTechniqueInterruptEvent>> PRE_TECHNIQUE_INTERRUPT = new CopyOnWriteArrayList<>();
    private static final List<Consumer<TechniqueInterruptEvent>> TECHNIQUE_INTERRUPT = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreWuxingPvpRewardEvent>> PRE_WUXING_PVP_REWARD = new CopyOnWriteArrayList<>();
    private static final List<Consumer<WuxingPvpRewardEvent>> WUXING_PVP_REWARD = new CopyOnWriteArrayList<>();

    private CombatDepthEvents() {
    }

    /**
     * A hit of {@code damageAmount} is about to break the technique an entity is charging;
     * {@code player} is {@code null} for non-player chargers. The amount a listener leaves here is
     * the one reported afterwards.
     */
    public static final class PreTechniqueInterruptEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private float damageAmount;

        public PreTechniqueInterruptEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                          float damageAmount) {
            this.ref = ref;
            this.player = player;
            this.damageAmount = damageAmount;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nullable
        public PlayerRef player() {
            return player;
        }

        public float damageAmount() {
            return damageAmount;
        }

        public void setDamageAmount(float damageAmount) {
            this.damageAmount = damageAmount;
        }
    }

    /** A hit of {@code damageAmount} broke the technique an entity was charging. */
    public record TechniqueInterruptEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                          float damageAmount) {
    }

    /**
     * A killer whose element counters the victim's is about to receive {@code spiritStones}; a
     * listener may change the amount, and a non-positive amount grants nothing.
     */
    public static final class PreWuxingPvpRewardEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private int spiritStones;

        public PreWuxingPvpRewardEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       int spiritStones) {
            this.ref = ref;
            this.player = player;
            this.spiritStones = spiritStones;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        public int spiritStones() {
            return spiritStones;
        }

        public void setSpiritStones(int spiritStones) {
            this.spiritStones = spiritStones;
        }
    }

    /**
     * A killer received {@code spiritStones} spirit stones (the count that fit in the inventory).
     */
    public record WuxingPvpRewardEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       int spiritStones) {
    }

    public static void onPreTechniqueInterrupt(@Nonnull Consumer<PreTechniqueInterruptEvent> listener) {
        PRE_TECHNIQUE_INTERRUPT.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreTechniqueInterrupt(@Nonnull PreTechniqueInterruptEvent event) {
        dispatch(PRE_TECHNIQUE_INTERRUPT, event);
        return !event.isCancelled();
    }

    public static void onTechniqueInterrupt(@Nonnull Consumer<TechniqueInterruptEvent> listener) {
        TECHNIQUE_INTERRUPT.add(listener);
    }

    public static void fireTechniqueInterrupt(@Nonnull TechniqueInterruptEvent event) {
        dispatch(TECHNIQUE_INTERRUPT, event);
    }

    public static void onPreWuxingPvpReward(@Nonnull Consumer<PreWuxingPvpRewardEvent> listener) {
        PRE_WUXING_PVP_REWARD.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreWuxingPvpReward(@Nonnull PreWuxingPvpRewardEvent event) {
        dispatch(PRE_WUXING_PVP_REWARD, event);
        return !event.isCancelled();
    }

    public static void onWuxingPvpReward(@Nonnull Consumer<WuxingPvpRewardEvent> listener) {
        WUXING_PVP_REWARD.add(listener);
    }

    public static void fireWuxingPvpReward(@Nonnull WuxingPvpRewardEvent event) {
        dispatch(WUXING_PVP_REWARD, event);
    }
}
