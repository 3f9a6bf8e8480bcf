package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import java.util.List;

import javax.annotation.Nullable;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarkerComponent;
import com.hypixel.hytale.server.core.Message;

// Part of the game server stand-in (see stubs/README.md): a built world-map marker.
/** One marker on the world map: id, image, place, optional name and components. */
public record MapMarker(String id, String image, Transform transform, @Nullable Message name,
		List<MapMarkerComponent> components) {

	@Override
	public String toString() {
		return "MapMarker[" + id + " " + image + " at " + transform.getPosition().x + ", " + transform.getPosition().z
				+ (name == null ? "" : " '" + name.toPlainText() + "'") + "]";
	}
}
