package plugin.siren.ECS.Systems;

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
import plugin.siren.Utils.Quest.QuestManager;

/**
 * Credits the slay steps of quest chains: when an NPC dies to a player (or to a player's spirit
 * beast), its role name is offered to every active chain of that player.
 */
public class QuestKillSystem extends DeathSystems.OnDeathSystem {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return NPCEntity.getComponentType();
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (!QuestManager.isEnabled()) return;
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        String roleName = npc == null ? null : npc.getRoleName();
        if (roleName == null || roleName.isBlank()) return;

        // Only damage with an entity source names a killer.
        Damage deathInfo = component.getDeathInfo();
        Ref<EntityStore> killerRef = deathInfo.getSource() instanceof Damage.EntitySource source ? source.getRef() : null;
        if (killerRef == null || !killerRef.isValid()) return;

        // A beast's kill counts for its owner.
        BeastOwnerComponent beastOwner = store.getComponent(killerRef, BeastOwnerComponent.getComponentType());
        if (beastOwner != null) {
            killerRef = beastOwner.getOwnerRef();
            if (killerRef == null || !killerRef.isValid()) return;
        }
        PlayerRef killer = store.getComponent(killerRef, PlayerRef.getComponentType());
        if (killer == null || !killer.isValid()) return;

        // Deferred until the death systems are done, since finishing a chain can start the next
        // campaign chapter, which spawns its character.
        Ref<EntityStore> creditedRef = killerRef;
        commandBuffer.run(s -> {
            if (creditedRef.isValid()) {
                QuestManager.creditKill(s, creditedRef, roleName);
            }
        });
    }
}
