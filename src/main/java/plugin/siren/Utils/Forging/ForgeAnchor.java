package plugin.siren.Utils.Forging;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * A single placed forge anchor. One per player (keyed by {@link #ownerUuid});
 * {@link ForgeAnchorManager} keeps the book.
 */
public class ForgeAnchor {

    /**
     * ForgeAnchor::new supplies the instance the setters fill, so the no-arg constructor must stay.
     * Key names are the on-disk field names.
     */
    public static final BuilderCodec<ForgeAnchor> CODEC = BuilderCodec.builder(ForgeAnchor.class, ForgeAnchor::new)
            .append(new KeyedCodec<>("OwnerUuid", Codec.STRING), (anchor, value) -> anchor.ownerUuid = value, anchor -> anchor.ownerUuid).add()
            .append(new KeyedCodec<>("World", Codec.STRING), (anchor, value) -> anchor.world = value, anchor -> anchor.world).add()
            .append(new KeyedCodec<>("X", Codec.DOUBLE), (anchor, value) -> anchor.x = value, anchor -> anchor.x).add()
            .append(new KeyedCodec<>("Y", Codec.DOUBLE), (anchor, value) -> anchor.y = value, anchor -> anchor.y).add()
            .append(new KeyedCodec<>("Z", Codec.DOUBLE), (anchor, value) -> anchor.z = value, anchor -> anchor.z).add()
            .append(new KeyedCodec<>("PlacedMillis", Codec.LONG), (anchor, value) -> anchor.placedMillis = value,
                    anchor -> anchor.placedMillis).add()
            .build();

    /** The owning player's UUID, string-encoded by the manager. */
    private String ownerUuid = "";
    /** The world the anchor stands in. */
    private String world = "";
    /** Position of the anchor. */
    private double x, y, z;
    /** Epoch millis when the anchor was first placed; a move keeps it. */
    private long placedMillis;

    /** Used only as the CODEC factory. */
    public ForgeAnchor() {}

    public ForgeAnchor(@Nonnull String ownerUuid, @Nonnull String world, double x, double y, double z, long placedMillis) {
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

    /** Relocates the anchor to a new world + position. */
    public void moveTo(@Nonnull String world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * True when {@code (px, py, pz)} in {@code world} falls within a sphere of the given radius
     * centred on the anchor. A different world is always outside; a point exactly on the sphere
     * counts as within.
     */
    public boolean isWithin(@Nonnull String world, double px, double py, double pz, double radius) {
        if (!this.world.equals(world)) return false;
        final double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }
}
