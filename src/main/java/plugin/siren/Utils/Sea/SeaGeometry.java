package plugin.siren.Utils.Sea;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.SeaOfConsciousnessConfig;

/**
 * The landmarks carved into a Sea of Consciousness, one per realm stage. Each stage is keyed by a
 * realm ordinal and is carved once, the first time its owner enters at or past that realm:
 *
 * <ul>
 *   <li>Qi Condensation — the Lotus Dais, the island the Sea's spawn point stands on.</li>
 *   <li>Foundation Establishment — four Foundation Pillars around the dais.</li>
 *   <li>Golden Core Formation — the Core Well, a dry shaft down to the seabed.</li>
 *   <li>Nascent Soul — the Soul Spire, a tall islet to the north.</li>
 *   <li>Soul Formation — the Abyssal Mirror, a second, wider dry shaft.</li>
 *   <li>Void Refinement — the Void Arch spanning the western water.</li>
 * </ul>
 *
 * <p>The two shafts are the {@link #SUBMERGED_LANDMARK_ZONES}: the only places where a player may
 * stand below the sea level. Blocks are grouped per chunk and written once each chunk has loaded,
 * in the same way as the dungeon room builder.
 */
public final class SeaGeometry {

    /** A round column around (centerX, centerZ) inside which the sea-level floor does not apply. */
    public record SubmergedZone(double centerX, double centerZ, double radius) {
    }

    private static final int WRITE_SETTINGS = 6;
    private static final String STONE_BLOCK_TYPE = "Rock_Marble";
    private static final String WALL_BLOCK_TYPE = "Rock_Basalt";

    /** Centre of the Sea, matching the spawn point and the boundary system's origin. */
    private static final int ORIGIN_X = 16;
    private static final int ORIGIN_Z = 16;

    // Landmark placement, as offsets from the origin.
    private static final int DAIS_RADIUS = 7;
    private static final int PILLAR_DISTANCE = 24;
    private static final int PILLAR_HALF_WIDTH = 1;
    private static final int PILLAR_HEIGHT_ABOVE_LEVEL = 14;
    private static final int CORE_WELL_OFFSET_X = 48;
    private static final int CORE_WELL_OFFSET_Z = 0;
    private static final int CORE_WELL_RADIUS = 5;
    private static final int SPIRE_OFFSET_Z = -72;
    private static final int SPIRE_BASE_RADIUS = 5;
    private static final int SPIRE_HEIGHT_ABOVE_LEVEL = 30;
    private static final int MIRROR_OFFSET_X = -40;
    private static final int MIRROR_OFFSET_Z = 80;
    private static final int MIRROR_RADIUS = 8;
    private static final int ARCH_OFFSET_X = -110;
    private static final int ARCH_HALF_SPAN = 12;
    private static final int ARCH_HEIGHT_ABOVE_LEVEL = 16;

    /**
     * The dry shafts. The radius is the shaft's open interior, so a player standing inside it is
     * never held at the sea level.
     */
    public static final List<SubmergedZone> SUBMERGED_LANDMARK_ZONES = List.of(
            new SubmergedZone(ORIGIN_X + CORE_WELL_OFFSET_X + 0.5, ORIGIN_Z + CORE_WELL_OFFSET_Z + 0.5, CORE_WELL_RADIUS),
            new SubmergedZone(ORIGIN_X + MIRROR_OFFSET_X + 0.5, ORIGIN_Z + MIRROR_OFFSET_Z + 0.5, MIRROR_RADIUS));

    /**
     * Static helpers only, never instantiated.
     */
    private SeaGeometry() {
    }

    /**
     * Carves the landmark of one realm stage into a Sea world. The future completes once every
     * touched chunk is written; a stage without a landmark (such as Body Refinement) completes at
     * once with nothing written.
     */
    @Nonnull
    public static CompletableFuture<Void> carveStage(@Nonnull World world, int stageOrdinal) {
        int[] bounds = verticalBounds(world);
        int floorY = bounds[0];
        int levelY = bounds[1];

        Map<Long, List<int[]>> solid = new HashMap<>();
        Map<Long, List<int[]>> cleared = new HashMap<>();
        CultivationRealm stage = stageOrdinal >= 0 && stageOrdinal < CultivationRealm.values().length
                ? CultivationRealm.values()[stageOrdinal] : null;
        if (stage != null) {
            switch (stage) {
                case QI_CONDENSATION -> addDisc(solid, ORIGIN_X, ORIGIN_Z, DAIS_RADIUS, floorY + 1, levelY + 1, STONE_BLOCK_TYPE);
                case FOUNDATION_ESTABLISHMENT -> {
                    int top = levelY + PILLAR_HEIGHT_ABOVE_LEVEL;
                    addPillar(solid, ORIGIN_X + PILLAR_DISTANCE, ORIGIN_Z, floorY + 1, top);
                    addPillar(solid, ORIGIN_X - PILLAR_DISTANCE, ORIGIN_Z, floorY + 1, top);
                    addPillar(solid, ORIGIN_X, ORIGIN_Z + PILLAR_DISTANCE, floorY + 1, top);
                    addPillar(solid, ORIGIN_X, ORIGIN_Z - PILLAR_DISTANCE, floorY + 1, top);
                }
                case GOLDEN_CORE_FORMATION -> addShaft(solid, cleared, ORIGIN_X + CORE_WELL_OFFSET_X,
                        ORIGIN_Z + CORE_WELL_OFFSET_Z, CORE_WELL_RADIUS, floorY, levelY);
                case NASCENT_SOUL -> {
                    // A tapering spire: the radius shrinks by one every few blocks of height.
                    int baseTop = levelY + 1;
                    addDisc(solid, ORIGIN_X, ORIGIN_Z + SPIRE_OFFSET_Z, SPIRE_BASE_RADIUS, floorY + 1, baseTop, STONE_BLOCK_TYPE);
                    int height = SPIRE_HEIGHT_ABOVE_LEVEL;
                    for (int dy = 1; dy <= height; dy++) {
                        int radius = Math.max(0, SPIRE_BASE_RADIUS - 1 - (dy * SPIRE_BASE_RADIUS) / height);
                        addDisc(solid, ORIGIN_X, ORIGIN_Z + SPIRE_OFFSET_Z, radius, baseTop + dy, baseTop + dy, STONE_BLOCK_TYPE);
                    }
                }
                case SOUL_FORMATION -> addShaft(solid, cleared, ORIGIN_X + MIRROR_OFFSET_X,
                        ORIGIN_Z + MIRROR_OFFSET_Z, MIRROR_RADIUS, floorY, levelY);
                case VOID_REFINEMENT -> addArch(solid, ORIGIN_X + ARCH_OFFSET_X, ORIGIN_Z, floorY + 1, levelY);
                default -> {
                    // Body Refinement has no landmark of its own.
                }
            }
        }
        return write(world, solid, cleared);
    }

    /**
     * The floor and sea-level heights the world was generated with, read from its Sea generator.
     * A world without one falls back to the current config values.
     */
    @Nonnull
    private static int[] verticalBounds(@Nonnull World world) {
        IWorldGenProvider provider = world.getWorldConfig().getWorldGenProvider();
        if (provider instanceof SeaWorldGenProvider sea) {
            return new int[] {sea.getFloorY(), sea.getLevelY()};
        }
        SeaOfConsciousnessConfig config = Cultivation.getSeaOfConsciousnessConfig().get();
        return new int[] {config.getFloorY(), config.getLevelY()};
    }

    /** A filled disc of {@code radius} from {@code yMin} to {@code yMax}, both inclusive. */
    private static void addDisc(@Nonnull Map<Long, List<int[]>> out, int centerX, int centerZ, int radius,
                                int yMin, int yMax, @Nonnull String blockType) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Round discs: a radius of 7 keeps (7, 0) but drops the corner (7, 7).
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                for (int y = yMin; y <= yMax; y++) {
                    addBlock(out, centerX + dx, y, centerZ + dz, blockType);
                }
            }
        }
    }

    /** A square pillar, three blocks across. */
    private static void addPillar(@Nonnull Map<Long, List<int[]>> out, int centerX, int centerZ, int yMin, int yMax) {
        for (int dx = -PILLAR_HALF_WIDTH; dx <= PILLAR_HALF_WIDTH; dx++) {
            for (int dz = -PILLAR_HALF_WIDTH; dz <= PILLAR_HALF_WIDTH; dz++) {
                for (int y = yMin; y <= yMax; y++) {
                    addBlock(out, centerX + dx, y, centerZ + dz, STONE_BLOCK_TYPE);
                }
            }
        }
    }

    /**
     * A dry shaft: a one-block basalt wall ring from the seabed to one block above the sea level,
     * with every block inside the ring emptied of water down to the floor.
     */
    private static void addShaft(@Nonnull Map<Long, List<int[]>> solid, @Nonnull Map<Long, List<int[]>> cleared,
                                 int centerX, int centerZ, int radius, int floorY, int levelY) {
        int wall = radius + 1;
        for (int dx = -wall; dx <= wall; dx++) {
            for (int dz = -wall; dz <= wall; dz++) {
                int distSq = dx * dx + dz * dz;
                if (distSq > wall * wall) {
                    continue;
                }
                boolean inside = distSq <= radius * radius;
                for (int y = floorY + 1; y <= levelY + 1; y++) {
                    if (inside) {
                        addBlock(cleared, centerX + dx, y, centerZ + dz, null);
                    } else {
                        addBlock(solid, centerX + dx, y, centerZ + dz, WALL_BLOCK_TYPE);
                    }
                }
            }
        }
    }

    /** Two legs rising from the seabed joined by a lintel, spanning along z. */
    private static void addArch(@Nonnull Map<Long, List<int[]>> out, int centerX, int centerZ, int yMin, int levelY) {
        int top = levelY + ARCH_HEIGHT_ABOVE_LEVEL;
        addPillar(out, centerX, centerZ - ARCH_HALF_SPAN, yMin, top);
        addPillar(out, centerX, centerZ + ARCH_HALF_SPAN, yMin, top);
        for (int z = centerZ - ARCH_HALF_SPAN; z <= centerZ + ARCH_HALF_SPAN; z++) {
            for (int dx = -PILLAR_HALF_WIDTH; dx <= PILLAR_HALF_WIDTH; dx++) {
                for (int y = top - 1; y <= top; y++) {
                    addBlock(out, centerX + dx, y, z, WALL_BLOCK_TYPE);
                }
            }
        }
    }

    /**
     * Writes every solid block and empties every cleared one, chunk by chunk. Completes
     * exceptionally if any chunk load or write fails.
     */
    @Nonnull
    private static CompletableFuture<Void> write(@Nonnull World world, @Nonnull Map<Long, List<int[]>> solid,
                                                 @Nonnull Map<Long, List<int[]>> cleared) {
        List<Long> chunkKeys = new ArrayList<>(solid.keySet());
        for (Long key : cleared.keySet()) {
            if (!solid.containsKey(key)) {
                chunkKeys.add(key);
            }
        }
        List<CompletableFuture<Void>> perChunk = new ArrayList<>(chunkKeys.size());
        for (long chunkKey : chunkKeys) {
            List<int[]> toFill = solid.getOrDefault(chunkKey, List.of());
            List<int[]> toClear = cleared.getOrDefault(chunkKey, List.of());
            perChunk.add(world.getChunkAsync(chunkKey).thenAccept(chunk -> {
                // Clearing runs first, so a block both cleared and filled ends up solid.
                for (int[] b : toClear) {
                    chunk.breakBlock(b[0], b[1], b[2], WRITE_SETTINGS);
                }
                for (int[] b : toFill) {
                    chunk.setBlock(b[0], b[1], b[2], BLOCK_TYPES.get(b[3]), WRITE_SETTINGS);
                }
            }));
        }
        return CompletableFuture.allOf(perChunk.toArray(new CompletableFuture[0]));
    }

    /** Block type ids by the index stored in each block entry's fourth slot. */
    private static final List<String> BLOCK_TYPES = List.of(STONE_BLOCK_TYPE, WALL_BLOCK_TYPE);

    private static void addBlock(@Nonnull Map<Long, List<int[]>> out, int x, int y, int z, String blockType) {
        long chunkKey = ChunkUtil.indexChunkFromBlock(x, z);
        int typeIndex = blockType == null ? -1 : BLOCK_TYPES.indexOf(blockType);
        out.computeIfAbsent(chunkKey, k -> new ArrayList<>()).add(new int[] {x, y, z, typeIndex});
    }
}
