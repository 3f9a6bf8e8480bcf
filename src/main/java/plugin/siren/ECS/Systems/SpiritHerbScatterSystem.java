/*
 * Drives wild spirit herbs in two parts. The outer DelayedSystem passes the world and the current
 * wall-clock time to SpiritHerbScatterManager.tick on each interval. The nested HarvestSystem
 * handles a player breaking a wild herb block: it checks that scattering is enabled, maps the
 * block id to a variety and applies a per-player cooldown. It then rolls a quality, stamps it onto
 * a one-item stack and fits that stack into the hotbar, then storage. Only after a full fit does
 * it record the harvest, cancel the normal break, clear block health and break the block itself
 * before reporting the quality. Its dependency orders it after LandBreakGuardSystem, so a
 * land-protection cancellation is seen first.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.blockhealth.BlockHealthModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import plugin.siren.ECS.Systems.Land.LandBreakGuardSystem;
import plugin.siren.Utils.Alchemy.AlchemyManager;
import plugin.siren.Utils.Fields.HerbVariety;
import plugin.siren.Utils.Forage.SpiritHerbScatterManager;
import plugin.siren.Utils.Text;

/**
 * Delayed system that ticks the spirit herb scatter, plus the {@link HarvestSystem} that awards
 * herbs when a player breaks a wild patch.
 */
public final class SpiritHerbScatterSystem extends DelayedSystem<EntityStore> {

    /**
     * intervalSec is handed to DelayedSystem as the spacing between delayedTick calls.
     */
    public SpiritHerbScatterSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float deltaSeconds, int systemIndex, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        // The same System.currentTimeMillis clock is used for harvest cooldowns below, so the
        // manager sees one time base for both.
        SpiritHerbScatterManager.tick(store, world, System.currentTimeMillis());
    }

    /**
     * Awards a herb when a player breaks a wild herb block. Runs {@code AFTER} {@link
     * LandBreakGuardSystem}; events already cancelled are skipped.
     */
    public static final class HarvestSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

        private static final Query<EntityStore> QUERY = Query.and(Player.getComponentType());
        /**
         * Declares the ordering against LandBreakGuardSystem so that system handles the event
         * first; the isCancelled check in handle relies on this.
         */
        private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
                new SystemDependency<>(Order.AFTER, LandBreakGuardSystem.class)
        );

        public HarvestSystem() {
            super(BreakBlockEvent.class);
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return DEPENDENCIES;
        }

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return QUERY;
        }

        @Override
        public void handle(int index,
                           @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull BreakBlockEvent event) {
            if (event.isCancelled()) return;
            if (!SpiritHerbScatterManager.isEnabled()) return;

            // A null variety means the block is not a wild herb, so normal breaking applies.
            HerbVariety variety = SpiritHerbScatterManager.varietyForWildBlockId(
                    event.getBlockType().getId());
            if (variety == null) return;

            Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
            if (ref == null || !ref.isValid()) return;
            PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef == null || !playerRef.isValid()) return;
            UUID playerUuid = playerRef.getUuid();
            if (playerUuid == null) return;

            long nowMs = System.currentTimeMillis();
            // While on cooldown the break is cancelled, so the patch stays in place and nothing is
            // awarded or recorded.
            if (SpiritHerbScatterManager.isHarvestOnCooldown(playerUuid, nowMs)) {
                event.setCancelled(true);
                playerRef.sendMessage(Text.of(
                        "server.cultivation.herbscatter.playerMsg.onCooldown"));
                return;
            }

            // The quality is reported later as a rounded percentage, e.g. 0.734 becomes 73.
            float quality = SpiritHerbScatterManager.rollHarvestQuality(variety);
            ItemStack herb = AlchemyManager.stampHerbQuality(
                    new ItemStack(variety.getItemId(), 1), quality);

            var hotbar = commandBuffer.getComponent(ref,
                    InventoryComponent.Hotbar.getComponentType());
            // Without a hotbar the herb cannot be given, so the break is cancelled silently and
            // the patch stays.
            if (hotbar == null) {
                event.setCancelled(true);
                return;
            }
            var transaction = hotbar.getInventory().addItemStack(herb);
            // A non-null remainder means part of the stack did not fit in the hotbar.
            if (transaction.getRemainder() != null) {
                // Spill the remainder into storage; cancel if it still doesn't fit.
                var storage = commandBuffer.getComponent(ref,
                        InventoryComponent.Storage.getComponentType());
                var leftover = storage == null ? null
                        : storage.getInventory().addItemStack(transaction.getRemainder());
                // The storage null check short-circuits before leftover, which is null in that
                // case, is dereferenced.
                if (storage == null || leftover.getRemainder() != null) {
                    event.setCancelled(true);
                    playerRef.sendMessage(Text.of(
                            "server.cultivation.herbscatter.playerMsg.inventoryFull"));
                    return;
                }
            }
            // The cooldown starts only once the herb is fully stored; failed attempts above leave
            // the player free to retry.
            SpiritHerbScatterManager.recordHarvest(playerUuid, nowMs);
            // The event is cancelled even on success, so the default break does not run; the block
            // is removed by the code below instead.
            event.setCancelled(true);

            // Clear the block-health entry for this position, then break the block directly.
            World world = store.getExternalData().getWorld();
            if (world != null) {
                Vector3i pos = event.getTargetBlock();
                // The chunk index comes from the block's x and z only.
                long chunkIndex = ChunkUtil.indexChunkFromBlock(pos.x, pos.z);
                var worldChunk = world.getChunkIfInMemory(chunkIndex);
                // If the chunk is not loaded, the block is not broken, yet the herb was already
                // awarded and the harvest message is still sent.
                if (worldChunk != null) {
                    var chunkStore = world.getChunkStore();
                    Ref<ChunkStore> chunkRef = chunkStore.getChunkReference(chunkIndex);
                    if (chunkRef != null) {
                        var blockHealthChunk = chunkStore.getStore().getComponent(chunkRef,
                                BlockHealthModule.get().getBlockHealthChunkComponentType());
                        if (blockHealthChunk != null) {
                            // Clears any stored damage for this position before the block is
                            // broken.
                            blockHealthChunk.removeBlock(world, pos);
                        }
                    }
                    worldChunk.breakBlock(pos.x, pos.y, pos.z, 256);
                }
            }

            // Sent whenever the item was stored, whether or not the world and chunk lookups
            // allowed the block to be broken.
            playerRef.sendMessage(Text.of("server.cultivation.herbscatter.playerMsg.harvested")
                    .param("quality", String.valueOf(Math.round(quality * 100f))));
        }
    }
}
