/*
 * Handles block-break events raised for player entities. Cancelled events and any block other than
 * the siege banner are ignored. For a banner break it resolves the breaking player's PlayerRef and
 * the current world, then asks SiegeBannerManager.removeAt to drop a tracked banner at the broken
 * coordinates, passing the player's UUID along. The player gets a confirmation only when that call
 * reports a removal. Banner tracking lives entirely in the manager; this system keeps no state.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import plugin.siren.Utils.Text;
import plugin.siren.Utils.War.SiegeBannerManager;

/**
 * Reacts to block breaks. When a "Cultivation_SiegeBanner" is broken by a player, the
 * matching tracked placement is removed from {@link SiegeBannerManager} and the player
 * is told the banner was broken.
 */
public class SiegeBannerBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    /**
     * Because the query requires the Player component, this handler only sees breaks made by
     * player entities.
     */
    private static final Query<EntityStore> QUERY = Query.and(Player.getComponentType());

    public SiegeBannerBreakSystem() {
        super(BreakBlockEvent.class);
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

        // An event already cancelled by another system leaves the block standing, so nothing
        // should be untracked.
        if (event.isCancelled()) return;

        BlockType blockType = event.getBlockType();
        String blockId = blockType.getId();
        // Putting the constant first means a null block id simply fails the check.
        if (!"Cultivation_SiegeBanner".equals(blockId)) return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (!ref.isValid()) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        Vector3i block = event.getTargetBlock();
        // A false result, for example when the broken block is not a tracked banner, sends no
        // message at all.
        boolean removed = SiegeBannerManager.removeAt(
                world.getName(), block.x, block.y, block.z, playerRef.getUuid());

        if (removed) {
            playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.bannerBroken"));
        }
    }
}
