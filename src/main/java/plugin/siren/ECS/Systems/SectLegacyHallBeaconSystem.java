package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Sect.SectHallSnapshot;
import plugin.siren.Utils.Sect.SectLegacyHallManager;

/**
 * Legacy hall aura: each tick, spawns one particle burst above every sect hall in this world whose
 * sect has legacy history. Halls without history stay dark, and nothing spawns while sects or the
 * hall beacon are disabled in config.
 */
public class SectLegacyHallBeaconSystem extends DelayedSystem<EntityStore> {

    /** Particle effect spawned above each hall. */
    private static final String LEGACY_HALL_PARTICLE_ID = "Cultivation_LegacyHallBeacon";

    /** Height of the particle burst above the ground. */
    private static final double LEGACY_HALL_Y_OFFSET = 3.5;

    public SectLegacyHallBeaconSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        SectConfig config = Cultivation.getSectConfig().get();
        // Both switches are checked every tick, so disabling either in config stops the aura on
        // the next tick.
        if (!config.isSectsEnabled() || !config.isSectHallBeaconEnabled()) {
            return;
        }
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        String worldName = world.getName();
        // The snapshot covers every world, so halls on other worlds are filtered out by name.
        for (SectHallSnapshot.Reading hall : SectHallSnapshot.all()) {
            if (!hall.world().equals(worldName) || !SectLegacyHallManager.hasHistory(hall.sectName())) {
                continue;
            }
            // Anchor 16 blocks in from the hall chunk's minimum corner on both axes.
            int blockX = ChunkUtil.minBlock(hall.chunkX()) + 16;
            int blockZ = ChunkUtil.minBlock(hall.chunkZ()) + 16;
            Integer groundY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
            if (groundY == null) {
                continue; // no ground height available — leave the aura off
            }
            // Adding 0.5 centres the burst on the block. For example, ground at 70 puts the burst
            // at y=73.5.
            Vector3d position = new Vector3d(blockX + 0.5, groundY + LEGACY_HALL_Y_OFFSET, blockZ + 0.5);
            // One burst per hall per tick, so the burst rate follows this system's interval.
            ParticleUtil.spawnParticleEffect(LEGACY_HALL_PARTICLE_ID, position, store);
        }
    }
}
