/*
 * Intercepts players breaking formation blocks and keeps the altar records in step with the world.
 * The block at the target is classed as an eye or an anchor/heart, and FormationManager.mayDisturb
 * then decides whether the break may proceed. A permitted eye break only succeeds if removeAltarAt
 * also accepts it. A permitted anchor/heart break goes through, and the tier recheck of covering
 * altars is queued on the world executor. Refusals reach the player through a per-UUID throttle
 * held in a static map.
 */
package plugin.siren.ECS.Systems.Formation;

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

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import plugin.siren.Utils.Formation.Formation;
import plugin.siren.Utils.Formation.FormationAugmentBridge;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Text;

/**
 * Denies a player break of an array-eye or anchor/heart block unless
 * {@link FormationManager#mayDisturb} allows it. A permitted array-eye break removes the altar
 * record; a permitted anchor/heart break re-evaluates the tier of every altar whose footprint covers it.
 */
public class FormationAltarBreakGuardSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    /**
     * Only entities carrying the Player component reach handle, so breaks by non-player entities
     * are never guarded here.
     */
    private static final Query<EntityStore> QUERY = Query.and(Player.getComponentType());

    /** Re-deny nudges are throttled so a held-click doesn't spam the player's chat. */
    private static final long DENIAL_MESSAGE_COOLDOWN_MILLIS = 2_000L;
    /**
     * Maps a player UUID to the System.currentTimeMillis value of the last denial message sent to
     * them. It is concurrent because the map is static and shared by every instance of this
     * system.
     */
    private static final Map<UUID, Long> LAST_DENIAL_MESSAGE = new ConcurrentHashMap<>();

    public FormationAltarBreakGuardSystem() {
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
        if (event.isCancelled()) return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (!ref.isValid()) return;
        // A missing or invalid PlayerRef leaves the break untouched, because the breaker's UUID is
        // needed for the permission check.
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        Vector3i pos = event.getTargetBlock();
        int x = pos.x, y = pos.y, z = pos.z;

        boolean isEye = FormationAugmentBridge.isArrayEyeAt(world, x, y, z);
        // isAnchor is only evaluated when the block is not an eye, so each position is handled as
        // exactly one kind.
        boolean isAnchor = !isEye && FormationAugmentBridge.isAnchorOrHeartAt(world, x, y, z);
        if (!isEye && !isAnchor) return;

        UUID breaker = playerRef.getUuid();

        // A veto cancels the break and returns before any record is touched.
        if (!FormationManager.mayDisturb(world.getName(), x, y, z, breaker)) {
            event.setCancelled(true);
            notifyDeniedThrottled(playerRef);
            return;
        }

        if (isEye) {
            // The siege-bypass flag is passed through to removeAltarAt. If removal is refused, the
            // break is also cancelled, so the eye block never disappears while its record remains.
            boolean siegeBypass = FormationManager.isSiegeBypassBreak(world.getName(), x, y, z, breaker);
            if (FormationManager.removeAltarAt(breaker, world.getName(), x, y, z, siegeBypass)) {
                playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.altarRemoved"));
            } else {
                event.setCancelled(true);
                notifyDeniedThrottled(playerRef);
            }
            return;
        }

        // The break itself is allowed to proceed, and the re-evaluation runs later as a task on
        // the world's executor rather than inside the event handler.
        world.execute(() -> {
            List<Formation> affected = FormationManager.getAltarsWithFootprintOf(
                    world.getName(), x, y, z, 24);
            for (Formation f : affected) {
                Vector3i eye = new Vector3i(f.getAltarX(), f.getAltarY(), f.getAltarZ());
                int reached = FormationAugmentBridge.evaluateReachableTier(world, eye);
                // A negative result means no tier could be evaluated for that eye, so the
                // formation is skipped.
                if (reached < 0) continue;
                // The reached tier is applied as is, so unlike the placement path it may be lower
                // than the current tier. Only a true return pushes the formation's resulting tier
                // into the eye block.
                if (FormationManager.applyTier(f, reached, true)) {
                    FormationAugmentBridge.pushTierToBlock(world, eye, f.getTier());
                }
            }
        });
    }

    private static void notifyDeniedThrottled(@Nonnull PlayerRef playerRef) {
        if (!playerRef.isValid()) return;
        // With a denial at 10,000 ms, a second one at 11,500 is suppressed because 1,500 < 2,000.
        // One at 12,000 is sent, since the difference is not less than the cooldown, and the
        // stored time becomes 12,000.
        long now = System.currentTimeMillis();
        Long last = LAST_DENIAL_MESSAGE.get(playerRef.getUuid());
        if (last != null && (now - last) < DENIAL_MESSAGE_COOLDOWN_MILLIS) return;
        LAST_DENIAL_MESSAGE.put(playerRef.getUuid(), now);
        playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.altarDisturbDenied"));
    }
}
