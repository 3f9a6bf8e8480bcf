package plugin.siren.Utils.Rival;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One live rival encounter in a world.
 *
 * <p>Nemesis encounters ({@link #isNemesis()}) carry a tier and a name; the standard encounters do not. The
 * {@code ROAMING} → {@code CHALLENGED} transition is guarded so a duplicate challenge is rejected.
 */
public final class RivalEncounter {

    /**
     * The discrete life of an encounter — spawned, engaged, then resolved.
     */
    public enum Phase {
        ROAMING,    // Spawned and waiting for the challenger.
        CHALLENGED, // The challenger has been accepted.
        RESOLVED    // The encounter has been settled.
    }

    /**
     * The outcome of a resolved encounter.
     */
    public enum Result {
        WON,        // The player defeated the rival.
        LOST,       // The rival defeated the player.
        FLED,       // The player walked away.
        DESPAWNED   // The encounter despawned.
    }

    /** The three prospective-loot slots a single encounter may offer. */
    public enum OfferSlot {
        BARTER(1),
        MANUAL(2),
        INSIGHT(4);

        /**
         * Each slot's bit is a distinct power of two, so every slot owns exactly one bit of
         * consumedOfferMask. A new slot would take the next free bit, which is 8.
         */
        private final int bit;

        OfferSlot(int bit) {
            this.bit = bit;
        }
    }

    /** Which prospective-loot offers this encounter extended to its summoner. */
    private final boolean offerBarter;
    private final boolean offerManual;
    private final boolean offerInsight;
    /** Item id of the offered barter item, if any. */
    @Nullable
    private final String offerBarterItemId;
    /** Item id of the offered manual, if any. */
    @Nullable
    private final String offerManualItemId;

    /** Per-slot bitmask of offers already taken. */
    private volatile int consumedOfferMask;

    /**
     * Stable string id.
     */
    private final String id;
    /**
     * Where the encounter spawned.
     */
    private final String worldName;
    /**
     * The NPC entity bound to this encounter.
     */
    private final Ref<EntityStore> npcRef;
    /**
     * When the encounter spawned.
     */
    private final long spawnedAtMillis;
    /**
     * {@code false} for a standard wandering rival, {@code true} for a per-player nemesis.
     */
    private final boolean nemesis;
    /**
     * The nemesis tier. {@code 0} for a standard rival.
     */
    private final int nemesisTier;
    /**
     * The nemesis's generated name, or {@code null} for a standard rival.
     */
    @Nullable
    private final String nemesisName;
    /**
     * The player the encounter is bound to once challenged. {@code null} until then.
     */
    @Nullable
    private volatile UUID challengerUuid;
    /**
     * Wall-clock millis when the challenger was accepted, or {@code 0L} if still roaming.
     */
    private volatile long challengedAtMillis;
    /**
     * Current phase.
     */
    private volatile Phase phase = Phase.ROAMING;
    /**
     * Final result, set when the phase moves to {@link Phase#RESOLVED}.
     */
    @Nullable
    private volatile Result result;

    /**
     * Standard (non-nemesis) encounter.
     */
    public RivalEncounter(@Nonnull String id, @Nonnull String worldName, @Nonnull Ref<EntityStore> npcRef) {
        // A standard encounter is not a nemesis, has tier 0 and no name, and extends no offers and
        // no item ids.
        this(id, worldName, npcRef, false, 0, null, false, false, false, null, null);
    }

    /**
     * Encounter without any prospective-loot offers.
     */
    public RivalEncounter(@Nonnull String id, @Nonnull String worldName, @Nonnull Ref<EntityStore> npcRef,
            boolean nemesis, int nemesisTier, @Nullable String nemesisName) {
        // All three offer flags are false and both item ids are null, so offers(slot) is false for
        // every slot.
        this(id, worldName, npcRef, nemesis, nemesisTier, nemesisName, false, false, false, null, null);
    }

    /**
     * Full constructor including the prospective-loot offer set. The two item ids name the
     * specific barter item and the specific manual being offered.
     */
    public RivalEncounter(@Nonnull String id, @Nonnull String worldName, @Nonnull Ref<EntityStore> npcRef,
            boolean nemesis, int nemesisTier, @Nullable String nemesisName,
            boolean offerBarter, boolean offerManual, boolean offerInsight,
            @Nullable String offerBarterItemId, @Nullable String offerManualItemId) {
        this.id = id;
        this.worldName = worldName;
        this.npcRef = npcRef;
        // The spawn time is wall-clock time taken at construction, not a value passed in by the
        // caller.
        this.spawnedAtMillis = System.currentTimeMillis();
        this.nemesis = nemesis;
        this.nemesisTier = nemesisTier;
        this.nemesisName = nemesisName;
        this.offerBarter = offerBarter;
        this.offerManual = offerManual;
        this.offerInsight = offerInsight;
        this.offerBarterItemId = offerBarterItemId;
        this.offerManualItemId = offerManualItemId;
    }

    /**
     * True if the encounter extended this offer to its summoner (before anything is taken).
     */
    public boolean offers(@Nonnull OfferSlot slot) {
        // The switch has no default, so it covers every OfferSlot. Adding a constant fails
        // compilation until a case is added here.
        return switch (slot) {
            case BARTER -> offerBarter;
            case MANUAL -> offerManual;
            case INSIGHT -> offerInsight;
        };
    }

    /**
     * True if this offer has already been taken.
     */
    public boolean isOfferConsumed(@Nonnull OfferSlot slot) {
        // For example, a mask of 5 (BARTER plus INSIGHT) ANDed with MANUAL's bit 2 gives 0, so
        // MANUAL is not consumed.
        return (consumedOfferMask & slot.bit) != 0;
    }

    /**
     * Marks an offer as taken.
     */
    public void consumeOffer(@Nonnull OfferSlot slot) {
        // OR-ing a set bit again changes nothing, so consuming the same slot twice is harmless.
        // This does not consult offers(slot); offered and consumed are tracked separately.
        consumedOfferMask |= slot.bit;
    }

    @Nullable
    public String getOfferBarterItemId() {
        return offerBarterItemId;
    }

    @Nullable
    public String getOfferManualItemId() {
        return offerManualItemId;
    }

    public boolean isNemesis() {
        return nemesis;
    }

    public int getNemesisTier() {
        return nemesisTier;
    }

    @Nullable
    public String getNemesisName() {
        return nemesisName;
    }

    public @Nonnull String getId() {
        return id;
    }

    public @Nonnull String getWorldName() {
        return worldName;
    }

    public @Nonnull Ref<EntityStore> getNpcRef() {
        return npcRef;
    }

    public long getSpawnedAtMillis() {
        return spawnedAtMillis;
    }

    public @Nonnull Phase getPhase() {
        return phase;
    }

    public @Nullable UUID getChallengerUuid() {
        return challengerUuid;
    }

    public long getChallengedAtMillis() {
        return challengedAtMillis;
    }

    /**
     * Transitions {@link Phase#ROAMING} → {@link Phase#CHALLENGED}. Returns {@code false} if the encounter
     * was not in {@code ROAMING} (so the caller can no-op on a duplicate challenge).
     */
    public synchronized boolean enterChallenged(@Nonnull UUID challengerUuid) {
        // Only ROAMING can be challenged. From CHALLENGED or RESOLVED, the existing challenger and
        // time are left untouched.
        if (this.phase != Phase.ROAMING) {
            return false;
        }
        this.challengerUuid = challengerUuid;
        this.challengedAtMillis = System.currentTimeMillis();
        // Phase is written last. Because it is volatile, a thread that reads CHALLENGED also sees
        // the challenger and time written above.
        this.phase = Phase.CHALLENGED;
        return true;
    }

    public @Nullable Result getResult() {
        return result;
    }

    /**
     * Transitions {@link #getPhase() phase} → {@link Phase#RESOLVED} with the recorded result.
     */
    public void enterResolution(@Nonnull Result result) {
        // There is no phase check, so this is accepted from ROAMING as well. A repeat call
        // overwrites the earlier result.
        this.result = result;
        this.phase = Phase.RESOLVED;
    }
}
