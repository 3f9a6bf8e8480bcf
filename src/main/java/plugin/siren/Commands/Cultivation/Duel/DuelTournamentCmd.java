/*
 * Gives players one command tree for the Dao Duel Tournament, all backed by static calls on
 * DaoDuelTournamentManager. The parent command and its status child both run the shared status
 * helper. Register and unregister forward to the manager and turn any failing Result into a
 * message through sendError. Claim pulls parked prizes into the hotbar and storage. Nothing is
 * stored here; every reply is built from manager state read at the moment the command runs.
 */
package plugin.siren.Commands.Cultivation.Duel;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentManager;
import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentPhase;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation duel tournament [register|unregister|status|claim]} — player
 * surface for the Dao Duel Tournament. A bare {@code tournament} reports the current
 * phase / your registration / your pending match.
 *
 * <p>{@code claim} retrieves tournament prizes parked on
 * {@link DaoDuelTournamentManager} into the player's own inventory, mirroring
 * {@code /cultivation duel claim}.
 */
public class DuelTournamentCmd extends AbstractPlayerCommand {

    /**
     * The four children are attached here, and each child also sets the same cultivation
     * permission and hytale:None group on itself.
     */
    public DuelTournamentCmd() {
        super("tournament", "server.commands.cultivation.duel.tournament.desc");
        addSubCommand(new RegisterCmd());
        addSubCommand(new UnregisterCmd());
        addSubCommand(new StatusCmd());
        addSubCommand(new ClaimCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(
        @Nonnull CommandContext context,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef,
        @Nonnull World world) {
        // Running the parent with no subcommand behaves exactly like tournament status.
        status(playerRef);
    }

    /**
     * Joins the caller to the tournament and confirms only when the manager answers SUCCESS.
     */
    private static final class RegisterCmd extends AbstractPlayerCommand {
        private RegisterCmd() {
            super("register", "server.commands.cultivation.duel.tournament.register.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world) {
            // Registration passes the entity store and ref as well as the UUID and username, so
            // the manager also gets the player's entity; unregister below passes only the UUID.
            DaoDuelTournamentManager.Result result =
                DaoDuelTournamentManager.register(store, ref, playerRef.getUuid(), playerRef.getUsername());
            // Any result other than SUCCESS is reported through sendError and the confirmation is
            // skipped, so the player gets exactly one message either way.
            if (result != DaoDuelTournamentManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.daoduel.tournament.playerMsg.registered"));
        }
    }

    /**
     * Withdraws the caller's registration, with the same success-or-error reply pattern as
     * RegisterCmd.
     */
    private static final class UnregisterCmd extends AbstractPlayerCommand {
        private UnregisterCmd() {
            super("unregister", "server.commands.cultivation.duel.tournament.unregister.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world) {
            // Unlike register, no entity data is passed, so this works from the UUID alone.
            DaoDuelTournamentManager.Result result = DaoDuelTournamentManager.unregister(playerRef.getUuid());
            if (result != DaoDuelTournamentManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.daoduel.tournament.playerMsg.unregistered"));
        }
    }

    /**
     * Explicit form of the bare tournament command; both end in the same status helper.
     */
    private static final class StatusCmd extends AbstractPlayerCommand {
        private StatusCmd() {
            super("status", "server.commands.cultivation.duel.tournament.status.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world) {
            status(playerRef);
        }
    }

    /**
     * Collects the player's parked tournament prizes into their hotbar and storage
     * and reports how many were claimed.
     */
    private static final class ClaimCmd extends AbstractPlayerCommand {
        private ClaimCmd() {
            super("claim", "server.commands.cultivation.duel.tournament.claim.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world) {

            ItemContainer pooled = InventoryComponent.getCombined(store, ref,
                InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType());

            // Same flow as DuelClaimCmd, but against the tournament manager's parked prizes: the
            // lambda grants each released stack into the combined container and the returned count
            // selects the reply.
            int claimed = DaoDuelTournamentManager.claimStuckPrizes(playerRef.getUuid(),
                stack -> MarketCurrency.grantItem(pooled, stack));

            if (claimed == 0) {
                playerRef.sendMessage(Text.of("server.cultivation.daoduel.tournament.playerMsg.claimNothing"));
            } else {
                playerRef.sendMessage(Text.of("server.cultivation.daoduel.tournament.playerMsg.claimed")
                    .param("count", String.valueOf(claimed)));
            }
        }
    }

    /**
     * Reports tournament state to one player. The enabled check comes first, so a disabled
     * tournament only ever shows the disabled message, whatever its phase.
     */
    private static void status(@Nonnull PlayerRef playerRef) {
        if (!DaoDuelTournamentManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.daoduel.tournament.playerMsg.disabled"));
            return;
        }
        DaoDuelTournamentPhase phase = DaoDuelTournamentManager.getPhase();
        // Phase is read once, and each case sends its own message key.
        switch (phase) {
            // A tournament that has not started and one that has finished share the same idle
            // message.
            case IDLE, COMPLETE ->
                playerRef.sendMessage(Text.of("server.cultivation.daoduel.tournament.playerMsg.statusIdle"));
            // The registered flag is sent as the string true or false from String.valueOf on the
            // boolean, next to the current entrant count.
            case REGISTRATION ->
                playerRef.sendMessage(Text.of("server.cultivation.daoduel.tournament.playerMsg.statusRegistration")
                    .param("count", String.valueOf(DaoDuelTournamentManager.getEntrantCount()))
                    .param("registered", String.valueOf(DaoDuelTournamentManager.isRegistered(playerRef.getUuid()))));
            // Both running phases share one message with round and pool, then add a second line
            // only if the manager reports a pending opponent for this player.
            case IN_PROGRESS, FINALS -> {
                playerRef.sendMessage(Text.of("server.cultivation.daoduel.tournament.playerMsg.statusRunning")
                    .param("round", String.valueOf(DaoDuelTournamentManager.getRound()))
                    .param("pool", String.valueOf(DaoDuelTournamentManager.getPoolAmount())));
                DaoDuelTournamentManager.getPendingOpponent(playerRef.getUuid()).ifPresent(opponent -> {
                    PlayerRef opponentRef = Universe.get().getPlayer(opponent);
                    // If the opponent is not online or their ref is no longer valid, the raw UUID
                    // string is shown in place of the name.
                    String name = opponentRef != null && opponentRef.isValid()
                        ? opponentRef.getUsername() : opponent.toString();
                    playerRef.sendMessage(Text.of("server.cultivation.daoduel.tournament.playerMsg.statusYourMatch")
                        .param("opponent", name));
                });
            }
        }
    }

    /**
     * Maps a failing Result to its message key and sends it to the player as a single message.
     */
    private static void sendError(@Nonnull PlayerRef playerRef, @Nonnull DaoDuelTournamentManager.Result result) {
        String key = switch (result) {
            case DISABLED -> "server.cultivation.daoduel.tournament.playerMsg.disabled";
            case ALREADY_RUNNING -> "server.cultivation.daoduel.tournament.playerMsg.alreadyRunning";
            case NOT_OPEN -> "server.cultivation.daoduel.tournament.playerMsg.notOpen";
            case ALREADY_REGISTERED -> "server.cultivation.daoduel.tournament.playerMsg.alreadyRegistered";
            case NOT_REGISTERED -> "server.cultivation.daoduel.tournament.playerMsg.notRegistered";
            case FULL -> "server.cultivation.daoduel.tournament.playerMsg.full";
            case NOT_ENOUGH_ENTRANTS -> "server.cultivation.daoduel.tournament.playerMsg.notEnoughEntrants";
            case MISSING_CHOSEN_ELEMENT -> "server.cultivation.daoduel.tournament.playerMsg.missingChosenElement";
            case INSUFFICIENT_STONES -> "server.cultivation.daoduel.tournament.playerMsg.insufficientStones";
            // Results not listed above, SUCCESS among them, fall back to the generic duel usage
            // key.
            default -> "server.cultivation.duel.playerMsg.usage";
        };
        playerRef.sendMessage(Text.of(key));
    }
}
