package plugin.siren.ECS.Systems.Shapeshift;

import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;

/**
 * Blocks block-placing while shapeshifted. See {@link ShapeshiftGuardSystem}.
 */
public class ShapeshiftPlaceGuardSystem extends ShapeshiftGuardSystem<PlaceBlockEvent> {

    /**
     * Registers for PlaceBlockEvent; the base class does the shapeshift check.
     */
    public ShapeshiftPlaceGuardSystem() {
        super(PlaceBlockEvent.class);
    }
}
