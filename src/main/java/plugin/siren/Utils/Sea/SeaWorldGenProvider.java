package plugin.siren.Utils.Sea;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;

import javax.annotation.Nonnull;

/**
 * The seabed generator of a Sea of Consciousness: every column is the floor block from the bottom
 * of the world up to {@code floorY}, then the fluid up to {@code levelY}, then open sky. The tint
 * and environment name ride along in the world config for the client's water colour and ambience.
 *
 * <p>Registered under the type id "CultivationSea", so a Sea world's saved config names it and a
 * reload builds the same generator. The landmarks on top are carved separately by
 * {@link SeaGeometry}.
 */
public class SeaWorldGenProvider implements IWorldGenProvider {

    /** Deep sea-green, used for every Sea unless its saved config names another tint. */
    public static final int DEFAULT_TINT = 0x1F5F73;

    public static final BuilderCodec<SeaWorldGenProvider> CODEC = BuilderCodec.builder(SeaWorldGenProvider.class, SeaWorldGenProvider::new)
            .append(new KeyedCodec<>("Tint", Codec.INTEGER), (p, v) -> p.tint = v, p -> p.tint).add()
            .append(new KeyedCodec<>("Environment", Codec.STRING), (p, v) -> p.environment = v, p -> p.environment).add()
            .append(new KeyedCodec<>("FloorY", Codec.INTEGER), (p, v) -> p.floorY = v, p -> p.floorY).add()
            .append(new KeyedCodec<>("LevelY", Codec.INTEGER), (p, v) -> p.levelY = v, p -> p.levelY).add()
            .append(new KeyedCodec<>("FloorBlock", Codec.STRING), (p, v) -> p.floorBlock = v, p -> p.floorBlock).add()
            .append(new KeyedCodec<>("FluidBlock", Codec.STRING), (p, v) -> p.fluidBlock = v, p -> p.fluidBlock).add()
            .build();

    private int tint = DEFAULT_TINT;
    private String environment = "Default";
    private int floorY = 64;
    private int levelY = 96;
    private String floorBlock = "Soil_Sand";
    private String fluidBlock = "Water_Source";

    /** Used by the codec; the fields keep the defaults above until decoded. */
    public SeaWorldGenProvider() {
    }

    public SeaWorldGenProvider(int tint, @Nonnull String environment, int floorY, int levelY,
                               @Nonnull String floorBlock, @Nonnull String fluidBlock) {
        this.tint = tint;
        this.environment = environment;
        this.floorY = floorY;
        this.levelY = levelY;
        this.floorBlock = floorBlock;
        this.fluidBlock = fluidBlock;
    }

    public int getFloorY() {
        return floorY;
    }

    public int getLevelY() {
        return levelY;
    }

    @Override
    public void generate(WorldChunk chunk) {
        int floor = BlockType.getAssetMap().getIndex(floorBlock);
        int fluid = BlockType.getAssetMap().getIndex(fluidBlock);
        int minX = ChunkUtil.minBlock(chunk.getX());
        int minZ = ChunkUtil.minBlock(chunk.getZ());
        // A level at or below the floor leaves no water at all, only the seabed.
        for (int x = minX; x < minX + ChunkUtil.SIZE; x++) {
            for (int z = minZ; z < minZ + ChunkUtil.SIZE; z++) {
                for (int y = 0; y <= floorY; y++) {
                    chunk.setBlock(x, y, z, floor, 0);
                }
                for (int y = floorY + 1; y <= levelY; y++) {
                    chunk.setBlock(x, y, z, fluid, 0);
                }
            }
        }
    }
}
