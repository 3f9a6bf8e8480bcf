package plugin.siren.ECS.Systems.Land;

import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import plugin.siren.Utils.Land.LandAction;

/**
 * Refuses using blocks (a door, chest, bench, ...) on a claim that does not allow it to the user.
 * Binds to {@link UseBlockEvent.Pre}, the cancellable phase. See {@link LandGuardSystem}.
 */
public class LandUseBlockGuardSystem extends LandGuardSystem<UseBlockEvent.Pre> {

    public LandUseBlockGuardSystem() {
        super(UseBlockEvent.Pre.class, LandAction.USE_BLOCKS);
    }

    @Nonnull
    @Override
    protected Vector3i targetOf(@Nonnull UseBlockEvent.Pre event) {
        return event.getTargetBlock();
    }
}
