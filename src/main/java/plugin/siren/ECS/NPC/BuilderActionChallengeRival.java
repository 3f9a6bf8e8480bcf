/*
 * Registers the challenge-rival action with the NPC builder system. readConfig receives the
 * instruction's JSON and only restricts where the action may appear. build then creates an
 * ActionChallengeRival from this builder. The two description strings and the Stable descriptor
 * state are what the builder reports about the action.
 */
package plugin.siren.ECS.NPC;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.asset.builder.InstructionType;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.instructions.Action;

import java.util.EnumSet;

import javax.annotation.Nonnull;

/**
 * Builds ActionChallengeRival. It is allowed only in Interaction instructions, because the
 * challenger is the interacting player.
 */
public class BuilderActionChallengeRival extends BuilderActionBase {
    @Nonnull
    public String getShortDescription() {
        return "Enter the interacting player into a challenge against this Wandering Rival Cultivator";
    }

    @Nonnull
    public String getLongDescription() {
        // The long description names LockOnInteractionTarget and a State:Combat switch as
        // companions in the role; this action performs neither itself.
        return "Looks up this NPC's RivalCultivatorComponent-tagged encounter and, if it is still roaming, binds the interacting player to it as the challenger (RivalManager.challenge). Fails when the NPC is not a live rival or is already challenged. Pair it with LockOnInteractionTarget and a State:Combat switch in the role.";
    }

    @Nonnull
    public BuilderDescriptorState getBuilderDescriptorState() {
        return BuilderDescriptorState.Stable;
    }

    @Nonnull
    @Override
    public Action build(@Nonnull BuilderSupport builderSupport) {
        return new ActionChallengeRival(this, builderSupport);
    }

    @Nonnull
    @Override
    public BuilderActionChallengeRival readConfig(@Nonnull JsonElement data) {
        // No fields are read from data; the encounter comes from the NPC's own tag.
        requireInstructionType(EnumSet.of(InstructionType.Interaction));
        // Returns this same builder, now restricted to Interaction instructions, so it is the one
        // whose build is used.
        return this;
    }
}
