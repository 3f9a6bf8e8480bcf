package com.hypixel.hytale.builtin.companionblockspawner.config;

import com.hypixel.hytale.server.npc.asset.NamedAssetMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * A companion spawner recipe: the companion's role, and the blocks that must stand within
 * {@link #getRadius()} of the spawner block for it to spawn its companion. The stand-in ships no
 * recipes; the host loads a plugin's recipes into {@link #getAssetMap()} when it loads the plugin.
 */
public class CompanionBlockSpawnerRecipe {
	private static final NamedAssetMap<CompanionBlockSpawnerRecipe> ASSET_MAP = new NamedAssetMap<>();

	/** One requirement: {@code count} blocks matching {@code value} by block id or by tag. */
	public static class RequiredBlock {
		public enum MatchBy {
			BLOCK_ID,
			TAG
		}

		private final MatchBy matchBy;
		@Nullable
		private final String value;
		private final int count;

		public RequiredBlock(@Nonnull MatchBy matchBy, @Nullable String value, int count) {
			this.matchBy = matchBy;
			this.value = value;
			this.count = Math.max(0, count);
		}

		@Nonnull
		public MatchBy getMatchBy() {
			return matchBy;
		}

		@Nullable
		public String getValue() {
			return value;
		}

		public int getCount() {
			return count;
		}
	}

	private final String id;
	private final double radius;
	private final String role;
	private final RequiredBlock[] requiredBlocks;

	public CompanionBlockSpawnerRecipe(@Nonnull String id, double radius, @Nonnull String role, @Nonnull RequiredBlock... requiredBlocks) {
		this.id = id;
		this.radius = Math.max(0.0, radius);
		this.role = role;
		this.requiredBlocks = requiredBlocks.clone();
	}

	@Nonnull
	public static NamedAssetMap<CompanionBlockSpawnerRecipe> getAssetMap() {
		return ASSET_MAP;
	}

	@Nonnull
	public String getId() {
		return id;
	}

	public double getRadius() {
		return radius;
	}

	/** The NPC role of the companion the spawner block keeps. */
	@Nonnull
	public String getRole() {
		return role;
	}

	@Nonnull
	public RequiredBlock[] getRequiredBlocks() {
		return requiredBlocks.clone();
	}
}
