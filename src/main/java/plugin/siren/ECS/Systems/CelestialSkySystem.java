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
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Tribulation.TribulationStormManager;

/**
 * Puts the active celestial event's sky over every player, and lifts it again once the event has
 * ended. The sky is held per player through {@link WeatherTracker#setOverrideWeatherIndex(int)},
 * like the tribulation storms, and only players this system dressed
 * ({@link CelestialManager#isWearing(UUID)}) are restored, so weather set by anything else is left
 * alone.
 *
 * <p>A tribulation storm outranks the celestial sky: a player under one is left to the storm
 * system. The Heavenly Realm and the Seas of Consciousness keep their own skies.
 */
public class CelestialSkySystem extends DelayedEntitySystem<EntityStore> {

    /** Weather indexes by asset id; a missing asset is not cached, only warned about once. */
    private final Map<String, Integer> weatherIndexes = new ConcurrentHashMap<>();
    private final Set<String> warnedWeathers = ConcurrentHashMap.newKeySet();
    @Nullable
    private ComponentType<EntityStore, WeatherTracker> weatherTrackerType;
    @Nullable
    private ResourceType<EntityStore, WeatherResource> weatherResourceType;
    /** Set once the weather integration fails, so it is not retried every tick. */
    private boolean unavailable;

    public CelestialSkySystem(float intervalSec) {
        super(intervalSec);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(PlayerRef.getComponentType());
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (unavailable) {
            return;
        }
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        UUID playerId = playerRef.getUuid();
        // The tribulation storm owns this player's sky for now.
        if (TribulationStormManager.isWearing(playerId)) {
            return;
        }
        World world = store.getExternalData().getWorld();
        String weatherId = CelestialManager.activeWeatherId();
        boolean ownSky = world == null || HeavenlyRealmManager.isHeavenlyWorld(world.getName())
                || SeaOfConsciousnessManager.isSeaWorld(world.getName());
        boolean wantSky = weatherId != null && !ownSky;
        boolean wearing = CelestialManager.isWearing(playerId);
        if (!wantSky && !wearing) {
            return;
        }
        ComponentType<EntityStore, WeatherTracker> trackerType = resolveTrackerType();
        if (trackerType == null) {
            return;
        }
        WeatherTracker tracker = commandBuffer.getComponent(archetypeChunk.getReferenceTo(index), trackerType);
        if (tracker == null) {
            return;
        }
        float transition = Math.max(0f, Cultivation.getCelestialConfig().get().getCelestialSkyTransitionSeconds());

        if (!wantSky) {
            // The event is over (or the player moved to a world with its own sky): lift it.
            tracker.clearOverrideWeatherIndex();
            int natural = resolveNaturalWeatherIndex(store, tracker);
            if (natural != 0) {
                tracker.sendWeatherIndex(playerRef, natural, transition);
            }
            CelestialManager.clearWearing(playerId);
            return;
        }
        int weatherIndex = resolveWeatherIndex(weatherId);
        if (weatherIndex == 0) {
            return;
        }
        // Sent only when the player is not already under this sky, so the blend is not restarted
        // on every check.
        if (!wearing || tracker.getWeatherIndex() != weatherIndex) {
            tracker.setOverrideWeatherIndex(weatherIndex);
            tracker.sendWeatherIndex(playerRef, weatherIndex, transition);
        }
        CelestialManager.markWearing(playerId);
    }

    private int resolveWeatherIndex(@Nonnull String weatherId) {
        Integer cached = weatherIndexes.get(weatherId);
        if (cached != null) {
            return cached;
        }
        int resolved;
        try {
            resolved = Weather.getAssetMap().getIndex(weatherId);
        } catch (Throwable ex) {
            disable(ex);
            return 0;
        }
        if (resolved == Integer.MIN_VALUE || resolved == 0) {
            if (warnedWeathers.add(weatherId)) {
                Cultivation.LOGGER.atWarning().log("Cultivation found no weather asset named '%s' for a celestial event. That event's sky will not change; its effects are unaffected.", weatherId);
            }
            return 0;
        }
        weatherIndexes.put(weatherId, resolved);
        return resolved;
    }

    /** The world's forced weather if set, otherwise the weather of the player's environment; 0 if unknown. */
    private int resolveNaturalWeatherIndex(@Nonnull Store<EntityStore> store, @Nonnull WeatherTracker tracker) {
        if (weatherResourceType == null) {
            try {
                weatherResourceType = WeatherResource.getResourceType();
            } catch (Throwable ex) {
                return 0;
            }
        }
        WeatherResource weatherResource = store.getResource(weatherResourceType);
        if (weatherResource == null) {
            return 0;
        }
        int natural = weatherResource.getForcedWeatherIndex();
        if (natural == 0) {
            natural = weatherResource.getWeatherIndexForEnvironment(tracker.getEnvironmentId());
        }
        return natural == Integer.MIN_VALUE ? 0 : natural;
    }

    @Nullable
    private ComponentType<EntityStore, WeatherTracker> resolveTrackerType() {
        if (weatherTrackerType != null) {
            return weatherTrackerType;
        }
        try {
            weatherTrackerType = WeatherTracker.getComponentType();
        } catch (Throwable ex) {
            disable(ex);
            return null;
        }
        return weatherTrackerType;
    }

    private void disable(@Nonnull Throwable cause) {
        unavailable = true;
        Cultivation.LOGGER.atWarning().withCause(cause).log("Cultivation could not reach the weather module - celestial skies are switched off; the events themselves still run.");
    }
}
