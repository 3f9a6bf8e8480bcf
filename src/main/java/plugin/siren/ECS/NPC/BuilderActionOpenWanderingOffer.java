/*
 * Supplies the NPC asset system with a builder that produces ActionOpenWanderingOffer, with short
 * and long descriptions and a Stable descriptor state. readConfig takes nothing from the JSON
 * data, so the choice between dialog and instant challenge comes only from the rival config read
 * at run time.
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

public class BuilderActionOpenWanderingOffer extends BuilderActionBase {
    @Nonnull
    public String getShortDescription() {
        return "Open the Wandering Cultivator's offer dialog (or fall through to an instant challenge) for the interacting player";
    }

    @Nonnull
    public String getLongDescription() {
        return "Reads Rival-Offer-Dialog-Enabled: if true, opens WanderingOfferUIPage for the interacting player against this NPC's own RivalCultivatorComponent-tagged encounter; if false, reproduces the original LockOnInteractionTarget + CultivationChallengeRival + State:Combat sequence exactly.";
    }

    @Nonnull
    public BuilderDescriptorState getBuilderDescriptorState() {
        return BuilderDescriptorState.Stable;
    }

    @Nonnull
    @Override
    public Action build(@Nonnull BuilderSupport builderSupport) {
        // A new action instance is created for every build call.
        return new ActionOpenWanderingOffer(this, builderSupport);
    }

    @Nonnull
    @Override
    public BuilderActionOpenWanderingOffer readConfig(@Nonnull JsonElement data) {
        // Limited to Interaction instructions because the action needs the interacting player as
        // its target.
        requireInstructionType(EnumSet.of(InstructionType.Interaction));
        return this;
    }
}
