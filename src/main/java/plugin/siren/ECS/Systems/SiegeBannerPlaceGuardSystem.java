/*
 * Guards the placement of the siege banner item by players. When a player places that item, it
 * calls SiegeBannerManager.tryPlace with the player's UUID, the world name and the target block.
 * Any result other than PLACED cancels the event, so the block is not placed, and sendRefusal
 * turns the result into a translated chat line. PLACED lets the event go through and sends a
 * confirmation. Keeping the cancel and the confirmation on opposite branches means the player gets
 * exactly one message per attempt.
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

import plugin.siren.Utils.Text;
import plugin.siren.Utils.War.SiegeBannerManager;

/**
 * Reacts to block placements. When a "Cultivation_SiegeBanner" is placed, runs
 * the prerequisite check via {@link SiegeBannerManager#tryPlace} and cancels
 * the event when it is refused, with a translated reason chat line.
 */
public class SiegeBannerPlaceGuardSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

    /**
     * Limits the handler to entities with a Player component, so only player placements are
     * guarded.
     */
    private static final Query<EntityStore> QUERY = Query.and(Player.getComponentType());

    public SiegeBannerPlaceGuardSystem() {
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

        // Skipping events already cancelled elsewhere keeps tryPlace from tracking a banner for a
        // block that will never be placed.
        if (event.isCancelled()) return;

        ItemStack inHand = event.getItemInHand();
        // An empty hand gives a null item, and a null id then fails the equals check below.
        String itemId = inHand == null ? null : inHand.getItemId();
        // The match is on the held item's id, whereas the break system matches the broken block's
        // type id.
        if (!"Cultivation_SiegeBanner".equals(itemId)) return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (!ref.isValid()) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        Vector3i block = event.getTargetBlock();
        // The argument order differs from removeAt: here the UUID comes first, then the world and
        // coordinates.
        SiegeBannerManager.PlaceResult result = SiegeBannerManager.tryPlace(
                playerRef.getUuid(), world.getName(), block.x, block.y, block.z);

        // Every refusal cancels the event, and the early return keeps the placement confirmation
        // from also being sent.
        if (result != SiegeBannerManager.PlaceResult.PLACED) {
            event.setCancelled(true);
            sendRefusal(playerRef, result);
            return;
        }

        // PLACED, banner is tracked, tell the player
        playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.bannerPlaced"));
    }

    /**
     * Maps each refusal result to its own translation key under server.cultivation.war.playerMsg;
     * the caller only invokes this when the result is not PLACED.
     */
    private static void sendRefusal(@Nonnull PlayerRef player, @Nonnull SiegeBannerManager.PlaceResult result) {
        switch (result) {
            case DISABLED       -> player.sendMessage(Text.of("server.cultivation.war.playerMsg.bannerDisabled"));
            case NO_SIEGE       -> player.sendMessage(Text.of("server.cultivation.war.playerMsg.bannerNoSiege"));
            case WRONG_PHASE    -> player.sendMessage(Text.of("server.cultivation.war.playerMsg.bannerWrongPhase"));
            case NOT_ATTACKER   -> player.sendMessage(Text.of("server.cultivation.war.playerMsg.bannerNotAttacker"));
            case OUT_OF_RADIUS  -> player.sendMessage(Text.of("server.cultivation.war.playerMsg.bannerOutOfRadius"));
            case LIMIT_REACHED  -> player.sendMessage(Text.of("server.cultivation.war.playerMsg.bannerLimitReached"));
            case VETOED         -> player.sendMessage(Text.of("server.cultivation.war.playerMsg.bannerVetoed"));
            // Any result without a case here, PLACED included, produces no message.
            default             -> { /* PLACED is handled by the caller */ }
        }
    }
}
