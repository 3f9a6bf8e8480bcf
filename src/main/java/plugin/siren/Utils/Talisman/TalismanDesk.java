package plugin.siren.Utils.Talisman;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * A single placed talisman desk. One per player (keyed by
 * {@link #ownerUuid}); {@link TalismanDeskManager} keeps the book.
 */
public class TalismanDesk {

	/**
	 * TalismanDesk::new supplies the instance the setters fill, so the no-arg constructor must
	 * stay. Key names are the on-disk field names, and renaming one breaks reading existing files.
	 */
	public static final BuilderCodec<TalismanDesk> CODEC = BuilderCodec.builder(TalismanDesk.class, TalismanDesk::new)
			.append(new KeyedCodec<>("OwnerUuid", Codec.STRING), (desk, value) -> desk.ownerUuid = value, desk -> desk.ownerUuid).add()
			.append(new KeyedCodec<>("World", Codec.STRING), (desk, value) -> desk.world = value, desk -> desk.world).add()
			.append(new KeyedCodec<>("X", Codec.DOUBLE), (desk, value) -> desk.x = value, desk -> desk.x).add()
			.append(new KeyedCodec<>("Y", Codec.DOUBLE), (desk, value) -> desk.y = value, desk -> desk.y).add()
			.append(new KeyedCodec<>("Z", Codec.DOUBLE), (desk, value) -> desk.z = value, desk -> desk.z).add()
			.append(new KeyedCodec<>("PlacedMillis", Codec.LONG), (desk, value) -> desk.placedMillis = value,
					desk -> desk.placedMillis).add()
			.build();

	/** The owning player's UUID, string-encoded by the manager. */
	private String ownerUuid = "";
	/** The world the desk stands in. */
	private String world = "";
	/** Position of the desk. */
	private double x, y, z;
	/** Epoch millis when the desk was placed. */
	private long placedMillis;

	/**
	 * Used only as the CODEC factory. Fields start as empty strings and zeros until decoded.
	 */
	public TalismanDesk() {}

	public TalismanDesk(@Nonnull String ownerUuid, @Nonnull String world, double x, double y, double z, long placedMillis) {
		this.ownerUuid = ownerUuid;
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		this.placedMillis = placedMillis;
	}

	@Nonnull
	public String getOwnerUuid() {
		return ownerUuid;
	}

	@Nonnull
	public String getWorld() {
		return world;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public long getPlacedMillis() {
		return placedMillis;
	}

	/** Relocates the desk to a new world + position. */
	public void moveTo(@Nonnull String world, double x, double y, double z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * True when {@code (px, py, pz)} in {@code world} falls within a sphere of
	 * the given radius centred on the desk.
	 */
	public boolean isWithin(@Nonnull String world, double px, double py, double pz, double radius) {
		// A different world is outside regardless of distance. World names compare
		// case-sensitively.
		if (!this.world.equals(world)) return false;
		final double dx = px - x, dy = py - y, dz = pz - z;
		// Squared distances avoid a square root. For an offset of (3, 4, 0) and radius 5, 25 <=
		// 25, so a point exactly on the sphere counts as within. A negative radius squares to the
		// same value as its positive.
		return dx * dx + dy * dy + dz * dz <= radius * radius;
	}
}
