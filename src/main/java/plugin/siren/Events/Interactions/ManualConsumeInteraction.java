/*
 * Handles reading a cultivation manual. firstRun checks the player and the alchemy-independent
 * manual switch, then looks up the held item in ManualRegistry. A manual that teaches a technique
 * goes to learnTechnique, and any other manual goes to learnSkillNode. Each helper sends its own
 * message to the player and returns true only when something was gained: an art granted, its
 * mastery studied, or a skill node granted. Only then, and only while the manual config consumes
 * manuals on use, is one item removed from the held slot.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.SkillTree.SkillNode;
import plugin.siren.ECS.SkillTree.SkillTreeRegistry;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.TechniqueMasteryManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.SkillTreeUIPage;

/**
 * Reads the held cultivation manual: teaches the technique, the random comprehensible art or the
 * skill-tree node it holds (see {@link ManualRegistry}), or feeds the mastery of an art already
 * known, then uses the manual up when manuals are consumed on use. A manual that does neither is kept.
 */
public class ManualConsumeInteraction extends SimpleInstantInteraction {

    /**
     * Declares no keys of its own; what a manual teaches comes from the manual table, keyed by
     * the held item's id.
     */
    public static final BuilderCodec<ManualConsumeInteraction> CODEC =
            BuilderCodec.builder(
                            ManualConsumeInteraction.class,
                            ManualConsumeInteraction::new,
                            SimpleInstantInteraction.CODEC
                    )
                    .documentation("Reads the held cultivation manual, teaching the technique or skill it holds.")
                    .build();

    /**
     * Every refusal sends a message and returns without touching the inventory, so a refused read
     * never costs the manual.
     */
    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {

        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        // The switch is checked before the item lookup, so while manuals are off no warning about
        // a missing table entry is logged.
        if (!ManualManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.disabled"));
            return;
        }

        ItemStack heldItem = context.getHeldItem();
        // With nothing held, manual is null and the warning names "nothing" instead of an item id.
        ManualRegistry.Manual manual = heldItem == null ? null : ManualRegistry.byItemId(heldItem.getItemId());
        if (manual == null) {
            Cultivation.LOGGER.atWarning().log(
                    "ManualConsumeInteraction on '%s', which is not in the manual table - check ManualConfig.",
                    heldItem == null ? "nothing" : heldItem.getItemId());
            playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.unreadable"));
            return;
        }

        // learnSkillNode also receives manuals that teach neither a technique nor a node, and
        // answers "unreadable" for them.
        boolean learned = manual.teachesTechnique()
                ? learnTechnique(commandBuffer, ref, playerRef, manual)
                : learnSkillNode(commandBuffer, ref, playerRef, manual);
        // Nothing learned, nothing spent: the manual stays in hand.
        if (!learned || !Cultivation.getManualConfig().get().isManualConsumedOnUse()) return;

        // If there is no held container, the manual stays in hand even though its content has
        // already been learned.
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        if (heldItemContainer == null) return;
        // One item is removed from the held slot. For example, a stack of 3 manuals leaves 2 after
        // a successful read.
        ItemStackSlotTransaction remove = heldItemContainer.removeItemStackFromSlot(
                (short) context.getHeldItemSlot(), heldItem, 1);
        // The context's held item is replaced only when the removal succeeds. On failure the
        // lesson still stands and the stack is unchanged.
        if (remove.succeeded()) {
            context.setHeldItem(remove.getSlotAfter());
        }
    }

    /** Teaches the manual's technique (or a random comprehensible one); true when it was learned or studied. */
    private static boolean learnTechnique(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                          @Nonnull Ref<EntityStore> ref,
                                          @Nonnull PlayerRef playerRef,
                                          @Nonnull ManualRegistry.Manual manual) {
        // The random path goes straight to grant, without the known and eligibility checks that
        // the named path runs.
        Technique technique;
        if (manual.teachesRandomTechnique()) {
            technique = TechniqueUnlockManager.pickComprehensible(commandBuffer, ref);
            if (technique == null) {
                playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.nothingToComprehend"));
                return false;
            }
        } else {
            technique = Technique.fromId(manual.techniqueId());
            // An id that Technique.fromId cannot resolve is a table error: it is logged and the
            // manual is reported as unreadable.
            if (technique == null) {
                Cultivation.LOGGER.atWarning().log("Manual '%s' names unknown technique '%s'.",
                        manual.itemId(), manual.techniqueId());
                playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.unreadable"));
                return false;
            }
            // Returning true from studyManual lets firstRun consume the manual. For example, if
            // the art is known but already at peak mastery, studyManual returns false,
            // "alreadyKnown" is sent, and firstRun keeps the manual.
            if (TechniqueUnlockManager.knowsById(commandBuffer, ref, technique.getId())) {
                // A known art's manual feeds its mastery instead; at the peak or with mastery off it is kept.
                if (TechniqueMasteryManager.studyManual(commandBuffer, ref, playerRef, technique)) return true;
                playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.alreadyKnown")
                        .param("technique", technique.toNameMessage()));
                return false;
            }
            // Eligibility is only checked for arts the player does not know yet.
            if (!TechniqueUnlockManager.isEligible(commandBuffer, ref, technique)) {
                playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.notEligible")
                        .param("technique", technique.toNameMessage()));
                return false;
            }
        }
        // grant is passed the learnedTechnique key. Its success path sends no message of its own
        // here, only true.
        if (TechniqueUnlockManager.grant(commandBuffer, ref, playerRef, technique,
                "server.cultivation.manual.playerMsg.learnedTechnique")) {
            return true;
        }
        // Restricted-source arts and vetoed grants end here.
        playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.cannotLearn")
                .param("technique", technique.toNameMessage()));
        return false;
    }

    /** Grants the manual's skill-tree node free of points; true when it was granted. */
    private static boolean learnSkillNode(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                          @Nonnull Ref<EntityStore> ref,
                                          @Nonnull PlayerRef playerRef,
                                          @Nonnull ManualRegistry.Manual manual) {
        // A player without a SkillTreeComponent cannot take a node, so the manual reads as
        // unreadable and is kept.
        SkillTreeComponent skills = commandBuffer.getComponent(ref, SkillTreeComponent.getComponentType());
        if (!manual.teachesSkillNode() || skills == null) {
            playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.unreadable"));
            return false;
        }
        // The node is granted before it is looked up; the lookup only supplies the name shown in
        // the messages.
        SkillTreeManager.UnlockResult result = SkillTreeManager.grantNode(commandBuffer, ref, skills, manual.skillNodeId());
        SkillNode node = SkillTreeRegistry.get(manual.skillNodeId());
        switch (result) {
            case SUCCESS -> {
                playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.learnedNode")
                        .param("node", SkillTreeUIPage.nodeName(node)));
                return true;
            }
            case ALREADY_UNLOCKED -> playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.nodeAlreadyKnown")
                    .param("node", SkillTreeUIPage.nodeName(node)));
            case PREREQUISITE_MISSING -> playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.nodePrerequisite")
                    .param("node", SkillTreeUIPage.nodeName(node)));
            // Any other outcome means the table names a node that cannot be granted, so it is
            // logged as a configuration problem.
            default -> {
                Cultivation.LOGGER.atWarning().log("Manual '%s' names skill node '%s', which cannot be granted (%s).",
                        manual.itemId(), manual.skillNodeId(), result);
                playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.unreadable"));
            }
        }
        // Only SUCCESS returns true. Already-unlocked nodes, missing prerequisites and grant
        // errors all keep the manual.
        return false;
    }
}
