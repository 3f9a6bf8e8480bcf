package com.hypixel.hytale.server.core.modules.blockhealth;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Damage taken by the blocks of one chunk column, as health left (1 = undamaged). */
public class BlockHealthChunk implements Component<ChunkStore> {
	private final Map<Vector3i, Float> health = new HashMap<>();

	/** Health left of the block at {@code pos}: 1 when it took no damage. */
	public float getBlockHealth(@Nonnull Vector3i pos) {
		return this.health.getOrDefault(pos, 1.0f);
	}

	/** Records damage; returns the health left. */
	public float damageBlock(@Nonnull World world, @Nonnull Vector3i pos, float amount) {
		float left = Math.max(0.0f, this.getBlockHealth(pos) - amount);
		this.health.put(new Vector3i(pos), left);
		return left;
	}

	/** Forgets any damage recorded at {@code pos}. */
	public void removeBlock(@Nonnull World world, @Nonnull Vector3i pos) {
		this.health.remove(pos);
	}

	@Override
	public BlockHealthChunk clone() {
		BlockHealthChunk copy = new BlockHealthChunk();
		copy.health.putAll(this.health);
		return copy;
	}
}
