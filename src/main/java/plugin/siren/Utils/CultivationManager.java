package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.AnimationUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import java.util.Locale;

import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.ProgressionProvider;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.TechniqueBuffComponent;
import plugin.siren.ECS.CultivationDifficulty;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.QiDeviationConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Dao.DaoEnlightenmentManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.QiDeviation.QiDeviationRiskManager;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Tribulation.TribulationOmen;
import plugin.siren.Utils.UI.CultivationHud;

/**
 * Utility helpers for progression of cultivation stats.
 */
public class CultivationManager {

  /** Modifier keys used on EntityStatMap. */
  private static final String HEALTH_MODIFIER_KEY = "Cultivation_Health";
  /**
   * Despite the name, the modifier stored under this key is the combined race and
   * breakthrough-quality multiplier.
   */
  private static final String RACE_HEALTH_MODIFIER_KEY = "Cultivation_Race_Health";
  // No longer written; any modifier under these keys is removed on every stat refresh.
  private static final String QI_PURITY_HEALTH_MODIFIER_KEY = "Cultivation_QiPurity_Health";
  private static final String DIFFICULTY_HEALTH_MODIFIER_KEY = "Cultivation_Difficulty_Health";

  /** Floor for scaled breakthrough durations. */
  private static final float MIN_BREAKTHROUGH_DURATION_MULTIPLIER = 0.1f;
  /**
   * Floors the race shortening of the tribulation strike interval at a tenth of the base.
   */
  private static final float MIN_TRIBULATION_INTERVAL_MULTIPLIER = 0.1f;

  // Ground-sit animation held on the Status slot while meditating.
  private static final String MEDITATION_ANIMATION_ID = "SitGround";

  // One-shot celebration particles spawned when a rank-up completes.
  private static final String BREAKTHROUGH_CELEBRATION_PARTICLE_ID = "Cultivation_BreakthroughBeam";
  private static final String ADVANCEMENT_CELEBRATION_PARTICLE_ID = "Cultivation_AdvancementBeam";

  /** Converts stage information to a linear level used by leaderboards / social APIs. */
  public static int getGlobalLevel(CultivationComponent component) {
    // Example: with 4 stages per realm, realm ordinal 2 and stage ordinal 1 give level 2 × 4 + 1 =
    // 9. Reordering either enum changes every level.
    return component.getRealm().ordinal() * CultivationStage.values().length + component.getStage().ordinal();
  }

  public static void setGlobalLevel(CultivationComponent component, int level) {
    int stageCount = CultivationStage.values().length;
    int maxLevel = CultivationRealm.values().length * stageCount - 1;
    // Clamped into [0, realms × stages − 1], so out-of-range input selects the first or last rank.
    // With 4 stages, level 9 splits into realm 2, stage 1.
    int clamped = Math.max(0, Math.min(level, maxLevel));
    component.setRealm(CultivationRealm.values()[clamped / stageCount]);
    component.setStage(CultivationStage.values()[clamped % stageCount]);
  }

  public static int getGlobalLevel(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
      CultivationComponent component) {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    return provider == null
        ? getGlobalLevel(component)
        : provider.getLevel(store, ref);
  }

  public static int getMaxGlobalLevel() {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    if (provider != null) {
      return provider.getMaxLevel();
    }
    // Equals realms × stages − 1, the same maximum that setGlobalLevel clamps to.
    return (CultivationRealm.values().length - 1) * CultivationStage.values().length
        + (CultivationStage.values().length - 1);
  }

  public static boolean isMaxLevel(CultivationComponent component) {
    CultivationRealm[] realms = CultivationRealm.values();
    CultivationStage[] stages = CultivationStage.values();
    return component.getRealm() == realms[realms.length - 1]
        && component.getStage() == stages[stages.length - 1];
  }

  public static boolean isMaxLevel(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
      CultivationComponent component) {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    return provider == null
        ? isMaxLevel(component)
        : provider.isMaxLevel(store, ref);
  }

  public static float getQi(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
      CultivationComponent component) {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    return provider == null ? component.getQi() : provider.getProgress(store, ref);
  }

  public static CultivationRealm getEffectiveRealm(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
      CultivationComponent component) {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    return provider == null ? component.getStoredRealm() : provider.getEquivalentRealm(store, ref);
  }

  /** Mirrors provider state into cheap component fields for the legacy facade. */
  public static void syncProviderCache(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
      CultivationComponent component) {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    if (provider == null) {
      if (component.hasProviderView()) {
        // Clears only when set, which avoids a write on every call while no provider is
        // registered.
        component.setProviderView(false, 0, 0);
      }
      return;
    }
    component.setProviderView(true, provider.getEquivalentRealm(store, ref).ordinal(), provider.getLevel(store, ref));
  }

  public static Message getRankLabel(ComponentAccessor<EntityStore> store,
      Ref<EntityStore> ref, CultivationComponent component) {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    return provider == null ? Text.of(component.getRealm().getTranslationKey()) : provider.getRankLabel(store, ref);
  }

  public static Message getSubRankLabel(ComponentAccessor<EntityStore> store,
      Ref<EntityStore> ref, CultivationComponent component) {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    if (provider == null) {
      return Text.of(component.getStage().getTranslationKey());
    }
    Message label = provider.getSubRankLabel(store, ref);
    // A provider may return null, and callers get an empty Message instead.
    return label == null ? Message.empty() : label;
  }

  /** Base Qi required for the next stage, before reductions and difficulty. */
  public static float getQiRequiredForNext(CultivationComponent component) {
    if (isMaxLevel(component)) {
      return Float.MAX_VALUE;
    }

    CultivationConfig config = Cultivation.getCultivationConfig().get();
    int realmIndex = component.getRealm().ordinal();
    int stageIndex = component.getStage().ordinal();

    // Exponential in both realm and stage. Base 100, realm multiplier 10 and growth 1.5 give 100 ×
    // 10 × 2.25 = 2250 at realm 1, stage 2.
    float required = (float) (config.getBaseQiRequirement()
        * Math.pow(config.getRealmBaseMultiplier(), realmIndex)
        * Math.pow(config.getSubstageGrowthRate(), stageIndex));

    // Harder break at peak stage.
    if (stageIndex == CultivationStage.values().length - 1) {
      required *= config.getRealmBreakthroughMultiplier();
    }

    return required;
  }

  /**
   * Provider-aware cost.
   * <p>
   * With an external provider, its own cost is used and only the difficulty
   * adder is applied on top.
   * <p>
   * Without a provider:
   * {@code final = ((baseline × (1 - reductionPercent / 100)) × (1 + difficulty / 100))},
   * with the reduction clamped so the cost never drops below the legacy floor.
   */
  public static float getQiRequiredForNext(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
      CultivationComponent component) {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    // The provider's cost is taken as-is and only the difficulty percent is added. Skill, legacy
    // buff and floor reductions apply only on the path below.
    if (provider != null) {
      float raw = provider.getProgressRequiredForNext(store, ref);
      float difficulty = getDifficultyQiCostPercent(getCurrentDifficulty(store, ref));
      return raw * (1f + difficulty / 100f);
    }

    // Default path — Cultivation owns progression.
    float fallback = getQiRequiredForNext(component);
    // Float.MAX_VALUE marks max level. It is returned unscaled, because scaling would turn the
    // sentinel into a finite cost or into Infinity.
    if (fallback == Float.MAX_VALUE) return fallback;

    // Sum every active Qi-cost-reduction effect.
    float reductionPercent = 0f;
    SkillTreeComponent skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
    if (skills != null) {
      reductionPercent += SkillTreeManager.getQiCostReductionPercent(skills);
    }
    // Legacy buff: honored only if not yet expired. Folds into the same total.
    if (component.getLegacyBuffExpiresAtMillis() > System.currentTimeMillis()
        && component.getLegacyBuffReductionPercent() > 0) {
      reductionPercent += component.getLegacyBuffReductionPercent();
    }

    // The floor is clamped to [0, 100] and the reduction to [0, 100 - floor], so the cost never
    // falls below floor percent of the baseline. With a floor of 50 and reductions summing to 70,
    // only 50 is applied. A negative total counts as 0.
    float floor = Math.max(0f, Math.min(100f,
        Cultivation.getLegacyConfig().get().getLegacyMinQiCostFloorPercent()));
    float cap = 100f - floor;
    reductionPercent = Math.max(0f, Math.min(cap, reductionPercent));

    // Reduction first, then difficulty, both multiplicative. A baseline of 1000 with reduction 50
    // and difficulty 20 gives 1000 × 0.5 × 1.2 = 600.
    float withReduction = fallback * (1f - (reductionPercent / 100f));
    float difficulty = getDifficultyQiCostPercent(getCurrentDifficulty(store, ref));
    return withReduction * (1f + (difficulty / 100f));
  }

  public static CultivationDifficulty getCurrentDifficulty(ComponentAccessor<EntityStore> store,
      Ref<EntityStore> ref) {
    CultivationSettingsComponent settings =
        store.getComponent(ref, CultivationSettingsComponent.getComponentType());
    // Entities without settings use DEFAULT, which adds 0 percent.
    return settings == null ? CultivationDifficulty.DEFAULT : settings.getDifficulty();
  }

  private static float getDifficultyQiCostPercent(CultivationDifficulty difficulty) {
    CultivationConfig config = Cultivation.getCultivationConfig().get();
    // A switch expression over the enum must cover every constant, so a new difficulty will not
    // compile until both switches handle it.
    return switch (difficulty) {
      case DEFAULT -> 0f;
      case SIMPLE -> config.getDifficultySimpleQiCostPercent();
      case DIFFICULT -> config.getDifficultyDifficultQiCostPercent();
    };
  }

  private static float getDifficultyStrengthConfigPercent(CultivationDifficulty difficulty) {
    CultivationConfig config = Cultivation.getCultivationConfig().get();
    return switch (difficulty) {
      case DEFAULT -> 0f;
      case SIMPLE -> config.getDifficultySimpleStrengthPercent();
      case DIFFICULT -> config.getDifficultyDifficultStrengthPercent();
    };
  }

  /**
   * Adds Qi and applies server progression modifiers such as race and skill bonuses.
   */
  public static float addQi(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
      CultivationComponent component, float amount, @Nullable PlayerRef playerRef) {
    return addQi(store, ref, component, amount, playerRef, false);
  }

  /**
   * Main cultivation-progression Qi entry point. Applies all gain multipliers,
   * fires the pre/post events, clamps to the dantian ceiling and records whether
   * the credited Qi came from an impure source.
   */
  public static float addQi(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
      CultivationComponent component, float amount, @Nullable PlayerRef playerRef, boolean impure) {
    // Non-positive amounts and max level return before any event fires or anything is recorded.
    if (amount <= 0 || isMaxLevel(store, ref, component)) return 0f;

    var race = getRace(store, ref);
    var raceConfig = Cultivation.getRaceConfig(race);
    float multiplier = 1f + (raceConfig.getQiGainRatePercentBonus() / 100f);
    // Every gain factor is multiplicative, so their order does not change the result, and the
    // pre-event sees the fully scaled amount. With race +20 and sect +10, 100 becomes 100 × 1.2 ×
    // 1.1 = 132 before the remaining factors.
    amount *= multiplier;

    var skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
    if (skills != null) amount *= SkillTreeManager.getQiGainMultiplier(skills);

    // Active pill Qi-gain multiplier, if any.
    var pillEffects = store.getComponent(ref, PillEffectComponent.getComponentType());
    if (pillEffects != null) {
      amount *= pillEffects.getActiveQiMultiplier(System.currentTimeMillis());
    }

    // Sect Qi bonus, computed live from the player's current sect.
    if (playerRef != null && playerRef.isValid()) {
      float sectBonus = SectManager.getQiBonusPercent(playerRef.getUuid());
      // Only a positive sect bonus is applied.
      if (sectBonus > 0f) amount *= 1f + sectBonus / 100f;
    }

    // Balanced Dao mastery scales the Qi gain.
    var dao = store.getComponent(ref, DaoComponent.getComponentType());
    if (dao != null) amount *= DaoManager.getBalanceQiMultiplier(dao, component);
    // Heavenly Dao raises the gain.
    amount *= 1f + DaoComprehensionManager.getHeavenlyFraction(store, ref)
        * (Cultivation.getDaoComprehensionConfig().get().getHeavenlyDaoQiGainPercentAtMax() / 100f);

    amount *= CultivationModifiers.qiGain(store, ref);

    var preEvt = new CultivationEvents.PreQiGainEvent(ref, playerRef, amount);
    if (!CultivationEvents.firePreQiGain(preEvt)) return 0f;
    amount = preEvt.amount();
    // A listener may cancel the gain or lower the amount. A non-positive result credits nothing.
    if (amount <= 0) return 0f;

    // Dantian injuries cap the Qi ceiling. Excess Qi above the ceiling is refused;
    // the returned amount reflects what was actually credited.
    float ceiling = MeridianInjuryManager.getQiCeiling(store, ref, component);
    if (ceiling < Float.MAX_VALUE) {
      float current = getQi(store, ref, component);
      float room = Math.max(0f, ceiling - current);
      // The excess is trimmed to the remaining room, and the refusal notice is sent even when part
      // of the amount was credited. With a ceiling of 500, Qi at 450 and a gain of 80, 50 is
      // credited.
      if (amount > room) {
        amount = room;
        MeridianInjuryManager.notifyDantianCeilingRefused(store, ref, playerRef);
        if (amount <= 0) return 0f;
      }
    }

    var providerForQi = CultivationAPI.getProgressionProvider();
    if (providerForQi != null) {
      providerForQi.addProgress(store, ref, amount, playerRef);
    } else {
      component.addQi(amount);
    }
    // Uses the amount after the ceiling trim, so refused Qi never counts toward purity.
    recordQiSourceQuality(component, amount, impure);
    refreshHud(store, ref, component);

    // Fire the post-gain event after the Qi has been applied.
    CultivationEvents.fireQiGain(new CultivationEvents.QiGainEvent(
        ref, playerRef, amount, getQi(store, ref, component)));
    // Warn a live player who has pushed into a ready-but-unstable ritual.
    warnIfRushingUnstable(store, ref, component, playerRef);
    // The credited amount can be smaller than the amount requested.
    return amount;
  }

  /**
   * Records credited Qi towards the rank-up purity tally; impure sources are
   * additionally counted as impure.
   */
  public static void recordQiSourceQuality(
      CultivationComponent component,
      float creditedAmount,
      boolean impure) {
    // Written as !(x > 0) so that NaN is rejected along with zero and negatives.
    if (!(creditedAmount > 0F)) return;
    component.setQiEarnedSinceRankUp(
        component.getQiEarnedSinceRankUp() + creditedAmount);
    if (impure) {
      component.setImpureQiSinceRankUp(
          component.getImpureQiSinceRankUp() + creditedAmount);
    }
  }

  /**
   * Warns live players who are not meditating and whose ready ritual has reached
   * the configured rush-warn instability. Throttled via the lastNotifiedInstability
   * marker so each instability percent is only announced once.
   */
  private static void warnIfRushingUnstable(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
      CultivationComponent component, @Nullable PlayerRef playerRef) {
    QiDeviationConfig qdc =
        Cultivation.getQiDeviationConfig().get();
    if (!QiDeviationRiskManager.isEnabled(qdc)) return;
    if (playerRef == null || !playerRef.isValid()) return;
    if (AdminBypass.isActive(playerRef)) return;

    var state = store.getComponent(ref, CultivationStateComponent.getComponentType());
    if (state == null || state.isMeditating()) return;

    // Advancement readiness counts only when the config extends the rush risk to advancements.
    boolean ready = isReadyForBreakthrough(store, ref, component)
        || (qdc.isDeviationRushOnAdvancement() && isReadyForAdvancement(store, ref, component));
    if (!ready) return;

    float costMax = getQiRequiredForNext(store, ref, component);
    float stability = QiDeviationRiskManager.getStability(
        component.getMeditatedQiSinceRankUp(), costMax, qdc);
    float instability = 1f - stability;
    if (instability < qdc.getDeviationRushWarnThreshold()) return;

    int percent = Math.round(instability * 100f);
    // Any change in the rounded percent, up or down, re-arms the warning. The marker is set before
    // the chance check, so a percent whose chance rounds to 0 stays marked without a message being
    // sent.
    if (percent == state.getLastNotifiedInstability()) return;     // already warned at this level
    state.setLastNotifiedInstability(percent);

    float chance = QiDeviationRiskManager.getRiskChance(
        stability, component.getRealm().ordinal(), qdc);
    int chancePercent = Math.round(chance * 100f);
    if (chancePercent <= 0) return;

    playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.rushUnstable")
        .param("percent", String.valueOf(chancePercent)));
    NotificationUtil.sendNotification(playerRef.getPacketHandler(),
        Text.of("server.cultivation.deviation.notice.rushUnstable"),
        null, null, null, NotificationStyle.Warning);
  }

  /** Keeps the per-player fastest breakthrough record. */
  public static void recordBreakthroughCompletion(ComponentAccessor<EntityStore> store,
                                                    Ref<EntityStore> ref,
                                                    CultivationComponent cultivation,
                                                    float elapsed) {
    // Zero or negative elapsed times are ignored.
    if (elapsed <= 0f) return;
    // A negative stored value means no record yet, so the first positive time always wins.
    if (cultivation.getFastestBreakthroughSeconds() < 0f
        || elapsed < cultivation.getFastestBreakthroughSeconds()) {
      cultivation.setFastestBreakthroughSeconds(elapsed);
    }
  }

  /** Keeps the longest single-meditation-streak record. */
  public static void recordMeditationStreakEnd(ComponentAccessor<EntityStore> store,
                                                 Ref<EntityStore> ref,
                                                 CultivationComponent cultivation,
                                                 CultivationStateComponent state) {
    float streak = state.getMeditationSeconds();
    // Only a strictly longer streak replaces the record.
    if (streak > cultivation.getLongestMeditationStreakSeconds()) {
      cultivation.setLongestMeditationStreakSeconds(streak);
    }
  }

  /** Whether the player has enough Qi to begin a breakthrough attempt. */
  public static boolean isReadyForBreakthrough(CultivationComponent component) {
    // Breakthrough readiness requires PEAK and advancement readiness excludes it, so at most one
    // of the two holds for any rank.
    if (isMaxLevel(component) || component.getStage() != CultivationStage.PEAK) {
      return false;
    }
    // This overload compares against the base cost without reductions or difficulty. The
    // store-aware overload uses the full cost.
    return component.getQi() >= getQiRequiredForNext(component);
  }

  public static boolean isReadyForBreakthrough(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
      CultivationComponent component) {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    if (provider != null) {
      return provider.isReadyForBreakthrough(store, ref);
    }
    if (isMaxLevel(component) || component.getStage() != CultivationStage.PEAK) {
      return false;
    }
    return component.getQi() >= getQiRequiredForNext(store, ref, component);
  }

  public static boolean isReadyForAdvancement(CultivationComponent component) {
    if (isMaxLevel(component) || component.getStage() == CultivationStage.PEAK) {
      return false;
    }
    return component.getQi() >= getQiRequiredForNext(component);
  }

  public static boolean isReadyForAdvancement(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
      CultivationComponent component) {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    if (provider != null) {
      return provider.isReadyForAdvancement(store, ref);
    }
    if (isMaxLevel(component) || component.getStage() == CultivationStage.PEAK) {
      return false;
    }
    return component.getQi() >= getQiRequiredForNext(store, ref, component);
  }

  /**
   * Player-specific breakthrough duration: realm scaling, race reduction,
   * ritual-speed and pill multipliers.
   */
  public static float getBreakthroughDurationSeconds(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
      CultivationComponent component) {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    if (provider != null) {
      return provider.getBreakthroughDurationSeconds(store, ref);
    }
    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
    int realmIndex = component.getRealm().ordinal();
    // Example: base 60 s, realm multiplier 2 and realm index 3 give 480 s. A 25 percent race
    // reduction brings that to 360 s, and the ritual-speed and pill multipliers follow.
    float base = (float) (config.getBreakthroughBaseSeconds()
        * Math.pow(config.getBreakthroughDurationRealmMultiplier(), realmIndex));

    var race = getRace(store, ref);
    RaceConfig raceConfig = Cultivation.getRaceConfig(race);
    // Floored at 0.1 so a race reduction of 90 percent or more still leaves a tenth of the base.
    float multiplier = Math.max(MIN_BREAKTHROUGH_DURATION_MULTIPLIER,
        1f - (raceConfig.getBreakthroughDurationPercentReduction() / 100f));

    float skillTreeMultiplier = getRitualSpeedMultiplier(store, ref);
    // The pill multiplier is the only factor here without a floor.
    return base * multiplier * skillTreeMultiplier * getPillRitualMultiplier(store, ref);
  }

  /** Duration of a stage advancement ritual. Scaled by realm and race. */
  public static float getAdvancementDurationSeconds(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
      CultivationComponent component) {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    if (provider != null) {
      return provider.getAdvancementDurationSeconds(store, ref);
    }
    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
    int realmIndex = component.getRealm().ordinal();
    float base = (float) (config.getAdvancementBaseSeconds()
        * Math.pow(config.getAdvancementDurationRealmMultiplier(), realmIndex));

    var race = getRace(store, ref);
    RaceConfig raceConfig = Cultivation.getRaceConfig(race);
    // Advancement uses the race's breakthrough-duration reduction as well.
    float multiplier = Math.max(MIN_BREAKTHROUGH_DURATION_MULTIPLIER,
        1f - (raceConfig.getBreakthroughDurationPercentReduction() / 100f));

    // Same multiplicative layering as the breakthrough path — see
    // {@link #getBreakthroughDurationSeconds}.
    float skillTreeMultiplier = getRitualSpeedMultiplier(store, ref);
    return base * multiplier * skillTreeMultiplier * getPillRitualMultiplier(store, ref);
  }

  /** Active pill ritual-duration multiplier, or 1 without pill effects. */
  private static float getPillRitualMultiplier(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref) {
    var pillEffects = store.getComponent(ref, PillEffectComponent.getComponentType());
    return pillEffects == null ? 1f : pillEffects.getActiveRitualMultiplier(System.currentTimeMillis());
  }

  /**
   * Combined ritual-speed multiplier shared by the breakthrough and advancement
   * durations: the skill-tree ritual speed times the ritual-difficulty modifier,
   * floored at the minimum duration multiplier.
   */
  private static float getRitualSpeedMultiplier(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref) {
    float modifier = CultivationModifiers.ritualDifficulty(store, ref);
    var skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
    float skillMul = skills == null ? 1f : SkillTreeManager.getRitualSpeedMultiplier(skills);
    // The skill and difficulty product has its own 0.1 floor, separate from the race floor, so the
    // two floors can stack to 0.01.
    return Math.max(MIN_BREAKTHROUGH_DURATION_MULTIPLIER, skillMul * modifier);
  }

  /** Quick race lookup helper. */
  public static PlayerRace getRace(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref) {
    RaceComponent rc = store.getComponent(ref, RaceComponent.getComponentType());
    // Entities without a race component are treated as HUMAN.
    return rc == null ? PlayerRace.HUMAN : rc.getRace();
  }

  // ==================== Tribulation scaling ====================

  /** Whether the rolled tribulation omen for this player is a storm. */
  private static boolean isStormOmenActive(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref) {
    CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
    return state != null && state.getTribulationOmen() == TribulationOmen.STORM;
  }

  /**
   * Tribulation strike damage as a percent of max health, scaled by realm and
   * multiplied by Karma, Heavenly Dao, ritual difficulty, the storm omen and
   * reclusive mode.
   */
  public static float getTribulationDamagePercent(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
      int realmIndex, float baseDamagePercent, BreakthroughConfig config) {
    // Example: base 5 percent, realm multiplier 1.5 and realm index 2 give 11.25. A Karma fraction
    // of 0.5 with 40 percent at max multiplies that by 1.2, to 13.5. Each later factor multiplies
    // on top.
    float scaled = baseDamagePercent
        * (float) Math.pow(config.getTribulationDamageRealmMultiplier(), realmIndex);
    var daoC = store.getComponent(ref, DaoComponent.getComponentType());
    float karma = daoC == null ? 0F : DaoManager.getKarmaFraction(daoC);
    if (karma > 0F) {
      scaled *= 1F + karma * (Cultivation.getDaoConfig().get().getKarmaTribulationDamagePercentAtMax() / 100F);
    }
    // Heavenly Dao raises the damage further, same shape.
    float hv = DaoComprehensionManager.getHeavenlyFraction(store, ref);
    if (hv > 0F) {
      scaled *= 1F + hv * (Cultivation.getDaoComprehensionConfig().get()
          .getHeavenlyDaoTribulationDamagePercentAtMax() / 100F);
    }
    scaled *= CultivationModifiers.ritualDifficulty(store, ref);
    if (config.isTribulationStormOmenEnabled() && isStormOmenActive(store, ref)) {
      scaled *= config.getTribulationStormOmenDamageMultiplier();
    }
    if (ReclusiveManager.isEnabled()) {
      scaled *= ReclusiveManager.getTribulationDamageMultiplier();
    }
    return scaled;
  }

  /**
   * Seconds between tribulation lightning strikes for a given breakthrough
   * duration. Karma, Heavenly Dao and the storm omen add extra strikes over the
   * duration, which shortens the interval; reclusive mode scales the result.
   */
  public static float getTribulationStrikeIntervalSeconds(ComponentAccessor<EntityStore> store,
                                                           Ref<EntityStore> ref, BreakthroughConfig config,
                                                           float requiredSeconds) {
    float base = config.getTribulationStrikeIntervalSeconds();
    var race = getRace(store, ref);
    var raceConfig = Cultivation.getRaceConfig(race);
    float shorten = raceConfig.getTribulationStrikeIntervalPercentBonus();
    // The race shortening is floored at 0.1, so a bonus of 90 percent or more still keeps a tenth
    // of the base interval.
    float multiplier = Math.max(MIN_TRIBULATION_INTERVAL_MULTIPLIER, 1f - (shorten / 100f));
    base *= multiplier;
    // With a non-positive interval or duration there is no strike count to add to. The extras are
    // skipped and only the reclusive scaling applies.
    if (base <= 0f || requiredSeconds <= 0f) return applyReclusiveIntervalMultiplier(base);

    // Extra strikes: Karma + Heavenly Dao + storm omen, summed.
    var daoC = store.getComponent(ref, DaoComponent.getComponentType());
    // Karma adds strikes only while Karma is enabled and the entity has a Dao component.
    float karmaExtra = daoC == null || !DaoManager.isKarmaEnabled() ? 0F : DaoManager.getKarmaFraction(daoC)
        * Cultivation.getDaoConfig().get().getKarmaTribulationExtraStrikesAtMax();
    float hvExtra = DaoComprehensionManager.getHeavenlyFraction(store, ref)
        * Cultivation.getDaoComprehensionConfig().get().getHeavenlyDaoTribulationExtraStrikesAtMax();
    float extra = karmaExtra + hvExtra
        + (config.isTribulationStormOmenEnabled() && isStormOmenActive(store, ref)
        ? config.getTribulationStormOmenExtraStrikes()
        : 0f);
    if (extra <= 0f) return applyReclusiveIntervalMultiplier(base);
    // Extra strikes are spread over the same duration. A base of 10 s with a 20 percent race bonus
    // gives 8 s. Over 80 s that is 10 strikes; 2 extra make 12, an interval of 80 / 12 ≈ 6.67 s.
    float baseStrikes = requiredSeconds / base;
    return applyReclusiveIntervalMultiplier(requiredSeconds / (baseStrikes + extra));
  }

  /** Divides the strike interval by the reclusive multiplier while reclusive mode is enabled. */
  private static float applyReclusiveIntervalMultiplier(float intervalSeconds) {
    // A reclusive multiplier above 1 shortens the interval and so yields more strikes over the
    // same duration.
    return ReclusiveManager.isEnabled()
        ? intervalSeconds / ReclusiveManager.getTribulationIntervalMultiplier()
        : intervalSeconds;
  }

  /**
   * Forecast of a realm tribulation for the player's current state, using the
   * same formulas the trial runs by.
   */
  public record TribulationEstimate(float perStrikePercent, int expectedStrikes,
                                     float totalPercent) {}

  /** Computes the tribulation forecast via {@link #getTribulationDamagePercent}/{@link #getBreakthroughDurationSeconds}. */
  public static TribulationEstimate estimateTribulationOutcome(ComponentAccessor<EntityStore> store,
      Ref<EntityStore> ref, CultivationComponent cult, BreakthroughConfig config) {
    int realmIndex = cult.getRealm().ordinal();
    float perStrike = getTribulationDamagePercent(store, ref, realmIndex,
        config.getTribulationDamagePercentOfMaxHealth(), config);
    float duration = getBreakthroughDurationSeconds(store, ref, cult);
    float interval = getTribulationStrikeIntervalSeconds(store, ref, config, duration);
    // At least one strike is always forecast, and a non-positive interval also forecasts one. 80 s
    // at a 6.67 s interval rounds to 12 strikes.
    int strikes = interval > 0f ? Math.max(1, Math.round(duration / interval)) : 1;
    // The total is per-strike damage times the strike count. 12 strikes at 13.5 percent forecast
    // 162 percent of max health.
    return new TribulationEstimate(perStrike, strikes, perStrike * strikes);
  }

  /**
   * Finalizes a successful breakthrough. With a provider, the provider performs
   * the advance; otherwise the Qi cost is paid and the stage advanced here.
   */
  public static void completeBreakthrough(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
                                          CultivationComponent component,
                                          @Nullable PlayerRef playerRef) {
    var provider = CultivationAPI.getProgressionProvider();
    if (provider != null) {
      CultivationRealm fromRealm = provider.getEquivalentRealm(store, ref);
      // Read before the provider advances, so the difficulty milestone weighs the cost of the rank
      // being left.
      float providerRequiredQi = provider.getProgressRequiredForNext(store, ref);
      var preEvt = new CultivationEvents.PreBreakthroughEvent(
          ref, playerRef, fromRealm, fromRealm, providerRequiredQi);
      if (!CultivationEvents.firePreBreakthrough(preEvt)) return;
      // Quality modifiers are stored before the provider advances, and the impurity penalty is
      // computed after it.
      applyBreakthroughQualityModifiers(store, ref, component);
      provider.completeBreakthrough(store, ref, playerRef);
      float providerImpurityPenaltyPercent = applyBreakthroughImpurityPenalty(component);
      if (playerRef != null && playerRef.isValid() && providerImpurityPenaltyPercent > 0F) {
        playerRef.sendMessage(Text.of("server.cultivation.playerMsg.breakthroughImpurityPenalty")
            .param("percent", String.valueOf(Math.round(providerImpurityPenaltyPercent))));
      }
      // HUD-only mirror; the provider owns authoritative advancement.
      component.setMeditatedQiSinceRankUp(0F);
      recordDifficultyMilestone(component, getCurrentDifficulty(store, ref), providerRequiredQi);
      resetDifficultyTracking(component);
      sendBreakthroughQualityMessage(playerRef, component);
      applyRealmStats(store, ref, component);
      grantSkillPoints(store, ref, true); // breakthrough → bonus node point
      // Grant the breakthrough technique for this realm, if any.
      TechniqueUnlockManager.grantBreakthroughArt(store, ref, playerRef);
      // Breakthrough → heavenly Dao.
      DaoEnlightenmentManager.gainHeavenly(store, ref,
          Cultivation.getDaoComprehensionConfig().get().getHeavenlyDaoPerBreakthrough(), playerRef);
      refreshHud(store, ref, component);
      spawnCelebrationParticle(store, ref, BREAKTHROUGH_CELEBRATION_PARTICLE_ID);
      CultivationEvents.fireBreakthrough(new CultivationEvents.BreakthroughEvent(
          ref, playerRef, provider.getEquivalentRealm(store, ref)));
      return;
    }

    // Cancellable pre-event; a listener may also override the Qi cost. If it
    // refuses the breakthrough, bail before any state mutation.
    float required = getQiRequiredForNext(store, ref, component);
    CultivationRealm fromRealm = component.getRealm();
    // Assumes the current realm is not the last one. isReadyForBreakthrough returns false at max
    // level.
    CultivationRealm toRealm = CultivationRealm.values()[fromRealm.ordinal() + 1];
    var preEvt = new CultivationEvents.PreBreakthroughEvent(
        ref, playerRef, fromRealm, toRealm, required);
    if (!CultivationEvents.firePreBreakthrough(preEvt)) return;
    required = preEvt.qiCost();

    // Apply the progression: subtract the Qi cost and advance the stage.
    component.setQi(Math.max(0, component.getQi() - required));
    advanceStage(component);
    float impurityPenaltyPercent = applyBreakthroughImpurityPenalty(component);
    // Fresh meditated-Qi tally on the new stage.
    component.setMeditatedQiSinceRankUp(0F);
    // The breakthrough's own cost joins the average before the window is reset, so its difficulty
    // still counts toward the stored strength.
    recordDifficultyMilestone(component, getCurrentDifficulty(store, ref), required);
    resetDifficultyTracking(component);
    // Must precede applyRealmStats, which folds the quality percents into the health and damage
    // multipliers.
    applyBreakthroughQualityModifiers(store, ref, component);
    applyRealmStats(store, ref, component);
    grantSkillPoints(store, ref, true); // breakthrough → bonus node point
    refreshHud(store, ref, component);
    spawnCelebrationParticle(store, ref, BREAKTHROUGH_CELEBRATION_PARTICLE_ID);
    if (playerRef != null && playerRef.isValid()) {
      // Sent after advanceStage, so the realm named is the new one.
      playerRef.sendMessage(Text.of("server.cultivation.playerMsg.breakthrough")
          .param("realm", Text.of(component.getRealm().getTranslationKey())));
      if (impurityPenaltyPercent > 0F) {
        playerRef.sendMessage(Text.of("server.cultivation.playerMsg.breakthroughImpurityPenalty")
            .param("percent", String.valueOf(Math.round(impurityPenaltyPercent))));
      }
      sendBreakthroughQualityMessage(playerRef, component);
    }
    // Grant this realm's breakthrough technique, if any.
    TechniqueUnlockManager.grantBreakthroughArt(store, ref, playerRef);
    // Breakthrough → heavenly Dao.
    DaoEnlightenmentManager.gainHeavenly(store, ref,
        Cultivation.getDaoComprehensionConfig().get().getHeavenlyDaoPerBreakthrough(), playerRef);

    CultivationEvents.fireBreakthrough(new CultivationEvents.BreakthroughEvent(
        ref, playerRef, component.getRealm()));
    // Check whether this realm unlocks any milestone.
    CultivationMilestones.onRealmReached(component.getRealm(), playerRef);
  }

  /** Converts this rank-up's impure Qi share into the breakthrough impurity penalty and resets the tally. */
  private static float applyBreakthroughImpurityPenalty(CultivationComponent component) {
    float earned = component.getQiEarnedSinceRankUp();
    float impure = component.getImpureQiSinceRankUp();
    // The impure share is clamped to [0, 1], and nothing earned means no penalty. Earned 1000 with
    // 250 impure and a 40 percent maximum gives a 10 percent penalty.
    float fraction = earned > 0F ? Math.max(0F, Math.min(1F, impure / earned)) : 0F;
    var cfg = Cultivation.getCultivationConfig().get();
    float penalty = fraction * cfg.getBreakthroughImpurityMaxPenaltyPercent();
    // Overwrites the previous penalty rather than adding to it. completeAdvancement does not clear
    // this tally, so it keeps growing until the next breakthrough.
    component.setBreakthroughImpurityPenaltyPercent(penalty);
    component.setQiEarnedSinceRankUp(0F);
    component.setImpureQiSinceRankUp(0F);
    return penalty;
  }

  /** Current pure share of the Qi earned since the last rank-up, as a percent. */
  public static float getCurrentQiPurityPercent(CultivationComponent component) {
    float earned = component.getQiEarnedSinceRankUp();
    float impure = component.getImpureQiSinceRankUp();
    // Reads 100 when nothing has been earned yet. 250 impure out of 1000 reads 75.
    return 100F * (1F - (earned > 0F ? impure / earned : 0F));
  }

  /** Clears the Qi purity tally. */
  public static void resetQiPurityTracking(CultivationComponent component) {
    component.setQiEarnedSinceRankUp(0F);
    component.setImpureQiSinceRankUp(0F);
  }

  /**
   * Records one rank-up milestone. Qi paid is the weight of the difficulty
   * strength in the running weighted average.
   */
  public static void recordDifficultyMilestone(CultivationComponent component,
      CultivationDifficulty actualDifficulty, float qiCostPaid) {
    float weight = Math.max(0F, qiCostPaid);
    // Qi-weighted average. A SIMPLE rank-up at -10 percent paying 1000 Qi and a DIFFICULT one at
    // +20 percent paying 3000 give (-10000 + 60000) / 4000 = 12.5 percent. A negative cost weighs
    // 0.
    component.setDifficultyStrengthPercentSum(component.getDifficultyStrengthPercentSum()
        + getDifficultyStrengthConfigPercent(actualDifficulty) * weight);
    component.setDifficultyQiWeightSum(component.getDifficultyQiWeightSum() + weight);
    float totalWeight = component.getDifficultyQiWeightSum();
    // With zero total weight the strength is 0, which avoids a division by zero.
    component.setDifficultyStrengthPercent(totalWeight <= 0F
        ? 0F
        : component.getDifficultyStrengthPercentSum() / totalWeight);
  }

  /** Clears the weighted-average window. */
  public static void resetDifficultyTracking(CultivationComponent component) {
    // Only the running sums are cleared. The averaged strength percent stays until the next
    // milestone replaces it.
    component.setDifficultyStrengthPercentSum(0F);
    component.setDifficultyQiWeightSum(0F);
  }

  /**
   * Stores the breakthrough-quality modifiers on the component: the location and
   * timing percents latched at ritual start, the tribulation performance scored
   * now, and the sacrifice penalty of this attempt.
   */
  private static void applyBreakthroughQualityModifiers(ComponentAccessor<EntityStore> store,
      Ref<EntityStore> ref, CultivationComponent component) {
    var cfg = Cultivation.getCultivationConfig().get();
    var state = store.getComponent(ref, CultivationStateComponent.getComponentType());
    // Location percent latched when the ritual began (0 without state).
    component.setLocationStrengthPercent(state == null ? 0F : state.getLatchedLocationStrengthPercent());
    component.setTribulationPerformancePercent(
        computeTribulationPerformancePercent(store, ref, state, cfg));
    // Timing percent latched when the ritual began (0 without state).
    component.setAuspiciousTimingPercent(state == null ? 0F : state.getLatchedAuspiciousTimingPercent());
    component.setSacrificePenaltyPercent(computeSacrificePenaltyPercent(state, cfg));
  }

  /**
   * Location strength for the player's current chunk: +1 when the spirit vein
   * reads tier 2, +1 when the player's sect holds the chunk.
   */
  public static float computeLocationStrengthPercent(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref) {
    TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
    if (transform == null) return 0F;
    World world = store.getExternalData().getWorld();
    if (world == null) return 0F;
    Vector3d pos = transform.getPosition();
    // Math.floor before the int cast maps negative coordinates to the block below. For example,
    // -0.5 becomes -1, while a bare cast gives 0 and can pick the neighbouring chunk.
    int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
    int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
    long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);
    float percent = 0F;
    ChunkStore chunkStore = world.getChunkStore();
    var chunkRef = chunkStore.getChunkReference(chunkIndex);
    var reading = SpiritVeinManager.read(chunkStore.getStore(), chunkRef, chunkIndex,
        world.getWorldConfig().getSeed(), System.currentTimeMillis());
    // The result ranges from 0 to 2: one point for a tier-2 vein reading and one for a chunk held
    // by the player's sect. An entity without a valid PlayerRef can only get the vein point.
    if (reading.tier() == 2) percent += 1F;
    var playerRef = store.getComponent(ref, PlayerRef.getComponentType());
    if (playerRef != null && playerRef.isValid()) {
      Sect sect = SectManager.getSectOf(playerRef.getUuid());
      if (sect != null && SectManager.holdsChunk(sect, world.getName(), chunkX, chunkZ)) {
        percent += 1F;
      }
    }
    return percent;
  }

  /**
   * Whether the player's current chunk has enough vein Qi to break through.
   * Admin bypass always qualifies.
   */
  public static boolean isOnQualifyingBreakthroughVein(ComponentAccessor<EntityStore> store,
                                                        Ref<EntityStore> ref,
                                                        @Nullable PlayerRef playerRef) {
    // The bypass is checked first, so it qualifies even without a transform or world.
    if (AdminBypass.isActive(playerRef)) return true;
    TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
    var world = store.getExternalData().getWorld();
    if (transform == null || world == null) return false;
    Vector3d pos = transform.getPosition();
    int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
    int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
    long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);
    ChunkStore chunkStore = world.getChunkStore();
    var chunkRef = chunkStore.getChunkReference(chunkIndex);
    var reading = SpiritVeinManager.read(chunkStore.getStore(), chunkRef, chunkIndex,
        world.getWorldConfig().getSeed(), System.currentTimeMillis());
    var cfg = Cultivation.getBreakthroughConfig().get();
    // Inclusive: chunk Qi equal to the configured minimum qualifies.
    return reading.qi() >= cfg.getBreakthroughMinChunkQi();
  }

  /**
   * Tribulation performance: the current health fraction minus the share of the
   * potion cap consumed, normalized to [0, 1] and mapped linearly onto
   * [minPercent, maxPercent].
   */
  private static float computeTribulationPerformancePercent(ComponentAccessor<EntityStore> store,
                                                            Ref<EntityStore> ref,
                                                            @Nullable CultivationStateComponent state,
                                                            CultivationConfig cfg) {
    // Without a health stat, or with a non-positive max, the player is scored as if at full
    // health.
    float healthFrac = 1f;
    EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
    if (stats != null) {
      EntityStatValue hp = stats.get(DefaultEntityStatTypes.getHealth());
      if (hp != null && hp.getMax() > 0F) {
        healthFrac = Math.max(0F, Math.min(1F, hp.get() / hp.getMax()));
      }
    }
    int potions = state == null ? 0 : state.getTribulationPotionsConsumed();
    int maxPotions = cfg.getTribulationPerformancePotionCap();
    // Potions above the cap count as the cap, so t runs from 0 with none used to 1 at the cap.
    float t = (float) Math.min(potions, maxPotions) / maxPotions; // 0 none → 1 max
    // The score puts health and potion use on one [0, 1] scale. Full health with no potions gives
    // 1, full health at the cap gives 0.5, and no health at the cap gives 0. For health 0.6 and 2
    // of 4 potions, t is 0.5 and the score is 0.55. With a range of -10 to +10 that maps to +1
    // percent.
    float score = (healthFrac - t + 1f) / 2f;
    score = Math.max(0f, Math.min(1f, score));
    return cfg.getTribulationPerformanceMinPercent()
        + score * (cfg.getTribulationPerformanceMaxPercent()
        - cfg.getTribulationPerformanceMinPercent());
  }

  /**
   * Auspicious timing: the secret-realm percent when an open secret realm covers
   * the player's chunk; otherwise the weather-resonance percent when the natural
   * weather matches the player's chosen Dao element; otherwise 0.
   */
  public static float computeAuspiciousTimingPercent(ComponentAccessor<EntityStore> store,
                                                      Ref<EntityStore> ref,
                                                      CultivationComponent component,
                                                      CultivationConfig cfg,
                                                      @Nullable String naturalWeatherId) {
    TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
    var world = store.getExternalData().getWorld();
    if (transform != null && world != null) {
      Vector3d pos = transform.getPosition();
      int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
      int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
      // A covering open secret realm returns at once. The weather resonance is never added to it.
      if (SecretRealmManager.getOpenSite(world.getName(), chunkX, chunkZ) != null) {
        return cfg.getAuspiciousSecretRealmPercent();
      }
    }
    if (DaoManager.isEnabled()) {
      var dao = store.getComponent(ref, DaoComponent.getComponentType());
      if (dao != null) {
        // Resonance reads the natural weather id.
        DaoElement wx = DaoManager.elementForWeather(naturalWeatherId);
        // Only a match with the chosen element counts. A weather id with no element gives null and
        // no bonus.
        if (wx != null && wx == dao.getChosenElement()) {
          return cfg.getAuspiciousWeatherResonancePercent();
        }
      }
    }
    return 0F;
  }

  /**
   * Sacrifice penalties of this attempt: the per-use item penalty bounded by the
   * configured item maximum, plus the ward pill penalty if one was used, bounded
   * by the configured total floor.
   */
  private static float computeSacrificePenaltyPercent(@Nullable CultivationStateComponent state,
                                                       CultivationConfig cfg) {
    // No state means no sacrifices, hence no penalty.
    if (state == null) return 0F;
    float penalty = 0F;
    int uses = state.getSacrificeUseCount();
    if (uses > 0) {
      // Example: -5 per use over 4 uses is -20, which the item maximum of -15 bounds to -15. A -10
      // ward pill makes -25, and a total floor of -20 gives -20.
      float total = cfg.getSacrificeItemPenaltyPercent() * uses;
      // Max because penalties are configured as negative percents.
      penalty += Math.max(cfg.getSacrificeItemPenaltyMaxPercent(), total);
    }
    if (state.isWardPillUsedThisAttempt()) {
      penalty += cfg.getSacrificeWardPillPenaltyPercent();
    }
    return Math.max(cfg.getSacrificeTotalPenaltyFloorPercent(), penalty);
  }

  /**
   * The net quality multiplier of the four breakthrough-quality sources:
   * (1+loc)(1+perf)(1+time)(1+sac) − 1, as a percent.
   */
  public static float getBreakthroughQualityNetPercent(CultivationComponent component) {
    float loc = (1f + component.getLocationStrengthPercent() / 100f);
    float perf = (1f + component.getTribulationPerformancePercent() / 100f);
    float time = (1f + component.getAuspiciousTimingPercent() / 100f);
    float sac = (1f + component.getSacrificePenaltyPercent() / 100f);
    // The sources compound rather than add. +2, +5, 0 and -10 give 1.02 × 1.05 × 1.0 × 0.9 ≈
    // 0.964, a net of about -3.6 percent.
    return (loc * perf * time * sac - 1f) * 100f;
  }

  /** Sends the breakthrough quality summary. Skips when the player is missing or invalid. */
  private static void sendBreakthroughQualityMessage(@Nullable PlayerRef playerRef,
                                                      CultivationComponent component) {
    if (playerRef == null || !playerRef.isValid()) return;
    playerRef.sendMessage(Text.of("server.cultivation.playerMsg.breakthroughQuality")
        .param("location", formatSignedPercent(component.getLocationStrengthPercent()))
        .param("tribulation", formatSignedPercent(component.getTribulationPerformancePercent()))
        .param("timing", formatSignedPercent(component.getAuspiciousTimingPercent()))
        .param("sacrifice", formatSignedPercent(component.getSacrificePenaltyPercent()))
        .param("net", formatSignedPercent(getBreakthroughQualityNetPercent(component))));
  }

  /** Signed percent for chat: "0" / "+3.5" / "-10.0". Rounds to 0.1 to avoid float noise. */
  public static String formatSignedPercent(float percent) {
    // Math.round yields whole tenths, so -0.04 becomes 0 and prints "0" rather than "-0.0".
    // Locale.ROOT keeps the decimal separator a period whatever the server locale.
    float r = Math.round(percent * 10f) / 10f;
    if (r == 0f) return "0";
    return String.format(Locale.ROOT, "%+.1f", r);
  }

  /**
   * Abandons an in-progress ritual without awarding its result. If sacrifices
   * were used during a breakthrough attempt, the Qi barrier is cleared too.
   */
  public static void abandonBreakthroughRitual(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
                                                @Nullable CultivationStateComponent state) {
    // The Qi barrier is cleared only for a breakthrough attempt that used sacrifices. Progress is
    // reset for any non-null state.
    if (state != null && state.isBreakthroughAttempting() && state.getSacrificeUseCount() > 0) {
      var buffs = store.getComponent(ref, TechniqueBuffComponent.getComponentType());
      if (buffs != null) buffs.clearQiBarrier();
    }
    if (state != null) state.resetBreakthroughProgress();
  }

  public static void completeAdvancement(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
                                         CultivationComponent component,
                                         @Nullable PlayerRef playerRef) {
    var provider = CultivationAPI.getProgressionProvider();
    if (provider != null) {
      CultivationRealm realm = provider.getEquivalentRealm(store, ref);
      float required = provider.getProgressRequiredForNext(store, ref);
      var preEvt = new CultivationEvents.PreAdvancementEvent(
          ref, playerRef, realm, component.getStage(), component.getStage(), required);
      if (!CultivationEvents.firePreAdvancement(preEvt)) return;
      provider.completeAdvancement(store, ref, playerRef);
      // HUD-only mirror; the provider owns authoritative advancement.
      component.setMeditatedQiSinceRankUp(0F);
      // Same rule on the provider path: the milestone is recorded but the window is not reset.
      recordDifficultyMilestone(component, getCurrentDifficulty(store, ref), required);
      applyRealmStats(store, ref, component);
      grantSkillPoints(store, ref, false);
      // Advancement → heavenly Dao.
      DaoEnlightenmentManager.gainHeavenly(store, ref,
          Cultivation.getDaoComprehensionConfig().get().getHeavenlyDaoPerAdvancement(), playerRef);
      refreshHud(store, ref, component);
      spawnCelebrationParticle(store, ref, ADVANCEMENT_CELEBRATION_PARTICLE_ID);
      CultivationEvents.fireAdvancement(new CultivationEvents.AdvancementEvent(
          ref, playerRef, provider.getEquivalentRealm(store, ref), component.getStage()));
      return;
    }

    float required = getQiRequiredForNext(store, ref, component);
    CultivationStage fromStage = component.getStage();
    // Assumes the current stage is not PEAK. isReadyForAdvancement returns false at PEAK.
    CultivationStage toStage = CultivationStage.values()[fromStage.ordinal() + 1];
    var preEvt = new CultivationEvents.PreAdvancementEvent(
        ref, playerRef, component.getRealm(), fromStage, toStage, required);
    if (!CultivationEvents.firePreAdvancement(preEvt)) return;
    required = preEvt.qiCost();
    component.setQi(Math.max(0, component.getQi() - required));
    advanceStage(component);
    // Fresh meditated-Qi tally on the new stage.
    component.setMeditatedQiSinceRankUp(0F);
    // Advancements only add to the window. It is reset at breakthroughs, so the average spans
    // every rank-up since the last breakthrough.
    recordDifficultyMilestone(component, getCurrentDifficulty(store, ref), required);
    // Advancement leaves the impurity penalty and quality percents of the last breakthrough in
    // place. They are reapplied here together with the new level bonus.
    applyRealmStats(store, ref, component);
    grantSkillPoints(store, ref, false);
    refreshHud(store, ref, component);
    spawnCelebrationParticle(store, ref, ADVANCEMENT_CELEBRATION_PARTICLE_ID);
    if (playerRef != null && playerRef.isValid()) {
      playerRef.sendMessage(Text.of("server.cultivation.playerMsg.advancement")
          .param("realm", Text.of(component.getRealm().getTranslationKey()))
          .param("stage", Text.of(component.getStage().getTranslationKey())));
    }

    // Advancement → heavenly Dao.
    DaoEnlightenmentManager.gainHeavenly(store, ref,
        Cultivation.getDaoComprehensionConfig().get().getHeavenlyDaoPerAdvancement(), playerRef);

    CultivationEvents.fireAdvancement(new CultivationEvents.AdvancementEvent(
        ref, playerRef, component.getRealm(), component.getStage()));
  }

  /**
   * Steps the player down one stage after a failed attempt. Qi is reset to 0 and
   * stats recomputed. At the first stage of a realm there is nothing to fall out
   * of: Qi is cleared and only the no-demotion message is sent.
   */
  public static void demoteStage(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
                                 CultivationComponent component,
                                 @Nullable PlayerRef playerRef,
                                 boolean wasBreakthrough) {
    var provider = CultivationAPI.getProgressionProvider();
    if (provider != null) {
      CultivationRealm realm = provider.getEquivalentRealm(store, ref);
      var preEvt = new CultivationEvents.PreDemotionEvent(ref, playerRef, realm,
          component.getStage(), component.getStage(), wasBreakthrough);
      if (!CultivationEvents.firePreDemotion(preEvt)) return;
      provider.demote(store, ref, playerRef, wasBreakthrough);
      // HUD-only mirror; the provider owns the authoritative stage fields.
      component.setMeditatedQiSinceRankUp(0F);
      // On the provider path, points are revoked on every demotion that the pre-event allows.
      revokeSkillPoints(store, ref);
      applyRealmStats(store, ref, component);
      refreshHud(store, ref, component);
      CultivationEvents.fireDemotion(new CultivationEvents.DemotionEvent(ref, playerRef,
          provider.getEquivalentRealm(store, ref), component.getStage(), component.getStage(), wasBreakthrough));
      return;
    }

    CultivationStage[] stages = CultivationStage.values();
    CultivationStage oldStage = component.getStage();
    int index = oldStage.ordinal();
    boolean demoted;

    CultivationStage newStage;
    // Demotion never crosses a realm boundary. At the first stage the realm is kept and only Qi is
    // lost.
    if (index > 0) {
      newStage = stages[index - 1];
      demoted = true;
    } else {
      // First stage → nothing to fall out of. Keep the stage; the reset below
      // still clears the Qi.
      newStage = oldStage;
      demoted = false;
    }
    // Cancellable pre-event; if cancelled, the player keeps their stage and Qi.
    var preEvt = new CultivationEvents.PreDemotionEvent(
        ref, playerRef, component.getRealm(), oldStage, newStage, wasBreakthrough);
    // Nothing has been mutated yet, so a cancelled demotion leaves stage, Qi and skill points
    // untouched.
    if (!CultivationEvents.firePreDemotion(preEvt)) return;

    component.setStage(newStage);
    component.setQi(0f);
    component.setMeditatedQiSinceRankUp(0F);
    // No points are revoked when the stage did not change.
    if (demoted) revokeSkillPoints(store, ref);
    applyRealmStats(store, ref, component);
    refreshHud(store, ref, component);

    if (playerRef != null && playerRef.isValid()) {
      String key = demoted
          ? (wasBreakthrough
              ? "server.cultivation.playerMsg.breakthroughFailed"
              : "server.cultivation.playerMsg.advancementFailed")
          : (wasBreakthrough
              ? "server.cultivation.playerMsg.breakthroughFailedNoDemotion"
              : "server.cultivation.playerMsg.advancementFailedNoDemotion");
      playerRef.sendMessage(Text.of(key)
          .param("realm", Text.of(component.getRealm().getTranslationKey()))
          .param("stage", Text.of(component.getStage().getTranslationKey())));
    }

    CultivationEvents.fireDemotion(new CultivationEvents.DemotionEvent(
        ref, playerRef, component.getRealm(), oldStage, newStage, wasBreakthrough));
  }

  /** Grants skill points: the advancement amount, plus the breakthrough bonus for a breakthrough. */
  private static void grantSkillPoints(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
                                       boolean wasBreakthrough) {
    var skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
    if (skills == null) return;
    SkillTreeConfig cfg = Cultivation.getSkillTreeConfig().get();
    int points = cfg.getPointsPerAdvancement();
    // Example: 1 point per advancement and 2 per breakthrough grant 3 on a breakthrough.
    // revokeSkillPoints takes back only the advancement amount.
    if (wasBreakthrough) points += cfg.getPointsPerBreakthrough();
    skills.addPoints(points);
  }

  /** Takes back one advancement's worth of skill points after a demotion. */
  private static void revokeSkillPoints(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref) {
    var skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
    if (skills == null) return;
    skills.revokePoints(Cultivation.getSkillTreeConfig().get().getPointsPerAdvancement());
  }

  /**
   * Spawns the celebration particle at the player's position when a rank-up
   * completes. Does nothing without a transform.
   */
  private static void spawnCelebrationParticle(ComponentAccessor<EntityStore> store,
                                                Ref<EntityStore> ref, String particleId) {
    var transform = store.getComponent(ref, TransformComponent.getComponentType());
    if (transform == null) return;
    ParticleUtil.spawnParticleEffect(particleId, transform.getPosition(), store);
  }

  /** Pushes edits back to the HUD if it is open. */
  public static void refreshHud(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
                                CultivationComponent component) {
    // Synced first so the leaderboard record and the HUD read the current provider mirror.
    syncProviderCache(store, ref, component);
    PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
    // Record the rank on the leaderboard before the no-HUD early-out below.
    if (playerRef != null && playerRef.isValid()) {
      CultivationLeaderboard.record(store, ref, playerRef, component);
    }
    Player player = store.getComponent(ref, Player.getComponentType());
    if (player == null) {
      return;
    }
    // The HUD must be registered under this exact id. A custom HUD of any other type is left
    // alone.
    CustomUIHud hud = player.getHudManager().getCustomHud("plugin.siren:cultivation_hud");
    if (hud instanceof CultivationHud cultivationHud) {
      var cultivationState = store.getComponent(ref, CultivationStateComponent.getComponentType());
      cultivationHud.refresh(store, ref, component, cultivationState);
    }
  }

  /** Logic kept private so all stage transitions go through this helper. */
  private static boolean advanceStage(CultivationComponent component) {
    CultivationStage[] stages = CultivationStage.values();
    int nextStageIndex = component.getStage().ordinal() + 1;

    if (nextStageIndex >= stages.length) {
      CultivationRealm[] realms = CultivationRealm.values();
      int nextRealmIndex = component.getRealm().ordinal() + 1;
      // Rolling past the last stage moves to the first stage of the next realm. Callers must stop
      // at max level, where nextRealmIndex would be past the last realm. Returns true only when
      // the realm changed.
      component.setRealm(realms[nextRealmIndex]);
      component.setStage(stages[0]);
      return true;
    }

    component.setStage(stages[nextStageIndex]);
    return false;
  }

  /**
   * Applies health and damage multipliers derived from realm growth.
   *
   * <p>MAX health gets an additive level bonus and one multiplicative modifier
   * that is the product of race, purity, difficulty, location, tribulation
   * performance, timing and sacrifice factors, floored at the configured minimum.
   * When health is handed off to another plugin, all Cultivation health modifiers
   * are removed instead.
   */
  public static void applyRealmStats(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
                                     CultivationComponent component) {
    syncProviderCache(store, ref, component);
    PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
    if (pr != null && pr.isValid()) CultivationLeaderboard.record(store, ref, pr, component);
    SkillTreeManager.applyMoveSpeed(store, ref);
    EntityStatMap statMap = store.getComponent(ref, EntityStatMap.getComponentType());
    if (statMap == null) {
      return;
    }

    CultivationConfig config = Cultivation.getCultivationConfig().get();

    int healthIndex = DefaultEntityStatTypes.getHealth();
    // Example: global level 9 at 10 health per level adds 90 to max health, before the
    // multiplicative modifier.
    float healthBonus = getProgressionHealthBonus(store, ref, component, config.getHealthPerLevel());
    float raceHealthMul = 1f + (Cultivation.getRaceConfig(getRace(store, ref)).getHealthBonusPercent() / 100f);

    // All seven factors multiply into one modifier. A 10 percent impurity penalty gives 0.9, and
    // with a +10 percent race bonus the product is 1.1 × 0.9 = 0.99 before the floor. The
    // published health would then be 90 × 0.99 = 89.1.
    float qiPurityMul = 1f - (component.getBreakthroughImpurityPenaltyPercent() / 100f);
    float difficultyMul = 1f + (component.getDifficultyStrengthPercent() / 100f);
    float locationMul = 1f + (component.getLocationStrengthPercent() / 100f);
    float tribPerfMul = 1f + (component.getTribulationPerformancePercent() / 100f);
    float timeMul = 1f + (component.getAuspiciousTimingPercent() / 100f);
    float sacMul = 1f + (component.getSacrificePenaltyPercent() / 100f);
    // Floored so penalty stacking can't collapse a player to near-zero HP.
    float qualityMul = Math.max(config.getBreakthroughCombinedMultiplierFloor(), raceHealthMul
        * qiPurityMul * difficultyMul * locationMul * tribPerfMul * timeMul * sacMul);

    // Another plugin owns health: remove every Cultivation health modifier.
    if (EndlessLevelingBridge.handsOffHealth()) {
      // When health is handed off, every Cultivation key is removed, including the active additive
      // and multiplicative ones.
      statMap.removeModifier(healthIndex, HEALTH_MODIFIER_KEY);
      statMap.removeModifier(healthIndex, RACE_HEALTH_MODIFIER_KEY);
      statMap.removeModifier(healthIndex, QI_PURITY_HEALTH_MODIFIER_KEY);
      statMap.removeModifier(healthIndex, DIFFICULTY_HEALTH_MODIFIER_KEY);
    } else {
    // Direct-to-MAX modifiers: MAX += healthBonus, then MAX ×= quality.
      StaticModifier healthModifier = new StaticModifier(
          Modifier.ModifierTarget.MAX,
          StaticModifier.CalculationType.ADDITIVE,
          healthBonus
      );
      statMap.putModifier(healthIndex, HEALTH_MODIFIER_KEY, healthModifier);

      StaticModifier raceModifier = new StaticModifier(
          Modifier.ModifierTarget.MAX,
          StaticModifier.CalculationType.MULTIPLICATIVE,
          qualityMul
      );
      // This key holds the whole combined quality multiplier, not only the race bonus.
      statMap.putModifier(healthIndex, RACE_HEALTH_MODIFIER_KEY, raceModifier);

      // These keys are no longer written; clear any leftover modifiers.
      statMap.removeModifier(healthIndex, QI_PURITY_HEALTH_MODIFIER_KEY);
      statMap.removeModifier(healthIndex, DIFFICULTY_HEALTH_MODIFIER_KEY);
    }
    // Runs in both branches, so current health is refilled to max on every stat refresh, including
    // when another plugin owns health.
    statMap.maximizeStatValue(healthIndex); // heal into the boost

    // Publish the health and damage values for other plugins.
    EndlessLevelingBridge.publishHealth(store, ref,
        healthBonus * qualityMul);
    EndlessLevelingBridge.publishDamage(store, ref,
        getDamageMultiplier(store, ref, component));
  }

  public static float getProgressionHealthBonus(ComponentAccessor<EntityStore> store,
      Ref<EntityStore> ref, CultivationComponent component, float configuredHealthPerLevel) {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    return provider == null
        ? getGlobalLevel(component) * configuredHealthPerLevel
        : provider.getHealthBonus(store, ref, configuredHealthPerLevel);
  }

  public static float getProgressionDamageMultiplier(ComponentAccessor<EntityStore> store,
      Ref<EntityStore> ref, CultivationComponent component, float configuredDamagePercentPerLevel) {
    ProgressionProvider provider = CultivationAPI.getProgressionProvider();
    // Example: level 9 at 5 percent per level gives 1 + 9 × 0.05 = 1.45.
    return provider == null
        ? 1f + getGlobalLevel(component) * (configuredDamagePercentPerLevel / 100f)
        : provider.getDamageMultiplier(store, ref, configuredDamagePercentPerLevel);
  }

  /**
   * Damage multiplier: the progression level curve times race, skill tree,
   * purity, difficulty, location, tribulation performance, timing and sacrifice
   * factors, floored at the configured minimum.
   */
  public static float getDamageMultiplier(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
                                          CultivationComponent component) {
    // Unlike health, where the level bonus is additive, damage places the level curve and the
    // skill multiplier inside the floored product.
    CultivationConfig config = Cultivation.getCultivationConfig().get();
    float levelMul = getProgressionDamageMultiplier(store, ref, component,
        config.getDamagePercentPerLevel());
    float raceDamageMul = 1f + (Cultivation.getRaceConfig(getRace(store, ref)).getDamageBonusPercent() / 100f);
    float skillMul = 1f;
    var skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
    if (skills != null) skillMul = SkillTreeManager.getDamageMultiplier(skills);
    float purity = 1f - (component.getBreakthroughImpurityPenaltyPercent() / 100f);
    float difficulty = 1f + (component.getDifficultyStrengthPercent() / 100f);
    float location = 1f + (component.getLocationStrengthPercent() / 100f);
    float tribPerf = 1f + (component.getTribulationPerformancePercent() / 100f);
    float time = 1f + (component.getAuspiciousTimingPercent() / 100f);
    float sacrifice = 1f + (component.getSacrificePenaltyPercent() / 100f);
    // Same floor as the health multiplier.
    return Math.max(config.getBreakthroughCombinedMultiplierFloor(),
        levelMul * raceDamageMul * skillMul * purity * difficulty
        * location * tribPerf * time * sacrifice);
  }

  /** Shows or hides the meditation pose. */
  public static void setMeditationAnimation(ComponentAccessor<EntityStore> store,
                                            Ref<EntityStore> ref, boolean meditating) {
    if (meditating) {
      // Sitting pose on the Status slot.
      AnimationUtils.playAnimation(ref, AnimationSlot.Status, MEDITATION_ANIMATION_ID, true, store);
    } else {
      // Clear the Status-slot override so the player returns to the default pose.
      AnimationUtils.stopAnimation(ref, AnimationSlot.Status, true, store);
    }
  }

  /**
   * Absorption multiplier of the item held in the active hotbar slot, or 1 when
   * nothing is held.
   */
  public static float getQiVeinAbsorptionMultiplier(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref) {
    var hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
    if (hotbar == null) return 1f;
    // No hotbar component or an empty hand gives the neutral multiplier 1.
    ItemStack heldItem = hotbar.getActiveItem();
    if (heldItem == null) return 1f;
    return QiAbsorptionItemRegistry.getMultiplier(heldItem.getItemId());
  }

}
