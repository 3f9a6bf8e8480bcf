/*
 * Parses a race id and applies the admin race override, either to the caller (the bare form) or to
 * a named player (the player subcommand). Both forms give AdminTarget an action that reads the
 * race argument and calls the shared apply on the target's world thread. apply first checks that
 * the target has both the race and the cultivation components, then turns each RaceManager outcome
 * into messages for the target or the caller.
 */
package plugin.siren.Commands.Cultivation.Admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.Utils.RaceManager;
import plugin.siren.Utils.Text;

/**
 * {@code setrace <race>} — the admin race override ({@link RaceManager#adminSetRace}) on the
 * caller; the {@code player} subcommand targets another player. It spends no race change, and
 * skips the race's Unlock-Realm while Race-Admin-Bypasses-Realm-Gate is on.
 */
public class SetRaceCmd extends AbstractCommand {

    /**
     * Field initializers run right after the super call and before the rest of this body, so
     * raceArg is already registered when the subcommand is added.
     */
    public SetRaceCmd() {
        super("setrace", "server.commands.cultivation.admin.setrace.desc");
        addSubCommand(new PlayerVariant());
        requirePermission("cultivation.admin");
    }

    /**
     * Read only by the bare form's execute; the player subcommand declares its own race argument
     * on itself.
     */
    private final RequiredArg<String> raceArg = withRequiredArg(
            "race", "server.commands.cultivation.admin.setrace.arg.race.desc", ArgTypes.STRING);

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // The argument is read inside the action, on the caller's world thread, from the context
        // AdminTarget hands back. A console caller never gets here, because onSelf stops it first.
        return AdminTarget.onSelf(context, (c, store, ref, target, self) ->
                apply(c, store, ref, target, self, raceArg.get(c)));
    }

    /** {@code setrace player <race> <player>} — targets another player. */
    private static final class PlayerVariant extends AbstractCommand {
        /**
         * Initialized before playerArg, so the race argument is registered ahead of the player
         * argument.
         */
        private final RequiredArg<String> raceArg = withRequiredArg(
                "race", "server.commands.cultivation.admin.setrace.arg.race.desc", ArgTypes.STRING);
        private final RequiredArg<PlayerRef> playerArg = withRequiredArg(
                "player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        private PlayerVariant() {
            super("player", "server.commands.cultivation.admin.setrace.player.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[0]);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // onPlayer reports a missing or offline target by itself. The action's last flag is
            // true when the caller named themselves.
            return AdminTarget.onPlayer(context, playerArg.get(context), (c, store, ref, target, self) ->
                    apply(c, store, ref, target, self, raceArg.get(c)));
        }
    }

    /**
     * Sets the race and tells the target; the caller is told the refusals, and the change itself
     * when targeting someone else.
     */
    private static void apply(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef target,
                              boolean targetingSelf, @Nonnull String id) {
        // adminSetRace needs both components. If either is missing, nothing changes and only the
        // caller is told, by the target's name.
        RaceComponent raceComponent = store.getComponent(ref, RaceComponent.getComponentType());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (raceComponent == null || cultivation == null) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.noComponent")
                    .param("player", target.getUsername()));
            return;
        }
        // The looked-up race goes straight to adminSetRace, which decides the outcome;
        // race.toMessage is only called on outcomes other than UNKNOWN_RACE.
        PlayerRace race = PlayerRace.get(id);
        switch (RaceManager.adminSetRace(store, ref, raceComponent, cultivation, race)) {
            case SUCCESS -> {
                // Only SUCCESS sends anything to the target; every refusal below goes to the
                // caller alone.
                target.sendMessage(Text.of("server.cultivation.race.playerMsg.chosen").param("race", race.toMessage()));
                // When targeting themselves, the caller has just received the target's message, so
                // the confirmation would repeat it.
                if (!targetingSelf) {
                    context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.raceSetConfirm")
                            .param("player", target.getUsername())
                            .param("race", race.toMessage()));
                }
            }
            // Shows the id exactly as typed, not a race name.
            case UNKNOWN_RACE -> context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.unknownRace")
                    .param("race", id));
            case SAME_RACE -> context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.raceAlreadySet")
                    .param("player", target.getUsername())
                    .param("race", race.toMessage()));
            case NOT_ELIGIBLE -> context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.raceNotEligible")
                    .param("player", target.getUsername())
                    .param("race", race.toMessage()));
        }
    }
}
