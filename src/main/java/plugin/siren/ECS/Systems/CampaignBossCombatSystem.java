package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.CampaignBossComponent;
import plugin.siren.Utils.Text;

/**
 * Keeps an owner-scoped campaign boss to its own challenger: damage to a boss that has an owning
 * player is cancelled unless it comes from that player or their spirit beast. Bosses without an
 * owner take damage from anyone.
 */
public class CampaignBossCombatSystem extends DamageEventSystem {

    /** Minimum gap between two "not your fight" notices to the same player. */
    private static final long NOTICE_COOLDOWN_MILLIS = 5_000L;

    /** Last notice time per interloper. */
    private static final Map<UUID, Long> LAST_NOTICE_MILLIS = new ConcurrentHashMap<>();

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        // Filter: the decision is whether the damage happens at all.
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return CampaignBossComponent.getComponentType();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        CampaignBossComponent boss = archetypeChunk.getComponent(index, CampaignBossComponent.getComponentType());
        UUID owner = boss == null ? null : boss.getOwnerUuid();
        if (owner == null) return;

        // Damage without an entity behind it (falls, hazards) is left alone.
        if (!(damage.getSource() instanceof Damage.EntitySource source)) return;
        Ref<EntityStore> attacker = source.getRef();
        if (attacker == null || !attacker.isValid()) return;
        BeastOwnerComponent beastOwner = commandBuffer.getComponent(attacker, BeastOwnerComponent.getComponentType());
        if (beastOwner != null) {
            attacker = beastOwner.getOwnerRef();
        }
        PlayerRef player = attacker == null || !attacker.isValid()
                ? null : commandBuffer.getComponent(attacker, PlayerRef.getComponentType());
        if (player != null && owner.equals(player.getUuid())) return;

        damage.setCancelled(true);
        if (player != null && player.isValid()) {
            long now = System.currentTimeMillis();
            Long last = LAST_NOTICE_MILLIS.get(player.getUuid());
            if (last == null || now - last >= NOTICE_COOLDOWN_MILLIS) {
                LAST_NOTICE_MILLIS.put(player.getUuid(), now);
                player.sendMessage(Text.of("server.cultivation.campaign.playerMsg.bossNotYours"));
            }
        }
    }
}
