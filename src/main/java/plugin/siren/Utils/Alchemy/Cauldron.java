package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * A single placed pill cauldron. One per player (keyed by {@link #ownerUuid});
 * {@link CauldronManager} keeps the book.
 */
public class Cauldron {

    /**
     * Cauldron::new supplies the instance the setters fill, so the no-arg constructor must stay.
     * Key names are the on-disk field names.
     */
    public static final BuilderCodec<Cauldron> CODEC = BuilderCodec.builder(Cauldron.class, Cauldron::new)
            .append(new KeyedCodec<>("OwnerUuid", Codec.STRING), (cauldron, value) -> cauldron.ownerUuid = value, cauldron -> cauldron.ownerUuid).add()
            .append(new KeyedCodec<>("World", Codec.STRING), (cauldron, value) -> cauldron.world = value, cauldron -> cauldron.world).add()
            .append(new KeyedCodec<>("X", Codec.DOUBLE), (cauldron, value) -> cauldron.x = value, cauldron -> cauldron.x).add()
            .append(new KeyedCodec<>("Y", Codec.DOUBLE), (cauldron, value) -> cauldron.y = value, cauldron -> cauldron.y).add()
            .append(new KeyedCodec<>("Z", Codec.DOUBLE), (cauldron, value) -> cauldron.z = value, cauldron -> cauldron.z).add()
            .append(new KeyedCodec<>("PlacedMillis", Codec.LONG), (cauldron, value) -> cauldron.placedMillis = value,
                    cauldron -> cauldron.placedMillis).add()
            .build();

    /** The owning player's UUID, string-encoded by the manager. */
    private String ownerUuid = "";
    /** The world the cauldron stands in. */
    private String world = "";
    /** Position of the cauldron. */
    private double x, y, z;
    /** Epoch millis when the cauldron was first placed; a move keeps it. */
    private long placedMillis;

    /** Used only as the CODEC factory. */
    public Cauldron() {}

    public Cauldron(@Nonnull String ownerUuid, @Nonnull String world, double x, double y, double z, long placedMillis) {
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

    /** Relocates the cauldron to a new world + position. */
    public void moveTo(@Nonnull String world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * True when {@code (px, py, pz)} in {@code world} falls within a sphere of the given radius
     * centred on the cauldron. A different world is always outside; a point exactly on the sphere
     * counts as within.
     */
    public boolean isWithin(@Nonnull String world, double px, double py, double pz, double radius) {
        if (!this.world.equals(world)) return false;
        final double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }
}
