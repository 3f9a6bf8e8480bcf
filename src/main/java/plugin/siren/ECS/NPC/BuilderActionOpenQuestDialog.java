/*
 * Registers the open-quest-dialog action with the NPC builder system. readConfig receives the
 * instruction's JSON and only restricts the action to Interaction instructions. build then creates
 * an ActionOpenQuestDialog from this builder. The description strings and the Stable descriptor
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
 * Builds ActionOpenQuestDialog. It is allowed only in Interaction instructions, because the
 * dialog opens for the interacting player.
 */
public class BuilderActionOpenQuestDialog extends BuilderActionBase {
    @Nonnull
    public String getShortDescription() {
        return "Open this quest giver's dialog for the interacting player";
    }

    @Nonnull
    public String getLongDescription() {
        // Taking chains, handing in items, choosing and claiming rewards all happen in
        // QuestLogUIPage; the action built here only opens that page.
        return "Reads the chain id from this NPC's QuestGiverComponent and opens the quest dialog (QuestLogUIPage in dialog mode) for the interacting player: take the chain, hand in items, speak, choose, or claim a waiting reward. Clears head and body motion and switches the NPC to $Interaction while the dialog is open. Fails on an NPC without a quest giver tag.";
    }

    @Nonnull
    public BuilderDescriptorState getBuilderDescriptorState() {
        return BuilderDescriptorState.Stable;
    }

    @Nonnull
    @Override
    public Action build(@Nonnull BuilderSupport builderSupport) {
        return new ActionOpenQuestDialog(this, builderSupport);
    }

    @Nonnull
    @Override
    public BuilderActionOpenQuestDialog readConfig(@Nonnull JsonElement data) {
        // No fields are read from data; the chain comes from the NPC's own tag.
        requireInstructionType(EnumSet.of(InstructionType.Interaction));
        // Returns this same builder, now restricted to Interaction instructions, so it is the one
        // whose build is used.
        return this;
    }
}
