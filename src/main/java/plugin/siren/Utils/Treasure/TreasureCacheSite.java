package plugin.siren.Utils.Treasure;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.math.util.ChunkUtil;

import javax.annotation.Nonnull;

/**
 * One buried treasure site: where it lies, what it is and whether it has been claimed. The
 * position and tier are fixed once placed; only the claimed flag changes.
 */
public class TreasureCacheSite {
	/**
	 * The key strings are the saved field names, so renaming one changes the stored format. The
	 * tier is stored by its constant name.
	 */
	public static final BuilderCodec<TreasureCacheSite> CODEC = BuilderCodec.builder(TreasureCacheSite.class, TreasureCacheSite::new)
			.append(new KeyedCodec<>("Id", Codec.STRING), (o, v) -> o.id = v, o -> o.id).add()
			.append(new KeyedCodec<>("World", Codec.STRING), (o, v) -> o.world = v, o -> o.world).add()
			.append(new KeyedCodec<>("BlockX", Codec.INTEGER), (o, v) -> o.blockX = v, o -> o.blockX).add()
			.append(new KeyedCodec<>("BlockY", Codec.INTEGER), (o, v) -> o.blockY = v, o -> o.blockY).add()
			.append(new KeyedCodec<>("BlockZ", Codec.INTEGER), (o, v) -> o.blockZ = v, o -> o.blockZ).add()
			.append(new KeyedCodec<>("Tier", Codec.STRING), (o, v) -> o.tier = v, o -> o.tier).add()
			.append(new KeyedCodec<>("PlacedMillis", Codec.LONG), (o, v) -> o.placedMillis = v, o -> o.placedMillis).add()
			.append(new KeyedCodec<>("Claimed", Codec.BOOLEAN), (o, v) -> o.claimed = v, o -> o.claimed).add()
			.build();

	/**
	 * Strings default to "" so a site decoded from a partial record returns no nulls.
	 */
	private String id = "";
	private String world = "";
	private int blockX;
	private int blockY;
	private int blockZ;
	private String tier = TreasureTier.CACHE.name();
	private long placedMillis;
	private boolean claimed;

	public TreasureCacheSite() {
	}

	public TreasureCacheSite(@Nonnull String id, @Nonnull String world, int blockX, int blockY, int blockZ,
			@Nonnull TreasureTier tier, long placedMillis) {
		this.id = id;
		this.world = world;
		this.blockX = blockX;
		this.blockY = blockY;
		this.blockZ = blockZ;
		this.tier = tier.name();
		this.placedMillis = placedMillis;
	}

	@Nonnull
	public String getId() {
		return id;
	}

	@Nonnull
	public String getWorld() {
		return world;
	}

	public int getBlockX() {
		return blockX;
	}

	public int getBlockY() {
		return blockY;
	}

	public int getBlockZ() {
		return blockZ;
	}

	/** The chunk holding the site's block; flooring keeps negative blocks in the right chunk. */
	public int getChunkX() {
		return ChunkUtil.chunkCoordinate(blockX);
	}

	public int getChunkZ() {
		return ChunkUtil.chunkCoordinate(blockZ);
	}

	/**
	 * The stored tier; a name no constant matches (a hand-edited file) reads as a plain cache, the
	 * tier that grants least.
	 */
	@Nonnull
	public TreasureTier getTier() {
		for (TreasureTier value : TreasureTier.values()) {
			if (value.name().equalsIgnoreCase(tier)) {
				return value;
			}
		}
		return TreasureTier.CACHE;
	}

	public boolean isClaimed() {
		return claimed;
	}

	/** One-way: a claimed site never becomes claimable again. */
	public void markClaimed() {
		this.claimed = true;
	}
}
