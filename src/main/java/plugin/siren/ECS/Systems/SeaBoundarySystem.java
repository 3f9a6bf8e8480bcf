package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.SeaOfConsciousnessConfig;
import plugin.siren.Utils.Sea.SeaGeometry;
import plugin.siren.Utils.Sea.SeaNotices;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;

/**
 * Enforces the Sea of Consciousness walls: a player may not sink below the
 * sea level (outside submerged landmarks) or walk past the current explorable
 * radius, which grows with cultivation realm.
 *
 * Players past the radius are pushed back slightly inside it and told so; players
 * nearing it get a one-time warning.
 */
public class SeaBoundarySystem extends DelayedEntitySystem<EntityStore> {

    /** Warn when within this fraction of the live radius (clear once back to CLEAR_FRACTION). */
    private static final double WARNING_RADIUS_FRACTION = 0.9;
    /**
     * The gap between 0.9 and 0.85 stops a player hovering at the line from being re-warned every
     * tick. With radius 100 the warning fires at 90 and resets only below 85.
     */
    private static final double WARNING_CLEAR_FRACTION = 0.85;
    /** Push-back threshold + depth, as fractions of the live radius. */
    private static final double TURN_BACK_RADIUS_FRACTION = 1.0;
    /**
     * Players are placed at 0.97 of the radius, below the 1.0 turn-back line, so they are not
     * caught again on the next tick. With radius 100 a player at 105 lands at 97.
     */
    private static final double PUSH_BACK_RADIUS_FRACTION = 0.97;
    /** Snap players back this far above the sea level. */
    private static final double VERTICAL_SURFACE_MARGIN = 0.6;
    /** Centre of the square sea region. */
    private static final double ORIGIN_X = 16.0;
    private static final double ORIGIN_Z = 16.0;
    /** Players already warned near or beyond the boundary (cleared on return). */
    private static final Set<UUID> WARNED_PLAYERS = ConcurrentHashMap.newKeySet();

    /** Forget a player's boundary-warning state. */
    public static void forget(@Nonnull UUID uuid) {
        // Removing the entry means the next approach to the boundary sends a fresh warning.
        WARNED_PLAYERS.remove(uuid);
    }

    public SeaBoundarySystem(float intervalSec) {
        super(intervalSec);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(PlayerRef.getComponentType(), TransformComponent.getComponentType());
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        World world = store.getExternalData().getWorld();
        // Boundary walls apply only in worlds the sea manager recognises as sea worlds.
        if (world == null || !SeaOfConsciousnessManager.isSeaWorld(world.getName())) {
            return;
        }
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }

        SeaOfConsciousnessConfig config = Cultivation.getSeaOfConsciousnessConfig().get();
        Vector3d pos = transform.getPosition();

        // Submerged-landmark zones are walkable below the sea level — skip the vertical floor while
        // the player is inside one; the horizontal wall still applies.
        Vector3d wallPos = pos;
        if (!isWithinSubmergedLandmark(pos)) {
            enforceVerticalFloor(commandBuffer, ref, pos, config);
            if (pos.y < config.getLevelY()) {
                wallPos = new Vector3d(pos.x, config.getLevelY() + VERTICAL_SURFACE_MARGIN, pos.z);
            }
        }
        enforceHorizontalRadius(commandBuffer, ref, playerRef, wallPos, config);
    }

    /** True when the position lies inside one of the submerged landmark zones. */
    private static boolean isWithinSubmergedLandmark(@Nonnull Vector3d pos) {
        for (SeaGeometry.SubmergedZone zone : SeaGeometry.SUBMERGED_LANDMARK_ZONES) {
            double dx = pos.x - zone.centerX();
            double dz = pos.z - zone.centerZ();
            if (dx * dx + dz * dz <= zone.radius() * zone.radius()) return true;
        }
        return false;
    }

    /** Sink-proof: lift the player back above the sea level if they drop below it. */
    private static void enforceVerticalFloor(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull Vector3d pos,
                                             @Nonnull SeaOfConsciousnessConfig config) {
        // Positions at or above the sea level are left alone. Below it, the player is lifted to
        // the level plus 0.6; with a level of 64 that is 64.6.
        if (pos.y >= config.getLevelY()) {
            return;
        }
        TransformComponent liveTransform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (liveTransform == null) {
            return;
        }
        double correctedY = config.getLevelY() + VERTICAL_SURFACE_MARGIN;
        // X and Z are kept and only Y changes; the horizontal wall check then uses the lifted
        // height.
        liveTransform.teleportPosition(new Vector3d(pos.x, correctedY, pos.z));
    }

    /** Push back past the explorable radius and warn players approaching it. */
    private static void enforceHorizontalRadius(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                @Nonnull Ref<EntityStore> ref,
                                                @Nonnull PlayerRef playerRef,
                                                @Nonnull Vector3d pos,
                                                @Nonnull SeaOfConsciousnessConfig config) {
        double radius = explorableRadiusBlocks(commandBuffer, ref, config);
        // Square region — Chebyshev distance from the origin.
        double chebyshev = Math.max(Math.abs(pos.x - ORIGIN_X), Math.abs(pos.z - ORIGIN_Z));
        UUID uuid = playerRef.getUuid();

        // Past the wall, the turn-back notice is sent on every tick the player is still past it;
        // it is not gated by WARNED_PLAYERS.
        if (chebyshev >= radius * TURN_BACK_RADIUS_FRACTION) {
            TransformComponent liveTransform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
            if (liveTransform != null) {
                // Pull back onto the square, a hair inside the wall.
                clampToRadius(liveTransform, pos, radius * PUSH_BACK_RADIUS_FRACTION);
            }
            WARNED_PLAYERS.add(uuid);
            SeaNotices.boundaryTurnedBack(playerRef);
            return;
        }

        if (chebyshev >= radius * WARNING_RADIUS_FRACTION) {
            // Set.add returns true only for a new entry, so the warning is sent once until the
            // entry is cleared.
            if (WARNED_PLAYERS.add(uuid)) {
                SeaNotices.boundaryWarning(playerRef);
            }
        } else if (chebyshev < radius * WARNING_CLEAR_FRACTION) {
            WARNED_PLAYERS.remove(uuid);
        }
    }

    /** Clamp an out-of-bounds player back inside the square of half-width {@code targetRadius}. */
    private static void clampToRadius(@Nonnull TransformComponent transform,
                                      @Nonnull Vector3d pos,
                                      double targetRadius) {
        // Clamp each axis to the square boundary preserving direction.
        double dx = pos.x - ORIGIN_X;
        double dz = pos.z - ORIGIN_Z;
        // Only axes beyond the target are moved; an axis already inside keeps its offset. With
        // target 97, dx=114 becomes 97 (x=113) and dz=-20 stays -20.
        double clampedX = Math.min(Math.abs(dx), targetRadius) * Math.signum(dx == 0 ? 1.0 : dx);
        double clampedZ = Math.min(Math.abs(dz), targetRadius) * Math.signum(dz == 0 ? 1.0 : dz);
        transform.teleportPosition(new Vector3d(ORIGIN_X + clampedX, pos.y, ORIGIN_Z + clampedZ));
    }

    /** Current explorable radius in blocks: base, plus a bonus per cultivation realm past the unlock realm. */
    public static double explorableRadiusBlocks(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                @Nonnull Ref<EntityStore> ref,
                                                @Nonnull SeaOfConsciousnessConfig config) {
        CultivationRealm unlockRealm = CultivationRealm.fromName(config.getSeaUnlockRealm());
        // An unrecognised unlock realm name counts as ordinal 0.
        int unlockOrdinal = unlockRealm != null ? unlockRealm.ordinal() : 0;
        CultivationRealm playerRealm = CultivationAPI.getRealm(accessor, ref);
        // A player with no realm is treated as being at the unlock realm, so they get the base
        // radius.
        int playerOrdinal = playerRealm != null ? playerRealm.ordinal() : unlockOrdinal;
        // Realms below the unlock realm add nothing. For example, with base 64, 32 per realm,
        // unlock ordinal 2 and player ordinal 5, the radius is 64 + 32 * 3 = 160.
        int realmsPast = Math.max(0, playerOrdinal - unlockOrdinal);
        return config.getRadiusBaseBlocks() + (double) config.getRadiusPerRealmBlocks() * realmsPast;
    }
}
