package plugin.siren.Utils.Oath;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.DuelEvents;
import plugin.siren.API.OathEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.Utils.Config.OathConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Heavenly Oaths: pending offers, the ledger of sworn oaths, and what a breach costs.
 *
 * <p>An offer waits, keyed by the one who may swear it, until it is sworn, declined or expires.
 * Sworn oaths persist in {@link OathsData}. An oath ends in one of three ways: kept (a wagered duel
 * that was decided), dissolved cleanly (released by the party it does not bind, or its purpose
 * gone), or breached by a party it binds. A breach is recorded at once; its penalty - Qi, karma
 * and a Dao Heart flaw - lands on the breaker's world thread, or the next time they are online.
 *
 * <p>{@link #sweep()} runs from {@link OathBreachHooks} every few seconds: it drops expired offers,
 * settles wagered duels that have ended, checks sect-loyalty oaths against sect membership and
 * delivers penalties still owed. Mutations run under the class lock.
 */
public final class OathManager {

    public enum Result {
        SUCCESS,
        DISABLED,
        TYPE_DISABLED,
        SELF,
        NO_OFFER,
        ALREADY_SWORN,
        NOT_SAME_SECT,
        INVALID_WAGER,
        WAGER_TOO_HIGH,
        BLOCKED,
        DUEL_UNAVAILABLE,
        NO_OATH
    }

    /** An oath offered by {@code offerer}, waiting to be sworn until {@code expiryMillis}. */
    public record PendingOffer(@Nonnull UUID offerer, @Nonnull OathType type, int wager, long expiryMillis) {
    }

    /**
     * A duel that ended, queued by the listener and settled in the sweep: a decided one on the
     * first sweep, a voided one on the sweep after, once a duelist who was leaving is gone.
     */
    private record EndedDuel(@Nonnull UUID winner, @Nonnull UUID loser, boolean decided, boolean waited) {
    }

    private static Config<OathsData> dataFile;
    private static final List<Oath> OATHS = new CopyOnWriteArrayList<>();
    private static final List<OathsData.PendingBreach> PENDING_BREACHES = new CopyOnWriteArrayList<>();
    /** Penalties already scheduled on a world thread, so a sweep does not schedule them twice. */
    private static final Set<OathsData.PendingBreach> PENALTIES_IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /** accepter → (offerer → offer). */
    private static final Map<UUID, Map<UUID, PendingOffer>> OFFERS = new ConcurrentHashMap<>();
    private static final ConcurrentLinkedQueue<EndedDuel> ENDED_DUELS = new ConcurrentLinkedQueue<>();
    private static boolean listening;

    private OathManager() {
    }

    /**
     * Loads the ledger. Records whose type or parties do not parse are dropped and the file is
     * rewritten without them.
     */
    public static synchronized void init(@Nonnull Config<OathsData> file) {
        dataFile = file;
        OATHS.clear();
        PENDING_BREACHES.clear();
        PENALTIES_IN_FLIGHT.clear();
        OFFERS.clear();
        ENDED_DUELS.clear();
        for (Oath oath : file.get().getOaths()) {
            if (oath.isComplete()) OATHS.add(oath);
        }
        for (OathsData.PendingBreach breach : file.get().getPendingBreaches()) {
            if (breach.getBreaker() != null && breach.getOther() != null && breach.getType() != null) {
                PENDING_BREACHES.add(breach);
            }
        }
        persist();
        Cultivation.LOGGER.atInfo().log("Loaded %d oath(s) and %d unpaid breach(es).",
                OATHS.size(), PENDING_BREACHES.size());
    }

    /**
     * Listens for duel results, which keep or void wagered-duel oaths. Registered once.
     */
    public static synchronized void init() {
        if (listening) return;
        listening = true;
        DuelEvents.onDuelEnd(OathManager::onDuelEnd);
    }

    public static boolean isEnabled() {
        return config().isOathsEnabled();
    }

    /** The master switch and the type's own switch must both be on. */
    public static boolean isTypeEnabled(@Nonnull OathType type) {
        OathConfig config = config();
        if (!config.isOathsEnabled()) return false;
        return switch (type) {
            case NON_AGGRESSION -> config.isOathNonAggressionEnabled();
            case SECT_LOYALTY -> config.isOathSectLoyaltyEnabled();
            case WAGERED_DUEL -> config.isOathWageredDuelEnabled();
            case MASTER_TEACH -> config.isOathMasterTeachEnabled();
        };
    }

    /** Every oath in force that {@code uuid} is a party to, oldest first. */
    @Nonnull
    public static List<Oath> getActiveOaths(@Nonnull UUID uuid) {
        List<Oath> result = new ArrayList<>();
        for (Oath oath : OATHS) {
            if (oath.involves(uuid)) result.add(oath);
        }
        return result;
    }

    /** The oath of {@code type} joining the two players, in either direction, or null. */
    @Nullable
    public static Oath findActiveOath(@Nonnull UUID a, @Nonnull UUID b, @Nonnull OathType type) {
        for (Oath oath : OATHS) {
            if (oath.getType() == type && oath.isBetween(a, b)) return oath;
        }
        return null;
    }

    /** Offers waiting for {@code accepter} to swear, expired ones left out. */
    @Nonnull
    public static List<PendingOffer> getOffersFor(@Nonnull UUID accepter) {
        Map<UUID, PendingOffer> mine = OFFERS.get(accepter);
        if (mine == null) return Collections.emptyList();
        long now = System.currentTimeMillis();
        List<PendingOffer> result = new ArrayList<>();
        for (PendingOffer offer : mine.values()) {
            if (offer.expiryMillis() >= now) result.add(offer);
        }
        return result;
    }

    // ── Offers ──────────────────────────────────────────────────────────

    /**
     * {@code offerer} offers an oath of {@code type} to {@code accepter}. A repeat offer to the same
     * player replaces the earlier one. The wager counts only for a wagered duel.
     */
    public static synchronized Result offer(@Nonnull UUID offerer, @Nonnull UUID accepter,
                                            @Nonnull OathType type, int wager) {
        if (!isEnabled()) return Result.DISABLED;
        if (!isTypeEnabled(type)) return Result.TYPE_DISABLED;
        if (offerer.equals(accepter)) return Result.SELF;
        if (findActiveOath(offerer, accepter, type) != null) return Result.ALREADY_SWORN;
        int stake = 0;
        if (type == OathType.WAGERED_DUEL) {
            if (wager < 0) return Result.INVALID_WAGER;
            if (wager > config().getOathMaxWager()) return Result.WAGER_TOO_HIGH;
            stake = wager;
        }
        if (type == OathType.SECT_LOYALTY && sharedSect(offerer, accepter) == null) return Result.NOT_SAME_SECT;
        long expiry = System.currentTimeMillis() + (long) (config().getOathOfferExpirySeconds() * 1000f);
        OFFERS.computeIfAbsent(accepter, key -> new ConcurrentHashMap<>())
                .put(offerer, new PendingOffer(offerer, type, stake, expiry));
        return Result.SUCCESS;
    }

    /**
     * {@code accepter} swears the oath {@code offerer} offered. The offer is consumed whatever the
     * outcome. Listeners of {@link OathEvents.PreOathSwearEvent} may veto it (a master-teach oath
     * needs a live bond); a wagered duel is started here and the oath is sworn only if it starts.
     */
    public static synchronized Result accept(@Nonnull UUID accepter, @Nonnull UUID offerer) {
        if (!isEnabled()) return Result.DISABLED;
        Map<UUID, PendingOffer> mine = OFFERS.get(accepter);
        PendingOffer offer = mine == null ? null : mine.remove(offerer);
        if (mine != null && mine.isEmpty()) OFFERS.remove(accepter);
        if (offer == null || offer.expiryMillis() < System.currentTimeMillis()) return Result.NO_OFFER;
        OathType type = offer.type();
        if (!isTypeEnabled(type)) return Result.TYPE_DISABLED;
        if (findActiveOath(offerer, accepter, type) != null) return Result.ALREADY_SWORN;
        Sect sect = null;
        if (type == OathType.SECT_LOYALTY) {
            sect = sharedSect(offerer, accepter);
            if (sect == null) return Result.NOT_SAME_SECT;
        }
        if (!OathEvents.firePreOathSwear(new OathEvents.PreOathSwearEvent(offerer, accepter, type))) {
            return Result.BLOCKED;
        }
        if (type == OathType.WAGERED_DUEL
                && DuelManager.startAgreedDuel(offerer, accepter, offer.wager()) != DuelManager.Result.SUCCESS) {
            return Result.DUEL_UNAVAILABLE;
        }
        UUID bound = switch (type) {
            case SECT_LOYALTY -> accepter;
            // The master of the pair is bound, whichever of the two offered.
            case MASTER_TEACH -> offerer.equals(MasterDiscipleManager.getMasterOf(accepter)) ? offerer : accepter;
            case NON_AGGRESSION, WAGERED_DUEL -> null;
        };
        OATHS.add(new Oath(UUID.randomUUID().toString(), type, offerer, accepter, bound,
                System.currentTimeMillis(), offer.wager(), sect == null ? "" : sect.getName()));
        persist();
        return Result.SUCCESS;
    }

    /** {@code accepter} turns down the offer from {@code offerer}. */
    public static synchronized Result decline(@Nonnull UUID accepter, @Nonnull UUID offerer) {
        Map<UUID, PendingOffer> mine = OFFERS.get(accepter);
        PendingOffer offer = mine == null ? null : mine.remove(offerer);
        if (mine != null && mine.isEmpty()) OFFERS.remove(accepter);
        return offer == null ? Result.NO_OFFER : Result.SUCCESS;
    }

    // ── Ending an oath ──────────────────────────────────────────────────

    /**
     * Ends the oath of {@code type} between the two cleanly, with no penalty, and tells both.
     *
     * @return true when such an oath was in force
     */
    public static synchronized boolean dissolveActiveOath(@Nonnull UUID a, @Nonnull UUID b, @Nonnull OathType type) {
        Oath oath = findActiveOath(a, b, type);
        if (oath == null) return false;
        OATHS.remove(oath);
        persist();
        tell(a, Text.of("server.cultivation.oath.playerMsg.dissolved")
                .param("oath", Text.of(type.getTranslationKey()))
                .param("player", nameOf(b)));
        tell(b, Text.of("server.cultivation.oath.playerMsg.dissolved")
                .param("oath", Text.of(type.getTranslationKey()))
                .param("player", nameOf(a)));
        return true;
    }

    /**
     * {@code breaker} breaks {@code oath}. The oath ends, the other party is told, and the penalty
     * is owed to the breaker - paid at once when they are online. An oath no longer in force is
     * left alone, so one act cannot be punished twice.
     */
    public static synchronized void breach(@Nonnull Oath oath, @Nonnull UUID breaker) {
        if (!OATHS.remove(oath)) return;
        UUID other = oath.otherParty(breaker);
        PENDING_BREACHES.add(new OathsData.PendingBreach(breaker, other, oath.getType()));
        persist();
        tell(other, Text.of("server.cultivation.oath.playerMsg.breachedByOther")
                .param("oath", Text.of(oath.getType().getTranslationKey()))
                .param("player", nameOf(breaker)));
        deliverPenalties(breaker);
    }

    // ── Sweep ───────────────────────────────────────────────────────────

    /**
     * Periodic upkeep (see the class doc). Safe to run from any thread.
     */
    public static synchronized void sweep() {
        long now = System.currentTimeMillis();
        for (Map<UUID, PendingOffer> byOfferer : OFFERS.values()) {
            byOfferer.values().removeIf(offer -> offer.expiryMillis() < now);
        }
        OFFERS.values().removeIf(Map::isEmpty);

        settleEndedDuels();

        // A loyalty oath outlives neither its sect nor the swearer's membership of it.
        for (Oath oath : new ArrayList<>(OATHS)) {
            if (oath.getType() != OathType.SECT_LOYALTY) continue;
            Sect sect = SectManager.getByName(oath.getSect());
            if (sect == null) {
                dissolveActiveOath(oath.getOfferer(), oath.getAccepter(), OathType.SECT_LOYALTY);
            } else if (!sect.isMember(oath.getAccepter())) {
                breach(oath, oath.getAccepter());
            }
        }

        Set<UUID> owing = ConcurrentHashMap.newKeySet();
        for (OathsData.PendingBreach breach : PENDING_BREACHES) {
            owing.add(breach.getBreaker());
        }
        for (UUID breaker : owing) {
            deliverPenalties(breaker);
        }
    }

    /**
     * Wagered-duel oaths end with their duel. The listener only queues the result: it may run
     * inside the duel manager's lock, and the sweep settles it under this one.
     */
    private static void onDuelEnd(@Nonnull DuelEvents.DuelEndEvent event) {
        boolean decided = event.reason() == DuelEvents.DuelEndReason.DEATH
                || event.reason() == DuelEvents.DuelEndReason.YIELD;
        ENDED_DUELS.add(new EndedDuel(event.winner(), event.loser(), decided, false));
    }

    /**
     * A decided sworn duel keeps its oath. A voided one is settled a sweep later: the one duelist
     * who has left the server fled it and breaks the oath; when both are still here (it timed out)
     * or both are gone, the oath is dissolved cleanly.
     */
    private static void settleEndedDuels() {
        List<EndedDuel> notYet = new ArrayList<>();
        EndedDuel ended;
        while ((ended = ENDED_DUELS.poll()) != null) {
            if (!ended.decided() && !ended.waited()) {
                notYet.add(new EndedDuel(ended.winner(), ended.loser(), false, true));
                continue;
            }
            Oath oath = findActiveOath(ended.winner(), ended.loser(), OathType.WAGERED_DUEL);
            if (oath == null) continue;
            if (ended.decided()) {
                OATHS.remove(oath);
                persist();
                Message kept = Text.of("server.cultivation.oath.playerMsg.wageredDuelKept")
                        .param("winner", nameOf(ended.winner()))
                        .param("loser", nameOf(ended.loser()));
                tell(ended.winner(), kept);
                tell(ended.loser(), kept);
                continue;
            }
            boolean aOnline = isOnline(ended.winner());
            boolean bOnline = isOnline(ended.loser());
            if (aOnline != bOnline) {
                breach(oath, aOnline ? ended.loser() : ended.winner());
            } else {
                dissolveActiveOath(ended.winner(), ended.loser(), OathType.WAGERED_DUEL);
            }
        }
        ENDED_DUELS.addAll(notYet);
    }

    // ── Penalties ───────────────────────────────────────────────────────

    /**
     * Schedules every penalty {@code breaker} still owes on their world thread. An offline breaker
     * keeps owing until a later sweep finds them online.
     */
    private static void deliverPenalties(@Nonnull UUID breaker) {
        PlayerRef playerRef = Universe.get().getPlayer(breaker);
        if (playerRef == null || !playerRef.isValid()) return;
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        for (OathsData.PendingBreach breach : PENDING_BREACHES) {
            if (!breach.getBreaker().equals(breaker) || !PENALTIES_IN_FLIGHT.add(breach)) continue;
            world.execute(() -> {
                try {
                    if (ref.isValid() && playerRef.isValid()) {
                        applyPenalty(store, ref, playerRef, breach);
                        PENDING_BREACHES.remove(breach);
                        persistLocked();
                    }
                } finally {
                    PENALTIES_IN_FLIGHT.remove(breach);
                }
            });
        }
    }

    /**
     * Takes the breaker's Qi share, adds the karma swing (capped at the karma maximum) and cracks
     * their Dao Heart, then tells them what it cost. Runs on the breaker's world thread.
     */
    private static void applyPenalty(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull PlayerRef playerRef, @Nonnull OathsData.PendingBreach breach) {
        OathConfig config = config();
        float qiLost = 0f;
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null) {
            // With 10% and 2,500 Qi held, 250 is lost.
            qiLost = cultivation.getQi() * (config.getBreachQiLossPercent() / 100f);
            if (qiLost > 0f) {
                cultivation.setQi(cultivation.getQi() - qiLost);
                CultivationManager.refreshHud(store, ref, cultivation);
            }
        }
        float karmaAdded = 0f;
        if (DaoManager.isKarmaEnabled() && config.getBreachKarmaSwing() > 0f) {
            DaoComponent dao = DaoManager.getOrCreate(store, ref);
            DaoManager.decayKarma(dao);
            float before = dao.getKarma();
            dao.setKarma(Math.min(Cultivation.getDaoConfig().get().getKarmaMax(), before + config.getBreachKarmaSwing()));
            dao.setKarmaUpdatedAtMillis(System.currentTimeMillis());
            karmaAdded = Math.max(0f, dao.getKarma() - before);
        }
        long flawMillis = OathBreachHooks.afflictFlaw(store, ref, breach.getType());
        playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.breached")
                .param("oath", Text.of(breach.getType().getTranslationKey()))
                .param("player", nameOf(breach.getOther()))
                .param("qi", Math.round(qiLost))
                .param("karma", Math.round(karmaAdded)));
        if (flawMillis > 0L) {
            playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.flawCracked")
                    .param("minutes", Math.max(1, Math.round(flawMillis / 60_000f)))
                    .param("percent", Math.round(config.getFlawSeverityPercent())));
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    /** The sect both players belong to, or null. */
    @Nullable
    private static Sect sharedSect(@Nonnull UUID a, @Nonnull UUID b) {
        Sect sect = SectManager.getSectOf(a);
        return sect != null && sect.isMember(b) ? sect : null;
    }

    private static boolean isOnline(@Nonnull UUID uuid) {
        PlayerRef player = Universe.get().getPlayer(uuid);
        return player != null && player.isValid();
    }

    private static void tell(@Nonnull UUID uuid, @Nonnull Message message) {
        PlayerRef player = Universe.get().getPlayer(uuid);
        if (player != null && player.isValid()) {
            player.sendMessage(message);
        }
    }

    /** The player's name while online; otherwise the UUID string. */
    @Nonnull
    private static String nameOf(@Nonnull UUID uuid) {
        PlayerRef player = Universe.get().getPlayer(uuid);
        return player != null && player.isValid() ? player.getUsername() : uuid.toString();
    }

    @Nonnull
    private static OathConfig config() {
        return Cultivation.getOathConfig().get();
    }

    private static synchronized void persistLocked() {
        persist();
    }

    /** Rewrites the ledger. Does nothing before init. */
    private static void persist() {
        if (dataFile == null) return;
        dataFile.get().setOaths(OATHS.toArray(Oath[]::new));
        dataFile.get().setPendingBreaches(PENDING_BREACHES.toArray(OathsData.PendingBreach[]::new));
        dataFile.save();
    }
}
