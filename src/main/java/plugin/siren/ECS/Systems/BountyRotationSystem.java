package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Bounty.BountyManager;

/**
 * Reposts the bounty board when its rotation falls due. The board is global, so every world's
 * check asks the same question; the due time in {@link BountyManager} makes only the first one
 * past it repost.
 */
public class BountyRotationSystem extends DelayedSystem<EntityStore> {

    public BountyRotationSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        BountyManager.rotateIfDue(System.currentTimeMillis());
    }
}
