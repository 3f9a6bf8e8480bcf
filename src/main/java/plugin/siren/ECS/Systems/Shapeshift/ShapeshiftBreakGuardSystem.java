package plugin.siren.ECS.Systems.Shapeshift;

import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;

/**
 * Blocks block-breaking while shapeshifted. See {@link ShapeshiftGuardSystem}.
 */
public class ShapeshiftBreakGuardSystem extends ShapeshiftGuardSystem<BreakBlockEvent> {

    /**
     * Registers for BreakBlockEvent; all guard logic lives in the base class.
     */
    public ShapeshiftBreakGuardSystem() {
        super(BreakBlockEvent.class);
    }
}
