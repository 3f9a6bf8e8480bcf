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
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.CultivationModifiers;

/**
 * The cultivation aura: on each pulse every cultivator past Body Refinement has their realm's aura
 * re-emitted at their position, because a particle cannot follow an entity. The interval is the
 * configured Aura-Pulse-Interval-Seconds, matched to the particles' lifespan.
 *
 * <p>Aura-Enabled switches every aura off. A player's own aura switch hides their aura from
 * everyone; each viewer's self/others switches decide whose auras they see. The aura grows with
 * the sub-stage and with any registered aura-scale modifier.</p>
 */
public class CultivationAuraSystem extends DelayedEntitySystem<EntityStore> {

    /** Prefix of the per-realm particle ids, e.g. "Cultivation_RealmAura_QiCondensation". */
    private static final String PARTICLE_PREFIX = "Cultivation_RealmAura_";

    /** Scale added per sub-stage: Early 1.0, Middle 1.1, Late 1.2, Peak 1.3. */
    private static final float SCALE_PER_STAGE = 0.1f;

    /** How far above the player's position the aura is centred. */
    private static final double AURA_Y_OFFSET = 0.9;

    /** Radius, in blocks, within which players are sent the pulse. */
    private static final double AURA_VIEW_DISTANCE = 50.0;

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    public CultivationAuraSystem(float intervalSec,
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
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        // Read on every pulse, so switching auras off takes effect at the next interval.
        if (!Cultivation.getCultivationConfig().get().isAuraEnabled()) return;

        CultivationComponent cultivation = archetypeChunk.getComponent(index, cultivationComponentType);
        if (cultivation == null) return;

        CultivationSettingsComponent settings = commandBuffer.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        // Missing settings count as enabled; an explicit opt-out hides the aura from every viewer.
        if (settings != null && !settings.isAuraEnabled()) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (playerRef == null || !playerRef.isValid() || transform == null) return;

        // Mortals of Body Refinement have no aura yet; a provider-driven cultivator shows the aura
        // of the realm their level equates to.
        CultivationRealm realm = CultivationManager.getEffectiveRealm(commandBuffer, ref, cultivation);
        if (realm == null || realm == CultivationRealm.BODY_REFINEMENT) return;

        float scale = (1f + cultivation.getStage().ordinal() * SCALE_PER_STAGE)
                * CultivationModifiers.auraScale(commandBuffer, ref);
        if (scale <= 0f) return;

        List<Ref<EntityStore>> audience = audienceFor(commandBuffer, ref, transform.getPosition());
        if (audience.isEmpty()) return;

        // Copied so the offset never moves the entity's own transform.
        Vector3d origin = new Vector3d(transform.getPosition());
        origin.y += AURA_Y_OFFSET;
        ParticleUtil.spawnParticleEffect(particleIdOf(realm), origin.x(), origin.y(), origin.z(),
                0f, 0f, 0f, scale, null, null, audience, commandBuffer, 0f);
    }

    /** "BODY_REFINEMENT" becomes "Cultivation_RealmAura_BodyRefinement". */
    @Nonnull
    private static String particleIdOf(@Nonnull CultivationRealm realm) {
        StringBuilder id = new StringBuilder(PARTICLE_PREFIX);
        for (String word : realm.name().split("_")) {
            id.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return id.toString();
    }

    /**
     * Players within {@link #AURA_VIEW_DISTANCE} whose own settings let them see this aura: the
     * self switch for the source player, the others switch for everyone else. Viewers without
     * settings see it.
     */
    @Nonnull
    private static List<Ref<EntityStore>> audienceFor(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                      @Nonnull Ref<EntityStore> source,
                                                      @Nonnull Vector3d position) {
        SpatialResource<Ref<EntityStore>, EntityStore> spatial =
                commandBuffer.getResource(EntityModule.get().getPlayerSpatialResourceType());
        // The thread-local buffer must not escape; the audience is copied out of it.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        spatial.getSpatialStructure().collect(position, AURA_VIEW_DISTANCE, nearby);

        ComponentType<EntityStore, CultivationSettingsComponent> settingsType =
                CultivationSettingsComponent.getComponentType();
        List<Ref<EntityStore>> audience = new ArrayList<>(nearby.size());
        for (Ref<EntityStore> viewer : nearby) {
            if (viewer == null || !viewer.isValid()) continue;
            CultivationSettingsComponent viewerSettings = commandBuffer.getComponent(viewer, settingsType);
            if (viewerSettings == null) {
                audience.add(viewer);
                continue;
            }
            boolean isSelf = viewer.getIndex() == source.getIndex();
            if (isSelf ? viewerSettings.isAuraSelfEnabled() : viewerSettings.isAuraOthersEnabled()) {
                audience.add(viewer);
            }
        }
        return audience;
    }
}
