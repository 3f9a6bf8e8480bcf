package plugin.siren.ECS.Systems.Land;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Utils.Land.LandAction;
import plugin.siren.Utils.Land.LandProtectionManager;

/**
 * Cancels damage a player deals to a creature standing on a claim that does not let that player
 * {@link LandAction#HURT_CREATURES hurt creatures}. The claim is read at the victim's position, so
 * shooting into a claim from outside is refused too. Players as victims are left to the PvP rules
 * (world config, duels, path war), which this system does not touch.
 */
public class LandEntityDamageGuardSystem extends DamageEventSystem {

    /** Positioned entities that are not players. */
    private static final Query<EntityStore> QUERY = Query.and(
            TransformComponent.getComponentType(), Query.not(Player.getComponentType()));

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        // Runs with the filters, where cancellation is decided, before any damage is applied.
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        if (damage.isCancelled() || !LandProtectionManager.isEnabled()) {
            return;
        }
        // Only damage dealt by an entity can come from a player; falls, fire and the like pass.
        if (!(damage.getSource() instanceof Damage.EntitySource source)) {
            return;
        }
        Ref<EntityStore> attackerRef = source.getRef();
        if (attackerRef == null || !attackerRef.isValid()) {
            return;
        }
        PlayerRef attacker = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());
        // A creature hurting a creature is not a player's action on the land.
        if (attacker == null || !attacker.isValid()) {
            return;
        }
        TransformComponent victimTransform =
                archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        World world = store.getExternalData().getWorld();
        if (victimTransform == null || world == null) {
            return;
        }
        Vector3d pos = victimTransform.getPosition();
        // Floor before the cast so negative coordinates land in the right block.
        LandProtectionManager.Denial denial = LandProtectionManager.check(world.getName(),
                (int) Math.floor(pos.x), (int) Math.floor(pos.z), attacker, LandAction.HURT_CREATURES);
        if (denial == null) {
            return;
        }
        damage.setCancelled(true);
        LandProtectionManager.notifyDenied(attacker, denial, LandAction.HURT_CREATURES);
    }
}
