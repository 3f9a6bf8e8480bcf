package plugin.siren.Utils;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Names the terrain a column of the world belongs to, read from the blocks at its surface. The
 * names are the ones {@link DaoManager#elementForTerrain} understands: Forest, Swamp, Ocean,
 * Desert, Volcanic, Tundra, Caverns, Mountains, Plains.
 */
public final class TerrainDaoResolver {

    /** How far below the surface block a column is sampled for the ground under loose cover. */
    private static final int SAMPLE_DEPTH = 3;

    private TerrainDaoResolver() {
    }

    /**
     * The terrain name of column (x, z), or null when its chunk is not loaded, the column is
     * empty, or its surface names no known terrain. The surface block decides first (leaves or
     * logs make a forest even on stone); when it says nothing, the blocks just beneath it are
     * read in turn.
     */
    @Nullable
    public static String getBiomeName(@Nonnull World world, int x, int z) {
        Integer surface = ChunkGeometry.groundHeightAt(world, x, z);
        if (surface == null) {
            return null;
        }
        for (int depth = 0; depth <= SAMPLE_DEPTH; depth++) {
            String blockId = ChunkGeometry.blockIdAt(world, x, surface - depth, z);
            String terrain = terrainOf(blockId);
            if (terrain != null) {
                return terrain;
            }
        }
        return null;
    }

    /** The terrain a single block speaks for, by the words in its id. */
    @Nullable
    private static String terrainOf(@Nullable String blockId) {
        if (blockId == null) {
            return null;
        }
        String id = blockId.toLowerCase(Locale.ROOT);
        if (id.contains("leaves") || id.contains("log") || id.contains("wood") || id.contains("moss")) return "Forest";
        if (id.contains("mud") || id.contains("swamp") || id.contains("peat")) return "Swamp";
        if (id.contains("water")) return "Ocean";
        if (id.contains("lava") || id.contains("magma") || id.contains("basalt") || id.contains("ash")) return "Volcanic";
        if (id.contains("sand")) return "Desert";
        if (id.contains("snow") || id.contains("ice")) return "Tundra";
        if (id.contains("ore") || id.contains("gravel") || id.contains("crystal")) return "Caverns";
        if (id.contains("stone") || id.contains("rock") || id.contains("cliff")) return "Mountains";
        if (id.contains("grass") || id.contains("dirt") || id.contains("soil")) return "Plains";
        return null;
    }
}
