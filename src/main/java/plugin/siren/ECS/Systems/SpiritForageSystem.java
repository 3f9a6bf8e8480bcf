package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Forage.SpiritForageManager;

/**
 * Delayed system that ticks the spirit forage spawner for its world. The manager keeps its own
 * per-world schedule, so this interval only sets how often that schedule is looked at.
 */
public final class SpiritForageSystem extends DelayedSystem<EntityStore> {

    public SpiritForageSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float deltaSeconds, int systemIndex, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        SpiritForageManager.tick(store, world, System.currentTimeMillis());
    }
}
