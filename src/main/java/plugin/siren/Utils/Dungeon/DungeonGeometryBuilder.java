package plugin.siren.Utils.Dungeon;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Carves the room shells of a dungeon layout into an instance world. Block writes are grouped by
 * chunk and applied once each chunk has been loaded.
 */
public final class DungeonGeometryBuilder {

    private static final int WRITE_SETTINGS = 6;
    private static final String WALL_BLOCK_TYPE = "Rock_Basalt";

    // Doorway opening left in a door face: three blocks wide (x -1..1), four tall (y 64..67).
    private static final int DOOR_X_MIN = -1;
    private static final int DOOR_X_MAX = 1;
    /**
     * These are world coordinates, not offsets from a room, so every door face uses the same
     * opening. All rooms below start at y 64 and span at least x -1..1.
     */
    private static final int DOOR_Y_MIN = 64;
    private static final int DOOR_Y_MAX = 67;

    /**
     * An axis-aligned room, inclusive on every edge. The 1-block side walls, end caps and ceiling take
     * rock; the floor and the interior stay as the template left them. A doorway is carved by SKIPPING
     * the end-cap writes that fall inside the fixed opening (x -1..1, y 64..67) on just that plane.
     */
    public record RoomSpec(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, boolean doorAtZMin,
            boolean doorAtZMax) {
    }

    // Rooms run along +z; each room's z-max face is the next room's z-min face and carries the door.
    // The first room is closed at z-min and the last room is closed at z-max.
    private static final RoomSpec[] SUNKEN_FOUNDRY_ROOMS = {
            new RoomSpec(-5, 5, 64, 69, -3, 7, false, true),
            new RoomSpec(-2, 2, 64, 68, 7, 11, true, true),
            new RoomSpec(-6, 6, 64, 70, 11, 21, true, true),
            new RoomSpec(-2, 2, 64, 68, 21, 25, true, true),
            new RoomSpec(-5, 5, 64, 69, 25, 35, true, true),
            new RoomSpec(-2, 2, 64, 68, 35, 39, true, true),
            new RoomSpec(-9, 9, 64, 72, 39, 57, true, false),
    };

    /** The seven Ember Wastes rooms, laid out along +z in the same way. */
    private static final RoomSpec[] EMBER_WASTES_ROOMS = {
            new RoomSpec(-4, 4, 64, 68, -2, 6, false, true),
            new RoomSpec(-2, 2, 64, 70, 6, 10, true, true),
            new RoomSpec(-7, 7, 64, 69, 10, 20, true, true),
            new RoomSpec(-2, 2, 64, 68, 20, 24, true, true),
            new RoomSpec(-6, 6, 64, 74, 24, 34, true, true),
            new RoomSpec(-2, 2, 64, 67, 34, 41, true, true),
            new RoomSpec(-11, 11, 64, 78, 41, 63, true, false)
    };

    private DungeonGeometryBuilder() {
    }

    /**
     * Carves the Sunken Foundry layout into {@code world}, returning a future that completes once every
     * touched chunk is written.
     */
    @Nonnull
    public static CompletableFuture<Void> carveSunkenFoundry(@Nonnull World world) {
        return carve(world, SUNKEN_FOUNDRY_ROOMS);
    }

    /** Carves the Ember Wastes layout into {@code world}. */
    @Nonnull
    public static CompletableFuture<Void> carveEmberWastes(@Nonnull World world) {
        return carve(world, EMBER_WASTES_ROOMS);
    }

    @Nonnull
    public static CompletableFuture<Void> carve(@Nonnull World world, @Nonnull RoomSpec[] rooms) {
        // Keyed by chunk index so each chunk is requested once, however many rooms touch it.
        // Duplicate coordinates are kept: shared faces, corners and the wall/ceiling overlap add
        // the same block more than once, always with WALL_BLOCK_TYPE.
        Map<Long, List<int[]>> blocksByChunk = new HashMap<>();
        for (RoomSpec room : rooms) {
            addWallShell(blocksByChunk, room);
            addCeilingCap(blocksByChunk, room);
        }

        List<CompletableFuture<Void>> perChunk = new ArrayList<>(blocksByChunk.size());
        for (Map.Entry<Long, List<int[]>> entry : blocksByChunk.entrySet()) {
            long chunkKey = entry.getKey();
            List<int[]> blocks = entry.getValue();
            // Each block list holds world coordinates and is only read after the map is fully
            // built. Writes for a chunk run when its load completes, in no set order across
            // chunks.
            CompletableFuture<Void> chunkWritten = world.getChunkAsync(chunkKey).thenAccept(chunk -> {
                for (int[] b : blocks) {
                    chunk.setBlock(b[0], b[1], b[2], WALL_BLOCK_TYPE, WRITE_SETTINGS);
                }
            });
            perChunk.add(chunkWritten);
        }
        // Completes exceptionally if any chunk load or write fails. With an empty room array no
        // chunk is touched and the future completes at once.
        return CompletableFuture.allOf(perChunk.toArray(new CompletableFuture[0]));
    }

    /** Writes the side walls and end caps of a room: the x-min/x-max faces in full, and the z-min/z-max
     * end caps everywhere outside the doorway opening on a door face. */
    private static void addWallShell(@Nonnull Map<Long, List<int[]>> out, @Nonnull RoomSpec z) {
        // Side walls (x-min and x-max), full face for every (y, z).
        for (int y = z.yMin(); y <= z.yMax(); y++) {
            for (int zz = z.zMin(); zz <= z.zMax(); zz++) {
                addBlock(out, z.xMin(), y, zz);
                addBlock(out, z.xMax(), y, zz);
            }
        }
        // End caps (z-min and z-max), skipping the door opening on a door face.
        for (int y = z.yMin(); y <= z.yMax(); y++) {
            for (int x = z.xMin(); x <= z.xMax(); x++) {
                // A door flag only removes blocks on its own face. A face shared by two rooms
                // stays open only if both rooms skip the doorway there, because either room
                // writing it fills the opening. For example, room 1's z-max of 7 and room 2's
                // z-min of 7 both carry a door.
                if (!z.doorAtZMin() || !isInDoorway(x, y)) {
                    addBlock(out, x, y, z.zMin());
                }
                if (!z.doorAtZMax() || !isInDoorway(x, y)) {
                    addBlock(out, x, y, z.zMax());
                }
            }
        }
    }

    /**
     * Writes the whole yMax plane, which overlaps the top row of the walls. No floor plane is ever
     * written.
     */
    private static void addCeilingCap(@Nonnull Map<Long, List<int[]>> out, @Nonnull RoomSpec z) {
        for (int x = z.xMin(); x <= z.xMax(); x++) {
            for (int zPos = z.zMin(); zPos <= z.zMax(); zPos++) {
                addBlock(out, x, z.yMax(), zPos);
            }
        }
    }

    private static boolean isInDoorway(int x, int y) {
        return x >= DOOR_X_MIN && x <= DOOR_X_MAX && y >= DOOR_Y_MIN && y <= DOOR_Y_MAX;
    }

    private static void addBlock(@Nonnull Map<Long, List<int[]>> out, int x, int y, int z) {
        // The key depends only on x and z; y never changes which chunk a block goes to.
        long chunkKey = ChunkUtil.indexChunkFromBlock(x, z);
        List<int[]> list = out.computeIfAbsent(chunkKey, k -> new ArrayList<>());
        list.add(new int[] {x, y, z});
    }
}
