package plugin.siren.Utils.Realm;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.math.util.ChunkUtil;

import javax.annotation.Nonnull;

/**
 * One secret realm: a square of chunks around a centre chunk that stirs from creation until
 * {@code opensAtMillis}, stays open until {@code closesAtMillis} and then collapses. Its place,
 * tier, times and opener are fixed at creation; only the three progress flags change.
 */
public class SecretRealmSite {
    /**
     * The key strings are the saved field names, so renaming one changes the stored format. The
     * tier is stored by its constant name.
     */
    public static final BuilderCodec<SecretRealmSite> CODEC = BuilderCodec.builder(SecretRealmSite.class, SecretRealmSite::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (o, v) -> o.id = v, o -> o.id).add()
            .append(new KeyedCodec<>("World", Codec.STRING), (o, v) -> o.world = v, o -> o.world).add()
            .append(new KeyedCodec<>("CenterChunkX", Codec.INTEGER), (o, v) -> o.centerChunkX = v, o -> o.centerChunkX).add()
            .append(new KeyedCodec<>("CenterChunkZ", Codec.INTEGER), (o, v) -> o.centerChunkZ = v, o -> o.centerChunkZ).add()
            .append(new KeyedCodec<>("RadiusChunks", Codec.INTEGER), (o, v) -> o.radiusChunks = v, o -> o.radiusChunks).add()
            .append(new KeyedCodec<>("Tier", Codec.STRING), (o, v) -> o.tier = v, o -> o.tier).add()
            .append(new KeyedCodec<>("OpensAtMillis", Codec.LONG), (o, v) -> o.opensAtMillis = v, o -> o.opensAtMillis).add()
            .append(new KeyedCodec<>("ClosesAtMillis", Codec.LONG), (o, v) -> o.closesAtMillis = v, o -> o.closesAtMillis).add()
            .append(new KeyedCodec<>("OpenerUuid", Codec.STRING), (o, v) -> o.openerUuid = v, o -> o.openerUuid).add()
            .append(new KeyedCodec<>("OpenerSect", Codec.STRING), (o, v) -> o.openerSect = v, o -> o.openerSect).add()
            .append(new KeyedCodec<>("OpenAnnounced", Codec.BOOLEAN), (o, v) -> o.openAnnounced = v, o -> o.openAnnounced).add()
            .append(new KeyedCodec<>("ClosingWarned", Codec.BOOLEAN), (o, v) -> o.closingWarned = v, o -> o.closingWarned).add()
            .append(new KeyedCodec<>("BeastsSpawned", Codec.BOOLEAN), (o, v) -> o.beastsSpawned = v, o -> o.beastsSpawned).add()
            .build();

    private String id = "";
    private String world = "";
    private int centerChunkX;
    private int centerChunkZ;
    private int radiusChunks;
    private String tier = SecretRealmTier.SECRET_REALM.name();
    private long opensAtMillis;
    private long closesAtMillis;
    /** Empty for a scheduled realm; the UUID text of whoever used the fragment otherwise. */
    private String openerUuid = "";
    /** The opener's sect name when the fragment was used, or empty. */
    private String openerSect = "";
    private boolean openAnnounced;
    private boolean closingWarned;
    private boolean beastsSpawned;

    public SecretRealmSite() {
    }

    public SecretRealmSite(@Nonnull String id, @Nonnull String world, int centerChunkX, int centerChunkZ,
                           int radiusChunks, @Nonnull SecretRealmTier tier, long opensAtMillis, long closesAtMillis,
                           @Nonnull String openerUuid, @Nonnull String openerSect) {
        this.id = id;
        this.world = world;
        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        this.radiusChunks = Math.max(0, radiusChunks);
        this.tier = tier.name();
        this.opensAtMillis = opensAtMillis;
        this.closesAtMillis = closesAtMillis;
        this.openerUuid = openerUuid;
        this.openerSect = openerSect;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getWorld() {
        return world;
    }

    public int getCenterChunkX() {
        return centerChunkX;
    }

    public int getCenterChunkZ() {
        return centerChunkZ;
    }

    public int getRadiusChunks() {
        return radiusChunks;
    }

    /** The block at the middle of the centre chunk, for markers, listings and spawning. */
    public int getCenterBlockX() {
        return ChunkUtil.minBlock(centerChunkX) + ChunkUtil.SIZE / 2;
    }

    public int getCenterBlockZ() {
        return ChunkUtil.minBlock(centerChunkZ) + ChunkUtil.SIZE / 2;
    }

    /** The stored tier; an unknown name (a hand-edited file) reads as an ordinary realm. */
    @Nonnull
    public SecretRealmTier getTier() {
        for (SecretRealmTier value : SecretRealmTier.values()) {
            if (value.name().equalsIgnoreCase(tier)) {
                return value;
            }
        }
        return SecretRealmTier.SECRET_REALM;
    }

    public long getOpensAtMillis() {
        return opensAtMillis;
    }

    public long getClosesAtMillis() {
        return closesAtMillis;
    }

    @Nonnull
    public String getOpenerUuid() {
        return openerUuid;
    }

    @Nonnull
    public String getOpenerSect() {
        return openerSect;
    }

    /** True for a realm opened by a Realm Fragment rather than by the schedule. */
    public boolean isFragmentOpened() {
        return !openerUuid.isEmpty();
    }

    /** Announced but not yet open. */
    public boolean isStirring(long now) {
        return now < opensAtMillis;
    }

    /** Open from {@code opensAtMillis} (inclusive) to {@code closesAtMillis} (exclusive). */
    public boolean isOpen(long now) {
        return now >= opensAtMillis && now < closesAtMillis;
    }

    /** True once the realm has reached its closing time, whether or not it has been removed yet. */
    public boolean isCollapsed(long now) {
        return now >= closesAtMillis;
    }

    /**
     * Whether the chunk lies in this realm's square, in the same world. Chebyshev distance: a
     * radius of 2 around chunk (0, 0) covers -2..2 on both axes.
     */
    public boolean covers(@Nonnull String worldName, int chunkX, int chunkZ) {
        return world.equals(worldName)
                && Math.abs(chunkX - centerChunkX) <= radiusChunks
                && Math.abs(chunkZ - centerChunkZ) <= radiusChunks;
    }

    public boolean isOpenAnnounced() {
        return openAnnounced;
    }

    public void markOpenAnnounced() {
        this.openAnnounced = true;
    }

    public boolean isClosingWarned() {
        return closingWarned;
    }

    public void markClosingWarned() {
        this.closingWarned = true;
    }

    public boolean isBeastsSpawned() {
        return beastsSpawned;
    }

    public void markBeastsSpawned() {
        this.beastsSpawned = true;
    }
}
