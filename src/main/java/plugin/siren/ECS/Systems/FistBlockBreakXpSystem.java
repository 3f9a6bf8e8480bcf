/*
 * Listens for block-break events on player entities and turns each qualifying bare-handed break
 * into fist XP through FistManager, then announces any level-ups. A break is skipped when the
 * event is cancelled, the fist feature is off, the player has no FistComponent or is already at
 * max level, or the configured gain is zero or less.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.FistNotices;

/**
 * Awards fist cultivation XP when a player breaks a block with their bare fist.
 *
 * <p>A block only counts if it was broken with an empty hand; breaking it while
 * holding an item grants no fist xp.
 */
public class FistBlockBreakXpSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    /**
     * The handler is limited to entities with a Player component.
     */
    private static final Query<EntityStore> QUERY = Query.and(Player.getComponentType());

    public FistBlockBreakXpSystem() {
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
        if (event.isCancelled() || !FistManager.isEnabled()) {
            return;
        }
        // Only a bare-handed break counts - any held item disqualifies the block.
        if (event.getItemInHand() != null) {
            return;
        }
        // The chunk index is resolved to a ref, and a missing or invalid ref ends handling.
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }
        FistComponent fist = commandBuffer.getComponent(ref, FistComponent.getComponentType());
        // Players without a fist component earn nothing, and max-level players stop gaining.
        if (fist == null || fist.isMaxLevel()) {
            return;
        }
        float gain = FistManager.getXpForBlockBroken();
        if (gain <= 0f) {
            return;
        }
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // addXp returns the number of levels gained; playerRef may be null here and is passed on
        // as it is.
        int levelsGained = FistManager.addXp(commandBuffer, ref, fist, playerRef, gain);
        // The notice goes out only when at least one level was gained and the player ref is still
        // valid; fist.getLevel() is read after addXp.
        if (levelsGained > 0 && playerRef != null && playerRef.isValid()) {
            FistNotices.announceLevelUp(playerRef, fist.getLevel(), levelsGained);
        }
    }
}
