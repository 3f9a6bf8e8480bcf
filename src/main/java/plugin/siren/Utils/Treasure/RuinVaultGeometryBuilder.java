package plugin.siren.Utils.Treasure;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Carves the wall and ceiling shell of a two-room vault using {@link WorldChunk#setBlock}.
 *
 * <p>The vault spans x = −4..4, y = 64..69, z = −3..5 and opens on its +Z wall into
 * Room 1 (x = −6..6, y = 64..70, z = 5..16). The doorway between them covers
 * x = −1..1, y = 64..67.
 *
 * <p>Blocks are grouped per chunk and written through {@link World#getChunkAsync(long)} +
 * {@link WorldChunk#setBlock(int, int, int, String, int)} with settings flags {@code 6}.
 */
public final class RuinVaultGeometryBuilder {

    /**
     * Passed unchanged as the settings argument of every setBlock call.
     */
    private static final int WRITE_SETTINGS = 6;

    /** Dungeon wall block — Rock_Basalt. */
    private static final String WALL_BLOCK_TYPE = "Rock_Basalt";

    /* ── doorway bounds ─ */
    private static final int DOOR_X_MIN = -1;
    private static final int DOOR_X_MAX = 1;
    private static final int DOOR_Y_MIN = 64;
    private static final int DOOR_Y_MAX = 67;

    /**
     * World coordinates where the guardian should be spawned,
     * inside Room 1 in front of the vault doorway.
     */
    public static final double GUARDIAN_SPAWN_X = 0.5;
    public static final double GUARDIAN_SPAWN_Y = 64.5;
    /**
     * Centre of block (0, 64, 10): in line with the doorway and five blocks past the shared wall
     * at z = 5.
     */
    public static final double GUARDIAN_SPAWN_Z = 10.5;

    private RuinVaultGeometryBuilder() {}

    /* ── record representing a rectangular room with optional doorways ─ */

    private record Space(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax,
                          boolean doorAtZMin, boolean doorAtZMax) {}

    /**
     * The vault's zMax and Room 1's zMin are both 5, so they share one wall plane. Both spaces
     * flag a door on it; if either did not, its wall would fill the opening left by the other.
     */
    private static final Space[] SPACES = {
        // Vault — doorway in its north (+Z) wall.
        new Space(-4, 4, 64, 69, -3, 5,  false, true),
        // Room 1 — large spawn chamber with south doorway.
        new Space(-6, 6, 64, 70, 5, 16, true, false),
    };

    /**
     * Carves all walls and ceilings into the world via async chunk loading.
     * The returned future completes when every affected chunk has been written.
     */
    @Nonnull
    public static CompletableFuture<Void> carve(@Nonnull World world) {
        // Keyed by chunk index so each chunk is fetched once however many blocks land in it.
        Map<Long, List<int[]>> blocksByChunk = new HashMap<>();

        for (Space space : SPACES) {
            addWallShell(blocksByChunk, space);
            addCeilingCap(blocksByChunk, space);
        }

        List<CompletableFuture<Void>> perChunkFutures = new ArrayList<>(blocksByChunk.size());
        for (Map.Entry<Long, List<int[]>> entry : blocksByChunk.entrySet()) {
            long chunkIndex = entry.getKey();
            List<int[]> blocks = entry.getValue();

            CompletableFuture<Void> chunkFuture = world.getChunkAsync(chunkIndex)
                .thenAccept(chunk -> {
                    for (int[] xyz : blocks) {
                        chunk.setBlock(xyz[0], xyz[1], xyz[2], WALL_BLOCK_TYPE, WRITE_SETTINGS);
                    }
                });
            perChunkFutures.add(chunkFuture);
        }

        // Chunks are written independently; if one fails, the combined future completes
        // exceptionally while others may already be written.
        return CompletableFuture.allOf(perChunkFutures.toArray(CompletableFuture[]::new));
    }

    /* ── helpers ─────────────────────────────────────────────────── */

    /**
     * Adds the outer 1-block shell: left wall, right wall, south (−Z) wall
     * (skipping doorways), and north (+Z) wall (skipping doorways).
     */
    private static void addWallShell(
            @Nonnull Map<Long, List<int[]>> blocksByChunk,
            @Nonnull Space space) {

        // Left (−X) and right (+X) walls.
        for (int y = space.yMin(); y <= space.yMax(); y++) {
            for (int z = space.zMin(); z <= space.zMax(); z++) {
                // Corners and the shared z = 5 plane are added more than once; each repeat writes
                // the same block type again.
                addBlock(blocksByChunk, space.xMin(), y, z);
                addBlock(blocksByChunk, space.xMax(), y, z);
            }
        }
        // South (−Z) and north (+Z) walls, skipping door openings.
        for (int y = space.yMin(); y <= space.yMax(); y++) {
            for (int x = space.xMin(); x <= space.xMax(); x++) {
                // The door check uses x and y only; the flag decides which Z face it applies to.
                if (!space.doorAtZMin() || !isInDoorway(x, y)) {
                    addBlock(blocksByChunk, x, y, space.zMin());
                }
                if (!space.doorAtZMax() || !isInDoorway(x, y)) {
                    addBlock(blocksByChunk, x, y, space.zMax());
                }
            }
        }
    }

    /** Adds the ceiling cap at the top Y of the space. */
    private static void addCeilingCap(
            @Nonnull Map<Long, List<int[]>> blocksByChunk,
            @Nonnull Space space) {

        // No floor is added; only the top layer at yMax is covered, overlapping the wall tops.
        for (int x = space.xMin(); x <= space.xMax(); x++) {
            for (int z = space.zMin(); z <= space.zMax(); z++) {
                addBlock(blocksByChunk, x, space.yMax(), z);
            }
        }
    }

    private static boolean isInDoorway(int x, int y) {
        // The opening is 3 blocks wide (x = -1..1) and 4 high (y = 64..67), on whichever Z face
        // the caller picks.
        return x >= DOOR_X_MIN && x <= DOOR_X_MAX && y >= DOOR_Y_MIN && y <= DOOR_Y_MAX;
    }

    private static void addBlock(
            @Nonnull Map<Long, List<int[]>> blocksByChunk,
            int x, int y, int z) {

        // Y plays no part in the chunk index, so every height in a column goes to the same chunk
        // list.
        long chunkIndex = ChunkUtil.indexChunkFromBlock(x, z);
        blocksByChunk.computeIfAbsent(chunkIndex, ignored -> new ArrayList<>())
                     .add(new int[]{x, y, z});
    }
}
