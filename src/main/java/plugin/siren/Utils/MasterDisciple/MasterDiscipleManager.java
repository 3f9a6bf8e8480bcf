package plugin.siren.Utils.MasterDisciple;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.API.OathEvents;
import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.Utils.Config.MasterDiscipleConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Oath.Oath;
import plugin.siren.Utils.Oath.OathManager;
import plugin.siren.Utils.Oath.OathType;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.TechniqueMasteryManager;
import plugin.siren.Utils.Text;

/**
 * Core engine for the master-disciple system: the live bond graph plus the
 * meditation-aura lookup that multiplies Qi when a bonded companion is
 * meditating nearby.
 *
 * <p>Bond state is two in-memory indexes (by master, by disciple) hydrated
 * from the {@link MasterDiscipleData} snapshot in {@link #init}. The aura
 * lookup scans only the actor's own bond family (their master plus their
 * disciples), so no player iteration is needed.
 */
public final class MasterDiscipleManager {

    /**
     * Outcomes of the offer/accept/decline/dissolve/teach operations.
     */
    public enum Result {
        SUCCESS,
        DISABLED,
        SELF,
        WOULD_CREATE_CYCLE,
        TARGET_OFFLINE,
        ALREADY_HAS_MASTER,
        ALREADY_YOUR_DISCIPLE,
        REALM_GAP_TOO_SMALL,
        MASTER_AT_CAPACITY,
        NO_OFFER,
        RECENTLY_DISSOLVED,
        NOT_BONDED,
        NOT_YOUR_DISCIPLE,
        TEACH_ON_COOLDOWN
    }

    private static Config<MasterDiscipleData> dataFile;

    /** master uuid → their bonds. */
    private static final Map<UUID, List<MasterDiscipleBond>> BY_MASTER = new ConcurrentHashMap<>();
    /** disciple uuid → their single bond. */
    private static final Map<UUID, MasterDiscipleBond> BY_DISCIPLE = new ConcurrentHashMap<>();
    /** disciple uuid → (offerer uuid → offer); offers are target-keyed. */
    private static final Map<UUID, Map<UUID, Offer>> OFFERS = new ConcurrentHashMap<>();
    /** uuid → epoch millis of last dissolve. */
    private static final Map<UUID, Long> LAST_DISSOLVED = new ConcurrentHashMap<>();
    /**
     * Edge-detects the meditating-with companion so the aura start/end
     * chatter fires only on transitions, not every tick.
     */
    private static final Map<UUID, UUID> MEDITATING_WITH = new ConcurrentHashMap<>();

    /**
     * A pending, un-accepted bond offer.
     */
    private record Offer(int masterRealmOrdinal, long expiryMillis, @Nonnull String masterSyllabus) {
    }

    /**
     * A resolved aura companion: online, in the player's world, and
     * meditating.
     */
    private record Companion(UUID uuid, Ref<EntityStore> ref, String username) {
    }

    private MasterDiscipleManager() {
    }

    /**
     * Load the bonded-pair snapshot: rebuild both indexes and register the
     * event wiring (aura edge cleanup, breakthrough rewards, oath veto,
     * syllabus refresh). Call on plugin setup.
     *
     * @param file the master-disciple data container
     */
    public static void init(@Nonnull Config<MasterDiscipleData> file) {
        // Only the two bond indexes are rebuilt; OFFERS, LAST_DISSOLVED and MEDITATING_WITH are
        // not touched here.
        dataFile = file;
        BY_MASTER.clear();
        BY_DISCIPLE.clear();
        for (MasterDiscipleBond bond : file.get().getBonds()) {
            // A bond whose master or disciple UUID does not parse is skipped by index(), and
            // because persist() rebuilds the file from BY_MASTER, the next save leaves it out.
            index(bond);
        }
        // Clear the edge-detection entry when they stand up.
        CultivationEvents.onMeditationStop(event -> {
            PlayerRef who = event.player();
            if (who != null) {
                MEDITATING_WITH.remove(who.getUuid());
            }
        });
        // Reward the master when a disciple breaks through.
        CultivationEvents.onBreakthrough(MasterDiscipleManager::rewardMasterOnBreakthrough);
        // A master_teach Oath requires a live bond.
        OathEvents.onPreOathSwear(MasterDiscipleManager::vetoUnbondedMasterTeach);
        // Keep the disciples' syllabus snapshot current when the master learns a technique.
        TechniqueEvents.onTechniqueLearn(event -> {
            if (!isEnabled()) return;
            PlayerRef player = event.player();
            Ref<EntityStore> ref = event.ref();
            if (player == null || !player.isValid() || !ref.isValid()) return;
            UUID uuid = player.getUuid();
            // Players with no disciples skip the capture entirely.
            if (getDisciplesOf(uuid).isEmpty()) return;
            refreshSyllabus(uuid, captureSyllabus(ref.getStore(), ref));
        });
        Cultivation.LOGGER.atInfo().log("Loaded %d master-disciple bond(s).", BY_DISCIPLE.size());
    }

    private static void index(@Nonnull MasterDiscipleBond bond) {
        UUID master = safeUuid(bond.getMasterUuid());
        UUID disciple = safeUuid(bond.getDiscipleUuid());
        if (master == null || disciple == null) return;
        // Copy-on-write lists let getDisciplesOf and the other unsynchronized readers iterate
        // while dissolve removes from them.
        BY_MASTER.computeIfAbsent(master, key -> new CopyOnWriteArrayList<>()).add(bond);
        // If two stored bonds name the same disciple, both stay in BY_MASTER but the later one
        // wins here.
        BY_DISCIPLE.put(disciple, bond);
    }

    /**
     * @return true iff the master-disciple block is enabled
     */
    public static boolean isEnabled() {
        return Cultivation.getMasterDiscipleConfig().get().isMasterDiscipleEnabled();
    }

    @Nullable
    public static UUID getMasterOf(@Nonnull UUID discipleUuid) {
        MasterDiscipleBond bond = BY_DISCIPLE.get(discipleUuid);
        return bond == null ? null : safeUuid(bond.getMasterUuid());
    }

    @Nonnull
    public static List<UUID> getDisciplesOf(@Nonnull UUID masterUuid) {
        List<MasterDiscipleBond> bonds = BY_MASTER.get(masterUuid);
        if (bonds == null || bonds.isEmpty()) return Collections.emptyList();
        List<UUID> result = new ArrayList<>(bonds.size());
        for (MasterDiscipleBond bond : bonds) {
            UUID uuid = safeUuid(bond.getDiscipleUuid());
            if (uuid != null) result.add(uuid);
        }
        return result;
    }

    /**
     * Offline-proof master name for a disciple (snapshot from bond time;
     * empty when the master was not online at bond time).
     */
    @Nullable
    public static String getMasterNameOf(@Nonnull UUID discipleUuid) {
        MasterDiscipleBond bond = BY_DISCIPLE.get(discipleUuid);
        return bond == null ? null : bond.getMasterName();
    }

    /**
     * Offline-proof disciple names for a master — snapshots from bond time.
     *
     * @return the names; empty when the master has no disciples
     */
    @Nonnull
    public static List<String> getDiscipleNamesOf(@Nonnull UUID masterUuid) {
        List<MasterDiscipleBond> bonds = BY_MASTER.get(masterUuid);
        if (bonds == null || bonds.isEmpty()) return Collections.emptyList();
        List<String> result = new ArrayList<>(bonds.size());
        for (MasterDiscipleBond bond : bonds) {
            result.add(bond.getDiscipleName());
        }
        return result;
    }

    /**
     * @return the direct bond joining the pair in EITHER direction
     * (a's master is b, or b's master is a), or null if none
     */
    @Nullable
    private static MasterDiscipleBond getBondBetween(@Nonnull UUID a, @Nonnull UUID b) {
        MasterDiscipleBond bForA = BY_DISCIPLE.get(b);
        // UUID.toString() is lowercase while stored strings may use any case, hence
        // equalsIgnoreCase.
        if (bForA != null && a.toString().equalsIgnoreCase(bForA.getMasterUuid())) {
            return bForA;
        }
        MasterDiscipleBond aForB = BY_DISCIPLE.get(a);
        if (aForB != null && b.toString().equalsIgnoreCase(aForB.getMasterUuid())) {
            return aForB;
        }
        return null;
    }

    /**
     * @return true iff a direct master-disciple bond joins the pair (either
     * direction). The Oath veto uses this as its gate for master_teach.
     */
    public static boolean isBonded(@Nonnull UUID a, @Nonnull UUID b) {
        return getBondBetween(a, b) != null;
    }

    // ---- Bond lifecycle ----------------------------------------------------

    /**
     * The master offers the bond to a disciple; an offer is created (any
     * prior offer from the same master is replaced) and waits out the
     * configured expiry. Expired offers are swept first.
     *
     * @param masterSyllabus the master's syllabus snapshot, baked into the
     *                       bond on accept
     */
    public static synchronized Result offer(@Nonnull UUID master, int masterRealmOrdinal,
                                            @Nonnull UUID disciple, @Nonnull String masterSyllabus) {
        if (!isEnabled()) return Result.DISABLED;
        if (master.equals(disciple)) return Result.SELF;
        // Refuse when the disciple already sits above the master in the
        // lineage (within the configured depth).
        int maxDepth = Math.max(1, Cultivation.getMasterDiscipleConfig().get().getLineageMaxDepth());
        if (ancestorChainContains(master, disciple, maxDepth)) return Result.WOULD_CREATE_CYCLE;
        sweepExpiredOffers();
        MasterDiscipleBond existing = BY_DISCIPLE.get(disciple);
        if (existing != null) {
            return master.toString().equalsIgnoreCase(existing.getMasterUuid())
                    ? Result.ALREADY_YOUR_DISCIPLE : Result.ALREADY_HAS_MASTER;
        }
        int cap = Cultivation.getMasterDiscipleConfig().get().getBondMaxDisciplesPerMaster();
        // Capacity counts accepted bonds only; pending offers are not counted, so several can be
        // outstanding at once and accept() checks the cap again.
        if (getDisciplesOf(master).size() >= cap) return Result.MASTER_AT_CAPACITY;
        if (isRecentlyDissolved(master) || isRecentlyDissolved(disciple)) return Result.RECENTLY_DISSOLVED;
        // Seconds to milliseconds, truncated: 60 seconds gives an expiry 60,000 ms from now.
        long expiry = System.currentTimeMillis()
                + (long) (Cultivation.getMasterDiscipleConfig().get().getBondOfferExpirySeconds() * 1000.0f);
        // Keyed by disciple then master, so a repeat offer from the same master replaces the
        // earlier one with a fresh expiry and syllabus.
        OFFERS.computeIfAbsent(disciple, key -> new ConcurrentHashMap<>())
                .put(master, new Offer(masterRealmOrdinal, expiry, masterSyllabus));
        return Result.SUCCESS;
    }

    /**
     * Walk the existing master-chain upward from {@code startMaster} for at
     * most {@code maxDepth} hops. Each player has at most one master, so the
     * chain is a linked list; the visited set and the hop budget bound it
     * even if persisted data were malformed.
     *
     * @param maxDepth the maximum number of hops to walk
     * @return true iff {@code disciple} is found among the ancestors of
     * {@code startMaster} within the hop budget
     */
    private static boolean ancestorChainContains(@Nonnull UUID startMaster, @Nonnull UUID disciple, int maxDepth) {
        Set<UUID> visited = new HashSet<>();
        UUID current = startMaster;
        for (int hop = 0; hop < maxDepth; hop++) {
            // The visited set stops the walk if persisted data ever held a loop; a repeat ends the
            // search as not found.
            if (current == null || !visited.add(current)) return false;
            UUID ancestor = getMasterOf(current);
            if (ancestor == null) return false;
            if (ancestor.equals(disciple)) return true;
            current = ancestor;
        }
        return false;
    }

    /**
     * The disciple accepts an outstanding offer from {@code master}.
     *
     * @return SUCCESS, DISABLED, NO_OFFER (missing/expired),
     * ALREADY_HAS_MASTER (a bond raced in first), REALM_GAP_TOO_SMALL (gap
     * is re-checked here), or MASTER_AT_CAPACITY
     */
    public static synchronized Result accept(@Nonnull UUID disciple, int discipleRealmOrdinal, @Nonnull UUID master) {
        if (!isEnabled()) return Result.DISABLED;
        sweepExpiredOffers();
        Map<UUID, Offer> mine = OFFERS.get(disciple);
        Offer offer = mine == null ? null : mine.get(master);
        if (offer == null) return Result.NO_OFFER;
        // Every refusal below removes the offer, so a failed accept cannot be retried against it;
        // the master has to offer again.
        if (BY_DISCIPLE.containsKey(disciple)) {
            mine.remove(master);
            return Result.ALREADY_HAS_MASTER;
        }
        int gap = Cultivation.getMasterDiscipleConfig().get().getBondMinRealmGap();
        // The master's realm is the ordinal captured when the offer was made, not a fresh read.
        // With a gap of 2 and a master ordinal of 5, a disciple at 3 passes (5 - 3 = 2) and one at
        // 4 is refused.
        if (offer.masterRealmOrdinal() - discipleRealmOrdinal < gap) {
            mine.remove(master);
            return Result.REALM_GAP_TOO_SMALL;
        }
        int cap = Cultivation.getMasterDiscipleConfig().get().getBondMaxDisciplesPerMaster();
        if (getDisciplesOf(master).size() >= cap) {
            mine.remove(master);
            return Result.MASTER_AT_CAPACITY;
        }
        // Offers from other masters stay in OFFERS; accepting any of them later returns
        // ALREADY_HAS_MASTER.
        mine.remove(master);
        MasterDiscipleBond bond = new MasterDiscipleBond(master.toString(), disciple.toString(),
                System.currentTimeMillis());
        bond.setSyllabus(offer.masterSyllabus());
        // Names are snapshots; a party offline right now is stored with an empty name, which
        // resolveBondPartyByNameOrUuid can never match.
        bond.setMasterName(nameOrEmpty(master));
        bond.setDiscipleName(nameOrEmpty(disciple));
        BY_MASTER.computeIfAbsent(master, key -> new CopyOnWriteArrayList<>()).add(bond);
        BY_DISCIPLE.put(disciple, bond);
        persist();
        return Result.SUCCESS;
    }

    /**
     * Best-effort display name of an online player; empty when the player
     * is offline.
     */
    @Nonnull
    private static String nameOrEmpty(@Nonnull UUID uuid) {
        PlayerRef playerRef = Universe.get().getPlayer(uuid);
        return playerRef != null && playerRef.isValid() ? playerRef.getUsername() : "";
    }

    /**
     * The disciple declines an outstanding offer.
     */
    public static synchronized Result decline(@Nonnull UUID disciple, @Nonnull UUID master) {
        // Does not check isEnabled or sweep, so an expired offer not yet swept still declines with
        // SUCCESS.
        Map<UUID, Offer> mine = OFFERS.get(disciple);
        return mine != null && mine.remove(master) != null ? Result.SUCCESS : Result.NO_OFFER;
    }

    /**
     * Dissolve the {@code (actor, other)} bond from either side. An active
     * {@code master_teach} Oath over the pair resolves in the same call —
     * breach when the master walks, a clean dissolve when the disciple
     * walks.
     *
     * @return NOT_BONDED when neither party has the other as master
     */
    public static synchronized Result dissolve(@Nonnull UUID actor, @Nonnull UUID other) {
        // Not gated on isEnabled, so bonds can be dissolved while the block is off.
        MasterDiscipleBond bond = getBondBetween(actor, other);
        if (bond == null) return Result.NOT_BONDED;
        UUID master = safeUuid(bond.getMasterUuid());
        UUID disciple = safeUuid(bond.getDiscipleUuid());
        if (master == null || disciple == null) return Result.NOT_BONDED;
        // Runs while the bond is still indexed, so isBonded(master, disciple) still holds during
        // the Oath calls; the indexes are cleared only afterwards.
        resolveMasterTeachOathOnDissolve(actor, master, disciple);
        List<MasterDiscipleBond> masterBonds = BY_MASTER.get(master);
        if (masterBonds != null) masterBonds.remove(bond);
        BY_DISCIPLE.remove(disciple);
        long now = System.currentTimeMillis();
        // Both parties are stamped, so offer() refuses any new bond involving either of them until
        // the dissolve cooldown passes.
        LAST_DISSOLVED.put(master, now);
        LAST_DISSOLVED.put(disciple, now);
        persist();
        return Result.SUCCESS;
    }

    /**
     * Resolve an active master_teach Oath between {@code master} and
     * {@code disciple} when their bond is dissolved.
     *
     * @param actor the party walking away — the master's Oath is breached;
     *              when the disciple walks, the Oath is dissolved cleanly
     */
    private static void resolveMasterTeachOathOnDissolve(@Nonnull UUID actor,
                                                         @Nonnull UUID master,
                                                         @Nonnull UUID disciple) {
        if (!OathManager.isEnabled()
                || !OathManager.isTypeEnabled(OathType.MASTER_TEACH)) return;
        if (actor.equals(master)) {
            Oath swornOath = OathManager.findActiveOath(master, disciple, OathType.MASTER_TEACH);
            if (swornOath != null) OathManager.breach(swornOath, master);
        } else {
            OathManager.dissolveActiveOath(master, disciple, OathType.MASTER_TEACH);
        }
    }

    /**
     * Unbonded-pair veto: a {@code master_teach} Oath may only be sworn
     * across a live bond.
     */
    private static void vetoUnbondedMasterTeach(@Nonnull OathEvents.PreOathSwearEvent event) {
        if (event.type() != OathType.MASTER_TEACH) return;
        if (!isBonded(event.offerer(), event.accepter())) event.setCancelled(true);
    }

    // ---- Teaching ----------------------------------------------------------

    /**
     * Whether {@code master} may teach {@code disciple} right now, given the
     * bond and the configured teach cooldown.
     */
    public static synchronized Result canTeach(@Nonnull UUID master, @Nonnull UUID disciple) {
        if (!isEnabled()) return Result.DISABLED;
        MasterDiscipleBond bond = BY_DISCIPLE.get(disciple);
        if (bond == null || !master.toString().equalsIgnoreCase(bond.getMasterUuid())) {
            return Result.NOT_YOUR_DISCIPLE;
        }
        float cooldownHours = Cultivation.getMasterDiscipleConfig().get().getBondTeachCooldownHours();
        // Hours to milliseconds: 24 hours gives 86,400,000 ms.
        long cooldownMs = (long) (cooldownHours * 3_600_000.0f);
        if (System.currentTimeMillis() - bond.getLastTeachMillis() < cooldownMs) {
            return Result.TEACH_ON_COOLDOWN;
        }
        return Result.SUCCESS;
    }

    /**
     * Stamp the teach cooldown — call once after a successful technique
     * teach.
     */
    public static synchronized void markTaught(@Nonnull UUID master, @Nonnull UUID disciple) {
        // Only stamps the time; the cooldown itself is enforced by canTeach, which callers check
        // first.
        MasterDiscipleBond bond = BY_DISCIPLE.get(disciple);
        if (bond == null || !master.toString().equalsIgnoreCase(bond.getMasterUuid())) return;
        bond.setLastTeachMillis(System.currentTimeMillis());
        persist();
    }

    /**
     * @param master   the would-be teacher
     * @param disciple the would-be student
     * @return whole seconds until the next teach, 0 when ready (or the
     * pair is not bonded)
     */
    public static long getTeachCooldownRemainingSeconds(@Nonnull UUID master, @Nonnull UUID disciple) {
        MasterDiscipleBond bond = BY_DISCIPLE.get(disciple);
        if (bond == null || !master.toString().equalsIgnoreCase(bond.getMasterUuid())) return 0;
        float cooldownHours = Cultivation.getMasterDiscipleConfig().get().getBondTeachCooldownHours();
        long cooldownMs = (long) (cooldownHours * 3_600_000.0f);
        long remainingMs = cooldownMs - (System.currentTimeMillis() - bond.getLastTeachMillis());
        // Rounds up to whole seconds: 1 ms left reports 1 s, 1000 ms reports 1 s, 1001 ms reports
        // 2 s.
        return remainingMs <= 0 ? 0 : (remainingMs + 999) / 1000;
    }

    // ---- Meditation aura ---------------------------------------------------

    /**
     * The bonded companion meditating within the aura of a meditating
     * player, or null. Side effects: records the edge-detection entry and
     * emits start/end chatter on changes.
     *
     * @param commandBuffer the meditating player's ECS store accessor
     * @param ref           the meditating player's store reference
     * @param playerRef     the meditating player
     * @param cult          the meditating player's cultivation component
     * @param state         the meditating player's state component
     * @param position      the player's current world position
     * @return the companion's entity ref, or null when none is in range
     */
    @Nullable
    public static Ref<EntityStore> resolveCompanion(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                    @Nonnull Ref<EntityStore> ref,
                                                    @Nonnull PlayerRef playerRef,
                                                    @Nonnull CultivationComponent cult,
                                                    @Nonnull CultivationStateComponent state,
                                                    @Nonnull Vector3d position) {
        Companion companion = findCompanion(commandBuffer, playerRef, position);
        announceTransition(playerRef, companion);
        return companion == null ? null : companion.ref();
    }

    /**
     * A bonded companion within aura range, or null — with no side effects.
     * The chatter-emitting twin is {@link #resolveCompanion}.
     *
     * @param commandBuffer the meditating player's ECS store accessor
     * @param playerRef     the meditating player
     * @param position      the player's current world position
     * @return the companion's entity ref, or null when none is in range
     */
    @Nullable
    public static Ref<EntityStore> findCompanionPresent(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                        @Nonnull PlayerRef playerRef,
                                                        @Nonnull Vector3d position) {
        Companion companion = findCompanion(commandBuffer, playerRef, position);
        return companion == null ? null : companion.ref();
    }

    public static float getQiMultiplier(boolean companionPresent) {
        // 1.0 is the neutral multiplier when no companion is present or the block is disabled.
        if (!companionPresent || !isEnabled()) return 1.0f;
        return Cultivation.getMasterDiscipleConfig().get().getBondQiMultiplier();
    }

    /**
     * Scan the meditating player's bond family for the nearest meditating
     * companion within radius. Candidates in another world are skipped
     * before any component lookup.
     */
    @Nullable
    private static Companion findCompanion(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                           @Nonnull PlayerRef playerRef,
                                           @Nonnull Vector3d position) {
        if (!isEnabled()) return null;
        List<UUID> candidates = new ArrayList<>();
        UUID master = getMasterOf(playerRef.getUuid());
        if (master != null) candidates.add(master);
        candidates.addAll(getDisciplesOf(playerRef.getUuid()));
        if (candidates.isEmpty()) return null;
        UUID ourWorld = playerRef.getWorldUuid();
        if (ourWorld == null) return null;
        float radius = Cultivation.getMasterDiscipleConfig().get().getBondRadiusBlocks();
        double radiusSq = (double) radius * (double) radius;
        Companion nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        for (UUID candidateUuid : candidates) {
            PlayerRef candidatePlayerRef = Universe.get().getPlayer(candidateUuid);
            if (candidatePlayerRef == null || !candidatePlayerRef.isValid()) continue;
            UUID theirWorld = candidatePlayerRef.getWorldUuid();
            if (theirWorld == null || !ourWorld.equals(theirWorld)) continue;
            Ref<EntityStore> candidateRef = candidatePlayerRef.getReference();
            if (candidateRef == null || !candidateRef.isValid()) continue;
            CultivationStateComponent candidateState = commandBuffer.getComponent(
                    candidateRef, CultivationStateComponent.getComponentType());
            if (candidateState == null || !candidateState.isMeditating()) continue;
            TransformComponent candidateTransform = commandBuffer.getComponent(
                    candidateRef, TransformComponent.getComponentType());
            if (candidateTransform == null) continue;
            Vector3d candidatePosition = candidateTransform.getPosition();
            if (candidatePosition == null) continue;
            double distSq = position.distanceSquared(candidatePosition);
            // A distance exactly equal to the radius counts as in range. Ties keep the earlier
            // candidate, and the master is added before the disciples. With a radius of 8 the
            // cut-off is 64 squared blocks.
            if (distSq > radiusSq || distSq >= nearestDistSq) continue;
            nearestDistSq = distSq;
            nearest = new Companion(candidateUuid, candidateRef, candidatePlayerRef.getUsername());
        }
        return nearest;
    }

    /**
     * Edge-detect the meditating-with companion and emit start/end chatter
     * when it changes.
     */
    private static void announceTransition(@Nonnull PlayerRef playerRef, @Nullable Companion companion) {
        UUID previous = MEDITATING_WITH.get(playerRef.getUuid());
        UUID current = companion == null ? null : companion.uuid();
        // Switching directly from one companion to another sends a new "began" message and no
        // "ended" one. Entries are also cleared by the meditation-stop listener in init, so the
        // next session announces again.
        if (current != null && !current.equals(previous)) {
            MEDITATING_WITH.put(playerRef.getUuid(), current);
            // The companion is a disciple when it appears in our disciple list; otherwise it is
            // our master.
            boolean weAreMaster = getDisciplesOf(playerRef.getUuid()).contains(current);
            playerRef.sendMessage(Text.of(weAreMaster
                            ? "server.cultivation.masterDisciple.playerMsg.beganWithDisciple"
                            : "server.cultivation.masterDisciple.playerMsg.beganWithMaster")
                    .param("player", companion.username()));
        } else if (current == null && previous != null) {
            MEDITATING_WITH.remove(playerRef.getUuid());
            playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.endedCompanion"));
        }
    }

    // ---- Breakthrough master reward ----------------------------------------

    /**
     * A disciple's breakthrough pays their online master: Qi scaled by the
     * realm reached, plus optional sect contribution, applied on the
     * master's world thread.
     */
    private static void rewardMasterOnBreakthrough(@Nonnull CultivationEvents.BreakthroughEvent event) {
        if (!isEnabled()) return;
        PlayerRef disciplePlayerRef = event.player();
        if (disciplePlayerRef == null) return;
        UUID masterUuid = getMasterOf(disciplePlayerRef.getUuid());
        if (masterUuid == null) return;
        PlayerRef masterPlayerRef = Universe.get().getPlayer(masterUuid);
        if (masterPlayerRef == null || !masterPlayerRef.isValid()) return;
        Ref<EntityStore> masterRef = masterPlayerRef.getReference();
        if (masterRef == null || !masterRef.isValid()) return;
        Store<EntityStore> masterStore = masterRef.getStore();
        World masterWorld = masterStore.getExternalData().getWorld();
        if (masterWorld == null) return;
        MasterDiscipleConfig config = Cultivation.getMasterDiscipleConfig().get();
        // Qi grows with the realm reached; a negative base counts as 0. With a base of 50 and a
        // new realm ordinal of 2 the master gets 50 × 3 = 150.
        float qiReward = Math.max(0.0f, config.getBondBreakthroughQiRewardBase()) * (event.newRealm().ordinal() + 1);
        boolean sectContribution = config.isBondBreakthroughSectContributionEnabled();
        String discipleName = disciplePlayerRef.getUsername();
        // Everything the task needs is captured above, and it runs with the master's World as
        // executor, where the master's store is read and written. Validity is checked again
        // because the master can leave before it runs.
        CompletableFuture.runAsync(() -> {
            if (!masterPlayerRef.isValid()) return;
            CultivationComponent masterCult = masterStore.getComponent(masterRef, CultivationComponent.getComponentType());
            if (masterCult == null) return;
            if (qiReward > 0.0f) {
                CultivationManager.addQi(masterStore, masterRef, masterCult, qiReward, masterPlayerRef);
            }
            // Sect contribution is granted even when the Qi reward is 0.
            if (sectContribution) {
                SectManager.addMemberProgressXp(masterUuid, false);
            }
            masterPlayerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.discipleBrokeThrough")
                    .param("disciple", discipleName)
                    .param("realm", Text.of(event.newRealm().getTranslationKey()))
                    .param("qi", String.valueOf(Math.round(qiReward))));
        }, masterWorld);
    }

    // ---- Syllabus ----------------------------------------------------------

    /**
     * Capture the player's technique syllabus, serialized as
     * {@code techId:stageIdx,...}.
     */
    @Nonnull
    public static String captureSyllabus(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> ref) {
        TechniqueComponent techniqueComp = accessor.getComponent(ref, TechniqueComponent.getComponentType());
        // Format is techId:stageIdx joined by commas, e.g. "a:2,b:0", in the order
        // getLearnedTechniqueIds yields; no techniques gives "".
        if (techniqueComp == null || techniqueComp.getLearnedTechniqueIds().isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        for (String techId : techniqueComp.getLearnedTechniqueIds()) {
            if (builder.length() > 0) builder.append(',');
            builder.append(techId).append(':').append(TechniqueMasteryManager.getStageIndex(accessor, ref, techId));
        }
        return builder.toString();
    }

    /**
     * Propagate a refreshed syllabus to every one of {@code master}'s
     * bonds. Called from the technique-learn event so the snapshot tracks
     * the master's progress.
     */
    public static synchronized void refreshSyllabus(@Nonnull UUID master, @Nonnull String syllabus) {
        List<MasterDiscipleBond> bonds = BY_MASTER.get(master);
        if (bonds == null || bonds.isEmpty()) return;
        boolean changed = false;
        for (MasterDiscipleBond bond : bonds) {
            // Plain string comparison, so the same stages in a different order still count as a
            // change and trigger a save.
            if (!syllabus.equals(bond.getSyllabus())) {
                bond.setSyllabus(syllabus);
                changed = true;
            }
        }
        if (changed) persist();
    }

    /**
     * The master's stage index in a technique as known by the disciple's
     * bond snapshot.
     *
     * @return the synced index, or -1 when the block or lineage is disabled,
     * there is no bond, or the technique is not in the snapshot
     */
    public static int getMasterStageInSyncedTechnique(@Nonnull UUID disciple, @Nonnull String techniqueId) {
        if (!isEnabled()
                || !Cultivation.getMasterDiscipleConfig().get().isLineageEnabled()) return -1;
        MasterDiscipleBond bond = BY_DISCIPLE.get(disciple);
        if (bond == null) return -1;
        Integer stage = bond.getSyllabusStage(techniqueId);
        // -1 means no synced stage.
        return stage == null ? -1 : stage;
    }

    /**
     * Resolve a bond party from command input: a UUID string, or the name
     * snapshot of the actor's master or of one of the actor's disciples.
     *
     * @param actor the command sender
     * @param raw   UUID or a bonded party's name
     * @return the party UUID, or null when nothing resolves
     */
    @Nullable
    public static UUID resolveBondPartyByNameOrUuid(@Nonnull UUID actor, @Nonnull String raw) {
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return null;
        try {
            // Any well-formed UUID is returned as is, without checking that it belongs to a bond
            // party.
            return UUID.fromString(trimmed);
        } catch (IllegalArgumentException ignored) {
            // Not a UUID — try the names.
        }
        // Check the actor's master first, then their disciples.
        MasterDiscipleBond asDisciple = BY_DISCIPLE.get(actor);
        if (asDisciple != null && trimmed.equalsIgnoreCase(asDisciple.getMasterName())) {
            return safeUuid(asDisciple.getMasterUuid());
        }
        List<MasterDiscipleBond> asMaster = BY_MASTER.get(actor);
        if (asMaster != null) {
            for (MasterDiscipleBond bond : asMaster) {
                if (trimmed.equalsIgnoreCase(bond.getDiscipleName())) {
                    return safeUuid(bond.getDiscipleUuid());
                }
            }
        }
        return null;
    }

    // ---- Internals ---------------------------------------------------------

    private static synchronized void sweepExpiredOffers() {
        long now = System.currentTimeMillis();
        for (Map<UUID, Offer> mine : OFFERS.values()) {
            // An offer whose expiry equals now is kept; only strictly earlier ones are removed.
            // Emptied per-disciple maps are dropped next, so OFFERS holds no empty entries after a
            // sweep.
            mine.values().removeIf(offer -> offer.expiryMillis() < now);
        }
        OFFERS.values().removeIf(Map::isEmpty);
    }

    private static boolean isRecentlyDissolved(@Nonnull UUID uuid) {
        Long last = LAST_DISSOLVED.get(uuid);
        if (last == null) return false;
        // Stamps live only in LAST_DISSOLVED, which init neither loads nor saves, so no dissolve
        // cooldown survives a restart.
        float cooldownHours = Cultivation.getMasterDiscipleConfig().get().getBondDissolveCooldownHours();
        long cooldownMs = (long) (cooldownHours * 3_600_000.0f);
        return System.currentTimeMillis() - last < cooldownMs;
    }

    @Nullable
    private static UUID safeUuid(@Nullable String value) {
        // Blank, null and malformed strings all map to null, which callers treat as no party.
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The file is rebuilt from BY_MASTER alone, so that index decides what is saved and a bond
     * held only in BY_DISCIPLE is never written. Does nothing until init has set dataFile.
     */
    private static void persist() {
        if (dataFile == null) return;
        List<MasterDiscipleBond> all = new ArrayList<>();
        for (List<MasterDiscipleBond> bonds : BY_MASTER.values()) {
            all.addAll(bonds);
        }
        dataFile.get().setBonds(all.toArray(MasterDiscipleBond[]::new));
        dataFile.save();
    }
}
