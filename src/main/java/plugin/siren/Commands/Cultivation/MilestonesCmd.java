/*
 * Tells the caller whether the first Nascent Soul milestone has been reached.
 * CultivationMilestones.isFirstNascentSoulAchieved takes no player argument, so the command reads
 * none of the caller's components. The answer chooses between an achieved message and a not-yet
 * message, and both are filled with the translated realm name.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.CultivationMilestones;
import plugin.siren.Utils.Text;

public class MilestonesCmd extends AbstractPlayerCommand {
    public MilestonesCmd() {
        super("milestones", "server.commands.cultivation.milestones.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The header is sent first, whatever the milestone state turns out to be.
        Message header = Text.of("server.commands.cultivation.milestones.playerMsg.header").color("#F6D77B").bold(true);
        playerRef.sendMessage(header);
        boolean achieved = CultivationMilestones.isFirstNascentSoulAchieved();
        Message state = achieved ? Text.of("server.commands.cultivation.milestones.playerMsg.achieved") : Text.of("server.commands.cultivation.milestones.playerMsg.notYetAchieved");
        // Both candidate messages take the same "realm" placeholder. Its value is the Message
        // built from the realm's translation key, so the realm name is translated.
        Message detail = state.param("realm", Text.of(CultivationRealm.NASCENT_SOUL.getTranslationKey())).color("#E4D6B0");
        playerRef.sendMessage(detail);
    }
}
