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
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundMetadata;
import plugin.siren.Utils.LifeBound.LifeBoundTraits;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;

/**
 * The life-bound treasures of both sides of a hit. The attacker's held weapon binds to them (or
 * re-binds, see LifeBoundConfig), adds its level and Keen Edge damage, may strike an awakened
 * blow, earns XP for the damage dealt, and returns Blood Thirst health. The defender's held
 * treasure binds likewise, softens the blow by its level and Iron Skin, may turn an awakened
 * ward, and earns XP for the damage taken. Only a held weapon is a treasure, on either side.
 * Runs in the filter-damage group, before the weapon spirit system reads the final amount.
 */
public class LifeBoundCombatSystem extends DamageEventSystem {

    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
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
        if (damage.isCancelled() || damage.getAmount() <= 0f) {
            return;
        }
        LifeBoundConfig config = Cultivation.getLifeBoundConfig().get();
        Ref<EntityStore> defenderRef = archetypeChunk.getReferenceTo(index);
        Ref<EntityStore> attackerRef = FistManager.attackerOf(damage);
        float amount = damage.getAmount();

        if (attackerRef != null && !attackerRef.equals(defenderRef)) {
            amount = strike(commandBuffer, attackerRef, amount, config);
        }
        if (defenderRef != null && defenderRef.isValid()) {
            amount = ward(commandBuffer, defenderRef, amount, config);
        }
        damage.setAmount(Math.max(0f, amount));
    }

    /** The attacker's weapon treasure: bind, bonus, awakened blow, XP, Blood Thirst. */
    private static float strike(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                @Nonnull Ref<EntityStore> attackerRef,
                                float amount,
                                @Nonnull LifeBoundConfig config) {
        PlayerRef attacker = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(commandBuffer, attackerRef);
        // Only a weapon strikes as a treasure; a bare or tool-holding hand is the fist arts' domain.
        if (attacker == null || held == null || !FistManager.isWeapon(held.stack())) {
            return amount;
        }
        LifeBoundMetadata meta = LifeBoundManager.bindFor(held, attacker);
        if (meta == null) {
            return amount;
        }
        float percent = LifeBoundManager.getWeaponDamagePercent(meta);
        if (meta.isAwakened() && ThreadLocalRandom.current().nextFloat() < config.getAwakenedProcChance()) {
            percent += config.getAwakenedBonusPercent();
        }
        float dealt = amount * (1f + percent / 100f);

        // Binding may have rewritten the slot, so growth is written against the stack now held.
        LifeBoundManager.HeldItemLocation current = LifeBoundManager.locateHeldItem(commandBuffer, attackerRef);
        if (current != null) {
            LifeBoundManager.grantXp(commandBuffer, attackerRef, current, meta,
                    dealt * config.getLifeBoundWeaponXpPerDamageDealt(), attacker);
        }
        float thirst = meta.getTrait(LifeBoundTraits.BLOOD_THIRST);
        EntityStatMap stats = commandBuffer.getComponent(attackerRef, EntityStatMap.getComponentType());
        if (thirst > 0f && stats != null) {
            stats.addStatValue(DefaultEntityStatTypes.getHealth(),
                    dealt * thirst / 100f * MeridianInjuryManager.getHealMultiplier(commandBuffer, attackerRef));
        }
        return dealt;
    }

    /** The defender's held treasure: bind, reduction, awakened ward, XP. */
    private static float ward(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                              @Nonnull Ref<EntityStore> defenderRef,
                              float amount,
                              @Nonnull LifeBoundConfig config) {
        PlayerRef defender = commandBuffer.getComponent(defenderRef, PlayerRef.getComponentType());
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(commandBuffer, defenderRef);
        if (defender == null || held == null || !FistManager.isWeapon(held.stack())) {
            return amount;
        }
        LifeBoundMetadata meta = LifeBoundManager.bindFor(held, defender);
        if (meta == null) {
            return amount;
        }
        float reduction = LifeBoundManager.getArmorReductionPercent(meta);
        float taken = amount * (1f - reduction / 100f);
        if (meta.isAwakened() && ThreadLocalRandom.current().nextFloat() < config.getAwakenedProcChance()) {
            taken *= Math.max(0f, 1f - config.getAwakenedBonusPercent() / 100f);
        }
        LifeBoundManager.HeldItemLocation current = LifeBoundManager.locateHeldItem(commandBuffer, defenderRef);
        if (current != null) {
            LifeBoundManager.grantXp(commandBuffer, defenderRef, current, meta,
                    taken * config.getLifeBoundArmorXpPerDamageTaken(), defender);
        }
        return taken;
    }
}
