/*
 * Copies the transform on entry and again in build, so each built MapMarker owns its transform and
 * a fixed copy of the components.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarkerComponent;
import com.hypixel.hytale.server.core.Message;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Builds a {@link MapMarker}. */
public class MapMarkerBuilder {

	private final String id;
	private final String image;
	private final Transform transform;
	@Nullable
	private Message name;
	private final List<MapMarkerComponent> components = new ArrayList<>();

	public MapMarkerBuilder(String id, String image, Transform transform) {
		this.id = id;
		this.image = image;
		this.transform = new Transform(transform);
	}

	public MapMarkerBuilder withName(@Nullable Message name) {
		this.name = name;
		return this;
	}

	public MapMarkerBuilder withComponent(MapMarkerComponent component) {
		components.add(component);
		return this;
	}

	public MapMarker build() {
		return new MapMarker(id, image, new Transform(transform), name, List.copyOf(components));
	}
}
