package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CampaignBossComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.GrandDao.GrandDaoManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Meridian.MeridianRepairUtil;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;
import plugin.siren.Utils.SwordFlightManager;
import plugin.siren.Utils.SwordMountManager;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * The techniques that ship with the plugin. Each technique has a rule factory ({@code ...Rule()})
 * holding its default {@link TechniqueRule} config, and an effect method run on cast with a
 * {@link TechniqueContext}.
 *
 * @see TechniqueContext
 */
public final class BuiltInTechniques {

  // Particle ids spawned by the techniques.
  private static final String ONE_STEP_PARTICLE_ID = "Cultivation_AdvancementBeam";
  private static final String SWORD_FLIGHT_PARTICLE_ID = "Cultivation_AdvancementBeam";
  private static final String SWORD_QI_SLASH_PARTICLE_ID = "Impact_Sword_Basic";
  private static final String THUNDER_PALM_PARTICLE_ID = "Lightning";
  private static final String HEALING_PULSE_PARTICLE_ID = "Cultivation_QiGathering";
  private static final String VOIDSCAR_PARTICLE_ID = "VoidImpact";

  // Step-up / step-down limits used by `one step a thousand li`.
  private static final int MAX_STEP_UP = 2;
  private static final int MAX_STEP_DOWN = 8;
  /**
   * Number of cells above a column's surface that must be empty for that column to count as a
   * landing.
   */
  private static final int HEADROOM_BLOCKS = 2;

  private BuiltInTechniques() {}

  // ═══════════════════════════════════════════════════════════════════
  //  ONE STEP A THOUSAND LI: Leap X blocks ahead in the facing direction
  // ═══════════════════════════════════════════════════════════════════

  @Nonnull
  public static TechniqueRule oneStepRule() {
    return new TechniqueRule(
        "one_step_thousand_li",
        true,
        false,
        "",
        "WIND",
        "",
        "QI_CONDENSATION",
        50.0f,
        5.0f,
        new TechniqueParam[] {
          new TechniqueParam("BaseDistance", 6.0f),
          new TechniqueParam("DistancePerRealm", 3.0f),
          new TechniqueParam("DistancePerStage", 0.75f),
          new TechniqueParam("MaxDistance", 60.0f)
        });
  }

  public static void oneStepThousandLi(@Nonnull TechniqueContext ctx) {
    CultivationComponent cult = ctx.getCultivation();
    Vector3d lookDir = ctx.getLookDirection();
    Vector3d origin = ctx.getPosition();
    // Missing cultivation, facing or position ends the cast with no teleport, particle or message.
    if (cult == null || lookDir == null || origin == null) {
      return;
    }

    float distance = computeOneStepDistance(ctx, cult);

    // Walk block columns along the horizontal look direction; findSafeLanding stops at walls,
    // steep drops, columns without a known ground height, and cramped headroom. Looking straight
    // up or down falls back to +Z.
    double dirX = lookDir.x();
    double dirZ = lookDir.z();
    double horizLenSq = dirX * dirX + dirZ * dirZ;
    if (horizLenSq < 1.0E-6) {
      dirX = 0.0;
      dirZ = 1.0;
    } else {
      double horizLen = Math.sqrt(horizLenSq);
      dirX /= horizLen;
      dirZ /= horizLen;
    }

    Vector3d ground = findSafeLanding(ctx.getWorld(), origin, dirX, dirZ, distance);
    // This is the horizontal distance to the landing centre. It is shorter than the computed
    // distance when a wall, drop or missing ground cuts the leap short. It can also be non-zero
    // when the caster only recentres in their own column.
    float actualDistance = (float) Math.hypot(ground.x() - origin.x(), ground.z() - origin.z());

    ctx.spawnParticle(ONE_STEP_PARTICLE_ID, new Vector3d(origin));
    ctx.teleport(ground);
    ctx.spawnParticle(ONE_STEP_PARTICLE_ID, new Vector3d(ground));
    ctx.sendMessage(
        Text.of("server.cultivation.technique.one_step.playerMsg.activated")
            .param("distance", String.valueOf(Math.round(actualDistance))));
  }

  // ═══════════════════════════════════════════════════════════════════
  //  SWORD FLYING: Mount a long sword and toggle airborne flight
  // ═══════════════════════════════════════════════════════════════════

  @Nonnull
  public static TechniqueRule swordFlyingRule() {
    // Sword flying is a toggle. QiCost is 0; QiDrainPerSecond and QiDrainReductionPercentPerRealm
    // describe the qi drawn while airborne. FlySpeedPerRealm is added to both flight speeds.
    return new TechniqueRule(
        "sword_flying",
        true,
        false,
        "",
        "WIND",
        "",
        "GOLDEN_CORE_FORMATION",
        0.0f,
        3.0f,
        new TechniqueParam[] {
          new TechniqueParam("HorizontalFlySpeed", 12.0f),
          new TechniqueParam("VerticalFlySpeed", 10.0f),
          new TechniqueParam("FlySpeedPerRealm", 1.5f),
          new TechniqueParam("QiDrainPerSecond", 6.0f),
          new TechniqueParam("QiDrainReductionPercentPerRealm", 5.0f)
        });
  }

  public static void swordFlying(@Nonnull TechniqueContext ctx) {
    ComponentAccessor<EntityStore> store = ctx.getAccessor();
    Ref<EntityStore> playerRef = ctx.getRef();
    PlayerRef playerRefData = ctx.getPlayerRef();

    // Toggle behaviour: casting again while flying lands the player immediately.
    if (SwordFlightManager.isFlying(store, playerRef)) {
      SwordFlightManager.stopFlight(
          store,
          playerRef,
          playerRefData,
          TechniqueEvents.FlightStopReason.TOGGLE);
      ctx.sendMessage(Text.of("server.cultivation.technique.sword_flying.playerMsg.landed"));
      return;
    }

    // Refuse to launch during a breakthrough or advancement attempt.
    CultivationStateComponent state =
        store.getComponent(playerRef, CultivationStateComponent.getComponentType());
    if (state != null
        && (state.isBreakthroughAttempting() || state.isAdvancementAttempting())) {
      ctx.sendMessage(
          Text.of("server.cultivation.technique.sword_flying.playerMsg.blockedByRitual"));
      return;
    }

    // Per-realm speed bonus: realm index * FlySpeedPerRealm is added to BOTH the horizontal and
    // vertical flight speeds.
    float realmBonus = ctx.getParam("FlySpeedPerRealm", 1.5f) * ctx.getRealmIndex();
    float horizontal = ctx.getParam("HorizontalFlySpeed", 12.0f) + realmBonus;
    float vertical = ctx.getParam("VerticalFlySpeed", 10.0f) + realmBonus;

    SwordFlightManager.startFlight(store, playerRef, playerRefData, horizontal, vertical);
    // Spawn the sword mount and record its ref on the flight state once it exists.
    SwordMountManager.spawn(store, playerRef,
        ref -> SwordFlightManager.getOrCreate(store, playerRef).setMountRef(ref));
    ctx.sendMessage(Text.of("server.cultivation.technique.sword_flying.playerMsg.launched"));
    Vector3d pos = ctx.getPosition();
    if (pos != null) {
      ctx.spawnParticle(SWORD_FLIGHT_PARTICLE_ID, pos);
    }
  }

  // ═══════════════════════════════════════════════════════════════════
  //  SWORD QI SLASH: Wide cone of sword qi damage
  // ═══════════════════════════════════════════════════════════════════

  @Nonnull
  public static TechniqueRule swordQiSlashRule() {
    // Wide-cone technique; damage scales per realm.
    return new TechniqueRule(
        "sword_qi_slash",
        true,
        false,
        "",
        "",
        "",
        "FOUNDATION_ESTABLISHMENT",
        30.0f,
        4.0f,
        new TechniqueParam[] {
          new TechniqueParam("Range", 8.0f),
          new TechniqueParam("ConeHalfAngleDegrees", 50.0f),
          new TechniqueParam("BaseDamage", 15.0f),
          new TechniqueParam("DamagePerRealm", 4.0f)
        });
  }

  public static void swordQiSlash(@Nonnull TechniqueContext ctx) {
    ComponentAccessor<EntityStore> store = ctx.getAccessor();
    Ref<EntityStore> playerRef = ctx.getRef();
    Vector3d origin = ctx.getPosition();
    Vector3d lookDir = ctx.getLookDirection();
    if (origin == null || lookDir == null) {
      return;
    }

    float range = ctx.getParam("Range", 8.0f);
    float halfAngleDeg = ctx.getParam("ConeHalfAngleDegrees", 50.0f);
    // Example: realm index 3 gives 15 + 4*3 = 27 before ctx.scaled. Every target inside the cone
    // takes the same amount.
    float damage = ctx.scaled(
        ctx.getParam("BaseDamage", 15.0f) + ctx.getParam("DamagePerRealm", 4.0f) * ctx.getRealmIndex());
    double cosHalfAngle = Math.cos(Math.toRadians(halfAngleDeg));

    // Normalize the horizontal component of the look direction — sword qi travels along the
    // player's flat-facing direction, not vertically, so the cone is a horizontal slash.
    double dx = lookDir.x();
    double dz = lookDir.z();
    double horizLen = Math.sqrt(dx * dx + dz * dz);
    // Looking straight up or down gives no horizontal facing, so the slash ends here with no
    // damage, particle or message.
    if (horizLen < 1.0E-6) {
      return;
    }
    dx /= horizLen;
    dz /= horizLen;
    int causeIndex = resolveDamageCauseIndex(ctx.getRule().getDamageType());

    // The list is a per-thread buffer shared by every caller on this thread, so it is not kept
    // past this call.
    List<Ref<EntityStore>> results = SpatialResource.getThreadLocalReferenceList();
    store.getResource(EntityModule.get().getEntitySpatialResourceType())
        .getSpatialStructure()
        .collect(origin, range, results);

    int hitCount = 0;
    // The begin/end pair brackets every hit of one cast. The finally makes end run even if
    // executeDamage throws, so the tracker is never left open for later damage.
    AreaEffectHitTracker.beginAreaEffect();
    try {
      for (Ref<EntityStore> target : results) {
        if (!target.isValid() || target.equals(playerRef)) {
          continue;
        }
        TransformComponent tt = store.getComponent(target, TransformComponent.getComponentType());
        EntityStatMap stats = store.getComponent(target, EntityStatMap.getComponentType());
        if (tt == null || stats == null) {
          continue;
        }
        Vector3d offset = new Vector3d(tt.getPosition()).sub(origin);
        double horizDistSq = offset.x() * offset.x() + offset.z() * offset.z();
        // A target almost directly above or below the caster has no horizontal direction to test
        // against the cone, so it is never hit.
        if (horizDistSq < 1.0E-6) {
          continue;
        }
        double horizDist = Math.sqrt(horizDistSq);
        // Cone test on the horizontal plane; range is already limited by the spatial collect.
        double dot = (dx * offset.x() + dz * offset.z()) / horizDist;
        if (dot < cosHalfAngle) {
          continue;
        }
        DamageSystems.executeDamage(
            target, store, new Damage(new Damage.EntitySource(playerRef), causeIndex, damage));
        hitCount++;
      }
    } finally {
      AreaEffectHitTracker.endAreaEffect();
    }

    ctx.spawnParticle(SWORD_QI_SLASH_PARTICLE_ID, new Vector3d(origin));
    ctx.sendMessage(
        Text.of(hitCount > 0
                ? "server.cultivation.technique.sword_qi_slash.playerMsg.hit"
                : "server.cultivation.technique.sword_qi_slash.playerMsg.miss")
            .param("hits", String.valueOf(hitCount)));
  }

  // ═══════════════════════════════════════════════════════════════════
  //  NINE HEAVENS THUNDER PALM: Area lightning blast around the caster
  // ═══════════════════════════════════════════════════════════════════

  @Nonnull
  public static TechniqueRule thunderPalmRule() {
    return new TechniqueRule(
        "nine_heavens_thunder_palm",
        true,
        false,
        "",
        "LIGHTNING",
        "Cultivation_Lightning",
        "NASCENT_SOUL",
        60.0f,
        8.0f,
        new TechniqueParam[] {
          new TechniqueParam("Radius", 6.0f),
          new TechniqueParam("BaseDamage", 25.0f),
          new TechniqueParam("DamagePerRealm", 6.0f)
        });
  }

  /**
   * Hits every entity with a stat map inside the radius except the caster. There is no cone or
   * facing test, and self is excluded by ref equality.
   */
  public static void thunderPalm(@Nonnull TechniqueContext ctx) {
    ComponentAccessor<EntityStore> store = ctx.getAccessor();
    Ref<EntityStore> playerRef = ctx.getRef();
    Vector3d pos = ctx.getPosition();
    if (pos == null) {
      return;
    }

    float radius = ctx.getParam("Radius", 6.0f);
    // Example: realm index 4 gives 25 + 6*4 = 49 before scaling.
    float damage = ctx.scaled(
        ctx.getParam("BaseDamage", 25.0f) + ctx.getParam("DamagePerRealm", 6.0f) * ctx.getRealmIndex());
    int causeIndex = resolveDamageCauseIndex(ctx.getRule().getDamageType());

    List<Ref<EntityStore>> results = SpatialResource.getThreadLocalReferenceList();
    store.getResource(EntityModule.get().getEntitySpatialResourceType())
        .getSpatialStructure()
        .collect(pos, radius, results);

    int hitCount = 0;
    AreaEffectHitTracker.beginAreaEffect();
    try {
      for (Ref<EntityStore> target : results) {
        if (!target.isValid() || target.equals(playerRef)) {
          continue;
        }
        EntityStatMap stats = store.getComponent(target, EntityStatMap.getComponentType());
        if (stats == null) {
          continue;
        }
        DamageSystems.executeDamage(
            target, store, new Damage(new Damage.EntitySource(playerRef), causeIndex, damage));
        hitCount++;
      }
    } finally {
      AreaEffectHitTracker.endAreaEffect();
    }

    ctx.spawnParticle(THUNDER_PALM_PARTICLE_ID, new Vector3d(pos));
    ctx.sendMessage(
        Text.of(hitCount > 0
                ? "server.cultivation.technique.thunder_palm.playerMsg.hit"
                : "server.cultivation.technique.thunder_palm.playerMsg.miss")
            .param("hits", String.valueOf(hitCount)));
  }

  // ═══════════════════════════════════════════════════════════════════
  //  IRON BODY: Temporary damage reduction
  // ═══════════════════════════════════════════════════════════════════

  @Nonnull
  public static TechniqueRule ironBodyRule() {
    // Earth-rooted self-buff: trades qi for a temporary damage-reduction shell.
    return new TechniqueRule(
        "iron_body",
        true,
        false,
        "",
        "EARTH",
        "",
        "FOUNDATION_ESTABLISHMENT",
        25.0f,
        20.0f,
        new TechniqueParam[] {
          new TechniqueParam("DurationSeconds", 10.0f),
          new TechniqueParam("ReductionPercent", 40.0f),
          new TechniqueParam("ReductionPercentPerRealm", 2.0f)
        });
  }

  public static void ironBody(@Nonnull TechniqueContext ctx) {
    float durationSeconds = ctx.getParam("DurationSeconds", 10.0f);
    // Damage reduction scales with realm and is capped at 90%.
    float reductionPercent = Math.min(
        90.0f,
        ctx.scaled(
            ctx.getParam("ReductionPercent", 40.0f)
                + ctx.getParam("ReductionPercentPerRealm", 2.0f) * ctx.getRealmIndex()));
    TechniqueBuffManager.activateIronBody(
        ctx.getAccessor(), ctx.getRef(), durationSeconds, reductionPercent);
    ctx.sendMessage(
        Text.of("server.cultivation.technique.iron_body.playerMsg.activated")
            .param("duration", String.valueOf(Math.round(durationSeconds)))
            .param("reduction", String.valueOf(Math.round(reductionPercent))));
  }

  // ═══════════════════════════════════════════════════════════════════
  //  CLOUD STEP: Temporary movement-speed boost
  // ═══════════════════════════════════════════════════════════════════

  @Nonnull
  public static TechniqueRule cloudStepRule() {
    // Cheap wind-rooted mobility burst; the multiplier scales with realm.
    return new TechniqueRule(
        "cloud_step",
        true,
        false,
        "",
        "WIND",
        "",
        "QI_CONDENSATION",
        15.0f,
        15.0f,
        new TechniqueParam[] {
          new TechniqueParam("DurationSeconds", 12.0f),
          new TechniqueParam("SpeedMultiplier", 1.6f),
          new TechniqueParam("SpeedMultiplierPerRealm", 0.05f)
        });
  }

  public static void cloudStep(@Nonnull TechniqueContext ctx) {
    float durationSeconds = ctx.getParam("DurationSeconds", 12.0f);
    // Unlike the other buffs, this multiplier does not go through ctx.scaled. Example: realm index
    // 4 gives 1.6 + 0.05*4 = 1.8.
    float multiplier = ctx.getParam("SpeedMultiplier", 1.6f)
        + ctx.getParam("SpeedMultiplierPerRealm", 0.05f) * ctx.getRealmIndex();
    TechniqueBuffManager.activateCloudStep(
        ctx.getAccessor(), ctx.getRef(), ctx.getPlayerRef(), durationSeconds, multiplier);
    ctx.sendMessage(
        Text.of("server.cultivation.technique.cloud_step.playerMsg.activated")
            .param("duration", String.valueOf(Math.round(durationSeconds))));
  }

  // ═══════════════════════════════════════════════════════════════════
  //  HEALING PULSE: Instant heal scaled by realm
  // ═══════════════════════════════════════════════════════════════════

  @Nonnull
  public static TechniqueRule healingPulseRule() {
    // Wood-rooted instant heal: a flat BaseHeal plus HealPerRealm per realm.
    return new TechniqueRule(
        "healing_pulse",
        true,
        false,
        "",
        "WOOD",
        "",
        "QI_CONDENSATION",
        40.0f,
        12.0f,
        new TechniqueParam[] {
          new TechniqueParam("BaseHeal", 40.0f),
          new TechniqueParam("HealPerRealm", 10.0f)
        });
  }

  public static void healingPulse(@Nonnull TechniqueContext ctx) {
    ComponentAccessor<EntityStore> store = ctx.getAccessor();
    Ref<EntityStore> playerRef = ctx.getRef();
    EntityStatMap stats = store.getComponent(playerRef, EntityStatMap.getComponentType());
    // Without a stat map the cast ends silently, with no heal, particle or message.
    if (stats == null) {
      return;
    }
    // Example: realm index 3 gives 40 + 10*3 = 70 before scaling. The result is added to health
    // directly.
    float healAmount = ctx.scaled(
        ctx.getParam("BaseHeal", 40.0f)
            + ctx.getParam("HealPerRealm", 10.0f) * ctx.getRealmIndex());

    stats.addStatValue(DefaultEntityStatTypes.getHealth(), healAmount);

    Vector3d pos = ctx.getPosition();
    if (pos != null) {
      ctx.spawnParticle(HEALING_PULSE_PARTICLE_ID, pos);
    }
    ctx.sendMessage(
        Text.of("server.cultivation.technique.healing_pulse.playerMsg.activated")
            .param("amount", String.valueOf(Math.round(healAmount))));
  }

  // ═══════════════════════════════════════════════════════════════════
  //  QI BARRIER: Active damage absorb shield
  // ═══════════════════════════════════════════════════════════════════

  @Nonnull
  public static TechniqueRule qiBarrierRule() {
    // Metal-rooted damage-absorb shield; the shield amount scales per realm.
    return new TechniqueRule(
        "qi_barrier",
        true,
        false,
        "",
        "METAL",
        "",
        "FOUNDATION_ESTABLISHMENT",
        35.0f,
        18.0f,
        new TechniqueParam[] {
          new TechniqueParam("DurationSeconds", 15.0f),
          new TechniqueParam("BaseShieldAmount", 60.0f),
          new TechniqueParam("ShieldPerRealm", 15.0f)
        });
  }

  public static void qiBarrier(@Nonnull TechniqueContext ctx) {
    float durationSeconds = ctx.getParam("DurationSeconds", 15.0f);
    // Example: realm index 2 gives 60 + 15*2 = 90 before scaling.
    float shieldAmount = ctx.scaled(
        ctx.getParam("BaseShieldAmount", 60.0f)
            + ctx.getParam("ShieldPerRealm", 15.0f) * ctx.getRealmIndex());
    TechniqueBuffManager.activateQiBarrier(
        ctx.getAccessor(), ctx.getRef(), durationSeconds, shieldAmount);
    ctx.sendMessage(
        Text.of("server.cultivation.technique.qi_barrier.playerMsg.activated")
            .param("amount", String.valueOf(Math.round(shieldAmount)))
            .param("duration", String.valueOf(Math.round(durationSeconds))));
  }

  // ═══════════════════════════════════════════════════════════════════
  //  QI INFUSION: Temporary damage boost
  // ═══════════════════════════════════════════════════════════════════

  @Nonnull
  public static TechniqueRule qiInfusionRule() {
    // Fire-rooted offensive buff; the bonus percent scales per realm.
    return new TechniqueRule(
        "qi_infusion",
        true,
        false,
        "",
        "FIRE",
        "",
        "QI_CONDENSATION",
        20.0f,
        15.0f,
        new TechniqueParam[] {
          new TechniqueParam("DurationSeconds", 10.0f),
          new TechniqueParam("DamageBonusPercent", 30.0f),
          new TechniqueParam("DamageBonusPercentPerRealm", 3.0f)
        });
  }

  public static void qiInfusion(@Nonnull TechniqueContext ctx) {
    float durationSeconds = ctx.getParam("DurationSeconds", 10.0f);
    // Example: realm index 3 gives 30 + 3*3 = 39 percent before scaling.
    float bonusPercent = ctx.scaled(
        ctx.getParam("DamageBonusPercent", 30.0f)
            + ctx.getParam("DamageBonusPercentPerRealm", 3.0f) * ctx.getRealmIndex());
    TechniqueBuffManager.activateQiInfusion(
        ctx.getAccessor(), ctx.getRef(), durationSeconds, bonusPercent);
    ctx.sendMessage(
        Text.of("server.cultivation.technique.qi_infusion.playerMsg.activated")
            .param("duration", String.valueOf(Math.round(durationSeconds)))
            .param("bonus", String.valueOf(Math.round(bonusPercent))));
  }

  // ═══════════════════════════════════════════════════════════════════
  //  MERIDIAN OPENING ART: channel to heal your own meridian injuries.
  // ═══════════════════════════════════════════════════════════════════

  /**
   * The self-repair technique. Charged: the effect is scaled by the charge held, so a brief hold
   * heals little while a full hold is a deep restoration. The mending itself is delegated to
   * {@code MeridianRepairUtil.reduceDeepestFirst}.
   *
   * <p>Mastery scales the healing (the mastery multiplier); the charge ratio scales the power.
   */
  @Nonnull
  public static TechniqueRule meridianOpeningArtRule() {
    return new TechniqueRule(
            "meridian_opening_art",
            true,
            false,
            "",
            "WOOD",
            "",
            "FOUNDATION_ESTABLISHMENT",
            60.0f,
            90.0f,
            new TechniqueParam[] {
              new TechniqueParam("ChargeMinSeconds", 1.5f),
              new TechniqueParam("ChargeMaxSeconds", 6.0f),
              new TechniqueParam("ChargeQiPerSecond", 8.0f),
              new TechniqueParam("ChargePowerAtFull", 1.0f),
              new TechniqueParam("ChargeMoveTolerance", 2.0f),
              // Healing granted at a full charge: at charge ratio f it heals
              // (SecondsHealedAtFull * f * masteryMultiplier) seconds off the deepest meridian
              // injuries first.
              new TechniqueParam("SecondsHealedAtFull", 1200.0f),
              new TechniqueParam("NoBackfire", 1.0f),
              new TechniqueParam("OverchargeMaxSeconds", 3.0f),
              new TechniqueParam("OverchargePowerAtFull", 1.35f)
            })
        .charged();
  }

  public static void meridianOpeningArt(
      @Nonnull TechniqueContext ctx, @Nonnull ChargedTechniqueEffect.Charge charge) {
    ComponentAccessor<EntityStore> store = ctx.getAccessor();
    Ref<EntityStore> playerRef = ctx.getRef();

    // With the injury system off, the player gets the same nothingToMend message as an uninjured
    // player. No component lookup happens while the system is disabled.
    if (!MeridianInjuryManager.isEnabled()) {
      ctx.sendMessage(
          Text.of("server.cultivation.technique.meridian_opening_art.playerMsg.nothingToMend"));
      return;
    }
    MeridianInjuryComponent comp = MeridianInjuryManager.getIfPresent(store, playerRef);
    if (!MeridianRepairUtil.hasAnyInjury(comp)) {
      ctx.sendMessage(
          Text.of("server.cultivation.technique.meridian_opening_art.playerMsg.nothingToMend"));
      return;
    }

    float secondsAtFull = ctx.getParam("SecondsHealedAtFull", 1200.0f);
    // Full-charge healing scaled by the charge held and by mastery.
    float requestedSeconds = secondsAtFull * charge.ratio() * ctx.getMasteryMultiplier();

    MeridianConfig mcfg = Cultivation.getMeridianConfig().get();
    // The spread limit is read from the mending pill setting, so this art and the pill touch at
    // most the same number of injuries.
    int spreadBands = mcfg.getMendingPillMaxInjuriesTouched();
    // The channeler heals themselves.
    int touched = MeridianRepairUtil.reduceDeepestFirst(
        store, playerRef, ctx.getPlayerRef(), requestedSeconds, spreadBands, "meridianOpeningArt");
    // touched can still be 0 after the injury check, and then the player is told there is nothing
    // to mend. The charge shown is the ratio as a rounded percentage, e.g. 0.5 shows 50.
    ctx.sendMessage(
        Text.of(touched > 0
                ? "server.cultivation.technique.meridian_opening_art.playerMsg.activated"
                : "server.cultivation.technique.meridian_opening_art.playerMsg.nothingToMend")
            .param("count", String.valueOf(touched))
            .param("charge", String.valueOf(Math.round(charge.ratio() * 100.0f))));
    Vector3d pos = ctx.getPosition();
    if (pos != null) {
      ctx.spawnParticle(HEALING_PULSE_PARTICLE_ID, pos);
    }
  }

  // ═══════════════════════════════════════════════════════════════════
  //  VOIDSCAR RECLAMATION: Campaign-only area lifesteal slam.
  // ═══════════════════════════════════════════════════════════════════

  @Nonnull
  public static TechniqueRule voidscarReclamationRule() {
    // HealPercentOfDamage converts part of the total damage dealt into a heal on the caster
    // (see voidscarReclamation below).
    return new TechniqueRule(
        "voidscar_reclamation",
        true,
        false,
        "",
        "VOID",
        "Cultivation_Void",
        "GOLDEN_CORE_FORMATION",
        55.0f,
        14.0f,
        new TechniqueParam[] {
          new TechniqueParam("Radius", 7.0f),
          new TechniqueParam("BaseDamage", 22.0f),
          new TechniqueParam("DamagePerRealm", 5.0f),
          new TechniqueParam("HealPercentOfDamage", 20.0f)
        }).campaignOnly();
  }

  /**
   * Same radius hit as thunder palm. In addition, each target must pass the NPC damage check and
   * the campaign boss owner check, and part of the damage dealt comes back to the caster as a
   * heal.
   */
  public static void voidscarReclamation(@Nonnull TechniqueContext ctx) {
    ComponentAccessor<EntityStore> store = ctx.getAccessor();
    Ref<EntityStore> playerRef = ctx.getRef();
    UUID playerUuid = ctx.getPlayerRef().getUuid();
    Vector3d pos = ctx.getPosition();
    if (pos == null) {
      return;
    }

    float radius = ctx.getParam("Radius", 7.0f);
    float damage = ctx.scaled(
        ctx.getParam("BaseDamage", 22.0f) + ctx.getParam("DamagePerRealm", 5.0f) * ctx.getRealmIndex());
    int causeIndex = resolveDamageCauseIndex(ctx.getRule().getDamageType());

    List<Ref<EntityStore>> results = SpatialResource.getThreadLocalReferenceList();
    store.getResource(EntityModule.get().getEntitySpatialResourceType())
        .getSpatialStructure()
        .collect(pos, radius, results);

    int hitCount = 0;
    float totalDamageDealt = 0.0f;
    AreaEffectHitTracker.beginAreaEffect();
    try {
      for (Ref<EntityStore> target : results) {
        if (!target.isValid() || target.getIndex() == playerRef.getIndex()) {
          continue;
        }
        if (store.getComponent(target, EntityStatMap.getComponentType()) == null) {
          continue;
        }
        NPCEntity npc = store.getComponent(target, NPCEntity.getComponentType());
        // An NPC that reports it cannot be damaged by this caster is skipped before the boss owner
        // check.
        if (npc != null && !npc.getCanCauseDamage(playerRef, store)) {
          continue;
        }
        // A campaign boss may only be damaged by the player who owns it (the component's
        // ownerUuid).
        CampaignBossComponent campaignBoss =
            store.getComponent(target, CampaignBossComponent.getComponentType());
        // UUID.equals(null) is false, so a boss with no owner UUID is skipped for every caster.
        if (campaignBoss != null
            && !playerUuid.equals(campaignBoss.getOwnerUuid())) {
          continue;
        }
        DamageSystems.executeDamage(
            target, store, new Damage(new Damage.EntitySource(playerRef), causeIndex, damage));
        hitCount++;
        // The total sums the damage passed to executeDamage, the same value for each target. It
        // does not reflect what the targets actually lost after their own reductions.
        totalDamageDealt += damage;
      }
    } finally {
      AreaEffectHitTracker.endAreaEffect();
    }

    ctx.spawnParticle(VOIDSCAR_PARTICLE_ID, new Vector3d(pos));
    ctx.sendMessage(
        Text.of(hitCount > 0
                ? "server.cultivation.technique.voidscar_reclamation.playerMsg.hit"
                : "server.cultivation.technique.voidscar_reclamation.playerMsg.miss")
            .param("hits", String.valueOf(hitCount)));

    // Lifesteal: convert a percentage of the damage the technique dealt into a heal on the
    // caster. The percentage comes from the rule's params, with a default when it is missing.
    float healPercent = ctx.getParam("HealPercentOfDamage", 20.0f);
    // Example: three targets hit for 32 each make 96. At 20 percent the caster heals 19.2, shown
    // as 19. This message is sent after the hit message. Nothing is healed when every target was
    // skipped.
    if (totalDamageDealt > 0.0f && healPercent > 0.0f) {
      float healAmount = totalDamageDealt * (healPercent / 100.0f);
      ctx.healSelf(healAmount);
      ctx.sendMessage(
          Text.of("server.cultivation.technique.playerMsg.drained")
              .param("amount", String.valueOf(Math.round(healAmount))));
    }
  }

  // ═══════════════════════════════════════════════════════════════════
  //  TRANSCENDENT RECKONING: Transcendent-only area lifesteal slam,
  //  scaled by ascensions past the transcendent threshold.
  // ═══════════════════════════════════════════════════════════════════

  @Nonnull
  public static TechniqueRule transcendentReckoningRule() {
    // DamagePerAscensionStack and MaxAscensionBonusStacks add ascension-based scaling on top of
    // the per-realm scaling.
    return new TechniqueRule(
        "transcendent_reckoning",
        true,
        false,
        "",
        "VOID",
        "Cultivation_Void",
        "VOID_REFINEMENT",
        90.0f,
        16.0f,
        new TechniqueParam[] {
          new TechniqueParam("Radius", 9.0f),
          new TechniqueParam("BaseDamage", 60.0f),
          new TechniqueParam("DamagePerRealm", 10.0f),
          new TechniqueParam("DamagePerAscensionStack", 3.0f),
          new TechniqueParam("MaxAscensionBonusStacks", 20.0f),
          new TechniqueParam("HealPercentOfDamage", 15.0f)
        }).transcendentOnly();
  }

  public static void transcendentReckoning(@Nonnull TechniqueContext ctx) {
    ComponentAccessor<EntityStore> store = ctx.getAccessor();
    Ref<EntityStore> playerRef = ctx.getRef();
    UUID playerUuid = ctx.getPlayerRef().getUuid();
    Vector3d pos = ctx.getPosition();
    if (pos == null) {
      return;
    }

    float radius = ctx.getParam("Radius", 9.0f);
    // Example: realm index 6 with 25 excess ascensions (clamped to 20) gives 60 + 10*6 + 3*20 =
    // 180 before scaling.
    float damage = ctx.scaled(
        ctx.getParam("BaseDamage", 60.0f)
            + ctx.getParam("DamagePerRealm", 10.0f) * ctx.getRealmIndex()
            + ctx.getParam("DamagePerAscensionStack", 3.0f) * ascensionBonusStacks(ctx));
    int causeIndex = resolveDamageCauseIndex(ctx.getRule().getDamageType());

    List<Ref<EntityStore>> results = SpatialResource.getThreadLocalReferenceList();
    store.getResource(EntityModule.get().getEntitySpatialResourceType())
        .getSpatialStructure()
        .collect(pos, radius, results);

    int hitCount = 0;
    float totalDamageDealt = 0.0f;

    AreaEffectHitTracker.beginAreaEffect();
    try {
      for (Ref<EntityStore> target : results) {
        if (!target.isValid() || target.getIndex() == playerRef.getIndex()) {
          continue;
        }
        if (store.getComponent(target, EntityStatMap.getComponentType()) == null) {
          continue;
        }
        NPCEntity npc = store.getComponent(target, NPCEntity.getComponentType());
        if (npc != null && !npc.getCanCauseDamage(playerRef, store)) {
          continue;
        }
        // Campaign boss protection: only the boss's owner may hit it — see the matching check
        // in voidscarReclamation above.
        CampaignBossComponent campaignBoss =
            store.getComponent(target, CampaignBossComponent.getComponentType());
        if (campaignBoss != null
            && !playerUuid.equals(campaignBoss.getOwnerUuid())) {
          continue;
        }
        DamageSystems.executeDamage(
            target, store, new Damage(new Damage.EntitySource(playerRef), causeIndex, damage));
        hitCount++;
        totalDamageDealt += damage;
      }
    } finally {
      AreaEffectHitTracker.endAreaEffect();
    }

    ctx.spawnParticle(VOIDSCAR_PARTICLE_ID, new Vector3d(pos));
    ctx.sendMessage(
        Text.of(hitCount > 0
                ? "server.cultivation.technique.transcendent_reckoning.playerMsg.hit"
                : "server.cultivation.technique.transcendent_reckoning.playerMsg.miss")
            .param("hits", String.valueOf(hitCount)));

    float healPercent = ctx.getParam("HealPercentOfDamage", 15.0f);
    // Same lifesteal as voidscarReclamation, at 15 percent by default. Example: two targets hit
    // for 150 each make 300, which heals 45.
    if (totalDamageDealt > 0.0f && healPercent > 0.0f) {
      float healAmount = totalDamageDealt * (healPercent / 100.0f);
      ctx.healSelf(healAmount);
      ctx.sendMessage(
          Text.of("server.cultivation.technique.playerMsg.drained")
              .param("amount", String.valueOf(Math.round(healAmount))));
    }
  }

  /**
   * Converts the player's ascensions past the transcendent threshold into bonus scaling stacks,
   * one stack per excess ascension, clamped by the {@code MaxAscensionBonusStacks} param. Returns 0
   * when the player has no ascension component or no ascensions past the threshold.
   */
  private static float ascensionBonusStacks(@Nonnull TechniqueContext ctx) {
    AscensionComponent ascension = ctx.getAccessor()
        .getComponent(ctx.getRef(), AscensionComponent.getComponentType());
    if (ascension == null) {
      return 0f;
    }
    BreakthroughConfig bcfg = Cultivation.getBreakthroughConfig().get();
    // Only ascensions past the transcendent threshold count.
    int excess = ascension.getAscensionCount() - bcfg.getTranscendentAscensionThreshold();
    if (excess <= 0) {
      return 0f;
    }
    float cap = ctx.getParam("MaxAscensionBonusStacks", 20.0f);
    // Returns a float because the cap comes from a float param.
    return Math.min(excess, cap);
  }

  // ═══════════════════════════════════════════════════════════════════
  //  GRAND DAO CONVERGENCE: Grand-Dao-only area lifesteal slam, scaled by
  //  Grand Dao breadth stacks. Requires VOID_REFINEMENT.
  // ═══════════════════════════════════════════════════════════════════

  @Nonnull
  public static TechniqueRule grandDaoConvergenceRule() {
    // DamagePerBreadthLeg scales it on the Grand Dao breadth stacks.
    // HealPercentOfDamage gives some sustain.
    return new TechniqueRule(
        "grand_dao_convergence",
        true,
        false,
        "",
        "VOID",
        "Cultivation_Void",
        "VOID_REFINEMENT",
        85.0f,
        15.0f,
        new TechniqueParam[] {
          new TechniqueParam("Radius", 8.0f),
          new TechniqueParam("BaseDamage", 45.0f),
          new TechniqueParam("DamagePerRealm", 8.0f),
          new TechniqueParam("DamagePerBreadthLeg", 10.0f),
          new TechniqueParam("HealPercentOfDamage", 18.0f)
        }).grandDaoOnly();
  }

  public static void grandDaoConvergence(@Nonnull TechniqueContext ctx) {
    ComponentAccessor<EntityStore> store = ctx.getAccessor();
    Ref<EntityStore> playerRef = ctx.getRef();
    PlayerRef caster = ctx.getPlayerRef();
    UUID playerUuid = caster.getUuid();
    Vector3d pos = ctx.getPosition();
    if (pos == null) {
      return;
    }

    float radius = ctx.getParam("Radius", 8.0f);
    // Damage: BaseDamage + DamagePerRealm * realm + DamagePerBreadthLeg * stacks.
    int breadthStacks = GrandDaoManager.currentBreadthStacks(store, playerRef, caster);
    float damage = ctx.scaled(
        ctx.getParam("BaseDamage", 45.0f)
            + ctx.getParam("DamagePerRealm", 8.0f) * ctx.getRealmIndex()
            + ctx.getParam("DamagePerBreadthLeg", 10.0f) * breadthStacks);
    int causeIndex = resolveDamageCauseIndex(ctx.getRule().getDamageType());

    List<Ref<EntityStore>> results = SpatialResource.getThreadLocalReferenceList();
    store.getResource(EntityModule.get().getEntitySpatialResourceType())
        .getSpatialStructure()
        .collect(pos, radius, results);

    int hitCount = 0;
    float totalDamageDealt = 0.0f;
    AreaEffectHitTracker.beginAreaEffect();
    try {
      for (Ref<EntityStore> target : results) {
        if (!target.isValid() || target.getIndex() == playerRef.getIndex()) {
          continue;
        }
        if (store.getComponent(target, EntityStatMap.getComponentType()) == null) {
          continue;
        }
        NPCEntity npc = store.getComponent(target, NPCEntity.getComponentType());
        if (npc != null && !npc.getCanCauseDamage(playerRef, store)) {
          continue;
        }
        CampaignBossComponent campaignBoss =
            store.getComponent(target, CampaignBossComponent.getComponentType());
        // Same owner rule as voidscarReclamation. A boss with no owner UUID is skipped for every
        // caster.
        if (campaignBoss != null
            && !playerUuid.equals(campaignBoss.getOwnerUuid())) {
          continue;
        }
        DamageSystems.executeDamage(
            target, store, new Damage(new Damage.EntitySource(playerRef), causeIndex, damage));
        hitCount++;
        totalDamageDealt += damage;
      }
    } finally {
      AreaEffectHitTracker.endAreaEffect();
    }

    ctx.spawnParticle(VOIDSCAR_PARTICLE_ID, new Vector3d(pos));
    ctx.sendMessage(
        Text.of(hitCount > 0
                ? "server.cultivation.technique.grand_dao_convergence.playerMsg.hit"
                : "server.cultivation.technique.grand_dao_convergence.playerMsg.miss")
            .param("hits", String.valueOf(hitCount)));

    float healPercent = ctx.getParam("HealPercentOfDamage", 18.0f);
    // Same lifesteal rule, at 18 percent by default. Example: one target hit for 123 heals 22.14,
    // shown as 22.
    if (totalDamageDealt > 0.0f && healPercent > 0.0f) {
      float healAmount = totalDamageDealt * (healPercent / 100.0f);
      ctx.healSelf(healAmount);
      ctx.sendMessage(
          Text.of("server.cultivation.technique.playerMsg.drained")
              .param("amount", String.valueOf(Math.round(healAmount))));
    }
  }

  // ═══════════════════════════════════════════════════════════════════
  //  Helpers
  // ═══════════════════════════════════════════════════════════════════

  /**
   * Resolves a damage type id (e.g. {@code "VOID"}, {@code "LIGHTNING"}) to its
   * {@link DamageCause} asset index, as used by {@link Damage}. Falls back to {@code PHYSICAL} when
   * the id is blank or unknown so a mis-typed config doesn't break the cast.
   */
  private static int resolveDamageCauseIndex(@Nullable String damageTypeId) {
    if (damageTypeId == null || damageTypeId.isBlank()) {
      return DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
    }
    int idx = DamageCause.getAssetMap().getIndex(damageTypeId);
    // Integer.MIN_VALUE is taken as the asset map's not-found index. An unknown id therefore gets
    // PHYSICAL, the same as a blank one.
    if (idx == Integer.MIN_VALUE) {
      return DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
    }
    return idx;
  }

  public static float computeOneStepDistance(
      @Nonnull TechniqueContext ctx, @Nonnull CultivationComponent cult) {
    float baseDistance = ctx.getParam("BaseDistance", 4.0f);
    float distPerRealm = ctx.getParam("DistancePerRealm", 2.0f);
    float distPerStage = ctx.getParam("DistancePerStage", 0.5f);
    float maxDistance = ctx.getParam("MaxDistance", 40.0f);

    float distance =
        baseDistance + cult.getRealm().ordinal() * distPerRealm + cult.getStage().ordinal() * distPerStage;

    // The outer max means baseDistance wins if MaxDistance is set below it. Worked with the rule's
    // values: realm ordinal 2 and stage ordinal 3 give 6 + 2*3 + 3*0.75 = 14.25 blocks, well under
    // the 60 cap.
    return Math.max(baseDistance, Math.min(maxDistance, distance));
  }

  /**
   * March the leap forward one block at a time, sampling each column's ground height via
   * {@link ChunkGeometry#groundHeightAt}. Stops as soon as a column's surface exceeds the last safe
   * height by more than {@link #MAX_STEP_UP} (a wall), falls more than {@link #MAX_STEP_DOWN} below
   * it (a dangerous drop / void), has no known ground height, or lacks headroom. Returns the final
   * safe landing position; if even the first column forward fails the check the player stays put.
   */
  @Nonnull
  private static Vector3d findSafeLanding(
      @Nonnull World world,
      @Nonnull Vector3d origin,
      double dirX,
      double dirZ,
      float maxDistance) {
    int startX = (int) Math.floor(origin.x());
    int startZ = (int) Math.floor(origin.z());
    int startY = (int) Math.floor(origin.y()) - 1;
    int lastSafeX = startX;
    int lastSafeZ = startZ;
    int lastSafeY = startY;
    // The direction is a unit vector, so each step advances one block and the step count equals
    // the distance in blocks. At least one column is always tried, even when the distance rounds
    // to 0.
    int totalSteps = Math.max(1, Math.round(maxDistance));
    for (int step = 1; step <= totalSteps; step++) {
      int candidateX = (int) Math.floor(origin.x() + dirX * step);
      int candidateZ = (int) Math.floor(origin.z() + dirZ * step);
      // Each step moves one unit along a unit direction, so on diagonals two steps in a row can
      // floor into the same column. Testing it again would compare the column with itself, so it
      // is skipped. Any failed check breaks the loop, so lastSafe is always the previous distinct
      // candidate.
      if (candidateX == lastSafeX && candidateZ == lastSafeZ) {
        continue;
      }
      Integer surfaceY = ChunkGeometry.groundHeightAt(world, candidateX, candidateZ);
      if (surfaceY == null) {
        // No ground height available — treat as a hard wall and stop here.
        break;
      }
      // The delta is measured from the last accepted column, not from the start. A gentle
      // staircase can therefore climb or drop much more than MAX_STEP_UP or MAX_STEP_DOWN in
      // total, as long as each move between neighbouring columns stays inside them. For the first
      // column, lastSafeY is floor(origin.y) - 1, the block under the caster's feet.
      int heightDelta = surfaceY - lastSafeY;
      if (heightDelta > MAX_STEP_UP) {
        // Wall / sheer ascent — stop the player at the last clean square.
        break;
      }
      if (heightDelta < -MAX_STEP_DOWN) {
        // Cliff / void — anything deeper than 8 blocks under the player's
        // foot is too dangerous to leap into.
        break;
      }
      if (!hasHeadroom(world, candidateX, candidateZ, surfaceY)) {
        // Cramped column (overhang, cave ceiling) — treat as a wall.
        break;
      }
      lastSafeX = candidateX;
      lastSafeZ = candidateZ;
      lastSafeY = surfaceY;
    }
    // The landing is the centre of the last accepted column, one block above its surface. If no
    // column passes, the result is the start column's centre at floor(origin.y). The caster is
    // then recentred in their own column rather than left at the exact origin.
    return new Vector3d(lastSafeX + 0.5, lastSafeY + 1, lastSafeZ + 0.5);
  }

  /** True when the {@link #HEADROOM_BLOCKS} cells above {@code groundY} are all empty (block id 0). */
  private static boolean hasHeadroom(@Nonnull World world, int x, int z, int groundY) {
    BlockChunk bchunk = ChunkGeometry.getBlockChunk(world, x, z);
    // If the column's chunk can't be read, the check fails, and findSafeLanding treats that as a
    // wall and stops.
    if (bchunk == null) {
      return false;
    }
    // With HEADROOM_BLOCKS at 2, this checks groundY + 1 and groundY + 2. Any non-zero block id in
    // either cell rejects the column.
    for (int dy = 1; dy <= HEADROOM_BLOCKS; dy++) {
      if (bchunk.getBlock(x, groundY + dy, z) != 0) {
        return false;
      }
    }
    return true;
  }

}
