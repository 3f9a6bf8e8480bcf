package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.EntityScaleComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.TideBeastComponent;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.TideConfig;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.Tide.TideAssault;

/**
 * Drives the Beast Tides of the ticking world: runs the natural schedule, raises the beacon once a
 * tide's warning has run, releases the waves from it, marches the beasts on the anchor, counts the
 * survivors and declares the defenders' victory once the last wave is cleared.
 *
 * <p>Spawning sets a {@link ThreadLocal} tag around {@code NPCPlugin.spawnEntity}, and
 * {@link SpawnTagSystem} stamps that tag on the newly added NPC.
 */
public final class BeastTideWaveSystem extends DelayedSystem<EntityStore> {

    /** How far from the anchor the beacon rises, in blocks. */
    private static final double BEACON_DISTANCE_BLOCKS = 40.0;
    /** Wave beasts appear within this many blocks of the beacon. */
    private static final double WAVE_SPREAD_BLOCKS = 4.0;
    /** Beasts in the first wave; every later wave brings {@link #BEASTS_ADDED_PER_WAVE} more. */
    private static final int FIRST_WAVE_BEASTS = 3;
    private static final int BEASTS_ADDED_PER_WAVE = 1;
    /** Horizontal speed of a marching beast, in blocks per second. */
    private static final double MARCH_SPEED_BLOCKS_PER_SECOND = 1.5;
    /** A beast with a player this close stops marching and fights where it stands. */
    private static final double ENGAGE_RADIUS_BLOCKS = 8.0;
    private static final String BEACON_PARTICLE_ID = "Cultivation_BeastTideBeacon";

    /** The tag the NPC being spawned on this thread receives; set only around spawnEntity. */
    private static final ThreadLocal<TideBeastComponent> SPAWN_TAG = new ThreadLocal<>();

    public BeastTideWaveSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        BeastTideManager.maybeAutoStart(store);

        List<TideAssault> assaults = BeastTideManager.getActiveForWorld(world.getName());
        if (assaults.isEmpty()) {
            return;
        }
        // The sweep runs before the phase logic, so a wave released this tick is first counted on
        // the next one, once its spawn tags are in place.
        sweep(store, world, dt);

        TideConfig config = Cultivation.getTideConfig().get();
        for (TideAssault assault : assaults) {
            if (assault.isForceStopped() && assault.getPhase() != TideAssault.Phase.RESOLUTION) {
                BeastTideManager.stopNow(store, assault);
                continue;
            }
            switch (assault.getPhase()) {
                case WARNING -> {
                    assault.advancePhaseTimer(dt);
                    if (assault.getPhaseElapsedSeconds() >= Math.max(0f, config.getWarningDurationMinutes()) * 60f) {
                        raiseBeacon(store, world, assault, config);
                    }
                }
                case ASSAULT -> tickAssault(store, world, assault, config, dt);
                default -> {
                    // RESOLUTION: the win-cleanup and loss-penalty systems settle it.
                }
            }
        }
    }

    /** Settles the anchor height, places the beacon away from it and enters the ASSAULT phase. */
    private static void raiseBeacon(@Nonnull Store<EntityStore> store, @Nonnull World world,
                                    @Nonnull TideAssault assault, @Nonnull TideConfig config) {
        Vector3d anchor = onGround(world, assault.getAnchorPosition().x, assault.getAnchorPosition().z,
                assault.getAnchorPosition().y);
        double angle = ThreadLocalRandom.current().nextDouble() * Math.PI * 2.0;
        Vector3d beacon = onGround(world,
                anchor.x + Math.cos(angle) * BEACON_DISTANCE_BLOCKS,
                anchor.z + Math.sin(angle) * BEACON_DISTANCE_BLOCKS, anchor.y);
        assault.enterAssault(anchor, beacon);

        int roleIndex = NPCPlugin.get().getIndex(config.getBeaconRoleId());
        if (roleIndex < 0) {
            // Without the beacon role the waves still come; the tide can then only be won by
            // clearing them.
            Cultivation.LOGGER.atWarning().log("Beast Tide %s: unknown beacon role id '%s' - the beacon cannot be broken this tide.",
                    assault.getId(), config.getBeaconRoleId());
        } else {
            spawnTagged(store, roleIndex, beacon,
                    new TideBeastComponent(assault.getId(), TideBeastComponent.Role.BEACON, 1.0f));
        }
        BeastTideManager.announce(assault, Text.of("server.cultivation.tide.playerMsg.beaconRisen")
                .param("target", assault.getDisplayName())
                .param("waves", String.valueOf(assault.getWaveCount())));
    }

    private static void tickAssault(@Nonnull Store<EntityStore> store, @Nonnull World world,
                                    @Nonnull TideAssault assault, @Nonnull TideConfig config, float dt) {
        Vector3d beacon = assault.getBeaconPosition();
        if (beacon != null) {
            ParticleUtil.spawnParticleEffect(BEACON_PARTICLE_ID, beacon, store);
        }
        assault.advanceWaveTimer(dt);
        if (!assault.allWavesReleased()) {
            // The first wave comes at once; each later one after the spacing, floored at 1 s.
            if (assault.getCurrentWaveIndex() == 0
                    || assault.getSecondsSinceLastWave() >= Math.max(1f, config.getWaveSpacingSeconds())) {
                releaseWave(store, world, assault, config);
            }
            return;
        }
        // Every wave is out and the latest sweep found none of them alive.
        if (assault.getLiveBeastCount() == 0 && assault.getSecondsSinceLastWave() > 0f) {
            BeastTideManager.resolve(assault, TideAssault.Result.WON);
        }
    }

    /** Releases the next wave around the beacon; the final wave is led by the Tide Lord. */
    private static void releaseWave(@Nonnull Store<EntityStore> store, @Nonnull World world,
                                    @Nonnull TideAssault assault, @Nonnull TideConfig config) {
        assault.markWaveReleased();
        int wave = assault.getCurrentWaveIndex();
        boolean finalWave = assault.allWavesReleased();
        Vector3d origin = assault.getBeaconPosition() != null ? assault.getBeaconPosition() : assault.getAnchorPosition();

        List<Integer> roles = new ArrayList<>();
        String csv = config.getBeastRoleIds();
        if (csv != null) {
            for (String part : csv.split(",")) {
                int index = NPCPlugin.get().getIndex(part.trim());
                if (!part.isBlank() && index >= 0) {
                    roles.add(index);
                }
            }
        }
        if (roles.isEmpty()) {
            Cultivation.LOGGER.atWarning().log("Beast Tide %s: no known role among '%s' - wave %d is empty.",
                    assault.getId(), csv, wave);
        } else {
            // For example, wave 1 brings 3 beasts and wave 5 brings 7.
            int count = FIRST_WAVE_BEASTS + (wave - 1) * BEASTS_ADDED_PER_WAVE;
            for (int i = 0; i < count; i++) {
                int roleIndex = roles.get(ThreadLocalRandom.current().nextInt(roles.size()));
                spawnTagged(store, roleIndex, spread(world, origin),
                        new TideBeastComponent(assault.getId(), TideBeastComponent.Role.BEAST, 1.0f));
            }
        }
        if (finalWave) {
            int lordIndex = NPCPlugin.get().getIndex(config.getLordRoleId());
            if (lordIndex >= 0) {
                spawnTagged(store, lordIndex, spread(world, origin),
                        new TideBeastComponent(assault.getId(), TideBeastComponent.Role.LORD,
                                Math.max(0.1f, config.getLordScaleMultiplier())));
            } else {
                Cultivation.LOGGER.atWarning().log("Beast Tide %s: unknown lord role id '%s' - the last wave comes without its lord.",
                        assault.getId(), config.getLordRoleId());
            }
        }
        BeastTideManager.announce(assault, Text.of(finalWave
                        ? "server.cultivation.tide.playerMsg.lordWave"
                        : "server.cultivation.tide.playerMsg.wave")
                .param("target", assault.getDisplayName())
                .param("wave", String.valueOf(wave))
                .param("waveCount", String.valueOf(assault.getWaveCount())));
    }

    /**
     * Walks every tide entity of this world: drops the dead and the orphaned, marches the living
     * toward their anchor unless a player is close, and records each assault's live beast count.
     */
    private static void sweep(@Nonnull Store<EntityStore> store, @Nonnull World world, float dt) {
        List<Vector3d> playerPositions = new ArrayList<>();
        UUID worldUuid = world.getWorldConfig().getUuid();
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player != null && player.isValid() && worldUuid.equals(player.getWorldUuid())) {
                playerPositions.add(player.getTransform().getPosition());
            }
        }
        Map<String, Integer> live = new HashMap<>();
        double step = MARCH_SPEED_BLOCKS_PER_SECOND * dt;
        store.forEachChunk(TideBeastComponent.getComponentType(), (chunk, commandBuffer) -> {
            for (int index = 0; index < chunk.size(); index++) {
                TideBeastComponent tag = chunk.getComponent(index, TideBeastComponent.getComponentType());
                Ref<EntityStore> ref = chunk.getReferenceTo(index);
                if (tag == null || ref == null || !ref.isValid()) {
                    continue;
                }
                TideAssault assault = BeastTideManager.getActive(tag.getAssaultId());
                if (assault == null) {
                    // Its tide is gone (cleared or from before a reload): despawn quietly.
                    commandBuffer.removeEntity(ref, RemoveReason.REMOVE);
                    continue;
                }
                if (tag.isBeacon()) {
                    continue;
                }
                if (chunk.getComponent(index, DeathComponent.getComponentType()) != null) {
                    commandBuffer.removeEntity(ref, RemoveReason.REMOVE);
                    continue;
                }
                live.merge(assault.getId(), 1, Integer::sum);
                if (assault.getPhase() != TideAssault.Phase.ASSAULT) {
                    continue;
                }
                TransformComponent transform = chunk.getComponent(index, TransformComponent.getComponentType());
                if (transform != null && !isEngaged(transform.getPosition(), playerPositions)) {
                    march(world, transform, assault.getAnchorPosition(), step);
                }
            }
        });
        for (TideAssault assault : BeastTideManager.getActiveForWorld(world.getName())) {
            assault.setLiveBeastCount(live.getOrDefault(assault.getId(), 0));
        }
    }

    private static boolean isEngaged(@Nonnull Vector3d beast, @Nonnull List<Vector3d> players) {
        for (Vector3d player : players) {
            double dx = player.x - beast.x;
            double dz = player.z - beast.z;
            if (dx * dx + dz * dz <= ENGAGE_RADIUS_BLOCKS * ENGAGE_RADIUS_BLOCKS) {
                return true;
            }
        }
        return false;
    }

    /** Moves a beast up to {@code step} blocks toward the anchor, keeping it on the ground. */
    private static void march(@Nonnull World world, @Nonnull TransformComponent transform,
                              @Nonnull Vector3d anchor, double step) {
        Vector3d pos = transform.getPosition();
        double dx = anchor.x - pos.x;
        double dz = anchor.z - pos.z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.01 || step <= 0.0) {
            return;
        }
        // Never overshoots: a beast 1 block away with a 3-block step lands on the anchor.
        double move = Math.min(step, distance);
        transform.teleportPosition(onGround(world, pos.x + dx / distance * move, pos.z + dz / distance * move, pos.y));
    }

    @Nonnull
    private static Vector3d spread(@Nonnull World world, @Nonnull Vector3d origin) {
        double angle = ThreadLocalRandom.current().nextDouble() * Math.PI * 2.0;
        double distance = ThreadLocalRandom.current().nextDouble() * WAVE_SPREAD_BLOCKS;
        return onGround(world, origin.x + Math.cos(angle) * distance, origin.z + Math.sin(angle) * distance, origin.y);
    }

    /** One block above the ground at (x, z), or {@code fallbackY} where the column is not loaded. */
    @Nonnull
    private static Vector3d onGround(@Nonnull World world, double x, double z, double fallbackY) {
        Integer ground = ChunkGeometry.groundHeightAt(world, (int) Math.floor(x), (int) Math.floor(z));
        return new Vector3d(x, ground != null ? ground + 1.0 : fallbackY, z);
    }

    /** Spawns an NPC with {@code tag} in place for {@link SpawnTagSystem}. */
    private static void spawnTagged(@Nonnull Store<EntityStore> store, int roleIndex, @Nonnull Vector3d position,
                                    @Nonnull TideBeastComponent tag) {
        // Removed in finally, so a failed spawn cannot leave the tag set for the next NPC.
        SPAWN_TAG.set(tag);
        try {
            NPCPlugin.get().spawnEntity(store, roleIndex, position, Rotation3f.ZERO, null, null);
        } finally {
            SPAWN_TAG.remove();
        }
    }

    /**
     * Tags every NPC added while a tide spawn is in progress on this thread with its
     * {@link TideBeastComponent}, marks it non-serialized, and scales the Tide Lord.
     */
    public static final class SpawnTagSystem extends RefSystem<EntityStore> {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return NPCEntity.getComponentType();
        }

        @Override
        public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                                  @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            TideBeastComponent tag = SPAWN_TAG.get();
            // Outside a tide spawn the NPC is left untouched.
            if (tag == null) {
                return;
            }
            commandBuffer.putComponent(ref, TideBeastComponent.getComponentType(), (TideBeastComponent) tag.clone());
            commandBuffer.ensureComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType());
            if (tag.getScale() != 1.0f) {
                commandBuffer.putComponent(ref, EntityScaleComponent.getComponentType(),
                        new EntityScaleComponent(tag.getScale()));
            }
        }

        @Override
        public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                                   @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // Removal needs no bookkeeping: the wave system's sweep recounts the survivors.
        }
    }
}
