package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;
import plugin.siren.Utils.Rift.RiftPhase;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of Void Rifts: a rift opening in a world, its waves of spawns, its Warden appearing, and
 * the rift being sealed or collapsing.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class RiftEvents {

    private static final List<Consumer<PreRiftOpenEvent>> PRE_RIFT_OPEN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<RiftOpenEvent>> RIFT_OPEN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<RiftWaveEvent>> RIFT_WAVE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<RiftWardenSpawnEvent>> RIFT_WARDEN_SPAWN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<RiftResolveEvent>> RIFT_RESOLVE = new CopyOnWriteArrayList<>();

    private RiftEvents() {
    }

    /** A Void Rift is about to open at {@code position} in {@code worldName}. */
    public static final class PreRiftOpenEvent extends CancellableEvent {
        private final String worldName;
        private final Vector3d position;

        public PreRiftOpenEvent(@Nonnull String worldName, @Nonnull Vector3d position) {
            this.worldName = worldName;
            this.position = position;
        }

        @Nonnull
        public String worldName() {
            return worldName;
        }

        @Nonnull
        public Vector3d position() {
            return position;
        }
    }

    /** Void Rift {@code riftId} opened at {@code position} in {@code worldName}. */
    public record RiftOpenEvent(@Nonnull String riftId, @Nonnull String worldName, @Nonnull Vector3d position) {
    }

    /**
     * Void Rift {@code riftId} released wave {@code waveIndex} (0-based) of {@code waveCount},
     * spawned from {@code spawnConfigId}.
     */
    public record RiftWaveEvent(@Nonnull String riftId, @Nonnull String worldName, @Nonnull Vector3d position,
                                int waveIndex, int waveCount, @Nonnull String spawnConfigId) {
    }

    /**
     * The Warden of Void Rift {@code riftId}, an NPC of role {@code wardenRoleId}, appeared as
     * {@code wardenRef}.
     */
    public record RiftWardenSpawnEvent(@Nonnull String riftId, @Nonnull String worldName,
                                       @Nonnull String wardenRoleId, @Nonnull Vector3d position,
                                       @Nonnull Ref<EntityStore> wardenRef) {
    }

    /**
     * Void Rift {@code riftId} ended as {@code phase} (sealed or collapsed) after
     * {@code contributorCount} players contributed {@code totalContribution} in all.
     */
    public record RiftResolveEvent(@Nonnull String riftId, @Nonnull String worldName,
                                   @Nonnull Vector3d position, @Nonnull RiftPhase phase, int contributorCount,
                                   float totalContribution) {
    }

    public static void onPreRiftOpen(@Nonnull Consumer<PreRiftOpenEvent> listener) {
        PRE_RIFT_OPEN.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreRiftOpen(@Nonnull PreRiftOpenEvent event) {
        dispatch(PRE_RIFT_OPEN, event);
        return !event.isCancelled();
    }

    public static void onRiftOpen(@Nonnull Consumer<RiftOpenEvent> listener) {
        RIFT_OPEN.add(listener);
    }

    public static void fireRiftOpen(@Nonnull RiftOpenEvent event) {
        dispatch(RIFT_OPEN, event);
    }

    public static void onRiftWave(@Nonnull Consumer<RiftWaveEvent> listener) {
        RIFT_WAVE.add(listener);
    }

    public static void fireRiftWave(@Nonnull RiftWaveEvent event) {
        dispatch(RIFT_WAVE, event);
    }

    public static void onRiftWardenSpawn(@Nonnull Consumer<RiftWardenSpawnEvent> listener) {
        RIFT_WARDEN_SPAWN.add(listener);
    }

    public static void fireRiftWardenSpawn(@Nonnull RiftWardenSpawnEvent event) {
        dispatch(RIFT_WARDEN_SPAWN, event);
    }

    public static void onRiftResolve(@Nonnull Consumer<RiftResolveEvent> listener) {
        RIFT_RESOLVE.add(listener);
    }

    public static void fireRiftResolve(@Nonnull RiftResolveEvent event) {
        dispatch(RIFT_RESOLVE, event);
    }
}
