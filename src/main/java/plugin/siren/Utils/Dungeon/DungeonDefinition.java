package plugin.siren.Utils.Dungeon;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Static configuration for one dungeon. Pure data — geometry construction lives in
 * {@link #geometryBuilder} so this record stays usable without a live {@link World}.
 */
public record DungeonDefinition(
        /** Stable identifier. */
        @Nonnull String id,

        /** Translation key of the dungeon name. */
        @Nonnull String nameKey,

        /** Translation key of the boss name. */
        @Nonnull String bossNameKey,

        /** Name of the dungeon instance. */
        @Nonnull String instanceName,

        /** Boss NPC role id (e.g. {@code Cultivation_Dungeon_FoundryWarden}). */
        @Nonnull String bossRoleId,

        /** Boss spawn position. */
        @Nonnull Vector3d bossSpawnPosition,

        /** Geometry builder for this dungeon, run against the instance world. */
        @Nonnull Function<World, CompletableFuture<Void>> geometryBuilder
) {}
