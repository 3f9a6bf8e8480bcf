/*
 * Accepts a pending duel challenge from a named player. The plain form gets the sender through
 * DuelMessages.requireDuelist, then calls DuelManager.accept with the accepter's UUID first and
 * the challenger's second. On success it reads the duel back to show its qi wager to both sides. A
 * usage variant that takes an extra stones argument runs as a player command with the entity store
 * and ref. It checks the stone count and calls DaoDuelManager.accept instead, then reports both qi
 * and stones. Failures from each manager become translation keys through DuelMessages.sendError or
 * the variant's own sendError.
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

public class DuelAcceptCmd extends AbstractCommand {
    private final RequiredArg<PlayerRef> playerArg =
        this.withRequiredArg("player", "server.commands.cultivation.duel.arg.player.desc",
            ArgTypes.PLAYER_REF);

    public DuelAcceptCmd()
    {
        super("accept", "server.commands.cultivation.duel.accept.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
        // The variant shares the "accept" name and adds a stones argument, so "accept <player>
        // <stones>" goes to DaoDuelManager while "accept <player>" stays on DuelManager.
        this.addUsageVariant(new DuelAcceptWithStonesCmd());
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        PlayerRef self = DuelMessages.requireDuelist(context);
        // A null from requireDuelist ends the command here without a further message from this
        // method.
        if (self == null)
        {
            return CompletableFuture.completedFuture(null);
        }

        PlayerRef challenger = this.playerArg.get(context);
        // Only null is checked before accepting. The challenger's validity is checked later, just
        // before messaging them.
        if (challenger == null)
        {
            self.sendMessage(Text.of("server.cultivation.duel.playerMsg.targetOffline"));
            return CompletableFuture.completedFuture(null);
        }

        DuelManager.Result result = DuelManager.accept(self.getUuid(), challenger.getUuid());
        if (result != DuelManager.Result.SUCCESS)
        {
            DuelMessages.sendError(self, result);
            return CompletableFuture.completedFuture(null);
        }

        // The duel is looked up by the accepter's UUID after accept succeeds. If no duel is found,
        // the wager shown is 0.
        DuelManager.Duel duel = DuelManager.getDuel(self.getUuid());
        int wager = duel != null ? duel.wager() : 0;
        self.sendMessage(Text.of("server.cultivation.duel.playerMsg.started")
            .param("player", challenger.getUsername())
            .param("qi", String.valueOf(wager)));
        // The accepter always gets the started message. The challenger gets it only if their
        // reference is still valid.
        if (challenger.isValid())
        {
            challenger.sendMessage(Text.of("server.cultivation.duel.playerMsg.started")
                .param("player", self.getUsername())
                .param("qi", String.valueOf(wager)));
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Extends AbstractPlayerCommand, so execute receives the sender's entity store and ref, which
     * DaoDuelManager.accept needs.
     */
    private static class DuelAcceptWithStonesCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
            this.withRequiredArg("player", "server.commands.cultivation.duel.arg.player.desc",
                ArgTypes.PLAYER_REF);
        private final RequiredArg<Integer> stonesArg =
            this.withRequiredArg("stones", "server.commands.cultivation.duel.arg.stones.desc",
                ArgTypes.INTEGER);

        DuelAcceptWithStonesCmd()
        {
            super("server.commands.cultivation.duel.accept.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef self, @Nonnull World world)
        {
            // This variant does not go through requireDuelist, so it checks whether duels are
            // enabled on its own before reading arguments.
            if (!DuelManager.isEnabled())
            {
                self.sendMessage(Text.of("server.cultivation.duel.playerMsg.disabled"));
                return;
            }

            PlayerRef challenger = this.playerArg.get(context);
            int stones = this.stonesArg.get(context);
            if (challenger == null)
            {
                self.sendMessage(Text.of("server.cultivation.duel.playerMsg.targetOffline"));
                return;
            }
            // Negative stone counts are rejected before the manager is called. Zero is passed
            // through, so, for example, "accept Bob 0" reaches DaoDuelManager.accept with stones
            // 0.
            if (stones < 0)
            {
                self.sendMessage(Text.of("server.cultivation.daoduel.playerMsg.invalidStoneWager"));
                return;
            }

            // Along with both UUIDs and the stone count, the sender's store and ref are passed,
            // and the accepter's UUID comes first as in the plain form.
            DaoDuelManager.Result result = DaoDuelManager.accept(store, ref, self.getUuid(),
                challenger.getUuid(), stones);
            if (result != DaoDuelManager.Result.SUCCESS)
            {
                sendError(self, result);
                return;
            }

            // As in the plain form, the qi wager is read from the duel that DuelManager holds for
            // the accepter, defaulting to 0 if none is found.
            DuelManager.Duel duel = DuelManager.getDuel(self.getUuid());
            int wager = duel != null ? duel.wager() : 0;
            self.sendMessage(Text.of("server.cultivation.daoduel.playerMsg.started")
                .param("player", challenger.getUsername())
                .param("qi", String.valueOf(wager))
                .param("stones", String.valueOf(stones)));
            if (challenger.isValid())
            {
                challenger.sendMessage(Text.of("server.cultivation.daoduel.playerMsg.started")
                    .param("player", self.getUsername())
                    .param("qi", String.valueOf(wager))
                    .param("stones", String.valueOf(stones)));
            }
        }

        /**
         * Maps DaoDuelManager results to keys, reusing the plain duel keys where a matching plain
         * case exists. BLOCKED and any unlisted value both fall back to the usage key.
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
