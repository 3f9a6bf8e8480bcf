package plugin.siren.ECS.Systems.Land;

import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import plugin.siren.Utils.Land.LandAction;

/**
 * Refuses placing blocks on a claim that does not allow it to the placer. See {@link LandGuardSystem}.
 */
public class LandPlaceGuardSystem extends LandGuardSystem<PlaceBlockEvent> {

    public LandPlaceGuardSystem() {
        super(PlaceBlockEvent.class, LandAction.PLACE_BLOCKS);
    }

    @Nonnull
    @Override
    protected Vector3i targetOf(@Nonnull PlaceBlockEvent event) {
        return event.getTargetBlock();
    }
}
