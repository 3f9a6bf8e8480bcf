package plugin.siren.ECS.Systems.Land;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ICancellableEcsEvent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import plugin.siren.Utils.Land.LandAction;
import plugin.siren.Utils.Land.LandProtectionManager;

/**
 * Cancels a player's block event when the claim covering the target block refuses the event's
 * {@link LandAction} to that player, and tells the player why (throttled by
 * {@link LandProtectionManager#notifyDenied}). Each subclass binds one event type and names the
 * action it stands for.
 */
public abstract class LandGuardSystem<E extends EcsEvent & ICancellableEcsEvent> extends EntityEventSystem<EntityStore, E> {

    /**
     * Only entities with a Player component are passed to handle: blocks broken or placed by
     * anything else are not guarded.
     */
    private static final Query<EntityStore> QUERY = Query.and(Player.getComponentType());

    private final LandAction action;

    protected LandGuardSystem(@Nonnull Class<E> eventType, @Nonnull LandAction action) {
        super(eventType);
        this.action = action;
    }

    /** The block the event acts on. */
    @Nonnull
    protected abstract Vector3i targetOf(@Nonnull E event);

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
                       @Nonnull E event) {
        // Something earlier already refused it; there is nothing to add.
        if (event.isCancelled()) {
            return;
        }
        // Checked first so a disabled system costs one config read per event.
        if (!LandProtectionManager.isEnabled()) {
            return;
        }
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (!ref.isValid()) {
            return;
        }
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        Vector3i target = targetOf(event);
        LandProtectionManager.Denial denial =
                LandProtectionManager.check(world.getName(), target.x, target.z, playerRef, action);
        if (denial == null) {
            return;
        }
        // Cancel before messaging, so the refusal holds whatever happens to the message.
        event.setCancelled(true);
        LandProtectionManager.notifyDenied(playerRef, denial, action);
    }
}
