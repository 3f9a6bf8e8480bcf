package plugin.siren.Utils.Rift;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.spawning.SpawningPlugin;
import com.hypixel.hytale.server.spawning.assets.spawns.config.BeaconNPCSpawn;
import com.hypixel.hytale.server.spawning.beacons.SpawnBeacon;
import com.hypixel.hytale.server.spawning.util.FloodFillPositionSelector;
import com.hypixel.hytale.server.spawning.wrappers.BeaconSpawnWrapper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;

/**
 * A handle to one live wave beacon: the engine {@link Ref} to a spawn-beacon entity carrying a
 * {@link SpawnBeacon} and, once built, a {@link FloodFillPositionSelector}.
 * <p>
 * Created via {@link #spawn} and destroyed via {@link #remove}. The beacon entity is non-serialized
 * (see {@link #spawn}), so it is never persisted with the world.
 */
public final class RiftBeacon {
    private final Ref<EntityStore> ref;
    private final String spawnConfigId;

    /**
     * Private so handles come only from spawn, which makes one only after the entity was added
     * with a valid ref.
     */
    private RiftBeacon(@Nonnull Ref<EntityStore> ref, @Nonnull String spawnConfigId) {
        this.ref = ref;
        this.spawnConfigId = spawnConfigId;
    }

    /**
     * Spawns a fresh beacon entity for the given {@link BeaconNPCSpawn} config at {@code position}.
     *
     * @return the live handle, or {@code null} if the spawn config id is unknown, the spawn wrapper could
     *         not be resolved, or the entity failed to be added.
     */
    @Nullable
    public static RiftBeacon spawn(@Nonnull Store<EntityStore> store, @Nonnull Vector3d position, @Nonnull String spawnConfigId) {
        int index = BeaconNPCSpawn.getAssetMap().getIndex(spawnConfigId);
        // Integer.MIN_VALUE is the value this lookup is checked against for an id the asset map
        // does not know. The wave is then skipped with a warning.
        if (index == Integer.MIN_VALUE) {
            Cultivation.LOGGER.atWarning().log("Void Rift: unknown BeaconNPCSpawn id '%s' - cannot spawn a beacon for this wave.", spawnConfigId);
            return null;
        }
        BeaconSpawnWrapper wrapper = SpawningPlugin.get().getBeaconSpawnWrapper(index);
        // An unresolved wrapper returns null without logging, unlike an unknown id.
        if (wrapper == null) {
            return null;
        }
        // The holder gets the beacon, a transform at position with zero rotation, and a UUID. No
        // position selector is attached here, so isPositionCacheReady stays false until one
        // appears on the entity.
        SpawnBeacon beacon = new SpawnBeacon();
        beacon.setSpawnWrapper(wrapper);
        Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
        holder.addComponent(SpawnBeacon.getComponentType(), beacon);
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, Rotation3f.ZERO));
        holder.ensureComponent(UUIDComponent.getComponentType());
        // Mark the beacon non-serialized so it is never written to the world's entity store.
        holder.ensureComponent(EntityStore.REGISTRY.getNonSerializedComponentType());
        Ref<EntityStore> created = store.addEntity(holder, AddReason.SPAWN);
        // A null or already invalid ref counts as a failed add. No handle is made, so spawn never
        // hands out a dead ref.
        if (created == null || !created.isValid()) {
            return null;
        }
        return new RiftBeacon(created, spawnConfigId);
    }

    @Nonnull
    public Ref<EntityStore> getRef() {
        return ref;
    }

    @Nonnull
    public String getSpawnConfigId() {
        return spawnConfigId;
    }

    /**
     * @return whether the beacon has a position selector whose cache does not need rebuilding - i.e. it is
     *         ready for {@link #triggerWave}.
     */
    public boolean isPositionCacheReady(@Nonnull Store<EntityStore> store) {
        if (!ref.isValid()) {
            return false;
        }
        // The selector is looked up on every call rather than cached, since it may be attached
        // after spawn.
        FloodFillPositionSelector selector = store.getComponent(ref, FloodFillPositionSelector.getComponentType());
        return selector != null && !selector.shouldRebuildCache();
    }

    /**
     * Manually triggers the beacon's wave for the given target. Does nothing unless the position cache is
     * ready (see {@link #isPositionCacheReady}).
     *
     * @return whether the engine dispatched the spawns.
     */
    public boolean triggerWave(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> targetRef) {
        if (!ref.isValid()) {
            return false;
        }
        SpawnBeacon beacon = store.getComponent(ref, SpawnBeacon.getComponentType());
        FloodFillPositionSelector selector = store.getComponent(ref, FloodFillPositionSelector.getComponentType());
        // Repeats the readiness test of isPositionCacheReady, so calling this without checking
        // first just returns false.
        if (beacon == null || selector == null || selector.shouldRebuildCache()) {
            return false;
        }
        return beacon.manualTrigger(ref, selector, targetRef, store);
    }

    /**
     * Spawns the void-rift aura particle effect at the beacon's location.
     */
    public void pulseAura(@Nonnull Store<EntityStore> store) {
        if (!ref.isValid()) {
            return;
        }
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            ParticleUtil.spawnParticleEffect("Cultivation_VoidRiftAura", transform.getPosition(), store);
        }
    }

    /** Despawns the beacon entity from the world if it is still valid. */
    public void remove(@Nonnull Store<EntityStore> store) {
        // Only a valid ref reaches removeEntity; a handle whose ref is no longer valid is left
        // untouched.
        if (ref.isValid()) {
            store.removeEntity(ref, RemoveReason.REMOVE);
        }
    }
}
