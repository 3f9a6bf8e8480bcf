package plugin.siren.ECS.Systems.Shapeshift;

import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;

/**
 * Blocks using blocks (a chest, door, furnace, ...) while shapeshifted.
 * See {@link ShapeshiftGuardSystem}.
 */
public class ShapeshiftUseBlockGuardSystem extends ShapeshiftGuardSystem<UseBlockEvent.Pre> {

    /**
     * Binds to UseBlockEvent.Pre; the generic bound requires a cancellable event type.
     */
    public ShapeshiftUseBlockGuardSystem() {
        super(UseBlockEvent.Pre.class);
    }
}
