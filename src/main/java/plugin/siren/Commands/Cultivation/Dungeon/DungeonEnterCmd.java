/*
 * Handles requests to enter a dungeon. The bare enter form only tells the player to name a
 * dungeon. The named usage variant reads a dungeon id and passes it, along with the entity store
 * and player, to the dungeon manager. It then turns the returned result into one localized
 * message. Every message about a specific dungeon shows its localized name when a definition
 * exists, or the raw id otherwise.
 */
package plugin.siren.Commands.Cultivation.Dungeon;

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

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Dungeon.DungeonDefinition;
import plugin.siren.Utils.Dungeon.DungeonDefinitions;
import plugin.siren.Utils.Dungeon.DungeonManager;
import plugin.siren.Utils.Text;

@SuppressWarnings("NullableProblems")
public class DungeonEnterCmd extends AbstractPlayerCommand {

    /**
     * The usage variant holds the required dungeonId argument. Running enter with no argument
     * reaches the execute below instead of the manager.
     */
    public DungeonEnterCmd() {
        super("enter", "server.commands.cultivation.dungeon.enter.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
        addUsageVariant(new DungeonEnterNamedCmd());
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // No entry is attempted here. Without an id there is nothing to look up, so the player is
        // only prompted.
        playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.mustNameDungeon"));
    }

    /**
     * Maps each manager result to a player message, and adds the dungeon display name where the
     * message refers to a dungeon. Any result not listed falls to the empty default, so this
     * method sends nothing for it.
     */
    private static void handleResult(@Nonnull PlayerRef playerRef, @Nonnull String dungeonId,
            @Nonnull DungeonManager.Result result) {
        // The first three cases (DISABLED, UNKNOWN_DUNGEON and NOT_CONFIGURED) send messages with
        // no parameters.
        switch (result) {
            case DISABLED ->
                playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.disabled"));
            case UNKNOWN_DUNGEON ->
                playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.unknownDungeon"));
            case NOT_CONFIGURED ->
                playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.notConfigured"));
            case NOT_IN_PARTY ->
                playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.notInParty")
                        .param("dungeon", dungeonName(dungeonId)));
            case NOT_LEADER ->
                playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.notLeader")
                        .param("dungeon", dungeonName(dungeonId)));
            // The party size limit is read from the config when the message is built, not taken
            // from the result. A config reload between the check and the message could therefore
            // show a different number.
            case PARTY_TOO_SMALL ->
                playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.partyTooSmall")
                        .param("dungeon", dungeonName(dungeonId))
                        .param("min", String.valueOf(Cultivation.getDungeonConfig().get().getPartyMinSize())));
            case PARTY_TOO_LARGE ->
                playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.partyTooLarge")
                        .param("dungeon", dungeonName(dungeonId))
                        .param("max", String.valueOf(Cultivation.getDungeonConfig().get().getPartyMaxSize())));
            case MEMBER_OFFLINE ->
                playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.memberOffline")
                        .param("dungeon", dungeonName(dungeonId)));
            case MEMBER_WRONG_WORLD ->
                playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.memberWrongWorld")
                        .param("dungeon", dungeonName(dungeonId)));
            case MEMBER_TOO_FAR ->
                playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.memberTooFar")
                        .param("dungeon", dungeonName(dungeonId)));
            case ALREADY_ACTIVE ->
                playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.alreadyActive")
                        .param("dungeon", dungeonName(dungeonId)));
            // The empty default keeps the switch from sending anything for results that have no
            // message.
            default -> {
            }
        }
    }

    /**
     * Resolves a display name for an id. If the id "crypt" has a definition, its name key is
     * localized. If fromId returns null, the id itself is shown verbatim, such as "crypt".
     */
    @Nonnull
    private static Message dungeonName(@Nonnull String dungeonId) {
        DungeonDefinition def = DungeonDefinitions.fromId(dungeonId);
        return def != null ? Text.of(def.nameKey()) : Message.raw(dungeonId);
    }

    /**
     * This variant is built with only a description and no name, so it is attached to enter as an
     * alternative form with an argument rather than as a separate subcommand.
     */
    private static class DungeonEnterNamedCmd extends AbstractPlayerCommand {

        /**
         * The argument is read as a plain string. Whether the id exists is decided later by the
         * manager, which reports UNKNOWN_DUNGEON.
         */
        private final RequiredArg<String> dungeonIdArg = withRequiredArg("dungeonId",
                "server.commands.cultivation.dungeon.arg.dungeonId.desc", ArgTypes.STRING);

        DungeonEnterNamedCmd() {
            super("server.commands.cultivation.dungeon.enter.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String dungeonId = dungeonIdArg.get(commandContext);
            // The manager does the validation and the entry attempt. This command only relays the
            // outcome to the player who asked.
            DungeonManager.Result result = DungeonManager.requestEntry(store, playerRef, dungeonId);
            handleResult(playerRef, dungeonId, result);
        }
    }
}
