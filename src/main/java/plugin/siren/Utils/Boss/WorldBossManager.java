package plugin.siren.Utils.Boss;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CelestialEvents;
import plugin.siren.API.WorldBossEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Celestial.CelestialEventType;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.WorldBossConfig;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Land.LandProtectionManager;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Process-wide controller for the Calamity Beast world boss and the Event World Bosses.
 *
 * The Calamity Beast is announced through a {@link CelestialEventType} ("beast_omen") registered
 * with the shared {@link CelestialManager}, so only one event of any kind plays at a time.
 *
 * Lifecycle:
 *   IDLE --[startBoss: beast_omen celestial event starts]--> OMEN
 *   OMEN --[beast_omen celestial event ends]---------------> ACTIVE
 *   ACTIVE --[timeout / relocation budget exhausted]-------> RESOLUTION/TIMED_OUT --[no rewards]
 *   ACTIVE --[death]---------------------------------------> RESOLUTION/WON --[spirit_stone per tier]
 *   ACTIVE --[despawn or death after force-stop]-----------> RESOLUTION/VANISHED --[no rewards]
 *
 * {@link #startBoss} is the only place the beast_omen celestial event may start; any other start
 * of that type is cancelled by the pre-start listener.
 */
public final class WorldBossManager {

    /** CelestialEventType id for the boss omen. */
    public static final String BEAST_OMEN_ID = "beast_omen";

    /** Reward type key the manager inserts into {@link plugin.siren.Utils.Boss.WorldBossData.PendingReward}. */
    private static final String REWARD_TYPE_SPIRIT_STONE = "spirit_stone";

    /** XZ-plane distance within which a player counts as engaging the boss. */
    private static final double ENGAGEMENT_RADIUS_BLOCKS = 60.0;

    /** Number of random spawn positions tried before giving up. */
    private static final int MAX_SPAWN_ATTEMPTS = 12;

    /** Modifier key for the per-encounter MAX HP override. */
    private static final String MAX_HEALTH_MODIFIER_KEY = "Cultivation_WorldBoss_MaxHealth";

    /** Celestial event ids that, when they start and event bosses are enabled, may roll an Event World Boss. */
    private static final Set<String> PUBLIC_EVENT_IDS = Set.of(
            "spirit_tide",
            "meteor_shower",
            "blood_moon",
            "starfall_convergence"
    );

    /** Event World Boss role id -> name lang key. Unknown roles fall back to the generic boss name key. */
    private static final java.util.Map<String, String> EVENT_BOSS_NAME_KEYS = java.util.Map.of(
            "Cultivation_WorldBoss_TideLeviathan", "server.cultivation.npc.worldBoss.tideLeviathan.name",
            "Cultivation_WorldBoss_MeteorGolem", "server.cultivation.npc.worldBoss.meteorGolem.name",
            "Cultivation_WorldBoss_BloodmoonWolf", "server.cultivation.npc.worldBoss.bloodmoonWolf.name",
            "Cultivation_WorldBoss_StarfallSnapdragon", "server.cultivation.npc.worldBoss.starfallSnapdragon.name"
    );

    /**
     * Null until init runs. Until then no rewards are written or delivered.
     */
    private static Config<WorldBossData> dataFile;

    /** Currently-active encounter, or null if none. */
    @Nullable
    private static volatile WorldBossEncounter current;

    /** Wall-clock time at which the next auto-spawn attempt should fire. */
    private static volatile long nextAutoCheckAtMillis;

    /** In-flight omen encounter, set in {@link #startBoss} before the beast_omen event starts and
     *  promoted to {@link #current} by the celestial start listener. Null when no omen is in flight. */
    private static volatile WorldBossEncounter pendingOmenEncounter;

    /** True only while {@link #startBoss} is starting the beast_omen event. The pre-start listener
     *  cancels any beast_omen start that fires while this is false. */
    private static volatile boolean expectingCelestialStart;

    private static volatile boolean listenersRegistered;

    /**
     * Multiplier applied to the full lifecycle length (omen + timeout) before {@link #maybeAutoStart}
     * force-clears an encounter as stale without paying any reward. This only triggers for an
     * encounter whose world is no longer ticking it.
     */
    private static final float STALE_ENCOUNTER_GRACE_MULTIPLIER = 3.0f;

    private WorldBossManager() {}

    private record SpawnCandidate(@Nonnull String worldName, @Nonnull Vector3d position) {}

    public enum TickOutcome {
        /** No state change; nothing for the caller to do. */
        NONE,
        /** The encounter was relocated to a fresh spot. */
        RELOCATED,
        /** The encounter hit its timeout; caller must call {@link #resolveTimeout}. */
        TIMED_OUT
    }

    /**
     * Stores the data file, resets in-memory state, arms the auto-spawn timer, registers the
     * beast_omen celestial event type and, once per process, the celestial event listeners.
     */
    public static synchronized void init(@Nonnull Config<WorldBossData> file) {
        // All in-memory state is reset on every init. Pending rewards stay in the data file.
        dataFile = file;
        current = null;
        pendingOmenEncounter = null;
        expectingCelestialStart = false;
        pendingEventBossEventId = null;
        armNextAutoCheck();
        refreshType();
        // Static listeners are registered once per process. init may run again, and registering
        // again would dispatch each celestial event to this class twice.
        if (!listenersRegistered) {
            listenersRegistered = true;
            CelestialEvents.onPreCelestialEventStart(WorldBossManager::onPreCelestialEventStart);
            CelestialEvents.onCelestialEventStart(WorldBossManager::onCelestialEventStart);
            CelestialEvents.onCelestialEventEnd(WorldBossManager::onCelestialEventEnd);
        }
    }

    /**
     * Re-registers the {@code beast_omen} {@link CelestialEventType} from the current
     * {@link WorldBossConfig} values so duration and weather changes take effect.
     */
    public static void refreshType() {
        WorldBossConfig config = Cultivation.getWorldBossConfig().get();
        String weather = config.getOmenWeather();
        CelestialManager.registerEventType(new CelestialEventType(
                BEAST_OMEN_ID,
                "server.cultivation.boss.name",
                (weather == null || weather.isBlank())
                        ? "Cultivation_Celestial_CalamityOmen"
                        : weather,
                config.getOmenDurationMinutes(),
                0.0f,
                false));
    }

    /**
     * Cancels any beast_omen start that was not initiated by {@link #startBoss}.
     */
    private static void onPreCelestialEventStart(@Nonnull CelestialEvents.PreCelestialEventStartEvent event) {
        if (!BEAST_OMEN_ID.equals(event.type().id())) {
            return;
        }
        if (!expectingCelestialStart) {
            event.setCancelled(true);
        }
    }

    /**
     * For beast_omen: promotes the {@link #pendingOmenEncounter} into {@link #current} and fires
     * {@link WorldBossEvents.WorldBossStartEvent}; does nothing if no omen encounter is pending.
     * For a public celestial event: marks an Event World Boss roll as pending.
     */
    private static void onCelestialEventStart(@Nonnull CelestialEvents.CelestialEventStartEvent event) {
        String id = event.type().id();
        if (BEAST_OMEN_ID.equals(id)) {
            WorldBossEncounter encounter = pendingOmenEncounter;
            // Cleared before the null check so one pending encounter is promoted at most once. A
            // beast_omen start with nothing pending leaves current unchanged.
            pendingOmenEncounter = null;
            if (encounter == null) {
                return;
            }
            current = encounter;
            Cultivation.LOGGER.atInfo().log("Calamity Beast omen started: %s (world=%s, role=%s).", encounter.getId(), encounter.getWorldName(), encounter.getRoleId());
            WorldBossEvents.fireWorldBossStart(new WorldBossEvents.WorldBossStartEvent(
                    encounter.getId(), encounter.getWorldName(), encounter.getRoleId(), encounter.getPosition()));
            return;
        }

        // Not the beast omen: if a public celestial event just started, maybe roll an
        // Event World Boss for it. Deferred one tick (we are mid start-dispatch); the roll runs from
        // maybeStartPendingEventBoss() on the tick thread and re-checks CelestialManager.active() there.
        if (PUBLIC_EVENT_IDS.contains(id) && Cultivation.getWorldBossConfig().get().isEventBossEnabled()) {
            // Only the latest id is kept. If two public events start before the next tick, the
            // earlier one loses its roll.
            pendingEventBossEventId = id;
        }
    }

    /** Promotes an {@link WorldBossEncounter.Phase#OMEN} encounter into
     *  {@link WorldBossEncounter.Phase#ACTIVE} when the beast_omen event ends. */
    private static void onCelestialEventEnd(@Nonnull CelestialEvents.CelestialEventEndEvent event) {
        if (!BEAST_OMEN_ID.equals(event.type().id())) {
            return;
        }
        WorldBossEncounter e = current;
        // Only an OMEN encounter is promoted. An event boss is already ACTIVE and a resolved one
        // is in RESOLUTION, so a beast_omen end leaves both untouched.
        if (e == null || e.getPhase() != WorldBossEncounter.Phase.OMEN) {
            return;
        }
        e.enterActive();
        Cultivation.LOGGER.atInfo().log("Calamity Beast appeared: %s (world=%s, role=%s, pos=%s).",
                e.getId(), e.getWorldName(), e.getRoleId(), e.getPosition());
    }

    // Event World Boss - fires on a public celestial event, NOT the shared boss timer

    /** Celestial event id of a pending Event World Boss roll (the event that just started),
     *  or null when none is pending. Consumed on the next tick by {@link #maybeStartPendingEventBoss}. */
    @Nullable
    private static volatile String pendingEventBossEventId;

    /** The enabled flag, chance, role and reward multiplier configured for one public celestial event. */
    private record EventBossTuning(boolean enabled, float chancePercent,
                                   @Nullable String roleId, float rewardMultiplier) {}

    /**
     * The Event World Boss tuning for {@code eventId}, or null for an id that is not one of
     * the four public celestial events.
     */
    @Nullable
    private static EventBossTuning eventBossTuning(@Nonnull WorldBossConfig config, @Nonnull String eventId) {
        return switch (eventId) {
            case "spirit_tide" -> new EventBossTuning(
                    config.isEventBossSpiritTideEnabled(),
                    config.getEventBossSpiritTideChancePercent(),
                    config.getEventBossSpiritTideRoleId(),
                    config.getEventBossSpiritTideRewardMultiplier());
            case "meteor_shower" -> new EventBossTuning(
                    config.isEventBossMeteorShowerEnabled(),
                    config.getEventBossMeteorShowerChancePercent(),
                    config.getEventBossMeteorShowerRoleId(),
                    config.getEventBossMeteorShowerRewardMultiplier());
            case "blood_moon" -> new EventBossTuning(
                    config.isEventBossBloodMoonEnabled(),
                    config.getEventBossBloodMoonChancePercent(),
                    config.getEventBossBloodMoonRoleId(),
                    config.getEventBossBloodMoonRewardMultiplier());
            case "starfall_convergence" -> new EventBossTuning(
                    config.isEventBossStarfallConvergenceEnabled(),
                    config.getEventBossStarfallConvergenceChancePercent(),
                    config.getEventBossStarfallConvergenceRoleId(),
                    config.getEventBossStarfallConvergenceRewardMultiplier());
            default -> null;
        };
    }

    public static boolean hasPendingEventBoss() {
        return pendingEventBossEventId != null;
    }

    /**
     * If a public celestial event just started, roll its Event World Boss. The pending id is
     * always cleared. On success the encounter starts directly in ACTIVE at a random spawn point
     * (no omen phase) and the appearance is announced to the boss's world.
     */
    public static synchronized void maybeStartPendingEventBoss() {
        String eventId = pendingEventBossEventId;
        if (eventId == null) {
            return;
        }
        // Cleared before every check, so a failed roll or spawn is never retried. Each public
        // celestial event start gets exactly one roll.
        pendingEventBossEventId = null;

        // The event that just started must still be the active one and nothing else may be underway.
        CelestialEventType active = CelestialManager.active();
        // The event may have ended or been replaced by the time the tick runs. In that case the
        // roll is dropped.
        if (active == null || !eventId.equals(active.id())) {
            return;
        }
        if (current != null) {
            return;
        }

        WorldBossConfig config = Cultivation.getWorldBossConfig().get();
        EventBossTuning tuning = eventBossTuning(config, eventId);
        if (tuning == null || !tuning.enabled()) {
            return;
        }

        // The chance is clamped to 0..100 and scaled to 0..1. nextFloat is in [0, 1), so 0 never
        // spawns and 100 always passes. For example, 25 gives 0.25, and the roll passes only when
        // the draw is below 0.25.
        float chance = Math.max(0f, Math.min(100f, tuning.chancePercent())) / 100f;
        if (ThreadLocalRandom.current().nextFloat() >= chance) {
            return;
        }

        String roleId = tuning.roleId();
        // A negative index from NPCPlugin means the role is not registered. Skipping here avoids
        // creating an encounter for a boss that cannot spawn.
        if (roleId == null || roleId.isBlank() || NPCPlugin.get().getIndex(roleId) < 0) {
            Cultivation.LOGGER.atWarning().log("Event World Boss for '%s': unknown or blank role id '%s' - skipping this window.",
                    eventId, roleId);
            return;
        }

        // A null constraint lets the anchor be any eligible player in any world.
        SpawnCandidate spawn = selectSpawnPoint(config, null);
        if (spawn == null) {
            return;
        }
        WorldBossEvents.PreWorldBossStartEvent preEvent = new WorldBossEvents.PreWorldBossStartEvent(
                spawn.worldName(), roleId, spawn.position());
        if (!WorldBossEvents.firePreWorldBossStart(preEvent)) {
            return;
        }

        WorldBossEncounter encounter = new WorldBossEncounter(
                java.util.UUID.randomUUID().toString(),
                spawn.worldName(),
                roleId,
                spawn.position(),
                eventId,
                Math.max(0f, tuning.rewardMultiplier()),
                Math.max(0, config.getEventBossMinContributionRealm()));
        // Event bosses skip the omen phase.
        encounter.enterActive();
        current = encounter;
        Cultivation.LOGGER.atInfo().log("Event World Boss appeared: %s (event=%s, world=%s, role=%s).",
                encounter.getId(), eventId, encounter.getWorldName(), encounter.getRoleId());
        WorldBossEvents.fireWorldBossStart(new WorldBossEvents.WorldBossStartEvent(
                encounter.getId(), encounter.getWorldName(), encounter.getRoleId(), encounter.getPosition()));
        announceEventBossAppeared(encounter);
    }

    /** The boss's name lang key from {@link #EVENT_BOSS_NAME_KEYS} when known, otherwise the
     *  generic boss name key. Shared by the appear/defeat/escape broadcasts. */
    @Nonnull
    public static String eventBossNameKey(@Nonnull String roleId) {
        // An unknown role falls back to the shared boss name key used for the Calamity Beast.
        return EVENT_BOSS_NAME_KEYS.getOrDefault(roleId, "server.cultivation.boss.name");
    }

    /** Broadcasts the boss's appearance to every player in the boss's world. No-op if that world is gone. */
    private static void announceEventBossAppeared(@Nonnull WorldBossEncounter encounter) {
        World world = Universe.get().getWorld(encounter.getWorldName());
        if (world == null) {
            return;
        }
        Message message = Text.of("server.cultivation.boss.playerMsg.eventBossAppeared")
                .param("boss", Text.of(eventBossNameKey(encounter.getRoleId())));
        java.util.UUID worldUuid = world.getWorldConfig().getUuid();
        for (PlayerRef player : Universe.get().getPlayers()) {
            // Only valid players whose world UUID matches the boss's world receive the broadcast.
            if (player == null || !player.isValid() || !worldUuid.equals(player.getWorldUuid())) {
                continue;
            }
            player.sendMessage(message);
        }
    }

    /** Broadcasts the boss's escape to every player in the boss's world. No-op if that world is gone. */
    private static void announceEventBossEscaped(@Nonnull WorldBossEncounter encounter) {
        World world = Universe.get().getWorld(encounter.getWorldName());
        if (world == null) {
            return;
        }
        Message message = Text.of("server.cultivation.boss.playerMsg.eventBossEscaped")
                .param("boss", Text.of(eventBossNameKey(encounter.getRoleId())));
        java.util.UUID worldUuid = world.getWorldConfig().getUuid();
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player == null || !player.isValid() || !worldUuid.equals(player.getWorldUuid())) {
                continue;
            }
            player.sendMessage(message);
        }
    }

    /**
     * Attempts to start the Calamity Beast omen and set up a pending encounter. Returns
     * true on success. {@code forcedByAdmin} is passed on to
     * {@link CelestialManager#startEventIfIdle}.
     */
    public static synchronized boolean startBoss(boolean forcedByAdmin) {
        WorldBossConfig config = Cultivation.getWorldBossConfig().get();
        if (!config.isBossEnabled()) {
            return false;
        }
        if (current != null) {
            return false;
        }
        // Any running celestial event blocks the omen, so only one celestial event plays at a
        // time.
        if (CelestialManager.active() != null) {
            return false;
        }

        SpawnCandidate spawn = selectSpawnPoint(config, null);
        if (spawn == null) return false;

        String roleId = pickRoleId(config);
        if (roleId == null) {
            return false;
        }

        WorldBossEvents.PreWorldBossStartEvent preEvent = new WorldBossEvents.PreWorldBossStartEvent(
                spawn.worldName(), roleId, spawn.position());
        if (!WorldBossEvents.firePreWorldBossStart(preEvent)) {
            return false;
        }

        WorldBossEncounter encounter = new WorldBossEncounter(
                java.util.UUID.randomUUID().toString(),
                spawn.worldName(), roleId, spawn.position());

        // Re-register beast_omen from the current config right before use so an admin edit to
        // duration/weather takes effect for this bout without reloading the plugin.
        refreshType();
        CelestialEventType type = CelestialManager.getType(BEAST_OMEN_ID);
        // If the type is missing, nothing has been changed yet: no pending encounter is set and
        // the omen is not started.
        if (type == null) {
            return false;
        }

        // Mark the start as intentional so the pre-start listener lets it through; the start
        // listener promotes the pending encounter to current. The flag is cleared afterwards.
        pendingOmenEncounter = encounter;
        // Set only around startEventIfIdle and cleared in the finally block. The pre-start
        // listener lets beast_omen through only while this is true, so its dispatch has to happen
        // inside that call. Any later beast_omen start is cancelled.
        expectingCelestialStart = true;
        boolean started;
        try {
            started = CelestialManager.startEventIfIdle(type, forcedByAdmin);
        } finally {
            expectingCelestialStart = false;
        }
        if (!started) {
            // A start that failed or was cancelled must not leave an encounter waiting. Otherwise
            // the next beast_omen start would promote this old spawn point and role.
            pendingOmenEncounter = null;
        }
        return started;
    }

    /**
     * Called once per tick. Force-clears a stale encounter, then tries to start a boss once the
     * auto-spawn timer has elapsed (if the boss is enabled) and re-arms the timer.
     */
    public static synchronized void maybeAutoStart() {
        WorldBossEncounter stale = current;
        if (stale != null && stale.getPhase() != WorldBossEncounter.Phase.RESOLUTION) {
            WorldBossConfig staleCheckConfig = Cultivation.getWorldBossConfig().get();
            // The ceiling is (omen + timeout) minutes times 3, and the sum is at least 1 minute.
            // For example, omen 5 + timeout 30 = 35 min, times 3 = 105 min = 6,300,000 ms after
            // creation.
            long ceilingMillis = (long) (Math.max(1f,
                    staleCheckConfig.getOmenDurationMinutes() + staleCheckConfig.getTimeoutMinutes())
                    * STALE_ENCOUNTER_GRACE_MULTIPLIER * 60_000f);
            if (System.currentTimeMillis() - stale.getCreatedAtMillis() > ceilingMillis) {
                Cultivation.LOGGER.atWarning().log(
                        "World boss %s (role=%s) force-cleared as stale "
                                + "(world=%s never re-ticked it) - no reward paid.",
                        stale.getId(), stale.getRoleId(), stale.getWorldName());
                // resolveTimeout clears current. That lets the auto-start below begin a new boss
                // in this same tick.
                resolveTimeout(stale);
            }
        }
        WorldBossConfig config = Cultivation.getWorldBossConfig().get();
        if (!config.isBossEnabled()) {
            return;
        }
        // The timer is not re-armed while the boss is disabled. Once the boss is enabled again
        // after the deadline has passed, the next tick attempts a start at once.
        if (System.currentTimeMillis() < nextAutoCheckAtMillis) {
            return;
        }
        startBoss(false);
        // The timer is re-armed whether or not startBoss succeeded. A failed attempt waits a full
        // new interval rather than retrying every tick.
        armNextAutoCheck();
    }

    private static void armNextAutoCheck() {
        WorldBossConfig config = Cultivation.getWorldBossConfig().get();
        // min is at least 1 minute and never above the configured max. If min exceeds max, both
        // collapse to the max. For example, 30..60 draws a uniform 30-60 minutes, 60..30 gives a
        // fixed 30, and 0..0 gives a fixed 1.
        float min = Math.max(1f, Math.min(config.getIntervalMinMinutes(), config.getIntervalMaxMinutes()));
        float max = Math.max(min, config.getIntervalMaxMinutes());
        float minutes = min + ThreadLocalRandom.current().nextFloat() * (max - min);
        nextAutoCheckAtMillis = System.currentTimeMillis() + (long) (minutes * 60_000f);
    }

    /**
     * Per-tick advance of the given encounter while it is in {@code ACTIVE} phase. Times out an
     * event boss whose celestial event is no longer active or any boss past its timeout. On the
     * relocation check cadence it tests engagement; an unengaged boss is relocated near another
     * player in the same world, or timed out once its relocation budget is spent.
     */
    @Nonnull
    public static synchronized TickOutcome tickEncounter(@Nonnull WorldBossEncounter encounter, float dt) {
        // A force-stopped boss is frozen here: it neither times out nor relocates. It ends only
        // through resolveVanished, or through resolveVictory routing to it.
        if (encounter.getPhase() != WorldBossEncounter.Phase.ACTIVE || encounter.isForceStopped()) {
            return TickOutcome.NONE;
        }

        // An event boss escapes the moment its celestial event ends, without waiting out its own timeout.
        String celestialEventId = encounter.getCelestialEventId();
        // Checked before the timeout so an event boss escapes as soon as its event is gone. This
        // includes the case where a different celestial event has replaced it.
        if (celestialEventId != null) {
            CelestialEventType active = CelestialManager.active();
            if (active == null || !celestialEventId.equals(active.id())) {
                return TickOutcome.TIMED_OUT;
            }
        }

        WorldBossConfig config = Cultivation.getWorldBossConfig().get();
        // The timeout is at least 1 minute (60 s), measured from entering ACTIVE.
        float timeoutSeconds = Math.max(1f, config.getTimeoutMinutes()) * 60f;
        if (encounter.activeElapsedSeconds() >= timeoutSeconds) {
            return TickOutcome.TIMED_OUT;
        }

        // Engagement is tested only on the relocation-check cadence, not on every tick.
        if (!encounter.advanceRelocationCheckTimer(dt, config.getRelocationCheckSeconds())) {
            return TickOutcome.NONE;
        }
        boolean engaged = isEngaged(encounter);
        // Runs after isEngaged, which reads hasEngagementGrown. Keep this order so the check sees
        // the state left by the previous check.
        encounter.markEngagementChecked();
        if (engaged) {
            return TickOutcome.NONE;
        }

        // With maxRelocations of 0 (or negative), the first unengaged check times the boss out.
        // With 3, the fourth unengaged check times it out.
        if (encounter.getRelocationCount() >= Math.max(0, config.getMaxRelocations())) {
            return TickOutcome.TIMED_OUT;
        }
        // Relocation stays in the boss's current world. If no spot is found, nothing changes and
        // the next cadence tries again without using up budget.
        SpawnCandidate candidate = selectSpawnPoint(config, encounter.getWorldName());
        if (candidate == null) return TickOutcome.NONE;
        encounter.relocateTo(candidate.position());
        return TickOutcome.RELOCATED;
    }

    /**
     * True if the encounter reports grown engagement, or if any player in the encounter's world is
     * within {@link #ENGAGEMENT_RADIUS_BLOCKS} (XZ-plane) of the boss.
     */
    private static boolean isEngaged(@Nonnull WorldBossEncounter encounter) {
        if (encounter.hasEngagementGrown()) {
            return true;
        }
        World world = Universe.get().getWorld(encounter.getWorldName());
        if (world == null) return false;
        java.util.UUID worldUuid = world.getWorldConfig().getUuid();
        Vector3d bossPos = encounter.getPosition();
        for (PlayerRef ref : Universe.get().getPlayers()) {
            if (ref == null || !ref.isValid()) continue;
            if (!worldUuid.equals(ref.getWorldUuid())) continue;
            Vector3d playerPos = ref.getTransform().getPosition();
            double dx = playerPos.x - bossPos.x;
            double dz = playerPos.z - bossPos.z;
            // Squared distances are compared to avoid a square root. 60² = 3600, so a player at dx
            // 40, dz 40 (3200) counts, while dx 50, dz 40 (4100) does not. Height is ignored.
            if (dx * dx + dz * dz <= ENGAGEMENT_RADIUS_BLOCKS * ENGAGEMENT_RADIUS_BLOCKS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks a random eligible online player as anchor and samples positions at a random angle and
     * a distance between the configured min and max radius from them. Positions on protected land
     * or without ground are skipped. The returned position is one block above the ground height.
     * Returns null if no eligible player or no usable position is found within
     * {@link #MAX_SPAWN_ATTEMPTS}.
     */
    @Nullable
    private static SpawnCandidate selectSpawnPoint(@Nonnull WorldBossConfig config,
                                                   @Nullable String worldNameConstraint) {
        PlayerRef anchor = pickEligibleAnchor(worldNameConstraint);
        if (anchor == null) {
            return null;
        }
        // An anchor whose world cannot be resolved fails the whole selection; no other player is
        // tried.
        World world = anchor.getWorldUuid() == null ? null : Universe.get().getWorld(anchor.getWorldUuid());
        if (world == null) return null;
        Vector3d anchorPos = anchor.getTransform().getPosition();
        // The radii are clamped so 1 <= min <= max, and a swapped pair collapses to the smaller
        // value. For example, 40..80 samples a distance in [40, 80) blocks from the anchor.
        int minRadius = Math.max(1, Math.min(config.getSpawnMinRadiusBlocks(), config.getSpawnMaxRadiusBlocks()));
        int maxRadius = Math.max(minRadius, config.getSpawnMaxRadiusBlocks());

        for (int attempt = 0; attempt < MAX_SPAWN_ATTEMPTS; attempt++) {
            double angle = ThreadLocalRandom.current().nextDouble() * 2.0 * Math.PI;
            double distance = minRadius + ThreadLocalRandom.current().nextDouble() * (maxRadius - minRadius);
            // The offset is rounded to whole blocks before the protection and ground lookups,
            // which work on block coordinates.
            int blockX = (int) Math.round(anchorPos.x + Math.cos(angle) * distance);
            int blockZ = (int) Math.round(anchorPos.z + Math.sin(angle) * distance);
            // Protected ground is rejected before the height lookup. A blocked sample still uses
            // up one of the MAX_SPAWN_ATTEMPTS.
            if (isSpawnCandidateBlocked(world.getName(), blockX, blockZ)) {
                continue;
            }
            Integer groundY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
            if (groundY == null) {
                continue;
            }
            // +0.5 centres the boss on the block, and +1 places it on top of the ground block
            // rather than inside it.
            return new SpawnCandidate(world.getName(), new Vector3d(blockX + 0.5, groundY + 1.0, blockZ + 0.5));
        }
        return null;
    }

    private static boolean isSpawnCandidateBlocked(@Nonnull String worldName, int blockX, int blockZ) {
        // Sect holdings, dwellings and secret realm sites are keyed by chunk. Land claims are
        // checked with the block coordinates.
        int chunkX = ChunkUtil.chunkCoordinate(blockX);
        int chunkZ = ChunkUtil.chunkCoordinate(blockZ);
        if (SectManager.getSectHolding(worldName, chunkX, chunkZ) != null) {
            return true;
        }
        if (DwellingManager.isEnabled()
                && DwellingManager.getDwellingAt(worldName, chunkX, chunkZ) != null) {
            return true;
        }
        if (SecretRealmManager.isEnabled()
                && SecretRealmManager.findSite(worldName, chunkX, chunkZ) != null) {
            return true;
        }
        return LandProtectionManager.isClaimed(worldName, blockX, blockZ);
    }

    @Nullable
    private static PlayerRef pickEligibleAnchor(@Nullable String worldNameConstraint) {
        List<PlayerRef> eligible = new ArrayList<>();
        for (PlayerRef ref : Universe.get().getPlayers()) {
            if (ref == null || !ref.isValid()) continue;
            if (ref.getWorldUuid() == null) continue;
            World playerWorld = Universe.get().getWorld(ref.getWorldUuid());
            // Never spawn the boss in the Heavenly Realm or Sea of Consciousness worlds.
            if (playerWorld != null && HeavenlyRealmManager.isHeavenlyWorld(playerWorld.getName())) {
                continue;
            }
            if (playerWorld != null && SeaOfConsciousnessManager.isSeaWorld(playerWorld.getName())) {
                continue;
            }
            if (worldNameConstraint != null
                    && (playerWorld == null || !worldNameConstraint.equals(playerWorld.getName()))) {
                continue;
            }
            eligible.add(ref);
        }
        if (eligible.isEmpty()) return null;
        // Each eligible player is equally likely to be the anchor, regardless of how many players
        // share a world.
        return eligible.get(ThreadLocalRandom.current().nextInt(eligible.size()));
    }

    @Nullable
    private static String pickRoleId(@Nonnull WorldBossConfig config) {
        List<String> ids = new ArrayList<>();
        String csv = config.getRoleIds();
        if (csv != null) {
            // Blank entries are dropped. A role listed twice is twice as likely to be picked. A
            // null or all-blank list means no boss starts.
            for (String part : csv.split(",")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) ids.add(trimmed);
            }
        }
        if (ids.isEmpty()) {
            return null;
        }
        return ids.get(ThreadLocalRandom.current().nextInt(ids.size()));
    }

    @Nullable
    public static WorldBossEncounter getCurrent() {
        return current;
    }

    /** Marks current encounter as force-stopped. Returns true if there was one to stop. */
    public static synchronized boolean stopCurrent() {
        if (current == null) {
            return false;
        }
        // The encounter stays current after a force-stop. It is cleared only when it is resolved,
        // or by completeEncounter.
        current.forceStop();
        return true;
    }

    /** Drops the current encounter reference and leaves disk intact (any pending rewards stay). */
    public static synchronized void completeEncounter(@Nonnull String encounterId) {
        // Only the matching encounter is dropped, and no resolve event fires.
        if (current != null && current.getId().equals(encounterId)) {
            current = null;
        }
    }

    /**
     * Resolves the encounter as won, computes per-contributor spirit-stone rewards by tier, persists
     * them as pending rewards, fires {@link WorldBossEvents.WorldBossResolveEvent}, and clears
     * {@link #current}. An encounter that was already force-stopped is routed through
     * {@link #resolveVanished} instead and grants nothing.
     */
    public static synchronized void resolveVictory(@Nonnull WorldBossEncounter encounter) {
        // Each resolve method returns early on RESOLUTION. Whichever runs first decides the result
        // and the rewards.
        if (encounter.getPhase() == WorldBossEncounter.Phase.RESOLUTION) {
            return;
        }
        if (encounter.isForceStopped()) {
            Cultivation.LOGGER.atInfo().log("Calamity Beast %s died after being force-stopped "
                    + "(world=%s) - routed to no-reward resolution.",
                    encounter.getId(), encounter.getWorldName());
            resolveVanished(encounter);
            return;
        }
        // The phase is entered before rewards are written, so a repeated or competing resolve call
        // returns early instead of paying twice.
        encounter.enterResolution(WorldBossEncounter.Result.WON);

        WorldBossConfig config = Cultivation.getWorldBossConfig().get();
        List<int[]> tiers = parseTiers(config.getRewardContributionTiers());
        List<UUID> rewardedContributors = new ArrayList<>();
        // With no data file or no valid tiers, the encounter still resolves as WON and is
        // announced, but no rewards are written.
        if (dataFile != null && !tiers.isEmpty()) {
            long now = System.currentTimeMillis();
            float rewardMultiplier = encounter.getRewardMultiplier();
            for (Map.Entry<UUID, Float> e : encounter.getContributions().entrySet()) {
                // The payout is the tier value scaled by the encounter's reward multiplier.
                int reward = Math.round(rewardForContribution(tiers, e.getValue()) * rewardMultiplier);
                if (reward <= 0) {
                    continue;
                }
                dataFile.get().addPendingReward(
                        new WorldBossData.PendingReward(e.getKey().toString(), REWARD_TYPE_SPIRIT_STONE, reward, now));
                rewardedContributors.add(e.getKey());
            }
            // Saved once after all contributors have been written. Delivery below drains from this
            // saved state.
            dataFile.save();
        }

        Cultivation.LOGGER.atInfo().log("Calamity Beast %s WON (world=%s, contributors=%d).",
                encounter.getId(), encounter.getWorldName(), encounter.getContributions().size());

        // The resolve event fires and current is cleared before delivery and the broadcast.
        finish(encounter);

        // Deliver to contributors online right now, on their world thread. Offline contributors
        // keep the pending-reward entry written above.
        deliverToOnlineContributors(rewardedContributors);
        // Defeat broadcast to the players in the boss's world.
        announceDefeat(encounter);
    }

    /**
     * For each online contributor in {@code uuids}, schedules the pending-reward drain on the
     * contributor's world thread. An offline contributor keeps the pending entry
     * {@link #resolveVictory} wrote.
     */
    private static void deliverToOnlineContributors(@Nonnull List<UUID> uuids) {
        for (UUID uuid : uuids) {
            PlayerRef playerRef = Universe.get().getPlayer(uuid);
            if (playerRef == null || !playerRef.isValid()) {
                continue;
            }
            UUID worldUuid = playerRef.getWorldUuid();
            if (worldUuid == null) {
                continue;
            }
            World world = Universe.get().getWorld(worldUuid);
            if (world == null) {
                continue;
            }
            // Inventory changes run on the contributor's world thread. Their player and entity
            // refs are looked up again there because the player may have left or changed worlds
            // since scheduling.
            world.execute(() -> {
                PlayerRef liveRef = Universe.get().getPlayer(uuid);
                if (liveRef == null || !liveRef.isValid()) {
                    return; // disconnected before the world thread ran: pending entry stands
                }
                Ref<EntityStore> ref = liveRef.getReference();
                if (ref == null || !ref.isValid()) {
                    return;
                }
                Store<EntityStore> store = ref.getStore();
                deliverPendingRewards(store, ref, uuid);
            });
        }
    }

    /** Broadcasts the defeat to the players in the boss's world: an Event Boss gets the named
     *  defeat line, the Calamity Beast the generic one. No-op when the boss's world is gone. */
    private static void announceDefeat(@Nonnull WorldBossEncounter encounter) {
        World world = Universe.get().getWorld(encounter.getWorldName());
        if (world == null) {
            return;
        }
        Message message = encounter.isEventBoss()
                ? Text.of("server.cultivation.boss.playerMsg.eventBossDefeated")
                        .param("boss", Text.of(eventBossNameKey(encounter.getRoleId())))
                : Text.of("server.cultivation.boss.playerMsg.defeated");
        java.util.UUID worldUuid = world.getWorldConfig().getUuid();
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player == null || !player.isValid() || !worldUuid.equals(player.getWorldUuid())) {
                continue;
            }
            player.sendMessage(message);
        }
    }

    /** Resolves the encounter as vanished. No rewards. */
    public static synchronized void resolveVanished(@Nonnull WorldBossEncounter encounter) {
        if (encounter.getPhase() == WorldBossEncounter.Phase.RESOLUTION) {
            return;
        }
        encounter.enterResolution(WorldBossEncounter.Result.VANISHED);
        Cultivation.LOGGER.atInfo().log("Calamity Beast %s VANISHED (world=%s) - no rewards paid.",
                encounter.getId(), encounter.getWorldName());
        finish(encounter);
    }

    /** Resolves the encounter as timed out. No rewards. */
    public static synchronized void resolveTimeout(@Nonnull WorldBossEncounter encounter) {
        if (encounter.getPhase() == WorldBossEncounter.Phase.RESOLUTION) {
            return;
        }
        encounter.enterResolution(WorldBossEncounter.Result.TIMED_OUT);
        if (encounter.getCelestialEventId() != null) {
            // An Event World Boss timing out means it escaped; announce it to the boss's world.
            Cultivation.LOGGER.atInfo().log("Event World Boss %s TIMED_OUT (event=%s, world=%s) - escaped.",
                    encounter.getId(), encounter.getCelestialEventId(), encounter.getWorldName());
            announceEventBossEscaped(encounter);
        } else {
            Cultivation.LOGGER.atInfo().log("Calamity Beast %s TIMED_OUT (world=%s).",
                    encounter.getId(), encounter.getWorldName());
        }
        finish(encounter);
    }

    private static void finish(@Nonnull WorldBossEncounter encounter) {
        WorldBossEncounter.Result result = encounter.getResult();
        // An encounter without a result fires no resolve event, but current is still cleared.
        if (result != null) {
            WorldBossEvents.fireWorldBossResolve(new WorldBossEvents.WorldBossResolveEvent(
                    encounter.getId(), encounter.getWorldName(), encounter.getRoleId(), result,
                    encounter.getContributions().size(), encounter.totalContribution()));
        }
        // current is cleared only if it is this encounter. Resolving a different or older
        // encounter leaves a newer boss in place.
        if (current != null && current.getId().equals(encounter.getId())) {
            current = null;
        }
    }

    @Nonnull
    private static List<int[]> parseTiers(@Nullable String csv) {
        List<int[]> tiers = new ArrayList<>();
        if (csv == null || csv.isBlank()) {
            return tiers;
        }
        for (String part : csv.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) continue;
            String[] halves = trimmed.split(":");
            // Entries such as "10", "10:20:30" or "a:5" are skipped, and the other tiers are still
            // used.
            if (halves.length != 2) continue;
            try {
                int threshold = Integer.parseInt(halves[0].trim());
                int reward = Integer.parseInt(halves[1].trim());
                tiers.add(new int[] { threshold, reward });
            } catch (NumberFormatException ignored) {
                // skip malformed tier
            }
        }
        // Tiers are sorted ascending by threshold so rewardForContribution can stop at the first
        // threshold not met. List.sort is stable, so with equal thresholds the later entry in the
        // config wins.
        tiers.sort((a, b) -> Integer.compare(a[0], b[0]));
        return tiers;
    }

    private static int rewardForContribution(@Nonnull List<int[]> ascendingTiers, float contribution) {
        int reward = 0;
        for (int[] tier : ascendingTiers) {
            // A contribution below every threshold earns 0. For example, with tiers 10:50 and
            // 100:200, 9 earns 0, 10 earns 50, and 99.5 earns 50.
            if (contribution >= tier[0]) {
                reward = tier[1];
            } else {
                break;
            }
        }
        return reward;
    }

    /**
     * Drains pending rewards for the given player and credits matching spirit stones into their
     * inventory. Returns the number of reward entries actually granted.
     *
     * If a reward fails to fit (inventory full), it is re-added to disk so a later delivery can
     * try again; the player is messaged so they know to clear a slot.
     */
    public static synchronized int deliverPendingRewards(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UUID uuid) {
        if (dataFile == null) return 0;
        // Draining removes every entry for this player. Entries of another type, or with a
        // non-positive amount, are skipped below and, having been drained, are not written back.
        List<WorldBossData.PendingReward> rewards = dataFile.get().drainRewardsFor(uuid.toString());
        if (rewards.isEmpty()) return 0;

        int granted = 0;
        int totalAmountGranted = 0;
        boolean anyFailedToFit = false;
        for (WorldBossData.PendingReward reward : rewards) {
            if (!REWARD_TYPE_SPIRIT_STONE.equals(reward.getRewardType())) continue;
            if (reward.getAmount() <= 0) continue;
            if (grantSpiritStones(accessor, ref, reward.getAmount())) {
                granted++;
                totalAmountGranted += reward.getAmount();
            } else {
                anyFailedToFit = true;
                // A reward that does not fit is written back with its original grant time, so it
                // can be retried on a later delivery.
                dataFile.get().addPendingReward(new WorldBossData.PendingReward(
                        reward.getPlayerUuid(), reward.getRewardType(), reward.getAmount(),
                        reward.getGrantedAtMillis()));
            }
        }
        // One save covers both the drain and any entries written back.
        dataFile.save();

        if (totalAmountGranted > 0 || anyFailedToFit) {
            // Each message is sent only if the player component is present and valid. The grant
            // itself does not depend on it.
            PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef != null && playerRef.isValid()) {
                if (totalAmountGranted > 0) {
                    playerRef.sendMessage(Text.of("server.cultivation.boss.playerMsg.rewardDelivered")
                            .param("amount", String.valueOf(totalAmountGranted)));
                }
                if (anyFailedToFit) {
                    playerRef.sendMessage(Text.of("server.cultivation.boss.playerMsg.rewardFailed"));
                }
            }
        }
        return granted;
    }

    /** Tries to add {@code amount} spirit stones: hotbar first, then storage. Returns true on success. */
    private static boolean grantSpiritStones(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            int amount) {
        ItemStack stack = new ItemStack("Cultivation_SpiritStone", amount);
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        // Storage is tried only if the whole stack could not be granted to the hotbar.
        if (hotbar != null && MarketCurrency.grantItem(hotbar.getInventory(), stack)) {
            return true;
        }
        InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
        return storage != null && MarketCurrency.grantItem(storage.getInventory(), stack);
    }

    /**
     * Applies the per-encounter MAX Health override so the stat's max becomes {@code desiredMax},
     * then fills health to the new max. No-op for a non-positive target, a missing health stat,
     * or when the max already matches.
     */
    public static void applyMaxHealthOverride(@Nonnull EntityStatMap statMap, float desiredMax) {
        // A non-positive target would leave the boss with no health, so it is ignored.
        if (desiredMax <= 0f) return;
        int healthIndex = DefaultEntityStatTypes.getHealth();
        EntityStatValue health = statMap.get(healthIndex);
        if (health == null) return;
        // Signed delta so we can also reduce the max if desiredMax < current.
        float delta = desiredMax - health.getMax();
        if (delta == 0f) return;
        StaticModifier mod = new StaticModifier(Modifier.ModifierTarget.MAX, StaticModifier.CalculationType.ADDITIVE, delta);
        statMap.putModifier(healthIndex, MAX_HEALTH_MODIFIER_KEY, mod);
        // Snap to the new max so the boss spawns at full health.
        statMap.maximizeStatValue(healthIndex);
    }

    /** Test/admin hook: drop in-memory state.
     *  Pending rewards on disk are preserved. */
    public static synchronized void clearAll() {
        current = null;
        pendingOmenEncounter = null;
        expectingCelestialStart = false;
        armNextAutoCheck();
    }
}
