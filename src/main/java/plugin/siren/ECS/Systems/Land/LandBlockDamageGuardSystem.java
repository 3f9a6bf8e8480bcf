package plugin.siren.ECS.Systems.Land;

import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import plugin.siren.Utils.Land.LandAction;

/**
 * Refuses chipping at blocks on a claim that does not let the player break them, so a refused block takes no damage before the break itself is refused. See {@link LandGuardSystem}.
 */
public class LandBlockDamageGuardSystem extends LandGuardSystem<DamageBlockEvent> {

    public LandBlockDamageGuardSystem() {
        super(DamageBlockEvent.class, LandAction.BREAK_BLOCKS);
    }

    @Nonnull
    @Override
    protected Vector3i targetOf(@Nonnull DamageBlockEvent event) {
        return event.getTargetBlock();
    }
}
