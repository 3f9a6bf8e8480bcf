package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.TideBeastComponent;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Formation.Formation;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.Tide.TideAssault;

/**
 * The defence against a Beast Tide, on the formation trapping cadence: a tide beast that reaches
 * its anchor breaches (it is removed and the defence loses integrity), and one standing inside a
 * Trapping formation is struck by it like a trapped intruder.
 *
 * <p>{@link LossPenaltySystem} settles a lost tide once its resolution delay has run, and
 * {@link NonLethalGuardSystem} keeps tide beasts from killing players while Tide-Lethal is off.
 */
public class BeastTideDefenseSystem extends DelayedEntitySystem<EntityStore> {

    /** A beast this close to the anchor (horizontally) has breached. */
    private static final double BREACH_RADIUS_BLOCKS = 3.0;
    private static final String TRAP_PARTICLE_ID = "VoidImpact";

    public BeastTideDefenseSystem(float intervalSec) {
        super(intervalSec);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(TideBeastComponent.getComponentType(), TransformComponent.getComponentType());
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        TideBeastComponent tag = archetypeChunk.getComponent(index, TideBeastComponent.getComponentType());
        if (tag == null || tag.isBeacon()) {
            return;
        }
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }
        if (archetypeChunk.getComponent(index, DeathComponent.getComponentType()) != null) {
            return;
        }
        TideAssault assault = BeastTideManager.getActive(tag.getAssaultId());
        if (assault == null || assault.getPhase() != TideAssault.Phase.ASSAULT) {
            return;
        }
        TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        Vector3d pos = transform.getPosition();
        Vector3d anchor = assault.getAnchorPosition();
        double dx = pos.x - anchor.x;
        double dz = pos.z - anchor.z;
        if (dx * dx + dz * dz <= BREACH_RADIUS_BLOCKS * BREACH_RADIUS_BLOCKS) {
            // The beast is spent on the breach; the Tide Lord's larger scale costs more.
            commandBuffer.removeEntity(ref, RemoveReason.REMOVE);
            BeastTideManager.recordBreach(assault, tag.getScale());
            return;
        }
        strikeIfTrapped(store, commandBuffer, ref, pos);
    }

    /**
     * Strikes the beast with the strongest Trapping formation enclosing its chunk: the configured
     * percent of its max health plus the per-tier step. Beasts are nobody's beneficiaries, so any
     * trap counts.
     */
    private static void strikeIfTrapped(@Nonnull Store<EntityStore> store,
                                        @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                        @Nonnull Ref<EntityStore> ref, @Nonnull Vector3d pos) {
        if (!FormationManager.isEnabled()) {
            return;
        }
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        Formation strongest = null;
        for (Formation f : FormationManager.getTrappingAt(world.getName(), chunkX, chunkZ)) {
            if (strongest == null || f.getTier() > strongest.getTier()) {
                strongest = f;
            }
        }
        if (strongest == null) {
            return;
        }
        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        EntityStatValue health = statMap == null ? null : statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null) {
            return;
        }
        FormationConfig cfg = Cultivation.getFormationConfig().get();
        // For example, base 5 and a step of 2 at tier 3 strike for 11 percent of max health.
        float percent = cfg.getTrappingDamagePercentOfMaxHealth() + strongest.getTier() * cfg.getArrayTierTrapDamageStep();
        float damage = health.getMax() * Math.max(0f, percent) / 100f;
        if (damage <= 0f) {
            return;
        }
        ParticleUtil.spawnParticleEffect(TRAP_PARTICLE_ID, pos, commandBuffer);
        DamageSystems.executeDamage(ref, commandBuffer, new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, damage));
    }

    /**
     * Settles lost tides of the ticking world once their resolution delay has run: the besieged
     * sect loses contribution and its hall is suppressed, and the remaining beasts are cleared.
     */
    public static final class LossPenaltySystem extends DelayedSystem<EntityStore> {

        public LossPenaltySystem(float intervalSec) {
            super(intervalSec);
        }

        @Override
        public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
            World world = store.getExternalData().getWorld();
            if (world == null) {
                return;
            }
            for (TideAssault assault : BeastTideManager.getActiveForWorld(world.getName())) {
                if (assault.getResult() == TideAssault.Result.LOST && BeastTideManager.isSettleDue(assault)) {
                    BeastTideManager.settle(store, assault);
                }
            }
        }
    }

    /**
     * While Tide-Lethal is off, caps a tide beast's blow on a player so it leaves at least one
     * point of health above the minimum.
     */
    public static final class NonLethalGuardSystem extends DamageEventSystem {

        private static final Query<EntityStore> QUERY =
                Query.and(PlayerRef.getComponentType(), EntityStatMap.getComponentType());
        /** After the main damage scaling, so the cap sees the final amount. */
        private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
                new SystemDependency<>(Order.AFTER, CultivationDamageSystem.class));

        @Nullable
        @Override
        public SystemGroup<EntityStore> getGroup() {
            return DamageModule.get().getFilterDamageGroup();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return DEPENDENCIES;
        }

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return QUERY;
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull Damage damage) {
            if (Cultivation.getTideConfig().get().isTideLethal()) {
                return;
            }
            if (damage.isCancelled() || damage.getAmount() <= 0f) {
                return;
            }
            if (!(damage.getSource() instanceof Damage.EntitySource source)) {
                return;
            }
            Ref<EntityStore> attacker = source.getRef();
            if (attacker == null || !attacker.isValid()
                    || commandBuffer.getComponent(attacker, TideBeastComponent.getComponentType()) == null) {
                return;
            }
            EntityStatMap statMap = archetypeChunk.getComponent(index, EntityStatMap.getComponentType());
            EntityStatValue health = statMap == null ? null : statMap.get(DefaultEntityStatTypes.getHealth());
            if (health == null) {
                return;
            }
            // Health 10 with minimum 0 allows at most 9; at or below min + 1 the blow does nothing.
            float allowed = Math.max(0f, health.get() - health.getMin() - 1f);
            if (damage.getAmount() > allowed) {
                damage.setAmount(allowed);
            }
        }
    }
}
