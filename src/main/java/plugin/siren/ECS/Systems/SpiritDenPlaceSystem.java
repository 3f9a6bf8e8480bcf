/*
 * Turns placement of the hearth item into a Spirit Den registration keyed by the placer's UUID,
 * the world name and the target block position. handle filters out cancelled events, other held
 * items, invalid players and missing worlds, then lets SpiritDenManager.register decide. A
 * TOO_MANY or TOO_CLOSE result cancels the placement and tells the player why. REGISTERED only
 * sends a confirmation, and any other result leaves the event and player untouched.
 */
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
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import plugin.siren.Utils.Beast.SpiritDenManager;
import plugin.siren.Utils.Text;

/**
 * Registers a Spirit Den whenever a player places the hearth block. Placements rejected for
 * too many dens or being too close to another are cancelled and a message is shown. The den is
 * keyed to the placed block position.
 */
public class SpiritDenPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

    private static final Query<EntityStore> QUERY = Query.and(Player.getComponentType());
    /**
     * Matched against the id of the item in hand, not the placed block's type; it is the same
     * string the break guard checks as a block id.
     */
    private static final String HEARTH_ITEM_ID = "Cultivation_SpiritDenHearth";

    public SpiritDenPlaceSystem() {
        super(PlaceBlockEvent.class);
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
                       @Nonnull PlaceBlockEvent event) {

        // Cancelled placements are skipped so no den is registered for a block that will not
        // appear.
        if (event.isCancelled()) return;

        ItemStack heldItem = event.getItemInHand();
        // A missing held item yields a null id, which equals() rejects, so empty-hand placements
        // exit here.
        String heldId = heldItem == null ? null : heldItem.getItemId();
        if (!HEARTH_ITEM_ID.equals(heldId)) return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (!ref.isValid()) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        Vector3i pos = event.getTargetBlock();
        // The second argument is passed as null; the den position is the event's target block
        // rather than any adjusted placement position.
        SpiritDenManager.RegisterResult result = SpiritDenManager.register(
                playerRef.getUuid(), null, world.getName(), pos.x, pos.y, pos.z);

        // Only the two rejection results cancel the event; for REGISTERED the placement proceeds
        // normally.
        switch (result) {
            case TOO_MANY -> {
                event.setCancelled(true);
                playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.placeTooMany"));
            }
            case TOO_CLOSE -> {
                event.setCancelled(true);
                playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.placeTooClose"));
            }
            case REGISTERED -> {
                playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.placed"));
            }
            // Any other result sends nothing and leaves the placement uncancelled.
            default -> {
            }
        }
    }
}
