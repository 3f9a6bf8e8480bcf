package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import plugin.siren.ECS.Technique.Technique;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of techniques: learning them, performing them, advancing their mastery, and sword flight.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class TechniqueEvents {

    private static final List<Consumer<PreTechniqueLearnEvent>> PRE_TECHNIQUE_LEARN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<TechniqueLearnEvent>> TECHNIQUE_LEARN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreTechniquePerformEvent>> PRE_TECHNIQUE_PERFORM = new CopyOnWriteArrayList<>();
    private static final List<Consumer<TechniquePerformEvent>> TECHNIQUE_PERFORM = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreTechniqueMasteryAdvanceEvent>> PRE_TECHNIQUE_MASTERY_ADVANCE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<TechniqueMasteryAdvanceEvent>> TECHNIQUE_MASTERY_ADVANCE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreSwordFlightStartEvent>> PRE_SWORD_FLIGHT_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SwordFlightStartEvent>> SWORD_FLIGHT_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreSwordFlightStopEvent>> PRE_SWORD_FLIGHT_STOP = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SwordFlightStopEvent>> SWORD_FLIGHT_STOP = new CopyOnWriteArrayList<>();

    private TechniqueEvents() {
    }

    /** Why a sword flight ended. */
    public enum FlightStopReason {
        TOGGLE,
        QI_DEPLETED,
        DEATH
    }

    /** A player is about to learn {@code techniqueId}. */
    public static final class PreTechniqueLearnEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String techniqueId;

        public PreTechniqueLearnEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                      @Nonnull String techniqueId) {
            this.ref = ref;
            this.player = player;
            this.techniqueId = techniqueId;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nullable
        public PlayerRef player() {
            return player;
        }

        @Nonnull
        public String techniqueId() {
            return techniqueId;
        }
    }

    /** A player learned {@code techniqueId}. */
    public record TechniqueLearnEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                      @Nonnull String techniqueId) {
    }

    /**
     * A player is about to perform {@code technique} for {@code qiCost} Qi and a
     * {@code cooldownSeconds} cooldown (mastery already applied); a listener may change either.
     */
    public static final class PreTechniquePerformEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final Technique technique;
        private float qiCost;
        private float cooldownSeconds;

        public PreTechniquePerformEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                        @Nonnull Technique technique, float qiCost, float cooldownSeconds) {
            this.ref = ref;
            this.player = player;
            this.technique = technique;
            this.qiCost = qiCost;
            this.cooldownSeconds = cooldownSeconds;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        @Nonnull
        public Technique technique() {
            return technique;
        }

        public float qiCost() {
            return qiCost;
        }

        public void setQiCost(float qiCost) {
            this.qiCost = qiCost;
        }

        public float cooldownSeconds() {
            return cooldownSeconds;
        }

        public void setCooldownSeconds(float cooldownSeconds) {
            this.cooldownSeconds = cooldownSeconds;
        }
    }

    /** A player performed {@code technique} and paid {@code qiCost} Qi. */
    public record TechniquePerformEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                        @Nonnull Technique technique, float qiCost) {
    }

    /**
     * A player's mastery of {@code techniqueId} is about to reach stage {@code stage}; a cancel
     * also stops the stages above it for now.
     */
    public static final class PreTechniqueMasteryAdvanceEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String techniqueId;
        private final int stage;

        public PreTechniqueMasteryAdvanceEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                               @Nonnull String techniqueId, int stage) {
            this.ref = ref;
            this.player = player;
            this.techniqueId = techniqueId;
            this.stage = stage;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nullable
        public PlayerRef player() {
            return player;
        }

        @Nonnull
        public String techniqueId() {
            return techniqueId;
        }

        public int stage() {
            return stage;
        }
    }

    /** A player's mastery of {@code techniqueId} reached stage {@code stage}. */
    public record TechniqueMasteryAdvanceEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                               @Nonnull String techniqueId, int stage) {
    }

    /**
     * A player is about to take off on a flying sword at {@code horizontalSpeed} and
     * {@code verticalSpeed}; a listener may change the speeds.
     */
    public static final class PreSwordFlightStartEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private float horizontalSpeed;
        private float verticalSpeed;

        public PreSwordFlightStartEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                        float horizontalSpeed, float verticalSpeed) {
            this.ref = ref;
            this.player = player;
            this.horizontalSpeed = horizontalSpeed;
            this.verticalSpeed = verticalSpeed;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        public float horizontalSpeed() {
            return horizontalSpeed;
        }

        public void setHorizontalSpeed(float horizontalSpeed) {
            this.horizontalSpeed = horizontalSpeed;
        }

        public float verticalSpeed() {
            return verticalSpeed;
        }

        public void setVerticalSpeed(float verticalSpeed) {
            this.verticalSpeed = verticalSpeed;
        }
    }

    /** A player took off on a flying sword at the given speeds. */
    public record SwordFlightStartEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                        float horizontalSpeed, float verticalSpeed) {
    }

    /** A player's sword flight is about to end for {@code reason}; a cancel keeps them flying. */
    public static final class PreSwordFlightStopEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final FlightStopReason reason;

        public PreSwordFlightStopEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       @Nonnull FlightStopReason reason) {
            this.ref = ref;
            this.player = player;
            this.reason = reason;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        @Nonnull
        public FlightStopReason reason() {
            return reason;
        }
    }

    /** A player's sword flight ended for {@code reason}. */
    public record SwordFlightStopEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                       @Nonnull FlightStopReason reason) {
    }

    public static void onPreTechniqueLearn(@Nonnull Consumer<PreTechniqueLearnEvent> listener) {
        PRE_TECHNIQUE_LEARN.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreTechniqueLearn(@Nonnull PreTechniqueLearnEvent event) {
        dispatch(PRE_TECHNIQUE_LEARN, event);
        return !event.isCancelled();
    }

    public static void onTechniqueLearn(@Nonnull Consumer<TechniqueLearnEvent> listener) {
        TECHNIQUE_LEARN.add(listener);
    }

    public static void fireTechniqueLearn(@Nonnull TechniqueLearnEvent event) {
        dispatch(TECHNIQUE_LEARN, event);
    }

    public static void onPreTechniquePerform(@Nonnull Consumer<PreTechniquePerformEvent> listener) {
        PRE_TECHNIQUE_PERFORM.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreTechniquePerform(@Nonnull PreTechniquePerformEvent event) {
        dispatch(PRE_TECHNIQUE_PERFORM, event);
        return !event.isCancelled();
    }

    public static void onTechniquePerform(@Nonnull Consumer<TechniquePerformEvent> listener) {
        TECHNIQUE_PERFORM.add(listener);
    }

    public static void fireTechniquePerform(@Nonnull TechniquePerformEvent event) {
        dispatch(TECHNIQUE_PERFORM, event);
    }

    public static void onPreTechniqueMasteryAdvance(@Nonnull Consumer<PreTechniqueMasteryAdvanceEvent> listener) {
        PRE_TECHNIQUE_MASTERY_ADVANCE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreTechniqueMasteryAdvance(@Nonnull PreTechniqueMasteryAdvanceEvent event) {
        dispatch(PRE_TECHNIQUE_MASTERY_ADVANCE, event);
        return !event.isCancelled();
    }

    public static void onTechniqueMasteryAdvance(@Nonnull Consumer<TechniqueMasteryAdvanceEvent> listener) {
        TECHNIQUE_MASTERY_ADVANCE.add(listener);
    }

    public static void fireTechniqueMasteryAdvance(@Nonnull TechniqueMasteryAdvanceEvent event) {
        dispatch(TECHNIQUE_MASTERY_ADVANCE, event);
    }

    public static void onPreSwordFlightStart(@Nonnull Consumer<PreSwordFlightStartEvent> listener) {
        PRE_SWORD_FLIGHT_START.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreSwordFlightStart(@Nonnull PreSwordFlightStartEvent event) {
        dispatch(PRE_SWORD_FLIGHT_START, event);
        return !event.isCancelled();
    }

    public static void onSwordFlightStart(@Nonnull Consumer<SwordFlightStartEvent> listener) {
        SWORD_FLIGHT_START.add(listener);
    }

    public static void fireSwordFlightStart(@Nonnull SwordFlightStartEvent event) {
        dispatch(SWORD_FLIGHT_START, event);
    }

    public static void onPreSwordFlightStop(@Nonnull Consumer<PreSwordFlightStopEvent> listener) {
        PRE_SWORD_FLIGHT_STOP.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreSwordFlightStop(@Nonnull PreSwordFlightStopEvent event) {
        dispatch(PRE_SWORD_FLIGHT_STOP, event);
        return !event.isCancelled();
    }

    public static void onSwordFlightStop(@Nonnull Consumer<SwordFlightStopEvent> listener) {
        SWORD_FLIGHT_STOP.add(listener);
    }

    public static void fireSwordFlightStop(@Nonnull SwordFlightStopEvent event) {
        dispatch(SWORD_FLIGHT_STOP, event);
    }
}
