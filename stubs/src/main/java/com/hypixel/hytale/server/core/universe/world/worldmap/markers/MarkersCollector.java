package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joml.Vector3d;

import com.hypixel.hytale.math.vector.Transform;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Gathers the markers one viewer gets, dropping those outside the view distance. */
public class MarkersCollector {

	private final Vector3d viewerPosition;
	private final double viewDistance;
	private final List<MapMarker> markers = new ArrayList<>();

	public MarkersCollector(Vector3d viewerPosition, double viewDistance) {
		this.viewerPosition = new Vector3d(viewerPosition);
		this.viewDistance = viewDistance;
	}

	/** Whether a point is within the viewer's horizontal view distance. */
	public boolean isInViewDistance(Transform transform) {
		Vector3d p = transform.getPosition();
		double dx = p.x - viewerPosition.x;
		double dz = p.z - viewerPosition.z;
		return dx * dx + dz * dz <= viewDistance * viewDistance;
	}

	/** Adds a marker when it is in view distance. */
	public void add(MapMarker marker) {
		if (isInViewDistance(marker.transform())) markers.add(marker);
	}

	public void addIgnoreViewDistance(MapMarker marker) {
		markers.add(marker);
	}

	public List<MapMarker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public double getViewDistance() {
		return viewDistance;
	}
}
