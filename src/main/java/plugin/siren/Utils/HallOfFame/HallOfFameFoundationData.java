/*
 * Holds the saved state of the single Hall of Fame foundation: whether it is placed, its world
 * name, its position, the placement time and the placer's UUID string. CODEC maps each field to a
 * named key for reading and writing the config file. The manager copies this record into its own
 * static fields on init and writes them back before each save.
 */
package plugin.siren.Utils.HallOfFame;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class HallOfFameFoundationData {
    /**
     * The builder creates an instance with the no-argument constructor and then runs each setter
     * lambda. These lambdas write the fields directly and skip the public setters' null handling.
     * The key strings are the names stored in existing files, so renaming one stops that field
     * from loading.
     */
    public static final BuilderCodec<HallOfFameFoundationData> CODEC =
            BuilderCodec.builder(HallOfFameFoundationData.class, HallOfFameFoundationData::new)
                    .append(new KeyedCodec<>("Placed", Codec.BOOLEAN),
                            (data, value) -> data.placed = value,
                            data -> data.placed).add()
                    .append(new KeyedCodec<>("World", Codec.STRING),
                            (data, value) -> data.world = value,
                            data -> data.world).add()
                    .append(new KeyedCodec<>("X", Codec.DOUBLE),
                            (data, value) -> data.x = value,
                            data -> data.x).add()
                    .append(new KeyedCodec<>("Y", Codec.DOUBLE),
                            (data, value) -> data.y = value,
                            data -> data.y).add()
                    .append(new KeyedCodec<>("Z", Codec.DOUBLE),
                            (data, value) -> data.z = value,
                            data -> data.z).add()
                    .append(new KeyedCodec<>("PlacedMillis", Codec.LONG),
                            (data, value) -> data.placedMillis = value,
                            data -> data.placedMillis).add()
                    .append(new KeyedCodec<>("PlacedByUuid", Codec.STRING),
                            (data, value) -> data.placedByUuid = value,
                            data -> data.placedByUuid).add()
                    .build();

    private boolean placed;
    /**
     * Defaults to an empty string, so a fresh record never reports a null world.
     */
    private String world = "";
    private double x;
    private double y;
    private double z;
    /**
     * Epoch milliseconds from System.currentTimeMillis in the manager; clear resets it to 0.
     */
    private long placedMillis;
    private String placedByUuid = "";

    public boolean isPlaced() { return placed; }
    public void setPlaced(boolean value) { this.placed = value; }

    /**
     * The codec lambda can assign the field without the setter's guard, so the getter also maps
     * null to an empty string.
     */
    public String getWorld() { return world == null ? "" : world; }
    public void setWorld(String value) { this.world = value == null ? "" : value; }

    public double getX() { return x; }
    public void setX(double value) { this.x = value; }

    public double getY() { return y; }
    public void setY(double value) { this.y = value; }

    public double getZ() { return z; }
    public void setZ(double value) { this.z = value; }

    public long getPlacedMillis() { return placedMillis; }
    public void setPlacedMillis(long value) { this.placedMillis = value; }

    public String getPlacedByUuid() { return placedByUuid == null ? "" : placedByUuid; }
    public void setPlacedByUuid(String value) { this.placedByUuid = value == null ? "" : value; }
}
