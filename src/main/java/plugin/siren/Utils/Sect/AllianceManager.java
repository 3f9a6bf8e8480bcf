package plugin.siren.Utils.Sect;

import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.SectEvents;
import plugin.siren.API.SectRelationKind;
import plugin.siren.Cultivation;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.AllianceConfig;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.War.Siege;
import plugin.siren.Utils.War.WarManager;

/**
 * Owns sect-to-sect relations (alliances, non-aggression and trade pacts), their
 * proposal/accept/decline/break lifecycle, one-way rivalry declarations, the
 * post-break relation cooldowns, and the persisted store behind them.
 *
 * <h2>Relation kinds</h2>
 * Any two sects hold at most one relation at a time. All relations are proposed
 * and accepted/declined the same way; {@link #proposeAlliance} proposes an
 * alliance, {@link #proposeRelation} takes an explicit {@link SectRelationKind}.
 * Only {@linkplain SectRelationKind#ALLIANCE alliances} are kept in the symmetric
 * {@code Map<name, Set<allies>>} index behind {@link #areAllied}; every relation,
 * alliance included, is kept in the relation-kind index behind {@link #relationOf},
 * and a relation of any kind blocks war between the two sects
 * ({@link #blocksWar(Sect, Sect)}). State is loaded from {@link AllianceData}
 * via {@link #init(Config)}; {@link #registerHooks()} is currently a no-op.
 */
public final class AllianceManager {

    /**
     * Outcome of a relation command. Drives the player-facing message in the
     * command layer.
     */
    public enum Result {
        SUCCESS,
        /**
         * Returned when the relation system is off, or, for rivalry commands, when rivalries are
         * off.
         */
        DISABLED,
        /** Acting player isn't in a sect. */
        NOT_IN_SECT,
        /** Acting player isn't the leader of their sect. */
        NOT_LEADER,
        /**
         * The named sect doesn't exist, or the proposing/declaring sect name
         * doesn't match the actor's own sect.
         */
        NO_SUCH_SECT,
        /** A sect can't enter a relation or rivalry with itself. */
        SELF,
        /** The two sects already share a relation. */
        ALREADY_ALLIED,
        /** A proposal from this sect is already waiting in the target's queue. */
        ALREADY_PROPOSED,
        /** No pending proposal from the named sect to accept or decline. */
        NO_SUCH_PROPOSAL,
        /** Breaking, but the two sects share no relation. */
        NOT_ALLIED,
        /** A relation can't be struck between two sects that are at war. */
        SIEGE_IN_PROGRESS,
        /** The two sects are still on the cooldown after their relation broke. */
        ON_RELATION_COOLDOWN,
        /** The relation kind that would be formed is disabled by config. */
        KIND_DISABLED,
        /**
         * Proposing is refused because a rivalry involving both sects exists and
         * the config lets rivalries block proposals.
         */
        BLOCKED_BY_RIVALRY,
        /** Already have a rivalry declared against that sect. */
        ALREADY_RIVALS,
        /** No rivalry currently declared against that sect by this one. */
        NOT_RIVALS,
        /** Withdraw not honoured yet — the rivalry is younger than the configured withdraw cooldown. */
        WITHDRAW_ON_COOLDOWN
    }

    /**
     * A read-only view of a pending proposal: the relation kind being proposed
     * and the wall-clock millisecond at which it lapses if still in the queue.
     */
    public record ProposalInfo(@Nonnull SectRelationKind kind, long expiryMillis) {}

    /**
     * A not-yet-active proposal sitting in a sect's queue. Lives only in memory.
     * {@code kind} is the relation that {@link #acceptAlliance(UUID, String)} will form.
     */
    private record PendingProposal(@Nonnull SectRelationKind kind, long expiryMillis) {}

    /** Persisted relations of all kinds. */
    private static final List<Alliance> ALLIANCES = new CopyOnWriteArrayList<>();
    /**
     * Fast membership index over {@link SectRelationKind#ALLIANCE} pacts only:
     * sect name (lowercased) -> set of ally names (lowercased). Symmetric — each
     * pair appears under both members.
     */
    private static final Map<String, Set<String>> ALLIES_BY_NAME = new ConcurrentHashMap<>();
    /**
     * Relation-kind index over ALL relations: sect name (lowercased) ->
     * (other name (lowercased) -> relation kind). Symmetric like {@link #ALLIES_BY_NAME}.
     */
    private static final Map<String, Map<String, SectRelationKind>> RELATIONS_BY_NAME = new ConcurrentHashMap<>();
    /**
     * Incoming-proposal index: target sect name (lowercased) -> (proposing sect
     * name (lowercased) -> pending relation + expiry).
     */
    private static final Map<String, Map<String, PendingProposal>> PROPOSALS = new ConcurrentHashMap<>();

    /** Persisted rivalry declarations (not symmetric). */
    private static final List<Rivalry> RIVALRIES = new ArrayList<>();
    /**
     * Active relation cooldowns: pair key (lowercased, order-independent) -> expiry
     * wall-clock millis. An entry may sit past its expiry until the next
     * persist — {@link #isOnRelationCooldown} ignores stale entries and
     * {@link #persist()} drops them.
     */
    private static final Map<String, Long> RELATION_COOLDOWN_EXPIRY = new ConcurrentHashMap<>();

    /**
     * This stays null until init(), and until then every persist() call is a no-op.
     */
    private static Config<AllianceData> dataFile;

    private AllianceManager() {}

    /**
     * Loads persisted relations, rivalries and unexpired relation cooldowns into
     * memory. Clears those indexes first, so calling it again doesn't double-load.
     */
    public static synchronized void init(@Nonnull Config<AllianceData> file) {
        // Set the data file first, since persist() does nothing while it is null.
        dataFile = file;
        ALLIANCES.clear();
        ALLIES_BY_NAME.clear();
        RELATIONS_BY_NAME.clear();
        RIVALRIES.clear();
        RELATION_COOLDOWN_EXPIRY.clear();
        for (Alliance a : file.get().getAlliances()) {
            ALLIANCES.add(a);
            index(a);
        }
        for (Rivalry r : file.get().getRivalries()) {
            RIVALRIES.add(r);
        }
        // One timestamp is shared by every cooldown checked during this load.
        long now = System.currentTimeMillis();
        for (RelationCooldown cd : file.get().getRelationCooldowns()) {
            // Cooldowns that expired while the server was down are not loaded, and the next
            // persist() does not write them back.
            if (cd.getExpiresAtMillis() > now) {
                RELATION_COOLDOWN_EXPIRY.put(
                        canonicalPairKey(cd.getSectA(), cd.getSectB()),
                        cd.getExpiresAtMillis());
            }
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d sect relation(s), %d rivalry declaration(s), %d relation cooldown(s).",
                ALLIANCES.size(), RIVALRIES.size(), RELATION_COOLDOWN_EXPIRY.size());
    }

    /** Currently does nothing. */
    public static void registerHooks() {
        // no-op
    }

    /**
     * The config is read on every call, so toggling it takes effect without calling init() again.
     */
    public static boolean isEnabled() {
        return Cultivation.getAllianceConfig().get().isAllianceEnabled();
    }

    private static void index(@Nonnull Alliance a) {
        String ka = a.getSectA().toLowerCase(Locale.ROOT);
        String kb = a.getSectB().toLowerCase(Locale.ROOT);
        SectRelationKind kind = a.getKind();
        if (kind == SectRelationKind.ALLIANCE) {
            ALLIES_BY_NAME.computeIfAbsent(ka, k -> new CopyOnWriteArraySet<>()).add(kb);
            ALLIES_BY_NAME.computeIfAbsent(kb, k -> new CopyOnWriteArraySet<>()).add(ka);
        }
        // Each pair holds at most one relation, so put overwrites any earlier kind for the pair in
        // both directions.
        RELATIONS_BY_NAME.computeIfAbsent(ka, k -> new ConcurrentHashMap<>()).put(kb, kind);
        RELATIONS_BY_NAME.computeIfAbsent(kb, k -> new ConcurrentHashMap<>()).put(ka, kind);
    }

    private static void unindex(@Nonnull Alliance a) {
        String ka = a.getSectA().toLowerCase(Locale.ROOT);
        String kb = a.getSectB().toLowerCase(Locale.ROOT);
        // Removing from the alliance sets is harmless for other kinds, where the pair was never
        // added. Emptied sets stay in the map.
        Set<String> setA = ALLIES_BY_NAME.get(ka);
        if (setA != null) setA.remove(kb);
        Set<String> setB = ALLIES_BY_NAME.get(kb);
        if (setB != null) setB.remove(ka);
        // Clear both halves of the relation-kind index. The two entries are
        // symmetric, so this fully forgets the pair regardless of its kind.
        Map<String, SectRelationKind> relA = RELATIONS_BY_NAME.get(ka);
        if (relA != null) relA.remove(kb);
        Map<String, SectRelationKind> relB = RELATIONS_BY_NAME.get(kb);
        if (relB != null) relB.remove(ka);
    }

    /**
     * Linear scan over the stored relations for a pact between the two names,
     * any kind. Returns null if none.
     */
    @Nullable
    private static Alliance findAlliance(@Nonnull String a, @Nonnull String b) {
        for (Alliance x : ALLIANCES) if (x.involves(a, b)) return x;
        return null;
    }

    // ---- Read API ----------------------------------------------------------

    /** Convenience overload forwarding to the name-based check. */
    public static boolean areAllied(@Nonnull Sect a, @Nonnull Sect b) {
        return areAllied(a.getName(), b.getName());
    }

    /**
     * True if these two sects are allied. Uses the same lowercased keys
     * {@link #index(Alliance)} stores into {@link #ALLIES_BY_NAME}, so name
     * casing doesn't matter. Always false for the same sect name
     * (case-insensitively).
     */
    public static boolean areAllied(@Nonnull String a, @Nonnull String b) {
        // Same-name pairs are rejected first, so a sect never reads as its own ally.
        if (a.equalsIgnoreCase(b)) return false;
        Set<String> allies = ALLIES_BY_NAME.get(a.toLowerCase(Locale.ROOT));
        return allies != null && allies.contains(b.toLowerCase(Locale.ROOT));
    }

    /** The relation of any kind between the two sects, or null if none. */
    @Nullable
    public static Alliance getAlliance(@Nonnull Sect a, @Nonnull Sect b) {
        return getAlliance(a.getName(), b.getName());
    }

    /** The relation of any kind between the two sect names, or null if none or the same name. */
    @Nullable
    public static Alliance getAlliance(@Nonnull String a, @Nonnull String b) {
        if (a.equalsIgnoreCase(b)) return null;
        return findAlliance(a, b);
    }

    // ---- Relation read API -------------------------------------------------
    // The relation-aware counterparts to areAllied(): the kind of any pact
    // (alliance, non-aggression, trade) between two sects.

    /** Convenience overload forwarding to the name-based lookup. */
    @Nullable
    public static SectRelationKind relationOf(@Nonnull Sect a, @Nonnull Sect b) {
        return relationOf(a.getName(), b.getName());
    }

    /**
     * The pact kind these two sects currently share, or null if unrelated. Any
     * sect is unrelated to itself (case-insensitive).
     *
     * @param a  one sect's display name
     * @param b  the other sect's display name
     * @return the {@link SectRelationKind}, or null when there's no pact
     */
    @Nullable
    public static SectRelationKind relationOf(@Nonnull String a, @Nonnull String b) {
        if (a.equalsIgnoreCase(b)) return null;
        Map<String, SectRelationKind> rel = RELATIONS_BY_NAME.get(a.toLowerCase(Locale.ROOT));
        return rel == null ? null : rel.get(b.toLowerCase(Locale.ROOT));
    }

    /**
     * True if a relation of any kind stands between the two sects, which blocks
     * war between them. Returns false when the relation system is disabled.
     */
    public static boolean blocksWar(@Nonnull Sect attacker, @Nonnull Sect defender) {
        // When the system is off this returns false even if relations are stored, so wars between
        // related sects are no longer blocked.
        return isEnabled() && relationOf(attacker, defender) != null;
    }

    /** Snapshot of the given sect's <b>alliances</b> (other relation kinds excluded). */
    @Nonnull
    public static List<Alliance> getAlliancesFor(@Nonnull Sect sect) {
        List<Alliance> out = new ArrayList<>();
        for (Alliance a : ALLIANCES) {
            if (a.getKind() == SectRelationKind.ALLIANCE
                    && (a.getSectA().equalsIgnoreCase(sect.getName())
                    || a.getSectB().equalsIgnoreCase(sect.getName()))) out.add(a);
        }
        return out;
    }

    /** Snapshot of every standing relation of <i>any</i> kind that includes the given sect. */
    @Nonnull
    public static List<Alliance> getRelationsFor(@Nonnull Sect sect) {
        List<Alliance> out = new ArrayList<>();
        for (Alliance a : ALLIANCES) {
            if (a.getSectA().equalsIgnoreCase(sect.getName())
                    || a.getSectB().equalsIgnoreCase(sect.getName())) out.add(a);
        }
        return out;
    }

    // ---- Relation mutators -------------------------------------------------

    /** Proposes an alliance from {@code proposingSectName} to {@code targetSectName}. */
    public static synchronized Result proposeAlliance(@Nonnull UUID actor, @Nonnull String proposingSectName, @Nonnull String targetSectName) {
        return proposeRelation(actor, proposingSectName, targetSectName, SectRelationKind.ALLIANCE);
    }

    /**
     * Proposes a relation of the given {@code kind} from {@code proposingSectName}
     * to {@code targetSectName}. Any two sects hold at most one relation at a time;
     * the actor must lead the proposing sect (or have admin bypass active), the
     * target mustn't be the proposer, the two must not already share a relation or
     * be on a relation cooldown, the kind must be enabled, and no proposal from the
     * same proposer can already be waiting in the target's queue.
     */
    public static synchronized Result proposeRelation(@Nonnull UUID actor, @Nonnull String proposingSectName, @Nonnull String targetSectName, @Nonnull SectRelationKind kind) {
        if (!isEnabled()) return Result.DISABLED;
        // The order of these checks decides which Result the player sees when several apply.
        // Config gates come first, then membership and leadership, then target and pair state.
        if (!isKindEnabled(kind)) return Result.KIND_DISABLED;
        Sect proposing = SectManager.getSectOf(actor);
        if (proposing == null) return Result.NOT_IN_SECT;
        // Leaders may act; so may anyone with admin bypass active.
        if (!proposing.isLeader(actor) && !AdminBypass.isActive(actor)) return Result.NOT_LEADER;
        // The proposing sect name must match the proposer's own sect.
        if (!proposing.getName().equalsIgnoreCase(proposingSectName)) return Result.NO_SUCH_SECT;
        Sect target = SectManager.getByName(targetSectName);
        if (target == null) return Result.NO_SUCH_SECT;
        if (target == proposing) return Result.SELF;
        // Any two sects hold at most one relation at a time.
        if (relationOf(proposing, target) != null) return Result.ALREADY_ALLIED;
        // A broken relation can't be re-proposed inside the cooldown window.
        if (isOnRelationCooldown(proposing.getName(), target.getName())) return Result.ON_RELATION_COOLDOWN;
        // Warring sects can't form a relation either (breaking one during a war
        // is still allowed).
        if (siegeBlocksRelation(proposing, target)) return Result.SIEGE_IN_PROGRESS;
        // Rivalry blocks proposing before the offer ever lands in the target's inbox.
        if (isRivalryBlockingProposals(proposing.getName(), target.getName())) {
            return Result.BLOCKED_BY_RIVALRY;
        }
        // Sweep before the duplicate check so a lapsed proposal doesn't count as ALREADY_PROPOSED
        // and a fresh one can replace it.
        sweepExpiredProposals();
        Map<String, PendingProposal> queue = PROPOSALS.get(targetKey(target));
        if (queue != null && queue.containsKey(proposerKey(proposing))) return Result.ALREADY_PROPOSED;
        long expiry = System.currentTimeMillis()
                + (long) (Cultivation.getAllianceConfig().get().getAllianceProposalExpiryMinutes() * 60_000.0f);
        PROPOSALS.computeIfAbsent(targetKey(target), k -> new ConcurrentHashMap<>())
                 .put(proposerKey(proposing), new PendingProposal(kind, expiry));
        return Result.SUCCESS;
    }

    /**
     * Accepts a pending proposal: the named proposer's invitation in the actor's
     * sect queue becomes a real relation between the two sects. The actor must
     * lead their sect (or have admin bypass active), and a non-expired proposal
     * from {@code proposingSectName} must be sitting in that sect's inbox. On
     * success the pact is formed (tagged with the proposal's kind), indexed,
     * persisted, and broadcast to both sides — with the alliance-formed event
     * fired for an alliance and the relation-changed event for the other kinds.
     */
    public static synchronized Result acceptAlliance(@Nonnull UUID actor, @Nonnull String proposingSectName) {
        if (!isEnabled()) return Result.DISABLED;
        Sect accepter = SectManager.getSectOf(actor);
        if (accepter == null) return Result.NOT_IN_SECT;
        // Leaders may act; so may anyone with admin bypass active.
        if (!accepter.isLeader(actor) && !AdminBypass.isActive(actor)) return Result.NOT_LEADER;

        sweepExpiredProposals();
        Map<String, PendingProposal> queue = PROPOSALS.get(targetKey(accepter));
        // The String overload of proposerKey trims, so a typed name with stray spaces still
        // matches the untrimmed key stored at propose time.
        PendingProposal pending = queue == null ? null : queue.get(proposerKey(proposingSectName));
        // This is checked again after the sweep because the clock moves between the two reads. A
        // proposal that lapses in between is still refused here.
        if (pending == null || pending.expiryMillis() < System.currentTimeMillis()) {
            return Result.NO_SUCH_PROPOSAL;
        }

        Sect proposing = SectManager.getByName(proposingSectName);
        if (proposing == null) {
            // Stale entry (the proposing sect is gone) — drop it.
            queue.remove(proposerKey(proposingSectName));
            return Result.NO_SUCH_SECT;
        }

        // Re-check in case a config change landed since the proposal was queued.
        if (!isKindEnabled(pending.kind())) return Result.KIND_DISABLED;

        // Re-check at accept time: a relation may have formed since the proposal
        // was queued. The proposal is dropped in that case.
        if (relationOf(accepter, proposing) != null) {
            queue.remove(proposerKey(proposingSectName));
            return Result.ALREADY_ALLIED;
        }
        // A siege may have started since the proposal was queued; the proposal
        // stays queued.
        if (siegeBlocksRelation(accepter, proposing)) return Result.SIEGE_IN_PROGRESS;
        // The proposal is removed only after every re-check has passed. A KIND_DISABLED or
        // SIEGE_IN_PROGRESS result leaves it queued so it can be accepted later, while
        // ALREADY_ALLIED drops it.
        queue.remove(proposerKey(proposingSectName));

        // The accepting sect is stored as sectA and the proposer as sectB.
        Alliance relation = Alliance.of(accepter.getName(), proposing.getName(), pending.kind());
        ALLIANCES.add(relation);
        index(relation);
        // The relation is saved before any broadcast or event, so listeners already see it in the
        // indexes and on disk.
        persist();
        if (pending.kind() == SectRelationKind.ALLIANCE) {
            SectManager.broadcast(accepter, Text.of("server.cultivation.alliance.playerMsg.formed").param("sect", proposing.getName()));
            SectManager.broadcast(proposing, Text.of("server.cultivation.alliance.playerMsg.formed").param("sect", accepter.getName()));
            SectEvents.fireSectAllianceFormed(new SectEvents.SectAllianceFormedEvent(actor, accepter, proposing));
        } else {
            SectManager.broadcast(accepter, Text.of("server.cultivation.alliance.playerMsg.relationFormed")
                    .param("sect", proposing.getName()).param("kind", Text.of(pending.kind().getTranslationKey())));
            SectManager.broadcast(proposing, Text.of("server.cultivation.alliance.playerMsg.relationFormed")
                    .param("sect", accepter.getName()).param("kind", Text.of(pending.kind().getTranslationKey())));
            SectEvents.fireSectRelationChanged(new SectEvents.SectRelationChangedEvent(actor, accepter, proposing, pending.kind(), true));
        }
        return Result.SUCCESS;
    }

    /**
     * Declines (rejects) a pending proposal, removing it from the queue. The
     * proposing sect gets a notice.
     */
    public static synchronized Result declineAlliance(@Nonnull UUID actor, @Nonnull String proposingSectName) {
        if (!isEnabled()) return Result.DISABLED;
        Sect decliner = SectManager.getSectOf(actor);
        if (decliner == null) return Result.NOT_IN_SECT;
        // Leaders may act; so may anyone with admin bypass active.
        if (!decliner.isLeader(actor) && !AdminBypass.isActive(actor)) return Result.NOT_LEADER;

        Map<String, PendingProposal> queue = PROPOSALS.get(targetKey(decliner));
        // Decline does not sweep first, so a proposal that has lapsed but not yet been swept can
        // still be declined and return SUCCESS.
        if (queue == null || queue.remove(proposerKey(proposingSectName)) == null) {
            return Result.NO_SUCH_PROPOSAL;
        }

        // The queued entry is already gone at this point. If the proposing sect no longer exists,
        // the decline still succeeds, just without a notice.
        Sect proposing = SectManager.getByName(proposingSectName);
        if (proposing != null) {
            SectManager.broadcast(proposing, Text.of("server.cultivation.alliance.playerMsg.declined").param("sect", decliner.getName()));
        }
        return Result.SUCCESS;
    }

    /**
     * Breaks any relation between the actor's sect and the named sect, of any kind.
     * Removes the pact from the indexes, starts a cooldown so the pair can't
     * re-propose immediately, persists, and broadcasts to both sides.
     */
    public static synchronized Result breakAlliance(@Nonnull UUID actor, @Nonnull String alliedSectName) {
        if (!isEnabled()) return Result.DISABLED;
        Sect breaker = SectManager.getSectOf(actor);
        if (breaker == null) return Result.NOT_IN_SECT;
        // Leaders may act; so may anyone with admin bypass active.
        if (!breaker.isLeader(actor) && !AdminBypass.isActive(actor)) return Result.NOT_LEADER;

        Sect ally = SectManager.getByName(alliedSectName);
        if (ally == null) return Result.NO_SUCH_SECT;
        // Existence of the pact is the only check — no siege or timer gate.
        Alliance pact = findAlliance(breaker.getName(), ally.getName());
        if (pact == null) return Result.NOT_ALLIED;
        SectRelationKind kind = pact.getKind();
        // The relation is removed from the list before the indexes so persist() below writes the
        // list without it.
        ALLIANCES.remove(pact);
        unindex(pact);
        // Stamp the cooldown regardless of kind; it is read by the propose step
        // through {@link #isOnRelationCooldown}.
        startRelationCooldown(breaker.getName(), ally.getName());
        persist();
        if (kind == SectRelationKind.ALLIANCE) {
            SectManager.broadcast(breaker, Text.of("server.cultivation.alliance.playerMsg.broken").param("sect", ally.getName()));
            SectManager.broadcast(ally, Text.of("server.cultivation.alliance.playerMsg.broken").param("sect", breaker.getName()));
            SectEvents.fireSectAllianceBroken(new SectEvents.SectAllianceBrokenEvent(actor, breaker, ally));
        } else {
            SectManager.broadcast(breaker, Text.of("server.cultivation.alliance.playerMsg.relationBroken")
                    .param("sect", ally.getName()).param("kind", Text.of(kind.getTranslationKey())));
            SectManager.broadcast(ally, Text.of("server.cultivation.alliance.playerMsg.relationBroken")
                    .param("sect", breaker.getName()).param("kind", Text.of(kind.getTranslationKey())));
            SectEvents.fireSectRelationChanged(new SectEvents.SectRelationChangedEvent(actor, breaker, ally, kind, false));
        }
        return Result.SUCCESS;
    }

    // ---- Rivalry mutators --------------------------------------------------

    /**
     * Declares a rivalry from {@code declaringSectName} (which the actor leads)
     * against {@code targetSectName}. Standing relations and sieges are not
     * checked here. Already-rivals is rejected.
     */
    public static synchronized Result declareRivalry(@Nonnull UUID actor, @Nonnull String declaringSectName, @Nonnull String targetSectName) {
        if (!Cultivation.getAllianceConfig().get().isRivalryEnabled()) return Result.DISABLED;
        Sect declarer = SectManager.getSectOf(actor);
        if (declarer == null) return Result.NOT_IN_SECT;
        // Leaders may act; so may anyone with admin bypass active.
        if (!declarer.isLeader(actor) && !AdminBypass.isActive(actor)) return Result.NOT_LEADER;
        // Name must match the actor's actual sect (same check as proposeRelation).
        if (!declarer.getName().equalsIgnoreCase(declaringSectName)) return Result.NO_SUCH_SECT;
        Sect target = SectManager.getByName(targetSectName);
        if (target == null) return Result.NO_SUCH_SECT;
        if (target == declarer) return Result.SELF;
        // The lookup is one-way, so a rivalry from the target against this sect does not stop this
        // sect from declaring its own.
        if (findRivalry(declarer.getName(), target.getName()) != null) return Result.ALREADY_RIVALS;
        Rivalry r = Rivalry.of(declarer.getName(), target.getName());
        RIVALRIES.add(r);
        persist();
        SectManager.broadcast(declarer, Text.of("server.commands.sect.rival.playerMsg.declared").param("sect", target.getName()));
        SectManager.broadcast(target, Text.of("server.commands.sect.rival.playerMsg.declaredNotice").param("sect", declarer.getName()));
        return Result.SUCCESS;
    }

    /**
     * Withdraws a rivalry the actor's sect has declared against
     * {@code targetSectName}. Gated by the configured withdraw cooldown, measured
     * from the rivalry's declaration time.
     */
    public static synchronized Result withdrawRivalry(@Nonnull UUID actor, @Nonnull String targetSectName) {
        AllianceConfig ac = Cultivation.getAllianceConfig().get();
        if (!ac.isRivalryEnabled()) return Result.DISABLED;
        Sect declarer = SectManager.getSectOf(actor);
        if (declarer == null) return Result.NOT_IN_SECT;
        // Leaders may act; so may anyone with admin bypass active.
        if (!declarer.isLeader(actor) && !AdminBypass.isActive(actor)) return Result.NOT_LEADER;
        Sect target = SectManager.getByName(targetSectName);
        if (target == null) return Result.NO_SUCH_SECT;
        Rivalry r = findRivalry(declarer.getName(), target.getName());
        if (r == null) return Result.NOT_RIVALS;
        // Hours become milliseconds in float. For example, 24 hours gives 86,400,000 ms and 0.5
        // hours gives 1,800,000 ms. A cooldown of 0 means a rivalry can be withdrawn as soon as it
        // is declared.
        long cooldownMs = (long) (ac.getRivalryWithdrawCooldownHours() * 3_600_000.0f);
        if (System.currentTimeMillis() - r.getDeclaredAtMillis() < cooldownMs) {
            return Result.WITHDRAW_ON_COOLDOWN;
        }
        // RIVALRIES is a plain list, and every method that changes it is synchronized on this
        // class.
        RIVALRIES.remove(r);
        persist();
        SectManager.broadcast(declarer, Text.of("server.commands.sect.rival.playerMsg.withdrawn").param("sect", target.getName()));
        return Result.SUCCESS;
    }

    /**
     * True if {@code sectA} and {@code sectB} are mutually rivals — each has
     * declared a rivalry against the other. Matched by name, so a renamed sect's
     * declarations must be carried over by {@link #migrateSectPairState}.
     */
    public static boolean isMutualRivalry(@Nonnull String sectA, @Nonnull String sectB) {
        boolean aOnB = false;
        boolean bOnA = false;
        for (Rivalry r : RIVALRIES) {
            // The early return stops the scan as soon as both directions have been seen.
            if (r.isDeclaredBy(sectA) && r.getTargetSect().equalsIgnoreCase(sectB)) aOnB = true;
            else if (r.isDeclaredBy(sectB) && r.getTargetSect().equalsIgnoreCase(sectA)) bOnA = true;
            if (aOnB && bOnA) return true;
        }
        return false;
    }

    @Nullable
    private static Rivalry findRivalry(@Nonnull String declarerName, @Nonnull String targetName) {
        for (Rivalry r : RIVALRIES) {
            if (r.isDeclaredBy(declarerName) && r.getTargetSect().equalsIgnoreCase(targetName)) return r;
        }
        return null;
    }

    private static boolean isRivalryBlockingProposals(@Nonnull String sectA, @Nonnull String sectB) {
        AllianceConfig ac = Cultivation.getAllianceConfig().get();
        if (!ac.isRivalryEnabled() || !ac.isRivalryBlocksProposals()) return false;
        for (Rivalry r : RIVALRIES) {
            // Any stored rivalry that involves both names counts, whoever declared it.
            if (r.involves(sectA) && r.involves(sectB)) return true;
        }
        return false;
    }

    /**
     * True if {@code sectA | sectB} is currently inside a post-break cooldown
     * window — {@link #proposeRelation} uses this to refuse re-proposing.
     * Order-independent so the caller doesn't have to canonicalise.
     * A stale entry (already past its expiry but not yet swept) reads as inactive.
     */
    public static boolean isOnRelationCooldown(@Nonnull String sectA, @Nonnull String sectB) {
        Long exp = RELATION_COOLDOWN_EXPIRY.get(canonicalPairKey(sectA, sectB));
        return exp != null && exp > System.currentTimeMillis();
    }

    /**
     * Stamps a cooldown between the two sects, keeping the later expiry if one
     * already exists. Does nothing when the configured cooldown is not positive.
     */
    private static void startRelationCooldown(@Nonnull String sectA, @Nonnull String sectB) {
        float hours = Cultivation.getAllianceConfig().get().getRelationCooldownHours();
        // A zero or negative setting stores no entry at all, so breaking a relation leaves the
        // pair free to re-propose at once.
        if (hours <= 0f) return;
        // For example, 12 hours adds 43,200,000 ms to the current wall-clock time.
        long expiry = System.currentTimeMillis() + (long) (hours * 3_600_000.0f);
        // Merging with Math::max means a shorter cooldown never cuts an existing longer one.
        RELATION_COOLDOWN_EXPIRY.merge(canonicalPairKey(sectA, sectB), expiry, Math::max);
    }

    /** Canonical {@link #RELATION_COOLDOWN_EXPIRY} / {@link RelationCooldown} key for an
     *  unordered pair — lowercased, smaller name first so A|B and B|A collapse to one entry. */
    @Nonnull
    private static String canonicalPairKey(@Nonnull String a, @Nonnull String b) {
        String ka = a.toLowerCase(Locale.ROOT);
        String kb = b.toLowerCase(Locale.ROOT);
        // Compares after lowercasing, so ("Beta", "alpha") and ("alpha", "BETA") both give
        // "alpha|beta". The same formula is repeated inline when a rename is migrated, so both
        // places must stay in step.
        return ka.compareTo(kb) <= 0 ? ka + "|" + kb : kb + "|" + ka;
    }

    /** Whether the config lets a relation of this kind form. */
    private static boolean isKindEnabled(@Nonnull SectRelationKind kind) {
        AllianceConfig cfg = Cultivation.getAllianceConfig().get();
        return switch (kind) {
            // Alliances are gated by isEnabled() at each call site instead.
            case ALLIANCE -> true; // already gated by isEnabled()
            case NON_AGGRESSION -> cfg.isNonAggressionEnabled();
            case TRADE -> cfg.isTradeEnabled();
        };
    }

    // ---- Lifecycle hooks ---------------------------------------------------

    /**
     * True when a siege involving {@code a} has {@code b} as attacker or
     * defender. Used to block relation formation/acceptance mid-war; breaking
     * a relation stays possible.
     */
    private static boolean siegeBlocksRelation(@Nonnull Sect a, @Nonnull Sect b) {
        // Only the siege returned for sect a is consulted; b counts whether it is the attacker or
        // the defender in that siege.
        Siege s = WarManager.getSiegeInvolving(a);
        if (s == null) return false;
        return s.getAttackerSect().equalsIgnoreCase(b.getName())
                || s.getDefenderSect().equalsIgnoreCase(b.getName());
    }

    /**
     * Carries a sect rename into the relation, queued-proposal, rivalry and
     * relation-cooldown state. Every entry is keyed by lowercased name, so this
     * rewrites each pair involving the old name and merges into any
     * pre-existing entry under the new spelling.
     */
    public static synchronized void migrateSectPairState(@Nonnull String previousName, @Nonnull String newName) {
        String prevKey = previousName.toLowerCase(Locale.ROOT);
        String newKey = newName.toLowerCase(Locale.ROOT);
        // On a case-only rename nothing is rewritten, so stored relations and rivalries keep the
        // old casing of the display name.
        if (prevKey.equals(newKey)) return; // case-only rename: same key, nothing to carry

        boolean changed = false;

        // Relations: rebuilt under the new name, keeping each relation's kind.
        for (Alliance a : List.copyOf(ALLIANCES)) {
            boolean onA = a.getSectA().equalsIgnoreCase(previousName);
            boolean onB = a.getSectB().equalsIgnoreCase(previousName);
            if (!onA && !onB) continue;
            String otherSide = onA ? a.getSectB() : a.getSectA();
            ALLIANCES.remove(a);
            unindex(a);
            Alliance migrated = Alliance.of(newName, otherSide, a.getKind());
            ALLIANCES.add(migrated);
            index(migrated);
            changed = true;
        }

        // Proposals: both directions — the bucket of proposals targeting the old
        // name moves under the new name, and entries where the old name is the
        // proposer are re-keyed inside every bucket.
        Map<String, PendingProposal> targetingOld = PROPOSALS.remove(prevKey);
        if (targetingOld != null && !targetingOld.isEmpty()) {
            // When the new name already has an inbox, putAll lets an entry from the old inbox
            // replace one from the same proposer.
            PROPOSALS.merge(newKey, targetingOld, (existing, incoming) -> {
                existing.putAll(incoming);
                return existing;
            });
        }
        for (Map<String, PendingProposal> inner : PROPOSALS.values()) {
            PendingProposal proposal = inner.remove(prevKey);
            if (proposal != null) {
                // If the renamed proposer already had a proposal to this target under the new
                // spelling, the one expiring later wins, and its kind comes with it.
                inner.merge(newKey, proposal, (existing, incoming) -> incoming.expiryMillis() > existing.expiryMillis() ? incoming : existing);
            }
        }

        // Rivalries: stored as (declarer, target); either side may be the prev name.
        for (Rivalry r : List.copyOf(RIVALRIES)) {
            boolean declarerIsPrev = r.isDeclaredBy(previousName);
            boolean targetIsPrev = r.getTargetSect().equalsIgnoreCase(previousName);
            if (!declarerIsPrev && !targetIsPrev) continue;
            RIVALRIES.remove(r);
            String newDeclarer = declarerIsPrev ? newName : r.getDeclarerSect();
            String newTarget = targetIsPrev ? newName : r.getTargetSect();
            RIVALRIES.add(Rivalry.of(newDeclarer, newTarget));
            changed = true;
        }

        // Cooldowns: keyed by canonical pair string. Either side may be the
        // prev name and the canonical order may flip post-rename (alphabetical
        // shift) — recompute the canonical key when remapping.
        for (String key : List.copyOf(RELATION_COOLDOWN_EXPIRY.keySet())) {
            String[] parts = key.split("\\|", 2);
            if (parts.length != 2) continue;
            boolean touchesA = parts[0].equals(prevKey);
            boolean touchesB = parts[1].equals(prevKey);
            if (!touchesA && !touchesB) continue;
            Long value = RELATION_COOLDOWN_EXPIRY.remove(key);
            if (value == null) continue;
            String newA = touchesA ? newKey : parts[0];
            String newB = touchesB ? newKey : parts[1];
            // Rebuild the canonical key instead of swapping the name in place, because a rename
            // can flip the alphabetical order. For example, renaming "alpha" to "omega" turns
            // "alpha|beta" into "beta|omega", not "omega|beta". Math::max keeps the later expiry
            // if the new pair already had a cooldown.
            String newCanonical = newA.compareTo(newB) <= 0 ? newA + "|" + newB : newB + "|" + newA;
            RELATION_COOLDOWN_EXPIRY.merge(newCanonical, value, Math::max);
            changed = true;
        }

        // Only relations, rivalries and cooldowns set the changed flag. Proposals live only in
        // memory and need no save.
        if (changed) persist();
    }

    /**
     * Drops every relation, pending proposal, rivalry, and cooldown involving the
     * named sect. The other party of each dropped relation is notified.
     */
    public static synchronized void dropSect(@Nonnull String sectName) {
        String key = sectName.toLowerCase(Locale.ROOT);
        boolean changed = false;

        for (Alliance a : List.copyOf(ALLIANCES)) {
            boolean onA = a.getSectA().equalsIgnoreCase(sectName);
            boolean onB = a.getSectB().equalsIgnoreCase(sectName);
            if (!onA && !onB) continue;
            String otherName = onA ? a.getSectB() : a.getSectA();
            ALLIANCES.remove(a);
            unindex(a);
            changed = true;
            Sect other = SectManager.getByName(otherName);
            if (other != null) {
                SectManager.broadcast(other, Text.of("server.cultivation.alliance.playerMsg.partnerDisbanded")
                        .param("sect", sectName));
            }
        }

        // PROPOSALS is keyed first by target — drop this sect's inbox, then its
        // outgoing entries across other targets.
        PROPOSALS.remove(key);
        for (Map<String, PendingProposal> inner : PROPOSALS.values()) {
            inner.remove(key);
        }
        // Removing this sect's outgoing entries can leave other inboxes empty, so empty buckets
        // are pruned here.
        PROPOSALS.values().removeIf(Map::isEmpty);

        if (RIVALRIES.removeIf(r -> r.involves(sectName))) changed = true;
        // Cooldown keys are "x|y" lowercased, so both halves are compared with the lowercased sect
        // name. A key without a separator is kept.
        if (RELATION_COOLDOWN_EXPIRY.keySet().removeIf(k -> {
            String[] parts = k.split("\\|", 2);
            return parts.length == 2 && (parts[0].equals(key) || parts[1].equals(key));
        })) changed = true;

        // Removing proposals does not set the changed flag, because proposals are never persisted.
        if (changed) persist();
    }

    // ---- View API (for the command UI) -------------------------------------

    /**
     * Snapshot of every active proposal originating from the given sect, as a
     * map of target-sect-name → {@link ProposalInfo} (the proposed relation kind
     * plus expiry). Names whose sect no longer exists fall back to the queue's
     * lowercased key.
     */
    @Nonnull
    public static Map<String, ProposalInfo> getProposalsSentBy(@Nonnull Sect proposing) {
        sweepExpiredProposals();
        Map<String, ProposalInfo> out = new LinkedHashMap<>();
        // This key is not trimmed, unlike the String overload of proposerKey.
        String proposerKey = proposerKey(proposing);
        for (Map.Entry<String, Map<String, PendingProposal>> entry : PROPOSALS.entrySet()) {
            PendingProposal p = entry.getValue().get(proposerKey);
            if (p == null) continue;
            Sect target = SectManager.getByName(entry.getKey());
            // Insertion follows ConcurrentHashMap iteration, so the order of targets is not
            // defined.
            out.put(target != null ? target.getName() : entry.getKey(),
                    new ProposalInfo(p.kind(), p.expiryMillis()));
        }
        return out;
    }

    /** Snapshot of every active proposal sitting in the given sect's inbox. */
    @Nonnull
    public static Map<String, ProposalInfo> getProposalsReceivedBy(@Nonnull Sect target) {
        sweepExpiredProposals();
        Map<String, PendingProposal> inner = PROPOSALS.get(targetKey(target));
        // The empty result is an immutable Map.of(), while a non-empty result is a new
        // LinkedHashMap.
        if (inner == null) return Map.of();
        Map<String, ProposalInfo> out = new LinkedHashMap<>();
        for (Map.Entry<String, PendingProposal> entry : inner.entrySet()) {
            Sect proposer = SectManager.getByName(entry.getKey());
            out.put(proposer != null ? proposer.getName() : entry.getKey(),
                    new ProposalInfo(entry.getValue().kind(), entry.getValue().expiryMillis()));
        }
        return out;
    }

    /** Prunes lapsed proposals and empty buckets across the queue. */
    private static void sweepExpiredProposals() {
        long now = System.currentTimeMillis();
        for (Map<String, PendingProposal> inner : PROPOSALS.values()) {
            // The comparison is strict, so a proposal whose expiry equals the current millisecond
            // survives this sweep.
            inner.values().removeIf(p -> p.expiryMillis() < now);
        }
        PROPOSALS.values().removeIf(Map::isEmpty);
    }

    private static String targetKey(@Nonnull Sect sect) {
        return sect.getName().toLowerCase(Locale.ROOT);
    }

    private static String proposerKey(@Nonnull Sect sect) {
        return sect.getName().toLowerCase(Locale.ROOT);
    }

    private static String proposerKey(@Nonnull String name) {
        // Trimming happens only here; keys built from a Sect use the name as it stands.
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private static void persist() {
        // Before init() nothing is saved, and the in-memory changes stay unsaved.
        if (dataFile == null) return;
        dataFile.get().setAlliances(ALLIANCES.toArray(Alliance[]::new));
        dataFile.get().setRivalries(RIVALRIES.toArray(Rivalry[]::new));
        // Expired cooldowns are dropped here rather than persisted.
        long now = System.currentTimeMillis();
        java.util.List<RelationCooldown> live = new java.util.ArrayList<>();
        for (var entry : RELATION_COOLDOWN_EXPIRY.entrySet()) {
            if (entry.getValue() > now) {
                // The split limit of 2 keeps everything after the first "|" as the second name.
                String[] parts = entry.getKey().split("\\|", 2);
                if (parts.length == 2) {
                    live.add(new RelationCooldown(parts[0], parts[1], entry.getValue()));
                }
            } else {
                // Removing during iteration is allowed because iterators over a ConcurrentHashMap
                // are weakly consistent.
                RELATION_COOLDOWN_EXPIRY.remove(entry.getKey());
            }
        }
        dataFile.get().setRelationCooldowns(live.toArray(RelationCooldown[]::new));
        // Everything set above is written in a single save of the data file.
        dataFile.save();
    }
}
