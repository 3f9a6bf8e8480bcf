/*
 * Raises an attacker's outgoing damage by the Personal Daos they have manifested. It runs in the
 * filter-damage group. A spirit beast's blow is scaled only by its owner's Beast Taming and then
 * returns. For any other attacker, the percentages from Sword, Slaughter, Devil, Body Refinement
 * and Elemental are summed, each weighted by the manifested fraction for that Dao. The damage is
 * then multiplied once by the total, so the bonuses add rather than compound. For example, 10%
 * plus 15% turns a 40 damage hit into 50.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.Dao.BuiltInPersonalDaos;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Dao.PersonalDaoManager;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;

/**
 * The combat powers of manifested Personal Daos, each scaled by the Way's comprehension: the Way
 * of the Sword for blows struck with a sword, the Way of Slaughter's bloodlust stacks, the Devil
 * Dao's wild surge, Body Refinement for bare-handed blows, the Elemental Dao for elemental damage,
 * and Beast Taming for the blows of the cultivator's spirit beast. Runs in the filter-damage group.
 */
public class PersonalDaoCombatSystem extends DamageEventSystem {

    /**
     * Victims must have a stat map; the attacker is resolved separately from the damage source.
     */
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
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        if (damage.isCancelled() || damage.getAmount() <= 0f || !config.isPersonalDaoEnabled()) {
            return;
        }
        Ref<EntityStore> attackerRef = FistManager.attackerOf(damage);
        // Skips hits with no resolvable attacker and hits an entity deals to itself.
        if (attackerRef == null || attackerRef.equals(archetypeChunk.getReferenceTo(index))) {
            return;
        }

        // A spirit beast's blow draws on its owner's Way of Beast Taming and nothing else.
        BeastOwnerComponent beast = commandBuffer.getComponent(attackerRef, BeastOwnerComponent.getComponentType());
        // A beast with no valid owner deals its hit unchanged, and it still never falls through to
        // the player bonuses below. For example, a taming fraction of 0.5 with a 40% setting gives
        // 40 × 1.2 = 48.
        if (beast != null) {
            Ref<EntityStore> ownerRef = beast.getOwnerRef();
            if (ownerRef != null && ownerRef.isValid()) {
                float taming = DaoComprehensionManager.getManifestedFraction(commandBuffer, ownerRef, BuiltInPersonalDaos.BEAST_TAMING);
                damage.setAmount(damage.getAmount() * (1f + taming * config.getBeastTamingDaoDamagePercentAtMax() / 100f));
            }
            return;
        }

        float percent = 0f;
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(commandBuffer, attackerRef);
        // Only the stack in the attacker's hand decides whether the Sword bonus applies.
        if (held != null && BuiltInPersonalDaos.isSword(held.stack())) {
            percent += fraction(commandBuffer, attackerRef, BuiltInPersonalDaos.SWORD) * config.getSwordDaoDamagePercentAtMax();
        }

        float slaughter = fraction(commandBuffer, attackerRef, BuiltInPersonalDaos.SLAUGHTER);
        PlayerRef playerRef = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());
        if (slaughter > 0f && playerRef != null) {
            // Stacks are kept per player UUID, which is why a non-player attacker gets no
            // Slaughter bonus.
            int stacks = PersonalDaoManager.getSlaughterStacks(playerRef.getUuid(), config.getSlaughterDaoMaxStacks());
            percent += slaughter * stacks * config.getSlaughterDaoDamagePercentPerStack();
        }

        // Runs on every qualifying hit before the Devil fraction is read, whether or not the Devil
        // Dao is manifested and even when the attacker is not a player.
        BuiltInPersonalDaos.settleDevilHunger(commandBuffer, attackerRef, playerRef);
        float devil = fraction(commandBuffer, attackerRef, BuiltInPersonalDaos.DEVIL);
        if (devil > 0f) {
            // The two settings may be configured the wrong way round, so they are ordered first.
            // For example, min 30 and max 10 give a roll in [10, 30), and a fraction of 0.5 adds
            // between 5 and 15.
            float low = Math.min(config.getDevilDaoDamagePercentMinAtMax(), config.getDevilDaoDamagePercentMaxAtMax());
            float high = Math.max(config.getDevilDaoDamagePercentMinAtMax(), config.getDevilDaoDamagePercentMaxAtMax());
            percent += devil * (low + ThreadLocalRandom.current().nextFloat() * (high - low));
        }

        if (FistManager.isBareHandedBlow(commandBuffer, attackerRef, damage)) {
            percent += fraction(commandBuffer, attackerRef, BuiltInPersonalDaos.BODY_REFINEMENT)
                    * config.getBodyRefinementDaoDamagePercentAtMax();
        }

        DamageCause cause = DamageCause.getAssetMap().getAsset(damage.getDamageCauseIndex());
        // Only damage causes that map to a Dao element earn the Elemental bonus.
        if (cause != null && DaoElement.fromDamageCauseId(cause.getId()) != null) {
            percent += fraction(commandBuffer, attackerRef, BuiltInPersonalDaos.ELEMENTAL)
                    * config.getElementalDaoDamagePercentAtMax();
        }

        // A total of zero or less leaves the damage exactly as it was.
        if (percent > 0f) {
            damage.setAmount(damage.getAmount() * (1f + percent / 100f));
        }
    }

    private static float fraction(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull String key) {
        return DaoComprehensionManager.getManifestedFraction(commandBuffer, ref, key);
    }
}
