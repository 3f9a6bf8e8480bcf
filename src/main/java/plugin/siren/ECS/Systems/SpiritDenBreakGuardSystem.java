/*
 * Cancels breaks of the Spirit Den hearth block by players the den's guard does not exempt. For
 * exempt players, it lets the break go ahead and removes the den registered at that position.
 * handle returns early when the event is already cancelled, the block is not the hearth, the
 * entity is not a valid player, or there is no world; only then does it look up the den at the
 * target block. Denial messages are throttled per player through a static map of last-message
 * times, shared by every instance of this system.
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
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import plugin.siren.Utils.Beast.SpiritDen;
import plugin.siren.Utils.Beast.SpiritDenHearthGuard;
import plugin.siren.Utils.Beast.SpiritDenManager;
import plugin.siren.Utils.Text;

/**
 * Protects Spirit Den hearths from breaking, except by players the hearth guard exempts.
 */
public class SpiritDenBreakGuardSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    private static final Query<EntityStore> QUERY = Query.and(Player.getComponentType());
    /**
     * Minimum gap between two denial messages to the same player, in wall-clock milliseconds (five
     * seconds).
     */
    private static final long DENIAL_COOLDOWN_MILLIS = 5000L;

    /**
     * Maps player UUID to the time of the last denial message actually sent; the concurrent map
     * lets handlers on different threads read and write it.
     */
    private static final Map<UUID, Long> LAST_DENIAL_MESSAGE = new ConcurrentHashMap<>();

    public SpiritDenBreakGuardSystem() {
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

        // An event another system already cancelled will not break anything, so no den is
        // unregistered and no message is sent.
        if (event.isCancelled()) return;
        // Only the hearth block id is guarded; every other block passes through untouched.
        if (!"Cultivation_SpiritDenHearth".equals(event.getBlockType().getId())) return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (!ref.isValid()) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        Vector3i pos = event.getTargetBlock();
        // A null result means no protected den sits at these coordinates in this world, so the
        // break is left alone.
        SpiritDen den = SpiritDenHearthGuard.findProtectedDen(world.getName(), pos.x, pos.y, pos.z);
        if (den == null) return;

        if (SpiritDenHearthGuard.isExempt(den, playerRef)) {
            // An exempt player is breaking the hearth — treat as a demolish.
            SpiritDenManager.unregister(world.getName(), pos.x, pos.y, pos.z);
            return;
        }

        event.setCancelled(true);
        notifyDenied(playerRef);
    }

    /**
     * The timestamp is updated only when a message is sent, so the window counts from the last
     * shown message, not the last blocked attempt; e.g. last=10000, now=13000 gives 3000 < 5000
     * and stays silent, while now=15000 gives 5000, which is not < 5000, so it sends.
     */
    private static void notifyDenied(@Nonnull PlayerRef playerRef) {
        UUID uuid = playerRef.getUuid();
        long now = System.currentTimeMillis();
        Long last = LAST_DENIAL_MESSAGE.get(uuid);
        if (last != null && (now - last) < DENIAL_COOLDOWN_MILLIS) {
            return;
        }
        LAST_DENIAL_MESSAGE.put(uuid, now);
        playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.hearthProtected"));
    }
}
