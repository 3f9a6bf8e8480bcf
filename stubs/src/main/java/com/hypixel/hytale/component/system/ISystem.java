package com.hypixel.hytale.component.system;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;

import java.util.Set;

import javax.annotation.Nullable;

/** A system registered in a ComponentRegistry; its group and dependencies place it in the run order. */
public interface ISystem<ECS_TYPE> {

	default Set<Dependency<ECS_TYPE>> getDependencies() {
		return Set.of();
	}

	@Nullable
	default SystemGroup<ECS_TYPE> getGroup() {
		return null;
	}
}
