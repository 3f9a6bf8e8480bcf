package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;

/**
 * The sword a flying cultivator rides: an NPC of the sword-mount role, spawned under the rider's
 * feet, kept there while they fly, and removed when they land. The mount cannot be hit and is
 * never saved with the world.
 */
public final class SwordMountManager {

    /** NPC role of the flying sword. */
    private static final String SWORD_MOUNT_ROLE_ID = "Cultivation_SwordMount";

    /** How far below the rider's feet the blade rides. */
    private static final double MOUNT_OFFSET_Y = -0.3;

    private SwordMountManager() {
    }

    /**
     * Spawns the sword under {@code riderRef} on the world's next tick, outside whatever system or
     * command is running now, and hands its ref to {@code onSpawned}. Nothing is spawned when the
     * rider is gone or has already landed by then.
     */
    public static void spawn(@Nonnull ComponentAccessor<EntityStore> accessor,
                             @Nonnull Ref<EntityStore> riderRef,
                             @Nonnull Consumer<Ref<EntityStore>> onSpawned) {
        World world = accessor.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        world.execute(() -> {
            if (!riderRef.isValid()) {
                return;
            }
            Store<EntityStore> store = riderRef.getStore();
            if (!SwordFlightManager.isFlying(store, riderRef)) {
                return;
            }
            TransformComponent riderTransform = store.getComponent(riderRef, TransformComponent.getComponentType());
            if (riderTransform == null) {
                return;
            }
            int roleIndex = NPCPlugin.get().getIndex(SWORD_MOUNT_ROLE_ID);
            if (roleIndex < 0) {
                Cultivation.LOGGER.atWarning().log("Sword flight: unknown mount role '%s' - flying without a sword.", SWORD_MOUNT_ROLE_ID);
                return;
            }
            NPCPlugin.get().spawnEntity(store, roleIndex, mountPosition(riderTransform.getPosition()),
                    riderTransform.getRotation(), null,
                    (npc, mountRef, spawnStore) -> {
                        spawnStore.ensureComponent(mountRef, Intangible.getComponentType());
                        spawnStore.ensureComponent(mountRef, EntityStore.REGISTRY.getNonSerializedComponentType());
                        onSpawned.accept(mountRef);
                    });
        });
    }

    /**
     * Removes the sword on the world's next tick. A null or already removed mount is ignored.
     */
    public static void despawn(@Nonnull ComponentAccessor<EntityStore> accessor,
                               @Nullable Ref<EntityStore> mountRef) {
        if (mountRef == null || !mountRef.isValid()) {
            return;
        }
        World world = accessor.getExternalData().getWorld();
        if (world == null) {
            mountRef.getStore().removeEntity(mountRef, RemoveReason.REMOVE);
            return;
        }
        world.execute(() -> {
            if (mountRef.isValid()) {
                mountRef.getStore().removeEntity(mountRef, RemoveReason.REMOVE);
            }
        });
    }

    /** Moves the sword back under the rider at {@code riderPosition}. */
    public static void follow(@Nonnull ComponentAccessor<EntityStore> accessor,
                              @Nullable Ref<EntityStore> mountRef,
                              @Nonnull Vector3d riderPosition) {
        if (mountRef == null || !mountRef.isValid()) {
            return;
        }
        TransformComponent mountTransform = accessor.getComponent(mountRef, TransformComponent.getComponentType());
        if (mountTransform != null) {
            mountTransform.teleportPosition(mountPosition(riderPosition));
        }
    }

    @Nonnull
    private static Vector3d mountPosition(@Nonnull Vector3d riderPosition) {
        return new Vector3d(riderPosition.x, riderPosition.y + MOUNT_OFFSET_Y, riderPosition.z);
    }
}
