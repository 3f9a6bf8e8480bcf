package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.SpiritSenseSnapshot;
import plugin.siren.Utils.SpiritSenseStage;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Treasure.TreasureCacheManager;
import plugin.siren.Utils.Treasure.TreasureCacheSite;
import plugin.siren.Utils.Treasure.TreasureTier;

/**
 * Refreshes every cultivator's spirit-sense reading on its own interval, whether or not they are
 * meditating: the vein under them (tier, turbidity, Qi and whether it could host their next
 * ritual), a sweep of the veins within their sense radius for the Spirit Sense page and map, and,
 * once the sense is precise, the direction and distance of the nearest hidden treasure.
 *
 * <p>A cultivator whose sense is off (server switch, their own setting, or a locked stage) has
 * any held reading cleared. The HUD is redrawn only when what it shows has changed.</p>
 */
public class SpiritSenseSystem extends DelayedEntitySystem<EntityStore> {

    /** Ritual verdicts stored with the reading, matching the HUD's wording. */
    private static final int VERDICT_READY = 0;
    private static final int VERDICT_SHALLOW = 1;
    private static final int VERDICT_DEPLETED = 2;

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;

    public SpiritSenseSystem(float intervalSec,
                             ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
                             ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.cultivationStateComponentType = cultivationStateComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(cultivationComponentType, cultivationStateComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }
        CultivationComponent cultivation = chunk.getComponent(index, cultivationComponentType);
        CultivationStateComponent state = chunk.getComponent(index, cultivationStateComponentType);
        if (cultivation == null || state == null) {
            return;
        }
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // Only players sense; other cultivating entities are skipped.
        if (player == null || playerRef == null || !playerRef.isValid()) {
            return;
        }

        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        CultivationSettingsComponent settings = commandBuffer.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        SpiritSenseStage stage = SpiritSenseRange.stageOf(commandBuffer, ref, cultivation, config);
        boolean senseOn = config.isSpiritSenseEnabled()
                && (settings == null || settings.isSenseEnabled())
                && stage.isUnlocked();
        World world = player.getWorld();
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (!senseOn || world == null || transform == null) {
            silence(commandBuffer, ref, cultivation, state, playerRef);
            return;
        }

        Vector3d pos = transform.getPosition();
        int centerChunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int centerChunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        ChunkStore chunkStore = world.getChunkStore();
        Store<ChunkStore> chunkDataStore = chunkStore.getStore();
        long worldSeed = world.getWorldConfig().getSeed();
        long now = System.currentTimeMillis();
        boolean precise = stage.isPrecise();

        String before = hudSignature(state);

        // The reading of the vein underfoot, with the Qi its next ritual would need.
        SpiritVeinManager.Reading centre = readChunk(chunkStore, chunkDataStore, centerChunkX, centerChunkZ,
                worldSeed, now);
        float required = ritualRequirement(commandBuffer, ref, cultivation);
        int verdict = required <= 0f ? VERDICT_READY
                : centre.maxQi() < required ? VERDICT_SHALLOW
                : centre.qi() < required ? VERDICT_DEPLETED
                : VERDICT_READY;
        state.setSenseReading(precise, centre.tier(), centre.evilAligned() ? 1 : 0, centre.qi(), centre.maxQi(),
                required, verdict);

        // The sweep behind the page and the map markers.
        int radius = SpiritSenseRange.radiusChunks(commandBuffer, ref, cultivation, config);
        List<SpiritSenseSnapshot.Cell> cells = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int chunkX = centerChunkX + dx;
                int chunkZ = centerChunkZ + dz;
                SpiritVeinManager.Reading reading = dx == 0 && dz == 0 ? centre
                        : readChunk(chunkStore, chunkDataStore, chunkX, chunkZ, worldSeed, now);
                cells.add(new SpiritSenseSnapshot.Cell(chunkX, chunkZ, reading.tier(), reading.qi(),
                        reading.maxQi(), reading.evilAligned()));
            }
        }
        SpiritSenseSnapshot.record(playerRef.getUuid(), new SpiritSenseSnapshot.Sweep(world.getName(),
                centerChunkX, centerChunkZ, radius, precise, now, cells));

        // Hidden caches answer only to a precise sense.
        TreasureCacheSite site = precise && TreasureCacheManager.isEnabled()
                ? TreasureCacheManager.findNearestUnclaimed(world.getName(), centerChunkX, centerChunkZ,
                        Cultivation.getTreasureConfig().get().getSenseDetectionRangeChunks())
                : null;
        if (site != null) {
            int distance = Math.max(Math.abs(site.getChunkX() - centerChunkX), Math.abs(site.getChunkZ() - centerChunkZ));
            state.setSenseTreasureReading(site.getTier() == TreasureTier.VAULT,
                    bearingDegrees(pos, site.getBlockX() + 0.5, site.getBlockZ() + 0.5), distance);
        } else {
            state.clearSenseTreasureReading();
        }

        if (!before.equals(hudSignature(state))) {
            CultivationManager.refreshHud(commandBuffer, ref, cultivation);
        }
    }

    /** Clears a held reading and sweep; the HUD is redrawn only if a reading was showing. */
    private static void silence(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                @Nonnull CultivationComponent cultivation, @Nonnull CultivationStateComponent state,
                                @Nonnull PlayerRef playerRef) {
        SpiritSenseSnapshot.forget(playerRef.getUuid());
        if (!state.isSenseActive() && !state.isSenseTreasureActive()) {
            return;
        }
        state.clearSenseReading();
        state.clearSenseTreasureReading();
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }

    @Nonnull
    private static SpiritVeinManager.Reading readChunk(@Nonnull ChunkStore chunkStore,
                                                       @Nonnull Store<ChunkStore> chunkDataStore,
                                                       int chunkX, int chunkZ, long worldSeed, long now) {
        long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);
        Ref<ChunkStore> chunkRef = chunkStore.getChunkReference(chunkIndex);
        return SpiritVeinManager.read(chunkDataStore, chunkRef, chunkIndex, worldSeed, now);
    }

    /**
     * Chunk Qi the cultivator's next vein-gated ritual needs: the Ascension at the peak (when
     * enabled), otherwise a breakthrough or a sub-stage advancement once they are ready for one.
     * 0 when no ritual is due.
     */
    private static float ritualRequirement(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull CultivationComponent cultivation) {
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        if (CultivationManager.isMaxLevel(commandBuffer, ref, cultivation)) {
            return config.isAscensionEnabled() ? config.getAscensionMinChunkQi() : 0f;
        }
        if (CultivationManager.isReadyForBreakthrough(commandBuffer, ref, cultivation)) {
            return config.getBreakthroughMinChunkQi();
        }
        if (CultivationManager.isReadyForAdvancement(commandBuffer, ref, cultivation)) {
            return config.getAdvancementMinChunkQi();
        }
        return 0f;
    }

    /**
     * Compass bearing from {@code from} to the block column, in degrees clockwise from north
     * (negative Z): east is 90, south 180, west 270.
     */
    private static float bearingDegrees(@Nonnull Vector3d from, double toX, double toZ) {
        double degrees = Math.toDegrees(Math.atan2(toX - from.x, -(toZ - from.z)));
        return (float) ((degrees + 360.0) % 360.0);
    }

    /** What the HUD shows of the sense readings, in whole numbers, to tell whether it changed. */
    @Nonnull
    private static String hudSignature(@Nonnull CultivationStateComponent state) {
        return state.isSenseActive() + ":" + state.isSensePrecise() + ":" + state.getSenseTier() + ":"
                + state.getSenseAlignment() + ":" + (int) state.getSenseQi() + ":" + (int) state.getSenseMaxQi() + ":"
                + (int) state.getSenseRitualRequired() + ":" + state.getSenseRitualVerdict() + ":"
                + state.isSenseTreasureActive() + ":" + state.isSenseTreasureVault() + ":"
                + state.getSenseTreasureDistanceChunks();
    }
}
