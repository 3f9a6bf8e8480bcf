package plugin.siren.ECS.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastArtRule;
import plugin.siren.Utils.CultivationManager;

/**
 * The beast arts that ship with the plugin. Each art has a rule factory ({@code ...Rule()})
 * holding its default {@link BeastArtRule}, and an effect run with a {@link BeastArt.Context}.
 *
 * <p>Every figure an art produces is multiplied by the owner's beast bonus multiplier (the
 * species' Power, element resonance and modifiers), the same multiplier the passive bonuses use.
 * Arts only ever strike NPCs that are not someone's beast: never players, never companions.</p>
 */
public final class BuiltInBeastArts {

    private static final String CLAW_PARTICLE_ID = "Impact_Sword_Basic";
    private static final String EMBER_PARTICLE_ID = "Explosion_Small";
    private static final String HIDE_PARTICLE_ID = "Cultivation_QiGathering";
    private static final String SIPHON_PARTICLE_ID = "Cultivation_QiGathering";
    private static final String HOWL_PARTICLE_ID = "Cultivation_AdvancementBeam";

    /** Stone Hide never cuts more than this share of a hit, whatever the beast's level. */
    private static final float STONE_HIDE_MAX_PERCENT = 80.0F;

    private BuiltInBeastArts() {}

    // ═══════════════════════════════════════════════════════════════════
    //  RENDING CLAW: one heavy strike on the nearest enemy
    // ═══════════════════════════════════════════════════════════════════

    /** Power is damage; Range is the reach from the beast. */
    @Nonnull
    public static BeastArtRule rendingClawRule() {
        return new BeastArtRule("rending_claw", CultivationRealm.BODY_REFINEMENT.name(),
                8.0F, 4.0F, 12.0F, 1.5F, 0.0F, "");
    }

    public static boolean rendingClaw(@Nonnull BeastArt.Context ctx) {
        Ref<EntityStore> target = pickTarget(ctx);
        if (target == null) return false;
        strike(ctx, target, ctx.rule().getPower(ctx.beast().getGlobalLevel()) * multiplier(ctx));
        spawnAt(ctx, CLAW_PARTICLE_ID, target);
        return true;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  EMBER MAW: a gout of fire over every enemy around the beast
    // ═══════════════════════════════════════════════════════════════════

    /** Power is damage dealt to each enemy within Range. */
    @Nonnull
    public static BeastArtRule emberMawRule() {
        return new BeastArtRule("ember_maw", CultivationRealm.FOUNDATION_ESTABLISHMENT.name(),
                15.0F, 5.0F, 10.0F, 1.2F, 0.0F, DaoElement.FIRE.getDamageCauseId());
    }

    public static boolean emberMaw(@Nonnull BeastArt.Context ctx) {
        Vector3d beastPos = positionOf(ctx.accessor(), ctx.beastRef());
        if (beastPos == null) return false;
        List<Ref<EntityStore>> enemies = enemiesAround(ctx.accessor(), ctx.ownerRef(), beastPos, ctx.rule().getRange());
        if (enemies.isEmpty()) return false;
        float damage = ctx.rule().getPower(ctx.beast().getGlobalLevel()) * multiplier(ctx);
        for (Ref<EntityStore> enemy : enemies) {
            strike(ctx, enemy, damage);
        }
        ParticleUtil.spawnParticleEffect(EMBER_PARTICLE_ID, beastPos, ctx.accessor());
        return true;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  STONE HIDE: hardens the owner against incoming blows for a while
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Power is the percent cut to the owner's incoming damage, held for Duration-Seconds and capped
     * at 80%. It stacks on top of a WARDEN's passive reduction.
     */
    @Nonnull
    public static BeastArtRule stoneHideRule() {
        return new BeastArtRule("stone_hide", CultivationRealm.BODY_REFINEMENT.name(),
                30.0F, 0.0F, 20.0F, 0.3F, 8.0F, "");
    }

    public static boolean stoneHide(@Nonnull BeastArt.Context ctx) {
        float percent = Math.min(STONE_HIDE_MAX_PERCENT,
                ctx.rule().getPower(ctx.beast().getGlobalLevel()) * multiplier(ctx));
        long until = System.currentTimeMillis() + Math.round(ctx.rule().getDurationSeconds() * 1000.0F);
        ctx.beast().applyStoneHide(percent, until);
        spawnAt(ctx, HIDE_PARTICLE_ID, ctx.ownerRef());
        return true;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  SPIRIT SIPHON: drains an enemy and feeds the Qi to the owner
    // ═══════════════════════════════════════════════════════════════════

    /** Power is the damage dealt; the owner gains that much Qi through the usual Qi gain rules. */
    @Nonnull
    public static BeastArtRule spiritSiphonRule() {
        return new BeastArtRule("spirit_siphon", CultivationRealm.QI_CONDENSATION.name(),
                20.0F, 6.0F, 6.0F, 0.8F, 0.0F, "");
    }

    public static boolean spiritSiphon(@Nonnull BeastArt.Context ctx) {
        Ref<EntityStore> target = pickTarget(ctx);
        if (target == null) return false;
        float amount = ctx.rule().getPower(ctx.beast().getGlobalLevel()) * multiplier(ctx);
        strike(ctx, target, amount);
        CultivationComponent cultivation = ctx.accessor().getComponent(ctx.ownerRef(), CultivationComponent.getComponentType());
        if (cultivation != null) {
            CultivationManager.addQi(ctx.accessor(), ctx.ownerRef(), cultivation, amount, ctx.owner());
        }
        spawnAt(ctx, SIPHON_PARTICLE_ID, target);
        return true;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  BEAST SOUL HOWL: rouses the owner's fighting spirit
    // ═══════════════════════════════════════════════════════════════════

    /** Power is the percent added to the owner's outgoing damage, held for Duration-Seconds. */
    @Nonnull
    public static BeastArtRule beastSoulHowlRule() {
        return new BeastArtRule("beast_soul_howl", CultivationRealm.GOLDEN_CORE_FORMATION.name(),
                45.0F, 0.0F, 15.0F, 0.25F, 10.0F, "");
    }

    public static boolean beastSoulHowl(@Nonnull BeastArt.Context ctx) {
        float percent = ctx.rule().getPower(ctx.beast().getGlobalLevel()) * multiplier(ctx);
        long until = System.currentTimeMillis() + Math.round(ctx.rule().getDurationSeconds() * 1000.0F);
        ctx.beast().applyHowl(percent, until);
        spawnAt(ctx, HOWL_PARTICLE_ID, ctx.beastRef());
        return true;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Targeting
    // ═══════════════════════════════════════════════════════════════════

    /**
     * The nearest enemy within {@code range} of {@code center}, or null. See
     * {@link #enemiesAround} for what counts as an enemy.
     */
    @Nullable
    public static Ref<EntityStore> nearestEnemy(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                @Nonnull Ref<EntityStore> ownerRef,
                                                @Nonnull Vector3d center, double range) {
        Ref<EntityStore> best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (Ref<EntityStore> enemy : enemiesAround(accessor, ownerRef, center, range)) {
            Vector3d pos = positionOf(accessor, enemy);
            if (pos == null) continue;
            double d = pos.distanceSquared(center);
            // Strictly nearer only, so the first found wins a tie.
            if (d < bestDistSq) {
                bestDistSq = d;
                best = enemy;
            }
        }
        return best;
    }

    /**
     * Every enemy within {@code range} of {@code center}: a living NPC with a stat map that is not
     * the owner and not anyone's spirit beast. Players are never enemies here.
     */
    @Nonnull
    static List<Ref<EntityStore>> enemiesAround(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                @Nonnull Ref<EntityStore> ownerRef,
                                                @Nonnull Vector3d center, double range) {
        List<Ref<EntityStore>> found = new ArrayList<>();
        if (range <= 0) return found;
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        accessor.getResource(EntityModule.get().getEntitySpatialResourceType())
                .getSpatialStructure()
                .collect(center, range, nearby);
        for (Ref<EntityStore> candidate : nearby) {
            if (isEnemy(accessor, ownerRef, candidate)) found.add(candidate);
        }
        return found;
    }

    private static boolean isEnemy(@Nonnull ComponentAccessor<EntityStore> accessor,
                                   @Nonnull Ref<EntityStore> ownerRef,
                                   @Nullable Ref<EntityStore> candidate) {
        if (candidate == null || !candidate.isValid() || candidate.equals(ownerRef)) return false;
        if (accessor.getComponent(candidate, NPCEntity.getComponentType()) == null) return false;
        if (accessor.getComponent(candidate, BeastOwnerComponent.getComponentType()) != null) return false;
        return accessor.getComponent(candidate, EntityStatMap.getComponentType()) != null;
    }

    /**
     * The context's preferred target when it is an enemy within reach (Range plus a block of
     * slack), otherwise the nearest enemy within Range of the beast.
     */
    @Nullable
    private static Ref<EntityStore> pickTarget(@Nonnull BeastArt.Context ctx) {
        Vector3d beastPos = positionOf(ctx.accessor(), ctx.beastRef());
        if (beastPos == null) return null;
        double range = ctx.rule().getRange();
        Ref<EntityStore> preferred = ctx.target();
        if (isEnemy(ctx.accessor(), ctx.ownerRef(), preferred)) {
            Vector3d at = positionOf(ctx.accessor(), preferred);
            if (at != null && at.distanceSquared(beastPos) <= (range + 1.0) * (range + 1.0)) return preferred;
        }
        return nearestEnemy(ctx.accessor(), ctx.ownerRef(), beastPos, range);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Shared helpers
    // ═══════════════════════════════════════════════════════════════════

    private static float multiplier(@Nonnull BeastArt.Context ctx) {
        return BeastManager.getBonusMultiplier(ctx.accessor(), ctx.ownerRef(), ctx.species());
    }

    /**
     * Deals the damage with the BEAST as its source, so a kill is credited as the beast's own kill.
     */
    private static void strike(@Nonnull BeastArt.Context ctx, @Nonnull Ref<EntityStore> target, float amount) {
        if (amount <= 0.0F) return;
        DamageSystems.executeDamage(target, ctx.accessor(),
                new Damage(new Damage.EntitySource(ctx.beastRef()), damageCauseIndex(ctx.rule().getDamageType()), amount));
    }

    /** A blank or unknown damage type resolves to physical. */
    private static int damageCauseIndex(@Nullable String damageTypeId) {
        int physical = DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
        if (damageTypeId == null || damageTypeId.isBlank()) return physical;
        int idx = DamageCause.getAssetMap().getIndex(damageTypeId);
        return idx == Integer.MIN_VALUE ? physical : idx;
    }

    private static void spawnAt(@Nonnull BeastArt.Context ctx, @Nonnull String particleId, @Nonnull Ref<EntityStore> at) {
        Vector3d pos = positionOf(ctx.accessor(), at);
        if (pos != null) ParticleUtil.spawnParticleEffect(particleId, new Vector3d(pos), ctx.accessor());
    }

    @Nullable
    static Vector3d positionOf(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        if (!ref.isValid()) return null;
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        return transform == null ? null : transform.getPosition();
    }
}
