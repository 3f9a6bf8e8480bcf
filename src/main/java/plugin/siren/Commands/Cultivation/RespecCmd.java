package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.Utils.CultivationNotices;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.Text;

/**
 * /cultivation respec forgets every skill node the player bought and returns the points spent.
 * Bare it only states what would be refunded; "respec confirm" does it. Nodes granted for free
 * are kept. Needs Respec-Enabled in the skill tree config.
 */
public class RespecCmd extends AbstractPlayerCommand {

    public RespecCmd() {
        super("respec", "server.commands.cultivation.respec.desc");
        addSubCommand(new ConfirmCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        SkillTreeComponent skills = checked(store, ref, playerRef);
        if (skills == null) return;
        playerRef.sendMessage(Text.of("server.commands.cultivation.respec.playerMsg.confirmPrompt")
                .param("points", skills.getSpentPoints()));
    }

    private static final class ConfirmCmd extends AbstractPlayerCommand {
        private ConfirmCmd() {
            super("confirm", "server.commands.cultivation.respec.confirm.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            SkillTreeComponent skills = checked(store, ref, playerRef);
            if (skills == null) return;
            int refunded = skills.respec();
            // The stat modifiers are rebuilt from the nodes that remain, so the forgotten bonuses
            // come off at once.
            SkillTreeManager.applyModifiers(store, ref, skills);
            playerRef.sendMessage(Text.of("server.commands.cultivation.respec.playerMsg.done")
                    .param("points", refunded)
                    .param("available", skills.getAvailablePoints()));
            CultivationNotices.sendNotification(playerRef, Text.of("server.cultivation.notice.respec.primary"),
                    Text.of("server.cultivation.notice.respec.secondary").param("points", refunded));
        }
    }

    /**
     * The player's skill tree when a respec is possible; otherwise the reason is sent and null
     * returned.
     */
    private static SkillTreeComponent checked(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                              @Nonnull PlayerRef playerRef) {
        if (!Cultivation.getSkillTreeConfig().get().isRespecEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.respec.playerMsg.disabled"));
            return null;
        }
        SkillTreeComponent skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
        if (skills == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.respec.playerMsg.noComponent"));
            return null;
        }
        if (skills.getSpentPoints() <= 0) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.respec.playerMsg.nothingToRefund"));
            return null;
        }
        return skills;
    }
}
