package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;

import plugin.siren.API.WorldBossEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.WorldBossComponent;
import plugin.siren.Utils.Boss.WorldBossEncounter;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.Celestial.CelestialEventType;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Config.WorldBossConfig;

/**
 * Drives the current world-boss encounter on each delayed tick: spawn the
 * boss, pulse its aura particles, and apply relocation or timeout outcomes.
 *
 * <p>The encounter state is owned by {@link WorldBossManager}; this system
 * only applies it to the world's entities.
 *
 * <p>Spawning sets a {@link ThreadLocal} context with the encounter id around
 * {@code NPCPlugin.spawnEntity}, and {@link SpawnTagSystem} uses it to tag the
 * newly added NPC.
 */
public final class WorldBossSystem extends DelayedSystem<EntityStore> {

    private static final String AURA_PARTICLE_ID = "Cultivation_CalamityBeastAura";

    /**
     * Identifies which encounter the NPC currently being spawned belongs to.
     * Set immediately before {@code NPCPlugin.spawnEntity} and cleared right
     * after the call returns, so {@link SpawnTagSystem} reads the id of the
     * encounter that triggered the spawn.
     */
    private static final ThreadLocal<TriggerContext> TRIGGERING_CONTEXT = new ThreadLocal<>();

    private record TriggerContext(@Nonnull String encounterId) {}

    public WorldBossSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        // These run before the world and encounter checks, so every world this system ticks in
        // attempts them.
        WorldBossManager.maybeAutoStart();
        if (WorldBossManager.hasPendingEventBoss()) {
            WorldBossManager.maybeStartPendingEventBoss();
        }

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        WorldBossEncounter encounter = WorldBossManager.getCurrent();
        if (encounter == null) return;
        // Drive only the system bound to the encounter's own world.
        if (!encounter.getWorldName().equals(world.getName())) return;

        // Checked before the phase so a stopped encounter is cleaned up whatever phase it is in.
        if (encounter.isForceStopped()) {
            forceCleanup(store, encounter);
            return;
        }

        // Only ACTIVE encounters spawn, pulse or advance their timer.
        if (encounter.getPhase() != WorldBossEncounter.Phase.ACTIVE) {
            return;
        }

        if (!encounter.isBossSpawned()) {
            // An encounter tied to a celestial event resolves as a timeout
            // instead of spawning once that event is no longer active.
            String celestialEventId = encounter.getCelestialEventId();
            if (celestialEventId != null) {
                CelestialEventType active = CelestialManager.active();
                if (active == null || !celestialEventId.equals(active.id())) {
                    WorldBossManager.resolveTimeout(encounter);
                    return;
                }
            }
            // The spawn tick returns here, so that tick's dt is never passed to tickEncounter and
            // the aura starts on the next tick.
            spawnBoss(store, encounter);
            return;
        }

        pulseAura(store, encounter);

        var outcome = WorldBossManager.tickEncounter(encounter, dt);
        switch (outcome) {
            case RELOCATED:
                relocateBoss(store, encounter);
                break;
            case TIMED_OUT:
                despawnAndTimeout(store, encounter);
                break;
            // Any other outcome leaves the boss where it is.
            default:
                break;
        }
    }

    /** Force-stop cleanup — despawn the boss, end a pending beast omen event,
     *  complete the encounter. */
    private void forceCleanup(
            @Nonnull Store<EntityStore> store,
            @Nonnull WorldBossEncounter encounter
    ) {
        Ref<EntityStore> bossRef = encounter.getBossRef();
        if (bossRef != null && bossRef.isValid()) {
            // REMOVE rather than UNLOAD, so VanishSystem ignores this despawn; the encounter is
            // completed below instead.
            store.removeEntity(bossRef, RemoveReason.REMOVE);
        }
        // If the boss never spawned, also end an active beast omen event.
        if (!encounter.isBossSpawned()) {
            CelestialEventType active = CelestialManager.active();
            if (active != null && "beast_omen".equals(active.id())) {
                CelestialManager.endActiveEvent(true);
            }
        }
        // Completed even when the boss ref was already gone.
        WorldBossManager.completeEncounter(encounter.getId());
    }

    private void spawnBoss(
            @Nonnull Store<EntityStore> store,
            @Nonnull WorldBossEncounter encounter
    ) {
        int roleIndex = NPCPlugin.get().getIndex(encounter.getRoleId());
        // A negative index means the role is not registered; the encounter cannot spawn, so it
        // resolves as a timeout.
        if (roleIndex < 0) {
            Cultivation.LOGGER.atWarning().log(
                    "Calamity Beast %s: unknown role id '%s' - cannot spawn, forcing a timeout resolution.",
                    encounter.getId(), encounter.getRoleId()
            );
            WorldBossManager.resolveTimeout(encounter);
            return;
        }
        WorldBossConfig config = Cultivation.getWorldBossConfig().get();
        // Encounters tied to a celestial event use the event max health.
        float maxHealth = encounter.getCelestialEventId() != null
                ? config.getEventBossMaxHealth()
                : config.getMaxHealth();
        // Removed in finally, so an exception from spawnEntity cannot leave the context set and
        // tag the next NPC added on this thread as this boss.
        TRIGGERING_CONTEXT.set(new TriggerContext(encounter.getId()));
        try {
            NPCPlugin.get().spawnEntity(
                    store,
                    roleIndex,
                    encounter.getPosition(),
                    Rotation3f.ZERO,
                    null,
                    (npc, ref, npcStore) -> {
                        EntityStatMap statMap = npcStore.getComponent(ref, EntityStatMap.getComponentType());
                        // Without a stat map the boss keeps its role's default max health.
                        if (statMap != null) {
                            WorldBossManager.applyMaxHealthOverride(statMap, maxHealth);
                        }
                        // Binding the ref here is what lets later ticks pulse, relocate and remove
                        // this entity.
                        encounter.attachBoss(ref);
                        WorldBossEvents.fireWorldBossSpawn(new WorldBossEvents.WorldBossSpawnEvent(
                                encounter.getId(),
                                encounter.getWorldName(),
                                encounter.getRoleId(),
                                encounter.getPosition(),
                                ref
                        ));
                    }
            );
        } finally {
            TRIGGERING_CONTEXT.remove();
        }
    }

    private void pulseAura(
            @Nonnull Store<EntityStore> store,
            @Nonnull WorldBossEncounter encounter
    ) {
        Ref<EntityStore> bossRef = encounter.getBossRef();
        if (bossRef == null || !bossRef.isValid()) return;
        TransformComponent transform = store.getComponent(bossRef, TransformComponent.getComponentType());
        if (transform == null) return;
        // One effect per delayed tick, so the system interval sets the pulse rate.
        ParticleUtil.spawnParticleEffect(AURA_PARTICLE_ID, transform.getPosition(), store);
    }

    private void relocateBoss(
            @Nonnull Store<EntityStore> store,
            @Nonnull WorldBossEncounter encounter
    ) {
        Ref<EntityStore> bossRef = encounter.getBossRef();
        if (bossRef == null || !bossRef.isValid()) return;
        TransformComponent transform = store.getComponent(bossRef, TransformComponent.getComponentType());
        if (transform == null) return;
        // Move the live boss to the encounter's updated position.
        transform.teleportPosition(encounter.getPosition());
    }

    private void despawnAndTimeout(
            @Nonnull Store<EntityStore> store,
            @Nonnull WorldBossEncounter encounter
    ) {
        Ref<EntityStore> bossRef = encounter.getBossRef();
        if (bossRef != null && bossRef.isValid()) {
            // REMOVE reason keeps VanishSystem out; the timeout is resolved directly below.
            store.removeEntity(bossRef, RemoveReason.REMOVE);
        }
        WorldBossManager.resolveTimeout(encounter);
    }

    /**
     * Tags every NPC added while {@link #TRIGGERING_CONTEXT} is set with a
     * {@link WorldBossComponent} for that encounter.
     *
     * <p>Also ensures the non-serialized component so the boss is not saved.
     */
    public static final class SpawnTagSystem extends RefSystem<EntityStore> {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            // Every NPC add passes through here, but only adds during a boss spawn are tagged.
            return NPCEntity.getComponentType();
        }

        @Override
        public void onEntityAdded(
                @Nonnull Ref<EntityStore> ref,
                @Nonnull AddReason reason,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer
        ) {
            TriggerContext context = TRIGGERING_CONTEXT.get();
            // Outside spawnBoss the context is empty and the NPC is left untouched.
            if (context == null) return;
            commandBuffer.putComponent(ref, WorldBossComponent.getComponentType(),
                    new WorldBossComponent(context.encounterId));
            commandBuffer.ensureComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType());
        }

        @Override
        public void onEntityRemove(
                @Nonnull Ref<EntityStore> ref,
                @Nonnull RemoveReason reason,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer
        ) {
        }
    }

    /**
     * Watches for the tagged boss being unloaded: an UNLOAD-reason removal of
     * the current encounter's NPC routes into
     * {@link WorldBossManager#resolveVanished}. Every other removal reason is
     * ignored.
     */
    public static final class VanishSystem extends RefSystem<EntityStore> {

        private static final Query<EntityStore> QUERY =
                Query.and(WorldBossComponent.getComponentType());

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return QUERY;
        }

        @Override
        public void onEntityAdded(
                @Nonnull Ref<EntityStore> ref,
                @Nonnull AddReason reason,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer
        ) {
            // No-op: reactive only.
        }

        @Override
        public void onEntityRemove(
                @Nonnull Ref<EntityStore> ref,
                @Nonnull RemoveReason reason,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer
        ) {
            // Timeout and force-stop remove the boss with REMOVE and resolve the encounter
            // themselves; only an unload counts as vanishing.
            if (reason != RemoveReason.UNLOAD) return;
            WorldBossComponent tag = commandBuffer.getComponent(ref, WorldBossComponent.getComponentType());
            if (tag == null) return;
            WorldBossEncounter encounter = WorldBossManager.getCurrent();
            // A tag left from an earlier encounter must not resolve the current one.
            if (encounter == null || !encounter.getId().equals(tag.getEncounterId())) return;
            WorldBossManager.resolveVanished(encounter);
        }
    }
}
