/*
 * Lays the Hall of Fame dais in basalt: a square floor one block below the origin, plus a
 * one-block rim on its outer edge one level up. Block positions are grouped by chunk key, so each
 * chunk is fetched once asynchronously and all of its writes happen in that chunk's callback. The
 * returned future completes only after every chunk's writes finish, yielding the walkable Y.
 */
package plugin.siren.Utils.HallOfFame;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public final class HallOfFameGeometryBuilder {

    private static final int WRITE_SETTINGS = 6;

    private static final String DAIS_BLOCK_TYPE = "Rock_Basalt";

    /**
     * Radius of the dais: each side is 2*3+1 = 7 blocks. HallOfFameFoundationManager uses the same
     * value for its footprint and markers.
     */
    static final int HALF = 3;

    private HallOfFameGeometryBuilder() {}

    /** Builds the floor and a one-block rim; completes with the walkable Y level. */
    @Nonnull
    public static CompletableFuture<Integer> build(@Nonnull World world, int originX, int originY, int originZ) {
        // Example: originY = 64 puts the floor at 63 and the rim at 64.
        int baseY = originY - 1;
        Map<Long, List<int[]>> blocksByChunk = new HashMap<>();

        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                addBlock(blocksByChunk, originX + dx, baseY, originZ + dz);
            }
        }
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                // Only the outermost ring passes this test: 49 cells minus the 25 inner ones gives
                // 24 rim blocks.
                if (Math.abs(dx) == HALF || Math.abs(dz) == HALF) {
                    addBlock(blocksByChunk, originX + dx, baseY + 1, originZ + dz);
                }
            }
        }

        List<CompletableFuture<Void>> perChunkFutures = new ArrayList<>(blocksByChunk.size());
        for (Map.Entry<Long, List<int[]>> entry : blocksByChunk.entrySet()) {
            long chunkIndex = entry.getKey();
            List<int[]> blocks = entry.getValue();
            // The stored coordinates are world block coordinates, passed unchanged to setBlock.
            CompletableFuture<Void> chunkFuture = world.getChunkAsync(chunkIndex).thenAccept(chunk -> {
                for (int[] b : blocks) {
                    chunk.setBlock(b[0], b[1], b[2], DAIS_BLOCK_TYPE, WRITE_SETTINGS);
                }
            });
            perChunkFutures.add(chunkFuture);
        }

        // Equal to originY, the level a player stands on when on top of the floor.
        int walkableY = baseY + 1;
        // allOf completes exceptionally if any chunk fetch or write fails, so the Y value is only
        // produced when every chunk succeeded.
        return CompletableFuture.allOf(perChunkFutures.toArray(new CompletableFuture[0]))
                .thenApply(ignored -> walkableY);
    }

    private static void addBlock(@Nonnull Map<Long, List<int[]>> blocksByChunk, int x, int y, int z) {
        // Blocks sharing a chunk column get the same key, so a footprint that crosses a chunk
        // border splits into one list per chunk.
        long chunkIndex = ChunkUtil.indexChunkFromBlock(x, z);
        blocksByChunk.computeIfAbsent(chunkIndex, ignored -> new ArrayList<>())
                .add(new int[]{x, y, z});
    }
}
