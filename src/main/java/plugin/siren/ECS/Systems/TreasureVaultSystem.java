package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Treasure.RuinVaultGeometryBuilder;
import plugin.siren.Utils.Treasure.TreasureCacheManager;

/**
 * Wakes a vault's guardians. Entering a vault leaves a pending guardian count keyed by the new
 * instance world; once that world ticks, this system takes the count and spawns the guardians in
 * the chamber before the vault doorway.
 */
public class TreasureVaultSystem extends DelayedSystem<EntityStore> {

    public TreasureVaultSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        // Only vault instances are ever owed guardians.
        if (world == null || !TreasureCacheManager.isVaultWorld(world.getName())) {
            return;
        }
        // Draining hands the count out once, so a later tick of the same vault spawns nothing more.
        int count = TreasureCacheManager.drainPendingGuardians(world.getName());
        if (count <= 0) {
            return;
        }
        TreasureCacheManager.spawnGuardians(store, count,
                RuinVaultGeometryBuilder.GUARDIAN_SPAWN_X,
                RuinVaultGeometryBuilder.GUARDIAN_SPAWN_Y,
                RuinVaultGeometryBuilder.GUARDIAN_SPAWN_Z);
    }
}
