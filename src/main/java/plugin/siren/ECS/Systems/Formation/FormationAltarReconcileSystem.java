/*
 * Reconciles array-eye blocks with formation records as their chunk data loads. Each block entity
 * matching the supplied query that is added with reason LOAD, and is an eye, has its world
 * position resolved through BlockStateInfo. A world-executor task is then queued: it writes the
 * covering record's tier into the block, or tier 0 when no record covers the position. Orphaned
 * positions are logged once through a static set shared by every world.
 */
package plugin.siren.ECS.Systems.Formation;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Formation.Formation;
import plugin.siren.Utils.Formation.FormationAugmentBridge;
import plugin.siren.Utils.Formation.FormationManager;

/**
 * When an array-eye block is loaded, pushes the tier of the formation record covering it back into
 * the block; an eye with no matching record is forced back to tier 0.
 */
public class FormationAltarReconcileSystem extends RefSystem<ChunkStore> {

    /**
     * Provided by the caller; it decides which chunk entities are offered to onEntityAdded before
     * the eye check narrows them.
     */
    @Nonnull
    private final Query<ChunkStore> query;

    public FormationAltarReconcileSystem(@Nonnull Query<ChunkStore> augmentBlockQuery) {
        this.query = augmentBlockQuery;
    }

    @Nonnull
    @Override
    public Query<ChunkStore> getQuery() {
        return this.query;
    }

    @Override
    public void onEntityAdded(@Nonnull Ref<ChunkStore> ref,
                              @Nonnull AddReason reason,
                              @Nonnull Store<ChunkStore> store,
                              @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
        // Entities added for any reason other than loading are ignored.
        if (reason != AddReason.LOAD) return;
        // When the augment bridge is unavailable, no block checks or writes are attempted.
        if (!FormationAugmentBridge.isAvailable()) return;
        if (!FormationAugmentBridge.isArrayEye(store, ref)) return;

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        BlockModule.BlockStateInfo info = commandBuffer.getComponent(ref, BlockModule.BlockStateInfo.getComponentType());
        if (info == null) return;
        Vector3i pos = new Vector3i();
        // If no world position can be filled in, the block cannot be matched to a record and is
        // skipped.
        if (!info.fillWorldPos(store, pos)) return;

        // The lookup and the block write run later on the world executor instead of inside the add
        // callback; pos is a fresh vector owned by that task.
        world.execute(() -> reconcile(world, pos));
    }

    /**
     * Removal needs no work here; records are not changed when an eye unloads.
     */
    @Override
    public void onEntityRemove(@Nonnull Ref<ChunkStore> ref,
                               @Nonnull RemoveReason reason,
                               @Nonnull Store<ChunkStore> store,
                               @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
    }

    private static void reconcile(@Nonnull World world, @Nonnull Vector3i pos) {
        Formation f = FormationManager.getAltarCovering(world.getName(), pos.x, pos.y, pos.z);
        if (f != null) {
            FormationAugmentBridge.pushTierToBlock(world, pos, f.getTier());
            return;
        }
        // Orphaned eye: warn once per position, then force the block back to tier 0.
        String warningKey = world.getName() + "@" + pos.x + "," + pos.y + "," + pos.z;
        // Set.add returns true only on the first insertion, so a later load of the same orphan
        // skips the log line.
        if (ORPHAN_LOGGED.add(warningKey)) {
            Cultivation.LOGGER.atInfo().log(
                    "Formation altar array-eye at %s in world '%s' loaded with no matching Formation record (orphaned) - forcing it back to level 0/Dormant. The block is left standing.",
                    pos, world.getName());
        }
        // The reset runs on every load of an orphan, even when the warning was already logged.
        FormationAugmentBridge.pushTierToBlock(world, pos, 0);
    }


    /** Positions of orphaned eyes already logged, so each is warned about only once. */
    private static final Set<String> ORPHAN_LOGGED = ConcurrentHashMap.newKeySet();
}
