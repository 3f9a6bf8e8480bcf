package plugin.siren.Utils.Celestial;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CelestialEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.Utils.Config.CelestialConfig;
import plugin.siren.Utils.Text;

/**
 * Server-wide celestial events. At a random interval a weighted-random enabled event type is
 * started; it is announced to all players, fires the {@link CelestialEvents} hooks, and ends after
 * its duration. While an event is active, the multiplier accessors below report its effects.
 */
public final class CelestialManager {

    private CelestialManager() {}

    /** Title display timing for event start announcements. */
    private static final float TITLE_DURATION_SECONDS = 6.0F;
    /**
     * Used for both the fade-in and the fade-out of the title.
     */
    private static final float TITLE_FADE_SECONDS = 1.0F;

    /** A currently-running celestial event. */
    private record ActiveEvent(@Nonnull CelestialEventType type, long startedAtMillis, long endsAtMillis, boolean forcedByAdmin) {}

    /** Identity of a chunk within a world, for {@link #METEOR_BOOSTED}'s key. */
    private record MeteorKey(long worldSeed, long chunkIndex) {}

    /** A meteor-hit chunk's original SpiritVein values, captured before the temporary boost overwrote them - restored by {@link #applyMeteorOverlay}. */
    private record MeteorOriginal(int tier, float maxQi) {}

    /** All registered types, keyed by trimmed, lower-cased id. */
    private static final Map<String, CelestialEventType> TYPES = new ConcurrentHashMap<>();

    /** The one currently-active celestial event, or null if none is running. */
    @Nullable
    private static volatile ActiveEvent activeEvent;

    /** Epoch millis when the next event becomes eligible to start. */
    private static volatile long nextEventAtMillis;

    /** Players currently marked as wearing the active celestial event. */
    private static final Set<UUID> WEARING = ConcurrentHashMap.newKeySet();

    /**
     * Per-chunk Meteor Shower overlay state: every chunk {@link #applyMeteorOverlay} has boosted
     * whose original SpiritVein values are still held, so they can be restored once the chunk is
     * no longer a meteor site. Cleared wholesale by {@link #init} and {@link #clearAll}.
     */
    private static final Map<MeteorKey, MeteorOriginal> METEOR_BOOSTED = new ConcurrentHashMap<>();

    /**
     * Clears all state, registers the four built-in types from {@link CelestialConfig} and arms
     * the first scheduled interval.
     */
    public static synchronized void init() {
        // Clearing first drops any types registered before init; only the four built-ins come
        // back.
        TYPES.clear();
        // The running event is dropped without an end announcement or end hook.
        activeEvent = null;
        WEARING.clear();
        // Saved originals are discarded, so chunks still boosted at this point keep their boosted
        // values.
        METEOR_BOOSTED.clear();
        refreshBuiltinTypes();
        armNextEvent();
    }

    /**
     * Register (or replace) an event type by its trimmed, lower-cased id. Types with a null or
     * blank id are ignored.
     */
    public static void registerEventType(@Nonnull CelestialEventType type) {
        String id = type.id();
        if (id == null || id.isBlank()) return;
        // The stored record keeps its raw id, so an id like " Blood_Moon " still misses the
        // multiplier checks, which compare that raw id.
        TYPES.put(id.trim().toLowerCase(Locale.ROOT), type);
    }

    @Nonnull
    public static Collection<CelestialEventType> allTypes() {
        // Built-ins are re-registered on every read, so a custom type registered under a built-in
        // id is overwritten here by the config version.
        refreshBuiltinTypes();
        // This is a live view of the concurrent map, not a snapshot.
        return TYPES.values();
    }

    @Nullable
    public static CelestialEventType getType(@Nonnull String id) {
        refreshBuiltinTypes();
        return TYPES.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Re-registers the four built-in types from the current config, so they are always present
     * and follow config changes without a restart.
     */
    private static void refreshBuiltinTypes() {
        CelestialConfig config = Cultivation.getCelestialConfig().get();
        registerEventType(new CelestialEventType(
                CelestialEventType.SPIRIT_TIDE_ID,
                "server.cultivation.celestial.name.spiritTide",
                resolveWeather(config.getSpiritTideWeather(), "Cultivation_Celestial_SpiritTide"),
                config.getSpiritTideDurationMinutes(),
                config.getSpiritTideWeight(),
                config.isSpiritTideEnabled()));
        registerEventType(new CelestialEventType(
                CelestialEventType.METEOR_SHOWER_ID,
                "server.cultivation.celestial.name.meteorShower",
                resolveWeather(config.getMeteorShowerWeather(), "Cultivation_Celestial_MeteorShower"),
                config.getMeteorShowerDurationMinutes(),
                config.getMeteorShowerWeight(),
                config.isMeteorShowerEnabled()));
        registerEventType(new CelestialEventType(
                CelestialEventType.BLOOD_MOON_ID,
                "server.cultivation.celestial.name.bloodMoon",
                resolveWeather(config.getBloodMoonWeather(), "Cultivation_Celestial_BloodMoon"),
                config.getBloodMoonDurationMinutes(),
                config.getBloodMoonWeight(),
                config.isBloodMoonEnabled()));
        registerEventType(new CelestialEventType(
                CelestialEventType.STARFALL_CONVERGENCE_ID,
                "server.cultivation.celestial.name.starfallConvergence",
                resolveWeather(config.getStarfallConvergenceWeather(), "Cultivation_Celestial_StarfallConvergence"),
                config.getStarfallConvergenceDurationMinutes(),
                config.getStarfallConvergenceWeight(),
                config.isStarfallConvergenceEnabled()));
    }

    /** Null/blank weather id in config means "use the shipped default", not "no weather". */
    @Nonnull
    private static String resolveWeather(@Nullable String configured, @Nonnull String fallback) {
        return configured == null || configured.isBlank() ? fallback : configured;
    }

    /**
     * Ends the active event if its lifetime has elapsed; otherwise, if no event is active and the
     * next scheduled time has arrived, picks one weighted-randomly from all enabled types and
     * starts it. Does nothing while celestial events are disabled.
     */
    public static synchronized void tick() {
        CelestialConfig config = Cultivation.getCelestialConfig().get();
        // While disabled, even an overdue active event is not ended; on re-enable it ends at the
        // next tick, and an overdue schedule starts an event right away.
        if (!config.isCelestialEnabled()) return;

        refreshBuiltinTypes();

        long now = System.currentTimeMillis();
        ActiveEvent current = activeEvent;

        if (current != null) {
            if (now >= current.endsAtMillis()) {
                endActiveInternal(false);
            }
            // Returning after an end means a new event never starts in the same tick; the end
            // re-armed a fresh interval.
            return;
        }

        if (now >= nextEventAtMillis) {
            CelestialEventType chosen = pickWeighted();
            if (chosen == null) {
                // No enabled types at all - keep waiting, try again next interval.
                armNextEvent();
                return;
            }
            startEventInternal(chosen, false);
        }
    }

    /**
     * Weighted-random selection over enabled types. Returns null if none are enabled with
     * positive weight.
     */
    @Nullable
    private static CelestialEventType pickWeighted() {
        List<CelestialEventType> candidates = new ArrayList<>();
        float totalWeight = 0f;
        for (CelestialEventType type : TYPES.values()) {
            if (type.enabled() && type.weight() > 0f) {
                candidates.add(type);
                totalWeight += type.weight();
            }
        }
        if (candidates.isEmpty() || totalWeight <= 0f) return null;

        // Example: weights 3 and 1 give a total of 4; rolls in [0,3) pick the first and [3,4) the
        // second. Which type gets which slice follows map order, but each type's share does not.
        float roll = ThreadLocalRandom.current().nextFloat() * totalWeight;
        float cursor = 0f;
        for (CelestialEventType type : candidates) {
            cursor += type.weight();
            if (roll < cursor) return type;
        }
        // Floating-point rounding safety net - return the last candidate rather than null so a
        // roll that somehow lands exactly at totalWeight still picks something.
        return candidates.get(candidates.size() - 1);
    }

    /** Arms {@link #nextEventAtMillis} a random offset within the configured interval window. */
    private static void armNextEvent() {
        CelestialConfig config = Cultivation.getCelestialConfig().get();
        // The minimum is at least one minute, and swapped bounds collapse onto the maximum; for
        // example, min 30 and max 10 give exactly 10, and 0 and 0 give 1.
        float min = Math.max(1f, Math.min(config.getCelestialIntervalMinMinutes(), config.getCelestialIntervalMaxMinutes()));
        float max = Math.max(min, config.getCelestialIntervalMaxMinutes());
        // nextFloat is below 1, so the maximum itself is never quite reached; for example, 20 to
        // 60 gives 20 up to nearly 60 minutes.
        float minutes = min + ThreadLocalRandom.current().nextFloat() * (max - min);
        nextEventAtMillis = System.currentTimeMillis() + (long) (minutes * 60_000f);
    }

    /**
     * Start a specific event immediately, regardless of its {@code enabled} flag. Any
     * currently-active event is ended first. Returns false if a pre-start listener cancelled it.
     */
    public static synchronized boolean startEvent(@Nonnull CelestialEventType type, boolean forcedByAdmin) {
        return startEventInternal(type, forcedByAdmin);
    }

    /**
     * Start a specific event immediately, but only if no event is currently active. Returns
     * whether it started.
     */
    public static synchronized boolean startEventIfIdle(@Nonnull CelestialEventType type, boolean forcedByAdmin) {
        if (activeEvent != null) return false;
        return startEventInternal(type, forcedByAdmin);
    }

    private static boolean startEventInternal(@Nonnull CelestialEventType type, boolean forcedByAdmin) {
        // A cancelled start re-arms the scheduler and returns false without announcing anything.
        CelestialEvents.PreCelestialEventStartEvent preEvent = new CelestialEvents.PreCelestialEventStartEvent(type, type.durationMinutes(), forcedByAdmin);
        if (!CelestialEvents.firePreCelestialEventStart(preEvent)) {
            // This also runs for explicit starts, so a cancelled admin start postpones the natural
            // schedule too.
            armNextEvent();
            return false;
        }

        // Replace semantics: a running event is ended first, with its own end announcement and
        // end event.
        if (activeEvent != null) {
            // The replaced event's end hook carries the new start's forcedByAdmin flag. Its re-arm
            // only matters after the new event ends, when the schedule is armed again.
            endActiveInternal(forcedByAdmin);
        }
        long now = System.currentTimeMillis();
        // Listeners may have changed the duration on preEvent, and it is clamped to at least half
        // a minute; for example, 10 minutes gives 600000 ms, and 0 gives 30000 ms.
        long endsAt = now + (long) (Math.max(0.5f, preEvent.durationMinutes()) * 60_000f);
        // Set before announcing and firing, so start listeners already see it through active().
        activeEvent = new ActiveEvent(type, now, endsAt, forcedByAdmin);

        announceStart(type, forcedByAdmin);
        CelestialEvents.fireCelestialEventStart(new CelestialEvents.CelestialEventStartEvent(type, now, endsAt, forcedByAdmin));
        return true;
    }

    /**
     * Force-end the currently-active event. No-op if none active; returns whether one was ended.
     */
    public static synchronized boolean endActiveEvent(boolean forcedByAdmin) {
        return endActiveInternal(forcedByAdmin);
    }

    private static boolean endActiveInternal(boolean forcedByAdmin) {
        ActiveEvent ended = activeEvent;
        if (ended == null) return false;
        // Cleared before the hook fires, so end listeners see active() return null.
        activeEvent = null;
        long now = System.currentTimeMillis();

        announceEnd(ended.type());
        CelestialEvents.fireCelestialEventEnd(new CelestialEvents.CelestialEventEndEvent(
                ended.type(), ended.startedAtMillis(), now, forcedByAdmin));
        // The next interval is measured from this end, not from the start.
        armNextEvent();
        return true;
    }

    private static void announceStart(@Nonnull CelestialEventType type, boolean forcedByAdmin) {
        Message chat = Text.of("server.cultivation.celestial.playerMsg.started").param("event", Text.of(type.nameKey()));
        boolean showTitle = Cultivation.getCelestialConfig().get().isCelestialAnnounceTitlesEnabled();
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player == null || !player.isValid()) continue;
            player.sendMessage(chat);
            if (showTitle) {
                EventTitleUtil.showEventTitleToPlayer(player,
                        Text.of(type.nameKey()),
                        Text.of("server.cultivation.celestial.playerMsg.startedSub"),
                        true, null, TITLE_DURATION_SECONDS, TITLE_FADE_SECONDS, TITLE_FADE_SECONDS);
            }
        }
        Cultivation.LOGGER.atInfo().log("Celestial event started: %s%s", type.id(), forcedByAdmin ? " (admin)" : "");
    }

    private static void announceEnd(@Nonnull CelestialEventType type) {
        Message chat = Text.of("server.cultivation.celestial.playerMsg.ended").param("event", Text.of(type.nameKey()));
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player == null || !player.isValid()) continue;
            player.sendMessage(chat);
        }
        Cultivation.LOGGER.atInfo().log("Celestial event ended: %s", type.id());
    }

    // ------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------

    /** The currently-active event, or null if none is running. */
    @Nullable
    public static CelestialEventType active() {
        ActiveEvent current = activeEvent;
        return current == null ? null : current.type();
    }

    /** The active event's {@code weatherId}, or null if none is active. */
    @Nullable
    public static String activeWeatherId() {
        ActiveEvent current = activeEvent;
        return current == null ? null : current.type().weatherId();
    }

    /** Milliseconds until the active event ends, or 0 if none is active. */
    public static long activeRemainingMillis() {
        ActiveEvent current = activeEvent;
        if (current == null) return 0L;
        // An event past its end that tick has not yet closed reports 0, not a negative value.
        return Math.max(0L, current.endsAtMillis() - System.currentTimeMillis());
    }

    /** Milliseconds until the next event may start, or 0 if one is already active. */
    public static long nextEventInMillis() {
        if (activeEvent != null) return 0L;
        // An overdue schedule likewise reports 0.
        return Math.max(0L, nextEventAtMillis - System.currentTimeMillis());
    }

    /**
     * Event start and end never touch this set; only clearWearing, init and clearAll remove
     * entries.
     */
    public static boolean isWearing(@Nonnull UUID player) {
        return WEARING.contains(player);
    }

    /** Record that {@code player} is currently wearing the active event. */
    public static void markWearing(@Nonnull UUID player) {
        WEARING.add(player);
    }

    /** Clear {@code player}'s wearing state. */
    public static void clearWearing(@Nonnull UUID player) {
        WEARING.remove(player);
    }

    /** Vein regen multiplier: Spirit Tide boosts it by the configured factor (at least 0.1). */
    public static float veinRegenMultiplier() {
        ActiveEvent current = activeEvent;
        if (current == null) return 1.0f;
        if (CelestialEventType.SPIRIT_TIDE_ID.equals(current.type().id())) {
            // The floor means a config of 0 or below still gives 0.1, so regen never stops
            // entirely.
            return Math.max(0.1f, Cultivation.getCelestialConfig().get().getSpiritTideVeinRegenMultiplier());
        }
        return 1.0f;
    }

    /**
     * Combat damage multiplier for a cultivation path. During Blood Moon, DEVIL gets the configured
     * bonus and RIGHTEOUS the configured penalty (never below 0.05); every other path, a null path
     * or any other event yields 1.
     */
    public static float pathCombatMultiplier(@Nullable CultivationPath path) {
        ActiveEvent current = activeEvent;
        if (current == null || path == null || !CelestialEventType.BLOOD_MOON_ID.equals(current.type().id())) {
            return 1.0f;
        }
        CelestialConfig config = Cultivation.getCelestialConfig().get();
        return switch (path) {
            case DEVIL -> 1.0f + config.getBloodMoonDevilDamageBonusPercent() / 100.0f;
            // Example: a penalty of 30 gives 0.7, and 120 would give -0.2 but is floored at 0.05.
            // A bonus of 25 gives 1.25.
            case RIGHTEOUS -> Math.max(0.05f, 1.0f - config.getBloodMoonRighteousDamagePenaltyPercent() / 100.0f);
            default -> 1.0f;
        };
    }

    /** Enlightenment chance multiplier: Starfall Convergence scales it by the configured factor (at least 0.1). */
    public static float enlightenmentChanceMultiplier() {
        ActiveEvent current = activeEvent;
        if (current == null) return 1.0f;
        if (CelestialEventType.STARFALL_CONVERGENCE_ID.equals(current.type().id())) {
            return Math.max(0.1f, Cultivation.getCelestialConfig().get().getStarfallConvergenceEnlightenmentChanceMultiplier());
        }
        return 1.0f;
    }

    /**
     * Meteor Shower's vein overlay. If the chunk is drawn as a meteor site, its vein's original
     * tier and maxQi are saved and it is boosted to the configured tier and qi. Once the chunk is
     * no longer a site (including after the event ends), the original tier and maxQi are restored
     * and the current qi is capped at the original maxQi.
     */
    public static void applyMeteorOverlay(@Nonnull SpiritVeinComponent vein, long chunkIndex, long worldSeed) {
        boolean shouldBeSite = isMeteorSite(chunkIndex, worldSeed);
        MeteorKey key = new MeteorKey(worldSeed, chunkIndex);
        MeteorOriginal original = METEOR_BOOSTED.get(key);

        if (shouldBeSite) {
            // Already boosted: returning keeps the saved original from being overwritten with the
            // boosted values.
            if (original != null) return;
            CelestialConfig config = Cultivation.getCelestialConfig().get();
            METEOR_BOOSTED.put(key, new MeteorOriginal(vein.getTier(), vein.getMaxQi()));
            // Boost the vein and fill it to the new capacity.
            int tier = Math.max(0, Math.min(2, config.getMeteorShowerVeinTier()));
            float qi = Math.max(1.0f, config.getMeteorShowerVeinQi());
            vein.setTier(tier);
            vein.setMaxQi(qi);
            vein.setQi(qi);
            vein.setLastUpdateMillis(System.currentTimeMillis());
        } else if (original != null) {
            vein.setTier(original.tier());
            vein.setMaxQi(original.maxQi());
            // Keep the remaining qi, but no more than the original capacity.
            vein.setQi(Math.min(vein.getQi(), original.maxQi()));
            // Removing the entry lets a later Meteor Shower boost this chunk again.
            METEOR_BOOSTED.remove(key);
        }
    }

    /** Per-chunk draw seeded from world seed, chunk index and the event's start time, so it is stable within one event and differs between events. */
    private static boolean isMeteorSite(long chunkIndex, long worldSeed) {
        ActiveEvent current = activeEvent;
        if (current == null || !CelestialEventType.METEOR_SHOWER_ID.equals(current.type().id())) {
            return false;
        }
        float densityPercent = Cultivation.getCelestialConfig().get().getMeteorShowerSiteDensityPercent();
        if (densityPercent <= 0.0f) return false;
        // Mixing in the event's start time makes repeated calls during one event give the same
        // answer, so a chunk is not boosted and restored alternately.
        long mixed = worldSeed ^ (chunkIndex * -7046029254386353131L) ^ current.startedAtMillis();
        // Example: a density of 5 gives a 5% chance per chunk, and 100 or more selects every
        // chunk.
        return new Random(mixed).nextFloat() < densityPercent / 100.0f;
    }

    /** Drops the active event, wearing state and meteor overlay state. */
    public static synchronized void clearAll() {
        // No end announcement or hook fires, and the schedule and registered types are left as
        // they are.
        activeEvent = null;
        WEARING.clear();
        METEOR_BOOSTED.clear();
    }
}
