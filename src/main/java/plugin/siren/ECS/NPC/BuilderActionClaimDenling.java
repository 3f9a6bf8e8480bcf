/*
 * Supplies the NPC asset system with a builder that produces ActionClaimDenling and describes it
 * with short and long text and a Stable state. readConfig reads no fields from its JSON; it only
 * restricts where the action may be used.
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

public class BuilderActionClaimDenling extends BuilderActionBase {
    @Nonnull
    public String getShortDescription() {
        return "Claim this Spirit Den Nestling as a bound spirit beast for the interacting player";
    }

    @Nonnull
    public String getLongDescription() {
        return "Resolves the hearth position this nestling's spawn marker is anchored to and hands the claim to SpiritDenManager.claim, which binds the rolled brood species (via BeastManager.bind) on success.";
    }

    @Nonnull
    public BuilderDescriptorState getBuilderDescriptorState() {
        return BuilderDescriptorState.Stable;
    }

    @Nonnull
    @Override
    public Action build(@Nonnull BuilderSupport builderSupport) {
        // Each build call creates a new action and passes this builder and the support object to
        // it.
        return new ActionClaimDenling(this, builderSupport);
    }

    @Nonnull
    @Override
    public BuilderActionClaimDenling readConfig(@Nonnull JsonElement data) {
        // Restricting the action to Interaction instructions matches its reliance on an
        // interaction target in canExecute and execute.
        requireInstructionType(EnumSet.of(InstructionType.Interaction));
        return this;
    }
}
