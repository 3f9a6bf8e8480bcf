package com.hypixel.hytale.builtin.companionblockspawner;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

// Part of the game server stand-in (see stubs/README.md): not a class of the game server.
/**
 * A block-entity component of a companion spawner block: the {@code CompanionBlockSpawnerRecipe}
 * naming the companion that {@link CompanionBlockSpawner#keepCompanions} keeps on the block.
 */
public class CompanionSpawnerBlock implements Component<ChunkStore> {
	private static final class TypeHolder {
		static final ComponentType<ChunkStore, CompanionSpawnerBlock> TYPE =
				ChunkStore.REGISTRY.registerComponent(CompanionSpawnerBlock.class, () -> new CompanionSpawnerBlock(""));
	}

	private final String recipe;

	public CompanionSpawnerBlock(@Nonnull String recipe) {
		this.recipe = recipe;
	}

	public static ComponentType<ChunkStore, CompanionSpawnerBlock> getComponentType() {
		return TypeHolder.TYPE;
	}

	@Nonnull
	public String getRecipe() {
		return recipe;
	}

	@Nonnull
	@Override
	public CompanionSpawnerBlock clone() {
		return new CompanionSpawnerBlock(recipe);
	}
}
