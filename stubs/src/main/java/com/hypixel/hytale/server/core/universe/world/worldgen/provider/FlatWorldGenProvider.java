/*
 * Resolves both block ids to indexes once per chunk, then fills each SIZE by SIZE column below
 * topY and caps it at topY, so the default 63 gives 64 layers.
 */
package com.hypixel.hytale.server.core.universe.world.worldgen.provider;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

// Part of the game server stand-in (see stubs/README.md): the default world generator.
/** Flat ground: {@code fillBlock} from y 0 up to {@code topY - 1}, {@code topBlock} at {@code topY}. */
public class FlatWorldGenProvider implements IWorldGenProvider {

	public static final BuilderCodec<FlatWorldGenProvider> CODEC = BuilderCodec.builder(FlatWorldGenProvider.class, FlatWorldGenProvider::new)
			.append(new KeyedCodec<>("TopY", Codec.INTEGER), (p, v) -> p.topY = v, p -> p.topY).add()
			.append(new KeyedCodec<>("TopBlock", Codec.STRING), (p, v) -> p.topBlock = v, p -> p.topBlock).add()
			.append(new KeyedCodec<>("FillBlock", Codec.STRING), (p, v) -> p.fillBlock = v, p -> p.fillBlock).add()
			.build();

	private int topY = 63;
	private String topBlock = "Soil_Grass";
	private String fillBlock = "Soil_Dirt";

	public FlatWorldGenProvider() {
	}

	public FlatWorldGenProvider(int topY, String topBlock, String fillBlock) {
		this.topY = topY;
		this.topBlock = topBlock;
		this.fillBlock = fillBlock;
	}

	public int getTopY() {
		return topY;
	}

	@Override
	public void generate(WorldChunk chunk) {
		int top = BlockType.getAssetMap().getIndex(topBlock);
		int fill = BlockType.getAssetMap().getIndex(fillBlock);
		int minX = ChunkUtil.minBlock(chunk.getX());
		int minZ = ChunkUtil.minBlock(chunk.getZ());
		for (int x = minX; x < minX + ChunkUtil.SIZE; x++) {
			for (int z = minZ; z < minZ + ChunkUtil.SIZE; z++) {
				for (int y = 0; y < topY; y++) {
					chunk.setBlock(x, y, z, fill, 0);
				}
				chunk.setBlock(x, topY, z, top, 0);
			}
		}
	}
}
