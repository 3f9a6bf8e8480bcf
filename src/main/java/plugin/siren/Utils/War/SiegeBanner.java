/*
 * Records one placed siege banner: its block position, its chunk, the two sects involved, who
 * placed it and when. It is stored and loaded under eleven keys by a builder codec. Block and
 * chunk coordinates are kept as separate fields with no check that they agree, and isNear uses
 * only the chunk pair. The constructor stamps the placement time from the clock, while the codec
 * restores the saved time. The sect names and the pendingRemoval flag are the only fields with
 * setters, all package-private.
 */
package plugin.siren.Utils.War;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * A siege banner placed at a block position, with its chunk, the attacking and defending sects and
 * who placed it.
 */
public class SiegeBanner {
    /**
     * Every field, including pendingRemoval, has a key, so a banner marked for removal stays
     * marked after a save and reload.
     */
    public static final BuilderCodec<SiegeBanner> CODEC = BuilderCodec.builder(SiegeBanner.class,
                    SiegeBanner::new).append(new KeyedCodec<>("World", Codec.STRING),
                    (banner, value) -> banner.world = value, banner -> banner.world).add()
            .append(new KeyedCodec<>("X", Codec.INTEGER), (banner, value) -> banner.x = value,
                    banner -> banner.x).add()
            .append(new KeyedCodec<>("Y", Codec.INTEGER), (banner, value) -> banner.y = value,
                    banner -> banner.y).add()
            .append(new KeyedCodec<>("Z", Codec.INTEGER), (banner, value) -> banner.z = value,
                    banner -> banner.z).add()
            .append(new KeyedCodec<>("ChunkX", Codec.INTEGER), (banner, value) -> banner.chunkX = value,
                    banner -> banner.chunkX).add()
            .append(new KeyedCodec<>("ChunkZ", Codec.INTEGER), (banner, value) -> banner.chunkZ = value,
                    banner -> banner.chunkZ).add()
            .append(new KeyedCodec<>("AttackerSect", Codec.STRING), (banner, value) -> banner.attackerSect = value,
                    banner -> banner.attackerSect).add()
            .append(new KeyedCodec<>("DefenderSect", Codec.STRING), (banner, value) -> banner.defenderSect = value,
                    banner -> banner.defenderSect).add()
            .append(new KeyedCodec<>("PlacedByUuid", Codec.STRING), (banner, value) -> banner.placedByUuid = value,
                    banner -> banner.placedByUuid).add()
            .append(new KeyedCodec<>("PlacedAtMillis", Codec.LONG), (banner, value) -> banner.placedAtMillis = value,
                    banner -> banner.placedAtMillis).add()
            .append(new KeyedCodec<>("PendingRemoval", Codec.BOOLEAN), (banner, value) -> banner.pendingRemoval = value,
                    banner -> banner.pendingRemoval).add()
            .build();

    private String world = "";
    private int x;
    private int y;
    private int z;
    /**
     * Stored as given rather than derived from x and z, so they match the block position only if
     * the caller computed them consistently.
     */
    private int chunkX;
    private int chunkZ;
    private String attackerSect = "";
    private String defenderSect = "";
    private String placedByUuid = "";
    /**
     * Set to the current time by the full constructor and overwritten by the codec on load. A
     * no-argument instance holds zero.
     */
    private long placedAtMillis;
    /**
     * False by default, and the full constructor leaves it false. It changes only through
     * setPendingRemoval or decoding.
     */
    private boolean pendingRemoval;

    public SiegeBanner() {
    }

    /**
     * Copies every argument unchecked, so null strings are stored as passed. Only placedAtMillis
     * comes from the clock, not from an argument.
     */
    SiegeBanner(String world, int x, int y, int z, int chunkX, int chunkZ, String attackerSect, String defenderSect, String placedByUuid) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.attackerSect = attackerSect;
        this.defenderSect = defenderSect;
        this.placedByUuid = placedByUuid;
        this.placedAtMillis = System.currentTimeMillis();
    }

    public String getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public String getAttackerSect() {
        return attackerSect;
    }

    public String getDefenderSect() {
        return defenderSect;
    }

    /**
     * Allows the attacker and defender names to be rewritten after placement, while position,
     * placer and placement time stay fixed.
     */
    void setAttackerSect(String attackerSect) {
        this.attackerSect = attackerSect;
    }

    void setDefenderSect(String defenderSect) {
        this.defenderSect = defenderSect;
    }

    public String getPlacedByUuid() {
        return placedByUuid;
    }

    public long getPlacedAtMillis() {
        return placedAtMillis;
    }

    boolean isPendingRemoval() {
        return pendingRemoval;
    }

    void setPendingRemoval(boolean pendingRemoval) {
        this.pendingRemoval = pendingRemoval;
    }

    /**
     * Same square test as Siege.isNearHall, using the larger axis distance. A banner in chunk (0,
     * 0) is near (2, -2) at radius 2 but not near (3, 0).
     */
    boolean isNear(String world, int chunkX, int chunkZ, int radiusChunks) {
        return this.world.equals(world) && Math.max(Math.abs(chunkX - this.chunkX), Math.abs(chunkZ - this.chunkZ)) <= radiusChunks;
    }
}
