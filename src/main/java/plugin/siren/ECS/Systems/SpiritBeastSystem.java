/*
 * Runs once per second over every entity that carries a BeastOwnerComponent, that is, over the
 * beasts themselves. It first checks the binding in both directions: the beast's owner ref must be
 * live, and the owner's SpiritBeastComponent must point back at this same beast, otherwise the
 * beast is removed through the command buffer. For a bound beast it renews the owner's hostility
 * exemption and then enforces distance. A familiar beyond its station radius is dismissed and the
 * owner is told. Any other beast, including one whose species cannot be resolved, is teleported
 * onto the owner once it passes the leash distance.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

/**
 * Keeps spirit beasts bound to their owners: removes beasts whose owner or binding is gone,
 * exempts the owner from the beast's hostility, dismisses familiars that stray beyond their
 * station radius and teleports other beasts back to the owner past the leash distance.
 */
public class SpiritBeastSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * Sets how often the exemption and the distance checks run, so a beast can stay past the leash
     * for up to about one interval.
     */
    private static final float TICK_INTERVAL_SECONDS = 1.0f;

    private final ComponentType<EntityStore, BeastOwnerComponent> beastOwnerComponentType;

    public SpiritBeastSystem(ComponentType<EntityStore, BeastOwnerComponent> beastOwnerComponentType) {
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

        Ref<EntityStore> beastRef = chunk.getReferenceTo(index);
        if (beastRef == null || !beastRef.isValid()) {
            return;
        }

        // The owner component is read straight from the chunk; an entity without a live owner is
        // treated as orphaned.
        BeastOwnerComponent ownerComponent = chunk.getComponent(index, beastOwnerComponentType);
        Ref<EntityStore> ownerRef = ownerComponent == null ? null : ownerComponent.getOwnerRef();
        if (ownerRef == null || !ownerRef.isValid()) {
            // Removal is queued on the command buffer rather than done directly while this chunk
            // is being iterated.
            buffer.removeEntity(beastRef, RemoveReason.REMOVE);
            return;
        }

        SpiritBeastComponent beastComponent = buffer.getComponent(ownerRef, SpiritBeastComponent.getComponentType());
        Ref<EntityStore> owningBeastRef = beastComponent == null ? null : beastComponent.getBeastRef();
        // Only the ref indices are compared. If the owner points at the beast with index 12 and
        // this entity has index 7, then 7 is an unbound duplicate and gets removed.
        if (beastComponent == null
                || !beastComponent.hasBeast()
                || owningBeastRef == null
                || !owningBeastRef.isValid()
                || owningBeastRef.getIndex() != beastRef.getIndex()) {
            buffer.removeEntity(beastRef, RemoveReason.REMOVE);
            return;
        }

        // This runs on every tick for a bound beast, before the transform checks, so the exemption
        // is renewed even when the distance handling below is skipped.
        BeastManager.exemptOwnerFromHostility(buffer, beastRef, ownerRef);

        TransformComponent playerTransform = buffer.getComponent(ownerRef, TransformComponent.getComponentType());
        TransformComponent beastTransform = buffer.getComponent(beastRef, TransformComponent.getComponentType());
        // Missing transforms skip the distance handling but keep the beast.
        if (playerTransform == null || beastTransform == null) {
            return;
        }

        Vector3d playerPos = playerTransform.getPosition();

        BeastSpecies species = BeastManager.getSpecies(beastComponent);
        // A null species falls through to the ordinary leash logic below.
        if (species != null && species.getKind() == BeastKind.FAMILIAR) {
            double r = Cultivation.getBeastConfig().get().getFamiliarStationRadiusBlocks();
            // The check compares squared distances, so no square root is needed. With r = 8 the
            // limit is 64; a beast offset by (6, 0, 6) has a squared distance of 72, so it is
            // dismissed.
            if (beastTransform.getPosition().distanceSquared(playerPos) <= r * r) return;
            // Stray familiar: notify + dismiss
            PlayerRef ownerPlayerRef = buffer.getComponent(ownerRef, PlayerRef.getComponentType());
            if (ownerPlayerRef != null && ownerPlayerRef.isValid()) {
                // The message is built from the owner's beast component before dismiss runs on
                // that same component.
                ownerPlayerRef.sendMessage(Text.of("server.cultivation.beast.familiar.playerMsg.autoDismissed")
                        .param("beast", BeastManager.nameOf(beastComponent)));
            }
            BeastManager.dismiss(buffer, beastComponent);
            return;
        }

        // The leash distance is read from config on every tick, so a config change takes effect on
        // the next pass.
        double maxDist = Cultivation.getBeastConfig().get().getLeashDistance();
        if (beastTransform.getPosition().distanceSquared(playerPos) <= maxDist * maxDist) {
            return;
        }

        // The teleport is given a fresh vector with the owner's coordinates rather than the
        // owner's own position object, so the beast lands exactly on the owner.
        beastTransform.teleportPosition(new Vector3d(playerPos.x, playerPos.y, playerPos.z));
    }
}
