package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Realm.SecretRealmManager;

/**
 * Drives the secret realms of each world on a fixed cadence: every check advances that world's
 * realms (openings, beasts, collapse warnings, collapses) and rolls its schedule. The realm state
 * itself lives in {@link SecretRealmManager}; this system only hands it each world's store.
 */
public class SecretRealmScheduleSystem extends DelayedSystem<EntityStore> {

    public SecretRealmScheduleSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        // Runs even with realms switched off, so realms left over from before still collapse on
        // time and their beasts are cleared away.
        SecretRealmManager.tick(store);
    }
}
