package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import org.joml.Vector3d;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * Map markers a player discovers by looking at them: the markers of the player's world that lie
 * within a horizontal cone in front of the player. Revealed marker ids are kept on the {@link Player}.
 */
public final class DiscoverableMapMarkers {

	private DiscoverableMapMarkers() {
	}

	/**
	 * Visits every marker of the player's world within {@code maxDistance} blocks and
	 * {@code fieldOfViewDegrees} (full angle) of the player's horizontal look direction.
	 *
	 * @param includeRevealed also visit markers the player has already revealed
	 */
	public static void forEachMarkerInView(Player player, Store<EntityStore> store, float fieldOfViewDegrees,
			double maxDistance, boolean includeRevealed, MarkerVisitor visitor) {
		PlayerRef playerRef = player.getPlayerRef();
		Ref<EntityStore> ref = playerRef.getReference();
		World world = player.getWorld();
		if (ref == null || world == null) return;
		TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
		if (transform == null) return;
		HeadRotation head = store.getComponent(ref, HeadRotation.getComponentType());
		Rotation3f rotation = head != null ? head.getRotation() : transform.getRotation();
		Vector3d look = rotation.toDirection();
		double lookLength = Math.hypot(look.x, look.z);
		double cosHalf = Math.cos(Math.toRadians(fieldOfViewDegrees / 2.0));
		Vector3d eye = transform.getPosition();
		for (MapMarker marker : world.getWorldMapManager().collectMarkers(player, new Transform(eye))) {
			if (!includeRevealed && player.hasRevealedMarker(marker.id())) continue;
			Vector3d p = marker.transform().getPosition();
			double dx = p.x - eye.x;
			double dz = p.z - eye.z;
			double distance = Math.hypot(dx, dz);
			if (distance > maxDistance) continue;
			// A marker under the player's feet is in view whatever the heading.
			boolean inCone = distance < 1e-6
					|| (lookLength > 1e-6 && (dx * look.x + dz * look.z) / (distance * lookLength) >= cosHalf);
			if (inCone) visitor.accept(p.x, p.y, p.z, marker.id());
		}
	}

	/** Marks a marker revealed for the player; true when it was not revealed before. */
	public static boolean reveal(Player player, String markerId) {
		return player.revealMarker(markerId);
	}

	@FunctionalInterface
	public interface MarkerVisitor {
		void accept(double x, double y, double z, String markerId);
	}
}
