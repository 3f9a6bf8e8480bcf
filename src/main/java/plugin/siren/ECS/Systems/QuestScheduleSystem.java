package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Quest.QuestGiverManager;
import plugin.siren.Utils.Quest.QuestSiteMarkers;

/**
 * The quest schedule of a world: places the wandering givers the world is missing, then re-reads
 * the quest sites its online players see on the map.
 */
public class QuestScheduleSystem extends DelayedSystem<EntityStore> {

    /**
     * @param intervalSec how often to check, in seconds
     */
    public QuestScheduleSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        QuestGiverManager.tick(store, world, System.currentTimeMillis());
        // Refreshed after the givers, so a giver placed this check is already on the map.
        QuestSiteMarkers.refresh(store, world);
    }
}
