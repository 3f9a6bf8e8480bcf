/*
 * Once per configured interval, strikes each player who stands in a chunk covered by a trapping
 * formation aimed at them. The tick works out the player's chunk and asks FormationManager for the
 * strongest formation against the player's UUID. It lowers that formation's tier by any
 * siege-banner suppression for its sect, then scales damage and debuff length from the config by
 * the remaining tier. Add-ons see a pre-event that can cancel the strike or change the damage, and
 * a post-event that reports the damage actually used. The debuff goes through applyTrapDebuff, and
 * the damage goes through the engine's damage pipeline.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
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

import plugin.siren.API.FormationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Formation.Formation;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.War.SiegeBannerManager;

/**
* Periodically punishes players who are currently inside a hostile opposing
* trapping formation.
*
* <p>Trap damage and debuff duration are a base value plus a configurable step
* per effective tier of the trapping formation.</p>
*/
public class FormationTrapSystem extends DelayedEntitySystem<EntityStore> {
    /**
     * Particle asset spawned at the player's feet on every strike that passes the pre-event,
     * including strikes that deal zero damage.
     */
    private static final String TRAP_PARTICLE_ID = "VoidImpact";
    private static final float TRAP_PARTICLE_SCALE = 2.0f;

    /**
     * Used only to build the query, so every entity with a CultivationComponent is visited; the
     * Player and PlayerRef checks in tick then keep it to live players.
     */
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    /**
     * The interval is handed to DelayedEntitySystem and sets the time between strikes, so trap
     * damage per second is the per-strike damage divided by this interval.
     */
    public FormationTrapSystem(float intervalSec, ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(cultivationComponentType);
    }

    /**
     * The dt argument is not used, because each strike does a fixed amount no matter how much time
     * has passed.
     */
    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (!FormationManager.isEnabled()) {
            return;
        }

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) {
            return;
        }

        World world = player.getWorld();
        if (world == null) {
            return;
        }

        // Resolve the player's chunk once per tick.
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        Vector3d pos = transform.getPosition();
        // Floors each coordinate before the chunk conversion, so negative positions fall in the
        // right chunk (for example x = -0.5 floors to -1, not 0).
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        // The lookup is keyed by world name, chunk and the player's UUID, so formations that
        // belong to the player's own side come back as null and skip the player.
        Formation formation = FormationManager.getStrongestTrappingFormationAgainst(
            world.getName(), chunkX, chunkZ, playerRef.getUuid());
        if (formation == null) {
            return;
        }

        int attackerTier = formation.getTier();

        // Siege banners suppress a number of tiers from the formation's sect
        // before the trap is scaled; fully suppressed traps do nothing.
        int siegeSuppress = SiegeBannerManager.getSuppressionSteps(
            world.getName(), chunkX, chunkZ, formation.getSectName());
        // Example: a tier 3 formation under 1 suppression step gives effective tier 2. Only a
        // negative result stops the strike, so an effective tier of 0 still strikes at the base
        // percent and base duration.
        int effectiveAttackerTier = attackerTier - siegeSuppress;
        if (effectiveAttackerTier < 0) {
            return;
        }

        FormationConfig cfg = Cultivation.getFormationConfig().get();
        float basePercent = cfg.getTrappingDamagePercentOfMaxHealth();
        float percentPerTier = cfg.getArrayTierTrapDamageStep();
        // Example: base 5 percent, step 2 percent, effective tier 2 gives 5 + 2 * 2 = 9 percent of
        // max health.
        float damagePercent = basePercent + effectiveAttackerTier * percentPerTier;
        float baseDebuffDuration = cfg.getTrappingDebuffDurationSeconds();
        float debuffSecondsPerTier = cfg.getArrayTierTrapDebuffStepSeconds();
        float debuffDuration = baseDebuffDuration + effectiveAttackerTier * debuffSecondsPerTier;

        // Stays 0 when the entity has no stat map or no health stat; the strike then still runs
        // the events, particle, debuff and message without any damage.
        float baseDamage = 0f;
        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        EntityStatValue health = statMap == null ? null : statMap.get(DefaultEntityStatTypes.getHealth());
        if (health != null) {
            float maxHealth = health.getMax();
            baseDamage = maxHealth * (damagePercent / 100.0f);
            if (!cfg.isTrappingLethal()) {
                // Non-lethal mode limits damage so that at least 1 point stays above the minimum.
                // Example: health 10, min 0 gives a cap of 9, so a computed 18 is cut to 9. At or
                // below min + 1 the cap is 0.
                float trappable = Math.max(0f, health.get() - health.getMin() - 1f);
                baseDamage = Math.min(baseDamage, trappable);
            }
        }

        // BEFORE: an addon can veto the whole strike or rescale its damage here.
        FormationEvents.PreFormationTrapStrikeEvent pre = new FormationEvents.PreFormationTrapStrikeEvent(
            ref, playerRef, world.getName(), chunkX, chunkZ, baseDamage);
        if (!FormationEvents.firePreFormationTrapStrike(pre)) {
            return;
        }
        // Clamped because a handler may set a negative damage; the clamped value is also the one
        // reported in the post-event.
        float damage = Math.max(0f, pre.damage());

        ParticleUtil.spawnParticleEffect(
            TRAP_PARTICLE_ID,
            pos,
            0.0f,
            0.0f,
            0.0f,
            TRAP_PARTICLE_SCALE,
            0.0f,
            commandBuffer
        );

        // The debuff is applied before the damage check, so a strike whose damage was capped to 0
        // or rescaled to 0 still applies the debuff.
        applyTrapDebuff(commandBuffer, ref, cfg, debuffDuration);

        if (damage > 0f) {
            DamageSystems.executeDamage(ref, commandBuffer, new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, damage));
        }

        playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.trapped"));
        FormationEvents.fireFormationTrapStrike(new FormationEvents.FormationTrapStrikeEvent(
            ref, playerRef, world.getName(), chunkX, chunkZ, damage));
    }

    /**
     * Gives the configured trap effect for debuffDuration seconds, using EXTEND overlap with any
     * copy already active. It quietly does nothing when the effect id is blank, the asset is not
     * registered, or the entity has no effect controller.
     */
    private static void applyTrapDebuff(CommandBuffer<EntityStore> commandBuffer,
                                        Ref<EntityStore> ref,
                                        FormationConfig cfg,
                                        float debuffDuration) {
        String debuffId = cfg.getTrappingDebuffEffect();
        if (debuffId == null || debuffId.isBlank()) {
            return;
        }

        int effectIndex = EntityEffect.getAssetMap().getIndex(debuffId);
        // Integer.MIN_VALUE is the index returned for an id the asset map does not hold, so an
        // unknown effect id skips the debuff instead of failing.
        if (effectIndex == Integer.MIN_VALUE) {
            return;
        }

        EntityEffect entityEffect = EntityEffect.getAssetMap().getAsset(effectIndex);
        EffectControllerComponent effectController = commandBuffer.getComponent(ref, EffectControllerComponent.getComponentType());
        if (entityEffect == null || effectController == null) {
            return;
        }

        effectController.addEffect(ref, entityEffect, debuffDuration, OverlapBehavior.EXTEND, commandBuffer);
    }
}
