package plugin.siren.Utils.Formation;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.FormationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.War.Siege;
import plugin.siren.Utils.War.WarManager;

public final class FormationManager {

    public enum Result {
        DISABLED, PLACED, REMOVED, LIMIT_REACHED, WARDED, ALREADY_HERE_OTHER, HEAVENLY_REALM, SEA_OF_CONSCIOUSNESS, TOO_CLOSE, INSTANCE_WORLD, SECT_GROUND, ALTAR_DISABLED
    }

    private static Config<FormationsData> dataFile;
    /**
     * Copy-on-write lets the unsynchronized queries iterate a stable snapshot while synchronized
     * methods add and remove.
     */
    private static final List<Formation> FORMATIONS = new CopyOnWriteArrayList<>();

    private FormationManager() {}

    public static void init(@Nonnull Config<FormationsData> file) {
        dataFile = file;
        FORMATIONS.clear();
        FORMATIONS.addAll(Arrays.asList(file.get().getFormations()));
        // Entries whose type did not load are dropped so later type comparisons never see null.
        FORMATIONS.removeIf(formation -> formation.getType() == null);
        Cultivation.LOGGER.atInfo().log("Loaded %d formation(s).", FORMATIONS.size());
    }

    public static boolean isEnabled() {
        return Cultivation.getFormationConfig().get().isFormationsEnabled();
    }

    /**
     * Synchronized because it is also called from unsynchronized queries. It only persists when
     * something was actually removed.
     */
    private static synchronized void reapExpired() {
        long now = System.currentTimeMillis();
        if (FORMATIONS.removeIf(f -> f.isExpired(now))) persist();
    }

    @Nonnull
    public static synchronized Result toggle(@Nonnull UUID player, @Nonnull String sectName,
                              @Nonnull String world, int chunkX, int chunkZ,
                              @Nonnull FormationType type, int radiusChunks) {
        // Delegates with an expiry of 0L.
        return toggle(player, sectName, world, chunkX, chunkZ, type, radiusChunks, 0L);
    }

    @Nonnull
    public static synchronized Result toggle(@Nonnull UUID player, @Nonnull String sectName,
                              @Nonnull String world, int chunkX, int chunkZ,
                              @Nonnull FormationType type, int radiusChunks, long expiresAtMillis) {
        if (!isEnabled()) return Result.DISABLED;
        if (HeavenlyRealmManager.isHeavenlyWorld(world)) return Result.HEAVENLY_REALM;
        if (SeaOfConsciousnessManager.isSeaWorld(world)) return Result.SEA_OF_CONSCIOUSNESS;
        reapExpired();

        String controllerKey = controllerKey(player, sectName);

        // Only a formation of the same type blocks this chunk; other types may share it.
        Formation here = null;
        for (Formation formation : FORMATIONS) {
            if (formation.getType() == type
                    && formation.getWorld().equals(world)
                    && formation.getChunkX() == chunkX
                    && formation.getChunkZ() == chunkZ) {
                here = formation;
                break;
            }
        }
        if (here != null) {
            // The same controller toggling the same spot removes the formation instead of placing
            // a second one.
            if (here.controllerKey().equals(controllerKey)) {
                // A vetoed removal reports ALREADY_HERE_OTHER, so callers cannot tell a veto from
                // another controller's formation.
                if (!FormationEvents.firePreFormationRemove(
                        new FormationEvents.PreFormationRemoveEvent(player, sectName, here))) {
                    return Result.ALREADY_HERE_OTHER;
                }
                FORMATIONS.remove(here);
                persist();
                FormationEvents.fireFormationRemove(
                        new FormationEvents.FormationRemoveEvent(player, sectName, here));
                return Result.REMOVED;
            }
            return Result.ALREADY_HERE_OTHER;
        }
        // No placing on ground warded against the player.
        if (isWardedAgainst(world, chunkX, chunkZ, player)
            || DwellingManager.isWardedAgainst(world, chunkX, chunkZ, player)) {
            return Result.WARDED;
        }
        int count = 0;
        for (Formation f : FORMATIONS) {
            if (f.controllerKey().equals(controllerKey)) count++;
        }
        // Admin bypass skips only the count limit. Wards and listener vetoes still apply.
        if (!AdminBypass.isActive(player)
                && count >= Cultivation.getFormationConfig().get().getMaxFormationsPerController()) {
            return Result.LIMIT_REACHED;
        }
        FormationEvents.PreFormationPlaceEvent preEvent = new FormationEvents.PreFormationPlaceEvent(
                player, sectName, world, chunkX, chunkZ, type, radiusChunks);
        // A listener veto of placement is reported as WARDED, not as a separate result.
        if (!FormationEvents.firePreFormationPlace(preEvent)) {
            return Result.WARDED;
        }
        // The radius comes from the pre-event, not the argument, because listeners may change it.
        Formation placed = new Formation(type, world, chunkX, chunkZ, preEvent.radiusChunks(),
                player.toString(), sectName);
        placed.setExpiresAtMillis(expiresAtMillis);
        FORMATIONS.add(placed);
        persist();
        FormationEvents.fireFormationPlace(
                new FormationEvents.FormationPlaceEvent(player, sectName, placed));
        return Result.PLACED;
    }

    // --- array altars: physical formation cores ----------------------------

    /** Highest tier a formation can reach. */
    public static final int MAX_TIER = 3;

    /**
     * Radius in blocks of the protected sphere around each altar core, boundary included.
     */
    public static final int ALTAR_FOOTPRINT_BLOCKS = 24;

    /** Plants an altar-anchored formation at the given block position. */
    @Nonnull
    public static synchronized Result placeAltar(@Nonnull UUID player, @Nonnull String sectName,
            @Nonnull String world, int blockX, int blockY, int blockZ,
            @Nonnull FormationType type, boolean heldByInstanceWorld) {
        if (!isEnabled()) return Result.DISABLED;
        FormationConfig config = Cultivation.getFormationConfig().get();
        if (!config.isArrayAltarEnabled()) return Result.ALTAR_DISABLED;
        if (HeavenlyRealmManager.isHeavenlyWorld(world)) return Result.HEAVENLY_REALM;
        if (SeaOfConsciousnessManager.isSeaWorld(world)) return Result.SEA_OF_CONSCIOUSNESS;
        // Altars are not allowed in instanced worlds.
        if (heldByInstanceWorld) return Result.INSTANCE_WORLD;
        reapExpired();

        // The formation's chunk is derived from the altar block, so the chunk and the altar
        // position always agree for altars.
        int chunkX = ChunkUtil.chunkCoordinate(blockX);
        int chunkZ = ChunkUtil.chunkCoordinate(blockZ);

        // Ground held by another sect is off limits.
        Sect ground = SectManager.getSectHolding(world, chunkX, chunkZ);
        if (ground != null && !ground.getName().equalsIgnoreCase(sectName)) {
            return Result.SECT_GROUND;
        }

        // The ward check runs at the CORE's chunk, not the player's: you must not
        // plant an array on ground warded against you.
        if (isWardedAgainst(world, chunkX, chunkZ, player)
                || DwellingManager.isWardedAgainst(world, chunkX, chunkZ, player)) {
            return Result.WARDED;
        }

        String controllerKey = controllerKey(player, sectName);
        int minSeparation = config.getMinSeparationBlocks();
        for (Formation f : FORMATIONS) {
            if (!f.isAltarAnchored() || !f.getWorld().equals(world)) continue;
            // The separation check applies only across controllers: your own
            // cores may sit close together.
            if (f.controllerKey().equals(controllerKey)) continue;
            double dx = f.getAltarX() - blockX;
            double dy = f.getAltarY() - blockY;
            double dz = f.getAltarZ() - blockZ;
            // Distance is straight-line 3D in blocks, and exactly minSeparation is allowed because
            // the test is strict.
            if (Math.sqrt(dx * dx + dy * dy + dz * dz) < minSeparation) return Result.TOO_CLOSE;
        }

        int count = 0;
        for (Formation f : FORMATIONS) {
            if (f.controllerKey().equals(controllerKey)) count++;
        }
        if (!AdminBypass.isActive(player) && count >= config.getMaxFormationsPerController()) {
            return Result.LIMIT_REACHED;
        }

        FormationEvents.PreFormationPlaceEvent preEvent = new FormationEvents.PreFormationPlaceEvent(
                player, sectName, world, chunkX, chunkZ, type, config.getRadiusChunks(type));
        if (!FormationEvents.firePreFormationPlace(preEvent)) {
            return Result.WARDED;
        }
        Formation placed = new Formation(type, world, chunkX, chunkZ, preEvent.radiusChunks(),
                player.toString(), sectName);
        placed.setAnchorKind("ALTAR");
        placed.setAltarPosition(blockX, blockY, blockZ);
        FORMATIONS.add(placed);
        persist();
        FormationEvents.fireFormationPlace(
                new FormationEvents.FormationPlaceEvent(player, sectName, placed));
        return Result.PLACED;
    }

    /** Removes the altar at exactly these coordinates if the player may do so. */
    public static synchronized boolean removeAltarAt(@Nonnull UUID player, @Nonnull String world,
                                                     int blockX, int blockY, int blockZ) {
        return removeAltarAt(player, world, blockX, blockY, blockZ, false);
    }

    public static synchronized boolean removeAltarAt(@Nonnull UUID player, @Nonnull String world,
                                                     int blockX, int blockY, int blockZ,
                                                     boolean siegeBypassAuthorized) {
        Formation f = getAltarCovering(world, blockX, blockY, blockZ);
        if (f == null) return false;
        // Only the beneficiary, an admin, or an authorized siege break may dismantle a core.
        if (!isBeneficiary(f, player) && !AdminBypass.isActive(player) && !siegeBypassAuthorized) {
            return false;
        }
        if (!FormationEvents.firePreFormationRemove(
                new FormationEvents.PreFormationRemoveEvent(player, f.getSectName(), f))) {
            return false;
        }
        // The order is remove, persist, then announce, so post-event listeners see the formation
        // already gone from the list and the file.
        FORMATIONS.remove(f);
        persist();
        FormationEvents.fireFormationRemove(
                new FormationEvents.FormationRemoveEvent(player, f.getSectName(), f));
        return true;
    }

    /** May a player break this block? Inside a core's footprint, only its
     *  beneficiary may, unless the siege bypass allows it for an attacker
     *  during an active contest. */
    public static boolean mayDisturb(@Nonnull String world, int blockX, int blockY, int blockZ,
                                     @Nonnull UUID player) {
        if (AdminBypass.isActive(player)) return true;
        List<Formation> cores = getAltarsWithFootprintOf(world, blockX, blockY, blockZ,
                ALTAR_FOOTPRINT_BLOCKS);
        if (cores.isEmpty()) return true;
        // Being a beneficiary of any one overlapping core is enough to allow the break.
        for (Formation core : cores) if (isBeneficiary(core, player)) return true;
        // One core whose defending sect is under assault by the breaker's sect
        // in an active contest authorizes the break.
        for (Formation core : cores) {
            if (siegeBypassAllows(core, player)) return true;
        }
        return false;
    }

    /** True ONLY when breaking here rides the siege-hall bypass: not the
     *  beneficiary case, not admin. */
    public static boolean isSiegeBypassBreak(@Nonnull String world, int blockX, int blockY,
                                             int blockZ, @Nonnull UUID player) {
        // This mirrors mayDisturb but answers true only when the siege bypass is the sole reason.
        // Admins and beneficiaries get false, and so does a spot with no cores.
        if (AdminBypass.isActive(player)) return false;
        List<Formation> cores = getAltarsWithFootprintOf(world, blockX, blockY, blockZ,
                ALTAR_FOOTPRINT_BLOCKS);
        for (Formation core : cores) {
            if (isBeneficiary(core, player)) return false;
        }
        for (Formation core : cores) {
            if (siegeBypassAllows(core, player)) return true;
        }
        return false;
    }

    /** Is the break AUTHORIZED by the siege-hall bypass? Gates on the war config
     *  (feature disabled ⇒ no bypass), then the breaker's membership in the
     *  attacking sect of a contest-phase siege against the core's sect, then the
     *  core's chunk lying within {@code warFormationBreakRadiusChunks} of the
     *  siege hall. */
    private static boolean siegeBypassAllows(@Nonnull Formation core, @Nonnull UUID player) {
        // The checks run cheapest first. A formation with no sect has no sect to besiege, so it
        // never allows a bypass.
        if (!Cultivation.getWarConfig().get().isWarFormationAssaultEnabled()) return false;
        String sectName = core.getSectName();
        if (sectName.isEmpty()) return false;
        Sect sect = SectManager.getByName(sectName);
        if (sect == null) return false;
        Siege siege = WarManager.getSiegeDefendedBy(sect);
        if (siege == null || siege.getPhase() != Siege.Phase.CONTEST) return false;
        // The breaker belongs to the attacking sect (the one striking the core).
        Sect attacker = SectManager.getByName(siege.getAttackerSect());
        if (attacker == null || !attacker.isMember(player)) return false;
        // The hall distance is measured from the altar's chunk, not from the breaker's position.
        int coreChunkX = ChunkUtil.chunkCoordinate(core.getAltarX());
        int coreChunkZ = ChunkUtil.chunkCoordinate(core.getAltarZ());
        return siege.isNearHall(core.getWorld(), coreChunkX, coreChunkZ,
                Cultivation.getWarConfig().get().getWarFormationBreakRadiusChunks());
    }

    /** The formation whose core covers these exact coordinates, or null. */
    @Nullable
    public static Formation getAltarCovering(@Nonnull String world, int blockX, int blockY, int blockZ) {
        for (Formation f : FORMATIONS) {
            if (f.isAltarAnchored() && f.getWorld().equals(world)
                    && f.getAltarX() == blockX && f.getAltarY() == blockY && f.getAltarZ() == blockZ) {
                return f;
            }
        }
        return null;
    }

    /** All cores within {@code footprintBlocks} of the point — the protection query. */
    public static List<Formation> getAltarsWithFootprintOf(@Nonnull String world,
            int blockX, int blockY, int blockZ, int footprintBlocks) {
        List<Formation> out = new ArrayList<>();
        // Squares are summed as long and compared against the squared radius, so no square root is
        // needed and the boundary is inclusive. With 24 the limit is 576: a core offset by (10, 5,
        // 20) gives 100 + 25 + 400 = 525 and is included.
        long limit = (long) footprintBlocks * footprintBlocks;
        for (Formation f : FORMATIONS) {
            if (!f.isAltarAnchored() || !f.getWorld().equals(world)) continue;
            long dx = f.getAltarX() - blockX;
            long dy = f.getAltarY() - blockY;
            long dz = f.getAltarZ() - blockZ;
            if (dx * dx + dy * dy + dz * dz <= limit) out.add(f);
        }
        return out;
    }

    /** Moves a formation to a tier clamped to [0, MAX_TIER]; lowering the tier
     *  requires {@code allowDowngrade}. */
    public static synchronized boolean applyTier(@Nonnull Formation f, int newTier, boolean allowDowngrade) {
        // Out-of-range requests are clamped first, so a tier of 7 becomes MAX_TIER.
        int clamped = Math.max(0, Math.min(MAX_TIER, newTier));
        int fromTier = f.getTier();
        if (clamped == fromTier) return false;
        if (clamped < fromTier && !allowDowngrade) return false;
        var pre = new FormationEvents.PreFormationTierChangeEvent(f, fromTier, clamped);
        if (!FormationEvents.firePreFormationTierChange(pre)) return false;
        // A listener may rewrite the target tier, so it is clamped again and the downgrade rule is
        // re-applied after the event. With tier 2 and a request of 5, the clamp gives 3. If a
        // listener then answers 1 without allowDowngrade, the result is max(1, 2) = 2, which
        // equals the current tier, so nothing changes.
        int toTier = Math.max(0, Math.min(MAX_TIER, pre.toTier()));
        if (!allowDowngrade) toTier = Math.max(toTier, fromTier);
        if (toTier == fromTier) return false;
        f.setTier(toTier);
        persist();
        FormationEvents.fireFormationTierChange(
                new FormationEvents.FormationTierChangeEvent(f, fromTier, toTier));
        return true;
    }

    // --- tier-scaled benefits ----------------------------------------------

    /** Multiplies cultivation regen inside active arrays: Qi Gathering raises it
     *  by tier, Warding lowers it for non-beneficiaries. */
    public static float getMeditationRegenMultiplier(@Nonnull String world, int chunkX, int chunkZ,
                                                     @Nonnull UUID player) {
        FormationConfig config = Cultivation.getFormationConfig().get();
        if (!config.isFormationsEnabled()) return 1.0F;
        reapExpired();

        // -1 means no array applies, since tier 0 is a real tier that still grants the base
        // effect.
        int bestGather = -1;  // strongest-tier semantics:
        int bestWarding = -1; // arrays do not stack
        for (Formation f : FORMATIONS) {
            if (!f.encloses(world, chunkX, chunkZ)) continue;
            FormationType type = f.getType();
            if (type == FormationType.QI_GATHERING) {
                if (config.isQiGatheringBenefitsEveryone() || isBeneficiary(f, player)) {
                    // When the config flag is set, Qi gathering helps everyone inside. Warding
                    // below only penalizes non-beneficiaries.
                    bestGather = Math.max(bestGather, f.getTier());
                }
            } else if (type == FormationType.WARDING && !isBeneficiary(f, player)) {
                bestWarding = Math.max(bestWarding, f.getTier());
            }
        }

        // The two effects multiply. Qi gathering with base 1.5, step 0.5 at tier 2 gives 2.5,
        // clamped to [0, 10]. Warding with base 0.5, step 0.1 at tier 3 gives 0.2, clamped to
        // [0.05, 1]. Together they give 0.5.
        float multiplier = 1.0F;
        if (bestGather >= 0) {
            // Base multiplier plus step×tier, capped at 10.
            float gather = config.getQiGatheringRegenMultiplier()
                    + bestGather * config.getArrayTierRegenStep();
            multiplier *= Math.min(10.0F, Math.max(0.0F, gather));
        }
        if (bestWarding >= 0) {
            float warding = config.getWardingOutsiderRegenMultiplier()
                    - bestWarding * config.getArrayTierWardingStep();
            multiplier *= Math.min(1.0F, Math.max(0.05F, warding));
        }
        return multiplier;
    }

    /** Arrays this controller has anchored, newest first. */
    public static List<Formation> getFormationsControlledBy(@Nonnull UUID player,
                                                            @Nonnull String sectName) {
        reapExpired();
        String controllerKey = controllerKey(player, sectName);
        List<Formation> out = new ArrayList<>();
        for (Formation f : FORMATIONS) {
            if (f.controllerKey().equals(controllerKey)) out.add(f);
        }
        // Newest first by creation time.
        out.sort(Comparator.comparingLong(Formation::getCreatedMillis).reversed());
        return out;
    }

    // --- ward queries ------------------------------------------------------

    /**
     * Does an active WARDING formation bar this player at this spot?
     */
    public static boolean isWardedAgainst(@Nonnull String world, int chunkX, int chunkZ,
                                          @Nonnull UUID player) {
        if (!isEnabled()) return false;
        reapExpired();
        for (Formation f : FORMATIONS) {
            if (f.getType() != FormationType.WARDING) continue;
            if (!f.encloses(world, chunkX, chunkZ)) continue;
            // Any single enclosing ward that does not benefit the player is enough to bar them.
            if (!isBeneficiary(f, player)) return true;
        }
        return false;
    }

    /** Every active TRAPPING formation enclosing this spot. Empty when formations
     *  are disabled or nothing traps here. Beneficiaries are NOT exempt here — the
     *  caller ({@link #getStrongestTrappingFormationAgainst}) filters them. */
    public static List<Formation> getTrappingAt(@Nonnull String world, int chunkX, int chunkZ) {
        if (!isEnabled()) return List.of();
        reapExpired();
        List<Formation> hits = new ArrayList<>();
        for (Formation f : FORMATIONS) {
            if (f.getType() != FormationType.TRAPPING) continue;
            if (!f.encloses(world, chunkX, chunkZ)) continue;
            hits.add(f);
        }
        return hits;
    }

    /** Tier of the strongest active TRAPPING formation enclosing this spot that does
     *  NOT benefit {@code player}, or {@code -1} when nothing traps this player here. */
    public static int getStrongestTrappingTierAgainst(@Nonnull String world, int chunkX, int chunkZ,
                                                      @Nonnull UUID player) {
        Formation f = getStrongestTrappingFormationAgainst(world, chunkX, chunkZ, player);
        return f == null ? -1 : f.getTier();
    }

    /** The strongest such trap itself (null when nothing traps this player). */
    @Nullable
    public static Formation getStrongestTrappingFormationAgainst(@Nonnull String world, int chunkX,
                                                                 int chunkZ, @Nonnull UUID player) {
        Formation best = null;
        for (Formation f : getTrappingAt(world, chunkX, chunkZ)) {
            if (isBeneficiary(f, player)) continue;
            // The strict comparison keeps the first formation found among equal tiers.
            if (best == null || f.getTier() > best.getTier()) best = f;
        }
        return best;
    }

    /** True when {@code player} is inside an active trap that does NOT benefit them. */
    public static boolean isTrappedIntruder(@Nonnull String world, int chunkX, int chunkZ,
                                            @Nonnull UUID player) {
        return getStrongestTrappingTierAgainst(world, chunkX, chunkZ, player) >= 0;
    }

    /** Highest tier of an unexpired formation of this type enclosing the spot and
     *  controlled by the given sect, or -1. */
    public static int getStrongestTierFor(@Nonnull String world, int chunkX, int chunkZ,
                                          @Nonnull FormationType type,
                                          @Nonnull String controllerSectName) {
        // Formations without a sect never match, because an empty sect name returns -1 before the
        // loop.
        if (!isEnabled() || controllerSectName.isEmpty()) return -1;
        // Expiry is checked inline rather than by reaping, so this query never mutates the list or
        // writes the file.
        long now = System.currentTimeMillis();
        int best = -1;
        for (Formation f : FORMATIONS) {
            if (f.isExpired(now)
                    || f.getType() != type
                    || !f.encloses(world, chunkX, chunkZ)
                    || !f.getSectName().equalsIgnoreCase(controllerSectName)) continue;
            best = Math.max(best, f.getTier());
        }
        return best;
    }

    /** Moves every formation controlled by {@code oldSectName} to {@code newSectName}. */
    public static synchronized int renameSectController(@Nonnull String oldSectName,
                                                        @Nonnull String newSectName) {
        int changed = 0;
        for (Formation f : FORMATIONS) {
            // Sect names match case-insensitively, and formations are updated in place.
            if (!f.getSectName().equalsIgnoreCase(oldSectName)) continue;
            f.setSectName(newSectName);
            changed++;
        }
        if (changed > 0) persist();
        return changed;
    }

    /** Removes every formation controlled by the sect. */
    public static synchronized int releaseSectFormations(@Nonnull String sectName) {
        int removed = 0;
        // The loop walks a copy while removing from the live list.
        for (Formation f : List.copyOf(FORMATIONS)) {
            if (!f.getSectName().equalsIgnoreCase(sectName)) continue;
            FORMATIONS.remove(f);
            removed++;
        }
        if (removed > 0) persist();
        return removed;
    }

    private static boolean isBeneficiary(@Nonnull Formation f, @Nonnull UUID player) {
        // A formation tied to a sect benefits every current member of that sect. Only a sect-less
        // formation falls back to its owner's UUID.
        if (!f.getSectName().isEmpty()) {
            Sect sect = SectManager.getSectOf(player);
            return sect != null && sect.getName().equalsIgnoreCase(f.getSectName());
        }
        return f.getOwnerUuid().equalsIgnoreCase(player.toString());
    }

    private static String controllerKey(UUID player, String sectName) {
        // The prefixes keep a player key and a sect key from ever being equal. Lowercasing makes
        // "Azure" and "azure" count as the same controller: "sect:azure".
        return sectName.isEmpty() ? "uuid:" + player.toString().toLowerCase()
                : "sect:" + sectName.toLowerCase();
    }

    private static void persist() {
        // This is a no-op before init. Otherwise the whole current list is written out on every
        // change.
        if (dataFile == null) return;
        dataFile.get().setFormations(FORMATIONS.toArray(Formation[]::new));
        dataFile.save();
    }
}
