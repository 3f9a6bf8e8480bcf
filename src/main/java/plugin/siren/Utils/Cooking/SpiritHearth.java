/*
 * Persisted record of one hearth: the owner's UUID string, world name, position and placement
 * time, all read and written by CODEC under the keys below. The owner and placement time are set
 * only by the constructors or by decoding, while moveTo changes the location alone. isWithin
 * answers range checks against the stored position.
 */
package plugin.siren.Utils.Cooking;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class SpiritHearth {

    public static final BuilderCodec<SpiritHearth> CODEC = BuilderCodec.<SpiritHearth>builder(SpiritHearth.class, SpiritHearth::new)
            .append(
                    new KeyedCodec<>("OwnerUuid", Codec.STRING),
                    (hearth, value) -> hearth.ownerUuid = value,
                    hearth -> hearth.ownerUuid
            ).add()
            .append(
                    new KeyedCodec<>("World", Codec.STRING),
                    (hearth, value) -> hearth.world = value,
                    hearth -> hearth.world
            ).add()
            .append(
                    new KeyedCodec<>("X", Codec.DOUBLE),
                    (hearth, value) -> hearth.x = value,
                    hearth -> hearth.x
            ).add()
            .append(
                    new KeyedCodec<>("Y", Codec.DOUBLE),
                    (hearth, value) -> hearth.y = value,
                    hearth -> hearth.y
            ).add()
            .append(
                    new KeyedCodec<>("Z", Codec.DOUBLE),
                    (hearth, value) -> hearth.z = value,
                    hearth -> hearth.z
            ).add()
            .append(
                    new KeyedCodec<>("PlacedMillis", Codec.LONG),
                    (hearth, value) -> hearth.placedMillis = value,
                    hearth -> hearth.placedMillis
            ).add()
            .build();

    /**
     * Empty strings by default, so an instance built with the no-argument constructor starts with
     * non-null owner and world.
     */
    private String ownerUuid = "";
    private String world = "";
    private double x;
    private double y;
    private double z;
    /**
     * Milliseconds supplied by the caller; SpiritHearthManager passes System.currentTimeMillis()
     * at placement.
     */
    private long placedMillis;

    public SpiritHearth() {
    }

    public SpiritHearth(String ownerUuid, String world, double x, double y, double z, long placedMillis) {
        this.ownerUuid = ownerUuid;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.placedMillis = placedMillis;
    }

    public String getOwnerUuid() {
        return ownerUuid;
    }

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

    /**
     * Leaves owner and placedMillis alone, so a moved hearth keeps its original placement time.
     */
    public void moveTo(String world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean isWithin(String world, double px, double py, double pz, double radiusBlocks) {
        // World names must match exactly, including case; a hearth in a different world is never
        // in range.
        if (!this.world.equals(world)) {
            return false;
        }

        double dx = px - x;
        double dy = py - y;
        double dz = pz - z;
        // Squared distances are compared, so no square root is needed and the sign of the radius
        // does not matter. Example: a hearth at (0,0,0), a point at (3,4,0) and radius 5 give 25
        // <= 25, so a point on the boundary counts as within.
        double distanceSq = dx * dx + dy * dy + dz * dz;
        return distanceSq <= radiusBlocks * radiusBlocks;
    }
}
