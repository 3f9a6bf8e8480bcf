package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.Formation.Formation;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of formations (arrays) laid over chunks: placing and removing them, changing their tier,
 * and their traps striking intruders.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class FormationEvents {

    private static final List<Consumer<PreFormationPlaceEvent>> PRE_FORMATION_PLACE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<FormationPlaceEvent>> FORMATION_PLACE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreFormationRemoveEvent>> PRE_FORMATION_REMOVE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<FormationRemoveEvent>> FORMATION_REMOVE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreFormationTierChangeEvent>> PRE_FORMATION_TIER_CHANGE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<FormationTierChangeEvent>> FORMATION_TIER_CHANGE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreFormationTrapStrikeEvent>> PRE_FORMATION_TRAP_STRIKE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<FormationTrapStrikeEvent>> FORMATION_TRAP_STRIKE = new CopyOnWriteArrayList<>();

    private FormationEvents() {
    }

    /**
     * A formation of {@code type} is about to be placed at chunk {@code chunkX}, {@code chunkZ} of
     * {@code world} for {@code owner} (or their sect {@code sectName}); a listener may change its
     * radius.
     */
    public static final class PreFormationPlaceEvent extends CancellableEvent {
        private final UUID owner;
        private final String sectName;
        private final String world;
        private final int chunkX;
        private final int chunkZ;
        private final FormationType type;
        private int radiusChunks;

        public PreFormationPlaceEvent(@Nonnull UUID owner, @Nonnull String sectName, @Nonnull String world,
                                      int chunkX, int chunkZ, @Nonnull FormationType type, int radiusChunks) {
            this.owner = owner;
            this.sectName = sectName;
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.type = type;
            this.radiusChunks = radiusChunks;
        }

        @Nonnull
        public UUID owner() {
            return owner;
        }

        @Nonnull
        public String sectName() {
            return sectName;
        }

        @Nonnull
        public String world() {
            return world;
        }

        public int chunkX() {
            return chunkX;
        }

        public int chunkZ() {
            return chunkZ;
        }

        @Nonnull
        public FormationType type() {
            return type;
        }

        public int radiusChunks() {
            return radiusChunks;
        }

        public void setRadiusChunks(int radiusChunks) {
            this.radiusChunks = radiusChunks;
        }
    }

    /** {@code owner} placed {@code formation}; it is already stored. */
    public record FormationPlaceEvent(@Nonnull UUID owner, @Nonnull String sectName,
                                      @Nonnull Formation formation) {
    }

    /** {@code actor} is about to remove {@code formation}. */
    public static final class PreFormationRemoveEvent extends CancellableEvent {
        private final UUID actor;
        private final String sectName;
        private final Formation formation;

        public PreFormationRemoveEvent(@Nonnull UUID actor, @Nonnull String sectName,
                                       @Nonnull Formation formation) {
            this.actor = actor;
            this.sectName = sectName;
            this.formation = formation;
        }

        @Nonnull
        public UUID actor() {
            return actor;
        }

        @Nonnull
        public String sectName() {
            return sectName;
        }

        @Nonnull
        public Formation formation() {
            return formation;
        }
    }

    /** {@code actor} removed {@code formation}; it is already gone from the store. */
    public record FormationRemoveEvent(@Nonnull UUID actor, @Nonnull String sectName,
                                       @Nonnull Formation formation) {
    }

    /**
     * {@code formation} is about to change from tier {@code fromTier} to {@code toTier}; a listener
     * may change the target tier (it is clamped again afterwards).
     */
    public static final class PreFormationTierChangeEvent extends CancellableEvent {
        private final Formation formation;
        private final int fromTier;
        private int toTier;

        public PreFormationTierChangeEvent(@Nonnull Formation formation, int fromTier, int toTier) {
            this.formation = formation;
            this.fromTier = fromTier;
            this.toTier = toTier;
        }

        @Nonnull
        public Formation formation() {
            return formation;
        }

        public int fromTier() {
            return fromTier;
        }

        public int toTier() {
            return toTier;
        }

        public void setToTier(int toTier) {
            this.toTier = toTier;
        }
    }

    /** {@code formation} changed from tier {@code fromTier} to {@code toTier}. */
    public record FormationTierChangeEvent(@Nonnull Formation formation, int fromTier, int toTier) {
    }

    /**
     * A trapping formation at chunk {@code chunkX}, {@code chunkZ} of {@code world} is about to
     * strike an intruder for {@code damage}; a listener may change the damage.
     */
    public static final class PreFormationTrapStrikeEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String world;
        private final int chunkX;
        private final int chunkZ;
        private float damage;

        public PreFormationTrapStrikeEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                           @Nonnull String world, int chunkX, int chunkZ, float damage) {
            this.ref = ref;
            this.player = player;
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.damage = damage;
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
        public String world() {
            return world;
        }

        public int chunkX() {
            return chunkX;
        }

        public int chunkZ() {
            return chunkZ;
        }

        public float damage() {
            return damage;
        }

        public void setDamage(float damage) {
            this.damage = damage;
        }
    }

    /** A trapping formation struck an intruder for {@code damage}. */
    public record FormationTrapStrikeEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                           @Nonnull String world, int chunkX, int chunkZ, float damage) {
    }

    public static void onPreFormationPlace(@Nonnull Consumer<PreFormationPlaceEvent> listener) {
        PRE_FORMATION_PLACE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreFormationPlace(@Nonnull PreFormationPlaceEvent event) {
        dispatch(PRE_FORMATION_PLACE, event);
        return !event.isCancelled();
    }

    public static void onFormationPlace(@Nonnull Consumer<FormationPlaceEvent> listener) {
        FORMATION_PLACE.add(listener);
    }

    public static void fireFormationPlace(@Nonnull FormationPlaceEvent event) {
        dispatch(FORMATION_PLACE, event);
    }

    public static void onPreFormationRemove(@Nonnull Consumer<PreFormationRemoveEvent> listener) {
        PRE_FORMATION_REMOVE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreFormationRemove(@Nonnull PreFormationRemoveEvent event) {
        dispatch(PRE_FORMATION_REMOVE, event);
        return !event.isCancelled();
    }

    public static void onFormationRemove(@Nonnull Consumer<FormationRemoveEvent> listener) {
        FORMATION_REMOVE.add(listener);
    }

    public static void fireFormationRemove(@Nonnull FormationRemoveEvent event) {
        dispatch(FORMATION_REMOVE, event);
    }

    public static void onPreFormationTierChange(@Nonnull Consumer<PreFormationTierChangeEvent> listener) {
        PRE_FORMATION_TIER_CHANGE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreFormationTierChange(@Nonnull PreFormationTierChangeEvent event) {
        dispatch(PRE_FORMATION_TIER_CHANGE, event);
        return !event.isCancelled();
    }

    public static void onFormationTierChange(@Nonnull Consumer<FormationTierChangeEvent> listener) {
        FORMATION_TIER_CHANGE.add(listener);
    }

    public static void fireFormationTierChange(@Nonnull FormationTierChangeEvent event) {
        dispatch(FORMATION_TIER_CHANGE, event);
    }

    public static void onPreFormationTrapStrike(@Nonnull Consumer<PreFormationTrapStrikeEvent> listener) {
        PRE_FORMATION_TRAP_STRIKE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreFormationTrapStrike(@Nonnull PreFormationTrapStrikeEvent event) {
        dispatch(PRE_FORMATION_TRAP_STRIKE, event);
        return !event.isCancelled();
    }

    public static void onFormationTrapStrike(@Nonnull Consumer<FormationTrapStrikeEvent> listener) {
        FORMATION_TRAP_STRIKE.add(listener);
    }

    public static void fireFormationTrapStrike(@Nonnull FormationTrapStrikeEvent event) {
        dispatch(FORMATION_TRAP_STRIKE, event);
    }
}
