package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * An NPC's state machine position and motion flags. The stand-in has no NPC AI: it records the
 * state the plugin sets and prints each change.
 */
public class StateSupport {
	private final Role role;
	private String state = "Idle";
	@Nullable
	private String subState;
	private boolean clearHeadMotion;
	private boolean clearBodyMotion;
	@Nullable
	private Ref<EntityStore> interactionIterationTarget;

	public StateSupport(@Nonnull Role role) {
		this.role = role;
	}

	/** The state support of the NPC behind {@code ref}; fails when the entity is not an NPC. */
	@Nonnull
	public static StateSupport get(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
		return Role.of(ref, accessor).getStateSupport();
	}

	public void setState(@Nonnull Ref<EntityStore> ref, @Nonnull String state, @Nullable String subState,
			@Nonnull ComponentAccessor<EntityStore> accessor) {
		this.state = state;
		this.subState = subState;
		System.out.println("[npc] " + role.getRoleName() + " state -> " + state + (subState == null ? "" : "." + subState));
	}

	@Nonnull
	public String getState() {
		return state;
	}

	@Nullable
	public String getSubState() {
		return subState;
	}

	public void setClearHeadMotion(boolean clearHeadMotion) {
		this.clearHeadMotion = clearHeadMotion;
	}

	public boolean isClearHeadMotion() {
		return clearHeadMotion;
	}

	public void setClearBodyMotion(boolean clearBodyMotion) {
		this.clearBodyMotion = clearBodyMotion;
	}

	public boolean isClearBodyMotion() {
		return clearBodyMotion;
	}

	/** The player whose interaction is being handled; null outside an interaction. */
	@Nullable
	public Ref<EntityStore> getInteractionIterationTarget() {
		return interactionIterationTarget;
	}

	public void setInteractionIterationTarget(@Nullable Ref<EntityStore> target) {
		this.interactionIterationTarget = target;
	}

	void copyFrom(@Nonnull StateSupport other) {
		state = other.state;
		subState = other.subState;
		clearHeadMotion = other.clearHeadMotion;
		clearBodyMotion = other.clearBodyMotion;
	}
}
