package plugin.siren.Utils.Beast;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;

import javax.annotation.Nonnull;

import plugin.siren.Utils.ChunkGeometry;

/**
 * Block-scan primitives for the spirit-beast-den footprint: walks over loaded chunks around a point and
 * tag-based block matching.
 *
 * <p>Tag values use a prefixed scheme — {@code "Family=Wood"}, {@code "Type=Crystal"}; a bare token is
 * matched against the Family and Type tags and then the block's group id.
 */
public final class SpiritDenScan {

    private SpiritDenScan() {
    }

    /** Visitor for a present (non-air) block in a column walk. */
    @FunctionalInterface
    public interface BlockVisitor {
        void visit(@Nonnull BlockType type);
    }

    /**
     * Walks the horizontal square around {@code (cx, cz)} out to {@code radius} (squared-distance
     * filtered into a disc) and the vertical band {@code cy ± verticalRange}, visiting every present
     * block (air, id 0, is skipped). Returns {@code false} as soon as a touched chunk is not loaded.
     */
    public static boolean walk(@Nonnull World world, int cx, int cy, int cz,
            double radius, int verticalRange, @Nonnull BlockVisitor visitor) {
        // Rounded up so a fractional radius still reaches its outer ring. Example: radius 2.5
        // gives r 3 and rSq 6.25, so offset (2,1), at 5, is visited and (2,2), at 8, is not.
        int r = (int) Math.ceil(radius);
        double rSq = radius * radius;
        int yMin = cy - verticalRange;
        int yMax = cy + verticalRange;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > rSq) continue;
                int x = cx + dx;
                int z = cz + dz;
                BlockChunk chunk = ChunkGeometry.getBlockChunk(world, x, z);
                // One unloaded chunk aborts the whole walk. The visitor may already have seen some
                // blocks, so callers should discard partial results on false.
                if (chunk == null) return false;
                // Both ends are inclusive, so the band covers 2 × verticalRange + 1 layers.
                for (int y = yMin; y <= yMax; y++) {
                    int blockType = chunk.getBlock(x, y, z);
                    if (blockType == 0) continue;
                    BlockType bt = BlockType.getAssetStore().getAssetMap()
                            .getAsset(blockType);
                    // Block ids with no registered asset are skipped.
                    if (bt != null) visitor.visit(bt);
                }
            }
        }
        return true;
    }

    /**
     * Parses one {@code "Category=Value"} tag expression and tests a block type against it. Without a
     * prefix the token is tried against the Family and Type tags, then against the block's group id.
     * Tag matching goes through {@code BlockType.getData().getRawTags()}, comparing case-insensitively.
     */
    public static boolean matchesTagValue(@Nonnull BlockType type, @Nonnull String expression) {
        int eq = expression.indexOf('=');
        // Splits at the first '=' only, so the value may itself contain '='. A leading '=' gives
        // an empty category.
        if (eq >= 0) {
            String category = expression.substring(0, eq);
            String value = expression.substring(eq + 1);
            return hasTag(type, category, value);
        }
        // Bare token: a family/type name OR a group id — try the tags first, then the block's group.
        if (hasTag(type, "Family", expression) || hasTag(type, "Type", expression)) return true;
        String group = type.getGroup();
        return group != null && group.equalsIgnoreCase(expression);
    }

    /** True if the type's tags list {@code value} (case-insensitive) under {@code category}. */
    private static boolean hasTag(@Nonnull BlockType type, @Nonnull String category, @Nonnull String value) {
        String[] values = type.getData().getRawTags().get(category);
        // A block with no tags in that category never matches.
        if (values == null) return false;
        for (String v : values) {
            if (v.equalsIgnoreCase(value)) return true;
        }
        return false;
    }
}
