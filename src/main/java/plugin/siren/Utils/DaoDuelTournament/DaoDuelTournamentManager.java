package plugin.siren.Utils.DaoDuelTournament;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.API.DuelEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.Utils.DaoDuel.DaoDuelManager;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Text;

/**
 * The server-wide Dao Duel Tournament: a single-elimination bracket among whoever signs up during
 * a registration window, fought as elemental Dao Duels that stake no stones of their own. Entry
 * fees and a server-funded top-up form a Spirit Stone prize pool, paid to the champion and the
 * runner-up when the bracket completes, or refunded in full when it ends without a champion.
 *
 * <p>Like the Grand Tournament, the earliest signups get first-round byes when the entrant count
 * is not a power of two, matches start once both fighters are online, free and in the same world,
 * and a match that misses its deadline goes to whichever fighter is still eligible.
 *
 * <p><b>Restart semantics:</b> duel state is never persisted, so {@link #init} cancels any bracket
 * that was in flight and refunds its entry fees. Prizes or refunds for a player who is offline, or
 * whose inventory is full, are parked and claimed with {@code /cultivation duel tournament claim}.
 *
 * <p>All mutable state is guarded by the class lock; duel results are queued by the
 * {@link DuelEvents} listener and drained in {@link #pump()}.
 */
public final class DaoDuelTournamentManager {

    private static final String CHAMPION_TITLE_KEY = "cultivation:daoduel:tournamentChampion";

    /** Outcome of a manager operation. */
    public enum Result {
        SUCCESS,
        DISABLED,
        ALREADY_RUNNING,
        NOT_OPEN,
        ALREADY_REGISTERED,
        NOT_REGISTERED,
        FULL,
        NOT_ENOUGH_ENTRANTS,
        MISSING_CHOSEN_ELEMENT,
        INSUFFICIENT_STONES
    }

    /** One bracket match: two fighters and the wall-clock deadline to start by. */
    private static final class PendingMatch {
        final UUID a;
        final UUID b;
        final long deadlineMillis;
        /** True while a start request is in flight, so the pump does not send a second. */
        boolean starting;
        boolean started;

        PendingMatch(UUID a, UUID b, long deadlineMillis) {
            this.a = a;
            this.b = b;
            this.deadlineMillis = deadlineMillis;
        }

        boolean isPair(UUID x, UUID y) {
            return (a.equals(x) && b.equals(y)) || (a.equals(y) && b.equals(x));
        }

        UUID other(UUID uuid) {
            return a.equals(uuid) ? b : a;
        }
    }

    private static Config<DaoDuelTournamentConfig> configFile;
    private static Config<DaoDuelTournamentData> dataFile;

    private static DaoDuelTournamentPhase phase = DaoDuelTournamentPhase.IDLE;
    private static int round = 1;
    private static long registrationClosesAtMillis;
    /** Entry fees plus the server top-up, frozen when the bracket is seeded. */
    private static long prizePool;
    /** The loser of the final match, once it is decided. */
    @Nullable
    private static UUID runnerUp;

    /** Registrants in signup order - seeding and bye priority. */
    private static final Map<UUID, DaoDuelTournamentEntrant> ENTRANTS = new LinkedHashMap<>();
    private static final List<PendingMatch> pendingMatches = new ArrayList<>();
    private static final List<UUID> advanced = new ArrayList<>();
    private static final Map<UUID, PendingMatch> playerMatch = new ConcurrentHashMap<>();
    /** Parked prizes and refunds by parcel id. */
    private static final Map<String, DaoDuelTournamentData.StuckPrizeParcel> STUCK = new ConcurrentHashMap<>();
    /** Every champion so far; read by the title check from any thread. */
    private static final Set<UUID> CHAMPIONS = ConcurrentHashMap.newKeySet();
    private static final ConcurrentLinkedQueue<DuelEvents.DuelEndEvent> PENDING_DUEL_EVENTS = new ConcurrentLinkedQueue<>();
    private static boolean listening;

    private DaoDuelTournamentManager() {
    }

    /**
     * Attaches the config and the data document, restores the parked prizes and the champion
     * list, cancels and refunds any bracket left in flight, resets to IDLE and starts listening
     * for duel results.
     */
    public static synchronized void init(@Nonnull Config<DaoDuelTournamentConfig> config,
                                         @Nonnull Config<DaoDuelTournamentData> file) {
        configFile = config;
        dataFile = file;
        DaoDuelTournamentData data = file.get();

        STUCK.clear();
        for (DaoDuelTournamentData.StuckPrizeParcel parcel : data.getStuckPrizes()) {
            if (parcel.getOwnerUuid() != null && parcel.getItem() != null) {
                STUCK.put(parcel.getParcelId(), parcel);
            }
        }
        CHAMPIONS.clear();
        for (String raw : data.getChampions().split(",")) {
            UUID uuid = parseUuid(raw);
            if (uuid != null) CHAMPIONS.add(uuid);
        }

        DaoDuelTournamentPhase saved;
        try {
            saved = DaoDuelTournamentPhase.valueOf(data.getPhase());
        } catch (IllegalArgumentException ignored) {
            saved = DaoDuelTournamentPhase.IDLE;
        }
        if (saved == DaoDuelTournamentPhase.REGISTRATION
                || saved == DaoDuelTournamentPhase.IN_PROGRESS
                || saved == DaoDuelTournamentPhase.FINALS) {
            int refunded = 0;
            for (DaoDuelTournamentEntrant entrant : data.getEntrants()) {
                if (entrant.getUuid() == null) continue;
                // Every fee is returned, eliminated entrants included: the pool is never paid out.
                deliverStones(entrant.getUuid(), entrant.getFeePaid(),
                        "server.cultivation.daoduel.tournament.playerMsg.feeRefunded");
                refunded++;
            }
            Cultivation.LOGGER.atWarning().log(
                    "Dao Duel Tournament was %s at last shutdown - cancelled and refunded %d entrant(s), since duel state is never persisted.",
                    saved, refunded);
        }

        clearBracket();
        phase = DaoDuelTournamentPhase.IDLE;
        prizePool = 0L;
        PENDING_DUEL_EVENTS.clear();
        persist();
        if (!listening) {
            listening = true;
            DuelEvents.onDuelEnd(PENDING_DUEL_EVENTS::add);
        }
        Cultivation.LOGGER.atInfo().log("Dao Duel Tournament manager initialized (%d parked prize(s)).", STUCK.size());
    }

    // ── Read-only accessors ─────────────────────────────────────────────

    public static boolean isEnabled() {
        return configFile != null && config().isDaoDuelTournamentEnabled();
    }

    @Nonnull
    public static synchronized DaoDuelTournamentPhase getPhase() {
        return phase;
    }

    public static synchronized int getRound() {
        return round;
    }

    public static synchronized int getEntrantCount() {
        return ENTRANTS.size();
    }

    public static synchronized boolean isRegistered(@Nonnull UUID uuid) {
        return ENTRANTS.containsKey(uuid);
    }

    /** The current pool: entry fees collected plus the server top-up. */
    public static synchronized long getPoolAmount() {
        return prizePool;
    }

    /** The opponent of {@code uuid}'s unresolved match this round, if any. */
    @Nonnull
    public static Optional<UUID> getPendingOpponent(@Nonnull UUID uuid) {
        PendingMatch match = playerMatch.get(uuid);
        return match == null ? Optional.empty() : Optional.of(match.other(uuid));
    }

    /** Past champions, newest first. */
    @Nonnull
    public static DaoDuelTournamentData.ChampionRecord[] getChampionHistory() {
        return dataFile == null ? new DaoDuelTournamentData.ChampionRecord[0] : dataFile.get().getChampionHistory();
    }

    /** Registers the Dao Duel Tournament champion title, held by every champion so far. */
    public static void registerTitle() {
        CultivationAPI.registerTitle(CultivationTitle.builder(CHAMPION_TITLE_KEY)
                .name("server.customUI.cultivation.title.tournament.daoDuelChampionName")
                .section("server.customUI.cultivation.title.section.tournament")
                .unlocked((store, ref, playerRef) -> CHAMPIONS.contains(playerRef.getUuid()))
                .hint("server.customUI.cultivation.title.tournament.daoDuelChampionHint")
                .build());
    }

    // ── Registration ────────────────────────────────────────────────────

    /**
     * Opens a fresh registration window from IDLE or COMPLETE. The pool starts at the configured
     * server top-up.
     */
    public static synchronized Result openRegistration() {
        if (!isEnabled()) return Result.DISABLED;
        if (phase != DaoDuelTournamentPhase.IDLE && phase != DaoDuelTournamentPhase.COMPLETE) {
            return Result.ALREADY_RUNNING;
        }
        clearBracket();
        prizePool = config().getDaoDuelTournamentPrizePoolSpiritStones();
        phase = DaoDuelTournamentPhase.REGISTRATION;
        float windowSeconds = config().getDaoDuelTournamentRegistrationWindowSeconds();
        registrationClosesAtMillis = System.currentTimeMillis() + (long) (windowSeconds * 1000f);
        persist();
        broadcast(Text.of("server.cultivation.daoduel.tournament.broadcast.registrationOpened")
                .param("minutes", String.valueOf(Math.max(1, Math.round(windowSeconds / 60f))))
                .param("fee", String.valueOf(config().getDaoDuelTournamentEntryFeeSpiritStones()))
                .param("pool", String.valueOf(prizePool)));
        return Result.SUCCESS;
    }

    /**
     * Signs the player up, charging the entry fee from their hotbar and storage. Runs on the
     * player's world thread, where their store may be read and written.
     */
    public static synchronized Result register(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                               @Nonnull UUID uuid, @Nonnull String displayName) {
        if (!isEnabled()) return Result.DISABLED;
        if (phase != DaoDuelTournamentPhase.REGISTRATION) return Result.NOT_OPEN;
        if (ENTRANTS.containsKey(uuid)) return Result.ALREADY_REGISTERED;
        if (ENTRANTS.size() >= config().getDaoDuelTournamentMaxEntrants()) return Result.FULL;
        // Matches are Dao Duels, so the same chosen-element rule applies at the door.
        if (Cultivation.getDaoDuelConfig().get().isDaoDuelRequiresChosenElement()) {
            DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
            if (dao == null || dao.getChosenElement() == null) return Result.MISSING_CHOSEN_ELEMENT;
        }
        long fee = config().getDaoDuelTournamentEntryFeeSpiritStones();
        if (fee > 0L) {
            ItemContainer pooled = InventoryComponent.getCombined(store, ref,
                    InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType());
            if (!MarketCurrency.charge(pooled, fee)) return Result.INSUFFICIENT_STONES;
        }
        prizePool += fee;
        ENTRANTS.put(uuid, new DaoDuelTournamentEntrant(uuid, displayName, false, ENTRANTS.size() + 1, fee));
        persist();
        return Result.SUCCESS;
    }

    /** Withdraws during registration and refunds the fee paid. */
    public static synchronized Result unregister(@Nonnull UUID uuid) {
        if (phase != DaoDuelTournamentPhase.REGISTRATION) return Result.NOT_OPEN;
        DaoDuelTournamentEntrant entrant = ENTRANTS.remove(uuid);
        if (entrant == null) return Result.NOT_REGISTERED;
        prizePool = Math.max(0L, prizePool - entrant.getFeePaid());
        persist();
        deliverStones(uuid, entrant.getFeePaid(), "server.cultivation.daoduel.tournament.playerMsg.feeRefunded");
        return Result.SUCCESS;
    }

    /**
     * Delivers the player's parked prizes through {@code granter}. A parcel is removed only when
     * the granter reports it delivered; the return counts parcels, not stones.
     */
    public static synchronized int claimStuckPrizes(@Nonnull UUID owner, @Nonnull Predicate<ItemStack> granter) {
        int claimed = 0;
        for (DaoDuelTournamentData.StuckPrizeParcel parcel : new ArrayList<>(STUCK.values())) {
            if (parcel.getOwnerUuid().equals(owner) && granter.test(parcel.getItem())) {
                STUCK.remove(parcel.getParcelId());
                claimed++;
            }
        }
        if (claimed > 0) persist();
        return claimed;
    }

    // ── Tick ────────────────────────────────────────────────────────────

    /**
     * Heartbeat ({@link DaoDuelTournamentPumpSystem}, at most once a second): the automatic open,
     * the registration close, queued duel results, match starts and the deadline watchdog.
     */
    public static synchronized void pump() {
        if (configFile == null) return;
        long now = System.currentTimeMillis();
        maybeAutoOpen(now);
        if (phase == DaoDuelTournamentPhase.REGISTRATION && now >= registrationClosesAtMillis) {
            closeRegistrationAndSeed();
        }
        DuelEvents.DuelEndEvent event;
        while ((event = PENDING_DUEL_EVENTS.poll()) != null) {
            handleDuelEndEvent(event);
        }
        if (phase != DaoDuelTournamentPhase.IN_PROGRESS && phase != DaoDuelTournamentPhase.FINALS) return;
        for (PendingMatch match : new ArrayList<>(pendingMatches)) {
            if (!pendingMatches.contains(match)) continue;
            if (match.started) {
                // A started match whose duel vanished for both without a queued result.
                if (DuelManager.getDuel(match.a) == null && DuelManager.getDuel(match.b) == null) {
                    while ((event = PENDING_DUEL_EVENTS.poll()) != null) {
                        handleDuelEndEvent(event);
                    }
                    if (pendingMatches.contains(match)) resolveAmbiguous(match);
                }
                continue;
            }
            if (now > match.deadlineMillis && !match.starting) {
                resolveAmbiguous(match);
            } else if (!match.starting) {
                attemptStart(match);
            }
        }
    }

    /**
     * Opens registration on the configured schedule while the bracket is idle. The attempt time is
     * stamped even when opening fails, so a disabled tournament is not retried every second. With
     * no attempt on record yet, the schedule starts now and the first window opens one interval
     * later, rather than the moment a fresh server starts.
     */
    private static void maybeAutoOpen(long now) {
        float hours = config().getDaoDuelTournamentAutoOpenIntervalHours();
        if (hours <= 0f || !isEnabled()) return;
        if (phase != DaoDuelTournamentPhase.IDLE && phase != DaoDuelTournamentPhase.COMPLETE) return;
        DaoDuelTournamentData data = dataFile.get();
        if (data.getLastAutoOpenAttemptMillis() <= 0L) {
            data.setLastAutoOpenAttemptMillis(now);
            persist();
            return;
        }
        if (now - data.getLastAutoOpenAttemptMillis() < (long) (hours * 3_600_000f)) return;
        data.setLastAutoOpenAttemptMillis(now);
        if (openRegistration() != Result.SUCCESS) {
            persist();
        }
    }

    /**
     * Closes registration. Too few entrants refunds every fee and returns to IDLE; otherwise the
     * pool is frozen and round one is seeded with byes for the earliest signups.
     */
    private static void closeRegistrationAndSeed() {
        int n = ENTRANTS.size();
        int min = config().getDaoDuelTournamentMinEntrants();
        if (n < min) {
            broadcast(Text.of("server.cultivation.daoduel.tournament.broadcast.notEnoughEntrants")
                    .param("count", String.valueOf(n))
                    .param("min", String.valueOf(min)));
            refundAllFees();
            clearBracket();
            prizePool = 0L;
            phase = DaoDuelTournamentPhase.IDLE;
            persist();
            return;
        }
        List<UUID> roster = new ArrayList<>(ENTRANTS.keySet());
        // Smallest power of two at or above n: 5 entrants give 8, so 3 byes and one match.
        int nextPow2 = Integer.highestOneBit(n - 1) << 1;
        int byeCount = nextPow2 - n;
        advanced.clear();
        advanced.addAll(roster.subList(0, byeCount));
        List<UUID> playing = roster.subList(byeCount, n);
        long deadline = System.currentTimeMillis() + deadlineMillis();
        for (int i = 0; i + 1 < playing.size(); i += 2) {
            pair(playing.get(i), playing.get(i + 1), deadline);
        }
        round = 1;
        phase = n == 2 ? DaoDuelTournamentPhase.FINALS : DaoDuelTournamentPhase.IN_PROGRESS;
        persist();
        broadcast(Text.of("server.cultivation.daoduel.tournament.broadcast.registrationClosed")
                .param("count", String.valueOf(n))
                .param("byes", String.valueOf(byeCount))
                .param("pool", String.valueOf(prizePool)));
    }

    // ── Results ─────────────────────────────────────────────────────────

    /**
     * A death or a yield between a bracket pair decides the match; any other end voids it, and the
     * fighter still online takes it by forfeit.
     */
    private static void handleDuelEndEvent(@Nonnull DuelEvents.DuelEndEvent event) {
        PendingMatch match = playerMatch.get(event.winner());
        if (match == null || !match.isPair(event.winner(), event.loser())) return;
        removeMatch(match);
        if (event.reason() == DuelEvents.DuelEndReason.DEATH || event.reason() == DuelEvents.DuelEndReason.YIELD) {
            decide(event.winner(), event.loser(), "server.cultivation.daoduel.tournament.broadcast.matchResult");
        } else {
            boolean aOnline = isOnline(match.a);
            boolean bOnline = isOnline(match.b);
            if (aOnline != bOnline) {
                decide(aOnline ? match.a : match.b, aOnline ? match.b : match.a,
                        "server.cultivation.daoduel.tournament.broadcast.forfeit");
            } else {
                doubleEliminate(match);
            }
        }
        persist();
        advanceRoundIfComplete();
    }

    /** A match that never started in time, or whose duel vanished without a result. */
    private static void resolveAmbiguous(@Nonnull PendingMatch match) {
        removeMatch(match);
        boolean aEligible = isOnline(match.a) && DuelManager.getDuel(match.a) == null;
        boolean bEligible = isOnline(match.b) && DuelManager.getDuel(match.b) == null;
        if (aEligible != bEligible) {
            decide(aEligible ? match.a : match.b, aEligible ? match.b : match.a,
                    "server.cultivation.daoduel.tournament.broadcast.forfeit");
        } else {
            doubleEliminate(match);
        }
        persist();
        advanceRoundIfComplete();
    }

    private static void decide(@Nonnull UUID winner, @Nonnull UUID loser, @Nonnull String key) {
        advanced.add(winner);
        eliminate(loser);
        // The loser of the final, however it was lost, is the runner-up.
        if (phase == DaoDuelTournamentPhase.FINALS) {
            runnerUp = loser;
        }
        broadcast(Text.of(key)
                .param("round", String.valueOf(round))
                .param("winner", nameOf(winner))
                .param("loser", nameOf(loser)));
    }

    private static void doubleEliminate(@Nonnull PendingMatch match) {
        eliminate(match.a);
        eliminate(match.b);
        broadcast(Text.of("server.cultivation.daoduel.tournament.broadcast.doubleElimination")
                .param("round", String.valueOf(round))
                .param("playerA", nameOf(match.a))
                .param("playerB", nameOf(match.b)));
    }

    private static void eliminate(@Nonnull UUID uuid) {
        DaoDuelTournamentEntrant entrant = ENTRANTS.get(uuid);
        if (entrant != null) entrant.setEliminated(true);
    }

    /**
     * When the round has no unresolved match left: pair the survivors for the next round, or
     * finish the tournament.
     */
    private static void advanceRoundIfComplete() {
        if (!pendingMatches.isEmpty()) return;
        List<UUID> next = new ArrayList<>(advanced);
        if (next.size() <= 1) {
            phase = DaoDuelTournamentPhase.COMPLETE;
            if (next.size() == 1) {
                crownChampion(next.get(0));
            } else {
                broadcast(Text.of("server.cultivation.daoduel.tournament.broadcast.noChampion"));
                refundAllFees();
            }
            prizePool = 0L;
            persist();
            return;
        }
        round++;
        advanced.clear();
        long deadline = System.currentTimeMillis() + deadlineMillis();
        for (int i = 0; i + 1 < next.size(); i += 2) {
            pair(next.get(i), next.get(i + 1), deadline);
        }
        if (next.size() % 2 == 1) advanced.add(next.get(next.size() - 1));
        phase = next.size() == 2 ? DaoDuelTournamentPhase.FINALS : DaoDuelTournamentPhase.IN_PROGRESS;
        persist();
        broadcast(Text.of("server.cultivation.daoduel.tournament.broadcast.roundStarted")
                .param("round", String.valueOf(round))
                .param("count", String.valueOf(next.size())));
    }

    /**
     * Pays the champion and the runner-up their shares of the frozen pool and records the win.
     * With a 1,000-stone pool at 70% and 30%, they receive 700 and 300.
     */
    private static void crownChampion(@Nonnull UUID champion) {
        long championPrize = (long) Math.floor(prizePool * (config().getDaoDuelTournamentChampionPrizePercent() / 100f));
        long runnerUpPrize = runnerUp == null ? 0L
                : (long) Math.floor(prizePool * (config().getDaoDuelTournamentRunnerupPrizePercent() / 100f));
        String name = nameOf(champion);
        CHAMPIONS.add(champion);
        DaoDuelTournamentData data = dataFile.get();
        data.addChampion(new DaoDuelTournamentData.ChampionRecord(champion.toString(), name,
                System.currentTimeMillis(), championPrize));
        deliverStones(champion, championPrize, "server.cultivation.daoduel.tournament.playerMsg.prizeWon");
        if (runnerUp != null) {
            deliverStones(runnerUp, runnerUpPrize, "server.cultivation.daoduel.tournament.playerMsg.prizeWon");
        }
        broadcast(Text.of("server.cultivation.daoduel.tournament.broadcast.championCrowned")
                .param("player", name)
                .param("prize", String.valueOf(championPrize)));
    }

    /**
     * Tries to start a match as a 0-stone Dao Duel. The start runs asynchronously on the fighters'
     * world threads; until it answers, the match is marked as starting and is not retried.
     */
    private static void attemptStart(@Nonnull PendingMatch match) {
        if (DuelManager.getDuel(match.a) != null || DuelManager.getDuel(match.b) != null) return;
        PlayerRef refA = Universe.get().getPlayer(match.a);
        PlayerRef refB = Universe.get().getPlayer(match.b);
        if (refA == null || !refA.isValid() || refB == null || !refB.isValid()) return;
        UUID worldA = refA.getWorldUuid();
        if (worldA == null || !worldA.equals(refB.getWorldUuid())) return;
        match.starting = true;
        DaoDuelManager.startAgreedDuel(match.a, match.b, 0L).thenAccept(result -> onStartAnswered(match, result));
    }

    private static synchronized void onStartAnswered(@Nonnull PendingMatch match, @Nonnull DaoDuelManager.Result result) {
        match.starting = false;
        if (result != DaoDuelManager.Result.SUCCESS || !pendingMatches.contains(match)) return;
        match.started = true;
        broadcast(Text.of("server.cultivation.daoduel.tournament.broadcast.matchStarted")
                .param("round", String.valueOf(round))
                .param("playerA", nameOf(match.a))
                .param("playerB", nameOf(match.b)));
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    private static void pair(@Nonnull UUID a, @Nonnull UUID b, long deadline) {
        PendingMatch match = new PendingMatch(a, b, deadline);
        pendingMatches.add(match);
        playerMatch.put(a, match);
        playerMatch.put(b, match);
    }

    private static void removeMatch(@Nonnull PendingMatch match) {
        pendingMatches.remove(match);
        playerMatch.remove(match.a);
        playerMatch.remove(match.b);
    }

    private static void clearBracket() {
        ENTRANTS.clear();
        pendingMatches.clear();
        advanced.clear();
        playerMatch.clear();
        round = 1;
        runnerUp = null;
    }

    private static void refundAllFees() {
        for (DaoDuelTournamentEntrant entrant : ENTRANTS.values()) {
            deliverStones(entrant.getUuid(), entrant.getFeePaid(),
                    "server.cultivation.daoduel.tournament.playerMsg.feeRefunded");
        }
    }

    private static long deadlineMillis() {
        return (long) (config().getDaoDuelTournamentMatchDeadlineSeconds() * 1000f);
    }

    /**
     * Grants stones on the player's world thread; an offline player, or a grant that does not fit,
     * parks them as a parcel instead. Amounts of 0 or less do nothing.
     */
    private static void deliverStones(@Nullable UUID uuid, long amount, @Nonnull String messageKey) {
        if (uuid == null || amount <= 0L) return;
        PlayerRef playerRef = Universe.get().getPlayer(uuid);
        Ref<EntityStore> ref = playerRef == null || !playerRef.isValid() ? null : playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            stashPrize(uuid, amount);
            return;
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        CompletableFuture.runAsync(() -> {
            ItemContainer pooled = InventoryComponent.getCombined(store, ref,
                    InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType());
            if (MarketCurrency.grantItem(pooled, spiritStones(amount))) {
                if (playerRef.isValid()) {
                    playerRef.sendMessage(Text.of(messageKey).param("amount", String.valueOf(amount)));
                }
            } else {
                stashPrize(uuid, amount);
                if (playerRef.isValid()) {
                    playerRef.sendMessage(Text.of("server.cultivation.daoduel.tournament.playerMsg.prizeParked")
                            .param("amount", String.valueOf(amount)));
                }
            }
        }, world);
    }

    private static synchronized void stashPrize(@Nonnull UUID owner, long amount) {
        String id;
        do {
            id = UUID.randomUUID().toString().substring(0, 8);
        } while (STUCK.containsKey(id));
        STUCK.put(id, new DaoDuelTournamentData.StuckPrizeParcel(id, owner, spiritStones(amount),
                System.currentTimeMillis() / 1000L));
        persist();
    }

    @Nonnull
    private static ItemStack spiritStones(long amount) {
        // ItemStack takes an int, so the quantity is held to 1..Integer.MAX_VALUE.
        int quantity = (int) Math.max(1L, Math.min(amount, Integer.MAX_VALUE));
        return new ItemStack(MarketCurrency.SPIRIT_STONE_ITEM_ID, quantity);
    }

    private static boolean isOnline(@Nonnull UUID uuid) {
        PlayerRef player = Universe.get().getPlayer(uuid);
        return player != null && player.isValid();
    }

    @Nonnull
    private static String nameOf(@Nonnull UUID uuid) {
        PlayerRef player = Universe.get().getPlayer(uuid);
        if (player != null && player.isValid()) return player.getUsername();
        DaoDuelTournamentEntrant entrant = ENTRANTS.get(uuid);
        if (entrant != null && !entrant.getDisplayName().isEmpty()) return entrant.getDisplayName();
        return uuid.toString();
    }

    private static void broadcast(@Nonnull Message message) {
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player != null && player.isValid()) {
                player.sendMessage(message);
            }
        }
    }

    @Nullable
    private static UUID parseUuid(@Nullable String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    @Nonnull
    private static DaoDuelTournamentConfig config() {
        return configFile.get();
    }

    /** Writes the whole state; the pending pairs and advanced list only for the record. */
    private static void persist() {
        if (dataFile == null) return;
        DaoDuelTournamentData data = dataFile.get();
        data.setPhase(phase);
        data.setRound(round);
        data.setEntrants(ENTRANTS.values().toArray(DaoDuelTournamentEntrant[]::new));
        StringBuilder pairs = new StringBuilder();
        for (PendingMatch match : pendingMatches) {
            if (pairs.length() > 0) pairs.append(',');
            pairs.append(match.a).append(':').append(match.b);
        }
        data.setPendingPairs(pairs.toString());
        StringBuilder adv = new StringBuilder();
        for (UUID uuid : advanced) {
            if (adv.length() > 0) adv.append(',');
            adv.append(uuid);
        }
        data.setAdvanced(adv.toString());
        data.setPrizePool(prizePool);
        data.setStuckPrizes(STUCK.values().toArray(DaoDuelTournamentData.StuckPrizeParcel[]::new));
        StringBuilder champions = new StringBuilder();
        for (UUID uuid : CHAMPIONS) {
            if (champions.length() > 0) champions.append(',');
            champions.append(uuid);
        }
        data.setChampions(champions.toString());
        dataFile.save();
    }
}
