package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.modules.entity.component.EntityScaleComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.RiftGuardComponent;
import plugin.siren.Utils.Config.RiftConfig;
import plugin.siren.Utils.Rift.RiftPhase;
import plugin.siren.Utils.Rift.VoidRiftManager;

/**
 * Rift host system: drives the rift wave machine and tags the guardians it spawns.
 *
 * <ul>
 *   <li>{@link SpawnTagSystem} (ref-system) -- when an NPC entity is added while a rift tick is running,
 *       map it to one of the world's active rifts (the nearest when there are several) and tag it with
 *       {@link RiftGuardComponent}, identifying the Warden by the configured role id.</li>
 *   <li>{@link RiftSystem} (this delayed-system) -- each tick: run the auto-start check, step the world's
 *       rifts via {@link VoidRiftManager#tick}, then sweep the tagged guardians.</li>
 * </ul>
 */
public final class RiftSystem extends DelayedSystem<EntityStore> {

    /**
     * Hands the tick's active-rift list to {@link SpawnTagSystem} for NPCs added while
     * {@link VoidRiftManager#tick} runs; cleared once the tick finishes.
     */
    private static final ThreadLocal<TriggerContext> TRIGGERING_CONTEXT = new ThreadLocal<>();

    /**
     * Carries the active rifts captured for one world's tick; SpawnTagSystem reads it only while
     * it is set on the same thread.
     */
    private record TriggerContext(@Nonnull List<VoidRiftManager.RiftInstance> candidates) {
    }

    public RiftSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        // Runs before the world check, so the auto-start check happens on every tick even when the
        // store has no world.
        VoidRiftManager.maybeAutoStart();
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }

        List<VoidRiftManager.RiftInstance> candidates = VoidRiftManager.getActiveForWorld(world.getName());
        // SpawnTagSystem tags an added NPC only while this context is set, so only NPCs added
        // during VoidRiftManager.tick on this thread are treated as guardians.
        TRIGGERING_CONTEXT.set(new TriggerContext(candidates));
        try {
            VoidRiftManager.tick(store, dt);
        } finally {
            // Cleared in finally so that a throw from tick cannot leave the context set; otherwise
            // later NPC spawns on this thread would be tagged to a stale rift.
            TRIGGERING_CONTEXT.remove();
        }

        // Tick-driven guardian sweep: for every tagged guardian, credit a kill to its owning rift if it
        // just died, and remove any guardian whose rift is no longer live.
        sweepGuardians(store);
    }

    /**
     * Walk every {@link RiftGuardComponent} guardian: credit a kill to its rift when it just died, and
     * remove it if its rift is missing, sealed or collapsed.
     */
    private void sweepGuardians(@Nonnull Store<EntityStore> store) {
        // Config is read once per sweep, not once per guardian.
        final float killCredit = Cultivation.getRiftConfig().get().getRiftKillContributionCredit();
        store.forEachChunk(RiftGuardComponent.getComponentType(),
                (chunk, commandBuffer) -> {
                    for (int index = 0; index < chunk.size(); index++) {
                        RiftGuardComponent tag = chunk.getComponent(index, RiftGuardComponent.getComponentType());
                        if (tag == null) continue;
                        Ref<EntityStore> ref = chunk.getReferenceTo(index);
                        if (ref == null) continue;

                        VoidRiftManager.RiftInstance instance = VoidRiftManager.getActive(tag.getRiftId());
                        // A rift counts as live only while it is still registered and neither
                        // SEALED nor COLLAPSED.
                        boolean instanceLive = instance != null
                                && instance.getPhase() != RiftPhase.SEALED
                                && instance.getPhase() != RiftPhase.COLLAPSED;

                        DeathComponent death = chunk.getComponent(index, DeathComponent.getComponentType());
                        // A dead guardian is always removed, whether or not its rift is live.
                        // Credit is given only when the rift is live and the guardian is not the
                        // Warden.
                        if (death != null) {
                            // Guardian just died: credit its killer (the Warden gets no kill credit).
                            if (instanceLive && !tag.isWarden()) {
                                creditKill(instance, death, commandBuffer, killCredit);
                            }
                            commandBuffer.removeEntity(ref, RemoveReason.REMOVE);
                        } else if (!instanceLive) {
                            // Rift is gone; this un-killed guardian is orphaned -- despawn it quietly.
                            commandBuffer.removeEntity(ref, RemoveReason.REMOVE);
                        }
                    }
        });
    }

    /** Award the kill-contribution credit to the player that scored the killing blow, if resolvable. */
    private static void creditKill(@Nonnull VoidRiftManager.RiftInstance instance,
                                   @Nonnull DeathComponent death,
                                   @Nonnull CommandBuffer<EntityStore> cb,
                                   float killCredit) {
        // A zero or negative configured credit disables kill credit entirely.
        if (killCredit <= 0.0f) return;
        Damage deathInfo = death.getDeathInfo();
        if (deathInfo == null) return;
        // Only entity damage sources can earn credit, so environmental deaths credit nobody.
        if (!(deathInfo.getSource() instanceof Damage.EntitySource entitySource)) return;
        Ref<EntityStore> killerRef = entitySource.getRef();
        if (killerRef == null || !killerRef.isValid()) return;

        // The killer must carry a valid PlayerRef; NPC killers earn nothing.
        PlayerRef killer = cb.getComponent(killerRef, PlayerRef.getComponentType());
        if (killer == null || !killer.isValid()) return;
        instance.addKillContributionCredit(killer.getUuid(), killCredit);
    }

    /** Tags NPCs added during a rift tick with the rift that owns them. */
    public static final class SpawnTagSystem extends RefSystem<EntityStore> {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            // Only NPC entities reach onEntityAdded; players and other entities are never tagged.
            return NPCEntity.getComponentType();
        }

        @Override
        public void onEntityAdded(@Nonnull Ref<EntityStore> ref,
                                  @Nonnull AddReason reason,
                                  @Nonnull Store<EntityStore> store,
                                  @Nonnull CommandBuffer<EntityStore> cb) {
            TriggerContext context = TRIGGERING_CONTEXT.get();
            // A null context means the NPC was added outside a rift tick or on another thread, so
            // it stays untagged.
            if (context == null || context.candidates().isEmpty()) {
                return;
            }

            VoidRiftManager.RiftInstance instance = resolveInstance(context.candidates(), store, ref);
            if (instance == null) return;

            NPCEntity npc = cb.getComponent(ref, NPCEntity.getComponentType());
            String wardenRoleId = Cultivation.getRiftConfig().get().getRiftWardenRoleId();
            // The Warden is matched by exact role name. With no configured role id, no guardian is
            // ever marked as the Warden.
            boolean warden = npc != null && wardenRoleId != null
                    && wardenRoleId.equals(npc.getRoleName());

            // Tag the guardian with its rift and mark it non-serialized so it is not saved with the world.
            cb.putComponent(ref, RiftGuardComponent.getComponentType(), new RiftGuardComponent(instance.getId(), warden));
            // The non-serialized marker keeps guardians out of world saves, so none survive a
            // restart detached from their rift.
            cb.ensureComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType());

            // Apply the current wave scale to ordinary guardians; the Warden keeps its own role scale.
            if (!warden) {
                float scale = instance.currentWaveScale();
                // At a scale of exactly 1.0 no scale component is added and the NPC keeps its
                // default size.
                if (scale != 1.0f) {
                    cb.putComponent(ref, EntityScaleComponent.getComponentType(),
                            new EntityScaleComponent(scale));
                }
            }
        }

        /**
         * Guardian removal and kill credit are handled in sweepGuardians, so removals seen here
         * trigger nothing.
         */
        @Override
        public void onEntityRemove(@Nonnull Ref<EntityStore> ref,
                                   @Nonnull RemoveReason reason,
                                   @Nonnull Store<EntityStore> store,
                                   @Nonnull CommandBuffer<EntityStore> cb) {
            // No-op. The tick-driven sweep (see sweepGuardians) owns guardian removal and kill credit.
        }

        /**
         * With a single concurrent rift the mapping is trivial; with multiple, pick the rift horizontally
         * nearest to the entity's position (the first rift when it has no transform).
         */
        @Nonnull
        private static VoidRiftManager.RiftInstance resolveInstance(
                @Nonnull List<VoidRiftManager.RiftInstance> candidates,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref) {
            // A single candidate skips the transform lookup.
            if (candidates.size() == 1) {
                return candidates.get(0);
            }
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) {
                return candidates.get(0);
            }
            VoidRiftManager.RiftInstance nearest = candidates.get(0);
            // Starting from MAX_VALUE guarantees that the first candidate with any finite distance
            // replaces the default.
            double nearestDistSq = Double.MAX_VALUE;
            for (VoidRiftManager.RiftInstance candidate : candidates) {
                double dx = transform.getPosition().x - candidate.getPosition().x;
                double dz = transform.getPosition().z - candidate.getPosition().z;
                // Y is ignored. For example, an entity at x=10, z=0 and a rift at x=13, z=4 give
                // dx=-3, dz=-4 and distSq=25.
                double distSq = dx * dx + dz * dz;
                // The strict comparison means a tie keeps the earlier candidate in list order.
                if (distSq < nearestDistSq) {
                    nearestDistSq = distSq;
                    nearest = candidate;
                }
            }
            return nearest;
        }
    }
}
