/*
 * Models one sect's siege on another sect's hall chunk as persisted fields plus four runtime-only
 * clocks the codec never writes. Phase and type are stored as strings and parsed leniently on
 * every read, so unknown stored names fall back to a default instead of failing. The window
 * deadline is kept as an absolute time while running but saved as a remainder. snapshotForSave
 * must run before encoding, and restoreAfterLoad after decoding, to carry it across a restart. The
 * constructor starts a siege in DECLARED with a notice window measured from the current time.
 */
package plugin.siren.Utils.War;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A siege of one sect's hall chunk by another, persisted through {@link #CODEC}.
 */
public class Siege {

    /**
     * windowExpiryMillis, lastAccrualMillis, lastDefenderMillis and defenderWorldAbsentSinceMillis
     * have no key here, so a decoded siege holds zeros in them until restoreAfterLoad sets them.
     */
    public static final BuilderCodec<Siege> CODEC = BuilderCodec.builder(Siege.class, Siege::new)
            .append(new KeyedCodec<>("AttackerSect", Codec.STRING), (siege, value) -> siege.attackerSect = value,
                    siege -> siege.attackerSect).add()
            .append(new KeyedCodec<>("DefenderSect", Codec.STRING), (siege, value) -> siege.defenderSect = value,
                    siege -> siege.defenderSect).add()
            .append(new KeyedCodec<>("World", Codec.STRING), (siege, value) -> siege.world = value,
                    siege -> siege.world).add()
            .append(new KeyedCodec<>("ChunkX", Codec.INTEGER), (siege, value) -> siege.chunkX = value,
                    siege -> siege.chunkX).add()
            .append(new KeyedCodec<>("ChunkZ", Codec.INTEGER), (siege, value) -> siege.chunkZ = value,
                    siege -> siege.chunkZ).add()
            .append(new KeyedCodec<>("HoldSeconds", Codec.FLOAT), (siege, value) -> siege.holdSeconds = value,
                    siege -> siege.holdSeconds).add()
            // Persisted so the remaining window survives restarts.
            .append(new KeyedCodec<>("WindowRemainingMillis", Codec.LONG),
                    (siege, value) -> siege.windowRemainingMillis = value,
                    siege -> siege.windowRemainingMillis).add()
            .append(new KeyedCodec<>("Phase", Codec.STRING), (siege, value) -> siege.phase = value,
                    siege -> siege.phase).add()
            .append(new KeyedCodec<>("ContestWindowMillis", Codec.LONG),
                    (siege, value) -> siege.contestWindowMillis = value,
                    siege -> siege.contestWindowMillis).add()
            .append(new KeyedCodec<>("DeclarationCostPaid", Codec.INTEGER),
                    (siege, value) -> siege.declarationCostPaid = value,
                    siege -> siege.declarationCostPaid).add()
            .append(new KeyedCodec<>("DeclarationCostPayerUuid", Codec.STRING),
                    (siege, value) -> siege.declarationCostPayerUuid = value,
                    siege -> siege.declarationCostPayerUuid).add()
            .append(new KeyedCodec<>("Type", Codec.STRING), (siege, value) -> siege.type = value,
                    siege -> siege.type).add()
            .append(new KeyedCodec<>("ReinforcingSects", new ArrayCodec<>(Codec.STRING, String[]::new)),
                    (siege, value) -> siege.reinforcingSects = value,
                    siege -> siege.reinforcingSects).add()
            .build();

    /**
     * Siege lifecycle phases. Unknown or missing stored names resolve to {@link #CONTEST}.
     */
    public enum Phase {
        DECLARED, MUSTER, CONTEST, RESOLUTION, ABORTED;

        /**
         * Matches names case-insensitively. "muster" gives MUSTER, while null or an unlisted name
         * such as "siege" gives CONTEST.
         */
        @Nonnull
        static Phase fromName(@Nullable String name) {
            if (name != null) {
                for (Phase phase : values()) {
                    if (phase.name().equalsIgnoreCase(name)) {
                        return phase;
                    }
                }
            }
            return CONTEST;
        }
    }

    /**
     * Siege types. Unknown or missing stored names resolve to {@link #SUPPRESS}.
     */
    public enum SiegeType {
        SUPPRESS, CONQUEST;

        /**
         * Matches names case-insensitively. "conquest" gives CONQUEST, while null or an unlisted
         * name gives SUPPRESS.
         */
        @Nonnull
        static SiegeType fromName(@Nullable String name) {
            if (name != null) {
                for (SiegeType type : values()) {
                    if (type.name().equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
            return SUPPRESS;
        }
    }

    private String attackerSect = "";
    private String defenderSect = "";
    private String world = "";
    private int chunkX;
    private int chunkZ;
    private float holdSeconds;
    // Snapshotted remaining window ms, written at save and re-anchored to now at load.
    private long windowRemainingMillis;
    /**
     * Kept as a string so any stored value decodes, and getPhase maps it to an enum on each call.
     * A no-argument instance reads as CONTEST.
     */
    private String phase = Phase.CONTEST.name();
    private long contestWindowMillis;
    private int declarationCostPaid;
    // Who paid declarationCostPaid.
    private String declarationCostPayerUuid = "";
    private String type = SiegeType.SUPPRESS.name();
    /**
     * The codec may set this to null, which getReinforcingSects turns into an empty array.
     */
    private String[] reinforcingSects = new String[0];
    // Runtime-only tick bookkeeping — re-anchored at load (see restoreAfterLoad).
    private long windowExpiryMillis;
    private long lastAccrualMillis;
    /**
     * Zero means no defender has been seen since construction or load. isContested then compares
     * the whole current time against the grace period.
     */
    private long lastDefenderMillis;
    private long defenderWorldAbsentSinceMillis;

    public Siege() {
    }

    /**
     * Starts in DECLARED with the default SUPPRESS type and zero hold time. The window is set to
     * close noticeWindowMillis after now.
     */
    Siege(String attackerSect, String defenderSect, String world, int chunkX, int chunkZ, long noticeWindowMillis) {
        this.attackerSect = attackerSect;
        this.defenderSect = defenderSect;
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.phase = Phase.DECLARED.name();
        // currentTimeMillis is called separately here and on the next line, so the two fields can
        // differ by a millisecond.
        this.windowExpiryMillis = System.currentTimeMillis() + noticeWindowMillis;
        this.lastAccrualMillis = System.currentTimeMillis();
    }

    public String getAttackerSect() {
        return attackerSect;
    }

    public String getDefenderSect() {
        return defenderSect;
    }

    void setAttackerSect(@Nonnull String attackerSect) {
        this.attackerSect = attackerSect;
    }

    void setDefenderSect(@Nonnull String defenderSect) {
        this.defenderSect = defenderSect;
    }

    public float getHoldSeconds() {
        return holdSeconds;
    }

    @Nonnull
    public Phase getPhase() {
        // Parsed on each call, so a stored lowercase or unknown name is normalised only in the
        // result, not in the field.
        return Phase.fromName(phase);
    }

    void setPhase(@Nonnull Phase phase) {
        this.phase = phase.name();
    }

    @Nonnull
    public SiegeType getType() {
        return SiegeType.fromName(type);
    }

    void setType(@Nonnull SiegeType type) {
        this.type = type.name();
    }

    // Null-safe: a stored record may deserialize reinforcingSects as null.
    @Nonnull
    public String[] getReinforcingSects() {
        // Returns the stored array itself rather than a copy, so writes into it change this siege.
        return reinforcingSects == null ? new String[0] : reinforcingSects;
    }

    /**
     * Rejects a name already present under any letter case and returns false. Otherwise it appends
     * the name and returns true. With ["Iron"], adding "iron" returns false, and adding "Jade"
     * gives ["Iron", "Jade"].
     */
    boolean addReinforcingSect(@Nonnull String allySectName) {
        for (String existing : getReinforcingSects()) {
            if (existing.equalsIgnoreCase(allySectName)) {
                return false;
            }
        }
        // Read through the getter so a null field is treated as empty. The new array is one
        // longer, and the name goes in its last slot.
        String[] current = getReinforcingSects();
        String[] updated = Arrays.copyOf(current, current.length + 1);
        updated[current.length] = allySectName;
        reinforcingSects = updated;
        return true;
    }

    long getContestWindowMillis() {
        return contestWindowMillis;
    }

    void setContestWindowMillis(long millis) {
        this.contestWindowMillis = millis;
    }

    int getDeclarationCostPaid() {
        return declarationCostPaid;
    }

    String getDeclarationCostPayerUuid() {
        return declarationCostPayerUuid;
    }

    void setDeclarationCost(int amount, @Nonnull String payerUuid) {
        this.declarationCostPaid = amount;
        this.declarationCostPayerUuid = payerUuid;
    }

    public long getWindowRemainingMillis() {
        // Clamps at zero once the deadline has passed. An expiry of 5000 at now 7000 returns 0,
        // not -2000.
        return Math.max(0, windowExpiryMillis - System.currentTimeMillis());
    }

    void resetWindow(long millis) {
        // Negative input counts as zero, which makes the window end at the current moment.
        this.windowExpiryMillis = System.currentTimeMillis() + Math.max(0, millis);
    }

    /**
     * True if a defender was last seen no more than graceMillis ago.
     */
    public boolean isContested(long graceMillis) {
        // The boundary is inclusive. A defender last seen at 10000 with now at 13000 and grace
        // 3000 still counts as contested.
        return System.currentTimeMillis() - lastDefenderMillis <= graceMillis;
    }

    boolean isAtChunk(String world, int chunkX, int chunkZ) {
        // Requires the same world string and the exact hall chunk. A neighbouring chunk gives
        // false.
        return this.world.equals(world) && this.chunkX == chunkX && this.chunkZ == chunkZ;
    }

    /**
     * True if the given chunk is in the siege's world and within radiusChunks of the hall chunk
     * on both axes.
     */
    public boolean isNearHall(@Nonnull String world, int chunkX, int chunkZ, int radiusChunks) {
        // Uses the larger of the two axis distances, so the test area is a square around the hall.
        // For a hall at (4, 4) with radius 1, chunk (5, 3) passes and (6, 4) fails.
        return this.world.equals(world)
                && Math.max(Math.abs(chunkX - this.chunkX), Math.abs(chunkZ - this.chunkZ)) <= radiusChunks;
    }

    @Nonnull
    String getWorld() {
        return world;
    }

    int getChunkX() {
        return chunkX;
    }

    int getChunkZ() {
        return chunkZ;
    }

    /**
     * True once the current window has expired.
     */
    boolean hasLapsed() {
        // Strictly after the deadline, so the window has not lapsed at its exact expiry
        // millisecond.
        return System.currentTimeMillis() > windowExpiryMillis;
    }

    void addHoldSeconds(float seconds) {
        // Accumulates without bounds, and a negative argument reduces the total.
        this.holdSeconds += seconds;
    }

    long getLastAccrualMillis() {
        return lastAccrualMillis;
    }

    void setLastAccrualMillis(long millis) {
        this.lastAccrualMillis = millis;
    }

    long getLastDefenderMillis() {
        return lastDefenderMillis;
    }

    void setLastDefenderMillis(long millis) {
        this.lastDefenderMillis = millis;
    }

    long getDefenderWorldAbsentSinceMillis() {
        return defenderWorldAbsentSinceMillis;
    }

    void setDefenderWorldAbsentSinceMillis(long millis) {
        this.defenderWorldAbsentSinceMillis = millis;
    }

    /** Snapshot the window remainder so it survives a restart. */
    void snapshotForSave() {
        // The codec reads windowRemainingMillis directly. Without this call, the value written is
        // whatever was last snapshotted or loaded, not the live remainder.
        this.windowRemainingMillis = getWindowRemainingMillis();
    }

    /**
     * Re-anchor transient, time-based state after deserialization: the window resumes from the saved
     * remainder relative to now, and the runtime clocks are reset.
     */
    void restoreAfterLoad() {
        long now = System.currentTimeMillis();
        // A negative stored remainder is treated as zero, so such a window is already at its
        // deadline on load.
        this.windowExpiryMillis = now + Math.max(0, windowRemainingMillis);
        // Elapsed time after a load is measured from the load moment, not from the last accrual
        // before saving.
        this.lastAccrualMillis = now;
        // Clearing the defender clock to zero makes isContested false after load unless the grace
        // period exceeds the current epoch time.
        this.lastDefenderMillis = 0;
        this.defenderWorldAbsentSinceMillis = 0;
    }
}
