package plugin.siren.Utils.Dungeon;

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
 * In-flight dungeon boss encounter.
 *
 * <p>The live state of one phased dungeon boss fight: its identity (dungeon / party / leader),
 * the routing the tick needs (the world it was spawned in, the origin world of the party),
 * the lifecycle {@link Phase}, the tracked boss entity, the running <b>contribution ledger</b>
 * (player → accumulated contribution), and the current boss {@link DungeonBossPhaseConfig}
 * HP phase plus its ability timers.
 */
public final class DungeonBossEncounter {

    /**
     * Lifecycle phase. SPAWNING → ACTIVE → RESOLUTION.
     * <ul>
     *   <li>{@code SPAWNING} — encounter created, boss not yet active.</li>
     *   <li>{@code ACTIVE} — the fight is running.</li>
     *   <li>{@code RESOLUTION} — the fight has ended with a {@link Result}.</li>
     * </ul>
     */
    public enum Phase { SPAWNING, ACTIVE, RESOLUTION }

    /**
     * How the run ended.
     * <ul>
     *   <li>{@code WON} — the boss was defeated.</li>
     *   <li>{@code WIPED} — the whole party died.</li>
     *   <li>{@code TIMED_OUT} — the encounter ran out of time.</li>
     *   <li>{@code FORCE_STOPPED} — the run was torn down from outside.</li>
     * </ul>
     */
    public enum Result { WON, WIPED, TIMED_OUT, FORCE_STOPPED }

    private final String id;
    private final String worldName;
    private final String roleId;
    private final Vector3d spawnPosition;
    private final String dungeonNameKey;
    private final String bossNameKey;
    private final String originWorldName;
    private final Set<UUID> partyMemberUuids;
    private final UUID leaderUuid;

    /**
     * Every encounter starts in SPAWNING at PHASE_1 and only moves on through the setters below.
     */
    private volatile Phase phase = Phase.SPAWNING;
    private volatile DungeonBossPhaseConfig bossPhase = DungeonBossPhaseConfig.PHASE_1;
    /**
     * Null until attachBoss. isBossSpawned tests only for non-null, not whether the ref is still
     * valid.
     */
    private volatile Ref<EntityStore> bossRef;
    private volatile Result result;
    /**
     * Independent of phase: forceStop sets neither RESOLUTION nor a result.
     */
    private volatile boolean forceStopped;

    /** Wall-clock creation time. */
    private final long createdAtMillis;

    /** Set when the encounter enters ACTIVE; zero before that. */
    private volatile long activeStartedAtMillis;

    /**
     * Contribution ledger: playerUUID → accumulated contribution.
     */
    private final Map<UUID, Float> contributions = new ConcurrentHashMap<>();

    /** Seconds accumulated since the last hazard pulse. */
    private float hazardTimer;
    /** Wall-clock time at which the pending hazard resolves; zero when none is pending. */
    private volatile long pendingHazardResolveAtMillis;
    private volatile Vector3d pendingHazardPosition;

    /** Seconds accumulated since the last brace pulse. */
    private float braceTimer;
    /** Wall-clock time at which the pending brace resolves; zero when none is pending. */
    private volatile long pendingBraceResolveAtMillis;

    public DungeonBossEncounter(@Nonnull String id, @Nonnull String worldName,
                                @Nonnull String roleId, @Nonnull Vector3d spawnPosition,
                                @Nonnull String originWorldName,
                                @Nonnull Set<UUID> partyMemberUuids, @Nonnull UUID leaderUuid,
                                @Nonnull String dungeonNameKey, @Nonnull String bossNameKey) {
        this.id = id;
        this.worldName = worldName;
        this.roleId = roleId;
        this.spawnPosition = spawnPosition;
        this.originWorldName = originWorldName;
        // An unmodifiable copy, so later changes to the caller's set are not seen. A null element
        // throws.
        this.partyMemberUuids = Set.copyOf(partyMemberUuids);
        this.leaderUuid = leaderUuid;
        this.dungeonNameKey = dungeonNameKey;
        this.bossNameKey = bossNameKey;
        // Creation time, not fight start; activeStartedAtMillis marks the latter.
        this.createdAtMillis = System.currentTimeMillis();
    }

    @Nonnull public String getId() { return id; }
    @Nonnull public String getWorldName() { return worldName; }
    @Nonnull public String getRoleId() { return roleId; }
    @Nonnull public Vector3d getSpawnPosition() { return spawnPosition; }
    @Nonnull public String getOriginWorldName() { return originWorldName; }
    @Nonnull public Set<UUID> getPartyMemberUuids() { return partyMemberUuids; }
    @Nonnull public UUID getLeaderUuid() { return leaderUuid; }
    @Nonnull public String getDungeonNameKey() { return dungeonNameKey; }
    @Nonnull public String getBossNameKey() { return bossNameKey; }

    @Nonnull public Phase getPhase() { return phase; }
    /**
     * Calling this again restarts the active clock.
     */
    public void enterActive() { this.phase = Phase.ACTIVE; this.activeStartedAtMillis = System.currentTimeMillis(); }

    public long getCreatedAtMillis() { return createdAtMillis; }
    public float activeElapsedSeconds() {
        // Returns 0 while SPAWNING or before enterActive. The clock is never stopped, so it keeps
        // counting in RESOLUTION. A start 90500 ms ago gives 90.5.
        if (phase == Phase.SPAWNING || activeStartedAtMillis == 0L) return 0f;
        return (System.currentTimeMillis() - activeStartedAtMillis) / 1000f;
    }

    @Nonnull public DungeonBossPhaseConfig getBossPhase() { return bossPhase; }
    public void setBossPhase(@Nonnull DungeonBossPhaseConfig bossPhase) { this.bossPhase = bossPhase; }

    public boolean isBossSpawned() { return bossRef != null; }
    @Nullable public Ref<EntityStore> getBossRef() { return bossRef; }
    public void attachBoss(@Nonnull Ref<EntityStore> ref) { this.bossRef = ref; }

    @Nullable public Result getResult() { return result; }
    /**
     * No check of the prior phase; a later call overwrites the result.
     */
    public void enterResolution(@Nonnull Result result) { this.phase = Phase.RESOLUTION; this.result = result; }

    public boolean isForceStopped() { return forceStopped; }
    public void forceStop() { this.forceStopped = true; }

    /** Sum of all contributions. */
    public float totalContribution() {
        // Recomputed on each call from the live map. A concurrent merge may or may not be
        // included.
        float sum = 0f;
        for (float v : contributions.values()) sum += v;
        return sum;
    }

    /**
     * Returns the live map; writes through it bypass the positive-amount check.
     */
    @Nonnull public Map<UUID, Float> getContributions() { return contributions; }

    /** Add {@code amount} to {@code uuid}'s ledger; non-positive amounts are ignored. */
    public void addContribution(@Nonnull UUID uuid, float amount) {
        if (amount <= 0f) return;
        // Adds to an existing entry or creates one.
        contributions.merge(uuid, amount, Float::sum);
    }

    /** Advance the hazard timer by {@code dt}s and report whether a pulse should fire this tick
     * (and reset the timer). The interval is at least one second. */
    public boolean advanceHazardTimer(float dt, float intervalSeconds) {
        // The interval is floored at 1 s, so 0.5 fires every second. Overshoot is discarded on
        // reset: with interval 3 and a timer at 3.04, the extra 0.04 s is lost.
        hazardTimer += dt;
        if (hazardTimer >= Math.max(1f, intervalSeconds)) {
            hazardTimer = 0f;
            return true;
        }
        return false;
    }

    /** Arm a telegraphed hazard pulse at {@code position} that resolves at {@code resolveAtMillis}.
     * Replaces any hazard already pending. */
    public void armPendingHazard(@Nonnull Vector3d position, long resolveAtMillis) {
        // Position is written before the resolve time, so once hasPendingHazard is true the
        // position is already set.
        this.pendingHazardPosition = position;
        this.pendingHazardResolveAtMillis = resolveAtMillis;
    }

    /**
     * Zero means no hazard is pending, so a resolve time of 0 cannot be armed.
     */
    public boolean hasPendingHazard() { return pendingHazardResolveAtMillis > 0L; }

    public boolean isPendingHazardDue() {
        // Stays true on every tick until clearPendingHazard is called.
        return pendingHazardResolveAtMillis > 0L && System.currentTimeMillis() >= pendingHazardResolveAtMillis;
    }

    @Nullable public Vector3d getPendingHazardPosition() { return pendingHazardPosition; }

    public void clearPendingHazard() {
        // The resolve time is zeroed first, so hasPendingHazard turns false before the position is
        // nulled.
        this.pendingHazardResolveAtMillis = 0L;
        this.pendingHazardPosition = null;
    }

    /** Advance the brace timer by {@code dt}s and report whether a brace should fire this tick
     * (and reset the timer). Same shape as {@link #advanceHazardTimer}. */
    public boolean advanceBraceTimer(float dt, float intervalSeconds) {
        braceTimer += dt;
        if (braceTimer >= Math.max(1f, intervalSeconds)) {
            braceTimer = 0f;
            return true;
        }
        return false;
    }

    /** Arm the telegraphed brace that resolves at {@code resolveAtMillis}. Replaces any brace
     * already pending. */
    public void armPendingBrace(long resolveAtMillis) {
        // Unlike the hazard, a brace carries no position; only its resolve time marks it pending.
        this.pendingBraceResolveAtMillis = resolveAtMillis;
    }

    public boolean hasPendingBrace() { return pendingBraceResolveAtMillis > 0L; }

    public boolean isPendingBraceDue() {
        return pendingBraceResolveAtMillis > 0L && System.currentTimeMillis() >= pendingBraceResolveAtMillis;
    }

    public void clearPendingBrace() { this.pendingBraceResolveAtMillis = 0L; }
}
