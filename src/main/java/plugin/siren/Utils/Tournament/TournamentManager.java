package plugin.siren.Utils.Tournament;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.TournamentConfig;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * The sect tournament: a single-elimination bracket among one sect's own online members. There is
 * no registration - every member online at the start is entered, in shuffled order, and the
 * earliest of that order get first-round byes when the count is not a power of two. Each sect runs
 * at most one bracket at a time; different sects run theirs side by side.
 *
 * <p>Matches are 0-Qi duels started through {@link DuelManager} once both fighters are online,
 * free and in the same world. Duel results are queued by {@link DuelManager} and drained through
 * {@link DuelManager#pollOutcome()} under the class lock in {@link #pump()}, which
 * {@link TournamentPumpSystem} drives.
 *
 * <p><b>Restart semantics:</b> duel state is never persisted, so a bracket cannot survive a
 * restart. {@link #init} logs and forgets any bracket that was running; the sects' cooldown and
 * schedule stamps are kept.
 */
public final class TournamentManager {

    private static final String CHAMPION_TITLE_KEY = "cultivation:sect:tournamentChampion";

    /** A paired match that has not started within this long is settled by forfeit. */
    private static final long MATCH_DEADLINE_MILLIS = 5L * 60_000L;

    /** Outcome of a start request. */
    public enum Result {
        SUCCESS,
        DISABLED,
        NOT_IN_SECT,
        NOT_LEADER,
        ALREADY_RUNNING,
        ON_COOLDOWN,
        NOT_ENOUGH_ENTRANTS
    }

    /** One match: two members and the deadline to start by. */
    private static final class Match {
        final UUID a;
        final UUID b;
        final long deadlineMillis;
        boolean started;

        Match(UUID a, UUID b, long deadlineMillis) {
            this.a = a;
            this.b = b;
            this.deadlineMillis = deadlineMillis;
        }

        boolean isPair(UUID x, UUID y) {
            return (a.equals(x) && b.equals(y)) || (a.equals(y) && b.equals(x));
        }
    }

    /** One sect's running bracket. */
    private static final class Bracket {
        final String sectName;
        int round = 1;
        final List<Match> pending = new ArrayList<>();
        final List<UUID> advanced = new ArrayList<>();
        /** Names as entered, for members who go offline mid-bracket. */
        final Map<UUID, String> names = new HashMap<>();

        Bracket(String sectName) {
            this.sectName = sectName;
        }

        @Nullable
        Match matchOf(UUID uuid) {
            for (Match match : pending) {
                if (match.a.equals(uuid) || match.b.equals(uuid)) return match;
            }
            return null;
        }
    }

    private static Config<TournamentData> dataFile;
    /** sect name → running bracket. Guarded by the class lock. */
    private static final Map<String, Bracket> BRACKETS = new HashMap<>();
    /** sect name → stamps, mirrored to the data file. Guarded by the class lock. */
    private static final Map<String, TournamentData.SectStamp> STAMPS = new HashMap<>();
    /** Every champion so far; read by the title check from any thread. */
    private static final Set<UUID> CHAMPIONS = ConcurrentHashMap.newKeySet();

    private TournamentManager() {
    }

    /**
     * Loads the stamps and champions, and forgets any bracket that was running at shutdown (see the
     * class doc).
     */
    public static synchronized void init(@Nonnull Config<TournamentData> file) {
        dataFile = file;
        TournamentData data = file.get();
        STAMPS.clear();
        for (TournamentData.SectStamp stamp : data.getSectStamps()) {
            if (!stamp.getSect().isEmpty()) {
                STAMPS.put(stamp.getSect(), stamp);
            }
        }
        CHAMPIONS.clear();
        for (String raw : data.getChampions().split(",")) {
            UUID uuid = parseUuid(raw);
            if (uuid != null) CHAMPIONS.add(uuid);
        }
        if (!data.getInFlightSects().isEmpty()) {
            Cultivation.LOGGER.atWarning().log(
                    "Sect tournament(s) were running at last shutdown (%s) - cancelled, since duel state is never persisted.",
                    data.getInFlightSects());
        }
        BRACKETS.clear();
        persist();
        Cultivation.LOGGER.atInfo().log("Sect tournament manager initialized (%d sect stamp(s), %d champion(s)).",
                STAMPS.size(), CHAMPIONS.size());
    }

    /** Read from config on every call, so the toggle applies at once. */
    public static boolean isEnabled() {
        return config().isTournamentsEnabled();
    }

    /**
     * Registers the sect tournament champion title, held by everyone who has ever won a sect
     * tournament.
     */
    public static void registerTitle() {
        CultivationAPI.registerTitle(CultivationTitle.builder(CHAMPION_TITLE_KEY)
                .name("server.customUI.cultivation.title.tournament.sectChampionName")
                .section("server.customUI.cultivation.title.section.tournament")
                .unlocked((store, ref, playerRef) -> CHAMPIONS.contains(playerRef.getUuid()))
                .hint("server.customUI.cultivation.title.tournament.sectChampionHint")
                .build());
    }

    /**
     * The sect leader starts a tournament for their sect, subject to the manual cooldown.
     */
    public static synchronized Result start(@Nonnull UUID actor) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = SectManager.getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        if (BRACKETS.containsKey(sect.getName())) return Result.ALREADY_RUNNING;
        long now = System.currentTimeMillis();
        TournamentData.SectStamp stamp = STAMPS.get(sect.getName());
        long cooldownMillis = (long) (config().getTournamentManualCooldownHours() * 3_600_000f);
        if (stamp != null && stamp.getLastManualStartMillis() > 0L
                && now - stamp.getLastManualStartMillis() < cooldownMillis) {
            return Result.ON_COOLDOWN;
        }
        Result seeded = seed(sect, now);
        if (seeded == Result.SUCCESS) {
            STAMPS.put(sect.getName(), new TournamentData.SectStamp(sect.getName(), now, now));
            persist();
        }
        return seeded;
    }

    /**
     * Heartbeat: settle queued duel results, start ready matches, settle matches past their
     * deadline or whose duel vanished, and run the automatic schedule.
     */
    public static synchronized void pump() {
        DuelManager.DuelOutcome outcome;
        while ((outcome = DuelManager.pollOutcome()) != null) {
            handleDuelEnd(outcome);
        }
        long now = System.currentTimeMillis();
        for (Bracket bracket : new ArrayList<>(BRACKETS.values())) {
            for (Match match : new ArrayList<>(bracket.pending)) {
                if (!bracket.pending.contains(match)) continue;
                if (match.started) {
                    // A started match whose duel is gone for both is settled as ambiguous unless
                    // a result queued since the drain above settles it first.
                    if (DuelManager.getDuel(match.a) == null && DuelManager.getDuel(match.b) == null) {
                        while ((outcome = DuelManager.pollOutcome()) != null) {
                            handleDuelEnd(outcome);
                        }
                        if (bracket.pending.contains(match)) resolveAmbiguous(bracket, match);
                    }
                    continue;
                }
                if (now > match.deadlineMillis) {
                    resolveAmbiguous(bracket, match);
                } else {
                    attemptStart(bracket, match);
                }
            }
        }
        if (isEnabled() && config().isTournamentAutoStartEnabled()) {
            runAutoStarts(now);
        }
    }

    // ── Seeding ─────────────────────────────────────────────────────────

    /**
     * Builds a bracket from the sect's online members. Too few online leaves nothing behind.
     */
    private static Result seed(@Nonnull Sect sect, long now) {
        List<UUID> roster = new ArrayList<>();
        Map<UUID, String> names = new HashMap<>();
        for (String raw : sect.getMemberUuids()) {
            UUID uuid = parseUuid(raw);
            if (uuid == null) continue;
            PlayerRef player = Universe.get().getPlayer(uuid);
            if (player != null && player.isValid()) {
                roster.add(uuid);
                names.put(uuid, player.getUsername());
            }
        }
        int n = roster.size();
        if (n < config().getTournamentMinEntrants()) return Result.NOT_ENOUGH_ENTRANTS;
        Collections.shuffle(roster);

        Bracket bracket = new Bracket(sect.getName());
        bracket.names.putAll(names);
        // Smallest power of two at or above n: 5 entrants give 8, so 3 byes and one match.
        int nextPow2 = Integer.highestOneBit(n - 1) << 1;
        int byeCount = nextPow2 - n;
        bracket.advanced.addAll(roster.subList(0, byeCount));
        List<UUID> playing = roster.subList(byeCount, n);
        long deadline = now + MATCH_DEADLINE_MILLIS;
        for (int i = 0; i + 1 < playing.size(); i += 2) {
            bracket.pending.add(new Match(playing.get(i), playing.get(i + 1), deadline));
        }
        BRACKETS.put(sect.getName(), bracket);
        SectManager.broadcast(sect, Text.of("server.cultivation.tournament.broadcast.started")
                .param("count", String.valueOf(n))
                .param("byes", String.valueOf(byeCount)));
        return Result.SUCCESS;
    }

    /**
     * Starts a tournament for every sect that is due by the automatic schedule. A sect seen for
     * the first time is stamped now, so its first automatic tournament comes one interval later.
     */
    private static void runAutoStarts(long now) {
        long intervalMillis = (long) (config().getTournamentAutoStartIntervalHours() * 3_600_000f);
        Set<String> seen = new LinkedHashSet<>();
        boolean changed = false;
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player == null || !player.isValid()) continue;
            Sect sect = SectManager.getSectOf(player.getUuid());
            if (sect == null || !seen.add(sect.getName()) || BRACKETS.containsKey(sect.getName())) continue;
            TournamentData.SectStamp stamp = STAMPS.get(sect.getName());
            if (stamp == null) {
                STAMPS.put(sect.getName(), new TournamentData.SectStamp(sect.getName(), now, 0L));
                changed = true;
                continue;
            }
            if (now - stamp.getLastStartMillis() < intervalMillis) continue;
            if (seed(sect, now) == Result.SUCCESS) {
                STAMPS.put(sect.getName(), new TournamentData.SectStamp(sect.getName(), now,
                        stamp.getLastManualStartMillis()));
                changed = true;
            }
        }
        if (changed) persist();
    }

    // ── Results ─────────────────────────────────────────────────────────

    /**
     * Routes a duel result to its started match, or drops it when the two are not a started
     * bracket pair. A death or a yield decides the match; any other end voids it.
     */
    private static void handleDuelEnd(@Nonnull DuelManager.DuelOutcome outcome) {
        for (Bracket bracket : new ArrayList<>(BRACKETS.values())) {
            Match match = bracket.matchOf(outcome.playerA());
            if (match == null || !match.started || !match.isPair(outcome.playerA(), outcome.playerB())) continue;
            if (!outcome.voided()) {
                bracket.pending.remove(match);
                advance(bracket, outcome.playerA(), outcome.playerB(), "server.cultivation.tournament.broadcast.matchResult");
            } else {
                bracket.pending.remove(match);
                // A void goes to whoever is still online; both or neither online eliminates both.
                boolean aOnline = isOnline(match.a);
                boolean bOnline = isOnline(match.b);
                if (aOnline != bOnline) {
                    advance(bracket, aOnline ? match.a : match.b, aOnline ? match.b : match.a,
                            "server.cultivation.tournament.broadcast.forfeit");
                } else {
                    doubleEliminate(bracket, match);
                }
            }
            advanceRoundIfComplete(bracket);
            return;
        }
    }

    /**
     * A match that never started in time, or whose duel vanished: exactly one eligible fighter
     * (online and not dueling) wins by forfeit, otherwise both go out.
     */
    private static void resolveAmbiguous(@Nonnull Bracket bracket, @Nonnull Match match) {
        bracket.pending.remove(match);
        boolean aEligible = isOnline(match.a) && DuelManager.getDuel(match.a) == null;
        boolean bEligible = isOnline(match.b) && DuelManager.getDuel(match.b) == null;
        if (aEligible != bEligible) {
            advance(bracket, aEligible ? match.a : match.b, aEligible ? match.b : match.a,
                    "server.cultivation.tournament.broadcast.forfeit");
        } else {
            doubleEliminate(bracket, match);
        }
        advanceRoundIfComplete(bracket);
    }

    private static void advance(@Nonnull Bracket bracket, @Nonnull UUID winner, @Nonnull UUID loser, @Nonnull String key) {
        bracket.advanced.add(winner);
        broadcast(bracket, Text.of(key)
                .param("round", String.valueOf(bracket.round))
                .param("winner", nameOf(bracket, winner))
                .param("loser", nameOf(bracket, loser)));
    }

    private static void doubleEliminate(@Nonnull Bracket bracket, @Nonnull Match match) {
        broadcast(bracket, Text.of("server.cultivation.tournament.broadcast.doubleElimination")
                .param("round", String.valueOf(bracket.round))
                .param("playerA", nameOf(bracket, match.a))
                .param("playerB", nameOf(bracket, match.b)));
    }

    /**
     * Once every match of the round is settled, pairs the survivors for the next round or crowns
     * the last one standing.
     */
    private static void advanceRoundIfComplete(@Nonnull Bracket bracket) {
        if (!bracket.pending.isEmpty()) return;
        List<UUID> next = new ArrayList<>(bracket.advanced);
        if (next.size() <= 1) {
            BRACKETS.remove(bracket.sectName);
            if (next.size() == 1) {
                crownChampion(bracket, next.get(0));
            } else {
                broadcast(bracket, Text.of("server.cultivation.tournament.broadcast.noChampion"));
            }
            persist();
            return;
        }
        bracket.round++;
        bracket.advanced.clear();
        long deadline = System.currentTimeMillis() + MATCH_DEADLINE_MILLIS;
        for (int i = 0; i + 1 < next.size(); i += 2) {
            bracket.pending.add(new Match(next.get(i), next.get(i + 1), deadline));
        }
        if (next.size() % 2 == 1) {
            bracket.advanced.add(next.get(next.size() - 1));
        }
        broadcast(bracket, Text.of("server.cultivation.tournament.broadcast.roundStarted")
                .param("round", String.valueOf(bracket.round))
                .param("count", String.valueOf(next.size())));
    }

    private static void crownChampion(@Nonnull Bracket bracket, @Nonnull UUID champion) {
        CHAMPIONS.add(champion);
        int contribution = config().getTournamentChampionContribution();
        Sect sect = SectManager.getByName(bracket.sectName);
        // A champion who has left the sect since the start keeps the title but earns no
        // contribution from it.
        if (sect != null && sect.isMember(champion)) {
            sect.addContribution(champion, contribution);
            SectManager.writeLibraryState(sect);
        }
        broadcast(bracket, Text.of("server.cultivation.tournament.broadcast.championCrowned")
                .param("player", nameOf(bracket, champion))
                .param("contribution", String.valueOf(contribution)));
    }

    /**
     * Starts a match once both fighters are online, out of other duels and in the same world. A
     * failed start is simply retried on the next pump until the deadline.
     */
    private static void attemptStart(@Nonnull Bracket bracket, @Nonnull Match match) {
        if (DuelManager.getDuel(match.a) != null || DuelManager.getDuel(match.b) != null) return;
        PlayerRef refA = Universe.get().getPlayer(match.a);
        PlayerRef refB = Universe.get().getPlayer(match.b);
        if (refA == null || !refA.isValid() || refB == null || !refB.isValid()) return;
        UUID worldA = refA.getWorldUuid();
        if (worldA == null || !worldA.equals(refB.getWorldUuid())) return;
        if (DuelManager.startAgreedDuel(match.a, match.b, 0) == DuelManager.Result.SUCCESS) {
            match.started = true;
            broadcast(bracket, Text.of("server.cultivation.tournament.broadcast.matchStarted")
                    .param("round", String.valueOf(bracket.round))
                    .param("playerA", nameOf(bracket, match.a))
                    .param("playerB", nameOf(bracket, match.b)));
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    private static void broadcast(@Nonnull Bracket bracket, @Nonnull Message message) {
        Sect sect = SectManager.getByName(bracket.sectName);
        if (sect != null) {
            SectManager.broadcast(sect, message);
        }
    }

    private static boolean isOnline(@Nonnull UUID uuid) {
        PlayerRef player = Universe.get().getPlayer(uuid);
        return player != null && player.isValid();
    }

    @Nonnull
    private static String nameOf(@Nonnull Bracket bracket, @Nonnull UUID uuid) {
        PlayerRef player = Universe.get().getPlayer(uuid);
        if (player != null && player.isValid()) return player.getUsername();
        String entered = bracket.names.get(uuid);
        return entered != null ? entered : uuid.toString();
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
    private static TournamentConfig config() {
        return Cultivation.getTournamentConfig().get();
    }

    /** Writes the stamps, the champions and the sects with a running bracket. */
    private static void persist() {
        if (dataFile == null) return;
        TournamentData data = dataFile.get();
        data.setSectStamps(STAMPS.values().toArray(TournamentData.SectStamp[]::new));
        data.setChampions(String.join(",", CHAMPIONS.stream().map(UUID::toString).toList()));
        data.setInFlightSects(String.join(",", BRACKETS.keySet()));
        dataFile.save();
    }
}
