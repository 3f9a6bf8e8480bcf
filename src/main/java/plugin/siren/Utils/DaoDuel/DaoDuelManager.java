/*
 * Adds spirit-stone wagers on top of the base duel system. challenge stores a pending stone offer,
 * keyed by challenged then challenger. accept checks the stated amount against that offer, starts
 * the base duel, then charges both players on their own world threads and records a paired escrow.
 * The duel-end listener only queues events; pump drains that queue under the class lock to pay out
 * decided duels, refund voided ones, and refund pairs whose base duel no longer exists. Escrow and
 * stuck-parcel changes are saved through persist, and stones that cannot be handed over become
 * stuck parcels for claimStuckStakes. init must run first and refunds escrows found in the data
 * file.
 */
package plugin.siren.Utils.DaoDuel;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.DaoDuelEvents;
import plugin.siren.API.DuelEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.DaoDuelConfig;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Text;

/**
 * Has only static members: all state lives in the static maps and queue below, and public entry
 * points that touch it are synchronized on the class.
 */
public final class DaoDuelManager {

   /**
    * Outcomes reported to callers; the values shared with the base duel system come back through
    * mapResult.
    */
   public enum Result {
      SUCCESS,
      DISABLED,
      SELF,
      ALREADY_DUELING,
      TARGET_DUELING,
      WAGER_TOO_HIGH,
      STONE_WAGER_TOO_HIGH,
      INVALID_STONE_WAGER,
      MISSING_CHOSEN_ELEMENT_SELF,
      NO_CHALLENGE,
      TERMS_MISMATCH,
      BLOCKED
   }

   /**
    * amount is the stone wager after event listeners and clamping; expiryMillis is an
    * epoch-millisecond deadline taken from the base duel config's challenge expiry.
    */
   private record PendingStoneOffer(long amount, long expiryMillis) {}

   /**
    * One player's side of a running paid duel. Every pair is stored twice, once under each player,
    * each pointing at the other; amount is what this side paid and selfElement is this side's
    * element read at commit.
    */
   private record EscrowView(UUID opponent, long amount, long startedMillis, @Nullable DaoElement selfElement) {}

   /**
    * DECIDED is used only for duels that ended by death; every other end reason becomes VOIDED.
    */
   private enum QueueKind {
      DECIDED,
      VOIDED
   }

   /**
    * For DECIDED, a is the winner and b the loser; for VOIDED the order does not matter.
    */
   private record QueuedDuelEvent(QueueKind kind, UUID a, UUID b) {}

   /**
    * Outer key is the challenged player, inner key the challenger, so each ordered pair holds at
    * most one offer and a repeated challenge replaces the earlier one.
    */
   private static final Map<UUID, Map<UUID, PendingStoneOffer>> PENDING_OFFERS = new ConcurrentHashMap<>();
   /**
    * Both members of a pair must point at each other; every settlement path checks this before
    * moving stones and puts back a view that does not match.
    */
   private static final Map<UUID, EscrowView> ACTIVE_ESCROWS = new ConcurrentHashMap<>();
   /**
    * Undeliverable stakes keyed by their short parcel id; mirrored to the data file by persist.
    */
   private static final Map<String, DaoDuelEscrowData.StuckStakeParcel> STUCK = new ConcurrentHashMap<>();
   /**
    * Filled by the duel-end listener from whatever thread fires it; emptied only by pump.
    */
   private static final ConcurrentLinkedQueue<QueuedDuelEvent> PENDING_EVENTS = new ConcurrentLinkedQueue<>();
   private static Config<DaoDuelConfig> configFile;
   private static Config<DaoDuelEscrowData> dataFile;

   private DaoDuelManager() {
   }

   /**
    * False until init has supplied a config, so callers can test this before init.
    */
   public static boolean isEnabled() {
      return configFile != null && configFile.get().isDaoDuelEnabled();
   }

   /**
    * Dereferences configFile directly, so calling it before init throws NullPointerException.
    */
   private static DaoDuelConfig config() {
      return configFile.get();
   }

   /**
    * Clears all in-memory state, registers the duel-end listener, reloads stuck parcels, then
    * refunds every escrow left in the data file. Each leftover entry refunds only its owner's own
    * amount; no winner is decided.
    */
   public static synchronized void init(@Nonnull Config<DaoDuelConfig> configFile, @Nonnull Config<DaoDuelEscrowData> dataFile) {
      DaoDuelManager.configFile = configFile;
      DaoDuelManager.dataFile = dataFile;
      ACTIVE_ESCROWS.clear();
      PENDING_OFFERS.clear();
      STUCK.clear();
      PENDING_EVENTS.clear();
      DuelEvents.onDuelEnd(DaoDuelManager::onDuelEndRaw);
      // Parcels are loaded before the refunds because an offline owner's refund is stashed as a
      // new parcel, and persist writes STUCK out in full.
      for (DaoDuelEscrowData.StuckStakeParcel parcel : dataFile.get().getStuckStakes()) {
         STUCK.put(parcel.getParcelId(), parcel);
      }

      DaoDuelEscrowData.EscrowEntry[] leftover = dataFile.get().getEscrows();
      for (DaoDuelEscrowData.EscrowEntry entry : leftover) {
         deliverStonesAsync(entry.getOwnerUuid(), entry.getAmount(), "server.cultivation.daoduel.playerMsg.stonesReturnedAfterRestart");
      }

      // The refunds above run later on world threads; clearing the saved list now keeps a second
      // start from refunding the same escrows again.
      dataFile.get().setEscrows(new DaoDuelEscrowData.EscrowEntry[0]);
      persist();
   }

   /**
    * Only enqueues, so all settlement happens in pump under the class lock rather than on the
    * thread that fires the event.
    */
   private static void onDuelEndRaw(@Nonnull DuelEvents.DuelEndEvent event) {
      QueueKind kind = event.reason() == DuelEvents.DuelEndReason.DEATH ? QueueKind.DECIDED : QueueKind.VOIDED;
      PENDING_EVENTS.add(new QueuedDuelEvent(kind, event.winner(), event.loser()));
   }

   /**
    * Checks run in order: enabled, not self, non-negative amount, neither player in escrow,
    * challenger's element (when required), pre-challenge event, stone cap, base duel challenge.
    * The offer is recorded only after the base challenge succeeds.
    */
   public static synchronized Result challenge(
      @Nonnull Store<EntityStore> challengerStore,
      @Nonnull Ref<EntityStore> challengerRef,
      @Nonnull UUID challenger,
      @Nonnull UUID challenged,
      int qiWager,
      long stoneAmount
   ) {
      if (!isEnabled()) {
         return Result.DISABLED;
      } else if (challenger.equals(challenged)) {
         return Result.SELF;
      } else if (stoneAmount < 0L) {
         return Result.INVALID_STONE_WAGER;
      } else if (!ACTIVE_ESCROWS.containsKey(challenger) && !ACTIVE_ESCROWS.containsKey(challenged)) {
         sweepStalePending();
         if (config().isDaoDuelRequiresChosenElement()) {
            DaoComponent dao = challengerStore.getComponent(challengerRef, DaoComponent.getComponentType());
            if (dao == null || dao.getChosenElement() == null) {
               return Result.MISSING_CHOSEN_ELEMENT_SELF;
            }
         }

         // Listeners see an amount of at least zero and may replace it, so the value they return
         // is clamped again below.
         DaoDuelEvents.PreDaoDuelChallengeEvent pre = new DaoDuelEvents.PreDaoDuelChallengeEvent(challenger, challenged, Math.max(0L, stoneAmount));
         if (!DaoDuelEvents.firePreDaoDuelChallenge(pre)) {
            return Result.BLOCKED;
         } else {
            long clamped = Math.max(0L, pre.spiritStoneAmount());
            long max = config().getDaoDuelMaxSpiritStoneWager();
            // A cap of zero or less means no limit. Example: cap 500 and a listener raising 300 to
            // 600 gives STONE_WAGER_TOO_HIGH.
            if (max > 0L && clamped > max) {
               return Result.STONE_WAGER_TOO_HIGH;
            } else {
               DuelManager.Result base = DuelManager.challenge(challenger, challenged, qiWager);
               if (base != DuelManager.Result.SUCCESS) {
                  return mapResult(base);
               } else {
                  // The config gives seconds as a float, e.g. 30.0 becomes 30000 ms added to the
                  // current time.
                  long expiry = System.currentTimeMillis() + (long)(Cultivation.getDuelConfig().get().getDuelChallengeExpirySeconds() * 1000.0F);
                  // The stored amount is the clamped, listener-adjusted value, which accept later
                  // compares against exactly.
                  PENDING_OFFERS.computeIfAbsent(challenged, key -> new ConcurrentHashMap<>()).put(challenger, new PendingStoneOffer(clamped, expiry));
                  return Result.SUCCESS;
               }
            }
         }
      } else {
         return Result.ALREADY_DUELING;
      }
   }

   /**
    * Only the accepting player's element is checked here; the challenger's element is re-read
    * asynchronously before escrow starts.
    */
   public static synchronized Result accept(
      @Nonnull Store<EntityStore> challengedStore,
      @Nonnull Ref<EntityStore> challengedRef,
      @Nonnull UUID challenged,
      @Nonnull UUID challenger,
      long statedStoneAmount
   ) {
      if (!isEnabled()) {
         return Result.DISABLED;
      } else if (!ACTIVE_ESCROWS.containsKey(challenged) && !ACTIVE_ESCROWS.containsKey(challenger)) {
         sweepStalePending();
         Map<UUID, PendingStoneOffer> mine = PENDING_OFFERS.get(challenged);
         PendingStoneOffer offer = mine == null ? null : mine.get(challenger);
         if (offer == null) {
            return Result.NO_CHALLENGE;
         } else if (offer.amount() != statedStoneAmount) {
            return Result.TERMS_MISMATCH;
         } else {
            if (config().isDaoDuelRequiresChosenElement()) {
               DaoComponent dao = challengedStore.getComponent(challengedRef, DaoComponent.getComponentType());
               if (dao == null || dao.getChosenElement() == null) {
                  return Result.MISSING_CHOSEN_ELEMENT_SELF;
               }
            }

            // The offer is removed before the base accept, so it is used up even when the base
            // accept then fails.
            mine.remove(challenger);
            DuelManager.Result base = DuelManager.accept(challenged, challenger);
            if (base != DuelManager.Result.SUCCESS) {
               return mapResult(base);
            } else {
               // SUCCESS is returned before any stones are charged; if charging or the element
               // check fails later, the base duel is voided and both players get a rollback
               // message.
               resolveElementThenEscrow(challenged, challenger, offer.amount());
               return Result.SUCCESS;
            }
         }
      } else {
         return Result.ALREADY_DUELING;
      }
   }

   /**
    * Runs challenge on A's world thread and, if that succeeds, accept on B's world thread with the
    * same amount and a zero qi wager. If a pre-challenge listener changed the amount, accept sees
    * TERMS_MISMATCH. A missing or invalid player at either step gives NO_CHALLENGE.
    */
   @Nonnull
   public static CompletableFuture<Result> startAgreedDuel(@Nonnull UUID a, @Nonnull UUID b, long stoneAmount) {
      PlayerRef refA = Universe.get().getPlayer(a);
      if (refA == null || !refA.isValid()) {
         return CompletableFuture.completedFuture(Result.NO_CHALLENGE);
      } else {
         Ref<EntityStore> entityRefA = refA.getReference();
         if (entityRefA != null && entityRefA.isValid()) {
            Store<EntityStore> storeA = entityRefA.getStore();
            World worldA = storeA.getExternalData().getWorld();
            return CompletableFuture.supplyAsync(() -> challenge(storeA, entityRefA, a, b, 0, stoneAmount), worldA).thenCompose(challengeResult -> {
               if (challengeResult != Result.SUCCESS) {
                  return CompletableFuture.completedFuture(challengeResult);
               } else {
                  PlayerRef refB = Universe.get().getPlayer(b);
                  if (refB != null && refB.isValid()) {
                     Ref<EntityStore> entityRefB = refB.getReference();
                     if (entityRefB != null && entityRefB.isValid()) {
                        Store<EntityStore> storeB = entityRefB.getStore();
                        World worldB = storeB.getExternalData().getWorld();
                        return CompletableFuture.supplyAsync(() -> accept(storeB, entityRefB, b, a, stoneAmount), worldB);
                     } else {
                        return CompletableFuture.completedFuture(Result.NO_CHALLENGE);
                     }
                  } else {
                     return CompletableFuture.completedFuture(Result.NO_CHALLENGE);
                  }
               }
            });
         } else {
            return CompletableFuture.completedFuture(Result.NO_CHALLENGE);
         }
      }
   }

   /**
    * Re-reads the challenger's element on its world. A null result voids the base duel before any
    * stones are taken and tells both players.
    */
   private static void resolveElementThenEscrow(@Nonnull UUID challenged, @Nonnull UUID challenger, long amount) {
      if (!config().isDaoDuelRequiresChosenElement()) {
         beginEscrow(challenged, challenger, amount);
      } else {
         resolveChosenElementAsync(challenger).thenAccept(element -> {
            if (element == null) {
               DuelManager.voidDuel(challenged);
               notifyRollback(challenger, "server.cultivation.daoduel.playerMsg.rollbackNoElement");
               notifyRollback(challenged, "server.cultivation.daoduel.playerMsg.rollbackNoElement");
            } else {
               beginEscrow(challenged, challenger, amount);
            }
         });
      }
   }

   /**
    * Both charges start together and are joined. If either fails, the side that was charged gets
    * its stake back, the base duel is voided and both are told. A zero or negative amount skips
    * charging but still commits an escrow of zero, so free duels still get matchup messages.
    */
   private static void beginEscrow(@Nonnull UUID challenged, @Nonnull UUID challenger, long amount) {
      if (amount <= 0L) {
         commitEscrow(challenged, challenger, 0L);
      } else {
         CompletableFuture<Boolean> chargeChallenged = chargeStonesAsync(challenged, amount);
         CompletableFuture<Boolean> chargeChallenger = chargeStonesAsync(challenger, amount);
         chargeChallenged.thenCombine(chargeChallenger, (okChallenged, okChallenger) -> {
            if (okChallenged && okChallenger) {
               commitEscrow(challenged, challenger, amount);
            } else {
               if (okChallenged) {
                  deliverStonesAsync(challenged, amount, "server.cultivation.daoduel.playerMsg.stonesRefunded");
               }

               if (okChallenger) {
                  deliverStonesAsync(challenger, amount, "server.cultivation.daoduel.playerMsg.stonesRefunded");
               }

               DuelManager.voidDuel(challenged);
               notifyRollback(challenged, "server.cultivation.daoduel.playerMsg.rollbackInsufficientStones");
               notifyRollback(challenger, "server.cultivation.daoduel.playerMsg.rollbackInsufficientStones");
            }

            return null;
         });
      }
   }

   /**
    * Both elements are read on their own worlds after charging; either may be null if that player
    * is no longer available, and the escrow is still recorded.
    */
   private static void commitEscrow(@Nonnull UUID challenged, @Nonnull UUID challenger, long amount) {
      resolveChosenElementAsync(challenged).thenCombine(resolveChosenElementAsync(challenger), (challengedElement, challengerElement) -> {
         finalizeEscrow(challenged, challenger, amount, challengedElement, challengerElement);
         return null;
      });
   }

   /**
    * Synchronized because it is reached from world-thread callbacks. Both views share one
    * timestamp and are saved before the matchup messages go out.
    */
   private static synchronized void finalizeEscrow(
      @Nonnull UUID challenged,
      @Nonnull UUID challenger,
      long amount,
      @Nullable DaoElement challengedElement,
      @Nullable DaoElement challengerElement
   ) {
      long now = System.currentTimeMillis();
      ACTIVE_ESCROWS.put(challenged, new EscrowView(challenger, amount, now, challengedElement));
      ACTIVE_ESCROWS.put(challenger, new EscrowView(challenged, amount, now, challengerElement));
      persist();
      sendMatchupMessage(challenged, challengedElement, challengerElement);
      sendMatchupMessage(challenger, challengerElement, challengedElement);
   }

   /**
    * Settlement happens only when this runs. Queued events are handled first, so pairs they settle
    * are already gone when the ambiguous-pair check runs.
    */
   public static synchronized void pump() {
      QueuedDuelEvent evt;
      while ((evt = PENDING_EVENTS.poll()) != null) {
         switch (evt.kind()) {
            case DECIDED:
               handleDecided(evt.a(), evt.b());
               break;
            case VOIDED:
               handleVoidedOrExpired(evt.a(), evt.b());
         }
      }

      reconcileAmbiguousYields();
   }

   /**
    * Both views are taken out first; a view whose opponent is not the other party goes back in
    * unchanged. A payout needs both sides. If only one side matches, that side just gets its own
    * stake back.
    */
   private static void handleDecided(@Nonnull UUID winner, @Nonnull UUID loser) {
      EscrowView winnerView = ACTIVE_ESCROWS.remove(winner);
      EscrowView loserView = ACTIVE_ESCROWS.remove(loser);
      if (winnerView != null && !winnerView.opponent().equals(loser)) {
         ACTIVE_ESCROWS.put(winner, winnerView);
         Cultivation.LOGGER
            .atWarning()
            .log(
               "DaoDuelManager: escrow pair mismatch settling a decided duel for winner %s (view opponent %s != loser %s) - re-queued, skipping payout for this side.",
               winner,
               winnerView.opponent(),
               loser
            );
         winnerView = null;
      }

      if (loserView != null && !loserView.opponent().equals(winner)) {
         ACTIVE_ESCROWS.put(loser, loserView);
         Cultivation.LOGGER
            .atWarning()
            .log(
               "DaoDuelManager: escrow pair mismatch settling a decided duel for loser %s (view opponent %s != winner %s) - re-queued, skipping payout for this side.",
               loser,
               loserView.opponent(),
               winner
            );
         loserView = null;
      }

      if (winnerView != null && loserView != null) {
         resolveWinLoss(winner, loser, winnerView, loserView, DaoDuelEvents.DaoDuelEndReason.DEATH);
      } else {
         // Saved before the deliveries so the file no longer lists the escrow once stones are
         // handed out.
         persist();
         if (winnerView != null) {
            deliverStonesAsync(winner, winnerView.amount(), "server.cultivation.daoduel.playerMsg.stakeReturned");
         }

         if (loserView != null) {
            deliverStonesAsync(loser, loserView.amount(), "server.cultivation.daoduel.playerMsg.stakeReturned");
         }
      }
   }

   /**
    * The winner always gets their own stake back; settlePayout decides what happens to the loser's
    * stake. Example: both staked 100, the winner gets 100 back plus up to 100 forfeited.
    */
   private static void resolveWinLoss(
      @Nonnull UUID winner,
      @Nonnull UUID loser,
      @Nonnull EscrowView winnerView,
      @Nonnull EscrowView loserView,
      @Nonnull DaoDuelEvents.DaoDuelEndReason reason
   ) {
      persist();
      deliverStonesAsync(winner, winnerView.amount(), "server.cultivation.daoduel.playerMsg.stakeReturned");
      settlePayout(winner, loser, loserView.amount(), winnerView.selfElement(), loserView.selfElement(), reason);
   }

   /**
    * Treats the yielder as loser and the opponent named in the yielder's view as winner. Does
    * nothing if the yielder has no escrow; if the opponent's view is missing or points elsewhere,
    * the yielder only gets their own stake back.
    */
   public static synchronized void reportYield(@Nonnull UUID yielderUuid) {
      EscrowView loserView = ACTIVE_ESCROWS.remove(yielderUuid);
      if (loserView != null) {
         UUID winnerUuid = loserView.opponent();
         EscrowView winnerView = ACTIVE_ESCROWS.remove(winnerUuid);
         if (winnerView != null && !winnerView.opponent().equals(yielderUuid)) {
            ACTIVE_ESCROWS.put(winnerUuid, winnerView);
            Cultivation.LOGGER
               .atWarning()
               .log(
                  "DaoDuelManager: escrow pair mismatch resolving a yield for opponent %s (view opponent %s != yielder %s) - re-queued, skipping payout for this side.",
                  winnerUuid,
                  winnerView.opponent(),
                  yielderUuid
               );
            winnerView = null;
         }

         if (winnerView == null) {
            deliverStonesAsync(yielderUuid, loserView.amount(), "server.cultivation.daoduel.playerMsg.stakeReturned");
         } else {
            resolveWinLoss(winnerUuid, yielderUuid, winnerView, loserView, DaoDuelEvents.DaoDuelEndReason.YIELD);
         }
      }
   }

   /**
    * A vetoed payout returns the whole stake to the loser and reports zero paid. Otherwise the
    * listener's amount is clamped to between zero and loserStake, and the rest goes back to the
    * loser. Example: stake 100, listener sets 60, so the winner gets 60 and the loser 40.
    */
   private static void settlePayout(
      @Nonnull UUID winner,
      @Nonnull UUID loser,
      long loserStake,
      @Nullable DaoElement winnerElement,
      @Nullable DaoElement loserElement,
      @Nonnull DaoDuelEvents.DaoDuelEndReason reason
   ) {
      DaoDuelEvents.PreDaoDuelPayoutEvent pre = new DaoDuelEvents.PreDaoDuelPayoutEvent(winner, loser, loserStake);
      if (!DaoDuelEvents.firePreDaoDuelPayout(pre)) {
         deliverStonesAsync(loser, loserStake, "server.cultivation.daoduel.playerMsg.stakeReturned");
         fireEndEvent(winner, loser, 0L, winnerElement, loserElement, reason);
      } else {
         long forfeited = Math.max(0L, Math.min(pre.amount(), loserStake));
         long leftover = loserStake - forfeited;
         if (leftover > 0L) {
            deliverStonesAsync(loser, leftover, "server.cultivation.daoduel.playerMsg.stakeReturned");
         }

         if (forfeited > 0L) {
            deliverStonesAsync(winner, forfeited, "server.cultivation.daoduel.playerMsg.stonesWon");
         }

         // The elemental bonus is an extra charge on the loser's current inventory, beyond the
         // stake. Example: 25 percent of a 100 stake gives floor(25.0) = 25. If that charge fails,
         // nothing is paid and the end event reports only the forfeited amount.
         boolean countered = winnerElement != null && winnerElement.counters(loserElement);
         if (countered && loserStake > 0L) {
            float pct = Math.max(0.0F, config().getDaoDuelElementalBonusPercent());
            long bonus = (long)Math.floor(loserStake * (pct / 100.0F));
            if (bonus > 0L) {
               chargeStonesAsync(loser, bonus).thenAccept(charged -> {
                  if (charged) {
                     deliverStonesAsync(winner, bonus, "server.cultivation.daoduel.playerMsg.elementalBonusWon");
                  }

                  fireEndEvent(winner, loser, forfeited + (charged ? bonus : 0L), winnerElement, loserElement, reason);
               });
               // Returning here keeps the end event to a single firing, from the charge callback.
               return;
            }
         }

         fireEndEvent(winner, loser, forfeited, winnerElement, loserElement, reason);
      }
   }

   /**
    * Recomputes countered with the same rule settlePayout uses, so the event's flag matches the
    * bonus decision.
    */
   private static void fireEndEvent(
      @Nonnull UUID winner,
      @Nonnull UUID loser,
      long amountPaid,
      @Nullable DaoElement winnerElement,
      @Nullable DaoElement loserElement,
      @Nonnull DaoDuelEvents.DaoDuelEndReason reason
   ) {
      boolean countered = winnerElement != null && winnerElement.counters(loserElement);
      DaoDuelEvents.fireDaoDuelEnd(new DaoDuelEvents.DaoDuelEndEvent(winner, loser, amountPaid, winnerElement, loserElement, countered, reason));
   }

   /**
    * No winner: each side whose view still points at the other gets its own stake back, and a
    * mismatched view is put back unchanged.
    */
   private static void handleVoidedOrExpired(@Nonnull UUID a, @Nonnull UUID b) {
      EscrowView aView = ACTIVE_ESCROWS.remove(a);
      EscrowView bView = ACTIVE_ESCROWS.remove(b);
      if (aView != null && !aView.opponent().equals(b)) {
         ACTIVE_ESCROWS.put(a, aView);
         Cultivation.LOGGER
            .atWarning()
            .log(
               "DaoDuelManager: escrow pair mismatch settling a voided/expired duel for %s (view opponent %s != %s) - re-queued, skipping refund for this side.",
               a,
               aView.opponent(),
               b
            );
         aView = null;
      }

      if (bView != null && !bView.opponent().equals(a)) {
         ACTIVE_ESCROWS.put(b, bView);
         Cultivation.LOGGER
            .atWarning()
            .log(
               "DaoDuelManager: escrow pair mismatch settling a voided/expired duel for %s (view opponent %s != %s) - re-queued, skipping refund for this side.",
               b,
               bView.opponent(),
               a
            );
         bView = null;
      }

      if (aView != null || bView != null) {
         persist();
         if (aView != null) {
            deliverStonesAsync(a, aView.amount(), "server.cultivation.daoduel.playerMsg.stakeReturned");
         }

         if (bView != null) {
            deliverStonesAsync(b, bView.amount(), "server.cultivation.daoduel.playerMsg.stakeReturned");
         }
      }
   }

   /**
    * Refunds both sides of any escrow where neither player has a base duel any more. The keys are
    * copied first because the loop removes entries; get can return null for an opponent already
    * settled earlier in the loop.
    */
   private static void reconcileAmbiguousYields() {
      List<UUID> keys = new ArrayList<>(ACTIVE_ESCROWS.keySet());

      for (UUID owner : keys) {
         EscrowView view = ACTIVE_ESCROWS.get(owner);
         if (view != null && DuelManager.getDuel(owner) == null && DuelManager.getDuel(view.opponent()) == null) {
            UUID opponent = view.opponent();
            EscrowView ownerView = ACTIVE_ESCROWS.remove(owner);
            EscrowView opponentView = ACTIVE_ESCROWS.remove(opponent);
            if (ownerView != null || opponentView != null) {
               if (ownerView != null && !ownerView.opponent().equals(opponent)) {
                  ACTIVE_ESCROWS.put(owner, ownerView);
                  Cultivation.LOGGER
                     .atWarning()
                     .log(
                        "DaoDuelManager: escrow pair mismatch reconciling an ambiguous yield for %s (view opponent %s != expected %s) - re-queued, skipping refund for this side.",
                        owner,
                        ownerView.opponent(),
                        opponent
                     );
                  ownerView = null;
               }

               if (opponentView != null && !opponentView.opponent().equals(owner)) {
                  ACTIVE_ESCROWS.put(opponent, opponentView);
                  Cultivation.LOGGER
                     .atWarning()
                     .log(
                        "DaoDuelManager: escrow pair mismatch reconciling an ambiguous yield for %s (view opponent %s != expected %s) - re-queued, skipping refund for this side.",
                        opponent,
                        opponentView.opponent(),
                        owner
                     );
                  opponentView = null;
               }

               if (ownerView != null || opponentView != null) {
                  persist();
                  if (ownerView != null) {
                     deliverStonesAsync(owner, ownerView.amount(), "server.cultivation.daoduel.playerMsg.stakeReturnedAmbiguous");
                  }

                  if (opponentView != null) {
                     deliverStonesAsync(opponent, opponentView.amount(), "server.cultivation.daoduel.playerMsg.stakeReturnedAmbiguous");
                  }
               }
            }
         }
      }
   }

   /**
    * granter is asked to hand over each of this owner's parcels in turn; a parcel is dropped only
    * when granter returns true. Returns how many were handed over and saves only if something
    * changed.
    */
   public static synchronized int claimStuckStakes(@Nonnull UUID owner, @Nonnull Predicate<ItemStack> granter) {
      int claimed = 0;
      boolean changed = false;

      for (DaoDuelEscrowData.StuckStakeParcel parcel : new ArrayList<>(STUCK.values())) {
         if (parcel.getOwnerUuid().equals(owner) && granter.test(parcel.getItem())) {
            STUCK.remove(parcel.getParcelId());
            claimed++;
            changed = true;
         }
      }

      if (changed) {
         persist();
      }

      return claimed;
   }

   /**
    * An offer expires once its deadline is strictly before now; challengers whose offer lists end
    * up empty are then removed.
    */
   private static void sweepStalePending() {
      long now = System.currentTimeMillis();

      for (Map<UUID, PendingStoneOffer> byChallenger : PENDING_OFFERS.values()) {
         byChallenger.values().removeIf(offer -> offer.expiryMillis() < now);
      }

      PENDING_OFFERS.values().removeIf(Map::isEmpty);
   }

   /**
    * NOT_DUELING folds into NO_CHALLENGE. The switch has no default, so it must name every
    * DuelManager.Result constant.
    */
   @Nonnull
   private static Result mapResult(@Nonnull DuelManager.Result base) {
      return switch (base) {
         case SUCCESS -> Result.SUCCESS;
         case DISABLED -> Result.DISABLED;
         case SELF -> Result.SELF;
         case ALREADY_DUELING -> Result.ALREADY_DUELING;
         case TARGET_DUELING -> Result.TARGET_DUELING;
         case WAGER_TOO_HIGH -> Result.WAGER_TOO_HIGH;
         case NO_CHALLENGE -> Result.NO_CHALLENGE;
         case NOT_DUELING -> Result.NO_CHALLENGE;
      };
   }

   /**
    * A zero or negative amount completes true without touching inventory; a missing or invalid
    * player completes false. Otherwise hotbar and storage are combined and charged on the player's
    * world thread.
    */
   @Nonnull
   private static CompletableFuture<Boolean> chargeStonesAsync(@Nonnull UUID uuid, long amount) {
      if (amount <= 0L) {
         return CompletableFuture.completedFuture(true);
      } else {
         PlayerRef playerRef = Universe.get().getPlayer(uuid);
         if (playerRef != null && playerRef.isValid()) {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref != null && ref.isValid()) {
               Store<EntityStore> store = ref.getStore();
               World world = store.getExternalData().getWorld();
               return CompletableFuture.supplyAsync(() -> {
                  ItemContainer pooled = InventoryComponent.getCombined(
                     store, ref, new ComponentType[]{InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType()}
                  );
                  return MarketCurrency.charge(pooled, amount);
               }, world);
            } else {
               return CompletableFuture.completedFuture(false);
            }
         } else {
            return CompletableFuture.completedFuture(false);
         }
      }
   }

   /**
    * Zero or negative amounts are ignored. A missing or invalid player, or a grant that returns
    * false, turns the amount into a stuck parcel. The message is sent only after a successful
    * grant to a player still valid.
    */
   private static void deliverStonesAsync(@Nonnull UUID uuid, long amount, @Nonnull String messageKey) {
      if (amount > 0L) {
         PlayerRef playerRef = Universe.get().getPlayer(uuid);
         if (playerRef != null && playerRef.isValid()) {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref != null && ref.isValid()) {
               Store<EntityStore> store = ref.getStore();
               World world = store.getExternalData().getWorld();
               CompletableFuture.runAsync(() -> {
                  ItemContainer pooled = InventoryComponent.getCombined(
                     store, ref, new ComponentType[]{InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType()}
                  );
                  if (MarketCurrency.grantItem(pooled, spiritStoneStack(amount))) {
                     if (playerRef.isValid()) {
                        playerRef.sendMessage(Text.of(messageKey).param("amount", String.valueOf(amount)));
                     }
                  } else {
                     stashStuckStake(uuid, amount);
                  }
               }, world);
            } else {
               stashStuckStake(uuid, amount);
            }
         } else {
            stashStuckStake(uuid, amount);
         }
      }
   }

   /**
    * Completes with null when the player is missing or invalid, has no DaoComponent, or has not
    * chosen an element; otherwise the component is read on the player's world thread.
    */
   @Nonnull
   private static CompletableFuture<DaoElement> resolveChosenElementAsync(@Nonnull UUID uuid) {
      PlayerRef playerRef = Universe.get().getPlayer(uuid);
      if (playerRef != null && playerRef.isValid()) {
         Ref<EntityStore> ref = playerRef.getReference();
         if (ref != null && ref.isValid()) {
            Store<EntityStore> store = ref.getStore();
            World world = store.getExternalData().getWorld();
            return CompletableFuture.supplyAsync(() -> {
               DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
               return dao == null ? null : dao.getChosenElement();
            }, world);
         } else {
            return CompletableFuture.completedFuture(null);
         }
      } else {
         return CompletableFuture.completedFuture(null);
      }
   }

   /**
    * Overcome when self counters the opponent, countered when the opponent counters self, neutral
    * otherwise, and unknown if either element is null. Players who are missing or invalid get
    * nothing.
    */
   private static void sendMatchupMessage(@Nonnull UUID self, @Nullable DaoElement selfElement, @Nullable DaoElement opponentElement) {
      PlayerRef playerRef = Universe.get().getPlayer(self);
      if (playerRef != null && playerRef.isValid()) {
         if (selfElement != null && opponentElement != null) {
            if (selfElement.counters(opponentElement)) {
               playerRef.sendMessage(
                  Text.of("server.cultivation.daoduel.playerMsg.matchupOvercome")
                     .param("selfElement", Text.of(selfElement.getTranslationKey()))
                     .param("opponentElement", Text.of(opponentElement.getTranslationKey()))
               );
            } else if (selfElement.counteredBy(opponentElement)) {
               playerRef.sendMessage(
                  Text.of("server.cultivation.daoduel.playerMsg.matchupCountered")
                     .param("selfElement", Text.of(selfElement.getTranslationKey()))
                     .param("opponentElement", Text.of(opponentElement.getTranslationKey()))
               );
            } else {
               playerRef.sendMessage(
                  Text.of("server.cultivation.daoduel.playerMsg.matchupNeutral")
                     .param("selfElement", Text.of(selfElement.getTranslationKey()))
                     .param("opponentElement", Text.of(opponentElement.getTranslationKey()))
               );
            }
         } else {
            playerRef.sendMessage(Text.of("server.cultivation.daoduel.playerMsg.matchupUnknown"));
         }

      }
   }

   /**
    * Skips players who are missing or invalid; no stones are moved here.
    */
   private static void notifyRollback(@Nonnull UUID uuid, @Nonnull String messageKey) {
      PlayerRef playerRef = Universe.get().getPlayer(uuid);
      if (playerRef != null && playerRef.isValid()) {
         playerRef.sendMessage(Text.of(messageKey));
      }
   }

   /**
    * Synchronized because it is called from world-thread callbacks as well as from locked code,
    * and the parcel is saved immediately.
    */
   private static synchronized void stashStuckStake(@Nonnull UUID owner, long amount) {
      if (amount <= 0L) {
         return;
      }
      int quantity = (int) Math.max(1L, Math.min(amount, 2147483647L));
      DaoDuelEscrowData.StuckStakeParcel parcel = new DaoDuelEscrowData.StuckStakeParcel(newParcelId(), owner, new ItemStack("Cultivation_SpiritStone", quantity), nowSeconds());
      STUCK.put(parcel.getParcelId(), parcel);
      persist();
   }

   /**
    * Does nothing before init. Otherwise rebuilds the whole escrow and parcel arrays from memory
    * and saves, so the file matches the maps at this moment; elements are not written.
    */
   private static void persist() {
      if (dataFile != null) {
         List<DaoDuelEscrowData.EscrowEntry> entries = new ArrayList<>();

         for (Map.Entry<UUID, EscrowView> e : ACTIVE_ESCROWS.entrySet()) {
            EscrowView v = e.getValue();
            entries.add(new DaoDuelEscrowData.EscrowEntry(e.getKey(), v.opponent(), v.amount(), v.startedMillis()));
         }

         dataFile.get().setEscrows(entries.toArray(DaoDuelEscrowData.EscrowEntry[]::new));
         dataFile.get().setStuckStakes(STUCK.values().toArray(DaoDuelEscrowData.StuckStakeParcel[]::new));
         dataFile.save();
      }
   }

   @Nonnull
   private static ItemStack spiritStoneStack(long amount) {
      // Callers pass only positive amounts. Larger values are capped to the int range, e.g.
      // 3000000000 becomes 2147483647.
      int quantity = (int) Math.max(1L, Math.min(amount, 2147483647L));
      return new ItemStack("Cultivation_SpiritStone", quantity);
   }

   /**
    * Epoch seconds, used as the parcel's timestamp.
    */
   private static long nowSeconds() {
      return System.currentTimeMillis() / 1000L;
   }

   @Nonnull
   private static String newParcelId() {
      String id;
      do {
         id = UUID.randomUUID().toString().substring(0, 8);
      } while (STUCK.containsKey(id));

      return id;
   }
}
