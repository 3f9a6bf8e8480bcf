/*
 * Drives an active forging ritual one interval at a time for entities carrying both cultivation
 * and ritual components. Each tick confirms the player is still connected and forging is enabled,
 * then treats a missing world or transform, a different world from the anchor, leaving the anchor
 * radius or lacking Qi for this tick as an interruption that goes through fail. Otherwise Qi is
 * drained, the HUD refreshed and progress advanced by dt; once progress reaches the target
 * duration a failure roll picks succeed or fail. Both outcomes locate the held weapon, clear the
 * ritual, write any new tier onto the stack and fire a ForgeComplete event.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.ForgingEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.ForgingRitualComponent;
import plugin.siren.Utils.Alchemy.PillGrade;
import plugin.siren.Utils.Config.ForgingConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Forging.ForgingManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Text;

/**
 * For entities holding both cultivation and forging-ritual components, each interval drains Qi,
 * advances the forge and resolves completion or interruption. The weapon stays in the smith's
 * hand throughout; the result is written onto it when the ritual ends, provided it is still the
 * weapon the forge began with.
 */
public class ForgingRitualSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * Particle effect ids for a completed forge, a plain failure and a botched failure, spawned at
     * the smith's position when one is known.
     */
    private static final String SUCCESS_PARTICLE_ID = "Cultivation_AdvancementBeam";
    private static final String FIZZLE_PARTICLE_ID  = "Explosion_Fail";
    private static final String BOTCH_PARTICLE_ID   = "Explosion_Small";

    /**
     * Component types supplied at construction; getQuery builds its query from them and tick reads
     * both components from the chunk with them.
     */
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, ForgingRitualComponent> ritualComponentType;

    public ForgingRitualSystem(final float intervalSec,
                               @Nonnull final ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
                               @Nonnull final ComponentType<EntityStore, ForgingRitualComponent> ritualComponentType) {
        // The interval passed up sets how often tick runs; the dt tick receives scales both the Qi
        // drain and the ritual's progress.
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.ritualComponentType = ritualComponentType;
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        return Query.and(cultivationComponentType, ritualComponentType);
    }

    @Override
    public void tick(final float dt, final int index, @Nonnull final ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull final Store<EntityStore> store, @Nonnull final CommandBuffer<EntityStore> commandBuffer) {
        final Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        // A stale reference ends processing without touching the ritual.
        if (ref == null || !ref.isValid()) return;

        final ForgingRitualComponent ritual = archetypeChunk.getComponent(index, ritualComponentType);
        final CultivationComponent cultivation = archetypeChunk.getComponent(index, cultivationComponentType);
        // Entities whose ritual component is present but inactive are skipped each interval.
        if (ritual == null || !ritual.isActive() || cultivation == null) return;

        final PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            // The smith is gone: the forge is dropped with no roll. The weapon was never taken.
            ritual.clear();
            return;
        }
        // Disabling forging mid-ritual clears it with no roll, no demotion and no botch, unlike an
        // interruption, which goes through fail.
        if (!ForgingManager.isEnabled()) {
            ritual.clear();
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.disabled"));
            return;
        }

        final ForgingConfig config = Cultivation.getForgingConfig().get();
        final Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        final World world = player == null ? null : player.getWorld();
        final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());

        // Disrupted when the player has no world or transform, or when the world's name differs
        // from the anchor world recorded on the ritual.
        boolean disrupted = world == null || transform == null || !ritual.getAnchorWorld().equals(world.getName());
        if (!disrupted) {
            final Vector3d pos = transform.getPosition();
            final double dx = pos.x - ritual.getAnchorX();
            final double dy = pos.y - ritual.getAnchorY();
            final double dz = pos.z - ritual.getAnchorZ();
            final double radius = config.getForgeAnchorInteractionRadiusBlocks();
            // Squared distances avoid a square root: with a radius of 5, an offset of (3, 0, 4)
            // gives 25, which is not greater than 25, so the forge goes on, while (3, 1, 4) gives
            // 26 and interrupts it.
            disrupted = dx * dx + dy * dy + dz * dz > radius * radius;
        }
        // Drain for this interval: 2 Qi per second over a 0.5 second dt costs 1 Qi.
        final float drainPerTick = ritual.getQiDrainPerSecond() * dt;
        // Qi is checked before any is spent, so a smith holding 0.8 Qi against a 1.0 drain is
        // interrupted instead of being drained to zero.
        if (!disrupted && cultivation.getQi() < drainPerTick) disrupted = true;

        // Null only when the transform is missing, which is always a disruption; fail then skips
        // its particles.
        final Vector3d position = transform == null ? null : transform.getPosition();
        if (disrupted) {
            // An interruption is a failed forge, never worse and never a clean escape.
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.interrupted"));
            fail(commandBuffer, ref, ritual, playerRef, position);
            return;
        }

        // The clamp at zero is a guard, since the check above already ensures Qi covers the drain.
        cultivation.setQi(Math.max(0.0F, cultivation.getQi() - drainPerTick));
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);

        // Progress accumulates seconds: with a 30 second target and a steady 0.5 second dt, the
        // 60th tick reaches the target and rolls on that same tick.
        ritual.addProgress(dt);
        if (ritual.getProgressSeconds() < ritual.getTargetDurationSeconds()) return;

        // The failure chance depends only on the target tier; either branch clears the ritual.
        if (ForgingManager.rollFailure(ritual.getTargetTier())) {
            fail(commandBuffer, ref, ritual, playerRef, position);
        } else {
            succeed(commandBuffer, ref, ritual, playerRef, position);
        }
    }

    private static void succeed(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                @Nonnull final Ref<EntityStore> ref,
                                @Nonnull final ForgingRitualComponent ritual,
                                @Nonnull final PlayerRef playerRef,
                                @Nullable final Vector3d position) {
        // Read before clear so the tier survives the reset it performs.
        final int targetTier = ritual.getTargetTier();
        // Located before clear, because matching needs the ritual's target item and tier.
        final LifeBoundManager.HeldItemLocation held = locateForgedWeapon(commandBuffer, ref, ritual);
        // Cleared ahead of the early return, so a swapped weapon still ends the ritual.
        ritual.clear();
        if (held == null) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.weaponSwapped"));
            return;
        }
        // The grade is rolled for the smith's entity only after the weapon is confirmed.
        final PillGrade grade = ForgingManager.rollGrade(commandBuffer, ref);
        final ItemStack forged = ForgingManager.withTier(held.stack(), targetTier, grade);
        // The located stack is passed as the slot's expected content together with the forged
        // replacement.
        held.container().replaceItemStackInSlot(held.slot(), held.stack(), forged);
        if (position != null) ParticleUtil.spawnParticleEffect(SUCCESS_PARTICLE_ID, position, commandBuffer);
        playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.forged")
                .param("tier", RefinementManager.getTierNumeral(targetTier))
                .param("grade", Text.of(grade.getTranslationKey())));
        ForgingEvents.fireForgeComplete(new ForgingEvents.ForgeCompleteEvent(
                ref, playerRef, targetTier, ForgingEvents.ForgeOutcome.SUCCESS));
    }

    /**
     * A failed forge: the weapon keeps its old tier, or drops one when the target tier demotes on
     * failure; a botch also blows up the anvil.
     */
    private static void fail(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                             @Nonnull final Ref<EntityStore> ref,
                             @Nonnull final ForgingRitualComponent ritual,
                             @Nonnull final PlayerRef playerRef,
                             @Nullable final Vector3d position) {
        // Tier and weapon are read before clear for the same reason as in succeed.
        final int targetTier = ritual.getTargetTier();
        final LifeBoundManager.HeldItemLocation held = locateForgedWeapon(commandBuffer, ref, ritual);
        ritual.clear();
        // The botch roll happens even when the weapon is gone, so a swapped weapon can still blow
        // up the anvil.
        final boolean botch = ForgingManager.rollBotch();

        // The demoted tier is two below the target, one below the weapon's current tier, floored
        // at 1: target 5 drops a tier 4 weapon to 3, while target 2 leaves a tier 1 weapon at
        // max(1, 0) = 1.
        if (held != null && ForgingManager.demotesOnFailure(targetTier)) {
            final int demotedTier = Math.max(1, targetTier - 2);
            // Keeps the grade already on the stack instead of rolling a new one.
            final ItemStack demoted = ForgingManager.withTier(held.stack(), demotedTier, ForgingManager.getGrade(held.stack()));
            held.container().replaceItemStackInSlot(held.slot(), held.stack(), demoted);
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.failedDemoted")
                    .param("tier", RefinementManager.getTierNumeral(demotedTier)));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.failed"));
        }
        if (botch) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.botched"));
            explode(commandBuffer, ref);
        }
        if (position != null) {
            // The particle follows the botch roll: a botched forge shows the small explosion and a
            // plain failure shows the fizzle.
            ParticleUtil.spawnParticleEffect(botch ? BOTCH_PARTICLE_ID : FIZZLE_PARTICLE_ID, position, commandBuffer);
        }
        ForgingEvents.fireForgeComplete(new ForgingEvents.ForgeCompleteEvent(
                ref, playerRef, targetTier, ForgingEvents.ForgeOutcome.FAILED));
    }

    /**
     * The held weapon, provided it is still the one on the anvil: the same item, one tier below
     * the ritual's target. Null once it was swapped, put away or forged elsewhere.
     */
    @Nullable
    private static LifeBoundManager.HeldItemLocation locateForgedWeapon(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                                                       @Nonnull final Ref<EntityStore> ref,
                                                                       @Nonnull final ForgingRitualComponent ritual) {
        // Identity is judged by item id and tier alone: any held stack with the target's item id
        // and a tier of target minus one counts as the forged weapon.
        final ItemStack target = ritual.getTargetItem();
        final LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(commandBuffer, ref);
        if (target == null || held == null || held.stack() == null) return null;
        if (!target.getItemId().equals(held.stack().getItemId())) return null;
        // For a target tier of 3 the held stack must read tier 2; a stack already at tier 3 yields
        // null.
        return ForgingManager.getTier(held.stack()) == ritual.getTargetTier() - 1 ? held : null;
    }

    /** The botched anvil's blast: a share of max health, capped to leave the smith alive unless lethal. */
    private static void explode(@Nonnull final CommandBuffer<EntityStore> commandBuffer, @Nonnull final Ref<EntityStore> ref) {
        final ForgingConfig config = Cultivation.getForgingConfig().get();
        final EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        final EntityStatValue health = statMap == null ? null : statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null) return;
        // A percentage of max health: 15 percent of 200 max health is a 30 point blast.
        float amount = health.getMax() * (config.getForgeBotchExplosionDamagePercentOfMaxHealth() / 100.0F);
        if (!config.isForgeBotchExplosionLethal()) {
            // One point is kept above the minimum: at 20 health with a minimum of 0 the cap is 19,
            // so a 30 point blast becomes 19, and at 1 health the cap is 0.
            final float survivableMax = health.get() - health.getMin() - 1.0F;
            amount = Math.min(amount, Math.max(0.0F, survivableMax));
        }
        // A zero amount skips the damage entirely; otherwise the blast has no entity source and is
        // dealt as environment damage.
        if (amount > 0.0F)
            DamageSystems.executeDamage(ref, commandBuffer, new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, amount));
    }
}
