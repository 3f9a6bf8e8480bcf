package com.hypixel.hytale.server.npc.corecomponents.builders;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.asset.builder.InstructionType;
import com.hypixel.hytale.server.npc.instructions.Action;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * Builds one kind of NPC action from its asset JSON. Registered under a name with
 * {@code NPCPlugin.registerCoreComponentType}; the NPC plugin reads the config, checks the
 * instruction type, then builds the action.
 */
public abstract class BuilderActionBase {
	/** Instruction types the action may be used in; all of them until readConfig restricts it. */
	private final EnumSet<InstructionType> allowedInstructionTypes = EnumSet.allOf(InstructionType.class);

	@Nonnull
	public abstract String getShortDescription();

	@Nonnull
	public abstract String getLongDescription();

	@Nonnull
	public abstract BuilderDescriptorState getBuilderDescriptorState();

	@Nonnull
	public abstract Action build(@Nonnull BuilderSupport builderSupport);

	/** Reads the action's fields from its asset JSON. The base action has none. */
	@Nonnull
	public BuilderActionBase readConfig(@Nonnull JsonElement data) {
		return this;
	}

	/** Restricts the action to the given instruction types. */
	public void requireInstructionType(@Nonnull EnumSet<InstructionType> types) {
		allowedInstructionTypes.retainAll(types);
	}

	@Nonnull
	public Set<InstructionType> getAllowedInstructionTypes() {
		return EnumSet.copyOf(allowedInstructionTypes);
	}

	public boolean isAllowedIn(@Nonnull InstructionType type) {
		return allowedInstructionTypes.contains(type);
	}
}
