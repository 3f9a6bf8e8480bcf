package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import plugin.siren.Utils.Alchemy.PillGrade;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of pill refining at a cauldron: a refine starting and a refine ending.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class AlchemyEvents {

    private static final List<Consumer<PreRefineStartEvent>> PRE_REFINE_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<RefineStartEvent>> REFINE_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreRefineCompleteEvent>> PRE_REFINE_COMPLETE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<RefineCompleteEvent>> REFINE_COMPLETE = new CopyOnWriteArrayList<>();

    private AlchemyEvents() {
    }

    /** How a refine ended. */
    public enum RefineOutcome {
        SUCCESS,
        FAILED,
        BOTCH
    }

    /**
     * A player is about to start refining {@code pillEffect}. Nothing has been consumed yet; a
     * listener may cancel the start or change its duration.
     */
    public static final class PreRefineStartEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String pillEffect;
        private float durationSeconds;

        public PreRefineStartEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                   @Nonnull String pillEffect, float durationSeconds) {
            this.ref = ref;
            this.player = player;
            this.pillEffect = pillEffect;
            this.durationSeconds = durationSeconds;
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
        public String pillEffect() {
            return pillEffect;
        }

        public float durationSeconds() {
            return durationSeconds;
        }

        public void setDurationSeconds(float durationSeconds) {
            this.durationSeconds = durationSeconds;
        }
    }

    /**
     * A refine has started: the herbs are consumed and the ritual drains {@code qiDrainPerSecond}
     * Qi each second.
     */
    public record RefineStartEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                   @Nonnull String pillEffect, float qiDrainPerSecond) {
    }

    /**
     * A refine has run its course and is about to roll its outcome from the herb quality and the
     * mastery ladder fraction. A listener may cancel (no pill and no XP) or change either input.
     */
    public static final class PreRefineCompleteEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String pillEffect;
        private float herbQualityAvg;
        private float masteryLadderFraction;

        public PreRefineCompleteEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                      @Nullable String pillEffect, float herbQualityAvg,
                                      float masteryLadderFraction) {
            this.ref = ref;
            this.player = player;
            this.pillEffect = pillEffect;
            this.herbQualityAvg = herbQualityAvg;
            this.masteryLadderFraction = masteryLadderFraction;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        @Nullable
        public String pillEffect() {
            return pillEffect;
        }

        public float herbQualityAvg() {
            return herbQualityAvg;
        }

        public void setHerbQualityAvg(float herbQualityAvg) {
            this.herbQualityAvg = herbQualityAvg;
        }

        public float masteryLadderFraction() {
            return masteryLadderFraction;
        }

        public void setMasteryLadderFraction(float masteryLadderFraction) {
            this.masteryLadderFraction = masteryLadderFraction;
        }
    }

    /**
     * A refine ended, by completing or by being interrupted. {@code grade} is the refined pill's
     * grade on {@link RefineOutcome#SUCCESS} and {@code null} otherwise.
     */
    public record RefineCompleteEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                      @Nullable String pillEffect, @Nonnull RefineOutcome outcome,
                                      @Nullable PillGrade grade) {
    }

    public static void onPreRefineStart(@Nonnull Consumer<PreRefineStartEvent> listener) {
        PRE_REFINE_START.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreRefineStart(@Nonnull PreRefineStartEvent event) {
        dispatch(PRE_REFINE_START, event);
        return !event.isCancelled();
    }

    public static void onRefineStart(@Nonnull Consumer<RefineStartEvent> listener) {
        REFINE_START.add(listener);
    }

    public static void fireRefineStart(@Nonnull RefineStartEvent event) {
        dispatch(REFINE_START, event);
    }

    public static void onPreRefineComplete(@Nonnull Consumer<PreRefineCompleteEvent> listener) {
        PRE_REFINE_COMPLETE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreRefineComplete(@Nonnull PreRefineCompleteEvent event) {
        dispatch(PRE_REFINE_COMPLETE, event);
        return !event.isCancelled();
    }

    public static void onRefineComplete(@Nonnull Consumer<RefineCompleteEvent> listener) {
        REFINE_COMPLETE.add(listener);
    }

    public static void fireRefineComplete(@Nonnull RefineCompleteEvent event) {
        dispatch(REFINE_COMPLETE, event);
    }
}
