package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of rival cultivators roaming the world: a player challenging one and defeating it.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class RivalEvents {

    private static final List<Consumer<PreRivalChallengeEvent>> PRE_RIVAL_CHALLENGE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<RivalDefeatedEvent>> RIVAL_DEFEATED = new CopyOnWriteArrayList<>();

    private RivalEvents() {
    }

    /**
     * {@code challenger} is about to challenge the roaming rival {@code rivalId}, the NPC at
     * {@code npcRef}.
     */
    public static final class PreRivalChallengeEvent extends CancellableEvent {
        private final String rivalId;
        private final UUID challenger;
        private final Ref<EntityStore> npcRef;

        public PreRivalChallengeEvent(@Nonnull String rivalId, @Nonnull UUID challenger,
                                      @Nonnull Ref<EntityStore> npcRef) {
            this.rivalId = rivalId;
            this.challenger = challenger;
            this.npcRef = npcRef;
        }

        @Nonnull
        public String rivalId() {
            return rivalId;
        }

        @Nonnull
        public UUID challenger() {
            return challenger;
        }

        @Nonnull
        public Ref<EntityStore> npcRef() {
            return npcRef;
        }
    }

    /**
     * {@code winner} defeated rival {@code rivalId} in {@code worldName}, earning {@code qiReward}
     * Qi and, when the rolls came up, a manual and a material.
     */
    public record RivalDefeatedEvent(@Nonnull String rivalId, @Nonnull UUID winner, @Nonnull String worldName,
                                     float qiReward, boolean manualAwarded, boolean materialAwarded) {
    }

    public static void onPreRivalChallenge(@Nonnull Consumer<PreRivalChallengeEvent> listener) {
        PRE_RIVAL_CHALLENGE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreRivalChallenge(@Nonnull PreRivalChallengeEvent event) {
        dispatch(PRE_RIVAL_CHALLENGE, event);
        return !event.isCancelled();
    }

    public static void onRivalDefeated(@Nonnull Consumer<RivalDefeatedEvent> listener) {
        RIVAL_DEFEATED.add(listener);
    }

    public static void fireRivalDefeated(@Nonnull RivalDefeatedEvent event) {
        dispatch(RIVAL_DEFEATED, event);
    }
}
