package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.DaoEvents;
import plugin.siren.API.DuelEvents;
import plugin.siren.API.ItemEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.CombatDepth.WuxingPvpRewardManager;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Config.ManualConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.SpiritCoreConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Dao.BuiltInPersonalDaos;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.TechniqueChargeManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tribulation.TribulationEncounter;
import plugin.siren.Utils.Tribulation.TribulationPhase;
import plugin.siren.Utils.Tribulation.TribulationWorldEvent;

/**
 * Runs whenever {@link DeathComponent} is added to an entity (i.e. it dies). Among its jobs:
 * <ol>
 *   <li><b>Duel death</b> — if the <em>victim</em> was a participant in an active duel, the
 *       opponent wins the wager and the duel ends as a death loss.</li>
 *   <li><b>Spirit-core drop</b> — if the <em>killer</em> is an online player, roll once per tier
 *       (highest → lowest) and, on the first hit, place that cultivation core in their inventory.</li>
 * </ol>
 * <p>
 * Drop rates are config-driven through {@link SpiritCoreConfig}.
 * </p>
 */
public class CultivationDeathSystem extends DeathSystems.OnDeathSystem {

  /**
   * Any entity with a stat map matches, so monsters and players both reach this system.
   */
  private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

  /** Spirit-core item ids granted as a kill drop (must exist as item assets). */
  private static final String SPIRIT_CORE_ITEM_ID = "Cultivation_SpiritCore";
  private static final String PROFOUND_CORE_ITEM_ID = "Cultivation_ProfoundCore";
  private static final String DIVINE_CORE_ITEM_ID = "Cultivation_DivineCore";
  /** Spirit-beast egg item id, rolled as a rare loot drop alongside the cores. */
  private static final String BEAST_EGG_ITEM_ID = "Cultivation_SpiritBeastEgg";

  /**
   * Anti-farm guard: for each killer, when the last kill on each victim happened (ms). A
   * repeat-victim kill inside the configured cooldown is reported as farmed and pays no reward.
   * In-memory, swept lazily on write; cleared on restart and via {@link #forget}.
   */
  private static final Map<UUID, Map<UUID, Long>> RECENT_PLAYER_KILLS = new ConcurrentHashMap<>();

  /**
   * Run after {@link DeathSystems.PlayerDropItemsConfig} so the death component already carries
   * the configured item-loss mode. We tighten the loss for a tribulation death here, then
   * {@link DeathSystems.DropPlayerDeathItems} (ordered after us) actually spills the items.
   */
  private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
      new SystemDependency<>(Order.AFTER, DeathSystems.PlayerDropItemsConfig.class),
      new SystemDependency<>(Order.BEFORE, DeathSystems.DropPlayerDeathItems.class));

  @Nonnull
  @Override
  public Query<EntityStore> getQuery() {
    return QUERY;
  }

  @Nonnull
  @Override
  public Set<Dependency<EntityStore>> getDependencies() {
    return DEPENDENCIES;
  }

  @Override
  public void onComponentAdded(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull DeathComponent component,
      @Nonnull Store<EntityStore> store,
      @Nonnull CommandBuffer<EntityStore> commandBuffer) {
    Damage damage = component.getDeathInfo();

    // The victim being a player means this is a *player* death: resolve duel and tribulation
    // outcomes. Monster deaths also trigger this system; for them only the killer is of interest.
    boolean victimIsPlayer = store.getComponent(ref, Player.getComponentType()) != null;

    Ref<EntityStore> killerRef = null;
    // Only entity damage names a killer. Falls, environment and other sources leave killerRef
    // null.
    if (damage != null && damage.getSource() instanceof Damage.EntitySource entitySource) {
      killerRef = entitySource.getRef();
    }
    // A killer entity already removed is treated as no killer.
    if (killerRef != null && !killerRef.isValid()) {
      killerRef = null;
    }

    // Spirit-beast pipeline: a beast that lands the killing blow credits its owner's beast with
    // own-kill XP, and the owner then stands in as the killer for the credits below.
    boolean beastLandedBlow = false;
    if (killerRef != null) {
      BeastOwnerComponent beastOwner =
          store.getComponent(killerRef, BeastOwnerComponent.getComponentType());
      if (beastOwner != null) {
        // The beast gets its own-kill XP before killerRef is replaced by the owner. If the owner
        // is gone, killerRef becomes null and the kill pays nothing further, though the beast
        // credit is still attempted.
        creditBeastKill(store, beastOwner.getOwnerRef(), true);
        beastLandedBlow = true;
        Ref<EntityStore> ownerRef = beastOwner.getOwnerRef();
        // From here on the owner counts as the killer, so a player killed by their own beast falls
        // into the self-kill check below.
        killerRef = ownerRef != null && ownerRef.isValid() ? ownerRef : null;
      }
    }

    // Victim handling runs before the killer checks, so a player death with no killer still ends
    // duels, tribulations, charges and rituals.
    boolean wasSanctionedDuelDeath = false;
    if (victimIsPlayer) {
      wasSanctionedDuelDeath = resolveDuelDeath(store, ref, killerRef);
      // Death cancels any technique charge still filling.
      TechniqueChargeManager.end(
          commandBuffer,
          ref,
          store.getComponent(ref, PlayerRef.getComponentType()),
          TechniqueChargeManager.EndReason.DISTURBED);
      // This must run inside this system, which sits after PlayerDropItemsConfig and before
      // DropPlayerDeathItems, so the tribulation loss overrides the configured loss before any
      // items spill.
      applyTribulationDeathOutcome(store, ref, component, commandBuffer);
      // Death cancels any in-progress breakthrough ritual.
      plugin.siren.ECS.Components.CultivationStateComponent ritualState =
          store.getComponent(ref, plugin.siren.ECS.Components.CultivationStateComponent
              .getComponentType());
      plugin.siren.Utils.CultivationManager.abandonBreakthroughRitual(store, ref, ritualState);
    }

    // No killer: victim-side handling is all that applies.
    if (killerRef == null) {
      return;
    }

    // A player dying to themselves or their own beast is the victim path above only — no killer rewards.
    if (killerRef.getIndex() == ref.getIndex()) {
      return;
    }

    // Only an online player killer earns anything. NPC killers stop here.
    PlayerRef killerPlayerRef = store.getComponent(killerRef, PlayerRef.getComponentType());
    if (killerPlayerRef == null || !killerPlayerRef.isValid()) {
      return;
    }

    // Even when the owner killed directly, their summoned beast earns the smaller assist XP. This
    // sits after the online-killer check, so only a player's beast benefits.
    if (!beastLandedBlow) {
      creditBeastKill(store, killerRef, false);
    }
    // Lazily fetched once and shared by every credit in this death.
    KillerDao dao = new KillerDao(commandBuffer, killerRef);
    // Same lazy contract as dao.
    ComprehensionHolder comprehension = new ComprehensionHolder(commandBuffer, killerRef);

    if (victimIsPlayer) {
      // PK karma applies to every player kill, farmed or not; a farmed kill pays nothing else.
      boolean farmed = isFarmedKill(store, ref, killerPlayerRef);
      creditKillKarma(commandBuffer, killerRef, killerPlayerRef, farmed, dao);
      // A farmed kill keeps its karma but earns no Dao deeds, harvest, PvP reward or manual.
      if (farmed) {
        return;
      }
      // Dao deeds and the devil-path harvest; the wuxing PvP reward is withheld for a duel death.
      creditDaoDeeds(commandBuffer, killerRef, killerPlayerRef, damage, dao, comprehension, true, false);
      creditPlayerKill(commandBuffer, killerRef, killerPlayerRef, dao);
      if (!wasSanctionedDuelDeath) {
        WuxingPvpRewardManager.rewardFor(commandBuffer, killerRef, killerPlayerRef, dao.get(), ref);
      }
      // A slain cultivator may drop a practice manual of a technique or node they had mastered.
      rollManualFromSlainCultivator(store, ref, killerRef, killerPlayerRef);
      return;
    }

    // PvE Dao deeds: elemental affinity and alignment; personal Dao credit is skipped for a beast kill.
    creditDaoDeeds(commandBuffer, killerRef, killerPlayerRef, damage, dao, comprehension, false, beastLandedBlow);

    // A beast's PvE kill earns Dao deeds but no stones, egg, manual or core.
    if (beastLandedBlow) {
      return; // no player-facing loot from a beast's kills
    }
    // Dwelling spirit-stone drop: a chance to win loose spirit stones from a slain creature
    // (same treasure-hunt family as core/egg/manual drops below).
    DwellingManager.rollSpiritStoneDrop(
        store,
        killerRef,
        killerPlayerRef,
        Cultivation.getDwellingConfig().get().getSpiritStoneKillDropChance(),
        "server.cultivation.dwelling.playerMsg.stoneFromKill");

    // Spirit-beast egg: rare PvE-only loot that hatches a companion.
    rollEggDrop(store, killerRef, killerPlayerRef);

    // A demonic cultivator drops ITS technique manual (configured NPC roles only) — the other
    // half of the cultivator-manual economy, independent of the player-slain roll above.
    if (isDemonicCultivator(store, ref)) {
      ManualManager.rollAndAward(
          store,
          killerRef,
          killerPlayerRef,
          Cultivation.getManualConfig().get().getManualDemonicCultivatorDropChance(),
          "server.cultivation.manual.playerMsg.foundOnDemonicCultivator");
    }

    // The core roll is independent of the stone, egg and manual rolls, so one kill can yield
    // several of them.
    String itemId = rollCoreDrop();
    if (itemId == null) {
      return;
    }

    // Overridable drop: mods may swap the item or cancel the whole drop.
    ItemEvents.PreLootDropEvent preEvent =
        new ItemEvents.PreLootDropEvent(
            killerRef, killerPlayerRef, ItemEvents.LootType.CULTIVATION_CORE, itemId);
    if (!ItemEvents.firePreLootDrop(preEvent)) {
      return;
    }
    // A listener may have swapped the item id, so every step below uses the returned id.
    itemId = preEvent.itemId();

    // Place the core directly in the hotbar instead of spilling onto the ground.
    InventoryComponent.Hotbar hotbar =
        store.getComponent(killerRef, InventoryComponent.Hotbar.getComponentType());
    // With no hotbar the core is not given and no loot event fires.
    if (hotbar != null) {
      ItemStackTransaction hotbarTx = hotbar.getInventory().addItemStack(new ItemStack(itemId, 1));
      if (hotbarTx.getRemainder() != null) {
        // Hotbar was full — fall back to ordinary storage inventory.
        InventoryComponent.Storage storage =
            store.getComponent(killerRef, InventoryComponent.Storage.getComponentType());
        if (storage == null
            || storage.getInventory().addItemStack(new ItemStack(itemId, 1)).getRemainder() != null) {
          return; // hotbar full and storage missing or full — core not given, no loot event
        }
      }
      // Notify loot-drop listeners.
      ItemEvents.fireLootDrop(
          new ItemEvents.LootDropEvent(
              killerRef, killerPlayerRef, ItemEvents.LootType.CULTIVATION_CORE, itemId));
    }
  }

  /**
   * {@code true} when a player kill should pay nothing. A victim without a {@link PlayerRef} always
   * counts as farmed. Two further checks:
   * <ul>
   *   <li><b>Realm floor</b>: victim below {@code dao.pkMinVictimRealm} (a character with no attached
   *       cultivation counts as below it) is always farmed.</li>
   *   <li><b>Repeat-victim cooldown</b>: the same killer re-killing the same victim inside
   *       {@code dao.pkSameVictimCooldownSeconds} is farmed. While the cooldown is on, every kill is
   *       recorded as the most recent one for that victim.</li>
   * </ul>
   */
  private static boolean isFarmedKill(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> victimRef,
      @Nonnull PlayerRef killerPlayerRef) {
    DaoConfig config = Cultivation.getDaoConfig().get();

    PlayerRef victimPlayerRef = store.getComponent(victimRef, PlayerRef.getComponentType());
    if (victimPlayerRef == null) {
      return true;
    }
    CultivationComponent victimCultivation =
        store.getComponent(victimRef, CultivationComponent.getComponentType());
    // A pkMinVictimRealm of 0 or less disables the realm floor. Otherwise it is compared with the
    // realm's ordinal.
    if (config.getPkMinVictimRealm() > 0
        && (victimCultivation == null
            || victimCultivation.getRealm().ordinal() < config.getPkMinVictimRealm())) {
      return true;
    }

    // The configured seconds are a float converted to milliseconds, for example 30.5 s to 30500
    // ms.
    long cooldownMillis = (long) (config.getPkSameVictimCooldownSeconds() * 1000.0f);
    // A zero or negative cooldown turns the repeat check off entirely, and nothing is recorded in
    // RECENT_PLAYER_KILLS.
    if (cooldownMillis <= 0) {
      return false; // repeat-victim cooldown switched off
    }

    UUID killerUuid = killerPlayerRef.getUuid();
    UUID victimUuid = victimPlayerRef.getUuid();
    long now = System.currentTimeMillis();
    Map<UUID, Long> victims =
        RECENT_PLAYER_KILLS.computeIfAbsent(killerUuid, k -> new ConcurrentHashMap<>());
    // Expired entries are swept only from this killer's map. Other killers' maps keep their
    // entries until they kill again or forget is called.
    victims.values().removeIf(timestamp -> now - timestamp > cooldownMillis);
    // The kill is recorded even when it turns out farmed, so each repeat restarts the window. With
    // a 60 s cooldown, kills at 0 s, 50 s and 100 s are all farmed after the first, because each
    // comes within 60 s of the one before it.
    Long previous = victims.put(victimUuid, now);
    // The boundary is inclusive: a repeat exactly cooldownMillis after the previous kill still
    // counts as farmed.
    return previous != null && now - previous <= cooldownMillis;
  }

  /** Drop anti-farm memory for a killer. Cheap; safe to call unconditionally. */
  public static void forget(@Nonnull UUID killerUuid) {
    // Removes only the map kept for this killer. Entries recording this player as someone else's
    // victim remain.
    RECENT_PLAYER_KILLS.remove(killerUuid);
  }

  /**
   * PK karma for a player kill, told whether the kill was farmed. Suppressed entirely while karma
   * is disabled or the killer has no cultivation.
   */
  private static void creditKillKarma(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull Ref<EntityStore> killerRef,
      @Nonnull PlayerRef killerPlayerRef,
      boolean farmed,
      @Nonnull KillerDao dao) {
    if (!DaoManager.isKarmaEnabled()) {
      return;
    }
    CultivationComponent killerCultivation =
        commandBuffer.getComponent(killerRef, CultivationComponent.getComponentType());
    if (killerCultivation == null) {
      return;
    }
    // dao.get() creates the killer's Dao component if it is absent, so karma is credited even to a
    // killer who had none.
    DaoManager.addKillKarma(dao.get(), killerCultivation, farmed, killerPlayerRef);
  }

  /**
   * Credits the killer's Dao deeds: built-in personal Dao credit (unless excluded), the damage
   * cause element's affinity, a Yin-alignment shift (stronger at night), and a path refresh.
   */
  private static void creditDaoDeeds(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull Ref<EntityStore> killerRef,
      @Nonnull PlayerRef killerPlayerRef,
      @Nonnull Damage damage,
      @Nonnull KillerDao dao,
      @Nonnull ComprehensionHolder comprehension,
      boolean killedPlayer,
      boolean beastCredit) {
    // Personal Dao deeds are not credited for a beast's kill.
    if (!beastCredit) {
      // Called only to create the comprehension component before BuiltInPersonalDaos credits it;
      // the returned value is not used.
      comprehension.get(); // ensure the comprehension component exists before crediting
      BuiltInPersonalDaos.onKill(commandBuffer, killerRef, killerPlayerRef, killedPlayer);
    }
    // Personal Dao credit above is not gated by isDaoEnabled; only affinity, alignment and the
    // path refresh are.
    DaoConfig daoConfig = Cultivation.getDaoConfig().get();
    if (!daoConfig.isDaoEnabled()) {
      return;
    }
    CultivationComponent killerCultivation =
        commandBuffer.getComponent(killerRef, CultivationComponent.getComponentType());
    if (killerCultivation == null) {
      return;
    }
    DaoComponent daoComponent = dao.get();

    // An unknown damage cause, or a cause with no mapped element, gives no affinity but still
    // allows the alignment shift.
    var cause = DamageCause.getAssetMap().getAsset(damage.getDamageCauseIndex());
    DaoElement element = cause == null ? null : DaoElement.fromDamageCauseId(cause.getId());
    if (element != null) {
      DaoManager.addAffinityAndDrift(commandBuffer, killerRef, daoComponent,
          killerCultivation, element,
          daoConfig.getDaoAffinityPerElementalKill(), killerPlayerRef);
    }

    // A kill shifts alignment toward Yin, multiplied at night.
    if (daoConfig.isNightKillYinEnabled() && DaoManager.isYinYangActive(killerCultivation)) {
      // For example, a kill Yin amount of 2.0 with a night multiplier of 1.5 shifts 3.0 at night.
      float drip = daoConfig.getKillYinAmount();
      if (DaoManager.isNight(commandBuffer)) {
        drip *= daoConfig.getNightKillYinMultiplier();
      }
      RaceConfig raceConfig =
          Cultivation.getRaceConfig(
              plugin.siren.Utils.CultivationManager.getRace(commandBuffer, killerRef));
      DaoManager.shiftAlignment(
          commandBuffer, killerRef, daoComponent, drip, true, raceConfig.getQiAlignmentYinBiasPercent());
    }

    DaoManager.refreshPath(daoComponent, killerCultivation, killerPlayerRef);
  }

  /**
   * Settles a death that ends a duel in which the victim was a participant, as a <em>death</em> loss:
   * pays the wager to the opponent and tells both sides.
   *
   * @return {@code true} if the victim was a duel participant and the duel was ended as a death
   *         (the caller then withholds the wuxing PvP reward), else {@code false}.
   */
  private static boolean resolveDuelDeath(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> victimRef,
      @Nullable Ref<EntityStore> killerRef) {

    PlayerRef victimPlayerRef = store.getComponent(victimRef, PlayerRef.getComponentType());
    if (victimPlayerRef == null) {
      return false;
    }
    UUID victimUuid = victimPlayerRef.getUuid();

    // endDuel both looks up and closes the duel. A null result means the victim was not in an
    // active duel. The winner is always the recorded opponent, whoever actually landed the blow.
    DuelManager.Duel duel = DuelManager.endDuel(victimUuid, DuelEvents.DuelEndReason.DEATH);
    if (duel == null) {
      return false;
    }

    UUID winnerUuid = duel.opponent();
    // Paid out even when the winner is offline. The winner's name is then empty in the victim's
    // message.
    DuelManager.payout(winnerUuid, victimUuid, duel.wager());

    PlayerRef winnerPlayerRef = Universe.get().getPlayer(winnerUuid);
    String winnerName = winnerPlayerRef == null ? "" : winnerPlayerRef.getUsername();

    if (winnerPlayerRef != null && winnerPlayerRef.isValid()) {
      winnerPlayerRef.sendMessage(
          Text.of("server.cultivation.duel.playerMsg.wonByKill")
              .param("player", victimPlayerRef.getUsername()));
    }
    if (victimPlayerRef.isValid()) {
      victimPlayerRef.sendMessage(
          Text.of("server.cultivation.duel.playerMsg.lostByDeath").param("player", winnerName));
    }

    // Reap any stale duel records.
    DuelManager.sweepStale();
    return true;
  }

  /**
   * If {@code ref} was mid-tribulation, the death counts as a <b>broken tribulation</b>: the
   * strike chain is reset, the world event is signalled BROKEN and ended, the encounter is ended,
   * and, when enabled, the configured tribulation item and durability loss replaces the normal
   * death loss (see {@link plugin.siren.Utils.Config.BreakthroughConfig}). A death with no
   * tribulation in progress is left untouched.
   */
  private static void applyTribulationDeathOutcome(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull DeathComponent deathComponent,
      @Nonnull CommandBuffer<EntityStore> commandBuffer) {

    CultivationStateComponent state =
        store.getComponent(ref, CultivationStateComponent.getComponentType());
    // A strike index above 0 marks a tribulation in progress. It is reset first, so a later death
    // does not repeat this outcome.
    if (state == null || state.getTribulationStrikeIndex() <= 0) {
      return; // not in a tribulation — normal death, no tribulation outcome
    }
    state.resetTribulationStrikeIndex();

    // Signal BROKEN before the world event closes.
    PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
    // The world event is signalled and closed only while the player ref is valid. The encounter
    // below is ended either way.
    if (playerRef != null && playerRef.isValid()) {
      TribulationWorldEvent.signal(commandBuffer, ref, playerRef, TribulationPhase.BROKEN);
      TribulationWorldEvent.end(commandBuffer, playerRef);
    }
    // The combat encounter likewise ends with the attempt.
    TribulationEncounter.end(commandBuffer, ref);

    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
    if (!config.isTribulationDeathPenaltyEnabled()) {
      return;
    }

    // Apply the configured tribulation loss, clamped to 0–100 percent.
    deathComponent.setItemsLossMode(DeathConfig.ItemsLossMode.CONFIGURED);
    // Clamped to 0 to 100 percent. A configured 150 becomes 100 and -5 becomes 0; the durability
    // loss below is clamped the same way.
    deathComponent.setItemsAmountLossPercentage(
        Math.max(0.0f, Math.min(100.0f, config.getTribulationDeathItemLossPercent())));
    deathComponent.setItemsDurabilityLossPercentage(
        Math.max(0.0f, Math.min(100.0f, config.getTribulationDeathDurabilityLossPercent())));
  }

  /**
   * 魔 (DEVIL) path practitioners reap a harvest of Qi each time they strike down another player.
   */
  private static void creditPlayerKill(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull Ref<EntityStore> killerRef,
      @Nonnull PlayerRef killerPlayerRef,
      @Nonnull KillerDao dao) {
    DaoConfig daoConfig = Cultivation.getDaoConfig().get();
    if (!daoConfig.isPathEnabled()) {
      return; // paths off: no 魔道 harvest either
    }
    CultivationComponent killerCultivation =
        commandBuffer.getComponent(killerRef, CultivationComponent.getComponentType());
    if (killerCultivation == null) {
      return;
    }
    // Only a killer on the DEVIL path reaps Qi. getPath is given the lazily fetched Dao component,
    // which creates it if absent.
    if (DaoManager.getPath(dao.get(), killerCultivation) != CultivationPath.DEVIL) {
      return;
    }

    DaoEvents.PreDevilHarvestEvent preEvent =
        new DaoEvents.PreDevilHarvestEvent(killerRef, killerPlayerRef, daoConfig.getPathDevilPkQiReward());
    if (!DaoEvents.firePreDevilHarvest(preEvent)) {
      return;
    }
    float reward = preEvent.qi();
    // A reward that a listener brought to 0 or below pays no Qi, sends no message and fires no
    // harvest event.
    if (reward > 0.0f) {
      CultivationManager.addQi(commandBuffer, killerRef, killerCultivation, reward, killerPlayerRef);
      killerPlayerRef.sendMessage(
          Text.of("server.cultivation.dao.playerMsg.devilHarvest")
              .param("qi", String.valueOf((int) reward)));
      DaoEvents.fireDevilHarvest(
          new DaoEvents.DevilHarvestEvent(killerRef, killerPlayerRef, reward));
    }
  }

  private static boolean isDemonicCultivator(
      @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> victimRef) {
    String roles = Cultivation.getManualConfig().get().getManualDemonicCultivatorNpcRoles();
    if (roles.isBlank()) return false;
    ComponentType<EntityStore, NPCEntity> npcType = NPCEntity.getComponentType();
    // Without a registered NPC component type no victim can match.
    if (npcType == null) return false;
    NPCEntity npc = store.getComponent(victimRef, npcType);
    if (npc == null) return false;
    String roleName = npc.getRoleName();
    if (roleName == null || roleName.isBlank()) return false;
    // The roles list is comma-separated, trimmed and matched case-insensitively. "RoleA, roleb"
    // matches a role named "ROLEB".
    for (String s : roles.split(",")) {
      if (s.trim().equalsIgnoreCase(roleName)) return true;
    }
    return false;
  }

  /**
   * If the killed player had mastered something (a learned technique or an unlocked skill node),
   * roll to drop a practice manual drawn from that knowledge via
   * {@link ManualManager#rollAndAwardFromKnowledge}. Skipped entirely when the victim knows neither
   * a technique nor a node.
   */
  private static void rollManualFromSlainCultivator(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> victimRef,
      @Nonnull Ref<EntityStore> killerRef,
      @Nonnull PlayerRef killerPlayerRef) {
    TechniqueComponent victimTechniques =
        store.getComponent(victimRef, TechniqueComponent.getComponentType());
    SkillTreeComponent victimSkills =
        store.getComponent(victimRef, SkillTreeComponent.getComponentType());
    // A missing component counts as knowing nothing.
    Set<String> learned =
        victimTechniques == null ? Set.of() : victimTechniques.getLearnedTechniqueIds();
    Set<String> unlocked =
        victimSkills == null ? Set.of() : victimSkills.getUnlockedNodeIds();
    if (learned.isEmpty() && unlocked.isEmpty()) {
      return; // a fresh commoner — nothing to learn from them, so no manual can drop
    }
    ManualManager.rollAndAwardFromKnowledge(
        store,
        killerRef,
        killerPlayerRef,
        Cultivation.getManualConfig().get().getManualPlayerKillDropChance(),
        learned,
        unlocked,
        "server.cultivation.manual.playerMsg.foundOnCultivator");
  }

  /**
   * Credits a kill to the owner's beast: {@code ownKill} (the beast struck the blow) scales the
   * configured XP by {@code beastXpOwnKillMultiplier}. Silent no-op without a valid owner and a
   * summoned beast.
   */
  private static void creditBeastKill(
      @Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> ownerRef, boolean ownKill) {
    if (!BeastManager.isEnabled() || ownerRef == null || !ownerRef.isValid()) {
      return;
    }
    SpiritBeastComponent beast =
        store.getComponent(ownerRef, SpiritBeastComponent.getComponentType());
    if (beast == null || !beast.hasBeast() || !beast.isSummoned()) {
      return; // only a summoned beast gains kill XP
    }
    BeastConfig config = Cultivation.getBeastConfig().get();
    // For example, 10 XP per kill with an own-kill multiplier of 2.0 gives the beast 20 for its
    // own kill and 10 when its owner kills.
    float xp = config.getBeastXpPerKill()
        * (ownKill ? config.getBeastXpOwnKillMultiplier() : 1.0f);
    // This may be null. It is passed on unchanged.
    PlayerRef ownerPlayerRef = store.getComponent(ownerRef, PlayerRef.getComponentType());
    BeastManager.addXp(store, ownerRef, beast, xp, ownerPlayerRef);
  }

  /**
   * Rolls once for a spirit-beast egg as a PvE kill reward; on success it goes into the same
   * inventory the cultivation cores land in.
   */
  private static void rollEggDrop(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> killerRef,
      @Nonnull PlayerRef killerPlayerRef) {
    if (!BeastManager.isEnabled()) {
      return;
    }
    float chance = Cultivation.getBeastConfig().get().getEggKillDropChance();
    // nextFloat is in [0, 1), so a chance of 0.05 drops about 5% of the time and a chance of 1 or
    // more always drops.
    if (chance <= 0f || ThreadLocalRandom.current().nextFloat() >= chance) {
      return;
    }

    ItemEvents.PreLootDropEvent preEvent =
        new ItemEvents.PreLootDropEvent(
            killerRef, killerPlayerRef, ItemEvents.LootType.BEAST_EGG, BEAST_EGG_ITEM_ID);
    if (!ItemEvents.firePreLootDrop(preEvent)) {
      return;
    }
    String itemId = preEvent.itemId();

    InventoryComponent.Hotbar hotbar =
        store.getComponent(killerRef, InventoryComponent.Hotbar.getComponentType());
    // With no hotbar the egg is not given and no loot event fires, even though the pre-drop event
    // has already run.
    if (hotbar == null) {
      return;
    }
    ItemStackTransaction tx = hotbar.getInventory().addItemStack(new ItemStack(itemId, 1));
    if (tx.getRemainder() != null) {
      InventoryComponent.Storage storage =
          store.getComponent(killerRef, InventoryComponent.Storage.getComponentType());
      if (storage == null) {
        return; // hotbar full and no storage to fall back to
      }
      // Check the fallback too, so the player is never told about an egg that isn't there.
      ItemStackTransaction overflow = storage.getInventory().addItemStack(new ItemStack(itemId, 1));
      if (overflow.getRemainder() != null) {
        return; // hotbar and pack both full — egg genuinely lost
      }
    }
    // Word only reaches the player once the egg is actually in hand — a cancelled or lost
    // drop must not generate a misleading "found an egg" notice.
    killerPlayerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.eggFound"));
    ItemEvents.fireLootDrop(
        new ItemEvents.LootDropEvent(
            killerRef, killerPlayerRef, ItemEvents.LootType.BEAST_EGG, itemId));
  }

  /**
   * Rolls one drop chance per tier (highest first) and returns the resulting core item id, or
   * {@code null} if no roll succeeded.
   */
  @Nullable
  private static String rollCoreDrop() {
    SpiritCoreConfig config = Cultivation.getSpiritCoreConfig().get();
    // The tiers are rolled independently from the top, so a lower tier's real rate is cut by the
    // misses above it. With divine 0.01 and profound 0.05, a profound core drops about 0.99 * 0.05
    // = 4.95% of the time.
    if (ThreadLocalRandom.current().nextFloat() < config.getDivineCoreDropChance()) {
      return DIVINE_CORE_ITEM_ID;
    }
    if (ThreadLocalRandom.current().nextFloat() < config.getProfoundCoreDropChance()) {
      return PROFOUND_CORE_ITEM_ID;
    }
    if (ThreadLocalRandom.current().nextFloat() < config.getSpiritCoreDropChance()) {
      return SPIRIT_CORE_ITEM_ID;
    }
    return null;
  }

  /**
   * Lazy, per-death cache of the killer's {@link DaoComponent}. The Dao credits of one death
   * (karma, affinity, alignment, 魔道 harvest, PvP reward) all share the same component.
   */
  private static final class KillerDao {
    private final CommandBuffer<EntityStore> commandBuffer;
    private final Ref<EntityStore> killerRef;
    @Nullable private DaoComponent dao;

    private KillerDao(
        @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> killerRef) {
      this.commandBuffer = commandBuffer;
      this.killerRef = killerRef;
    }

    @Nonnull
    private DaoComponent get() {
      // Created on first use only, so a death whose credits never need the component does not
      // create one.
      if (dao == null) {
        dao = DaoManager.getOrCreate(commandBuffer, killerRef);
      }
      return dao;
    }
  }

  /**
   * Same lazy per-death contract as {@link KillerDao} for the killer's
   * {@link DaoComprehensionComponent}: fetched only when first needed.
   */
  private static final class ComprehensionHolder {
    private final CommandBuffer<EntityStore> commandBuffer;
    private final Ref<EntityStore> killerRef;
    @Nullable private DaoComprehensionComponent comprehension;

    private ComprehensionHolder(
        @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> killerRef) {
      this.commandBuffer = commandBuffer;
      this.killerRef = killerRef;
    }

    @Nonnull
    private DaoComprehensionComponent get() {
      if (comprehension == null) {
        comprehension = DaoComprehensionManager.getOrCreate(commandBuffer, killerRef);
      }
      return comprehension;
    }
  }
}
