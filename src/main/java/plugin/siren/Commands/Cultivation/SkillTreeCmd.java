/*
 * Handles the skill tree command. The bare form opens the tree page through
 * CultivationAPI.openMenuPage, and two nested subcommands read or change the player's
 * SkillTreeComponent. The list path walks every SkillTreeBranch and counts held nodes against
 * SkillTreeRegistry. It prints one line per branch and one per held keystone. The unlock path
 * normalises the typed id and lets SkillTreeManager.unlockNode decide and apply the purchase. It
 * then turns the returned result into a message. Both subcommands stop with the same notice when
 * the player has no SkillTreeComponent.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.SkillTree.SkillNode;
import plugin.siren.ECS.SkillTree.SkillTreeBranch;
import plugin.siren.ECS.SkillTree.SkillTreeRegistry;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.SkillTreeUIPage;

/**
 * /cultivation skilltree (alias "skills") opens the passive skill tree page. "skilltree list"
 * prints the unspent points and how far each branch has been taken; "skilltree unlock <node>"
 * buys a node by its id (e.g. "vitality_2", or "vitality_resilience" for a keystone).
 */
public class SkillTreeCmd extends AbstractPlayerCommand {

    public SkillTreeCmd() {
        super("skilltree", "server.commands.cultivation.skilltree.desc");
        addAliases("skills");
        // Registering the subcommands here makes list and unlock reachable as words after
        // skilltree. Each subcommand sets the same permission and group on its own.
        addSubCommand(new ListCmd());
        addSubCommand(new UnlockCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        CultivationAPI.openMenuPage(store, ref, new SkillTreeUIPage(playerRef));
    }

    private static final class ListCmd extends AbstractPlayerCommand {
        private ListCmd() {
            super("list", "server.commands.cultivation.skilltree.list.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The component is only read, never attached, so listing changes nothing for a player
            // who lacks it.
            SkillTreeComponent skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
            if (skills == null) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.skilltree.playerMsg.noComponent"));
                return;
            }
            playerRef.sendMessage(Text.of("server.commands.cultivation.skilltree.playerMsg.header")
                    .param("points", skills.getAvailablePoints())
                    .bold(true).color("#7DFFC2"));
            // Branches are reported in the order SkillTreeBranch.values() returns them, one
            // message each.
            for (SkillTreeBranch branch : SkillTreeBranch.values()) {
                int held = 0;
                SkillNode next = null;
                // held counts every unlocked node in the branch. next keeps the first locked node
                // in the registry's order. Example: with nodes 1 and 3 unlocked and node 2 locked,
                // held is 2 and next is node 2, even though a later node is already held.
                for (SkillNode node : SkillTreeRegistry.ofBranch(branch)) {
                    if (skills.isUnlocked(node.id())) {
                        held++;
                    } else if (next == null) {
                        next = node;
                    }
                }
                // total comes from the constant BRANCH_DEPTH rather than from counting the nodes
                // walked above.
                Message line = Text.of("server.commands.cultivation.skilltree.playerMsg.branch")
                        .param("branch", Text.of(branch.getTranslationKey()))
                        .param("held", held)
                        .param("total", SkillTreeRegistry.BRANCH_DEPTH)
                        .param("next", next == null
                                ? Text.of("server.commands.cultivation.skilltree.playerMsg.branchComplete")
                                : Text.of("server.commands.cultivation.skilltree.playerMsg.nextNode")
                                        .param("node", next.id())
                                        .param("cost", next.pointCost()));
                playerRef.sendMessage(line.color("#C8FFEA"));
            }
            // Held keystones get their own lines after all branch lines. This loop scans the whole
            // registry rather than a single branch.
            for (SkillNode node : SkillTreeRegistry.all()) {
                if (node.isKeystone() && skills.isUnlocked(node.id())) {
                    playerRef.sendMessage(Text.of("server.commands.cultivation.skilltree.playerMsg.keystoneHeld")
                            .param("node", node.id())
                            .color("#F6D77B"));
                }
            }
        }
    }

    private static final class UnlockCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> nodeArg = withRequiredArg(
                "node", "server.commands.cultivation.skilltree.arg.node.desc", ArgTypes.STRING);

        private UnlockCmd() {
            super("unlock", "server.commands.cultivation.skilltree.unlock.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            SkillTreeComponent skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
            if (skills == null) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.skilltree.playerMsg.noComponent"));
                return;
            }
            // Trimming and lower-casing make " Vitality_2 " and "vitality_2" name the same node.
            // Locale.ROOT keeps the lower-casing the same whatever the server's default locale is.
            String nodeId = nodeArg.get(context).trim().toLowerCase(Locale.ROOT);
            // The unlock attempt runs first. The registry lookup below only serves to fill in the
            // message's cost.
            SkillTreeManager.UnlockResult result = SkillTreeManager.unlockNode(store, ref, skills, nodeId);
            // node is null for an id the registry does not know, which is why the cost falls back
            // to 0 below.
            SkillNode node = SkillTreeRegistry.get(nodeId);
            // The switch expression has to cover every UnlockResult constant, so adding a constant
            // without a case here stops compilation.
            String key = switch (result) {
                case SUCCESS -> "server.commands.cultivation.skilltree.playerMsg.unlocked";
                case ALREADY_UNLOCKED -> "server.commands.cultivation.skilltree.playerMsg.alreadyUnlocked";
                case PREREQUISITE_MISSING -> "server.commands.cultivation.skilltree.playerMsg.prerequisiteMissing";
                case INSUFFICIENT_POINTS -> "server.commands.cultivation.skilltree.playerMsg.insufficientPoints";
                case UNKNOWN_NODE -> "server.commands.cultivation.skilltree.playerMsg.unknownNode";
            };
            // Every key gets the same three parameters whether its text uses them or not. points
            // is read after the attempt, so it reflects any points the attempt spent.
            playerRef.sendMessage(Text.of(key)
                    .param("node", nodeId)
                    .param("cost", node == null ? 0 : node.pointCost())
                    .param("points", skills.getAvailablePoints()));
        }
    }
}
