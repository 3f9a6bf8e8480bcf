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

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;
import plugin.siren.Utils.Oath.Oath;
import plugin.siren.Utils.Oath.OathManager;
import plugin.siren.Utils.Oath.OathType;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;

/**
 * Catches oaths broken by a blow. A player who lands a direct hit on someone they swore
 * non-aggression with, or on a member of the sect they swore loyalty to, breaks that oath; the hit
 * itself lands unchanged.
 *
 * <p>Splash is forgiven: damage dealt inside an area effect ({@link AreaEffectHitTracker}) never
 * breaches. So is a duel the two fight against each other, which both agreed to.
 *
 * <p>Runs in the inspect-damage group, after every filter, so a hit that another system cancelled
 * or reduced to nothing breaks no oath.
 */
public class OathBreachCombatSystem extends DamageEventSystem {

    /** Only players are sworn to anything, so only player victims are inspected. */
    private static final Query<EntityStore> QUERY = PlayerRef.getComponentType();

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getInspectDamageGroup();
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
        if (!OathManager.isEnabled()) return;
        if (damage.isCancelled() || damage.getAmount() <= 0f) return;
        if (AreaEffectHitTracker.isInAreaEffect()) return;
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) return;
        Ref<EntityStore> attackerRef = entitySource.getRef();
        if (attackerRef == null || !attackerRef.isValid()) return;

        PlayerRef attacker = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());
        PlayerRef victim = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (attacker == null || victim == null) return;
        UUID attackerUuid = attacker.getUuid();
        UUID victimUuid = victim.getUuid();
        if (attackerUuid.equals(victimUuid) || areDueling(attackerUuid, victimUuid)) return;

        if (OathManager.isTypeEnabled(OathType.NON_AGGRESSION)) {
            Oath truce = OathManager.findActiveOath(attackerUuid, victimUuid, OathType.NON_AGGRESSION);
            if (truce != null) {
                OathManager.breach(truce, attackerUuid);
            }
        }

        if (OathManager.isTypeEnabled(OathType.SECT_LOYALTY)) {
            for (Oath oath : OathManager.getActiveOaths(attackerUuid)) {
                // Only the sworn member is bound; the offerer striking them breaks nothing.
                if (oath.getType() != OathType.SECT_LOYALTY || !oath.binds(attackerUuid)) continue;
                Sect sect = SectManager.getByName(oath.getSect());
                if (sect != null && sect.isMember(victimUuid)) {
                    OathManager.breach(oath, attackerUuid);
                }
            }
        }
    }

    /** True when the two are fighting their own duel, which both agreed to. */
    private static boolean areDueling(@Nonnull UUID a, @Nonnull UUID b) {
        DuelManager.Duel duel = DuelManager.getDuel(a);
        return duel != null && duel.opponent().equals(b);
    }
}
