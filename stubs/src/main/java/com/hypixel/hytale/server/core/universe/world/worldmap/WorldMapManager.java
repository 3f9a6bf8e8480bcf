package com.hypixel.hytale.server.core.universe.world.worldmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarker;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

// Stand-in for the game server class of this name (see stubs/README.md).
/** A world's map: marker providers by key, asked for the markers a player sees. */
public class WorldMapManager {

	/** Horizontal distance, in blocks, within which a viewer gets markers. */
	public static final double DEFAULT_VIEW_DISTANCE = 512.0;

	private final World world;
	private final Map<String, MarkerProvider> providers = new LinkedHashMap<>();
	private double viewDistance = DEFAULT_VIEW_DISTANCE;

	public WorldMapManager(World world) {
		this.world = world;
	}

	/** Adds (or replaces) the provider under {@code key}. */
	public synchronized void addMarkerProvider(String key, MarkerProvider provider) {
		providers.put(key, provider);
	}

	public synchronized void removeMarkerProvider(String key) {
		providers.remove(key);
	}

	public synchronized Map<String, MarkerProvider> getMarkerProviders() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(providers));
	}

	public double getViewDistance() {
		return viewDistance;
	}

	public void setViewDistance(double viewDistance) {
		this.viewDistance = viewDistance;
	}

	/** Runs every provider for {@code player}, who stands at {@code viewer}. */
	public List<MapMarker> collectMarkers(Player player, Transform viewer) {
		MarkersCollector collector = new MarkersCollector(new Vector3d(viewer.getPosition()), viewDistance);
		List<MarkerProvider> list;
		synchronized (this) {
			list = new ArrayList<>(providers.values());
		}
		for (MarkerProvider provider : list) {
			provider.update(world, player, collector);
		}
		return collector.getMarkers();
	}

	/** Supplies markers for one viewer on each map update. */
	public interface MarkerProvider {
		void update(World world, Player player, MarkersCollector collector);
	}
}
