/*
 * Every interval, shows a Grand Dao halo particle above each player who qualifies, and only to the
 * nearby players who want to see it. tick checks the global config flag, the Grand Dao status from
 * GrandDaoManager and the source's own aura toggle. It then asks audienceFor for viewers within
 * view distance and sends the effect to that list alone. audienceFor checks each viewer's own
 * settings, so the source and other players can opt out on their own.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.Utils.Config.GrandDaoConfig;
import plugin.siren.Utils.GrandDao.GrandDaoManager;

/**
 * Displays a Grand Dao halo around Grand Dao players. The pulse is
 * spawned as a world particle effect for audiences gathered by
 * {@link #audienceFor(CommandBuffer, Ref, Vector3d)}, which honours the
 * aura visibility preferences.
 */
public class GrandDaoAuraSystem extends DelayedEntitySystem<EntityStore> {
    /** Seconds between aura pulse refreshes. */
    public static final float AURA_PULSE_INTERVAL_SECONDS = 4.0f;

    /** Particle system id. */
    private static final String PARTICLE_ID = "Cultivation_GrandDaoAura";

    /**
     * Size multiplier passed with each pulse.
     */
    private static final float AURA_SCALE = 1.0f;
    /** Slight vertical offset so the halo doesn't sink into the model. */
    private static final double AURA_Y_OFFSET = 0.6;
    /** View range when scanning for nearby viewers. */
    private static final double AURA_VIEW_DISTANCE = 50.0;

    /**
     * Builds the query; the matching component is also read in tick, and a null result skips the
     * entity.
     */
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    public GrandDaoAuraSystem(float intervalSec,
                              ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(cultivationComponentType);
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }

        // The component's contents are not used further; only its presence is checked.
        CultivationComponent data = archetypeChunk.getComponent(index, cultivationComponentType);
        if (data == null) {
            return;
        }

        GrandDaoConfig cfg = Cultivation.getGrandDaoConfig().get();
        if (!cfg.isGrandDaoAuraEnabled()) {
            // Feature off globally.
            return;
        }

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        if (!GrandDaoManager.isGrandDao(commandBuffer, ref, playerRef)) {
            return;
        }

        CultivationSettingsComponent settings = commandBuffer.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // A player with no settings component counts as opted in; only an explicit false turns off
        // their own aura.
        if (settings != null && !settings.isGrandDaoAuraEnabled()) {
            return;
        }

        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }

        // The search is centred on the unshifted position; the vertical offset is applied only to
        // where the particle spawns.
        List<Ref<EntityStore>> audience = audienceFor(commandBuffer, ref, transform.getPosition());
        // Skips the spawn when nobody nearby wants to see the halo, for example when the source
        // has turned off self-view and no other players are in range.
        if (audience.isEmpty()) {
            return;
        }

        // Works on a new vector so that adding the offset does not move the entity's own transform
        // position.
        Vector3d loc = new Vector3d(transform.getPosition());
        loc.y += AURA_Y_OFFSET;

        // Sends the effect only to the filtered `audience`.
        ParticleUtil.spawnParticleEffect(
            PARTICLE_ID,
            loc.x(), loc.y(), loc.z(),
            0f, 0f, 0f,
            AURA_SCALE,
            null,
            null,
            audience,
            commandBuffer,
            0f
        );
    }

    /**
     * The nearby viewers that should see {@code source}'s aura, filtered by the
     * visibility toggles stored in {@link CultivationSettingsComponent}.
     *
     * <p>Players with no settings component are always included. Otherwise the
     * self-view toggle applies to the source itself and the others-view toggle
     * to everyone else.</p>
     */
    @Nonnull
    private static List<Ref<EntityStore>> audienceFor(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                       @Nonnull Ref<EntityStore> source,
                                                       @Nonnull Vector3d position) {
        // Queries the player spatial index, so only player entities within AURA_VIEW_DISTANCE of
        // position are candidates.
        SpatialResource<Ref<EntityStore>, EntityStore> spatial =
            commandBuffer.getResource(EntityModule.get().getPlayerSpatialResourceType());
        // This list is a shared per-thread buffer that the collect call fills. The results are
        // therefore copied into a new ArrayList below, so the caller does not hold the shared
        // buffer.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        spatial.getSpatialStructure().collect(position, AURA_VIEW_DISTANCE, nearby);

        ComponentType<EntityStore, CultivationSettingsComponent> settingsType =
            CultivationSettingsComponent.getComponentType();

        List<Ref<EntityStore>> audience = new ArrayList<>(nearby.size());
        for (Ref<EntityStore> viewer : nearby) {
            if (viewer == null || !viewer.isValid()) {
                continue;
            }

            CultivationSettingsComponent vSettings = commandBuffer.getComponent(viewer, settingsType);
            if (vSettings == null) {
                audience.add(viewer);
                continue;
            }

            // Self is found by comparing store indices, so the source decides its own halo with
            // the self toggle while every other viewer uses the others toggle.
            boolean isSelf = viewer.getIndex() == source.getIndex();
            if (isSelf ? vSettings.isAuraSelfEnabled() : vSettings.isAuraOthersEnabled()) {
                audience.add(viewer);
            }
        }
        return audience;
    }
}
