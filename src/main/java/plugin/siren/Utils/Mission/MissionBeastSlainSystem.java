package plugin.siren.Utils.Mission;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.Utils.Beast.BeastRegistry;

/**
 * Feeds the {@code slay_beast} sect mission metric: a wild creature of a tameable Spirit Beast
 * species slain by a player, or by a player's own beast, counts one for that player. Bound beasts
 * (those with an owner) never count, so members cannot farm each other's companions.
 */
public class MissionBeastSlainSystem extends DeathSystems.OnDeathSystem {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return NPCEntity.getComponentType();
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (!MissionManager.isEnabled()) return;
        if (store.getComponent(ref, BeastOwnerComponent.getComponentType()) != null) return;
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        if (npc == null || !BeastRegistry.isTameable(npc.getRoleName())) return;

        Damage deathInfo = component.getDeathInfo();
        Ref<EntityStore> killerRef = deathInfo.getSource() instanceof Damage.EntitySource source ? source.getRef() : null;
        if (killerRef == null || !killerRef.isValid()) return;
        BeastOwnerComponent killerBeast = store.getComponent(killerRef, BeastOwnerComponent.getComponentType());
        if (killerBeast != null) {
            killerRef = killerBeast.getOwnerRef();
            if (killerRef == null || !killerRef.isValid()) return;
        }
        PlayerRef killer = store.getComponent(killerRef, PlayerRef.getComponentType());
        if (killer == null || !killer.isValid()) return;
        MissionManager.creditProgress(killer.getUuid(), MissionManager.METRIC_SLAY_BEAST, 1);
    }
}
