/*
 * Keeps an in-memory registry of Dao Houses keyed by founder UUID and a list of one-way rivalry
 * declarations between house IDs, loaded from a config file by init and written back through
 * mutateAndPersist after each change. A player's house is found by taking the members connected to
 * them in DaoInheritanceGraph and picking the earliest-founded house among those members, so any
 * member of a lineage acts for that house. Registering, renaming, declaring and withdrawing are
 * synchronized and report outcomes as Result codes, each gated by isEnabled and, where configured,
 * by hour-based cooldowns. Once register subscribes to duel-end events, a paid duel between
 * members of rival houses grants the winner a heavenly reward on the winner's world, limited per
 * winner by a cooldown.
 */
package plugin.siren.Utils.DaoInheritance;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.DaoDuelEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.DaoInheritanceConfig;
import plugin.siren.Utils.Dao.DaoEnlightenmentManager;
import plugin.siren.Utils.Text;

public final class DaoInheritanceRivalryManager {
    /**
     * Outcome of a house or rivalry command; INVALID_NAME covers both a name that fails the
     * pattern and a name already taken by another house.
     */
    public enum Result {
        SUCCESS,
        DISABLED,
        INVALID_NAME,
        NO_HOUSE,
        SELF,
        NO_SUCH_HOUSE,
        ALREADY_RIVALS,
        NOT_RIVALS,
        WITHDRAW_ON_COOLDOWN,
        RENAME_ON_COOLDOWN
    }

    /**
     * Names are checked after trimming and must be 3 to 24 letters, digits, spaces, apostrophes or
     * hyphens; for example "Jade Lotus" matches but "Ab" does not.
     */
    private static final java.util.regex.Pattern NAME_PATTERN =
            java.util.regex.Pattern.compile("[\\p{L}\\p{N} '\\-]{3,24}");

    /**
     * Null until init runs; while it is null, mutateAndPersist does nothing, so changes made
     * before init stay in memory only.
     */
    private static Config<DaoInheritanceData> dataFile;

    /**
     * One house per founder UUID; a later entry for the same founder replaces the earlier one
     * instead of adding a second.
     */
    private static final Map<UUID, DaoHouse> HOUSES_BY_FOUNDER = new ConcurrentHashMap<>();
    /**
     * Each row records which house declared against which, so direction matters; copy-on-write
     * lets unsynchronized listings iterate while the synchronized methods add or remove rows.
     */
    private static final List<DaoHouseRivalry> RIVALRIES = new CopyOnWriteArrayList<>();

    /**
     * Last duel reward time per winner UUID; it is never written to the data file, so it starts
     * empty each time the class loads.
     */
    private static final Map<UUID, Long> DUEL_REWARD_LAST_GRANTED_MILLIS = new ConcurrentHashMap<>();

    private DaoInheritanceRivalryManager() {
    }

    /**
     * Both caches are cleared first, so a second call reloads rather than merges; rows missing key
     * fields are logged and skipped, and the next persist of houses or rivalries rewrites that
     * array without them.
     */
    public static void init(@Nonnull Config<DaoInheritanceData> file) {
        dataFile = file;
        HOUSES_BY_FOUNDER.clear();
        RIVALRIES.clear();
        for (DaoHouse house : file.get().getHouses()) {
            if (house.getFounderUuid() == null || house.getHouseId() == null || house.getHouseId().isBlank()
                    || house.getName() == null || house.getName().isBlank()) {
                Cultivation.LOGGER.atWarning().log("Skipping corrupt Dao House row (missing FounderUuid/HouseId/Name).");
                continue;
            }
            HOUSES_BY_FOUNDER.put(house.getFounderUuid(), house);
        }
        for (DaoHouseRivalry rivalry : file.get().getRivalries()) {
            if (rivalry.getDeclarerHouseId() == null || rivalry.getDeclarerHouseId().isBlank()
                    || rivalry.getTargetHouseId() == null || rivalry.getTargetHouseId().isBlank()) {
                Cultivation.LOGGER.atWarning().log("Skipping corrupt Dao House rivalry row (missing DeclarerHouseId/TargetHouseId).");
                continue;
            }
            RIVALRIES.add(rivalry);
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d Dao House(s), %d Dao House rivalry declaration(s).", HOUSES_BY_FOUNDER.size(), RIVALRIES.size());
    }

    public static void register() {
        DaoDuelEvents.onDaoDuelEnd(DaoInheritanceRivalryManager::onDaoDuelEnd);
    }

    public static boolean isEnabled() {
        return Cultivation.getDaoInheritanceConfig().get().isDaoInheritanceEnabled();
    }

    /**
     * Picks the oldest house whose founder is in members, breaking equal founding times with the
     * lexicographically smaller house ID so the result does not depend on set iteration order;
     * e.g. two houses founded at 100 with IDs "b" and "a" yield "a". Returns null when no member
     * founded a house.
     */
    @Nullable
    static DaoHouse findHouseAmong(@Nonnull Set<UUID> members) {
        DaoHouse earliest = null;
        for (UUID member : members) {
            DaoHouse house = HOUSES_BY_FOUNDER.get(member);
            if (house == null) {
                continue;
            }
            if (earliest == null || house.getFoundedAtMillis() < earliest.getFoundedAtMillis()
                    || (house.getFoundedAtMillis() == earliest.getFoundedAtMillis()
                    && house.getHouseId().compareTo(earliest.getHouseId()) < 0)) {
                earliest = house;
            }
        }
        return earliest;
    }

    /**
     * Linear scan over all houses that returns the first ID match.
     */
    @Nullable
    private static DaoHouse findHouseById(@Nonnull String houseId) {
        for (DaoHouse house : HOUSES_BY_FOUNDER.values()) {
            if (house.getHouseId().equals(houseId)) {
                return house;
            }
        }
        return null;
    }

    /**
     * Case-insensitive, so "jade lotus" finds "Jade Lotus"; this is also what makes name
     * uniqueness case-insensitive in houseNameExists.
     */
    @Nullable
    private static DaoHouse findHouseByName(@Nonnull String name) {
        for (DaoHouse house : HOUSES_BY_FOUNDER.values()) {
            if (house.getName().equalsIgnoreCase(name)) {
                return house;
            }
        }
        return null;
    }

    @Nullable
    private static DaoHouse currentHouseOf(@Nonnull UUID actorUuid) {
        return findHouseAmong(DaoInheritanceGraph.getConnectedMembers(actorUuid, false));
    }

    /**
     * excludeHouseId lets a house rename itself to a different casing of its own name without
     * counting itself as a clash.
     */
    private static boolean houseNameExists(@Nonnull String name, @Nullable String excludeHouseId) {
        DaoHouse found = findHouseByName(name);
        return found != null && (excludeHouseId == null || !found.getHouseId().equals(excludeHouseId));
    }

    /**
     * Creates a house when the actor's connected lineage has none; otherwise renames that
     * lineage's existing house, even when the actor is not its founder.
     */
    public static synchronized Result registerOrRenameHouse(@Nonnull UUID actorUuid, @Nonnull String name) {
        if (!isEnabled()) return Result.DISABLED;
        String trimmed = name.trim();
        if (!NAME_PATTERN.matcher(trimmed).matches()) return Result.INVALID_NAME;

        Set<UUID> connected = DaoInheritanceGraph.getConnectedMembers(actorUuid, false);
        DaoHouse existing = findHouseAmong(connected);
        long now = System.currentTimeMillis();

        if (existing == null) {
            if (houseNameExists(trimmed, null)) return Result.INVALID_NAME;
            // The actor becomes the founder, and the map key is the actor's UUID.
            DaoHouse created = DaoHouse.of(trimmed, actorUuid);
            HOUSES_BY_FOUNDER.put(actorUuid, created);
            persistHouses();
            return Result.SUCCESS;
        }

        float cooldownHours = Cultivation.getDaoInheritanceConfig().get().getDaoInheritanceHouseRenameCooldownHours();
        // Hours become milliseconds through a float, e.g. 24 hours gives 86,400,000 ms; a value of
        // zero or below lets every rename through.
        long cooldownMillis = (long) (cooldownHours * 3600_000f);
        if (now - existing.getLastRenamedAtMillis() < cooldownMillis) return Result.RENAME_ON_COOLDOWN;
        if (houseNameExists(trimmed, existing.getHouseId())) return Result.INVALID_NAME;
        // renamed yields the object stored under the founder key in place of the old entry,
        // carrying the new name and now as its rename time.
        HOUSES_BY_FOUNDER.put(existing.getFounderUuid(), existing.renamed(trimmed, now));
        persistHouses();
        return Result.SUCCESS;
    }

    /**
     * Rewrites the whole house array from the map, not just the changed house.
     */
    private static void persistHouses() {
        mutateAndPersist(data -> {
            data.setHouses(HOUSES_BY_FOUNDER.values().toArray(new DaoHouse[0]));
            return true;
        });
    }

    /**
     * Records a one-way declaration from the actor's house to the target, without the target's
     * consent. ALREADY_RIVALS checks only this direction, so declaring back against a house that
     * already declared on you adds a second row.
     */
    public static synchronized Result declareHouseRivalry(@Nonnull UUID actorUuid, @Nonnull String targetHouseName) {
        if (!isEnabled()) return Result.DISABLED;
        DaoHouse ownHouse = currentHouseOf(actorUuid);
        if (ownHouse == null) return Result.NO_HOUSE;
        // Compares names case-insensitively before any lookup, so naming your own house in another
        // casing still gives SELF.
        if (ownHouse.getName().equalsIgnoreCase(targetHouseName)) return Result.SELF;

        DaoHouse targetHouse = findHouseByName(targetHouseName);
        if (targetHouse == null) return Result.NO_SUCH_HOUSE;

        if (findRivalry(ownHouse.getHouseId(), targetHouse.getHouseId()) != null) return Result.ALREADY_RIVALS;

        RIVALRIES.add(DaoHouseRivalry.of(ownHouse.getHouseId(), targetHouse.getHouseId()));
        persistRivalries();
        return Result.SUCCESS;
    }

    /**
     * Only the declaring side can withdraw, because findRivalry matches the actor's house as
     * declarer; a house that was only the target gets NOT_RIVALS. Withdrawal waits until the
     * configured hours have passed since the declaration.
     */
    public static synchronized Result withdrawHouseRivalry(@Nonnull UUID actorUuid, @Nonnull String targetHouseName) {
        if (!isEnabled()) return Result.DISABLED;
        DaoHouse ownHouse = currentHouseOf(actorUuid);
        if (ownHouse == null) return Result.NO_HOUSE;

        DaoHouse targetHouse = findHouseByName(targetHouseName);
        if (targetHouse == null) return Result.NOT_RIVALS;
        DaoHouseRivalry rivalry = findRivalry(ownHouse.getHouseId(), targetHouse.getHouseId());
        if (rivalry == null) return Result.NOT_RIVALS;

        float cooldownHours = Cultivation.getDaoInheritanceConfig().get().getDaoInheritanceRivalryWithdrawCooldownHours();
        long cooldownMillis = (long) (cooldownHours * 3600_000f);
        if (System.currentTimeMillis() - rivalry.getDeclaredAtMillis() < cooldownMillis) return Result.WITHDRAW_ON_COOLDOWN;
        RIVALRIES.remove(rivalry);
        persistRivalries();
        return Result.SUCCESS;
    }

    @Nonnull
    public static List<String> listRivalHouseNamesFor(@Nonnull UUID actorUuid) {
        DaoHouse ownHouse = currentHouseOf(actorUuid);
        if (ownHouse == null) return List.of();
        List<String> result = new ArrayList<>();
        for (DaoHouseRivalry rivalry : RIVALRIES) {
            if (rivalry.involves(ownHouse.getHouseId())) {
                DaoHouse otherHouse = findHouseById(rivalry.otherSide(ownHouse.getHouseId()));
                if (otherHouse != null && !result.contains(otherHouse.getName())) {
                    result.add(otherHouse.getName());
                }
            }
        }
        return result;
    }

    @Nullable
    private static DaoHouseRivalry findRivalry(@Nonnull String declarerHouseId, @Nonnull String targetHouseId) {
        for (DaoHouseRivalry rivalry : RIVALRIES) {
            if (rivalry.isDeclaredBy(declarerHouseId) && rivalry.getTargetHouseId().equals(targetHouseId)) {
                return rivalry;
            }
        }
        return null;
    }

    /**
     * Ignores direction, so a declaration by either house makes the pair rivals.
     */
    private static boolean isRivalPair(@Nonnull String houseIdA, @Nonnull String houseIdB) {
        for (DaoHouseRivalry rivalry : RIVALRIES) {
            if (rivalry.involves(houseIdA) && rivalry.involves(houseIdB)) {
                return true;
            }
        }
        return false;
    }

    private static void persistRivalries() {
        mutateAndPersist(data -> {
            data.setRivalries(RIVALRIES.toArray(new DaoHouseRivalry[0]));
            return true;
        });
    }

    /**
     * Checks run in order: feature on, positive reward, a stake was paid, both players have
     * houses, the houses differ and are rivals, the winner is off cooldown, and the winner is
     * online with a valid entity and world.
     */
    private static void onDaoDuelEnd(@Nonnull DaoDuelEvents.DaoDuelEndEvent event) {
        if (!isEnabled()) return;
        DaoInheritanceConfig config = Cultivation.getDaoInheritanceConfig().get();
        float reward = config.getDaoInheritanceDuelRivalryHeavenlyReward();
        if (reward <= 0f) return;
        if (event.spiritStoneAmountPaid() <= 0) return;

        DaoHouse winnerHouse = currentHouseOf(event.winner());
        DaoHouse loserHouse = currentHouseOf(event.loser());
        if (winnerHouse == null || loserHouse == null) return;
        if (winnerHouse.getHouseId().equals(loserHouse.getHouseId())) return;
        if (!isRivalPair(winnerHouse.getHouseId(), loserHouse.getHouseId())) return;

        float cooldownHours = config.getDaoInheritanceDuelRewardCooldownHours();
        long cooldownMillis = (long) (cooldownHours * 3600_000f);
        long now = System.currentTimeMillis();
        Long lastGranted = DUEL_REWARD_LAST_GRANTED_MILLIS.get(event.winner());
        if (lastGranted != null && now - lastGranted < cooldownMillis) return;

        PlayerRef winnerPlayerRef = Universe.get().getPlayer(event.winner());
        if (winnerPlayerRef == null || !winnerPlayerRef.isValid()) return;
        Ref<EntityStore> winnerRef = winnerPlayerRef.getReference();
        if (winnerRef == null || !winnerRef.isValid()) return;
        Store<EntityStore> winnerStore = winnerRef.getStore();
        World winnerWorld = winnerStore.getExternalData().getWorld();
        if (winnerWorld == null) return;

        String loserHouseName = loserHouse.getName();
        // The cooldown is stamped before the task runs, so a grant later skipped because the
        // player became invalid still starts the cooldown.
        DUEL_REWARD_LAST_GRANTED_MILLIS.put(event.winner(), now);

        // Grant the reward on the winner's world thread
        CompletableFuture.runAsync(() -> {
            // Validity is checked again because the player may leave between scheduling and the
            // task running on the world.
            if (!winnerPlayerRef.isValid() || !winnerRef.isValid()) {
                return;
            }
            DaoEnlightenmentManager.gainHeavenly(winnerStore, winnerRef, reward, winnerPlayerRef);
            winnerPlayerRef.sendMessage(Text.of("server.cultivation.daoInheritance.playerMsg.duelRivalryReward")
                    .param("house", loserHouseName)
                    .param("amount", String.valueOf(Math.round(reward))));
        }, winnerWorld);
    }

    /**
     * The predicate changes the loaded data and returns whether to save; returning false leaves
     * the file unsaved. It holds the class lock shared with the other synchronized methods, so
     * saves do not interleave with registrations.
     */
    public static synchronized void mutateAndPersist(@Nonnull java.util.function.Predicate<DaoInheritanceData> mutation) {
        if (dataFile == null) return;
        if (mutation.test(dataFile.get())) {
            dataFile.save();
        }
    }
}
