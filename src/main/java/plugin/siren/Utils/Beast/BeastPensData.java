package plugin.siren.Utils.Beast;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * The persisted beast-pen list, wrapped in an object under the {@code "Pens"} key. Saved by
 * {@link BeastPenManager}.
 */
public class BeastPensData {

    /**
     * Stored as an object whose "Pens" key holds an array of pens, each encoded with Pen.CODEC.
     */
    public static final BuilderCodec<BeastPensData> CODEC = BuilderCodec.builder(BeastPensData.class, BeastPensData::new)
            .append(new KeyedCodec<>("Pens", ArrayCodec.ofBuilderCodec(Pen.CODEC, Pen[]::new)),
                    (data, value) -> data.Pens = value, data -> data.Pens)
            .add()
            .build();

    /**
     * Starts empty, so a new data object yields no pens rather than null.
     */
    private Pen[] Pens = new Pen[0];

    public Pen[] getPens() {
        return Pens;
    }

    public void setPens(Pen[] pens) {
        Pens = pens;
    }

    /**
     * One placed breeding pen: its keeper and the exact spot it was set down. A keeper has at most
     * one pen; placing again moves it.
     */
    public static class Pen {

        /**
         * The key strings are the persisted field names. Renaming one stops that field from
         * loading in saved pens.
         */
        public static final BuilderCodec<Pen> CODEC = BuilderCodec.<Pen>builder(Pen.class, Pen::new)
                .append(new KeyedCodec<>("OwnerUuid", Codec.STRING),
                        (p, v) -> p.ownerUuid = v, p -> p.ownerUuid).add()
                .append(new KeyedCodec<>("World", Codec.STRING),
                        (p, v) -> p.world = v, p -> p.world).add()
                .append(new KeyedCodec<>("X", Codec.DOUBLE),
                        (p, v) -> p.x = v, p -> p.x).add()
                .append(new KeyedCodec<>("Y", Codec.DOUBLE),
                        (p, v) -> p.y = v, p -> p.y).add()
                .append(new KeyedCodec<>("Z", Codec.DOUBLE),
                        (p, v) -> p.z = v, p -> p.z).add()
                .append(new KeyedCodec<>("PlacedMillis", Codec.LONG),
                        (p, v) -> p.placedMillis = v, p -> p.placedMillis).add()
                .build();

        /**
         * Fields start empty rather than null so owner and world comparisons work on a pen built
         * by the no-arg constructor.
         */
        private String ownerUuid = "";
        private String world = "";
        private double x;
        private double y;
        private double z;
        private long placedMillis;

        public Pen() {
        }

        public Pen(String ownerUuid, String world, double x, double y, double z, long placedMillis) {
            this.ownerUuid = ownerUuid;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.placedMillis = placedMillis;
        }

        public String getOwnerUuid() { return ownerUuid; }
        public String getWorld() { return world; }
        public double getX() { return x; }
        public double getY() { return y; }
        public double getZ() { return z; }

        /** Moves the pen; the placement time is restamped. */
        void moveTo(String world, double x, double y, double z, long nowMillis) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.placedMillis = nowMillis;
        }

        /**
         * Whether (px, py, pz) in {@code world} lies within {@code radius} blocks of the pen. The
         * world name is compared exactly.
         */
        public boolean contains(String world, double px, double py, double pz, double radius) {
            if (!this.world.equals(world)) return false;
            double dx = px - x;
            double dy = py - y;
            double dz = pz - z;
            return dx * dx + dy * dy + dz * dz <= radius * radius;
        }
    }
}
