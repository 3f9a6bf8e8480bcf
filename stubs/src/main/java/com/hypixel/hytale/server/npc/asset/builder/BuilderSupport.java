package com.hypixel.hytale.server.npc.asset.builder;

import javax.annotation.Nonnull;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Context handed to a builder when it builds its action: the role and the instruction it is built for. */
public class BuilderSupport {
	private final String roleName;
	private final InstructionType instructionType;

	public BuilderSupport(@Nonnull String roleName, @Nonnull InstructionType instructionType) {
		this.roleName = roleName;
		this.instructionType = instructionType;
	}

	@Nonnull
	public String getRoleName() {
		return roleName;
	}

	@Nonnull
	public InstructionType getInstructionType() {
		return instructionType;
	}
}
