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
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.CombatDepth.PunishWindowManager;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;

/**
 * The Dao half of every hit: the element a blow carries against the roots of both sides, the Yin
 * and Yang leans, the enmity of the Righteous and Devil paths, and the Wood root's healing.
 *
 * <p>A blow carries its damage cause's element; a blow whose cause has no element (plain physical
 * damage) is coloured by the attacker's own root. All bonuses and penalties add up to one percent
 * applied once, floored so a blow is never turned into healing. Runs in the filter-damage group,
 * after the pvp allowance systems have decided cancellation.</p>
 */
public class DaoCombatSystem extends DamageEventSystem {

    /** Any entity with a stat map can be struck; the attacker is checked in handle. */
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
        if (damage.isCancelled() || damage.getAmount() <= 0f || !DaoManager.isEnabled()) {
            return;
        }
        if (!(damage.getSource() instanceof Damage.EntitySource source)) {
            return;
        }
        Ref<EntityStore> attackerRef = source.getRef();
        Ref<EntityStore> defenderRef = archetypeChunk.getReferenceTo(index);
        if (attackerRef == null || !attackerRef.isValid() || defenderRef == null || attackerRef.equals(defenderRef)) {
            return;
        }
        DaoConfig config = Cultivation.getDaoConfig().get();
        DaoComponent attackerDao = commandBuffer.getComponent(attackerRef, DaoComponent.getComponentType());
        DaoComponent defenderDao = commandBuffer.getComponent(defenderRef, DaoComponent.getComponentType());
        CultivationComponent attackerCultivation = commandBuffer.getComponent(attackerRef, CultivationComponent.getComponentType());
        CultivationComponent defenderCultivation = commandBuffer.getComponent(defenderRef, CultivationComponent.getComponentType());
        DaoElement attackerRoot = attackerDao == null ? null : attackerDao.getChosenElement();
        DaoElement defenderRoot = defenderDao == null ? null : defenderDao.getChosenElement();

        DamageCause cause = DamageCause.getAssetMap().getAsset(damage.getDamageCauseIndex());
        DaoElement causeElement = cause == null ? null : DaoElement.fromDamageCauseId(cause.getId());
        DaoElement blowElement = causeElement != null ? causeElement : attackerRoot;

        float percent = 0f;
        if (blowElement != null && blowElement == attackerRoot) {
            percent += config.getDaoDamageBonusPercent();
        }
        if (blowElement != null && defenderRoot != null) {
            if (blowElement.counters(defenderRoot)) {
                percent += config.getDaoCounterBonusPercent();
                // A favourable hit also opens a punish window on the defender for the attacker's
                // next hit; only a player attacker opens one.
                PlayerRef attackerPlayer = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());
                PunishWindowManager.openFromCounterHit(commandBuffer, defenderRef,
                        attackerPlayer == null ? null : attackerPlayer.getUuid());
            } else if (blowElement.counteredBy(defenderRoot)) {
                percent -= config.getDaoCounterPenaltyPercent();
            }
        }
        if (attackerDao != null && attackerCultivation != null && DaoManager.isYinLeaning(attackerDao, attackerCultivation)) {
            percent += config.getYinPowerDamagePercent();
        }
        if (defenderDao != null && defenderCultivation != null && DaoManager.isYangLeaning(defenderDao, defenderCultivation)) {
            percent -= config.getYangDefensePercent();
        }
        if (attackerDao != null && defenderDao != null && attackerCultivation != null && defenderCultivation != null) {
            CultivationPath attackerPath = DaoManager.getPath(attackerDao, attackerCultivation);
            CultivationPath defenderPath = DaoManager.getPath(defenderDao, defenderCultivation);
            if (attackerPath == CultivationPath.DEVIL && defenderPath == CultivationPath.RIGHTEOUS) {
                percent += config.getPathDevilDamageVsRighteousPercent();
            } else if (attackerPath == CultivationPath.RIGHTEOUS && defenderPath == CultivationPath.DEVIL) {
                percent += config.getPathRighteousDamageVsDevilPercent();
            }
        }

        float amount = Math.max(0f, damage.getAmount() * (1f + Math.max(-100f, percent) / 100f));
        damage.setAmount(amount);

        if (attackerRoot == DaoElement.WOOD && amount > 0f) {
            float heal = amount * config.getDaoWoodHealPercentOfDamage() / 100f
                    * DaoManager.getHealMultiplier(attackerDao, attackerCultivation);
            heal(commandBuffer, attackerRef, heal);
        }
    }

    /** Heals {@code ref}, softened by any meridian injury that hinders healing. */
    private static void heal(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref, float amount) {
        if (amount <= 0f) {
            return;
        }
        EntityStatMap stats = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        if (stats != null) {
            stats.addStatValue(DefaultEntityStatTypes.getHealth(),
                    amount * MeridianInjuryManager.getHealMultiplier(commandBuffer, ref));
        }
    }
}
