package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastFlightManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

/**
 * Grants and takes back mounted flight. A rider counts as mounted on their flying beast while its
 * mount body is out and they are within {@link #RIDE_RADIUS_BLOCKS} of it, which is where the
 * vanilla interact-to-mount flow carries a rider. Flight costs no Qi and ends the moment that
 * stops being true, or when mounts, mount flight or beasts are switched off.
 */
public class BeastMountFlightSystem extends DelayedEntitySystem<EntityStore> {

    /** Checked twice a second, so climbing on or off is noticed within half a second. */
    private static final float TICK_INTERVAL_SECONDS = 0.5f;
    /** How close the rider must be to the mount body to count as sitting on it. */
    private static final double RIDE_RADIUS_BLOCKS = 2.0;

    private final ComponentType<EntityStore, SpiritBeastComponent> spiritBeastComponentType;

    public BeastMountFlightSystem(ComponentType<EntityStore, SpiritBeastComponent> spiritBeastComponentType) {
        super(TICK_INTERVAL_SECONDS);
        this.spiritBeastComponentType = spiritBeastComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(spiritBeastComponentType, PlayerRef.getComponentType());
    }

    @Override
    public void tick(float dt,
                     int index,
                     @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> buffer) {
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;
        PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
        SpiritBeastComponent beast = chunk.getComponent(index, spiritBeastComponentType);
        if (playerRef == null || beast == null) return;

        BeastSpecies species = BeastManager.getSpecies(beast);
        boolean riding = isRidingFlyingMount(buffer, ref, beast, species);
        boolean flying = BeastFlightManager.isFlying(buffer, ref);

        if (!riding) {
            if (flying) {
                BeastFlightManager.stopFlight(buffer, ref, playerRef);
                if (playerRef.isValid()) {
                    playerRef.sendMessage(Text.of("server.cultivation.beast.mount.playerMsg.flightEnded"));
                }
            }
            return;
        }
        if (!flying) {
            BeastFlightManager.startFlight(buffer, ref, playerRef,
                    species.getFlySpeedHorizontal(), species.getFlySpeedVertical());
            // A rider without movement settings gets no flight, and is not told it began.
            if (playerRef.isValid() && BeastFlightManager.isFlying(buffer, ref)) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.mount.playerMsg.flightGranted")
                        .param("beast", BeastManager.nameOf(beast)));
            }
            return;
        }
        // Something else (a game-mode change, another feature) may have switched flight off under
        // the rider; put it back.
        BeastFlightManager.reassertFlight(buffer, ref, playerRef,
                species.getFlySpeedHorizontal(), species.getFlySpeedVertical());
    }

    private static boolean isRidingFlyingMount(@Nonnull CommandBuffer<EntityStore> buffer,
                                               @Nonnull Ref<EntityStore> ref,
                                               @Nonnull SpiritBeastComponent beast,
                                               @Nullable BeastSpecies species) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        if (!BeastManager.isEnabled() || !cfg.isBeastMountsEnabled() || !cfg.isBeastMountFlyingEnabled()) return false;
        if (species == null || !species.isMountable() || !species.isFlying()) return false;
        if (!beast.isSummoned() || !beast.isMountBody()) return false;
        Ref<EntityStore> mountRef = beast.getBeastRef();
        TransformComponent riderTransform = buffer.getComponent(ref, TransformComponent.getComponentType());
        TransformComponent mountTransform = mountRef == null ? null
                : buffer.getComponent(mountRef, TransformComponent.getComponentType());
        if (riderTransform == null || mountTransform == null) return false;
        return riderTransform.getPosition().distanceSquared(mountTransform.getPosition())
                <= RIDE_RADIUS_BLOCKS * RIDE_RADIUS_BLOCKS;
    }
}
