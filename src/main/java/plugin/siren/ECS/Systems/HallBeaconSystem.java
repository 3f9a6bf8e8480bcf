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

/**
 * Hall beacon: each tick, spawns a pillar of light above every claimed sect hall in this world,
 * visible to anyone nearby, so a sect's territory can be seen without opening a menu. A hall whose
 * effective vein tier reads dragon (2 or more) gets the dragon pillar. Nothing spawns while sects
 * or the hall beacon are disabled in config, and no block is ever touched.
 */
public class HallBeaconSystem extends DelayedSystem<EntityStore> {

    /** Pillar above a rich-vein hall. */
    private static final String HALL_BEACON_PARTICLE_ID = "Cultivation_SectHallBeacon";
    /** Pillar above a dragon-vein hall. */
    private static final String DRAGON_HALL_BEACON_PARTICLE_ID = "Cultivation_SectHallBeaconDragon";

    /** Height of the pillar's base above the ground. */
    private static final double HALL_BEACON_Y_OFFSET = 1.0;

    public HallBeaconSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        SectConfig config = Cultivation.getSectConfig().get();
        // Both switches are read every tick, so disabling either in config darkens the halls on
        // the next tick.
        if (!config.isSectsEnabled() || !config.isSectHallBeaconEnabled()) {
            return;
        }
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        String worldName = world.getName();
        for (SectHallSnapshot.Reading hall : SectHallSnapshot.all()) {
            if (!hall.world().equals(worldName)) {
                continue;
            }
            // Anchored at the same point as the legacy aura: 16 blocks in from the hall chunk's
            // minimum corner on both axes.
            int blockX = ChunkUtil.minBlock(hall.chunkX()) + 16;
            int blockZ = ChunkUtil.minBlock(hall.chunkZ()) + 16;
            Integer groundY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
            if (groundY == null) {
                continue; // no ground height available — leave the pillar off
            }
            Vector3d position = new Vector3d(blockX + 0.5, groundY + HALL_BEACON_Y_OFFSET, blockZ + 0.5);
            // The effective tier already folds in war and beast-tide suppression, so a suppressed
            // dragon hall shows the plain pillar while it lasts.
            String particle = hall.effectiveVeinTier() >= 2
                    ? DRAGON_HALL_BEACON_PARTICLE_ID : HALL_BEACON_PARTICLE_ID;
            ParticleUtil.spawnParticleEffect(particle, position, store);
        }
    }
}
