package plugin.siren.Utils.Land;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.LandConfig;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Sect.AllianceManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectBuilding;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.War.Siege;
import plugin.siren.Utils.War.WarManager;

/**
 * Answers whether a claim allows a given {@link LandAction} by a given player.
 *
 * <p><b>Precedence</b> - a claim is checked as a whole:
 * <ol>
 *   <li><b>Bypass</b> - {@link #BYPASS_PERMISSION}, or an active {@link AdminBypass} session, wins
 *       over everything;
 *   <li><b>Owner / trusted</b> - the sect's managers and trusted players on sect land, and any
 *       trusted helper of a dwelling, are allowed;
 *   <li><b>Sect land</b> - allied members may use it; everyone else is judged by
 *       {@link LandPermissions}, picking the hall's or the stamped building's rules by whether they
 *       are a {@link Sect#isMember member}. A <i>siege</i> in its contest phase suspends the check
 *       (see {@link LandConfig#isProtectDuringSiege});
 *   <li><b>Dwelling</b> - the same owner-first, {@link LandPermissions} shape, and a lapsed claim is
 *       only protected when {@link LandConfig#isProtectLapsedDwellings} is on;
 *   <li><b>Secret realm</b> - an open instance falls back to its fixed
 *       {@link SecretRealmManager#getVisitorPermissions() visitor rule};
 *   <li><b>Unclaimed</b> - allows by default.
 * </ol>
 */
public final class LandProtectionManager {

    /** Permission that skips every claim check. */
    public static final String BYPASS_PERMISSION = "cultivation.land.bypass";

    /** When each player was last told a claim turned them away, for the message cooldown. */
    private static final Map<UUID, Long> LAST_DENIAL_MESSAGE = new ConcurrentHashMap<>();

    private LandProtectionManager() {}

    /** Which claim a denial came from - drives the message, and therefore the wording. */
    public enum ClaimKind {
        SECT_HALL,
        SECT_BUILDING,
        DWELLING,
        SECT_SPRING,
        SECRET_REALM
    }

    /**
     * A refusal, plain data. {@code ownerName} is the display name of whoever holds the claim (the
     * sect, or the dwelling owner's name) and is {@code ""} for a secret realm.
     */
    public record Denial(@Nonnull ClaimKind kind, @Nonnull String ownerName) {}

    /** Whether land protection is switched on. */
    public static boolean isEnabled() {
        // Reads the live config on every call; nothing is cached here.
        return Cultivation.getLandConfig().get().isLandProtectionEnabled();
    }

    /**
     * Whether any protected claim covers this block. Owner-agnostic, unlike {@link #check}: there is
     * no actor to exempt and no {@link LandAction} to grant.
     */
    public static boolean isClaimed(@Nullable String world, int blockX, int blockZ) {
        // With no world there is nothing to look up, so the block counts as unclaimed.
        if (world == null) {
            return false;
        }
        final LandConfig config = Cultivation.getLandConfig().get();
        if (!config.isLandProtectionEnabled()) {
            return false;
        }
        // Claims are keyed by chunk, so every block in one chunk gets the same answer.
        final int chunkX = ChunkUtil.chunkCoordinate(blockX);
        final int chunkZ = ChunkUtil.chunkCoordinate(blockZ);
        // Sect land is checked first and always returns from its branch, so a sect holding hides
        // any dwelling or realm on the same chunk.
        final Sect holding = SectManager.getSectHolding(world, chunkX, chunkZ);
        if (holding != null) {
            // A stamped building has its own switch, separate from the hall's.
            final boolean isBuilding = holding.getBuildingAt(world, chunkX, chunkZ) != null;
            // With that switch off the chunk reads as unclaimed; it does not fall through to the
            // dwelling or realm checks.
            if (isBuilding ? !config.isProtectSectBuildings() : !config.isProtectSectHalls()) {
                return false;
            }
            // A contested siege makes the holding read as unclaimed.
            return !isSiegeSuspended(config, holding);
        }
        if (config.isProtectDwellings()) {
            final Dwelling dwelling = DwellingManager.getDwellingAt(world, chunkX, chunkZ);
            if (dwelling != null) {
                // A lapsed dwelling counts only when lapsed ones are protected; sustenance is
                // judged at the current time.
                return config.isProtectLapsedDwellings()
                        || DwellingManager.isSustained(dwelling, System.currentTimeMillis());
            }
        }
        // Reached when no sect holds the chunk and no protected dwelling covers it, including when
        // dwelling protection is off.
        return SecretRealmManager.getOpenSite(world, chunkX, chunkZ) != null;
    }

    /**
     * Whether this sect's claim stands open because the sect is defending a siege in its contest
     * phase.
     */
    private static boolean isSiegeSuspended(@Nonnull LandConfig config, @Nonnull Sect claimed) {
        // Protection during siege, or war being off, means a siege never opens the claim.
        if (config.isProtectDuringSiege() || !WarManager.isEnabled()) {
            return false;
        }
        final Siege under = WarManager.getSiegeDefendedBy(claimed);
        // Only the CONTEST phase opens the claim; any other phase keeps it protected.
        return under != null && under.getPhase() == Siege.Phase.CONTEST;
    }

    /**
     * May {@code player} perform {@code action} at this block?
     *
     * <p>Returns the {@link Denial}, or {@code null} when the interaction should proceed - the
     * caller cannot tell "allowed" from "system off".
     */
    @Nullable
    public static Denial check(
            @Nullable String world,
            int blockX,
            int blockZ,
            @Nullable PlayerRef player,
            @Nonnull LandAction action) {
        return checkChunk(
                world, ChunkUtil.chunkCoordinate(blockX), ChunkUtil.chunkCoordinate(blockZ), player, action);
    }

    /** {@link #check} at chunk granularity. */
    @Nullable
    public static Denial checkChunk(
            @Nullable String world,
            int chunkX,
            int chunkZ,
            @Nullable PlayerRef player,
            @Nonnull LandAction action) {
        // A missing world, or a missing or invalid player, is never refused.
        if (world == null || player == null || !player.isValid()) {
            return null;
        }
        final LandConfig config = Cultivation.getLandConfig().get();
        if (!config.isLandProtectionEnabled()) {
            return null;
        }
        // Bypass is checked before any claim lookup, so it wins on every kind of land.
        if (player.hasPermission(BYPASS_PERMISSION) || AdminBypass.isActive(player)) {
            return null;
        }

        final UUID uuid = player.getUuid();

        // --- sect land, hall or stamped building -------------------------------------------
        final Sect holding = SectManager.getSectHolding(world, chunkX, chunkZ);
        if (holding != null) {
            final SectBuilding building = holding.getBuildingAt(world, chunkX, chunkZ);
            final boolean isBuilding = building != null;
            // A switched-off hall or building is open outright, with no fall-through to a dwelling
            // or realm underneath.
            if (isBuilding ? !config.isProtectSectBuildings() : !config.isProtectSectHalls()) {
                return null;
            }
            // Managers, trusted players and allies skip the LandPermissions rules entirely.
            if (holding.canManage(uuid) || holding.isTrusted(uuid) || isAlliedMember(holding, uuid)) {
                return null;
            }
            // Under siege, the contested claim stands open.
            if (isSiegeSuspended(config, holding)) {
                return null;
            }
            // Four rule sets: member or outsider, crossed with hall or stamped building. A plain
            // member still goes through the rules.
            final LandPermissions rules = holding.isMember(uuid)
                    ? (isBuilding ? building.getMemberPermissions() : holding.getHallMemberPermissions())
                    : (isBuilding ? building.getOutsiderPermissions() : holding.getHallOutsiderPermissions());
            return rules.allows(action)
                    ? null
                    : new Denial(
                            isBuilding ? ClaimKind.SECT_BUILDING : ClaimKind.SECT_HALL,
                            holding.getName());
        }

        // --- a dwelling, while sustained (or always, if lapsed ones are protected) ----------
        if (config.isProtectDwellings()) {
            final Dwelling dwelling = DwellingManager.getDwellingAt(world, chunkX, chunkZ);
            if (dwelling != null
                    && (config.isProtectLapsedDwellings()
                            || DwellingManager.isSustained(dwelling, System.currentTimeMillis()))) {
                // Dwelling trust comes before the sect-spring check, so a trusted helper passes on
                // a spring too.
                if (dwelling.isTrusted(uuid)) {
                    return null;
                }
                if (dwelling.isSect()) {
                    // A sect's spring: its managers and trusted players are allowed, its members are
                    // judged by the member rules, everyone else by the outsider ones.
                    final Sect owningSect = SectManager.getByName(dwelling.getSectName());
                    if (owningSect != null) {
                        if (owningSect.canManage(uuid) || owningSect.isTrusted(uuid)) {
                            return null;
                        }
                        final LandPermissions perms = owningSect.isMember(uuid)
                                ? dwelling.getMemberPermissions()
                                : dwelling.getOutsiderPermissions();
                        return perms.allows(action)
                                ? null
                                : new Denial(ClaimKind.SECT_SPRING, owningSect.getName());
                    }
                    return null;
                }
                // The owner is stored as a string, so it is compared with the UUID's text form,
                // ignoring case.
                if (!dwelling.getOwnerUuid().equalsIgnoreCase(uuid.toString())) {
                    // Anyone but the owner is judged by the outsider rules.
                    return dwelling.getOutsiderPermissions().allows(action)
                            ? null
                            : new Denial(ClaimKind.DWELLING, ownerDisplayName(dwelling));
                }
                // The owner is allowed whatever the outsider rules say.
                return null;
            }
        }

        // --- an open secret realm ----------------------------------------------------------
        final SecretRealmSite site = SecretRealmManager.getOpenSite(world, chunkX, chunkZ);
        // No open realm here, so the land is unclaimed and allowed.
        if (site == null) {
            return null;
        }
        // No owner branch: every visitor gets the same rule.
        return SecretRealmManager.getVisitorPermissions().allows(action)
                ? null
                : new Denial(ClaimKind.SECRET_REALM, "");
    }

    /** True when {@code uuid} belongs to a sect the holding sect considers an ally. */
    private static boolean isAlliedMember(@Nonnull Sect holding, @Nonnull UUID uuid) {
        // Excluding the holding sect itself keeps its own members off the ally path, so they are
        // judged by member rules.
        final Sect their = SectManager.getSectOf(uuid);
        return their != null && their != holding && AllianceManager.areAllied(holding, their);
    }

    /**
     * Tells {@code player} what the claim refused - at most once per configured cooldown.
     */
    public static void notifyDenied(
            @Nonnull PlayerRef player, @Nonnull Denial denial, @Nonnull LandAction action) {
        if (!player.isValid()) {
            return;
        }
        // Seconds to milliseconds, truncated: 2.5 gives 2500. A value of zero or less lets every
        // denial through.
        final long cooldownMillis = (long)
                (Cultivation.getLandConfig().get().getDeniedMessageCooldownSeconds() * 1000f);
        final long now = System.currentTimeMillis();
        final Long last = LAST_DENIAL_MESSAGE.get(player.getUuid());
        if (last != null && now - last < cooldownMillis) {
            return;
        }
        // Stamped only when a message is actually sent, so suppressed denials do not extend the
        // cooldown.
        LAST_DENIAL_MESSAGE.put(player.getUuid(), now);

        // A switch expression over the enum must cover every constant, so a new ClaimKind without
        // a key will not compile.
        final String key =
                switch (denial.kind()) {
                    case SECT_HALL -> "server.cultivation.land.claim.sectHall";
                    case SECT_BUILDING -> "server.cultivation.land.claim.sectBuilding";
                    case DWELLING -> "server.cultivation.land.claim.dwelling";
                    case SECT_SPRING -> "server.cultivation.land.claim.sectSpring";
                    case SECRET_REALM -> "server.cultivation.land.claim.secretRealm";
                };
        // The claim wording is nested as the "claim" parameter of the action's own denied message.
        final Message claim = Text.of(key).param("owner", denial.ownerName());
        player.sendMessage(Text.of(action.getDeniedKey()).param("claim", claim));
    }

    /** The owner's leaderboard username, or the first eight characters of the stored UUID. */
    @Nonnull
    private static String ownerDisplayName(@Nonnull Dwelling dwelling) {
        // The stored owner string may not parse as a UUID.
        final String ownerUuid = dwelling.getOwnerUuid();
        try {
            final CultivationLeaderboard.Entry entry =
                    CultivationLeaderboard.get(UUID.fromString(ownerUuid));
            if (entry != null) {
                return entry.username();
            }
        } catch (IllegalArgumentException ignored) {
            // Not a valid UUID; fall back to the raw string below.
        }
        // A 36-character UUID string gives its first 8 characters; shorter strings are returned
        // whole.
        return ownerUuid.length() > 8 ? ownerUuid.substring(0, 8) : ownerUuid;
    }

    /** Drops a player's message cooldown entry. */
    public static void forget(@Nonnull UUID uuid) {
        // Entries are removed only here; otherwise they stay in the map.
        LAST_DENIAL_MESSAGE.remove(uuid);
    }
}
