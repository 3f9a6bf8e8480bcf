package plugin.siren.Utils.Boss;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * One in-flight world-boss encounter.
 */
public final class WorldBossEncounter {

    /**
     * Phase changes happen only through enterActive and enterResolution, and neither one checks
     * the current phase.
     */
    public enum Phase {
        /** Spawn scheduled, not yet summoned. */
        OMEN,
        /** Boss is live and fightable. */
        ACTIVE,
        /** Encounter has ended with a {@link Result}. */
        RESOLUTION
    }

    public enum Result {
        WON,
        VANISHED,
        TIMED_OUT
    }

    private final String id;
    /** World name. */
    private final String worldName;
    private final String roleId;
    /**
     * Set for a player-triggered event encounter, {@code null} for a regular
     * scheduled world boss.
     */
    @Nullable
    private final String celestialEventId;
    /** Reward multiplier for this encounter (1.0 when not given). */
    private final float rewardMultiplier;
    /** Minimum realm gate for contributing; 0 = no realm gate. */
    private final int minContributionRealm;

    /**
     * Player UUIDs this encounter has already shown the realm-gate notice
     * to, so it only fires once per player per encounter.
     */
    private final Set<UUID> realmGateNoticed = ConcurrentHashMap.newKeySet();

    /** Current position; updated when the boss relocates. */
    private volatile Vector3d position;

    private volatile Phase phase;

    /** How many times this boss has relocated. */
    private int relocationCount;

    private final long createdAtMillis;

    /** Real time the encounter entered ACTIVE, or 0 while still in OMEN. */
    private volatile long activeStartedAtMillis;

    /** Seconds accumulated toward the next relocation-eligibility check. */
    private float secondsSinceLastRelocationCheck;

    /**
     * Total contributed damage as of the most recent relocation-eligibility
     * check — compared against the current total to tell whether anyone
     * engaged the boss since then (see {@link #hasEngagementGrown}).
     */
    private float contributionTotalAtLastCheck;

    /** Per-player accumulated contribution toward this encounter's boss. */
    private final Map<UUID, Float> contributions = new ConcurrentHashMap<>();

    private volatile Ref<EntityStore> bossRef;
    private volatile Result result;
    private volatile boolean forceStopped;

    /**
     * Regular scheduled boss: no celestial event, multiplier 1.0, no realm gate.
     */
    public WorldBossEncounter(@Nonnull String id,
                              @Nonnull String worldName,
                              @Nonnull String roleId,
                              @Nonnull Vector3d position) {
        this(id, worldName, roleId, position, null, 1.0f, 0);
    }

    public WorldBossEncounter(@Nonnull String id,
                              @Nonnull String worldName,
                              @Nonnull String roleId,
                              @Nonnull Vector3d position,
                              @Nullable String celestialEventId,
                              float rewardMultiplier,
                              int minContributionRealm) {
        this.id                   = id;
        this.worldName            = worldName;
        this.roleId               = roleId;
        this.position             = position;
        this.celestialEventId     = celestialEventId;
        this.rewardMultiplier     = rewardMultiplier;
        this.minContributionRealm = minContributionRealm;
        // Every encounter starts in OMEN, and its creation time is wall-clock milliseconds.
        this.phase                = Phase.OMEN;
        this.createdAtMillis      = System.currentTimeMillis();
    }

    @Nonnull public String getId() { return id; }
    @Nonnull public String getWorldName() { return worldName; }
    @Nonnull public String getRoleId() { return roleId; }

    /** The celestial-event id this boss was triggered by, or {@code null} for a regular scheduled world boss. */
    @Nullable public String getCelestialEventId() { return celestialEventId; }

    public boolean isEventBoss() { return celestialEventId != null; }

    public float getRewardMultiplier() { return rewardMultiplier; }

    public int getMinContributionRealm() { return minContributionRealm; }

    /**
     * Returns {@code true} exactly once per player: adds {@code uuid} to the
     * noticed set and reports whether this is the first time.
     */
    public boolean noticeRealmGateOnce(@Nonnull UUID uuid) {
        return realmGateNoticed.add(uuid);
    }

    @Nonnull public Vector3d getPosition() { return position; }

    /** Moves the boss and counts it as one more relocation. */
    public void relocateTo(@Nonnull Vector3d newPosition) {
        this.position = newPosition;
        this.relocationCount++;
    }

    /** Cumulative relocations this encounter's boss has made. */
    public int getRelocationCount() { return relocationCount; }

    @Nonnull public Phase getPhase() { return phase; }

    public void enterActive() {
        this.phase = Phase.ACTIVE;
        this.activeStartedAtMillis = System.currentTimeMillis();
        // Start the first relocation-eligibility interval from zero.
        this.secondsSinceLastRelocationCheck = 0f;
    }

    public long getCreatedAtMillis() { return createdAtMillis; }

    /** Seconds since the encounter entered ACTIVE (0 while still in OMEN). */
    public float activeElapsedSeconds() {
        // The zero check covers the case where the phase is not OMEN but enterActive never ran.
        // Example: ACTIVE began 90,500 ms ago, giving 90.5 seconds.
        if (phase == Phase.OMEN || activeStartedAtMillis == 0L) return 0f;
        return (System.currentTimeMillis() - activeStartedAtMillis) / 1000f;
    }

    /**
     * Advances this encounter's relocation-eligibility clock by {@code dt}
     * seconds. Returns {@code true} (and resets the clock) when a full
     * {@code checkIntervalSeconds} (at least one second) has elapsed since
     * the last check.
     */
    public boolean advanceRelocationCheckTimer(float dt, float checkIntervalSeconds) {
        // Leftover time is discarded on reset, not carried over. With interval 5 and 5.3 seconds
        // accumulated, the method returns true and the 0.3 is lost. An interval below 1, such as
        // 0.2, is treated as 1 second.
        secondsSinceLastRelocationCheck += dt;
        if (secondsSinceLastRelocationCheck >= Math.max(1f, checkIntervalSeconds)) {
            secondsSinceLastRelocationCheck = 0f;
            return true;
        }
        return false;
    }

    /**
     * Whether the total contribution has grown since
     * {@link #markEngagementChecked()} was last called.
     */
    public boolean hasEngagementGrown() {
        // The comparison is strict. Before the first markEngagementChecked the baseline is 0, so
        // any contribution counts as growth.
        return totalContribution() > contributionTotalAtLastCheck;
    }

    /** Snapshots the current total so the next {@link #hasEngagementGrown()} call compares against it. */
    public void markEngagementChecked() {
        this.contributionTotalAtLastCheck = totalContribution();
    }

    /** Sum of every player's current contribution toward this encounter. */
    public float totalContribution() {
        float total = 0f;
        // Sums the live concurrent map, so contributions merged during the loop may or may not be
        // included.
        for (float v : contributions.values()) total += v;
        return total;
    }

    /**
     * Returns the live map, not a copy; callers writing to it bypass the non-positive filter in
     * addContribution.
     */
    @Nonnull public Map<UUID, Float> getContributions() { return contributions; }

    public void addContribution(@Nonnull UUID uuid, float amount) {
        // Zero and negative amounts are ignored, so a player's recorded contribution never
        // decreases here.
        if (amount <= 0f) return;
        // merge adds atomically per player, so concurrent hits on the same UUID are not lost.
        contributions.merge(uuid, amount, Float::sum);
    }

    /**
     * Spawned means a ref has been attached; attachBoss is the only place that sets it.
     */
    public boolean isBossSpawned() { return bossRef != null; }
    @Nullable public Ref<EntityStore> getBossRef() { return bossRef; }

    public void attachBoss(@Nonnull Ref<EntityStore> ref) {
        this.bossRef = ref;
    }

    @Nullable public Result getResult() { return result; }

    /**
     * getResult stays null until this runs; the phase and the result are two separate volatile
     * writes.
     */
    public void enterResolution(@Nonnull Result result) {
        this.phase = Phase.RESOLUTION;
        this.result = result;
    }

    /** True once this encounter has been force-stopped. */
    public boolean isForceStopped() { return forceStopped; }

    /** Flags this encounter as force-stopped. */
    public void forceStop() {
        // Only sets the flag; phase and result are left as they are.
        this.forceStopped = true;
    }

}
