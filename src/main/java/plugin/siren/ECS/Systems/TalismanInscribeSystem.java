/*
 * Runs an inscription ritual over several ticks of a delayed system. Each tick, tick() checks the
 * player, the plugin switch and the player's distance to the desk, then takes Qi and adds elapsed
 * time to the ritual's progress. The talisman id and element are copied out before the ritual is
 * cleared, and only then is a roll handed to resolve(). resolve() picks one outcome branch: a
 * success goes through award() into the hotbar or storage, and a botch goes through backfire(). It
 * then banks mastery XP, which may unlock a Grand Dao grant.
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
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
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

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.TalismanInscribeComponent;
import plugin.siren.ECS.Components.TalismanMasteryComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TalismanConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.GrandDao.GrandDaoManager;
import plugin.siren.Utils.Talisman.TalismanManager;
import plugin.siren.Utils.Text;

/**
 * For entities holding both cultivation and inscribe components, each interval drains Qi, advances
 * the inscription and resolves completion or interruption: wandering from the desk or running out
 * of Qi interrupts into a failed attempt, a finished ritual rolls the inscribe outcome.
 */
public class TalismanInscribeSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * Particle effects spawned at the player's position, one for each outcome branch in resolve():
     * success, wasted materials and botch.
     */
    private static final String SUCCESS_PARTICLE_ID = "Cultivation_QiGathering";
    private static final String FIZZLE_PARTICLE_ID  = "Explosion_Fail";
    private static final String BOTCH_PARTICLE_ID   = "Explosion_Small";

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, TalismanInscribeComponent> inscribeComponentType;

    /**
     * The interval is the delay between ticks; the dt each tick receives scales both the Qi drain
     * and the ritual's progress.
     */
    public TalismanInscribeSystem(final float intervalSec,
                                  @Nonnull final ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
                                  @Nonnull final ComponentType<EntityStore, TalismanInscribeComponent> inscribeComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.inscribeComponentType = inscribeComponentType;
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        // Only entities that have both components are visited, so a cultivator with no ritual in
        // progress costs nothing here.
        return Query.and(cultivationComponentType, inscribeComponentType);
    }

    @Override
    public void tick(final float dt, final int index, @Nonnull final ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull final Store<EntityStore> store, @Nonnull final CommandBuffer<EntityStore> commandBuffer) {
        final Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        final TalismanInscribeComponent ritual = archetypeChunk.getComponent(index, inscribeComponentType);
        final CultivationComponent cultivation = archetypeChunk.getComponent(index, cultivationComponentType);
        // An inactive ritual keeps its component but is skipped, so a cleared ritual simply idles
        // until a new one starts.
        if (ritual == null || !ritual.isActive() || cultivation == null) return;

        final PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            // A ritual whose player is gone is dropped silently; its materials are already spent.
            ritual.clear();
            return;
        }
        if (!TalismanManager.isEnabled()) {
            // Disabled mid-ritual: abandoned without a roll.
            ritual.clear();
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.disabled"));
            return;
        }

        final TalismanConfig config = Cultivation.getTalismanConfig().get();
        final Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        // A missing Player or World counts as a disruption below rather than ending the tick
        // silently.
        final World world = player == null ? null : player.getWorld();
        final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());

        // Leaving for another world interrupts the ritual even if the coordinates happen to match
        // the desk's.
        boolean disrupted = world == null || transform == null || !ritual.getDeskWorld().equals(world.getName());
        if (!disrupted) {
            final Vector3d pos = transform.getPosition();
            final double dx = pos.x - ritual.getDeskX();
            final double dy = pos.y - ritual.getDeskY();
            final double dz = pos.z - ritual.getDeskZ();
            final double radius = config.getDeskInteractionRadiusBlocks();
            // Squared distances avoid a square root. With radius 4 and an offset of (3, 0, 3): 9 +
            // 0 + 9 = 18 > 16, so the ritual is disrupted even though each axis is within 4.
            disrupted = dx * dx + dy * dy + dz * dz > radius * radius;
        }
        // Too little Qi for a whole tick's drain interrupts instead of draining partially.
        final float drainPerTick = ritual.getQiDrainPerSecond() * dt;
        // For example, 2 Qi per second over a 0.5-second tick needs 1 Qi, so a player holding 0.8
        // Qi is interrupted and keeps the 0.8.
        if (!disrupted && cultivation.getQi() < drainPerTick) disrupted = true;

        if (disrupted) {
            ritual.clear();
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.interrupted"));
            // An interruption is a failed attempt, never worse: it rolls only the botch chance.
            resolve(commandBuffer, ref, playerRef, TalismanManager.rollInterrupted(),
                    null, null, transform == null ? null : transform.getPosition());
            return;
        }

        // The check above guarantees Qi covers the drain; the clamp only keeps floating-point
        // rounding from going below zero.
        cultivation.setQi(Math.max(0.0F, cultivation.getQi() - drainPerTick));
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);

        ritual.addProgress(dt);
        // Progress and target are both in seconds, so a ritual with a 10-second target needs 20
        // ticks at a 0.5-second interval.
        if (ritual.getProgressSeconds() < ritual.getTargetDurationSeconds()) return;

        // These values are read before clear() because clearing the ritual wipes them.
        final String talismanId = ritual.getTalismanId();
        final DaoElement element = DaoElement.fromName(ritual.getElement());
        ritual.clear();

        // Mastery on the talisman ladder and affinity with the ritual's element both feed the
        // inscribe roll.
        final float mastery = TalismanManager.getLadderFraction(commandBuffer, ref);
        final float affinity = TalismanManager.getAffinityShare(commandBuffer, ref, element);
        resolve(commandBuffer, ref, playerRef, TalismanManager.rollInscribe(mastery, affinity),
                talismanId, element, transform.getPosition());
    }

    /**
     * Applies a roll: a success awards the talisman, a failure wastes the materials and a botch
     * also backfires. Every outcome but a botch banks mastery XP.
     */
    private static void resolve(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                @Nonnull final Ref<EntityStore> ref,
                                @Nonnull final PlayerRef playerRef,
                                @Nonnull final TalismanManager.InscribeRoll roll,
                                final String talismanId,
                                final DaoElement element,
                                final Vector3d position) {
        // A success also needs a grade and a talisman id; a roll missing either falls through to
        // the botch or wasted branch.
        if (roll.success() && roll.grade() != null && talismanId != null) {
            final ItemStack talisman = TalismanManager.createTalisman(talismanId, roll.grade(), element);
            // The talisman is created either way; when award() fails, the player gets the no-room
            // message and the item is not placed in any inventory here.
            if (award(commandBuffer, ref, talisman)) {
                playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.inscribed")
                        .param("talisman", Text.of("server.cultivation.talisman.name." + talismanId))
                        .param("grade", Text.of(roll.grade().getTranslationKey()))
                        .param("charges", String.valueOf(TalismanManager.getMaxCharges(roll.grade()))));
            } else {
                playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.inscribedNoRoom"));
            }
            // The position is null when the ritual was interrupted without a transform, so the
            // particle effect is skipped.
            if (position != null) ParticleUtil.spawnParticleEffect(SUCCESS_PARTICLE_ID, position, commandBuffer);
        } else if (roll.botch()) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.botched"));
            backfire(commandBuffer, ref);
            if (position != null) ParticleUtil.spawnParticleEffect(BOTCH_PARTICLE_ID, position, commandBuffer);
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.wasted"));
            if (position != null) ParticleUtil.spawnParticleEffect(FIZZLE_PARTICLE_ID, position, commandBuffer);
        }

        // The XP amount depends only on the roll, so an interruption earns whatever its failed
        // roll is worth.
        final float xp = TalismanManager.getInscribeXp(roll);
        if (xp <= 0f) return;
        final TalismanMasteryComponent mastery = TalismanManager.getOrCreateMastery(commandBuffer, ref);
        // A positive return from addXp triggers the check for a Grand Dao grant; a zero or
        // negative return skips it.
        if (TalismanManager.addXp(mastery, playerRef, xp) > 0) {
            GrandDaoManager.maybeGrantAndAnnounce(commandBuffer, ref, playerRef);
        }
    }

    /** Puts the talisman in the hotbar, spilling into storage; false when neither has room. */
    private static boolean award(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                 @Nonnull final Ref<EntityStore> ref,
                                 @Nonnull final ItemStack talisman) {
        final InventoryComponent.Hotbar hotbar = commandBuffer.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) return false;
        // A null remainder means the whole stack fit; otherwise only the leftover is offered to
        // storage.
        final var tx = hotbar.getInventory().addItemStack(talisman);
        if (tx.getRemainder() == null) return true;
        final InventoryComponent.Storage storage = commandBuffer.getComponent(ref, InventoryComponent.Storage.getComponentType());
        // If storage takes part of the remainder, the result is still false, and the part already
        // placed stays where it is.
        return storage != null && storage.getInventory().addItemStack(tx.getRemainder()).getRemainder() == null;
    }

    /**
     * A botched inscription backfires for a share of max health, always capped to leave the
     * inscriber alive.
     */
    private static void backfire(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                 @Nonnull final Ref<EntityStore> ref) {
        final EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        final EntityStatValue health = statMap == null ? null : statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null) return;
        // The damage starts as a percentage of max health. For example, 20 percent of 100 max
        // health gives 20.
        float amount = health.getMax()
                * (Cultivation.getTalismanConfig().get().getInscribeBotchDamagePercentOfMaxHealth() / 100.0F);
        // The cap leaves at least one point above the minimum. With health 10 and min 0, at most 9
        // damage lands; with health 1, the cap is 0 and no damage is dealt.
        final float survivableMax = health.get() - health.getMin() - 1.0F;
        amount = Math.min(amount, Math.max(0.0F, survivableMax));
        // The damage has no source entity and the environment as its cause, and it goes through
        // the normal damage systems.
        if (amount > 0.0F)
            DamageSystems.executeDamage(ref, commandBuffer, new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, amount));
    }
}
