package plugin.siren.Utils.Formation;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Formation.FormationType;

/**
 * A single persisted formation: its {@link FormationType}, world, origin
 * chunk and square chunk radius, the owner/sect that controls it, its
 * creation and expiry times, its tier and, once altar-anchored, the altar
 * position.
 *
 * <p>{@link #sectName} is the shared control key for sect-owned formations;
 * empty means UUID-only control ({@link #controllerKey()} collapses UUID and
 * sect control to one string).
 *
 * <p>Geometry: a square region of {@link #radiusChunks} chunks around the
 * origin chunk (Chebyshev distance).
 */
public class Formation {

    /**
     * Each key is the persisted name of its field, so changing a key string stops existing records
     * from loading that field. tierClampWarned has no entry here, so it never persists.
     */
    public static final BuilderCodec<Formation> CODEC = BuilderCodec.builder(Formation.class, Formation::new)
            .append(new KeyedCodec<>("Type", Codec.STRING),
                    (f, v) -> f.type = v, f -> f.type).add()
            .append(new KeyedCodec<>("World", Codec.STRING),
                    (f, v) -> f.world = v, f -> f.world).add()
            .append(new KeyedCodec<>("ChunkX", Codec.INTEGER),
                    (f, v) -> f.chunkX = v, f -> f.chunkX).add()
            .append(new KeyedCodec<>("ChunkZ", Codec.INTEGER),
                    (f, v) -> f.chunkZ = v, f -> f.chunkZ).add()
            .append(new KeyedCodec<>("RadiusChunks", Codec.INTEGER),
                    (f, v) -> f.radiusChunks = v, f -> f.radiusChunks).add()
            .append(new KeyedCodec<>("OwnerUuid", Codec.STRING),
                    (f, v) -> f.ownerUuid = v, f -> f.ownerUuid).add()
            .append(new KeyedCodec<>("SectName", Codec.STRING),
                    (f, v) -> f.sectName = v, f -> f.sectName).add()
            .append(new KeyedCodec<>("CreatedMillis", Codec.LONG),
                    (f, v) -> f.createdMillis = v, f -> f.createdMillis).add()
            .append(new KeyedCodec<>("ExpiresAtMillis", Codec.LONG),
                    (f, v) -> f.expiresAtMillis = v, f -> f.expiresAtMillis).add()
            .append(new KeyedCodec<>("Tier", Codec.INTEGER),
                    (f, v) -> f.tier = v, f -> f.tier).add()
            .append(new KeyedCodec<>("AnchorKind", Codec.STRING),
                    (f, v) -> f.anchorKind = v, f -> f.anchorKind).add()
            .append(new KeyedCodec<>("AltarX", Codec.INTEGER),
                    (f, v) -> f.altarX = v, f -> f.altarX).add()
            .append(new KeyedCodec<>("AltarY", Codec.INTEGER),
                    (f, v) -> f.altarY = v, f -> f.altarY).add()
            .append(new KeyedCodec<>("AltarZ", Codec.INTEGER),
                    (f, v) -> f.altarZ = v, f -> f.altarZ).add()
            .build();

    /** {@link FormationType} enum constant name. */
    private String type = FormationType.QI_GATHERING.name();
    /** World the formation stands in. */
    private String world = "";
    /** Origin chunk X (chunk-grid coordinates, not blocks). */
    private int chunkX;
    /** Origin chunk Z (chunk-grid coordinates, not blocks). */
    private int chunkZ;
    /** Square region radius in chunks around the origin. */
    private int radiusChunks;
    /** UUID of the owner; used as the control key when no sect is set. */
    private String ownerUuid = "";
    /** Shared control key (see class javadoc); empty = UUID-only control. */
    private String sectName = "";
    /** Epoch millis the formation was created. */
    private long createdMillis;
    /** Epoch millis the formation expires at; 0 = never. */
    private long expiresAtMillis;
    /** Raw stored tier; read through {@link #getTier()}, which clamps it to 0-3. */
    private int tier;
    /** Anchor kind; {@code "ALTAR"} marks an altar-anchored formation, empty = none. */
    private String anchorKind = "";
    /** Altar position X. */
    private int altarX;
    /** See {@link #altarX}. */
    private int altarY;
    /** See {@link #altarX}. */
    private int altarZ;

    /**
     * Fields keep their initialisers until the codec sets them: type QI_GATHERING, empty strings,
     * zero numbers, expiry 0 (never).
     */
    public Formation() {
        // Codec-instantiated (BuilderCodec requires a no-arg constructor).
    }

    public Formation(FormationType type, String world, int chunkX, int chunkZ, int radiusChunks,
                     String ownerUuid, String sectName) {
        // Stored as the enum constant name, so a decoded name with no matching constant survives a
        // save and getType() returns null for it.
        this.type = type.name();
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.radiusChunks = radiusChunks;
        this.ownerUuid = ownerUuid;
        // Null is stored as empty, so controllerKey() and the empty checks never see a null sect.
        this.sectName = sectName == null ? "" : sectName;
        // Only this constructor stamps the creation time; decoded instances keep the persisted
        // value.
        this.createdMillis = System.currentTimeMillis();
    }

    /** @return the typed formation kind, or {@code null} for an unknown type name. */
    @Nullable
    public FormationType getType() { return FormationType.fromName(type); }
    public String getWorld() { return world; }
    public int getChunkX() { return chunkX; }
    public int getChunkZ() { return chunkZ; }
    public int getRadiusChunks() { return radiusChunks; }
    public String getOwnerUuid() { return ownerUuid; }
    public String getSectName() { return sectName; }
    public void setSectName(String sectName) { this.sectName = sectName == null ? "" : sectName; }
    public long getCreatedMillis() { return createdMillis; }
    public long getExpiresAtMillis() { return expiresAtMillis; }
    public void setExpiresAtMillis(long expiresAtMillis) { this.expiresAtMillis = expiresAtMillis; }

    /** @return true when an expiry is set and {@code now} has reached it */
    public boolean isExpired(long now) {
        // Reaching the expiry exactly counts as expired: with expiresAtMillis 5000,
        // isExpired(5000) is true.
        return expiresAtMillis != 0L && now >= expiresAtMillis;
    }

    /**
     * The tier clamped to 0..3. An out-of-range stored value is logged once
     * per instance (until the next {@link #setTier(int)}).
     */
    public int getTier() {
        // A stored 7 reads as 3 and a stored -1 reads as 0. The raw value stays in the field, and
        // CODEC writes that raw value back.
        int clamped = Math.max(0, Math.min(3, this.tier));
        // The latch starts false on every instance, so each decoded copy may warn once.
        if (clamped != this.tier && !tierClampWarned) {
            tierClampWarned = true;
            Cultivation.LOGGER.atWarning().log(
                    "Formation (%s, type=%s, chunk %d,%d) had out-of-range Tier %d, clamped to %d.",
                    this.world, this.type, this.chunkX, this.chunkZ, this.tier, clamped);
        }
        return clamped;
    }
    /** Stores the raw tier as given (see {@link #getTier()} — the clamp lives on the read side). */
    public void setTier(int tier) {
        this.tier = tier;
        // Re-arm the warning so that a newly stored out-of-range value is reported again.
        this.tierClampWarned = false;
    }
    /** Once-per-instance (transient) clamp warning latch. */
    private transient boolean tierClampWarned = false;
    public String getAnchorKind() { return anchorKind; }
    public void setAnchorKind(String anchorKind) { this.anchorKind = anchorKind == null ? "" : anchorKind; }
    /** @return true when the anchor kind is {@code "ALTAR"}. */
    public boolean isAltarAnchored() { return "ALTAR".equals(this.anchorKind); }
    /** Altar position X. */
    public int getAltarX() { return altarX; }
    /** See {@link #getAltarX()}. */
    public int getAltarY() { return altarY; }
    /** See {@link #getAltarX()}. */
    public int getAltarZ() { return altarZ; }
    /** Records the altar position. */
    public void setAltarPosition(int x, int y, int z) {
        this.altarX = x;
        this.altarY = y;
        this.altarZ = z;
    }

    /**
     * Is {@code (chunkX, chunkZ)} inside this formation's square region?
     *
     * @param world the world the probe is in
     * @param chunkX chunk-grid X
     * @param chunkZ chunk-grid Z
     * @return true if the chunk falls within {@code radiusChunks} of the origin chunk
     *         (Chebyshev distance) in the same world
     */
    public boolean encloses(String world, int chunkX, int chunkZ) {
        // With origin (10, -4) and radius 2, chunks 8..12 by -6..-2 match, a 5x5 square; (13, -4)
        // does not. Radius 0 covers only the origin chunk, and a negative radius covers nothing.
        return this.world.equals(world)
                && Math.max(Math.abs(chunkX - this.chunkX), Math.abs(chunkZ - this.chunkZ)) <= radiusChunks;
    }

    /**
     * The single control key this formation answers to: the owning sect's
     * name when set, otherwise the owner's uuid. Namespaced so a sect named
     * like a uuid cannot collide.
     */
    public String controllerKey() {
        // Both halves are lowercased, so sects "Azure" and "AZURE" share the key "sect:azure".
        // ownerUuid is not null-guarded, so it must be non-null when no sect is set.
        return sectName.isEmpty() ? "uuid:" + ownerUuid.toLowerCase() : "sect:" + sectName.toLowerCase();
    }
}
