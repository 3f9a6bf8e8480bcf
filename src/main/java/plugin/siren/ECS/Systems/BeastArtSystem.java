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

import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BuiltInBeastArts;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastArtManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * The autonomous sweep of Beast-Arts-Autonomous: each summoned beast body with an enemy within
 * Beast-Arts-Autonomous-Range performs its first known art that is off cooldown and can act, aimed at the
 * nearest such enemy. It goes through BeastArtManager.perform, so the gates and cooldowns are the
 * same as for an owner's order.
 */
public class BeastArtSystem extends DelayedEntitySystem<EntityStore> {

    /** One sweep a second; an art's own cooldown is what paces a beast. */
    private static final float TICK_INTERVAL_SECONDS = 1.0f;

    private final ComponentType<EntityStore, BeastOwnerComponent> beastOwnerComponentType;

    public BeastArtSystem(ComponentType<EntityStore, BeastOwnerComponent> beastOwnerComponentType) {
        super(TICK_INTERVAL_SECONDS);
        this.beastOwnerComponentType = beastOwnerComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(beastOwnerComponentType);
    }

    @Override
    public void tick(float dt,
                     int index,
                     @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> buffer) {
        if (!BeastArtManager.isEnabled() || !BeastArtManager.isAutonomousAllowed()) return;

        Ref<EntityStore> beastRef = chunk.getReferenceTo(index);
        if (beastRef == null || !beastRef.isValid()) return;
        BeastOwnerComponent ownerComponent = chunk.getComponent(index, beastOwnerComponentType);
        Ref<EntityStore> ownerRef = ownerComponent == null ? null : ownerComponent.getOwnerRef();
        if (ownerRef == null || !ownerRef.isValid()) return;

        SpiritBeastComponent beast = buffer.getComponent(ownerRef, SpiritBeastComponent.getComponentType());
        // Only the body the owner's component points at acts; a stray body is SpiritBeastSystem's
        // to remove.
        Ref<EntityStore> owningBeastRef = beast == null ? null : beast.getBeastRef();
        if (owningBeastRef == null || owningBeastRef.getIndex() != beastRef.getIndex()) return;
        BeastSpecies species = BeastManager.getSpecies(beast);
        if (species == null) return;

        TransformComponent transform = buffer.getComponent(beastRef, TransformComponent.getComponentType());
        if (transform == null) return;
        float range = Cultivation.getBeastConfig().get().getBeastArtsAutonomousRange();
        Ref<EntityStore> enemy = BuiltInBeastArts.nearestEnemy(buffer, ownerRef, transform.getPosition(), range);
        // Nothing hostile nearby: the beast keeps its arts for when it is needed.
        if (enemy == null) return;

        PlayerRef owner = buffer.getComponent(ownerRef, PlayerRef.getComponentType());
        BeastArtManager.performFirstReady(buffer, ownerRef, beast, species, owner, enemy);
    }
}
