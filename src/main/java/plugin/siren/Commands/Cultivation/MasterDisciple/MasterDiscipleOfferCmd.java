/*
 * Handles the proposal step of a bond. After checking the feature switch and that the target is an
 * online, valid player, it reads the caller's cultivation realm and captures the caller's current
 * syllabus. Both are handed to the manager's offer together with the two UUIDs. Only a SUCCESS
 * result notifies both players; any other result becomes an error message sent to the caller
 * alone.
 */
package plugin.siren.Commands.Cultivation.MasterDisciple;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Text;

/**
 * {@code /md offer <player>} – send a master/disciple bond proposal.
 */
public class MasterDiscipleOfferCmd extends AbstractPlayerCommand {

    /**
     * Parsed as an online player reference, so an offline name cannot be offered to through this
     * argument.
     */
    private final RequiredArg<PlayerRef> playerArg =
        withRequiredArg("player",
            "server.commands.cultivation.masterDisciple.arg.player.desc",
            ArgTypes.PLAYER_REF);

    public MasterDiscipleOfferCmd() {
        super("offer", "server.commands.cultivation.masterDisciple.offer.desc");
        requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
        @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!MasterDiscipleManager.isEnabled()) {
            MasterDiscipleMessages.sendError(playerRef,
                MasterDiscipleManager.Result.DISABLED);
            return;
        }

        PlayerRef target = playerArg.get(commandContext);
        // A reference that exists but is no longer valid is treated the same as a missing one.
        if (target == null || !target.isValid()) {
            MasterDiscipleMessages.sendError(playerRef,
                MasterDiscipleManager.Result.TARGET_OFFLINE);
            return;
        }

        // A caller without a cultivation component has no realm to offer with, so the command
        // stops before touching the manager.
        CultivationComponent cultivation = store.getComponent(ref,
            CultivationComponent.getComponentType());
        if (cultivation == null) {
            playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.noCultivation"));
            return;
        }

        // Captured before the offer so the manager receives the proposing master's syllabus as it
        // stands at this moment.
        String masterSyllabus = MasterDiscipleManager.captureSyllabus(store, ref);
        // The realm is passed as its enum ordinal, which follows declaration order. Reordering the
        // realm constants would change the number the manager receives for the same realm.
        MasterDiscipleManager.Result result = MasterDiscipleManager.offer(
            playerRef.getUuid(),
            cultivation.getRealm().ordinal(),
            target.getUuid(),
            masterSyllabus);
        if (result != MasterDiscipleManager.Result.SUCCESS) {
            MasterDiscipleMessages.sendError(playerRef, result);
            return;
        }

        playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.offerSent")
            .param("player", target.getUsername()));
        // The target hears about the proposal only after the manager has accepted it.
        target.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.offerReceived")
            .param("player", playerRef.getUsername()));
    }
}
