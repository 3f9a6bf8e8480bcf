package plugin.siren.Utils.Dungeon;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.DungeonConfig;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Party.Party;
import plugin.siren.Utils.Party.PartyManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.DungeonHud;

/**
 * Orchestrates the dungeon loop. Re-validates the party leader's eligibility, spawns an instance
 * world, routes the whole party into it, then tracks each {@link DungeonBossEncounter} and queues
 * contribution rewards into {@code DungeonRewardData} on resolution. Configured through
 * {@link DungeonConfig} (kill switch, party size, entrance point and reward tiers).
 */
public final class DungeonManager {

    /** Reward type string persisted in {@code DungeonRewardData}. */
    private static final String REWARD_TYPE_SPIRIT_STONE = "spirit_stone";

    /** Seconds between the victory announcement and ejecting the party. */
    private static final long VICTORY_EXIT_DELAY_SECONDS = 3L;

    private DungeonManager() {
    }

    /** Persistent reward store; {@code null} until {@link #init} is called. */
    private static Config<DungeonRewardData> dataFile;

    /** Outcome of a dungeon entry request. */
    public enum Result {
        SUCCESS,
        DISABLED,
        UNKNOWN_DUNGEON,
        /** The entrance world is unset or does not exist. */
        NOT_CONFIGURED,
        NOT_IN_PARTY,
        NOT_LEADER,
        PARTY_TOO_SMALL,
        PARTY_TOO_LARGE,
        /** A party member has no live player ref. */
        MEMBER_OFFLINE,
        /** A party member is in a different world than the entrance. */
        MEMBER_WRONG_WORLD,
        /** A party member is beyond {@code entranceRadiusBlocks} of the entrance point. */
        MEMBER_TOO_FAR,
        /** A party member is already in an encounter that has not reached resolution. */
        ALREADY_ACTIVE
    }


    /** In-flight dungeon encounters (Map "instance world name" -> encounter). */
    private static final Map<String, DungeonBossEncounter> ENCOUNTERS = new ConcurrentHashMap<>();

    public static void init(@Nonnull Config<DungeonRewardData> file) {
        // Until this runs, a victory still resolves but queues no reward, and
        // deliverPendingRewards returns 0.
        dataFile = file;
    }

    /** The dungeon kill switch. */
    public static boolean isEnabled() {
        // Read from config on every call, so a change applies to the next request.
        return Cultivation.getDungeonConfig().get().isDungeonEnabled();
    }

    /**
     * Validates the party and routes the whole party into a new instance of the selected dungeon.
     * {@code synchronized} so two simultaneous calls cannot both pass the active-encounter check.
     * Rewards are handled in {@link #resolveVictory}, not here.
     */
    @Nonnull
    public static synchronized Result requestEntry(@Nonnull Store<EntityStore> store,
            @Nonnull PlayerRef leaderPlayerRef, @Nonnull String dungeonId) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        final DungeonDefinition def = DungeonDefinitions.fromId(dungeonId);
        if (def == null) {
            return Result.UNKNOWN_DUNGEON;
        }

        final Party party = PartyManager.getParty(leaderPlayerRef.getUuid());
        if (party == null) {
            return Result.NOT_IN_PARTY;
        }
        if (!party.isLeader(leaderPlayerRef.getUuid())) {
            return Result.NOT_LEADER;
        }
        final DungeonConfig config = Cultivation.getDungeonConfig().get();
        final int size = party.size();
        // Configured sizes below 1 are treated as 1. A configured maximum of 0 allows parties of
        // exactly one.
        if (size < Math.max(1, config.getPartyMinSize())) {
            return Result.PARTY_TOO_SMALL;
        }
        if (size > Math.max(1, config.getPartyMaxSize())) {
            return Result.PARTY_TOO_LARGE;
        }
        final String entranceWorldName = config.getEntranceWorld();
        if (entranceWorldName == null || entranceWorldName.isBlank()) {
            return Result.NOT_CONFIGURED;
        }
        final World entranceWorld = Universe.get().getWorld(entranceWorldName);
        if (entranceWorld == null) {
            return Result.NOT_CONFIGURED;
        }
        final UUID entranceWorldUuid = entranceWorld.getWorldConfig().getUuid();
        // The radius is floored at 1 block and compared squared. Radius 10 allows a squared
        // distance of up to 100.
        final double radius = Math.max(1.0D, config.getEntranceRadiusBlocks());
        final double ex = config.getEntranceX(), ey = config.getEntranceY(), ez = config.getEntranceZ();

        // Reject the party if any member is still in an encounter that has not reached resolution.
        for (DungeonBossEncounter existing : ENCOUNTERS.values()) {
            // An encounter already in RESOLUTION does not block its members.
            if (existing.getPhase() == DungeonBossEncounter.Phase.RESOLUTION) {
                continue;
            }
            for (UUID member : party.getMembers()) {
                if (existing.getPartyMemberUuids().contains(member)) {
                    return Result.ALREADY_ACTIVE;
                }
            }
        }

        // Every member must pass every check before anything is spawned. One failing member
        // rejects the whole party with that member's reason. Insertion order follows
        // party.getMembers().
        final Map<UUID, PlayerRef> resolvedMembers = new LinkedHashMap<>();
        for (UUID memberUuid : party.getMembers()) {
            final PlayerRef pr = Universe.get().getPlayer(memberUuid);
            if (pr == null || !pr.isValid()) {
                return Result.MEMBER_OFFLINE;
            }
            if (!entranceWorldUuid.equals(pr.getWorldUuid())) {
                return Result.MEMBER_WRONG_WORLD;
            }
            final Vector3d pos = pr.getTransform().getPosition();
            final double dx = pos.x - ex, dy = pos.y - ey, dz = pos.z - ez;
            if ((dx * dx) + (dy * dy) + (dz * dz) > radius * radius) {
                return Result.MEMBER_TOO_FAR;
            }
            resolvedMembers.put(memberUuid, pr);
        }

        // The random UUID suffix keeps two runs of the same dungeon from sharing a world key,
        // which is also the ENCOUNTERS key.
        final String instanceName = def.instanceName();
        // Unique per-run world key.
        final String worldKey = "dungeon-"
                + InstancesPlugin.safeName(instanceName).toLowerCase(Locale.ROOT).replace('/', '-') + "-"
                + UUID.randomUUID();

        // Copy of the definition's boss spawn position.
        final Vector3d bossSpawnPos = new Vector3d(def.bossSpawnPosition());
        final String encounterId = UUID.randomUUID().toString();
        final DungeonBossEncounter encounter = new DungeonBossEncounter(encounterId, worldKey,
                def.bossRoleId(), bossSpawnPos, entranceWorldName, party.getMembers(),
                leaderPlayerRef.getUuid(), def.nameKey(), def.bossNameKey());
        // Indexed before the instance spawn completes.
        ENCOUNTERS.put(worldKey, encounter);

        // Return point for the instance: the leader's current transform.
        final Transform leaderReturn = new Transform(leaderPlayerRef.getTransform());

        // The encounter was indexed above under the class lock. A second requestEntry for these
        // members therefore returns ALREADY_ACTIVE even while this instance is still spawning.
        final CompletableFuture<World> worldFuture = InstancesPlugin.get().spawnInstance(
                instanceName, worldKey, entranceWorld, leaderReturn);

        // Carve the dungeon geometry once the instance world exists; the world is ready when that finishes.
        final CompletableFuture<World> readyFuture = worldFuture.thenCompose(instanceWorld ->
                def.geometryBuilder().apply(instanceWorld)
                        .thenApply(ignored -> instanceWorld));
        // The encounter becomes active only after the geometry is carved, not when the world first
        // exists.
        readyFuture.thenAccept(world -> encounter.enterActive());
        // Covers failure of either the spawn or the carve. Dropping the encounter lets the members
        // request entry again. The future returned here is not kept, and readyFuture itself stays
        // failed.
        readyFuture.exceptionally(spawnError -> {
            Cultivation.LOGGER.atSevere().withCause(spawnError).log(
                    "Dungeon encounter %s: failed to spawn instance '%s' for world '%s'.",
                    encounterId, instanceName, worldKey);
            ENCOUNTERS.remove(worldKey);
            return null;
        });

        // Send each member into the loading instance.
        for (Map.Entry<UUID, PlayerRef> e : resolvedMembers.entrySet()) {
            final PlayerRef pr = e.getValue();
            final Ref<EntityStore> ref = pr.getReference();
            // A member without a live entity ref is not teleported but stays in the encounter's
            // party list. The request still returns SUCCESS.
            if (ref == null || !ref.isValid()) {
                continue;
            }
            final Transform memberReturn = new Transform(pr.getTransform());
            // Members are sent now, together with readyFuture, rather than after it completes.
            InstancesPlugin.teleportPlayerToLoadingInstance(ref, store, readyFuture, memberReturn);
            pr.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.entering")
                    .param("dungeon", Text.of(def.nameKey())));
        }
        return Result.SUCCESS;
    }

    // ------------------------------------------------------------------
    // Encounter resolution
    // ------------------------------------------------------------------

    /** The encounter whose dungeon world is {@code worldName}, or {@code null}. */
    @Nullable
    public static DungeonBossEncounter getEncounterForWorld(@Nonnull String worldName) {
        return ENCOUNTERS.get(worldName);
    }

    /** Cleanup-only removal by instance world name; does not resolve or reward an encounter. */
    public static void completeEncounter(@Nonnull String worldName) {
        ENCOUNTERS.remove(worldName);
    }

    /**
     * Settles a won encounter: queues each contributor's reward in the persistent store (delivering
     * immediately if online), announces the kill and schedules the exit. Synchronized and phase-gated so
     * the encounter is settled exactly once.
     */
    public static synchronized void resolveVictory(@Nonnull DungeonBossEncounter encounter) {
        // All resolve methods share the class lock, so this check and enterResolution below cannot
        // interleave with another resolution.
        if (encounter.getPhase() == DungeonBossEncounter.Phase.RESOLUTION) {
            return;
        }
        // A force-stop that landed first wins: the run ends without reward.
        if (encounter.isForceStopped()) {
            resolveNoReward(encounter, DungeonBossEncounter.Result.FORCE_STOPPED,
                    "force-stopped before its kill signal landed");
            return;
        }
        // The phase is set before any reward is queued, so a repeated call returns at the check
        // above.
        encounter.enterResolution(DungeonBossEncounter.Result.WON);

        final DungeonConfig config = Cultivation.getDungeonConfig().get();
        final List<int[]> tiers = parseTiers(config.getRewardContributionTiers());
        final List<UUID> rewardedContributors = new ArrayList<>();

        // With no store or no valid tiers, the run still counts as won but nothing is queued. The
        // store is saved once after the loop, even when no contributor earned a reward.
        if (dataFile != null && !tiers.isEmpty()) {
            final long now = System.currentTimeMillis();
            for (Map.Entry<UUID, Float> e : encounter.getContributions().entrySet()) {
                final int reward = rewardForContribution(tiers, e.getValue());
                // Zero or negative tier rewards are not queued.
                if (reward <= 0) {
                    continue;
                }
                dataFile.get().addPendingReward(new DungeonRewardData.PendingReward(
                        e.getKey().toString(), REWARD_TYPE_SPIRIT_STONE, reward, now));
                rewardedContributors.add(e.getKey());
            }
            dataFile.save();
        }
        // contributors counts every entry in the contribution map, rewarded or not.
        Cultivation.LOGGER.atInfo().log("Dungeon encounter %s WON (world=%s, contributors=%d).",
                encounter.getId(), encounter.getWorldName(), encounter.getContributions().size());

        // Online contributors receive immediately; offline ones keep their rewards pending.
        deliverToOnlineContributors(rewardedContributors);

        announce(encounter, Text.of("server.cultivation.dungeon.playerMsg.bossDefeated")
                .param("boss", Text.of(encounter.getBossNameKey())));
        scheduleExitAll(encounter, VICTORY_EXIT_DELAY_SECONDS);
        // Removed from the index at once. The scheduled exit keeps its own reference to the
        // encounter.
        completeEncounter(encounter.getWorldName());
    }

    /** Ends a timed-out encounter without reward. */
    public static synchronized void resolveTimeout(@Nonnull DungeonBossEncounter encounter) {
        resolveNoReward(encounter, DungeonBossEncounter.Result.TIMED_OUT, "timed out");
    }

    /** Ends an encounter whose boss vanished outside a normal kill. No reward is paid. */
    public static synchronized void resolveVanished(@Nonnull DungeonBossEncounter encounter) {
        // A vanished boss is recorded as WIPED.
        resolveNoReward(encounter, DungeonBossEncounter.Result.WIPED, "vanished outside a normal kill");
    }

    /** Marks the encounter in {@code worldName} as force-stopped; returns {@code false} when there is
     * none. */
    public static synchronized boolean forceStop(@Nonnull String worldName) {
        final DungeonBossEncounter encounter = ENCOUNTERS.get(worldName);
        if (encounter == null) {
            return false;
        }
        // Only flags the encounter. It stays indexed until one of the resolve methods runs, and
        // resolveVictory checks this flag first.
        encounter.forceStop();
        return true;
    }

    /** Ends a force-stopped encounter: ejects the party and pays nothing. */
    public static synchronized void resolveForceStopped(@Nonnull DungeonBossEncounter encounter) {
        resolveNoReward(encounter, DungeonBossEncounter.Result.FORCE_STOPPED, "force-stopped by an admin");
    }

    /** Common wind-down for every non-reward {@link DungeonBossEncounter.Result}. */
    private static void resolveNoReward(@Nonnull DungeonBossEncounter encounter,
            @Nonnull DungeonBossEncounter.Result result, @Nonnull String logReason) {
        if (encounter.getPhase() == DungeonBossEncounter.Phase.RESOLUTION) {
            return;
        }
        encounter.enterResolution(result);
        Cultivation.LOGGER.atInfo().log("Dungeon encounter %s %s (world=%s) - %s, no reward paid.",
                encounter.getId(), result, encounter.getWorldName(), logReason);
        announce(encounter, Text.of("server.cultivation.dungeon.playerMsg.runEnded")
                .param("dungeon", Text.of(encounter.getDungeonNameKey())));
        // With no delay, the exit task runs on this thread, though each member's HUD and exit work
        // is still handed to that member's world.
        scheduleExitAll(encounter, 0L);
        completeEncounter(encounter.getWorldName());
    }

    /** Chat {@code message} to every player currently in the encounter's instance world. */
    private static void announce(@Nonnull DungeonBossEncounter encounter, @Nonnull Message message) {
        // Looked up by name; if the instance is already gone, nobody is told.
        final World world = Universe.get().getWorld(encounter.getWorldName());
        if (world == null) {
            return;
        }
        final UUID worldUuid = world.getWorldConfig().getUuid();
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player != null && player.isValid() && worldUuid.equals(player.getWorldUuid())) {
                player.sendMessage(message);
            }
        }
    }

    /** Once {@code delaySeconds} elapse, removes each party member's dungeon HUD and ejects members
     * still in the instance. A delay of zero or less runs immediately. */
    private static void scheduleExitAll(@Nonnull DungeonBossEncounter encounter, long delaySeconds) {
        final Runnable exitTask = () -> {
            for (UUID memberUuid : encounter.getPartyMemberUuids()) {
                hideHudAndMaybeExit(encounter, memberUuid);
            }
        };
        if (delaySeconds <= 0L) {
            exitTask.run();
        } else {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(exitTask, delaySeconds, TimeUnit.SECONDS);
        }
    }

    private static void hideHudAndMaybeExit(@Nonnull DungeonBossEncounter encounter,
            @Nonnull UUID memberUuid) {
        final PlayerRef pr = Universe.get().getPlayer(memberUuid);
        if (pr == null || !pr.isValid()) {
            return;
        }
        final UUID memberWorldUuid = pr.getWorldUuid();
        if (memberWorldUuid == null) {
            return;
        }
        final World memberWorld = Universe.get().getWorld(memberWorldUuid);
        if (memberWorld == null) {
            return;
        }
        // Decided on the calling thread before the task is queued. A member who has left the
        // instance only loses the HUD.
        final boolean stillInInstance = memberWorld.getName().equals(encounter.getWorldName());
        memberWorld.execute(() -> {
            // Fetched again inside the world task because the player may have left or disconnected
            // since it was queued.
            final PlayerRef live = Universe.get().getPlayer(memberUuid);
            if (live == null || !live.isValid()) {
                return;
            }
            final Ref<EntityStore> ref = live.getReference();
            if (ref == null || !ref.isValid()) {
                return;
            }
            final Store<EntityStore> store = ref.getStore();
            DungeonHud.remove(store, ref, live);
            if (stillInInstance) {
                // Caught so a failed exit is logged instead of escaping the world task.
                try {
                    InstancesPlugin.exitInstance(ref, store);
                } catch (IllegalArgumentException ex) {
                    Cultivation.LOGGER.atWarning().withCause(ex).log(
                            "Dungeon encounter %s: could not exit %s from the instance.",
                            encounter.getId(), memberUuid);
                }
            }
        });
    }

    // ------------------------------------------------------------------
    // Rewards
    // ------------------------------------------------------------------

    /** Parses comma-separated {@code "threshold:reward"} tiers into threshold-ascending
     * {@code [threshold, reward]} pairs. Malformed entries are skipped silently. */
    @Nonnull
    private static List<int[]> parseTiers(@Nullable String csv) {
        final List<int[]> tiers = new ArrayList<>();
        if (csv == null || csv.isBlank()) {
            return tiers;
        }
        // For example, "10:5, 50:20, bad, 30, 1:2:3" yields [[10,5],[50,20]]. Entries without
        // exactly one colon, or with non-integer parts, are dropped.
        for (String entry : csv.split(",")) {
            final String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            final String[] parts = trimmed.split(":");
            if (parts.length != 2) {
                continue;
            }
            try {
                tiers.add(new int[] {
                        Integer.parseInt(parts[0].trim()),
                        Integer.parseInt(parts[1].trim())
                });
            } catch (NumberFormatException ignored) {
                // skip unparseable entries
            }
        }
        // List.sort is stable, so entries with equal thresholds keep config order, and the later
        // one wins in rewardForContribution.
        tiers.sort((a, b) -> Integer.compare(a[0], b[0]));
        return tiers;
    }

    /** Reward of the highest tier the {@code contribution} reaches, or {@code 0} when below the first
     * tier. {@code ascendingTiers} must be threshold-ascending. */
    private static int rewardForContribution(@Nonnull List<int[]> ascendingTiers, float contribution) {
        int reward = 0;
        for (int[] tier : ascendingTiers) {
            // With tiers [[10,5],[50,20]], contribution 9 gives 0, 49.9 gives 5 and 50 gives 20.
            // The break relies on ascending order.
            if (contribution >= tier[0]) {
                reward = tier[1];
            } else {
                break;
            }
        }
        return reward;
    }

    /** Delivers pending rewards to each contributor who is online. Offline contributors keep their
     * rewards in {@link DungeonRewardData}. */
    private static void deliverToOnlineContributors(@Nonnull List<UUID> uuids) {
        for (UUID uuid : uuids) {
            final PlayerRef pr = Universe.get().getPlayer(uuid);
            if (pr == null || !pr.isValid()) {
                continue;
            }
            // Touch the player's entity only on the thread of the world the player is in.
            final UUID worldUuid = pr.getWorldUuid();
            if (worldUuid == null) {
                continue;
            }
            final World pw = Universe.get().getWorld(worldUuid);
            if (pw == null) {
                continue;
            }
            // The player is looked up again inside the task because they may have moved or left
            // before it runs.
            pw.execute(() -> {
                final PlayerRef live = Universe.get().getPlayer(uuid);
                if (live == null || !live.isValid()) {
                    return;
                }
                final Ref<EntityStore> ref = live.getReference();
                if (ref == null || !ref.isValid()) {
                    return;
                }
                final Store<EntityStore> store = ref.getStore();
                deliverPendingRewards(store, ref, uuid);
            });
        }
    }

    /**
     * Grant + clear every pending {@link DungeonRewardData.PendingReward} for {@code uuid}. A reward
     * whose full amount does not fit is re-queued. Returns the count granted. {@code synchronized} so
     * concurrent callers cannot interleave the drain/save.
     */
    public static synchronized int deliverPendingRewards(
            @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
            @Nonnull UUID uuid) {
        if (dataFile == null) {
            return 0;
        }
        // Draining removes every queued reward for the player before granting. Anything not
        // re-added below is gone once the store is saved.
        final List<DungeonRewardData.PendingReward> rewards = dataFile.get().drainRewardsFor(uuid.toString());
        if (rewards.isEmpty()) {
            return 0;
        }
        int granted = 0;
        int totalAmountGranted = 0;
        boolean anyFailedToFit = false;
        for (DungeonRewardData.PendingReward reward : rewards) {
            if (REWARD_TYPE_SPIRIT_STONE.equals(reward.getRewardType()) && reward.getAmount() > 0) {
                if (grantSpiritStones(accessor, ref, reward.getAmount())) {
                    granted++;
                    totalAmountGranted += reward.getAmount();
                } else {
                    anyFailedToFit = true;
                    // Re-queued with the original timestamp, so the next delivery tries the full
                    // amount again.
                    dataFile.get().addPendingReward(new DungeonRewardData.PendingReward(
                            reward.getPlayerUuid(), reward.getRewardType(), reward.getAmount(),
                            reward.getGrantedAtMillis()));
                }
            }
            // Rewards of any other type are drained and grant nothing.
        }
        // Saved even when nothing was granted, so the drain is persisted.
        dataFile.save();
        if (totalAmountGranted > 0 || anyFailedToFit) {
            final PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef != null && playerRef.isValid()) {
                if (totalAmountGranted > 0) {
                    playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.rewardDelivered")
                            .param("amount", String.valueOf(totalAmountGranted)));
                }
                if (anyFailedToFit) {
                    playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.rewardFailed"));
                }
            }
        }
        // Counts rewards granted, not stones; the stone total only goes into the message.
        return granted;
    }

    /** Grant {@code amount} spirit stones, hotbar first, then storage. */
    private static boolean grantSpiritStones(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, int amount) {
        // Only a true from one of the grantItem calls counts. When both return false, the caller
        // re-queues the reward.
        final ItemStack stack = new ItemStack("Cultivation_SpiritStone", amount);
        final InventoryComponent.Hotbar hotbar = accessor.getComponent(ref,
                InventoryComponent.Hotbar.getComponentType());
        if (hotbar != null && MarketCurrency.grantItem(hotbar.getInventory(), stack)) {
            return true;
        }
        final InventoryComponent.Storage storage = accessor.getComponent(ref,
                InventoryComponent.Storage.getComponentType());
        return storage != null && MarketCurrency.grantItem(storage.getInventory(), stack);
    }

    /** Clears all in-flight encounter state in memory. The persisted reward store is left untouched. */
    public static void clearAll() {
        // Scheduled exit tasks and pending instance futures are not cancelled; they keep their own
        // encounter references.
        ENCOUNTERS.clear();
    }
}
