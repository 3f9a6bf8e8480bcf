package plugin.siren.Utils.Depths;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * One cultivator's descent into the Depths: which floor they are on, what that floor is doing,
 * and the escrow they stand to carry home. Held in memory by {@link DepthsManager} only; a run
 * never outlives its instance world.
 */
public final class DepthsRun {

    /** What the current floor is doing. */
    public enum Phase {
        /** The floor is being filled with beasts (waiting for the cultivator to arrive on the first). */
        SPAWNING,
        /** Beasts are loose; the floor clears when the last one falls. */
        IN_FLOOR,
        /** The floor is cleared and the cultivator chooses: extract or push deeper. */
        CHOOSING
    }

    private final String id;
    private final UUID ownerUuid;
    private final String worldKey;
    private volatile int depth = 1;
    private volatile Phase phase = Phase.SPAWNING;
    private volatile long phaseStartedMillis;
    /** Beasts of the current floor still standing, as last counted. */
    private volatile int beastsStanding;
    /** Item ids set aside for extraction, in the order they were won. */
    private final List<String> escrow = new CopyOnWriteArrayList<>();

    DepthsRun(@Nonnull String id, @Nonnull UUID ownerUuid, @Nonnull String worldKey, long startedMillis) {
        this.id = id;
        this.ownerUuid = ownerUuid;
        this.worldKey = worldKey;
        this.phaseStartedMillis = startedMillis;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    /** The name of the run's instance world. */
    @Nonnull
    public String getWorldKey() {
        return worldKey;
    }

    /** The current floor, from 1. */
    public int getDepth() {
        return depth;
    }

    @Nonnull
    public Phase getPhase() {
        return phase;
    }

    /** When the current phase began, in wall-clock millis. */
    public long getPhaseStartedMillis() {
        return phaseStartedMillis;
    }

    public int getBeastsStanding() {
        return beastsStanding;
    }

    /** A read-only view of the escrow; it follows later changes. */
    @Nonnull
    public List<String> getEscrow() {
        return Collections.unmodifiableList(escrow);
    }

    void setPhase(@Nonnull Phase phase, long now) {
        this.phase = phase;
        this.phaseStartedMillis = now;
    }

    void setBeastsStanding(int beastsStanding) {
        this.beastsStanding = Math.max(0, beastsStanding);
    }

    void descend() {
        this.depth++;
    }

    void addEscrow(@Nonnull String itemId) {
        escrow.add(itemId);
    }
}
