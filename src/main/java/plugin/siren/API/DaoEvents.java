package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of the Dao paths: a devil-path cultivator harvesting Qi from a kill.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class DaoEvents {

    private static final List<Consumer<PreDevilHarvestEvent>> PRE_DEVIL_HARVEST = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DevilHarvestEvent>> DEVIL_HARVEST = new CopyOnWriteArrayList<>();

    private DaoEvents() {
    }

    /**
     * A devil-path killer is about to harvest {@code qi} Qi from a kill; a listener may change the
     * amount, and a non-positive amount harvests nothing.
     */
    public static final class PreDevilHarvestEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private float qi;

        public PreDevilHarvestEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, float qi) {
            this.ref = ref;
            this.player = player;
            this.qi = qi;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        public float qi() {
            return qi;
        }

        public void setQi(float qi) {
            this.qi = qi;
        }
    }

    /** A devil-path killer harvested {@code qi} Qi from a kill. */
    public record DevilHarvestEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, float qi) {
    }

    public static void onPreDevilHarvest(@Nonnull Consumer<PreDevilHarvestEvent> listener) {
        PRE_DEVIL_HARVEST.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreDevilHarvest(@Nonnull PreDevilHarvestEvent event) {
        dispatch(PRE_DEVIL_HARVEST, event);
        return !event.isCancelled();
    }

    public static void onDevilHarvest(@Nonnull Consumer<DevilHarvestEvent> listener) {
        DEVIL_HARVEST.add(listener);
    }

    public static void fireDevilHarvest(@Nonnull DevilHarvestEvent event) {
        dispatch(DEVIL_HARVEST, event);
    }
}
