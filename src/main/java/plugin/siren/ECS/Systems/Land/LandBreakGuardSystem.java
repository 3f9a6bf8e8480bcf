package plugin.siren.ECS.Systems.Land;

import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import plugin.siren.Utils.Land.LandAction;

/**
 * Refuses breaking blocks on a claim that does not allow it to the breaker. See {@link LandGuardSystem}.
 */
public class LandBreakGuardSystem extends LandGuardSystem<BreakBlockEvent> {

    public LandBreakGuardSystem() {
        super(BreakBlockEvent.class, LandAction.BREAK_BLOCKS);
    }

    @Nonnull
    @Override
    protected Vector3i targetOf(@Nonnull BreakBlockEvent event) {
        return event.getTargetBlock();
    }
}
