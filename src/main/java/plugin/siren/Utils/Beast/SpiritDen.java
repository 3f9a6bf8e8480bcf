/*
 * Holds one placed spirit-den block: its owner's UUID as a string, world name, block coordinates
 * and placement time, plus a brood reservoir of species role id, element and absolute due time,
 * along with appraisal and claim counters. CODEC maps each field to its own named key so dens can
 * be persisted and reloaded. Only the appraisal fields have public setters. Brood fields and the
 * claim counter change only through package-private methods, so only code in this package can
 * alter them.
 */
package plugin.siren.Utils.Beast;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Serializable record of a single placed spirit-den block: its owner,
 * world position, placement time and brood reservoir state.
 */
public class SpiritDen {

    /**
     * Each key string is the stored name of its field, so renaming a key stops existing saved data
     * from mapping onto that field.
     */
    public static final BuilderCodec<SpiritDen> CODEC = BuilderCodec.<SpiritDen>builder(SpiritDen.class, SpiritDen::new)
            .append(new KeyedCodec<>("OwnerUuid", Codec.STRING),
                    (d, v) -> d.ownerUuid = v, d -> d.ownerUuid).add()
            .append(new KeyedCodec<>("World", Codec.STRING),
                    (d, v) -> d.world = v, d -> d.world).add()
            .append(new KeyedCodec<>("X", Codec.INTEGER),
                    (d, v) -> d.x = v, d -> d.x).add()
            .append(new KeyedCodec<>("Y", Codec.INTEGER),
                    (d, v) -> d.y = v, d -> d.y).add()
            .append(new KeyedCodec<>("Z", Codec.INTEGER),
                    (d, v) -> d.z = v, d -> d.z).add()
            .append(new KeyedCodec<>("PlacedMillis", Codec.LONG),
                    (d, v) -> d.placedMillis = v, d -> d.placedMillis).add()
            // ── Brood reservoir ───────────────────────────────────────────────
            .append(new KeyedCodec<>("BroodSpeciesRoleId", Codec.STRING),
                    (d, v) -> d.broodSpeciesRoleId = v, d -> d.broodSpeciesRoleId).add()
            .append(new KeyedCodec<>("BroodElement", Codec.STRING),
                    (d, v) -> d.broodElement = v, d -> d.broodElement).add()
            .append(new KeyedCodec<>("BroodDueMillis", Codec.LONG),
                    (d, v) -> d.broodDueMillis = v, d -> d.broodDueMillis).add()
            .append(new KeyedCodec<>("AppraisalScore", Codec.INTEGER),
                    (d, v) -> d.appraisalScore = v, d -> d.appraisalScore).add()
            .append(new KeyedCodec<>("ClaimCount", Codec.INTEGER),
                    (d, v) -> d.claimCount = v, d -> d.claimCount).add()
            .append(new KeyedCodec<>("NextAppraisalAtMillis", Codec.LONG),
                    (d, v) -> d.nextAppraisalAtMillis = v, d -> d.nextAppraisalAtMillis).add()
            .build();

    /**
     * Kept as a string; SpiritDenHearthGuard compares it case-insensitively against
     * UUID.toString().
     */
    private String ownerUuid = "";
    private String world = "";
    private int x;
    private int y;
    private int z;
    private long placedMillis;

    // Brood reservoir. {@link #broodSpeciesRoleId} blank ⇒ no brood registered.
    // {@link #broodDueMillis} carries the absolute due time of the brood.
    private String broodSpeciesRoleId = "";
    /**
     * The element is held as a plain string rather than a DaoElement, and stays empty while no
     * brood is held.
     */
    private String broodElement = "";
    /**
     * Absolute timestamp in milliseconds, not a duration; it is 0 whenever no brood is held.
     */
    private long broodDueMillis = 0L;
    private int appraisalScore = 0;
    /**
     * Lifetime count; clearBrood leaves it unchanged, so it keeps counting across successive
     * broods.
     */
    private int claimCount = 0;
    private long nextAppraisalAtMillis = 0L;

    /**
     * Needed by CODEC, which builds an empty den and then fills each field through its setter
     * lambda.
     */
    public SpiritDen() {
    }

    /**
     * The brood fields keep their empty defaults, so a freshly placed den has no brood.
     */
    public SpiritDen(String ownerUuid, String world, int x, int y, int z, long placedMillis) {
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

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public long getPlacedMillis() {
        return placedMillis;
    }

    /** @return {@code true} when this den's position matches (world, x, y, z). */
    public boolean isAt(String world, int px, int py, int pz) {
        // The world name is compared with equals, so it is case-sensitive, unlike the owner check
        // in SpiritDenHearthGuard.
        return this.world.equals(world) && x == px && y == py && z == pz;
    }

    /** @return Euclidean block-distance from this den to (px, py, pz). */
    public double distanceBlocks(int px, int py, int pz) {
        // For example, a den at (0, 0, 0) and the point (3, 4, 0) give sqrt(9 + 16 + 0) = 5.0.
        double dx = px - x;
        double dy = py - y;
        double dz = pz - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public String getBroodSpeciesRoleId() { return broodSpeciesRoleId; }
    public String getBroodElement() { return broodElement; }
    public long getBroodDueMillis() { return broodDueMillis; }
    public int getAppraisalScore() { return appraisalScore; }
    public void setAppraisalScore(int v) { this.appraisalScore = v; }
    public int getClaimCount() { return claimCount; }
    public long getNextAppraisalAtMillis() { return nextAppraisalAtMillis; }
    public void setNextAppraisalAtMillis(long v) { this.nextAppraisalAtMillis = v; }

    /** @return {@code true} when the den currently holds a registered brood. */
    public boolean hasBrood() {
        // A null or blank role id both mean no brood, so the empty string written by clearBrood is
        // enough to empty the reservoir.
        return broodSpeciesRoleId != null && !broodSpeciesRoleId.isBlank();
    }

    /** Stores a species, element and due time in the den reservoir. Manager-internal. */
    void setBrood(String speciesRoleId, String element, long dueMillis) {
        // dueMillis must be an absolute time, to match how broodDueMillis is stored and reset.
        this.broodSpeciesRoleId = speciesRoleId;
        this.broodElement = element;
        this.broodDueMillis = dueMillis;
    }

    /** Clears the brood reservoir. */
    void clearBrood() {
        // Resets to the same values the fields start with, so hasBrood returns false afterwards;
        // the appraisal and claim counters are left untouched.
        this.broodSpeciesRoleId = "";
        this.broodElement = "";
        this.broodDueMillis = 0L;
    }

    /** Bumps the lifetime claim counter. */
    void incrementClaimCount() {
        this.claimCount++;
    }
}
