package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Utils.Beast.SpiritDen;
import plugin.siren.Utils.Beast.SpiritDenManager;

/**
 * Ambient particles above brooding Spirit Dens, so players can see a den is brooding.
 * A den counts as brooding when it has a brood whose {@link SpiritDen#getBroodDueMillis()}
 * is still in the future. Spawns the "Cultivation_QiGathering" effect one block above the den.
 */
public class SpiritDenAmbienceSystem extends DelayedSystem<EntityStore> {

    private static final String BROODING_PARTICLE_ID = "Cultivation_QiGathering";

    public SpiritDenAmbienceSystem(float interval) {
        super(interval);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        if (!SpiritDenManager.isEnabled()) return;

        var world = store.getExternalData().getWorld();
        if (world == null) return;
        String worldName = world.getName();
        // This time is compared with getBroodDueMillis. A brood whose due time has passed gets no
        // particles.
        long now = System.currentTimeMillis();

        for (SpiritDen den : SpiritDenManager.all()) {
            // A den whose world is null never equals the current world name, so it is skipped.
            if (!worldName.equals(den.getWorld())) continue; // den belongs to another world
            if (!den.hasBrood() || den.getBroodDueMillis() <= now) continue;

            // Centred on the den, one block up.
            Vector3d at = new Vector3d(den.getX() + 0.5, den.getY() + 1, den.getZ() + 0.5);
            ParticleUtil.spawnParticleEffect(BROODING_PARTICLE_ID, at, store);
        }
    }
}
