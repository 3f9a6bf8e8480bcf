package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import plugin.siren.Utils.Talisman.TalismanGrade;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of talismans: a player using a held talisman.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class TalismanEvents {

    private static final List<Consumer<PreTalismanUseEvent>> PRE_TALISMAN_USE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<TalismanUseEvent>> TALISMAN_USE = new CopyOnWriteArrayList<>();

    private TalismanEvents() {
    }

    /**
     * A player is about to use the talisman {@code talismanId} of {@code grade}; nothing has been
     * applied or spent yet.
     */
    public static final class PreTalismanUseEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String talismanId;
        private final TalismanGrade grade;

        public PreTalismanUseEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                   @Nonnull String talismanId, @Nonnull TalismanGrade grade) {
            this.ref = ref;
            this.player = player;
            this.talismanId = talismanId;
            this.grade = grade;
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
        public String talismanId() {
            return talismanId;
        }

        @Nonnull
        public TalismanGrade grade() {
            return grade;
        }
    }

    /**
     * A player used the talisman {@code talismanId}; it has {@code remainingCharges} charges left
     * (0 once it is consumed).
     */
    public record TalismanUseEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                   @Nonnull String talismanId, @Nonnull TalismanGrade grade,
                                   int remainingCharges) {
    }

    public static void onPreTalismanUse(@Nonnull Consumer<PreTalismanUseEvent> listener) {
        PRE_TALISMAN_USE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreTalismanUse(@Nonnull PreTalismanUseEvent event) {
        dispatch(PRE_TALISMAN_USE, event);
        return !event.isCancelled();
    }

    public static void onTalismanUse(@Nonnull Consumer<TalismanUseEvent> listener) {
        TALISMAN_USE.add(listener);
    }

    public static void fireTalismanUse(@Nonnull TalismanUseEvent event) {
        dispatch(TALISMAN_USE, event);
    }
}
