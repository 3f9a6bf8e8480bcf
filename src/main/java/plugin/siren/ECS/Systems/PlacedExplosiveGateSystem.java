package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Talisman.PlacedExplosiveTalisman;
import plugin.siren.Utils.Text;

/**
 * Gate + "primed" notice for the placed explosive talisman.
 *
 * On a PlaceBlockEvent with the talisman in hand: when the talisman is
 * disabled, cancels the place and tells the player why; otherwise tells the
 * player it is primed. Places of other items are left untouched.
 */
public class PlacedExplosiveGateSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
    /**
     * Only place events from players are handled.
     */
    private static final Query<EntityStore> QUERY = Query.and(Player.getComponentType());

    public PlacedExplosiveGateSystem() {
        super(PlaceBlockEvent.class);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(
        int index,
        @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
        @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull PlaceBlockEvent event
    ) {
        // A place refused earlier gets neither the disabled message nor the primed notice.
        if (event.isCancelled()) return; // place already refused

        ItemStack itemInHand = event.getItemInHand();
        String itemId = itemInHand == null ? null : itemInHand.getItemId();
        // A place with an empty hand or another item returns here without touching the event.
        if (itemId == null || !PlacedExplosiveTalisman.isThisTalisman(itemId)) return; // not ours

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (!ref.isValid()) return;
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        if (!PlacedExplosiveTalisman.isEnabled()) {
            // The cancellation is what keeps the block from being placed. The message only
            // explains it.
            event.setCancelled(true);
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.placedExplosiveDisabled"));
            return;
        }

        // An enabled talisman is never cancelled here, so the notice is the only effect.
        playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.placedExplosivePrimed"));
    }
}
