package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.Utils.Config.DaoMasteryConfig;
import plugin.siren.Utils.Dao.DaoMasteryLeaderboard;

/**
 * Visual flourish on the server's top-N Dao players: each tick of this
 * system, every qualifying player gets a particle effect spawned on them.
 *
 * <p>Architecture: a single {@link DelayedEntitySystem} tick walks
 * every entity holding a {@link CultivationComponent}. Qualification
 * is computed via UUID-set membership in the cached top-N (refreshed
 * at the configured pulse interval). Eligible players get the particle
 * effect spawned slightly above their position.
 *
 * <p>Performance: per qualifying player, one
 * {@code ParticleUtil.spawnParticleEffect} call.
 */
public class DaoMasteryAuraSystem extends DelayedEntitySystem<EntityStore> {

    /** Particle system ID spawned as the aura. */
    private static final String PARTICLE_ID = "Cultivation_DaoMasteryAura";

    /** Scale multiplier for the spawned effect. */
    private static final float AURA_SCALE = 1.0f;

    /** Y offset above the player's position where the effect is spawned. */
    private static final double AURA_Y_OFFSET = 0.6;

    /** Radius within which nearby players receive the effect. */
    private static final double AURA_VIEW_DISTANCE = 50.0;

    /**
     * Query key for this system; only entities with a CultivationComponent are ever ticked.
     */
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    /** Snapshot of top-N UUIDs by mastery index. Refreshed lazily —
     *  each {@link #tick} call checks whether the configured pulse
     *  interval has elapsed since the last refresh. EMPTY until the first
     *  refresh fires. */
    private volatile Set<UUID> cachedTopUuids = Collections.emptySet();

    /** Wall-clock millis of the last top-N snapshot refresh. 0 ⇒
     *  refresh on the very first tick. */
    private volatile long lastTopNRefreshMillis = 0L;

    /**
     * @param intervalSec how often the system fires (particle spawned each tick for each qualifying player)
     * @param cultivationComponentType cached at System construction time
     */
    public DaoMasteryAuraSystem(float intervalSec,
                                 ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        // The base class fires tick at this cadence, so a qualifying player gets one spawn per
        // interval.
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // The query needs only the cultivation component. Non-player entities also match here, and
        // the PlayerRef null check below drops them.
        return Query.and(cultivationComponentType);
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        CultivationComponent cultivation = archetypeChunk.getComponent(index, cultivationComponentType);
        if (cultivation == null) return;

        // Master gate — config-wide kill-switch short-circuits the entire
        // system.
        DaoMasteryConfig masteryConfig = Cultivation.getDaoMasteryConfig().get();
        if (!masteryConfig.isDaoMasteryAuraEnabled()) {
            return;
        }

        // Per-player gate: if the player has opted out of the mastery aura,
        // skip before the leaderboard / spawn work.
        CultivationSettingsComponent settings = commandBuffer.getComponent(
            ref, CultivationSettingsComponent.getComponentType());
        // A player with no settings component is treated as opted in.
        if (settings != null && !settings.isMasteryAuraEnabled()) {
            return;
        }

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (playerRef == null || !playerRef.isValid() || transform == null) return;

        // Qualification — top-N by mastery index, refreshed at pulse cadence.
        // Filter BEFORE audience work so non-qualifying players cost only
        // the hash contains() plus the periodic refresh check.
        Set<UUID> topUuids = refreshTopUuidsIfDue(masteryConfig);
        // A player who is not a player UUID in the current top-N snapshot stops here, before the
        // spatial lookup and settings reads.
        if (!topUuids.contains(playerRef.getUuid())) return;

        List<Ref<EntityStore>> audience = audienceFor(commandBuffer, ref, transform.getPosition());
        if (audience.isEmpty()) return;

        // Copies the position so the Y offset below doesn't write into the transform's own vector.
        Vector3d origin = new Vector3d(transform.getPosition());
        origin.y += AURA_Y_OFFSET;

        // The effect goes only to the filtered audience, not to everyone in range.
        ParticleUtil.spawnParticleEffect(
            PARTICLE_ID,
            origin.x(), origin.y(), origin.z(),
            0f, 0f, 0f,
            AURA_SCALE,
            null,
            null,
            audience,
            commandBuffer,
            0f
        );
    }

    /**
     * Returns the cached top-N UUID set, refreshing from
     * {@link DaoMasteryLeaderboard} if the configured pulse interval
     * has elapsed. Returns the existing cached set on most ticks.
     *
     * <p>Race semantics: a player crossing the top-N boundary between
     * refreshes won't see the aura turn on (or off) until the next refresh,
     * up to one pulse-interval later. Acceptable for a decorative effect.
     */
    @Nonnull
    private Set<UUID> refreshTopUuidsIfDue(@Nonnull DaoMasteryConfig masteryConfig) {
        // Uses wall-clock time, not tick dt. The first call always refreshes because
        // lastTopNRefreshMillis starts at 0.
        long now = System.currentTimeMillis();
        // Fractional milliseconds are truncated, so 2.5 s becomes 2500 ms. An interval of 0 or
        // less refreshes on every entity tick.
        long intervalMillis = (long) (masteryConfig.getDaoMasteryAuraPulseIntervalSeconds() * 1000f);
        if (now - lastTopNRefreshMillis < intervalMillis) {
            return cachedTopUuids;
        }
        // The timestamp is stamped before the leaderboard call. If top() throws, the old snapshot
        // stays and the next attempt waits a full interval.
        lastTopNRefreshMillis = now;
        List<DaoMasteryLeaderboard.MasteryEntry> top =
            DaoMasteryLeaderboard.top(masteryConfig.getDaoMasteryAuraTopN());
        Set<UUID> uuids = new HashSet<>(top.size());
        for (DaoMasteryLeaderboard.MasteryEntry entry : top) {
            uuids.add(entry.uuid());
        }
        // Readers share this set across ticks, so it is published read-only and replaced whole by
        // a single volatile write, never mutated in place.
        Set<UUID> snapshot = Collections.unmodifiableSet(uuids);
        cachedTopUuids = snapshot;
        return snapshot;
    }

    /**
     * Source-player-inclusive audience collector with per-viewer settings
     * gate. The source player sees the spawn if they have self-auras
     * enabled; every other nearby player sees it if they have auras from
     * others enabled. Opted-out viewers are filtered out via their
     * {@link CultivationSettingsComponent}.
     *
     * <p>Viewers without a {@link CultivationSettingsComponent} default to
     * INCLUDED — fail-open for an audience gate that only suppresses a
     * cosmetic effect.
     */
    @Nonnull
    private static List<Ref<EntityStore>> audienceFor(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                       @Nonnull Ref<EntityStore> source,
                                                       @Nonnull Vector3d position) {
        SpatialResource<Ref<EntityStore>, EntityStore> spatial = commandBuffer.getResource(EntityModule.get().getPlayerSpatialResourceType());
        // This list is thread-local and reused, so it must not escape this method. Only the new
        // audience list is returned.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        spatial.getSpatialStructure().collect(position, AURA_VIEW_DISTANCE, nearby);

        ComponentType<EntityStore, CultivationSettingsComponent> settingsType =
            CultivationSettingsComponent.getComponentType();

        // Sized for the worst case, where every nearby player passes the settings gate.
        List<Ref<EntityStore>> audience = new ArrayList<>(nearby.size());
        for (Ref<EntityStore> viewer : nearby) {
            // Nearby entries can be stale refs and are skipped.
            if (viewer == null || !viewer.isValid()) continue;
            CultivationSettingsComponent viewerSettings =
                commandBuffer.getComponent(viewer, settingsType);
            if (viewerSettings == null) {
                // No settings component yet — fail open, include.
                audience.add(viewer);
                continue;
            }
            // Self is decided by comparing store indices. The source player takes the self-aura
            // setting, and everyone else takes the others setting.
            boolean isSelf = viewer.getIndex() == source.getIndex();
            boolean enabled = isSelf
                ? viewerSettings.isAuraSelfEnabled()
                : viewerSettings.isAuraOthersEnabled();
            if (enabled) audience.add(viewer);
        }
        return audience;
    }
}
