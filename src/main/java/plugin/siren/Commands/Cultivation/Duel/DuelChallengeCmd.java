/*
 * Sends a duel challenge to an online player in three forms, chosen by the arguments given: player
 * only, player plus a qi wager, and player plus wager plus stones. The first two share the static
 * challenge helper. It checks the target, rejects negative wagers, calls DuelManager.challenge,
 * and messages both players. The stones form is a player command. It checks DuelManager.isEnabled
 * itself, validates all three arguments, calls DaoDuelManager.challenge with the entity store and
 * ref, and messages both players with the qi and stone amounts. Failures go through
 * DuelMessages.sendError or the stones form's own sendError.
 */
package plugin.siren.Commands.Cultivation.Duel;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.DaoDuel.DaoDuelManager;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Text;

public class DuelChallengeCmd extends AbstractCommand {
    private final RequiredArg<PlayerRef> playerArg =
        this.withRequiredArg("player", "server.commands.cultivation.duel.arg.player.desc",
            ArgTypes.PLAYER_REF);

    public DuelChallengeCmd()
    {
        super("challenge", "server.commands.cultivation.duel.challenge.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
        // The two variants share the "challenge" name and differ by argument count: "challenge
        // <player> <wager>" and "challenge <player> <wager> <stones>".
        this.addUsageVariant(new DuelChallengeWithWagerCmd());
        this.addUsageVariant(new DuelChallengeWithStonesCmd());
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        PlayerRef self = DuelMessages.requireDuelist(context);
        if (self != null)
        {
            // The bare form always challenges with a wager of 0.
            challenge(self, this.playerArg.get(context), 0);
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Checks run in a fixed order: first the target, then the wager, then the manager. An offline
     * target therefore reports targetOffline even if the wager is also negative, and a wager of -5
     * is refused before DuelManager is ever called, while 0 is allowed.
     */
    private static void challenge(@Nonnull PlayerRef self, PlayerRef target, int wager)
    {
        if (target == null || !target.isValid())
        {
            self.sendMessage(Text.of("server.cultivation.duel.playerMsg.targetOffline"));
            return;
        }
        if (wager < 0)
        {
            self.sendMessage(Text.of("server.cultivation.duel.playerMsg.invalidWager"));
            return;
        }

        // The challenger's UUID goes first and the target's second.
        DuelManager.Result result = DuelManager.challenge(self.getUuid(), target.getUuid(), wager);
        if (result != DuelManager.Result.SUCCESS)
        {
            DuelMessages.sendError(self, result);
            return;
        }

        self.sendMessage(Text.of("server.cultivation.duel.playerMsg.challengeSent")
            .param("player", target.getUsername())
            .param("qi", String.valueOf(wager)));
        // The target is messaged without checking again, since the helper already returned early
        // for a null or invalid target.
        target.sendMessage(Text.of("server.cultivation.duel.playerMsg.challengeReceived")
            .param("player", self.getUsername())
            .param("qi", String.valueOf(wager)));
    }

    /**
     * Stays on AbstractCommand and reuses requireDuelist and the shared helper, so its checks and
     * messages match the bare form's, apart from the wager value.
     */
    private static class DuelChallengeWithWagerCmd extends AbstractCommand {
        private final RequiredArg<PlayerRef> playerArg =
            this.withRequiredArg("player", "server.commands.cultivation.duel.arg.player.desc",
                ArgTypes.PLAYER_REF);
        private final RequiredArg<Integer> wagerArg =
            this.withRequiredArg("wager", "server.commands.cultivation.duel.arg.wager.desc",
                ArgTypes.INTEGER);

        DuelChallengeWithWagerCmd()
        {
            super("server.commands.cultivation.duel.challenge.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context)
        {
            PlayerRef self = DuelMessages.requireDuelist(context);
            if (self != null)
            {
                challenge(self, this.playerArg.get(context), this.wagerArg.get(context));
            }
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Extends AbstractPlayerCommand so execute receives the sender's entity store and ref, which
     * DaoDuelManager.challenge takes.
     */
    private static class DuelChallengeWithStonesCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
            this.withRequiredArg("player", "server.commands.cultivation.duel.arg.player.desc",
                ArgTypes.PLAYER_REF);
        private final RequiredArg<Integer> wagerArg =
            this.withRequiredArg("wager", "server.commands.cultivation.duel.arg.wager.desc",
                ArgTypes.INTEGER);
        private final RequiredArg<Integer> stonesArg =
            this.withRequiredArg("stones", "server.commands.cultivation.duel.arg.stones.desc",
                ArgTypes.INTEGER);

        DuelChallengeWithStonesCmd()
        {
            super("server.commands.cultivation.duel.challenge.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef self, @Nonnull World world)
        {
            // This form skips requireDuelist, so it checks the enabled flag directly before
            // anything else.
            if (!DuelManager.isEnabled())
            {
                self.sendMessage(Text.of("server.cultivation.duel.playerMsg.disabled"));
                return;
            }

            PlayerRef target = this.playerArg.get(context);
            int wager = this.wagerArg.get(context);
            int stones = this.stonesArg.get(context);
            // Each check returns at its first failure, so only one error is shown. For example,
            // wager -1 with stones -1 reports only invalidWager.
            if (target == null || !target.isValid())
            {
                self.sendMessage(Text.of("server.cultivation.duel.playerMsg.targetOffline"));
                return;
            }
            if (wager < 0)
            {
                self.sendMessage(Text.of("server.cultivation.duel.playerMsg.invalidWager"));
                return;
            }
            if (stones < 0)
            {
                self.sendMessage(Text.of("server.cultivation.daoduel.playerMsg.invalidStoneWager"));
                return;
            }

            // Both the qi wager and the stone count go to DaoDuelManager rather than to
            // DuelManager.challenge, together with the sender's store and ref.
            DaoDuelManager.Result result = DaoDuelManager.challenge(store, ref, self.getUuid(),
                target.getUuid(), wager, stones);
            if (result != DaoDuelManager.Result.SUCCESS)
            {
                sendError(self, result);
                return;
            }

            // Uses the daoduel message keys, which carry a stones parameter that the plain
            // challengeSent and challengeReceived keys do not.
            self.sendMessage(Text.of("server.cultivation.daoduel.playerMsg.challengeSent")
                .param("player", target.getUsername())
                .param("qi", String.valueOf(wager))
                .param("stones", String.valueOf(stones)));
            target.sendMessage(Text.of("server.cultivation.daoduel.playerMsg.challengeReceived")
                .param("player", self.getUsername())
                .param("qi", String.valueOf(wager))
                .param("stones", String.valueOf(stones)));
        }

        /**
         * Produces the same result-to-key mapping as the accept command's stones variant, with
         * BLOCKED and any unlisted value falling back to the usage key.
         */
        private static void sendError(@Nonnull PlayerRef playerRef, @Nonnull DaoDuelManager.Result result)
        {
            String key = switch (result)
            {
                case DISABLED -> "server.cultivation.duel.playerMsg.disabled";
                case SELF -> "server.cultivation.duel.playerMsg.self";
                case ALREADY_DUELING -> "server.cultivation.duel.playerMsg.alreadyDueling";
                case TARGET_DUELING -> "server.cultivation.duel.playerMsg.targetDueling";
                case WAGER_TOO_HIGH -> "server.cultivation.duel.playerMsg.wagerTooHigh";
                case STONE_WAGER_TOO_HIGH -> "server.cultivation.daoduel.playerMsg.stoneWagerTooHigh";
                case INVALID_STONE_WAGER -> "server.cultivation.daoduel.playerMsg.invalidStoneWager";
                case MISSING_CHOSEN_ELEMENT_SELF -> "server.cultivation.daoduel.playerMsg.missingChosenElementSelf";
                case NO_CHALLENGE -> "server.cultivation.duel.playerMsg.noChallenge";
                case TERMS_MISMATCH -> "server.cultivation.daoduel.playerMsg.termsMismatch";
                case BLOCKED -> "server.cultivation.duel.playerMsg.usage";
                default -> "server.cultivation.duel.playerMsg.usage";
            };
            playerRef.sendMessage(Text.of(key));
        }
    }
}
