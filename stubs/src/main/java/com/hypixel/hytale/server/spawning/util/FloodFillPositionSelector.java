package com.hypixel.hytale.server.spawning.util;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * The spawn positions cached around a beacon. The stand-in has no terrain walk: the cache is every
 * block column centre on the beacon's level within the spawn radius, the beacon's own column left out.
 */
public class FloodFillPositionSelector implements Component<EntityStore> {
	private static final class TypeHolder {
		static final ComponentType<EntityStore, FloodFillPositionSelector> TYPE =
				EntityStore.REGISTRY.registerComponent(FloodFillPositionSelector.class, FloodFillPositionSelector::new);
	}

	private final List<Vector3d> positions = new ArrayList<>();
	private boolean rebuild = true;

	public static ComponentType<EntityStore, FloodFillPositionSelector> getComponentType() {
		return TypeHolder.TYPE;
	}

	/** True until the cache has been built (and after {@link #invalidate()}). */
	public boolean shouldRebuildCache() {
		return rebuild || positions.isEmpty();
	}

	public void invalidate() {
		rebuild = true;
	}

	/** Rebuilds the cache around {@code center}. */
	public void build(@Nonnull Vector3d center, double radius) {
		positions.clear();
		int r = (int) Math.ceil(radius);
		double cx = Math.floor(center.x), cz = Math.floor(center.z);
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				double distSq = dx * dx + dz * dz;
				if (distSq == 0 || distSq > radius * radius) continue;
				positions.add(new Vector3d(cx + dx + 0.5, center.y, cz + dz + 0.5));
			}
		}
		rebuild = false;
	}

	/** A cached position, chosen uniformly; fails when the cache is empty. */
	@Nonnull
	public Vector3d pick(@Nonnull Random random) {
		if (positions.isEmpty()) throw new IllegalStateException("Position cache is empty");
		return new Vector3d(positions.get(random.nextInt(positions.size())));
	}

	public int size() {
		return positions.size();
	}

	@Nonnull
	@Override
	public FloodFillPositionSelector clone() {
		FloodFillPositionSelector copy = new FloodFillPositionSelector();
		positions.forEach(p -> copy.positions.add(new Vector3d(p)));
		copy.rebuild = rebuild;
		return copy;
	}
}
