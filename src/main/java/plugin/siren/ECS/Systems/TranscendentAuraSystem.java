/*
 * Emits a periodic aura pulse for entities that have cultivation and count as Transcendent. On
 * each delayed tick, one entity passes through these gates in order: a valid ref, the global
 * config switch, the Transcendent check on its ascension component, the owner's own aura setting,
 * and the presence of a player ref and a transform. Once all gates pass, audienceFor collects
 * nearby players from the player spatial resource and drops those who opted out. The particle is
 * then spawned for that list only, at the raised position. The static audienceFor uses the
 * engine's thread-local reference list as scratch space and returns its own new list.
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
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.Config.BreakthroughConfig;

/**
 * On each interval, fires a short particle pulse ({@value #PARTICLE_ID}) above each
 * Transcendent player, shown only to players within {@link #AURA_VIEW_DISTANCE} blocks.
 * Each viewer's own choice ({@link CultivationSettingsComponent#isAuraSelfEnabled()} for
 * their own aura, {@link CultivationSettingsComponent#isAuraOthersEnabled()} for anyone else's)
 * controls whether they see it at all.
 *
 * <p>Iterates every entity with {@link CultivationComponent} and filters in code to Transcendent.
 */
public class TranscendentAuraSystem extends DelayedEntitySystem<EntityStore> {
    /**
     * How often the aura pulses.
     */
    public static final float AURA_PULSE_INTERVAL_SECONDS = 4.0F;
    private static final String PARTICLE_ID = "Cultivation_TranscendentAura";
    /**
     * Passed unchanged as the scale argument of the particle spawn.
     */
    private static final float AURA_SCALE = 1.0F;
    /**
     * How far above the player's position the aura is centred.
     */
    private static final double AURA_Y_OFFSET = 0.6;
    /**
     * Used as the radius of the spatial collect around the owner's unraised position.
     */
    private static final double AURA_VIEW_DISTANCE = 50.0;

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    /**
     * The interval goes to the delayed-system base, which decides how often tick runs for each
     * matching entity.
     */
    public TranscendentAuraSystem(float intervalSec, ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // The query needs only the cultivation component, because the Transcendent test depends on
        // another component and on config and so happens inside tick.
        return Query.and(cultivationComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        CultivationComponent cultivationComponent = archetypeChunk.getComponent(index, cultivationComponentType);
        if (cultivationComponent == null) return;

        // The config is fetched on every tick, so switching the aura off takes effect on the next
        // pulse.
        BreakthroughConfig breakthroughConfig = Cultivation.getBreakthroughConfig().get();
        if (!breakthroughConfig.isTranscendentAuraEnabled()) {
            return;
        }

        AscensionComponent ascensionComponent = commandBuffer.getComponent(ref, AscensionComponent.getComponentType());
        if (ascensionComponent == null || !AscensionManager.isTranscendent(ascensionComponent)) {
            return;
        }

        CultivationSettingsComponent settings = commandBuffer.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // A missing settings component counts as enabled; only an explicit false setting silences
        // the owner's aura for everyone.
        if (settings != null && !settings.isTranscendentAuraEnabled()) {
            return;
        }

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        TransformComponent transformComponent = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        // Entities that have cultivation but are not valid players, or that have no transform,
        // never emit.
        if (playerRef == null || !playerRef.isValid() || transformComponent == null) {
            return;
        }

        List<Ref<EntityStore>> audience = audienceFor(commandBuffer, ref, transformComponent.getPosition());
        // The list can be empty even with the owner nearby, for example when the owner turned off
        // their own aura and nobody else is in range.
        if (audience.isEmpty()) {
            return;
        }

        // The position is copied so that raising it does not move the transform's stored vector; a
        // y of 64.0 becomes 64.6.
        Vector3d position = new Vector3d(transformComponent.getPosition());
        position.y += AURA_Y_OFFSET;
        // The audience list limits which clients receive the effect, so players outside it see
        // nothing.
        ParticleUtil.spawnParticleEffect(PARTICLE_ID, position.x(), position.y(), position.z(), 0.0F, 0.0F, 0.0F, AURA_SCALE, null, null, audience, commandBuffer, 0.0F);
    }

    /**
     * Players within {@link #AURA_VIEW_DISTANCE}, excluding any whose matching side of
     * {@link CultivationSettingsComponent} (self vs. others, by comparing ref indexes) is turned
     * off.
     */
    @Nonnull
    private static List<Ref<EntityStore>> audienceFor(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> sourceRef, @Nonnull Vector3d position) {
        // Only the player spatial resource is searched, so non-player entities never join the
        // audience.
        SpatialResource<Ref<EntityStore>, EntityStore> spatialResource = commandBuffer.getResource(EntityModule.get().getPlayerSpatialResourceType());
        // The thread-local list is shared scratch space, so the result is copied into a new list
        // instead of being returned directly.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        spatialResource.getSpatialStructure().collect(position, AURA_VIEW_DISTANCE, nearby);

        ComponentType<EntityStore, CultivationSettingsComponent> settingsType = CultivationSettingsComponent.getComponentType();
        List<Ref<EntityStore>> audience = new ArrayList<>(nearby.size());
        for (Ref<EntityStore> viewer : nearby) {
            if (viewer == null || !viewer.isValid()) continue;
            CultivationSettingsComponent viewerSettings = commandBuffer.getComponent(viewer, settingsType);
            // A viewer without a settings component sees every aura, their own included.
            if (viewerSettings == null) {
                audience.add(viewer);
                continue;
            }
            // Self is decided by ref index: a viewer at index 7 looking at source index 7 is
            // judged by the self setting, and any other viewer by the others setting.
            boolean isSelf = viewer.getIndex() == sourceRef.getIndex();
            if (isSelf ? viewerSettings.isAuraSelfEnabled() : viewerSettings.isAuraOthersEnabled()) {
                audience.add(viewer);
            }
        }
        return audience;
    }
}
