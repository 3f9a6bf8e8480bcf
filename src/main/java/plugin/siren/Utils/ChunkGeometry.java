package plugin.siren.Utils;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Block lookups by world coordinates that only read chunks already in memory: none of them ever
 * loads or generates a chunk, and each reports "unknown" (null / false) for an unloaded column.
 */
public final class ChunkGeometry {

    /**
     * Static helpers only, never instantiated.
     */
    private ChunkGeometry() {
    }

    /** The block data of the chunk holding column (x, z), or null when it is not in memory. */
    @Nullable
    public static BlockChunk getBlockChunk(@Nonnull World world, int x, int z) {
        WorldChunk chunk = world.getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(x, z));
        return chunk == null ? null : chunk.getBlockChunk();
    }

    /**
     * The y of the highest non-empty block in column (x, z), or null when the chunk is not loaded
     * or the column is empty all the way down.
     */
    @Nullable
    public static Integer groundHeightAt(@Nonnull World world, int x, int z) {
        BlockChunk chunk = getBlockChunk(world, x, z);
        if (chunk == null) {
            return null;
        }
        for (int y = BlockChunk.HEIGHT - 1; y >= 0; y--) {
            if (chunk.getBlock(x, y, z) != 0) {
                return y;
            }
        }
        return null;
    }

    /**
     * The block type id at (x, y, z), or null when the cell is empty or its chunk is not loaded.
     * A block id without a registered asset is reported by its number.
     */
    @Nullable
    public static String blockIdAt(@Nonnull World world, int x, int y, int z) {
        BlockChunk chunk = getBlockChunk(world, x, z);
        if (chunk == null || !BlockChunk.isInHeight(y)) {
            return null;
        }
        int blockId = chunk.getBlock(x, y, z);
        if (blockId == 0) {
            return null;
        }
        BlockType type = BlockType.getAssetMap().getAsset(blockId);
        return type != null ? type.getId() : String.valueOf(blockId);
    }

    /** Whether the cell at (x, y, z) holds lava (any block type whose id names lava). */
    public static boolean isLavaAt(@Nonnull World world, int x, int y, int z) {
        String id = blockIdAt(world, x, y, z);
        return id != null && id.toLowerCase(Locale.ROOT).contains("lava");
    }
}
