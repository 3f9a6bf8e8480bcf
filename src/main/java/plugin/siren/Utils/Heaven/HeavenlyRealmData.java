/*
 * Keeps every visitor's return point in one array guarded by the instance lock. Each put or remove
 * builds a fresh list without that player's entries and swaps in a new array, so a put leaves
 * exactly one point for that player. Lookups compare the UUID text case-insensitively and skip
 * null entries. ReturnPoint holds the codec for one entry and turns it back into a Transform.
 */
package plugin.siren.Utils.Heaven;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.math.vector.Transform;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Persisted Heavenly Realm state: each visitor's way back, the world (by name) and spot they
 * entered from. It is kept until they leave, so the way out survives a restart even though the
 * instance's own return bookkeeping does not.
 */
public class HeavenlyRealmData {

    /**
     * The KeyedCodec names are the keys in the saved file, so data stored under a renamed key
     * would no longer load.
     */
    public static final BuilderCodec<HeavenlyRealmData> CODEC = BuilderCodec.builder(HeavenlyRealmData.class, HeavenlyRealmData::new)
            .append(new KeyedCodec<>("ReturnPoints", ArrayCodec.ofBuilderCodec(ReturnPoint.CODEC, ReturnPoint[]::new)),
                    (data, arr) -> data.ReturnPoints = arr,
                    data -> data.ReturnPoints).add()
            .build();

    /**
     * Starts empty, so a fresh file yields no return points rather than null. A put or remove
     * replaces this array with a new one and never edits it in place.
     */
    private ReturnPoint[] ReturnPoints = new ReturnPoint[0];

    /** The saved way back of {@code player}, or null when none is saved. */
    @Nullable
    public synchronized ReturnPoint getReturnPoint(@Nonnull UUID player) {
        String key = player.toString();
        for (ReturnPoint point : ReturnPoints) {
            // The comparison ignores case, so an upper-case UUID in the file still matches. A
            // point whose playerUuid is null never matches.
            if (point != null && key.equalsIgnoreCase(point.playerUuid)) {
                return point;
            }
        }
        return null;
    }

    /** Saves (or replaces) the way back of {@code player}. */
    public synchronized void putReturnPoint(@Nonnull UUID player, @Nonnull String worldName, @Nonnull Transform transform) {
        // Dropping the old entry first keeps one point per player, so saving twice replaces the
        // point rather than duplicating it.
        List<ReturnPoint> list = without(player);
        Vector3d pos = transform.getPosition();
        // Only yaw and pitch come from the rotation, and roll is not stored.
        list.add(new ReturnPoint(player.toString(), worldName, pos.x, pos.y, pos.z,
                transform.getRotation().getYaw(), transform.getRotation().getPitch()));
        ReturnPoints = list.toArray(new ReturnPoint[0]);
    }

    /** Forgets the way back of {@code player}; returns whether one was saved. */
    public synchronized boolean removeReturnPoint(@Nonnull UUID player) {
        List<ReturnPoint> list = without(player);
        // Compares against the old length, so any dropped entry counts as removed. For example, an
        // array holding one null slot and no entry for the player shrinks from 2 to 1 and returns
        // true.
        boolean removed = list.size() != ReturnPoints.length;
        ReturnPoints = list.toArray(new ReturnPoint[0]);
        return removed;
    }

    @Nonnull
    private List<ReturnPoint> without(@Nonnull UUID player) {
        String key = player.toString();
        List<ReturnPoint> list = new ArrayList<>();
        for (ReturnPoint point : ReturnPoints) {
            // Null entries are left out as well, so every rewrite also compacts the array.
            if (point != null && !key.equalsIgnoreCase(point.playerUuid)) {
                list.add(point);
            }
        }
        return list;
    }

    /** One visitor's way back out of the Heavenly Realm. */
    public static final class ReturnPoint {

        public static final BuilderCodec<ReturnPoint> CODEC = BuilderCodec.builder(ReturnPoint.class, ReturnPoint::new)
                .append(new KeyedCodec<>("PlayerUuid", Codec.STRING), (p, v) -> p.playerUuid = v, p -> p.playerUuid).add()
                .append(new KeyedCodec<>("WorldName", Codec.STRING), (p, v) -> p.worldName = v, p -> p.worldName).add()
                .append(new KeyedCodec<>("X", Codec.DOUBLE), (p, v) -> p.x = v, p -> p.x).add()
                .append(new KeyedCodec<>("Y", Codec.DOUBLE), (p, v) -> p.y = v, p -> p.y).add()
                .append(new KeyedCodec<>("Z", Codec.DOUBLE), (p, v) -> p.z = v, p -> p.z).add()
                .append(new KeyedCodec<>("Yaw", Codec.FLOAT), (p, v) -> p.yaw = v, p -> p.yaw).add()
                .append(new KeyedCodec<>("Pitch", Codec.FLOAT), (p, v) -> p.pitch = v, p -> p.pitch).add()
                .build();

        private String playerUuid = "";
        private String worldName = "";
        private double x;
        private double y;
        private double z;
        private float yaw;
        private float pitch;

        public ReturnPoint() {
        }

        ReturnPoint(@Nonnull String playerUuid, @Nonnull String worldName, double x, double y, double z,
                    float yaw, float pitch) {
            this.playerUuid = playerUuid;
            this.worldName = worldName;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        @Nonnull
        public String getWorldName() {
            // If the stored name ends up null, callers get an empty string instead.
            return worldName == null ? "" : worldName;
        }

        @Nonnull
        public Transform toTransform() {
            // Roll is restored as 0, because it was never saved.
            return new Transform(x, y, z, yaw, pitch, 0f);
        }
    }
}
