package plugin.siren.Utils.Dwelling;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Land.LandAction;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Owns every dwelling: founding and abandoning personal cave abodes and sect springs, their upkeep
 * (paid in Spirit Stones), the Qi an abode gathers for collection, the meditation bonus and ward a
 * sustained dwelling gives, its trusted helpers and land rules, and the Spirit Stone drops that
 * fund it. A dwelling covers exactly one chunk. State is loaded from {@link DwellingsData} via
 * {@link #init(Config)}; every mutation saves the whole store.
 */
public final class DwellingManager {

    /** Outcome of a dwelling action. Drives the player-facing message in the command layer. */
    public enum Result {
        SUCCESS,
        /** Dwellings (or the spring, or seclusion) are switched off. */
        DISABLED,
        /** The player (or sect) already has one. */
        ALREADY_HAVE,
        /** The player has no abode (or the sect no spring). */
        NO_ABODE,
        /** A sect or another dwelling already holds this chunk. */
        CHUNK_CLAIMED,
        /** A formation on this chunk is warded against the player. */
        WARDED,
        /** The player is in no sect. */
        NOT_IN_SECT,
        /** Only the sect leader may do this. */
        NOT_LEADER,
        /** Only the owner (or, for a spring, a leader or elder) may do this. */
        NOT_OWNER,
        /** The sect holds no hall to found a spring beside. */
        NO_HALL,
        /** A spring must share an edge with the sect hall's chunk. */
        NOT_ADJACENT,
        /** The upkeep is already banked as far ahead as it may go. */
        UPKEEP_FULL,
        /** No Spirit Stones were handed over. */
        NO_STONES,
        /** The pool holds no whole point of Qi yet. */
        NOTHING_TO_COLLECT
    }

    /** A deposit's outcome: the result, how many stones it took, and the new upkeep end. */
    public record Deposit(@Nonnull Result result, int stonesUsed, long upkeepUntilMillis) {}

    /** Item id of one Spirit Stone, the coin of upkeep. */
    public static final String SPIRIT_STONE_ITEM_ID = "Cultivation_SpiritStone";

    private static final long MILLIS_PER_HOUR = 3_600_000L;

    /**
     * Copy-on-write, so the unsynchronized lookups iterate a stable snapshot while synchronized
     * methods add and remove.
     */
    private static final List<Dwelling> DWELLINGS = new CopyOnWriteArrayList<>();

    /**
     * Stays null until init runs. persist does nothing while it is null.
     */
    private static Config<DwellingsData> dataFile;

    private DwellingManager() {
    }

    public static void init(@Nonnull Config<DwellingsData> file) {
        dataFile = file;
        DWELLINGS.clear();
        for (Dwelling dwelling : Arrays.asList(file.get().getDwellings())) {
            // A record with no world cannot stand anywhere, so it is dropped.
            if (dwelling != null && !dwelling.getWorld().isEmpty()) {
                DWELLINGS.add(dwelling);
            }
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d dwelling(s).", DWELLINGS.size());
    }

    /** The master toggle, read live. */
    public static boolean isEnabled() {
        return Cultivation.getDwellingConfig().get().isDwellingsEnabled();
    }

    // ---- Lookups -----------------------------------------------------------

    /** The dwelling standing on this chunk, or {@code null}. */
    @Nullable
    public static Dwelling getDwellingAt(@Nullable String world, int chunkX, int chunkZ) {
        if (world == null) return null;
        for (Dwelling dwelling : DWELLINGS) {
            if (dwelling.encloses(world, chunkX, chunkZ)) return dwelling;
        }
        return null;
    }

    /** {@code owner}'s personal abode, or {@code null}. Springs are never personal. */
    @Nullable
    public static Dwelling getPersonal(@Nonnull UUID owner) {
        String uuid = owner.toString();
        for (Dwelling dwelling : DWELLINGS) {
            if (!dwelling.isSect() && dwelling.getOwnerUuid().equalsIgnoreCase(uuid)) return dwelling;
        }
        return null;
    }

    /** The spring of the named sect, or {@code null}. */
    @Nullable
    public static Dwelling getSectSpring(@Nonnull String sectName) {
        for (Dwelling dwelling : DWELLINGS) {
            if (dwelling.getSectName().equalsIgnoreCase(sectName)) return dwelling;
        }
        return null;
    }

    /** Whether the dwelling's upkeep covers {@code nowMillis}; always true while upkeep is off. */
    public static boolean isSustained(@Nonnull Dwelling dwelling, long nowMillis) {
        return !Cultivation.getDwellingConfig().get().isUpkeepEnabled()
                || nowMillis < dwelling.getUpkeepUntilMillis();
    }

    /**
     * Whether {@code player} counts as the dwelling's own: its owner or a trusted helper of an
     * abode; a member of the owning sect or a trusted helper of a spring.
     */
    public static boolean mayUse(@Nonnull Dwelling dwelling, @Nonnull UUID player) {
        if (dwelling.isTrusted(player)) return true;
        if (dwelling.isSect()) {
            Sect sect = SectManager.getByName(dwelling.getSectName());
            return sect != null && sect.isMember(player);
        }
        return dwelling.getOwnerUuid().equalsIgnoreCase(player.toString());
    }

    /**
     * Whether {@code player} may change the dwelling itself (trust, rules, abandon): the owner of
     * an abode; the leader or an elder of a spring's sect.
     */
    public static boolean mayManage(@Nonnull Dwelling dwelling, @Nonnull UUID player) {
        if (dwelling.isSect()) {
            Sect sect = SectManager.getByName(dwelling.getSectName());
            return sect != null && sect.canManage(player);
        }
        return dwelling.getOwnerUuid().equalsIgnoreCase(player.toString());
    }

    /**
     * Does a sustained dwelling on this chunk bar {@code player}? Outsiders may not plant their
     * own formations on it, and nothing else is placed there.
     */
    public static boolean isWardedAgainst(@Nonnull String world, int chunkX, int chunkZ, @Nonnull UUID player) {
        if (!isEnabled()) return false;
        Dwelling dwelling = getDwellingAt(world, chunkX, chunkZ);
        return dwelling != null && isSustained(dwelling, System.currentTimeMillis()) && !mayUse(dwelling, player);
    }

    /** The vein-tier multiplier of a dwelling: normal, rich or dragon. */
    public static float getVeinMultiplier(@Nonnull Dwelling dwelling) {
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        return switch (dwelling.getVeinTier()) {
            case 1 -> config.getAbodeRegenMultiplierRich();
            case 2 -> config.getAbodeRegenMultiplierDragon();
            default -> dwelling.getVeinTier() > 2 ? config.getAbodeRegenMultiplierDragon()
                    : config.getAbodeRegenMultiplierNormal();
        };
    }

    /**
     * The meditation factor at this chunk for {@code player}: the dwelling's vein multiplier when
     * a sustained dwelling they may use stands here, {@code 1} otherwise.
     */
    public static float getMeditationRegenMultiplier(@Nonnull String world, int chunkX, int chunkZ,
                                                     @Nonnull UUID player) {
        if (!isEnabled()) return 1.0f;
        Dwelling dwelling = getDwellingAt(world, chunkX, chunkZ);
        if (dwelling == null || !isSustained(dwelling, System.currentTimeMillis()) || !mayUse(dwelling, player)) {
            return 1.0f;
        }
        return getVeinMultiplier(dwelling);
    }

    // ---- Founding and abandoning ---------------------------------------------

    /** Founds {@code owner}'s personal abode on this chunk, whose vein reads {@code veinTier}. */
    public static synchronized Result found(@Nonnull UUID owner, @Nonnull String world, int chunkX, int chunkZ,
                                           int veinTier) {
        if (!isEnabled()) return Result.DISABLED;
        if (getPersonal(owner) != null) return Result.ALREADY_HAVE;
        Result ground = checkGround(owner, world, chunkX, chunkZ);
        if (ground != Result.SUCCESS) return ground;
        DWELLINGS.add(newDwelling(owner.toString(), "", world, chunkX, chunkZ, veinTier));
        persist();
        return Result.SUCCESS;
    }

    /** Gives up {@code owner}'s personal abode; its banked upkeep and gathered Qi are lost. */
    public static synchronized Result abandon(@Nonnull UUID owner) {
        if (!isEnabled()) return Result.DISABLED;
        Dwelling dwelling = getPersonal(owner);
        if (dwelling == null) return Result.NO_ABODE;
        DWELLINGS.remove(dwelling);
        persist();
        return Result.SUCCESS;
    }

    /**
     * The leader founds the sect's spring on this chunk, which must share an edge with the hall
     * chunk. One spring per sect.
     */
    public static synchronized Result foundSpring(@Nonnull UUID actor, @Nonnull String world, int chunkX,
                                                  int chunkZ, int veinTier) {
        if (!isEnabled() || !Cultivation.getDwellingConfig().get().isSectHallSpringEnabled()) return Result.DISABLED;
        Sect sect = SectManager.getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        if (getSectSpring(sect.getName()) != null) return Result.ALREADY_HAVE;
        if (!sect.hasHall()) return Result.NO_HALL;
        boolean beside = sect.getHallWorld().equals(world)
                && Math.abs(sect.getHallChunkX() - chunkX) + Math.abs(sect.getHallChunkZ() - chunkZ) == 1;
        if (!beside) return Result.NOT_ADJACENT;
        Result ground = checkGround(actor, world, chunkX, chunkZ);
        if (ground != Result.SUCCESS) return ground;
        DWELLINGS.add(newDwelling(actor.toString(), sect.getName(), world, chunkX, chunkZ, veinTier));
        persist();
        return Result.SUCCESS;
    }

    /** The leader lets the sect's spring run dry. */
    public static synchronized Result abandonSpring(@Nonnull UUID actor) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = SectManager.getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor)) return Result.NOT_LEADER;
        Dwelling spring = getSectSpring(sect.getName());
        if (spring == null) return Result.NO_ABODE;
        DWELLINGS.remove(spring);
        persist();
        return Result.SUCCESS;
    }

    /** Removes a disbanded sect's spring. */
    public static synchronized void releaseSectSpring(@Nonnull String sectName) {
        if (DWELLINGS.removeIf(dwelling -> dwelling.getSectName().equalsIgnoreCase(sectName))) {
            persist();
        }
    }

    /** Moves a renamed sect's spring to its new name. */
    public static synchronized void renameSectSpring(@Nonnull String previousName, @Nonnull String newName) {
        boolean changed = false;
        for (Dwelling dwelling : DWELLINGS) {
            if (dwelling.getSectName().equalsIgnoreCase(previousName)) {
                dwelling.setSectName(newName);
                changed = true;
            }
        }
        if (changed) persist();
    }

    private static Result checkGround(@Nonnull UUID actor, @Nonnull String world, int chunkX, int chunkZ) {
        if (SectManager.getSectHolding(world, chunkX, chunkZ) != null || getDwellingAt(world, chunkX, chunkZ) != null) {
            return Result.CHUNK_CLAIMED;
        }
        if (FormationManager.isWardedAgainst(world, chunkX, chunkZ, actor)) return Result.WARDED;
        return Result.SUCCESS;
    }

    @Nonnull
    private static Dwelling newDwelling(@Nonnull String owner, @Nonnull String sectName, @Nonnull String world,
                                        int chunkX, int chunkZ, int veinTier) {
        long now = System.currentTimeMillis();
        Dwelling dwelling = new Dwelling(owner, sectName, world, chunkX, chunkZ, veinTier, now);
        // A new dwelling starts with the founding grace already paid.
        dwelling.setUpkeepUntilMillis(now + (long) (Cultivation.getDwellingConfig().get()
                .getUpkeepFoundingGraceHours() * MILLIS_PER_HOUR));
        return dwelling;
    }

    // ---- Upkeep and collection -------------------------------------------------

    /**
     * Pays upkeep on {@code dwelling} with up to {@code stones} Spirit Stones, each buying
     * Upkeep-Hours-Per-Spirit-Stone hours from the later of now and the current upkeep end, banked
     * at most Upkeep-Max-Banked-Days ahead. Only the stones needed to reach the cap are taken; the
     * caller removes {@link Deposit#stonesUsed()} from the player.
     */
    @Nonnull
    public static synchronized Deposit deposit(@Nonnull Dwelling dwelling, int stones) {
        if (!isEnabled()) return new Deposit(Result.DISABLED, 0, dwelling.getUpkeepUntilMillis());
        if (stones <= 0) return new Deposit(Result.NO_STONES, 0, dwelling.getUpkeepUntilMillis());
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        long now = System.currentTimeMillis();
        // Banking the Qi pool first means the time before this payment is judged by the old upkeep.
        accrue(dwelling, now);
        long perStone = (long) (config.getUpkeepHoursPerSpiritStone() * MILLIS_PER_HOUR);
        long cap = now + (long) (config.getUpkeepMaxBankedDays() * 24L * MILLIS_PER_HOUR);
        long from = Math.max(now, dwelling.getUpkeepUntilMillis());
        if (perStone <= 0L || from >= cap) {
            return new Deposit(Result.UPKEEP_FULL, 0, dwelling.getUpkeepUntilMillis());
        }
        // Example: 10 hours of room at 6 hours a stone takes 2 stones; the second one's spare two
        // hours are cut at the cap.
        long room = cap - from;
        int used = (int) Math.min(stones, (room + perStone - 1) / perStone);
        dwelling.setUpkeepUntilMillis(Math.min(cap, from + used * perStone));
        persist();
        return new Deposit(Result.SUCCESS, used, dwelling.getUpkeepUntilMillis());
    }

    /**
     * Banks the Qi {@code dwelling} gathered since its last accrual: Abode-Qi-Per-Hour times its
     * vein multiplier for the time its upkeep covered, capped at Abode-Qi-Pool-Cap. Springs gather
     * nothing to collect.
     */
    private static void accrue(@Nonnull Dwelling dwelling, long nowMillis) {
        if (dwelling.isSect()) return;
        long last = dwelling.getLastAccrualMillis();
        if (last <= 0L) {
            dwelling.setLastAccrualMillis(nowMillis);
            return;
        }
        long elapsed = nowMillis - last;
        if (elapsed <= 0L) return;
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        long covered = config.isUpkeepEnabled()
                ? Math.max(0L, Math.min(elapsed, dwelling.getUpkeepUntilMillis() - last))
                : elapsed;
        if (covered > 0L) {
            float gained = covered / (float) MILLIS_PER_HOUR * config.getAbodeQiPerHour() * getVeinMultiplier(dwelling);
            dwelling.setQiPool(Math.min(config.getAbodeQiPoolCap(), dwelling.getQiPool() + gained));
        }
        // The clock advances over uncovered time too, so a lapse is lost rather than banked later.
        dwelling.setLastAccrualMillis(nowMillis);
    }

    /** The Qi waiting in an abode's pool now, after accruing up to this moment. */
    public static synchronized float peekQiPool(@Nonnull Dwelling dwelling) {
        accrue(dwelling, System.currentTimeMillis());
        return dwelling.getQiPool();
    }

    /**
     * Empties the whole points of {@code owner}'s abode pool and returns them; the caller credits
     * them as Qi. The fraction stays in the pool.
     */
    public static synchronized int collect(@Nonnull UUID owner) {
        if (!isEnabled()) return 0;
        Dwelling dwelling = getPersonal(owner);
        if (dwelling == null) return 0;
        accrue(dwelling, System.currentTimeMillis());
        int whole = (int) Math.floor(dwelling.getQiPool());
        if (whole <= 0) return 0;
        dwelling.setQiPool(dwelling.getQiPool() - whole);
        persist();
        return whole;
    }

    /**
     * Takes {@code millis} of banked upkeep from a spring, for seclusion spent in it. Returns the
     * upkeep actually taken, which is never more than is banked past now.
     */
    public static synchronized long drainUpkeep(@Nonnull Dwelling dwelling, long millis) {
        long now = System.currentTimeMillis();
        long banked = Math.max(0L, dwelling.getUpkeepUntilMillis() - now);
        long taken = Math.max(0L, Math.min(banked, millis));
        if (taken > 0L) {
            dwelling.setUpkeepUntilMillis(dwelling.getUpkeepUntilMillis() - taken);
            persist();
        }
        return taken;
    }

    // ---- Trust and rules -------------------------------------------------------

    /** The dwelling's manager trusts (or stops trusting) {@code target} there. */
    public static synchronized Result setTrusted(@Nonnull UUID actor, @Nonnull Dwelling dwelling,
                                                 @Nonnull UUID target, boolean trusted) {
        if (!isEnabled()) return Result.DISABLED;
        if (!mayManage(dwelling, actor)) return Result.NOT_OWNER;
        if (trusted) {
            dwelling.addTrusted(target);
        } else {
            dwelling.removeTrusted(target);
        }
        persist();
        return Result.SUCCESS;
    }

    /**
     * The dwelling's manager allows or refuses {@code action} there, for outsiders, or (on a
     * spring) for the sect's members.
     */
    public static synchronized Result setLandPermission(@Nonnull UUID actor, @Nonnull Dwelling dwelling,
                                                        boolean forMembers, @Nonnull LandAction action,
                                                        boolean allowed) {
        if (!isEnabled()) return Result.DISABLED;
        if (!mayManage(dwelling, actor)) return Result.NOT_OWNER;
        if (forMembers) {
            dwelling.setMemberPermissions(dwelling.getMemberPermissions().with(action, allowed));
        } else {
            dwelling.setOutsiderPermissions(dwelling.getOutsiderPermissions().with(action, allowed));
        }
        persist();
        return Result.SUCCESS;
    }

    // ---- Spirit Stone drops ------------------------------------------------------

    /**
     * With probability {@code chance}, drops Spirit-Stone-Drop-Min..Max Spirit Stones straight into
     * the player's inventory (hotbar first, then storage) and tells them with {@code messageKey}
     * (its {@code count} parameter is how many landed). Nothing drops while dwellings are off.
     */
    public static void rollSpiritStoneDrop(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull PlayerRef playerRef,
                                           float chance,
                                           @Nonnull String messageKey) {
        if (!isEnabled() || chance <= 0f) return;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        if (random.nextFloat() >= chance) return;
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        int count = random.nextInt(config.getSpiritStoneDropMin(), config.getSpiritStoneDropMax() + 1);
        if (count <= 0) return;
        int landed = give(accessor, ref, new ItemStack(SPIRIT_STONE_ITEM_ID, count));
        if (landed > 0 && playerRef.isValid()) {
            playerRef.sendMessage(Text.of(messageKey).param("count", landed));
        }
    }

    /** Puts {@code stack} into the hotbar, spilling into storage; returns how many landed. */
    private static int give(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                            @Nonnull ItemStack stack) {
        int wanted = stack.getQuantity();
        ItemStack left = stack;
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar != null) {
            left = hotbar.getInventory().addItemStack(left).getRemainder();
        }
        if (left != null) {
            InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
            if (storage != null) {
                left = storage.getInventory().addItemStack(left).getRemainder();
            }
        }
        return wanted - (left == null ? 0 : left.getQuantity());
    }

    private static void persist() {
        if (dataFile == null) {
            return; // not initialised yet
        }
        // Rewrites the whole list and saves it on every change.
        dataFile.get().setDwellings(DWELLINGS.toArray(Dwelling[]::new));
        dataFile.save();
    }
}
