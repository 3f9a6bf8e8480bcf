package plugin.siren.Utils.Tide;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * One Beast Tide in flight: what it is besieging, how far its waves have come, the defence's
 * remaining integrity, its beacon and, once over, how it ended.
 *
 * <p>Phase flow: {@code WARNING -> ASSAULT -> RESOLUTION}. A tide is created in WARNING; the wave
 * system raises the beacon and enters ASSAULT once the warning has run; any outcome moves it to
 * RESOLUTION, where it waits out the resolution delay before the clean-up systems settle and
 * remove it.
 */
public final class TideAssault {

    public enum Phase {
        /** Announced; the beacon has not risen yet. */
        WARNING,
        /** The beacon stands and waves are being released. */
        ASSAULT,
        /** Over; waiting for the clean-up of its {@link Result}. */
        RESOLUTION
    }

    public enum Result {
        /** Every wave was cleared or the beacon was broken. */
        WON,
        /** The defence's integrity ran out. */
        LOST,
        /** An admin stopped it; nothing is paid or taken. */
        STOPPED
    }

    /** What a tide can besiege. */
    public enum Kind {
        SECT_HALL,
        CAVE_ABODE
    }

    /**
     * A resolved target: its kind, a stable key for cooldowns and duplicate checks, the name shown
     * to players, and the chunk it stands on. {@code sectName} is set for a sect hall,
     * {@code ownerUuid} for a Cave Abode.
     */
    public record Target(@Nonnull Kind kind, @Nonnull String key, @Nonnull String displayName,
                         @Nonnull String worldName, int chunkX, int chunkZ,
                         @Nullable String sectName, @Nullable UUID ownerUuid) {
    }

    private final String id;
    private final Target target;
    private final int waveCount;
    private final long createdAtMillis;

    private volatile Phase phase = Phase.WARNING;
    private volatile Result result;
    private volatile long resolvedAtMillis;
    private volatile boolean forceStopped;

    /** Seconds spent in the current phase, advanced by the wave system's tick. */
    private float phaseElapsedSeconds;
    /** Seconds since the latest wave was released. */
    private float secondsSinceLastWave;
    /** The 1-based number of the latest wave released; 0 before the first. */
    private volatile int currentWaveIndex;

    private volatile float integrity;
    private volatile float beaconHealth;

    /** Where the defence stands (the hall or abode centre); y is filled in when the beacon rises. */
    private volatile Vector3d anchorPosition;
    /** Where the beacon stands and the waves emerge; null until the beacon rises. */
    private volatile Vector3d beaconPosition;
    /** Live wave beasts counted by the latest sweep. */
    private volatile int liveBeastCount;
    /** Breaches suffered so far. */
    private volatile int breachCount;

    TideAssault(@Nonnull String id, @Nonnull Target target, int waveCount,
                float integrity, float beaconHealth, @Nonnull Vector3d anchorPosition) {
        this.id = id;
        this.target = target;
        this.waveCount = waveCount;
        this.integrity = integrity;
        this.beaconHealth = beaconHealth;
        this.anchorPosition = anchorPosition;
        this.createdAtMillis = System.currentTimeMillis();
    }

    @Nonnull public String getId() { return id; }
    @Nonnull public Target getTarget() { return target; }
    @Nonnull public String getWorldName() { return target.worldName(); }

    /** The sect's name, or the abode owner's name, as shown to players. */
    @Nonnull public String getDisplayName() { return target.displayName(); }

    public long getCreatedAtMillis() { return createdAtMillis; }

    @Nonnull public Phase getPhase() { return phase; }
    @Nullable public Result getResult() { return result; }
    public long getResolvedAtMillis() { return resolvedAtMillis; }

    public int getWaveCount() { return waveCount; }
    public int getCurrentWaveIndex() { return currentWaveIndex; }
    public boolean allWavesReleased() { return currentWaveIndex >= waveCount; }

    public float getIntegrity() { return integrity; }
    public float getBeaconHealth() { return beaconHealth; }
    public int getLiveBeastCount() { return liveBeastCount; }
    public int getBreachCount() { return breachCount; }

    @Nonnull public Vector3d getAnchorPosition() { return anchorPosition; }
    @Nullable public Vector3d getBeaconPosition() { return beaconPosition; }

    public boolean isForceStopped() { return forceStopped; }

    void forceStop() { this.forceStopped = true; }

    public float getPhaseElapsedSeconds() { return phaseElapsedSeconds; }

    public void advancePhaseTimer(float seconds) { this.phaseElapsedSeconds += seconds; }

    public float getSecondsSinceLastWave() { return secondsSinceLastWave; }

    public void advanceWaveTimer(float seconds) { this.secondsSinceLastWave += seconds; }

    /**
     * Enters ASSAULT: the anchor gets its final (ground) height and the beacon its spot; the wave
     * timers start from zero.
     */
    public void enterAssault(@Nonnull Vector3d anchor, @Nonnull Vector3d beacon) {
        this.anchorPosition = anchor;
        this.beaconPosition = beacon;
        this.phase = Phase.ASSAULT;
        this.phaseElapsedSeconds = 0f;
        this.secondsSinceLastWave = 0f;
    }

    /** Counts one more wave released and restarts the spacing timer. */
    public void markWaveReleased() {
        this.currentWaveIndex++;
        this.secondsSinceLastWave = 0f;
    }

    public void setLiveBeastCount(int count) { this.liveBeastCount = count; }

    /** Takes {@code cost} off the integrity (never below 0) and returns what is left. */
    float loseIntegrity(float cost) {
        this.breachCount++;
        this.integrity = Math.max(0f, this.integrity - Math.max(0f, cost));
        return this.integrity;
    }

    /** Takes {@code amount} off the beacon's health (never below 0) and returns what is left. */
    float damageBeacon(float amount) {
        this.beaconHealth = Math.max(0f, this.beaconHealth - Math.max(0f, amount));
        return this.beaconHealth;
    }

    void enterResolution(@Nonnull Result result) {
        this.phase = Phase.RESOLUTION;
        this.result = result;
        this.resolvedAtMillis = System.currentTimeMillis();
    }
}
