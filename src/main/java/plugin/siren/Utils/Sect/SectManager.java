package plugin.siren.Utils.Sect;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.SectEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.SectBuildingType;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Land.LandAction;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.War.Siege;
import plugin.siren.Utils.War.SiegeBannerManager;
import plugin.siren.Utils.War.WarManager;

/**
 * Owns every sect: founding and disbanding, the roster and its ranks, invitations and join
 * requests, the hall and the buildings raised around it, the sect's Dao, inscription,
 * contribution and pavilion, shared progression, and the persisted store behind them.
 *
 * <h2>Sect land</h2>
 * A sect holds its hall chunk and every chunk one of its buildings is stamped on; nothing else.
 * {@link #getSectHolding} answers for a chunk, and land protection, formations, treasure and boss
 * placement all read it. A building must touch (share an edge with) a chunk the sect already
 * holds, and the held chunks may not outnumber the sect's chunk allowance.
 *
 * <h2>Progression</h2>
 * A sect earns XP when its members advance ({@link #addMemberProgressXp}). Level N costs
 * {@code Sect-Level-Base-Xp * Sect-Level-Growth-Rate^(N-1)} on top of every level below it, and a
 * sect of exactly one member earns {@code Sect-Hermit-Xp-Multiplier} times as much.
 *
 * <p>State is loaded from {@link SectsData} via {@link #init(Config)}; every mutation saves the
 * whole store. Invitations live only in memory and lapse after {@code Sect-Invite-Expiry-Seconds}.
 */
public final class SectManager {

    /**
     * Outcome of a sect action. Drives the player-facing message in the command layer
     * ({@code SectMessages.sendError}).
     */
    public enum Result {
        SUCCESS,
        /** The sect system (or the feature asked for) is switched off. */
        DISABLED,
        /** The acting player (or the player to be added) already belongs to a sect. */
        ALREADY_IN_SECT,
        /** The acting player is in no sect. */
        NOT_IN_SECT,
        /** Only the leader may do this. */
        NOT_LEADER,
        /** Another sect already carries that name. */
        NAME_TAKEN,
        /** The name is too short, too long, or holds characters a name may not. */
        NAME_INVALID,
        /** Another sect already carries that tag. */
        ABBREVIATION_TAKEN,
        /** The tag is not 2-5 letters or digits. */
        ABBREVIATION_INVALID,
        /** No sect carries that name. */
        NO_SUCH_SECT,
        /** The sect takes members by invitation and none is waiting for this player. */
        NOT_INVITED,
        /** The roster is at Sect-Max-Members. */
        SECT_FULL,
        /** Only the leader or an elder may do this. */
        NOT_MANAGER,
        /** The player acted on is not a member of the actor's sect. */
        TARGET_NOT_IN_SECT,
        /** The leader cannot be expelled, promoted or demoted. */
        TARGET_IS_LEADER,
        /** The player acted on holds the actor's rank or a higher one. */
        TARGET_OUTRANKS_YOU,
        /** The sect does not take applications. */
        JOIN_CLOSED,
        /** An application from this player is already waiting. */
        ALREADY_REQUESTED,
        /** No application from that player is waiting. */
        NO_SUCH_REQUEST,
        /** The chunk's spirit vein is below Sect-Hall-Min-Vein-Tier. */
        VEIN_TOO_WEAK,
        /** The chunk is already held by a sect or a dwelling. */
        CHUNK_ALREADY_CLAIMED,
        /** A leader must hand over leadership or disband instead of leaving. */
        LEADER_MUST_DISBAND,
        /** The sect holds no hall, or the actor is not standing in it. */
        NO_HALL,
        /** No building type carries that id. */
        UNKNOWN_BUILDING,
        /** The building type needs a higher sect level. */
        SECT_LEVEL_TOO_LOW,
        /** Every building slot or every chunk of the allowance is in use. */
        BUILDING_LIMIT,
        /** None of the sect's buildings stands on this chunk. */
        NO_BUILDING_HERE,
        /** A building must share an edge with a chunk the sect already holds. */
        NOT_ADJACENT,
        /** The held item is not a manual that teaches a technique. */
        NOT_A_TECHNIQUE_MANUAL,
        /** Hall inscription is switched off. */
        INSCRIPTION_DISABLED,
        /** A siege involving the sect is running, so the hall cannot change now. */
        BLOCKED,
        /** The member's contribution does not cover the price. */
        INSUFFICIENT_CONTRIBUTION,
        /** No pavilion offer carries that id. */
        NO_SUCH_OFFER,
        /** The offer is switched off. */
        OFFER_DISABLED,
        /** The member's rank is below what the offer or action asks. */
        RANK_TOO_LOW,
        /** The offer's kind, item, quantity, cost or rank could not be read. */
        INVALID_OFFER
    }

    /** A waiting invitation: which sect asked, and when the offer lapses. */
    private record Invite(@Nonnull String sectKey, long expiresAtMillis) {}

    /** Names: letters, digits, spaces, hyphens and apostrophes, 3-24 long, no outer blanks. */
    private static final Pattern NAME_PATTERN = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N} '\\-]{1,22}[\\p{L}\\p{N}]");
    /** Tags: 2-5 letters or digits. */
    private static final Pattern ABBREVIATION_PATTERN = Pattern.compile("[\\p{L}\\p{N}]{2,5}");
    /** Pavilion offer ids: the separators the sect encoder uses are excluded. */
    private static final Pattern OFFER_ID_PATTERN = Pattern.compile("[A-Za-z0-9_\\-]{1,24}");
    /** Levels are worked out by summing costs; this bounds the loop for a degenerate config. */
    private static final int MAX_LEVEL = 1000;

    /** Every sect, keyed by its lowercased name. */
    private static final Map<String, Sect> SECTS = new ConcurrentHashMap<>();
    /** Waiting invitations, keyed by the invited player. One per player; a newer one replaces it. */
    private static final Map<UUID, Invite> INVITES = new ConcurrentHashMap<>();

    /**
     * This stays null until init(), and until then every persist() call is a no-op.
     */
    private static Config<SectsData> dataFile;

    private SectManager() {}

    /**
     * Loads every persisted sect and publishes each claimed hall to the map snapshot. Clears the
     * in-memory state first, so calling it again doesn't double-load.
     */
    public static synchronized void init(@Nonnull Config<SectsData> file) {
        dataFile = file;
        for (Sect sect : SECTS.values()) {
            SectHallSnapshot.forget(sect);
        }
        SECTS.clear();
        INVITES.clear();
        for (Sect sect : file.get().getSects()) {
            // A nameless or duplicate record cannot be addressed, so it is dropped; the next
            // persist writes the store without it.
            if (sect == null || sect.getName().isBlank() || SECTS.containsKey(key(sect.getName()))) {
                continue;
            }
            SECTS.put(key(sect.getName()), sect);
            publishHall(sect);
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d sect(s).", SECTS.size());
    }

    /**
     * The master toggle. The config is read on every call, so toggling it takes effect without
     * calling init() again.
     */
    public static boolean isEnabled() {
        return Cultivation.getSectConfig().get().isSectsEnabled();
    }

    // ---- Lookups -----------------------------------------------------------

    /** The sect {@code uuid} belongs to, or {@code null}. */
    @Nullable
    public static Sect getSectOf(@Nonnull UUID uuid) {
        for (Sect sect : SECTS.values()) {
            if (sect.isMember(uuid)) return sect;
        }
        return null;
    }

    /** The sect carrying {@code name} (ignoring case and outer blanks), or {@code null}. */
    @Nullable
    public static Sect getByName(@Nullable String name) {
        return name == null ? null : SECTS.get(key(name));
    }

    /** Every sect, sorted by name. */
    @Nonnull
    public static List<Sect> getAll() {
        List<Sect> all = new ArrayList<>(SECTS.values());
        all.sort(Comparator.comparing(sect -> sect.getName().toLowerCase(Locale.ROOT)));
        return all;
    }

    /** The sect whose hall or one of whose buildings stands on this chunk, or {@code null}. */
    @Nullable
    public static Sect getSectHolding(@Nullable String world, int chunkX, int chunkZ) {
        if (world == null) return null;
        for (Sect sect : SECTS.values()) {
            if (holdsChunk(sect, world, chunkX, chunkZ)) return sect;
        }
        return null;
    }

    /** Whether {@code sect} holds this chunk: its hall chunk, or a chunk one of its buildings is stamped on. */
    public static boolean holdsChunk(@Nonnull Sect sect, @Nullable String world, int chunkX, int chunkZ) {
        if (world == null) return false;
        if (isHallChunk(sect, world, chunkX, chunkZ)) return true;
        return sect.getBuildingAt(world, chunkX, chunkZ) != null;
    }

    /** Whether this chunk is the sect's hall chunk. */
    private static boolean isHallChunk(@Nonnull Sect sect, @Nonnull String world, int chunkX, int chunkZ) {
        return sect.hasHall() && sect.getHallWorld().equals(world)
                && sect.getHallChunkX() == chunkX && sect.getHallChunkZ() == chunkZ;
    }

    /** The invitation waiting for {@code player}, as the inviting sect, or {@code null}. */
    @Nullable
    public static Sect getPendingInvite(@Nonnull UUID player) {
        Invite invite = INVITES.get(player);
        if (invite == null) return null;
        // A lapsed invite is dropped on read.
        if (invite.expiresAtMillis() <= System.currentTimeMillis()) {
            INVITES.remove(player, invite);
            return null;
        }
        return SECTS.get(invite.sectKey());
    }

    // ---- Ground effects ----------------------------------------------------

    /**
     * The element a sect's ground turns Qi toward at this chunk, or {@code null}: the holding
     * sect's Dao on its hall and on any building whose Dao switch is on. A building with the
     * switch off is neutral ground.
     */
    @Nullable
    public static DaoElement getGroundDao(@Nullable String world, int chunkX, int chunkZ) {
        Sect sect = getSectHolding(world, chunkX, chunkZ);
        if (sect == null || !sect.hasDao()) return null;
        SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
        if (building != null && !building.isDaoEnabled()) return null;
        return sect.getDao();
    }

    /**
     * The meditation factor of the sect building standing on this chunk: its type's multiplier,
     * or {@code 1} off buildings, for unknown types, and while sects or buildings are off.
     */
    public static float getBuildingMeditationMultiplier(@Nullable String world, int chunkX, int chunkZ) {
        SectConfig config = Cultivation.getSectConfig().get();
        if (!config.isSectsEnabled() || !config.isSectBuildingsEnabled()) return 1.0f;
        Sect sect = getSectHolding(world, chunkX, chunkZ);
        if (sect == null) return 1.0f;
        SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
        if (building == null) return 1.0f;
        SectBuildingType type = findBuildingType(building.getTypeId());
        return type == null ? 1.0f : type.getMeditationMultiplier();
    }

    /**
     * The extra Qi percent {@code uuid} earns from every source for belonging to a sect whose hall
     * stands on a rich or dragon vein, read at the hall's effective (suppression-lowered) tier.
     */
    public static float getQiBonusPercent(@Nonnull UUID uuid) {
        if (!isEnabled()) return 0f;
        Sect sect = getSectOf(uuid);
        if (sect == null || !sect.hasHall()) return 0f;
        SectConfig config = Cultivation.getSectConfig().get();
        int tier = getEffectiveHallVeinTier(sect);
        if (tier >= 2) return config.getSectQiBonusPercentDragonHall();
        if (tier == 1) return config.getSectQiBonusPercentRichHall();
        return 0f;
    }

    /** The hall's stored vein tier after war and then beast-tide suppression. */
    public static int getEffectiveHallVeinTier(@Nonnull Sect sect) {
        int warSuppressed = WarManager.getEffectiveHallVeinTier(sect.getName(), sect.getHallVeinTier());
        return BeastTideManager.getEffectiveHallVeinTier(sect.getName(), warSuppressed);
    }

    /**
     * The technique {@code uuid} knows through their sect's hall inscription, or {@code null}:
     * only while inscription is on, the sect holds its hall, and the hall's art is not dormant
     * under a lost siege.
     */
    @Nullable
    public static String getTaughtTechnique(@Nonnull UUID uuid) {
        SectConfig config = Cultivation.getSectConfig().get();
        if (!config.isSectsEnabled() || !config.isSectInscriptionEnabled()) return null;
        Sect sect = getSectOf(uuid);
        if (sect == null || !sect.hasHall() || !sect.hasInscription()) return null;
        if (WarManager.isHallTechniqueDormant(sect.getName())) return null;
        return sect.getInscribedTechnique();
    }

    // ---- Progression -------------------------------------------------------

    /**
     * Credits {@code uuid}'s sect with the XP of one member advancement (or breakthrough) and
     * returns how many levels the sect gained from it; 0 for a sectless player.
     */
    public static synchronized int addMemberProgressXp(@Nonnull UUID uuid, boolean breakthrough) {
        if (!isEnabled()) return 0;
        Sect sect = getSectOf(uuid);
        if (sect == null) return 0;
        SectConfig config = Cultivation.getSectConfig().get();
        float amount = breakthrough ? config.getSectXpPerMemberBreakthrough() : config.getSectXpPerMemberAdvancement();
        // A lone cultivator's sect earns at the hermit rate; two or more members earn the plain one.
        if (sect.getMemberUuids().size() == 1) {
            amount *= config.getSectHermitXpMultiplier();
        }
        if (amount <= 0f) return 0;
        int before = sect.getLevel();
        sect.addXp(amount);
        int after = levelForXp(sect.getXp(), config);
        // Levels are never taken away, even if the cost curve was raised since they were earned.
        if (after > before) {
            sect.setLevel(after);
        }
        persist();
        return Math.max(0, after - before);
    }

    /** Total XP needed to stand at {@code level}: the sum of the costs of levels 1..level. */
    public static float xpForLevel(int level) {
        SectConfig config = Cultivation.getSectConfig().get();
        float total = 0f;
        for (int n = 1; n <= level; n++) {
            total += levelCost(n, config);
        }
        return total;
    }

    private static float levelCost(int level, @Nonnull SectConfig config) {
        return (float) (config.getSectLevelBaseXp() * Math.pow(config.getSectLevelGrowthRate(), level - 1));
    }

    private static int levelForXp(float xp, @Nonnull SectConfig config) {
        int level = 0;
        float spent = 0f;
        while (level < MAX_LEVEL) {
            float cost = levelCost(level + 1, config);
            // A non-positive or non-finite cost would loop for ever; such a curve stops levelling.
            if (!(cost > 0f) || Float.isInfinite(cost) || spent + cost > xp) break;
            spent += cost;
            level++;
        }
        return level;
    }

    /** How many buildings the sect may stand at its level. */
    public static int getBuildingSlots(@Nonnull Sect sect) {
        SectConfig config = Cultivation.getSectConfig().get();
        long slots = (long) sect.getLevel() * Math.max(0, config.getSectBuildingsPerLevel());
        return (int) Math.max(0, Math.min(slots, config.getSectBuildingsMax()));
    }

    /** How many chunks (hall included) the sect may hold: base plus per member, capped. */
    public static int getChunkAllowance(@Nonnull Sect sect) {
        SectConfig config = Cultivation.getSectConfig().get();
        long allowance = (long) config.getSectChunksBase()
                + (long) config.getSectChunksPerMember() * sect.getMemberUuids().size();
        return (int) Math.max(0, Math.min(allowance, config.getSectChunksMax()));
    }

    /** How many chunks the sect holds now: its hall (if any) plus its buildings. */
    public static int getHeldChunkCount(@Nonnull Sect sect) {
        return (sect.hasHall() ? 1 : 0) + sect.getBuildings().size();
    }

    /**
     * A sect's standing for wars and rankings: the summed leaderboard level of its members.
     * Members never seen on the board count 0, so an unranked sect scores 0.
     */
    public static int score(@Nonnull Sect sect) {
        int total = 0;
        for (String raw : sect.getMemberUuids()) {
            UUID uuid = parse(raw);
            if (uuid == null) continue;
            CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(uuid);
            if (entry != null) total += Math.max(0, entry.level());
        }
        return total;
    }

    /** A sect's growth this season: its members' summed season deltas. */
    public static int seasonScore(@Nonnull Sect sect) {
        int total = 0;
        for (String raw : sect.getMemberUuids()) {
            UUID uuid = parse(raw);
            if (uuid != null) total += CultivationLeaderboard.seasonDelta(uuid);
        }
        return total;
    }

    /** The sects ranked by {@link #score}, highest first, at most {@code limit}. Empty while sects are off. */
    @Nonnull
    public static List<Sect> topSects(int limit) {
        return ranked(limit, SectManager::score);
    }

    /** The sects ranked by {@link #seasonScore}, highest first, at most {@code limit}. Empty while sects are off. */
    @Nonnull
    public static List<Sect> topSeasonDelta(int limit) {
        return ranked(limit, SectManager::seasonScore);
    }

    @Nonnull
    private static List<Sect> ranked(int limit, @Nonnull java.util.function.ToIntFunction<Sect> scorer) {
        if (!isEnabled() || limit <= 0) return List.of();
        List<Sect> rows = new ArrayList<>(SECTS.values());
        // Ties fall back to the name, so the order is stable between calls.
        rows.sort(Comparator.comparingInt(scorer).reversed()
                .thenComparing(sect -> sect.getName().toLowerCase(Locale.ROOT)));
        return rows.size() > limit ? new ArrayList<>(rows.subList(0, limit)) : rows;
    }

    // ---- Contribution ------------------------------------------------------

    /** Credits every member of {@code sect} with {@code amount} contribution. */
    public static synchronized void addContributionToAllMembers(@Nonnull Sect sect, int amount) {
        if (amount <= 0) return;
        for (String raw : sect.getMemberUuids()) {
            UUID uuid = parse(raw);
            if (uuid != null) sect.addContribution(uuid, amount);
        }
        persist();
    }

    /**
     * Takes up to {@code amount} contribution from every member of {@code sect}; a member short of
     * it loses what they have, and no balance goes below zero.
     */
    public static synchronized void removeContributionFromAllMembers(@Nonnull Sect sect, int amount) {
        if (amount <= 0) return;
        for (String raw : sect.getMemberUuids()) {
            UUID uuid = parse(raw);
            if (uuid == null) continue;
            sect.spendContribution(uuid, Math.min(amount, sect.getContribution(uuid)));
        }
        persist();
    }

    /**
     * Banks {@code stones} Spirit Stones as the donor's contribution at
     * {@code Sect-Contribution-Per-Spirit-Stone} each, rounded down. The caller removes the stones.
     */
    public static synchronized Result donate(@Nonnull UUID donor, int stones) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(donor);
        if (sect == null) return Result.NOT_IN_SECT;
        int points = (int) Math.floor(stones * Cultivation.getSectConfig().get().getSectContributionPerSpiritStone());
        sect.addContribution(donor, points);
        persist();
        return Result.SUCCESS;
    }

    // ---- Founding, joining and leaving ---------------------------------------

    /** Founds a Forming sect named {@code name} with {@code leader} as its only member. */
    public static synchronized Result create(@Nonnull UUID leader, @Nonnull String name) {
        if (!isEnabled()) return Result.DISABLED;
        if (getSectOf(leader) != null) return Result.ALREADY_IN_SECT;
        String trimmed = name.trim();
        if (!NAME_PATTERN.matcher(trimmed).matches()) return Result.NAME_INVALID;
        if (SECTS.containsKey(key(trimmed))) return Result.NAME_TAKEN;
        Sect sect = new Sect(trimmed, leader);
        SECTS.put(key(trimmed), sect);
        INVITES.remove(leader);
        dropJoinRequestsOf(leader);
        persist();
        SectEvents.fireSectMemberJoin(new SectEvents.SectMemberJoinEvent(leader, sect));
        return Result.SUCCESS;
    }

    /**
     * Disbands the leader's sect: its relations, formations, spring, siege and hall go with it,
     * and every member is told.
     */
    public static Result disband(@Nonnull UUID actor) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        // The war lookups run before this class's lock is taken: WarManager calls back into
        // SectManager while holding its own lock, so the two locks are never held the other way.
        // A sect under siege may not dissolve out from under it.
        if (WarManager.getSiegeDefendedBy(sect) != null) return Result.BLOCKED;
        // A siege it is waging ends with it, refunding the declaration.
        Siege waging = WarManager.getSiegeAttackedBy(sect);
        if (waging != null) {
            WarManager.abort(waging.getDefenderSect());
        }
        return dissolve(actor, sect);
    }

    private static synchronized Result dissolve(@Nonnull UUID actor, @Nonnull Sect sect) {
        // The sect may have changed hands or gone while the siege was being ended.
        if (SECTS.get(key(sect.getName())) != sect || !sect.isLeader(actor)) return Result.NOT_LEADER;
        broadcast(sect, Text.of("server.commands.sect.playerMsg.disbanded").param("sect", sect.getName()));
        List<UUID> former = memberIds(sect);
        SECTS.remove(key(sect.getName()));
        INVITES.values().removeIf(invite -> invite.sectKey().equals(key(sect.getName())));
        SectHallSnapshot.forget(sect);
        AllianceManager.dropSect(sect.getName());
        FormationManager.releaseSectFormations(sect.getName());
        DwellingManager.releaseSectSpring(sect.getName());
        persist();
        for (UUID member : former) {
            SectEvents.fireSectMemberLeave(new SectEvents.SectMemberLeaveEvent(
                    member, sect, SectEvents.SectLeaveReason.DISBANDED));
        }
        return Result.SUCCESS;
    }

    /** Invites {@code target} into the actor's sect; the invite lapses after the configured time. */
    public static synchronized Result invite(@Nonnull UUID actor, @Nonnull UUID target) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.canManage(actor)) return Result.NOT_MANAGER;
        if (getSectOf(target) != null) return Result.ALREADY_IN_SECT;
        if (isFull(sect)) return Result.SECT_FULL;
        long expiry = System.currentTimeMillis()
                + Math.max(0, Cultivation.getSectConfig().get().getSectInviteExpirySeconds()) * 1000L;
        INVITES.put(target, new Invite(key(sect.getName()), expiry));
        return Result.SUCCESS;
    }

    /**
     * Joins the named sect: outright under an OPEN policy, otherwise only with a waiting
     * invitation from it.
     */
    public static synchronized Result join(@Nonnull UUID player, @Nonnull String sectName) {
        if (!isEnabled()) return Result.DISABLED;
        if (getSectOf(player) != null) return Result.ALREADY_IN_SECT;
        Sect sect = getByName(sectName);
        if (sect == null) return Result.NO_SUCH_SECT;
        boolean invited = getPendingInvite(player) == sect;
        if (!invited && sect.getJoinPolicy() != Sect.JoinPolicy.OPEN) return Result.NOT_INVITED;
        if (isFull(sect)) return Result.SECT_FULL;
        admit(sect, player);
        return Result.SUCCESS;
    }

    /** Files an application with a sect that takes them (REQUEST policy). */
    public static synchronized Result requestJoin(@Nonnull UUID player, @Nonnull String sectName) {
        if (!isEnabled()) return Result.DISABLED;
        if (getSectOf(player) != null) return Result.ALREADY_IN_SECT;
        Sect sect = getByName(sectName);
        if (sect == null) return Result.NO_SUCH_SECT;
        if (sect.getJoinPolicy() != Sect.JoinPolicy.REQUEST) return Result.JOIN_CLOSED;
        if (sect.hasJoinRequest(player)) return Result.ALREADY_REQUESTED;
        sect.addJoinRequest(player);
        persist();
        return Result.SUCCESS;
    }

    /** A leader or elder admits an applicant. */
    public static synchronized Result acceptRequest(@Nonnull UUID actor, @Nonnull UUID applicant) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.canManage(actor)) return Result.NOT_MANAGER;
        if (!sect.hasJoinRequest(applicant)) return Result.NO_SUCH_REQUEST;
        // An applicant who joined elsewhere in the meantime is struck from the list.
        if (getSectOf(applicant) != null) {
            sect.removeJoinRequest(applicant);
            persist();
            return Result.ALREADY_IN_SECT;
        }
        if (isFull(sect)) return Result.SECT_FULL;
        admit(sect, applicant);
        return Result.SUCCESS;
    }

    /** A leader or elder turns an applicant away. */
    public static synchronized Result rejectRequest(@Nonnull UUID actor, @Nonnull UUID applicant) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.canManage(actor)) return Result.NOT_MANAGER;
        if (!sect.hasJoinRequest(applicant)) return Result.NO_SUCH_REQUEST;
        sect.removeJoinRequest(applicant);
        persist();
        return Result.SUCCESS;
    }

    /** A member leaves their sect. The leader must hand over or disband instead. */
    public static synchronized Result leave(@Nonnull UUID player) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(player);
        if (sect == null) return Result.NOT_IN_SECT;
        if (sect.isLeader(player)) return Result.LEADER_MUST_DISBAND;
        sect.removeMember(player);
        persist();
        SectEvents.fireSectMemberLeave(new SectEvents.SectMemberLeaveEvent(
                player, sect, SectEvents.SectLeaveReason.LEFT));
        return Result.SUCCESS;
    }

    /** A leader or elder expels a member of lower rank. */
    public static synchronized Result kick(@Nonnull UUID actor, @Nonnull UUID target) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.canManage(actor)) return Result.NOT_MANAGER;
        Result rankCheck = checkOutranks(sect, actor, target);
        if (rankCheck != Result.SUCCESS) return rankCheck;
        sect.removeMember(target);
        persist();
        SectEvents.fireSectMemberLeave(new SectEvents.SectMemberLeaveEvent(
                target, sect, SectEvents.SectLeaveReason.KICKED));
        return Result.SUCCESS;
    }

    /**
     * Raises a member one rank: outer to inner (any manager), inner to elder (the leader only).
     * An elder is already as high as promotion goes; leadership moves with {@link #transferLeadership}.
     */
    public static synchronized Result promote(@Nonnull UUID actor, @Nonnull UUID target) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.canManage(actor)) return Result.NOT_MANAGER;
        Result rankCheck = checkOutranks(sect, actor, target);
        if (rankCheck != Result.SUCCESS) return rankCheck;
        Sect.Rank rank = sect.rankOf(target);
        if (rank == Sect.Rank.OUTER) {
            sect.addInner(target);
        } else if (rank == Sect.Rank.INNER) {
            if (!sect.isLeader(actor)) return Result.NOT_LEADER;
            sect.removeInner(target);
            sect.addElder(target);
        } else {
            // An elder already stands at the top of what promotion gives; nothing changes.
            return Result.SUCCESS;
        }
        persist();
        return Result.SUCCESS;
    }

    /** Lowers a member one rank: elder to inner (the leader only), inner to outer (any manager). */
    public static synchronized Result demote(@Nonnull UUID actor, @Nonnull UUID target) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.canManage(actor)) return Result.NOT_MANAGER;
        Result rankCheck = checkOutranks(sect, actor, target);
        if (rankCheck != Result.SUCCESS) return rankCheck;
        Sect.Rank rank = sect.rankOf(target);
        if (rank == Sect.Rank.ELDER) {
            sect.removeElder(target);
            sect.addInner(target);
        } else if (rank == Sect.Rank.INNER) {
            sect.removeInner(target);
        } else {
            // An outer disciple has no rank left to lose; nothing changes.
            return Result.SUCCESS;
        }
        persist();
        return Result.SUCCESS;
    }

    /** The leader hands the sect to another member, who leaves the elder and inner sets. */
    public static synchronized Result transferLeadership(@Nonnull UUID actor, @Nonnull UUID target) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        if (!sect.isMember(target)) return Result.TARGET_NOT_IN_SECT;
        if (sect.isLeader(target)) return Result.TARGET_IS_LEADER;
        sect.removeElder(target);
        sect.removeInner(target);
        sect.setLeaderUuid(target.toString());
        // The old leader stays on as an elder.
        sect.addElder(actor);
        persist();
        return Result.SUCCESS;
    }

    // ---- Identity ----------------------------------------------------------

    /** The leader renames the sect; every record that names it follows. */
    public static synchronized Result rename(@Nonnull UUID actor, @Nonnull String newName) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        String trimmed = newName.trim();
        if (!NAME_PATTERN.matcher(trimmed).matches()) return Result.NAME_INVALID;
        Sect other = SECTS.get(key(trimmed));
        if (other != null && other != sect) return Result.NAME_TAKEN;
        String previous = sect.getName();
        SECTS.remove(key(previous));
        sect.setName(trimmed);
        SECTS.put(key(trimmed), sect);
        INVITES.replaceAll((player, invite) -> invite.sectKey().equals(key(previous))
                ? new Invite(key(trimmed), invite.expiresAtMillis()) : invite);
        // Every other store keys the sect by name, so each is re-keyed to the new one.
        AllianceManager.migrateSectPairState(previous, trimmed);
        WarManager.queueRenameMigration(previous, trimmed);
        SiegeBannerManager.migrateSectRename(previous, trimmed);
        SectLegacyHallManager.migrateSectRename(previous, trimmed);
        FormationManager.renameSectController(previous, trimmed);
        DwellingManager.renameSectSpring(previous, trimmed);
        publishHall(sect);
        persist();
        return Result.SUCCESS;
    }

    /** The leader sets (or, with a blank tag, clears) the short tag shown beside the name. */
    public static synchronized Result setAbbreviation(@Nonnull UUID actor, @Nonnull String abbreviation) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        String trimmed = abbreviation.trim();
        if (!trimmed.isEmpty()) {
            if (!ABBREVIATION_PATTERN.matcher(trimmed).matches()) return Result.ABBREVIATION_INVALID;
            for (Sect other : SECTS.values()) {
                if (other != sect && other.getAbbreviation().equalsIgnoreCase(trimmed)) {
                    return Result.ABBREVIATION_TAKEN;
                }
            }
        }
        sect.setAbbreviation(trimmed);
        persist();
        return Result.SUCCESS;
    }

    /** The leader sets the sect's declaration; a blank motto clears it. */
    public static synchronized Result setMotto(@Nonnull UUID actor, @Nonnull String motto) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        sect.setMotto(motto.trim());
        persist();
        return Result.SUCCESS;
    }

    /** The leader chooses how outsiders come in. */
    public static synchronized Result setJoinPolicy(@Nonnull UUID actor, @Nonnull Sect.JoinPolicy policy) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        sect.setJoinPolicy(policy);
        // Waiting applications only mean something under REQUEST.
        if (policy != Sect.JoinPolicy.REQUEST) {
            sect.getJoinRequestUuids().clear();
        }
        persist();
        return Result.SUCCESS;
    }

    /** The leader names (or, with {@code null}, clears) the sect's Dao. */
    public static synchronized Result setDao(@Nonnull UUID actor, @Nullable DaoElement element) {
        if (!isEnabled()) return Result.DISABLED;
        if (!Cultivation.getSectConfig().get().isSectDaoEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        sect.setDao(element);
        persist();
        return Result.SUCCESS;
    }

    /** The leader picks the banner the hall flies; the caller has checked the id is registered. */
    public static synchronized Result setBanner(@Nonnull UUID actor, @Nonnull String bannerId) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        sect.setBannerId(bannerId);
        SectHallSnapshot.republishBanner(sect);
        persist();
        return Result.SUCCESS;
    }

    // ---- Hall --------------------------------------------------------------

    /**
     * The leader grounds the sect's hall on this chunk, whose spirit vein reads {@code veinTier}.
     * Claiming again moves the hall; the buildings around the old site are released.
     */
    public static Result claimHall(@Nonnull UUID actor, @Nonnull String world,
                                   int chunkX, int chunkZ, int veinTier) {
        Sect current = getSectOf(actor);
        // Looked up before the lock is taken, for the lock order described in disband.
        boolean atWar = current != null && WarManager.getSiegeInvolving(current) != null;
        return claimHall(actor, world, chunkX, chunkZ, veinTier, atWar);
    }

    private static synchronized Result claimHall(@Nonnull UUID actor, @Nonnull String world,
                                                 int chunkX, int chunkZ, int veinTier, boolean atWar) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        if (veinTier < Cultivation.getSectConfig().get().getSectHallMinVeinTier()) return Result.VEIN_TOO_WEAK;
        if (getSectHolding(world, chunkX, chunkZ) != null
                || DwellingManager.getDwellingAt(world, chunkX, chunkZ) != null) {
            return Result.CHUNK_ALREADY_CLAIMED;
        }
        // A hall under siege (or waging one) stays where it is until the siege ends.
        if (atWar) return Result.BLOCKED;
        sect.getBuildings().clear();
        sect.setHall(world, chunkX, chunkZ, veinTier);
        sect.setHallClaimedAtMillis(System.currentTimeMillis());
        publishHall(sect);
        persist();
        return Result.SUCCESS;
    }

    /**
     * The leader gives up the hall: the sect returns to Forming, its buildings and its inscribed
     * art go with the hall.
     */
    public static Result unclaimHall(@Nonnull UUID actor) {
        Sect current = getSectOf(actor);
        // Looked up before the lock is taken, for the lock order described in disband.
        boolean atWar = current != null && WarManager.getSiegeInvolving(current) != null;
        return unclaimHall(actor, atWar);
    }

    private static synchronized Result unclaimHall(@Nonnull UUID actor, boolean atWar) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        if (!sect.hasHall()) return Result.NO_HALL;
        if (atWar) return Result.BLOCKED;
        loseHall(sect);
        persist();
        return Result.SUCCESS;
    }

    /**
     * A Conquest siege's transfer: {@code attacker} takes {@code defender}'s hall chunk and tier,
     * leaving its own old site (and buildings) behind; {@code defender} loses its hall, buildings
     * and inscription. Does nothing when the defender holds no hall.
     */
    public static synchronized void captureHall(@Nonnull Sect attacker, @Nonnull Sect defender) {
        if (!defender.hasHall() || attacker == defender) return;
        String world = defender.getHallWorld();
        int chunkX = defender.getHallChunkX();
        int chunkZ = defender.getHallChunkZ();
        int tier = defender.getHallVeinTier();
        loseHall(defender);
        attacker.getBuildings().clear();
        attacker.setHall(world, chunkX, chunkZ, tier);
        attacker.setHallClaimedAtMillis(System.currentTimeMillis());
        publishHall(attacker);
        persist();
    }

    private static void loseHall(@Nonnull Sect sect) {
        sect.setHall("", 0, 0, Sect.NO_HALL_TIER);
        sect.setHallClaimedAtMillis(0L);
        sect.getBuildings().clear();
        // The inscribed art lasts exactly as long as the hall is held.
        sect.setInscribedTechnique("");
        SectHallSnapshot.forget(sect);
    }

    /**
     * The leader (or a member holding a one-shot inscription right) carves {@code techniqueId}
     * into the hall while standing in it; it replaces any earlier inscription. The caller has
     * checked the held manual and consumes it on success.
     */
    public static synchronized Result inscribe(@Nonnull UUID actor, @Nonnull String techniqueId,
                                               @Nonnull String world, int chunkX, int chunkZ) {
        if (!isEnabled()) return Result.DISABLED;
        if (!Cultivation.getSectConfig().get().isSectInscriptionEnabled()) return Result.INSCRIPTION_DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        boolean leader = sect.isLeader(actor);
        if (!leader && !sect.hasInscriptionRight(actor)) return Result.NOT_LEADER;
        if (!sect.hasHall() || !isHallChunk(sect, world, chunkX, chunkZ)) return Result.NO_HALL;
        // A hall whose art lies dormant under a lost siege takes no new carving until it recovers.
        if (WarManager.isHallTechniqueDormant(sect.getName())) return Result.BLOCKED;
        if (!leader) {
            sect.consumeInscriptionRight(actor);
        }
        sect.setInscribedTechnique(techniqueId);
        persist();
        return Result.SUCCESS;
    }

    // ---- Buildings ---------------------------------------------------------

    /** The configured building type with this id (ignoring case), or {@code null}. */
    @Nullable
    public static SectBuildingType findBuildingType(@Nullable String typeId) {
        if (typeId == null) return null;
        for (SectBuildingType type : Cultivation.getSectConfig().get().getSectBuildingTypes()) {
            if (type != null && type.getId().equalsIgnoreCase(typeId.trim())) return type;
        }
        return null;
    }

    /**
     * The leader raises a building of {@code typeId} on this chunk. It must touch a chunk the sect
     * holds and fit both the level's building slots and the chunk allowance.
     */
    public static synchronized Result claimBuilding(@Nonnull UUID actor, @Nonnull String typeId,
                                                    @Nonnull String world, int chunkX, int chunkZ) {
        if (!isEnabled() || !Cultivation.getSectConfig().get().isSectBuildingsEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        if (!sect.hasHall()) return Result.NO_HALL;
        SectBuildingType type = findBuildingType(typeId);
        if (type == null || !type.isEnabled()) return Result.UNKNOWN_BUILDING;
        if (sect.getLevel() < type.getRequiredSectLevel()) return Result.SECT_LEVEL_TOO_LOW;
        if (getSectHolding(world, chunkX, chunkZ) != null
                || DwellingManager.getDwellingAt(world, chunkX, chunkZ) != null) {
            return Result.CHUNK_ALREADY_CLAIMED;
        }
        if (sect.getBuildings().size() >= getBuildingSlots(sect)
                || getHeldChunkCount(sect) >= getChunkAllowance(sect)) {
            return Result.BUILDING_LIMIT;
        }
        if (!touchesHeldChunk(sect, world, chunkX, chunkZ)) return Result.NOT_ADJACENT;
        sect.getBuildings().add(new SectBuilding(type.getId(), world, chunkX, chunkZ, type.isDaoByDefault()));
        persist();
        return Result.SUCCESS;
    }

    /** Whether the chunk shares an edge with one the sect holds. */
    private static boolean touchesHeldChunk(@Nonnull Sect sect, @Nonnull String world, int chunkX, int chunkZ) {
        return holdsChunk(sect, world, chunkX + 1, chunkZ)
                || holdsChunk(sect, world, chunkX - 1, chunkZ)
                || holdsChunk(sect, world, chunkX, chunkZ + 1)
                || holdsChunk(sect, world, chunkX, chunkZ - 1);
    }

    /** The leader tears down the building on this chunk, giving its slot and chunk back. */
    public static synchronized Result removeBuilding(@Nonnull UUID actor, @Nonnull String world, int chunkX, int chunkZ) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
        if (building == null) return Result.NO_BUILDING_HERE;
        sect.getBuildings().remove(building);
        persist();
        return Result.SUCCESS;
    }

    /** The leader flips whether the sect's Dao presses on cultivators inside the building here. */
    public static synchronized Result toggleBuildingDao(@Nonnull UUID actor, @Nonnull String world, int chunkX, int chunkZ) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
        if (building == null) return Result.NO_BUILDING_HERE;
        building.setDaoEnabled(!building.isDaoEnabled());
        persist();
        return Result.SUCCESS;
    }

    // ---- Land rules ----------------------------------------------------------

    /**
     * A leader or elder allows or refuses {@code action} on the sect land at this chunk, for
     * members or for outsiders. The hall chunk sets the hall's rules; a building chunk its own.
     */
    public static synchronized Result setLandPermission(@Nonnull UUID actor, @Nonnull String world, int chunkX,
                                                        int chunkZ, boolean forMembers,
                                                        @Nonnull LandAction action, boolean allowed) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.canManage(actor)) return Result.NOT_MANAGER;
        if (!holdsChunk(sect, world, chunkX, chunkZ)) return Result.NO_HALL;
        SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
        if (building != null) {
            if (forMembers) {
                building.setMemberPermissions(building.getMemberPermissions().with(action, allowed));
            } else {
                building.setOutsiderPermissions(building.getOutsiderPermissions().with(action, allowed));
            }
        } else if (forMembers) {
            sect.setHallMemberPermissions(sect.getHallMemberPermissions().with(action, allowed));
        } else {
            sect.setHallOutsiderPermissions(sect.getHallOutsiderPermissions().with(action, allowed));
        }
        persist();
        return Result.SUCCESS;
    }

    /** A leader or elder trusts (or stops trusting) an outsider on the sect's land. */
    public static synchronized Result setTrusted(@Nonnull UUID actor, @Nonnull UUID target, boolean trusted) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.canManage(actor)) return Result.NOT_MANAGER;
        if (trusted) {
            sect.addTrusted(target);
        } else {
            sect.removeTrusted(target);
        }
        persist();
        return Result.SUCCESS;
    }

    // ---- Pavilion ----------------------------------------------------------

    /**
     * The leader lists (or replaces) a pavilion offer. An ITEM offer names the item given; a
     * RIGHT_INSCRIBE offer grants a one-shot right to carve the hall inscription.
     */
    public static synchronized Result putPavilionOffer(@Nonnull UUID actor, @Nonnull String offerId,
                                                       @Nonnull String kindName, @Nonnull String itemId,
                                                       int quantity, int cost, @Nonnull String minRank) {
        if (!isEnabled() || !Cultivation.getSectConfig().get().isSectPavilionEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        PavilionOffer.Kind kind;
        try {
            kind = PavilionOffer.Kind.valueOf(kindName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException badKind) {
            return Result.INVALID_OFFER;
        }
        String item = kind == PavilionOffer.Kind.ITEM ? itemId.trim() : "";
        if (!OFFER_ID_PATTERN.matcher(offerId.trim()).matches()
                || (kind == PavilionOffer.Kind.ITEM && (item.isEmpty() || item.contains(":") || item.contains(";")))
                || quantity < 1 || cost < 0) {
            return Result.INVALID_OFFER;
        }
        sect.putPavilionOffer(new PavilionOffer(offerId.trim(), kind, item, quantity, cost,
                Sect.Rank.fromName(minRank), true));
        persist();
        return Result.SUCCESS;
    }

    /** The leader delists an offer. */
    public static synchronized Result removePavilionOffer(@Nonnull UUID actor, @Nonnull String offerId) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        if (!sect.removePavilionOffer(offerId)) return Result.NO_SUCH_OFFER;
        persist();
        return Result.SUCCESS;
    }

    /** The leader switches an offer on or off without delisting it. */
    public static synchronized Result setPavilionOfferEnabled(@Nonnull UUID actor, @Nonnull String offerId,
                                                              boolean enabled) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        PavilionOffer offer = sect.getPavilionOffer(offerId);
        if (offer == null) return Result.NO_SUCH_OFFER;
        offer.setEnabled(enabled);
        persist();
        return Result.SUCCESS;
    }

    /**
     * Checks that {@code buyer} may buy {@code offerId} now, without spending anything. The caller
     * hands an ITEM over first and then settles with {@link #settlePavilionPurchase}.
     */
    public static Result checkPavilionPurchase(@Nonnull UUID buyer, @Nonnull String offerId) {
        if (!isEnabled() || !Cultivation.getSectConfig().get().isSectPavilionEnabled()) return Result.DISABLED;
        Sect sect = getSectOf(buyer);
        if (sect == null) return Result.NOT_IN_SECT;
        PavilionOffer offer = sect.getPavilionOffer(offerId);
        if (offer == null) return Result.NO_SUCH_OFFER;
        if (!offer.isEnabled()) return Result.OFFER_DISABLED;
        if (!offer.isAvailableTo(sect.rankOf(buyer))) return Result.RANK_TOO_LOW;
        if (offer.getKind() == PavilionOffer.Kind.RIGHT_INSCRIBE
                && !Cultivation.getSectConfig().get().isSectInscriptionEnabled()) {
            return Result.INSCRIPTION_DISABLED;
        }
        if (sect.getContribution(buyer) < offer.getCost()) return Result.INSUFFICIENT_CONTRIBUTION;
        return Result.SUCCESS;
    }

    /**
     * Spends the offer's price from the buyer's contribution and, for a RIGHT_INSCRIBE offer,
     * grants the right. Re-checks everything, since the balance may have moved since the check.
     */
    public static synchronized Result settlePavilionPurchase(@Nonnull UUID buyer, @Nonnull String offerId) {
        Result check = checkPavilionPurchase(buyer, offerId);
        if (check != Result.SUCCESS) return check;
        Sect sect = getSectOf(buyer);
        PavilionOffer offer = sect == null ? null : sect.getPavilionOffer(offerId);
        if (sect == null || offer == null) return Result.NO_SUCH_OFFER;
        if (!sect.spendContribution(buyer, offer.getCost())) return Result.INSUFFICIENT_CONTRIBUTION;
        if (offer.getKind() == PavilionOffer.Kind.RIGHT_INSCRIBE) {
            sect.grantInscriptionRight(buyer);
        }
        persist();
        return Result.SUCCESS;
    }

    // ---- Messaging and persistence -------------------------------------------

    /** Sends {@code message} to every online member of {@code sect}. Offline members miss it. */
    public static void broadcast(@Nonnull Sect sect, @Nonnull Message message) {
        for (String raw : sect.getMemberUuids()) {
            UUID uuid = parse(raw);
            if (uuid == null) continue;
            PlayerRef ref = Universe.get().getPlayer(uuid);
            if (ref != null && ref.isValid()) ref.sendMessage(message);
        }
    }

    /**
     * Saves the store after a change made on a sect from outside this class (its library, legacy
     * count or mission records).
     */
    public static void writeLibraryState(@Nonnull Sect sect) {
        // The sect must still be registered; a disbanded one's changes are not written back.
        if (SECTS.get(key(sect.getName())) == sect) {
            persist();
        }
    }

    // ---- Internals -----------------------------------------------------------

    private static void admit(@Nonnull Sect sect, @Nonnull UUID player) {
        sect.addMember(player);
        INVITES.remove(player);
        dropJoinRequestsOf(player);
        persist();
        SectEvents.fireSectMemberJoin(new SectEvents.SectMemberJoinEvent(player, sect));
    }

    /** Strikes the player's applications from every sect, now that they have one. */
    private static void dropJoinRequestsOf(@Nonnull UUID player) {
        for (Sect sect : SECTS.values()) {
            sect.removeJoinRequest(player);
        }
    }

    private static boolean isFull(@Nonnull Sect sect) {
        return sect.getMemberUuids().size() >= Cultivation.getSectConfig().get().getSectMaxMembers();
    }

    /** SUCCESS when {@code target} is a member below {@code actor}'s rank, else why not. */
    private static Result checkOutranks(@Nonnull Sect sect, @Nonnull UUID actor, @Nonnull UUID target) {
        if (!sect.isMember(target)) return Result.TARGET_NOT_IN_SECT;
        if (sect.isLeader(target)) return Result.TARGET_IS_LEADER;
        if (sect.rankOf(target).ordinal() >= sect.rankOf(actor).ordinal()) return Result.TARGET_OUTRANKS_YOU;
        return Result.SUCCESS;
    }

    private static void publishHall(@Nonnull Sect sect) {
        if (sect.hasHall()) {
            SectHallSnapshot.publish(sect, sect.getHallWorld(), sect.getHallChunkX(), sect.getHallChunkZ(),
                    sect.getHallVeinTier());
        } else {
            SectHallSnapshot.forget(sect);
        }
    }

    @Nonnull
    private static List<UUID> memberIds(@Nonnull Sect sect) {
        List<UUID> out = new ArrayList<>();
        for (String raw : sect.getMemberUuids()) {
            UUID uuid = parse(raw);
            if (uuid != null) out.add(uuid);
        }
        return out;
    }

    @Nullable
    private static UUID parse(@Nonnull String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    @Nonnull
    private static String key(@Nonnull String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private static synchronized void persist() {
        // Before init() nothing is saved, and the in-memory changes stay unsaved.
        if (dataFile == null) return;
        dataFile.get().setSects(SECTS.values().toArray(Sect[]::new));
        dataFile.save();
    }
}
