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
 * Events of the Fist path: experience earned by fighting barehanded and the levels it raises.
 * {@code player} is {@code null} for an entity that is not a player.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class FistEvents {

    private static final List<Consumer<PreXpGainEvent>> PRE_XP_GAIN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<XpGainEvent>> XP_GAIN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreLevelUpEvent>> PRE_LEVEL_UP = new CopyOnWriteArrayList<>();
    private static final List<Consumer<LevelUpEvent>> LEVEL_UP = new CopyOnWriteArrayList<>();

    private FistEvents() {
    }

    /**
     * An entity at fist level {@code level} is about to gain {@code amount} fist XP; a listener may
     * change or cancel the amount.
     */
    public static final class PreXpGainEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final int level;
        private float amount;

        public PreXpGainEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player, int level,
                              float amount) {
            this.ref = ref;
            this.player = player;
            this.level = level;
            this.amount = amount;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nullable
        public PlayerRef player() {
            return player;
        }

        public int level() {
            return level;
        }

        public float amount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }
    }

    /**
     * An entity gained {@code amount} fist XP while at level {@code level} (before any level-up
     * from it).
     */
    public record XpGainEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player, int level,
                              float amount) {
    }

    /**
     * An entity is about to rise from fist level {@code oldLevel} to {@code newLevel}; a cancel
     * stops levelling and keeps the XP.
     */
    public static final class PreLevelUpEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final int oldLevel;
        private final int newLevel;

        public PreLevelUpEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player, int oldLevel,
                               int newLevel) {
            this.ref = ref;
            this.player = player;
            this.oldLevel = oldLevel;
            this.newLevel = newLevel;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nullable
        public PlayerRef player() {
            return player;
        }

        public int oldLevel() {
            return oldLevel;
        }

        public int newLevel() {
            return newLevel;
        }
    }

    /** An entity rose from fist level {@code oldLevel} to {@code newLevel}. */
    public record LevelUpEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player, int oldLevel,
                               int newLevel) {
    }

    public static void onPreXpGain(@Nonnull Consumer<PreXpGainEvent> listener) {
        PRE_XP_GAIN.add(listener);
    }

    /**
     * @return the XP to grant: the event's amount after the listeners, or 0 if one cancelled it
     */
    public static float firePreXpGain(@Nonnull PreXpGainEvent event) {
        dispatch(PRE_XP_GAIN, event);
        return event.isCancelled() ? 0f : event.amount();
    }

    public static void onXpGain(@Nonnull Consumer<XpGainEvent> listener) {
        XP_GAIN.add(listener);
    }

    public static void fireXpGain(@Nonnull XpGainEvent event) {
        dispatch(XP_GAIN, event);
    }

    public static void onPreLevelUp(@Nonnull Consumer<PreLevelUpEvent> listener) {
        PRE_LEVEL_UP.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreLevelUp(@Nonnull PreLevelUpEvent event) {
        dispatch(PRE_LEVEL_UP, event);
        return !event.isCancelled();
    }

    public static void onLevelUp(@Nonnull Consumer<LevelUpEvent> listener) {
        LEVEL_UP.add(listener);
    }

    public static void fireLevelUp(@Nonnull LevelUpEvent event) {
        dispatch(LEVEL_UP, event);
    }
}
