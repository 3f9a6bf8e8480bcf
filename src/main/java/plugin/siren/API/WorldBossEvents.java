package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;
import plugin.siren.Utils.Boss.WorldBossEncounter;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of world bosses: a boss encounter starting (with or without an omen first), the boss
 * entity spawning, and the encounter being resolved.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class WorldBossEvents {

    private static final List<Consumer<PreWorldBossStartEvent>> PRE_WORLD_BOSS_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<WorldBossStartEvent>> WORLD_BOSS_START = new CopyOnWriteArrayList<>();
    private static final List<Consumer<WorldBossSpawnEvent>> WORLD_BOSS_SPAWN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<WorldBossResolveEvent>> WORLD_BOSS_RESOLVE = new CopyOnWriteArrayList<>();

    private WorldBossEvents() {
    }

    /**
     * A world boss of NPC role {@code roleId} is about to start at {@code position} in
     * {@code worldName}.
     */
    public static final class PreWorldBossStartEvent extends CancellableEvent {
        private final String worldName;
        private final String roleId;
        private final Vector3d position;

        public PreWorldBossStartEvent(@Nonnull String worldName, @Nonnull String roleId,
                                      @Nonnull Vector3d position) {
            this.worldName = worldName;
            this.roleId = roleId;
            this.position = position;
        }

        @Nonnull
        public String worldName() {
            return worldName;
        }

        @Nonnull
        public String roleId() {
            return roleId;
        }

        @Nonnull
        public Vector3d position() {
            return position;
        }
    }

    /** World boss encounter {@code encounterId} started. */
    public record WorldBossStartEvent(@Nonnull String encounterId, @Nonnull String worldName,
                                      @Nonnull String roleId, @Nonnull Vector3d position) {
    }

    /** The boss of encounter {@code encounterId} spawned as {@code bossRef}. */
    public record WorldBossSpawnEvent(@Nonnull String encounterId, @Nonnull String worldName,
                                      @Nonnull String roleId, @Nonnull Vector3d position,
                                      @Nonnull Ref<EntityStore> bossRef) {
    }

    /**
     * World boss encounter {@code encounterId} ended with {@code result} after
     * {@code contributorCount} players contributed {@code totalContribution} in all.
     */
    public record WorldBossResolveEvent(@Nonnull String encounterId, @Nonnull String worldName,
                                        @Nonnull String roleId, @Nonnull WorldBossEncounter.Result result,
                                        int contributorCount, float totalContribution) {
    }

    public static void onPreWorldBossStart(@Nonnull Consumer<PreWorldBossStartEvent> listener) {
        PRE_WORLD_BOSS_START.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreWorldBossStart(@Nonnull PreWorldBossStartEvent event) {
        dispatch(PRE_WORLD_BOSS_START, event);
        return !event.isCancelled();
    }

    public static void onWorldBossStart(@Nonnull Consumer<WorldBossStartEvent> listener) {
        WORLD_BOSS_START.add(listener);
    }

    public static void fireWorldBossStart(@Nonnull WorldBossStartEvent event) {
        dispatch(WORLD_BOSS_START, event);
    }

    public static void onWorldBossSpawn(@Nonnull Consumer<WorldBossSpawnEvent> listener) {
        WORLD_BOSS_SPAWN.add(listener);
    }

    public static void fireWorldBossSpawn(@Nonnull WorldBossSpawnEvent event) {
        dispatch(WORLD_BOSS_SPAWN, event);
    }

    public static void onWorldBossResolve(@Nonnull Consumer<WorldBossResolveEvent> listener) {
        WORLD_BOSS_RESOLVE.add(listener);
    }

    public static void fireWorldBossResolve(@Nonnull WorldBossResolveEvent event) {
        dispatch(WORLD_BOSS_RESOLVE, event);
    }
}
