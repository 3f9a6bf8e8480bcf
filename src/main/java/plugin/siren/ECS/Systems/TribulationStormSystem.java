package plugin.siren.ECS.Systems;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.builtin.weather.resources.WeatherResource;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Tribulation.TribulationOmen;
import plugin.siren.Utils.Tribulation.TribulationStormManager;
import plugin.siren.Utils.Tribulation.TribulationTier;

/**
 * Darkens the sky of every player a tribulation storm covers, and restores it once they are no
 * longer covered.
 *
 * <p>The storm sky is held through {@link WeatherTracker#setOverrideWeatherIndex(int)} and sent
 * straight to the one player. Only players this system recorded darkening
 * ({@link TribulationStormManager#isWearing(java.util.UUID)}) or who still show one of its storm
 * skies are restored, so weather set by anything else is left alone.
 */
public class TribulationStormSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * How often each player's sky is checked.
     */
    public static final float CHECK_INTERVAL_SECONDS = 1.0F;

    /**
     * Resolved lazily so a missing weather module becomes a caught failure instead of breaking
     * system creation.
     */
    @Nullable
    private ComponentType<EntityStore, WeatherTracker> weatherTrackerType;
    @Nullable
    private ResourceType<EntityStore, WeatherResource> weatherResourceType;
    /**
     * The storm sky for each tier, by tier ordinal - resolved lazily from the asset map and
     * cached. {@code 0} means not resolved yet.
     */
    private final int[] stormWeatherIndexes = new int[TribulationTier.values().length];
    /**
     * 0 means unresolved. A resolved index of 0 is treated as missing, so it is never cached.
     */
    private int omenWeatherIndex = 0;
    /** Set once the weather integration fails, so it stops being retried every tick. */
    private boolean unavailable;
    /**
     * Limits the missing-asset warning to once per tier for this system instance.
     */
    private final Set<TribulationTier> warnedTiers = EnumSet.noneOf(TribulationTier.class);
    private boolean warnedOmen;


    /**
     * Cancels any pending restore put-backs for this player.
     */
    public static void forget(@Nonnull UUID playerUuid) {
        // Entries otherwise last until their countdown runs out or the player enters a storm
        // again.
        verifying.remove(playerUuid);
    }

    public TribulationStormSystem(float intervalSec) {
        super(intervalSec);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Every player: a storm that has ended must still be lifted from whoever wore it.
        return Query.and(PlayerRef.getComponentType(), TransformComponent.getComponentType());
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        TransformComponent transformComponent = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        if (transformComponent == null) return;

        UUID playerId = playerRef.getUuid();
        Vector3d position = transformComponent.getPosition();

        World world = store.getExternalData().getWorld();
        if (world == null) return;
        TribulationStormManager.Coverage coverage =
                TribulationStormManager.covers(world.getName(), position.x, position.z);
        // A null coverage means the position lies outside every active storm.
        boolean underStorm = coverage != null;
        // Which sky this player should be under - the tier's storm, or an omen's own sky.
        TribulationTier tier = coverage == null ? null : coverage.tier();
        TribulationOmen omen = coverage == null ? TribulationOmen.NONE : coverage.omen();

        boolean wearing = TribulationStormManager.isWearing(playerId);

        // Nothing to do for a player we darkened nothing for and who is under no storm. Leaving
        // them alone also protects any weather something else has put on them.
        if (!underStorm && !wearing && !verifying.containsKey(playerId)) return;

        ComponentType<EntityStore, WeatherTracker> trackerType = resolveTrackerType();
        if (trackerType == null) return;

        // Without a tracker nothing changes. The wearing flag stays set, so the restore is tried
        // again on the next check.
        WeatherTracker tracker = commandBuffer.getComponent(archetypeChunk.getReferenceTo(index), trackerType);
        if (tracker == null) return;

        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        // Lift the sky from a player out of every storm who either was recorded as darkened or is
        // still showing one of the storm skies.
        boolean showingStorm = isShowingStormWeather(tracker);
        // showingStorm catches a stormy sky left without a wearing record. It only matches indexes
        // resolved this session.
        boolean restoreSky = !underStorm && (wearing || showingStorm);
        if (restoreSky) {
            restoreNaturalSky(store, playerRef, tracker, config);
            // Cleared right after the restore, so later checks take the put-back branch instead.
            TribulationStormManager.clearWearing(playerId);
            // The restore packet may not stick, so the natural sky is set again on the next few
            // checks; re-entering a storm ends these put-backs.
            verifying.put(playerId, VERIFY_REPEATS);
            return;
        }

        if (!underStorm) {
            // The put-backs for a player who has already walked out.
            Integer remaining = verifying.get(playerId);
            if (remaining != null) {
                // Put-backs set the sky directly, with no configured transition.
                forceRepeatRestore(store, playerRef, tracker, playerId, remaining);
            }
            return;
        }

        // Sits below the restore branches, so switching storms off still lifts skies from players
        // who leave. A player still inside a storm keeps their current sky.
        if (unavailable || !config.isTribulationStormEnabled()) return;

        int weatherIndex;
        if (omen == TribulationOmen.STORM) {
            // The Storm Omen's own sky.
            weatherIndex = resolveOmenWeatherIndex(config);
            // Falls back to the tier's sky when the omen sky is missing.
            if (weatherIndex == 0) weatherIndex = resolveStormWeatherIndex(tier, config);   // fall back to the tier's sky
        } else {
            weatherIndex = resolveStormWeatherIndex(tier, config);
        }
        // With no resolvable sky, the player is left untouched and not marked as wearing.
        if (weatherIndex == 0) return;

        // The override is set and re-sent on every check while covered.
        tracker.setOverrideWeatherIndex(weatherIndex);
        tracker.sendWeatherIndex(playerRef, weatherIndex, config.getTribulationStormTransitionSeconds());
        TribulationStormManager.markWearing(playerId);
        // Re-entering a storm cancels any pending put-backs.
        verifying.remove(playerId);
    }

    /**
     * Players who recently left a storm, mapped to how many more natural-sky put-backs they get.
     */
    private static final Map<UUID, Integer> verifying = new ConcurrentHashMap<>();
    /**
     * The restore stores 3. Later checks then send with 3, 2 and 1 left, and the entry is removed
     * after the last one. That is three put-backs, about 3 seconds at a 1-second check interval.
     */
    private static final int VERIFY_REPEATS = 3;

    /** Lift the storm: clear the override and send the natural sky back. */
    private void restoreNaturalSky(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef playerRef, @Nonnull WeatherTracker tracker, @Nonnull BreakthroughConfig config) {
        // The override is cleared even when no natural sky resolves. The server's own weather then
        // returns on its own timing.
        tracker.clearOverrideWeatherIndex();
        int natural = resolveNaturalWeatherIndex(store, tracker);
        if (natural != 0) {
            tracker.sendWeatherIndex(playerRef, natural, config.getTribulationStormTransitionSeconds());
        }
    }

    /** The world's forced weather if set, otherwise the weather for the player's environment; {@code 0} if unknown. */
    private int resolveNaturalWeatherIndex(@Nonnull Store<EntityStore> store, @Nonnull WeatherTracker tracker) {
        ResourceType<EntityStore, WeatherResource> resourceType = resolveResourceType();
        if (resourceType == null) return 0;

        WeatherResource weatherResource = store.getResource(resourceType);
        if (weatherResource == null) return 0;

        int natural = weatherResource.getForcedWeatherIndex();
        // A forced index of 0 means nothing is forced, so the environment's weather is used.
        if (natural == 0) {
            natural = weatherResource.getWeatherIndexForEnvironment(tracker.getEnvironmentId());
        }
        // The lookup's MIN_VALUE "unknown" is mapped to this class's 0 sentinel.
        if (natural == Integer.MIN_VALUE) return 0;
        return natural;
    }

    /** Sets the natural sky again and counts down the remaining put-backs. */
    private void forceRepeatRestore(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef playerRef, @Nonnull WeatherTracker tracker, @Nonnull UUID playerId, int remaining) {
        int natural = resolveNaturalWeatherIndex(store, tracker);
        if (natural != 0) {
            tracker.setWeatherIndex(playerRef, natural);
        }
        if (remaining <= 1) {
            verifying.remove(playerId);
        } else {
            verifying.put(playerId, remaining - 1);
        }
    }

    /**
     * Whether the player currently shows one of the resolved tier storm skies or the Storm Omen's sky.
     */

    private boolean isShowingStormWeather(@Nonnull WeatherTracker tracker) {
        // A current index of 0 never counts as a storm sky.
        int current = tracker.getWeatherIndex();
        if (current == 0) return false;
        for (int stormIndex : stormWeatherIndexes) {
            if (stormIndex != 0 && stormIndex == current) return true;
        }
        return omenWeatherIndex != 0 && omenWeatherIndex == current;
    }

    @Nullable
    private ComponentType<EntityStore, WeatherTracker> resolveTrackerType() {
        if (weatherTrackerType != null) return weatherTrackerType;
        // Once disabled, resolution is never retried.
        if (unavailable) return null;
        try {
            weatherTrackerType = WeatherTracker.getComponentType();
        } catch (Throwable ex) {
            disable("its WeatherTracker component type could not be resolved", ex);
            return null;
        }
        return weatherTrackerType;
    }

    @Nullable
    private ResourceType<EntityStore, WeatherResource> resolveResourceType() {
        // A failure here only logs and returns null. It does not disable storms, so it is tried
        // again on later calls.
        if (weatherResourceType != null) return weatherResourceType;
        try {
            weatherResourceType = WeatherResource.getResourceType();
        } catch (Throwable ex) {
            Cultivation.LOGGER.atWarning().withCause(ex).log("Cultivation could not resolve the weather resource - tribulation skies will fade back on the server's own timing instead of the configured one.");
            return null;
        }
        return weatherResourceType;
    }

    /**
     * The tier's storm sky from the config, resolved once and cached. A missing asset gives
     * {@code 0} and warns once per tier.
     */
    private int resolveStormWeatherIndex(@Nonnull TribulationTier tier, @Nonnull BreakthroughConfig config) {
        // A missing asset is not cached, so its lookup repeats on each check; only the warning is
        // limited to once.
        int cached = stormWeatherIndexes[tier.ordinal()];
        if (cached != 0) return cached;

        String id = tier.weatherId(config);
        int resolved;
        try {
            // A failure reading the asset map switches off the whole storm integration.
            resolved = Weather.getAssetMap().getIndex(id);
        } catch (Throwable ex) {
            disable("the weather asset map could not be read", ex);
            return 0;
        }

        // Both MIN_VALUE and 0 count as a missing asset.
        if (resolved == Integer.MIN_VALUE || resolved == 0) {
            if (warnedTiers.add(tier)) {
                Cultivation.LOGGER.atWarning().log("Cultivation found no weather asset named '%s' for the %s tribulation tier (Tribulation-Storm-Weather-%s). That band's sky will not darken; its lightning is unaffected.", id, tier, tier);
            }
            return 0;
        }

        stormWeatherIndexes[tier.ordinal()] = resolved;
        return resolved;
    }

    private int resolveOmenWeatherIndex(@Nonnull BreakthroughConfig config) {
        if (omenWeatherIndex != 0) return omenWeatherIndex;

        String id = config.getTribulationStormOmenWeather();
        // A null or blank config value falls back to the built-in omen sky id.
        if (id == null || id.isBlank()) id = "Cultivation_Tribulation_Wrath";

        int resolved;
        try {
            resolved = Weather.getAssetMap().getIndex(id);
        } catch (Throwable ex) {
            disable("the weather asset map could not be read", ex);
            return 0;
        }
        if (resolved == Integer.MIN_VALUE || resolved == 0) {
            if (!warnedOmen) {
                warnedOmen = true;
                Cultivation.LOGGER.atWarning().log("Cultivation found no weather asset named '%s' for the Storm Omen sky (Tribulation-Storm-Omen-Weather). Omen rituals will fall back to their tier's own sky.", id);
            }
            return 0;
        }
        omenWeatherIndex = resolved;
        return resolved;
    }

    /**
     * Nothing in this class clears the flag, so storms stay off for the life of this instance.
     */
    private void disable(@Nonnull String because, @Nullable Throwable ex) {
        unavailable = true;
        HytaleLogger.Api log = Cultivation.LOGGER.atWarning();
        if (ex != null) log = log.withCause(ex);
        log.log("Cultivation tribulation storms are switched off for this session because %s. Tribulations will still strike; the sky simply will not darken.", because);
    }
}
