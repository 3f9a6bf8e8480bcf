/*
 * Implements the Heavenly Oath commands on top of OathManager. The bare command prints the
 * caller's active oaths, the offers addressed to them and any active Dao Heart flaw, while the
 * subcommands offer, accept, decline and renounce oaths. Each subcommand resolves its arguments,
 * calls one manager method, and sends confirmations to both parties only after SUCCESS; any other
 * Result becomes a message through sendError. The two swear forms share offer, and resolvePlayer
 * and nameOf let oaths with offline players be named and displayed by UUID.
 */
package plugin.siren.Commands.Cultivation.Oath;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoHeartFlawComponent;
import plugin.siren.Utils.Oath.Oath;
import plugin.siren.Utils.Oath.OathManager;
import plugin.siren.Utils.Oath.OathType;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation oath [swear|accept|decline|renounce]} - Heavenly Oaths. A bare {@code oath}
 * lists the caller's oaths, the offers waiting for them and any Dao Heart flaw they carry.
 */
public class OathCmd extends AbstractPlayerCommand {

    public OathCmd() {
        super("oath", "server.commands.cultivation.oath.desc");
        addAliases("oaths");
        addSubCommand(new SwearCmd());
        addSubCommand(new AcceptCmd());
        addSubCommand(new DeclineCmd());
        addSubCommand(new RenounceCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Only the listing is gated here. When the feature is off, the caller gets the DISABLED
        // message and nothing about oaths, offers or flaws.
        if (!OathManager.isEnabled()) {
            sendError(playerRef, OathManager.Result.DISABLED);
            return;
        }
        UUID self = playerRef.getUuid();
        // An empty list gets a single noOaths line instead of a header with a count of zero.
        List<Oath> oaths = OathManager.getActiveOaths(self);
        if (oaths.isEmpty()) {
            playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.noOaths"));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.header")
                    .param("count", String.valueOf(oaths.size())));
            // One timestamp is taken for the whole list, so every entry's age is measured against
            // the same moment. Days are whole days by integer division: an oath sworn 36 hours ago
            // gives 129,600,000 / 86,400,000 = 1. The max with 0 shows a sworn time later than now
            // as 0 rather than a negative count.
            long now = System.currentTimeMillis();
            for (Oath oath : oaths) {
                // Each line says whether the oath binds the caller, so they know what walking away
                // would cost.
                playerRef.sendMessage(Text.of(oath.binds(self)
                                ? "server.cultivation.oath.playerMsg.entryBound"
                                : "server.cultivation.oath.playerMsg.entryOwed")
                        .param("oath", Text.of(oath.getType().getTranslationKey()))
                        .param("player", nameOf(oath.otherParty(self)))
                        .param("days", String.valueOf(Math.max(0L, (now - oath.getSwornMillis()) / 86_400_000L))));
            }
        }
        // Pending offers are listed after the oaths whether or not any oaths exist. Each offerer
        // is shown by name if online and by UUID otherwise.
        for (OathManager.PendingOffer offer : OathManager.getOffersFor(self)) {
            playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.offerEntry")
                    .param("oath", Text.of(offer.type().getTranslationKey()))
                    .param("player", nameOf(offer.offerer()))
                    .param("wager", String.valueOf(offer.wager())));
        }
        // A player without the flaw component gets null here, so null is checked before asking
        // whether the flaw is still active.
        DaoHeartFlawComponent flaw = store.getComponent(ref, DaoHeartFlawComponent.getComponentType());
        if (flaw != null && flaw.isActive()) {
            // Remaining time is shown in minutes, rounded to nearest and floored at 1, so a flaw
            // about to end never reads 0. For example, 20 seconds gives round(0.33) = 0, raised to
            // 1, while 150 seconds gives round(2.5) = 3. The percentages are rounded to whole
            // numbers.
            playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.flawStatus")
                    .param("cause", Text.of(flaw.getCause()))
                    .param("minutes", Math.max(1, Math.round(flaw.getRemainingSeconds() / 60f)))
                    .param("percent", Math.round(flaw.getSeverityPercent()))
                    .param("risk", Math.round(flaw.getHeartDevilRiskIncreasePercent())));
        }
    }

    /**
     * {@code swear <player> <type>}, and the {@code <wager>} form for a wagered duel. The named
     * player is offered the oath; it binds once they accept.
     */
    private static final class SwearCmd extends AbstractPlayerCommand {
        /**
         * Resolved by the framework to a player reference; offer still checks it for null and
         * validity before use.
         */
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.cultivation.oath.arg.player.desc", ArgTypes.PLAYER_REF);
        /**
         * Kept as raw text and mapped to an OathType inside offer, so an unknown id gets its own
         * unknownType message.
         */
        private final RequiredArg<String> typeArg =
                withRequiredArg("type", "server.commands.cultivation.oath.arg.type.desc", ArgTypes.STRING);

        private SwearCmd() {
            super("swear", "server.commands.cultivation.oath.swear.desc");
            addAliases("offer");
            // The wagered form is attached as a usage variant of swear, so the same name takes
            // either two or three arguments.
            addUsageVariant(new SwearWithWagerCmd());
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The plain form always offers with a wager of 0.
            offer(playerRef, playerArg.get(context), typeArg.get(context), 0);
        }
    }

    private static final class SwearWithWagerCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.cultivation.oath.arg.player.desc", ArgTypes.PLAYER_REF);
        private final RequiredArg<String> typeArg =
                withRequiredArg("type", "server.commands.cultivation.oath.arg.type.desc", ArgTypes.STRING);
        private final RequiredArg<Integer> wagerArg =
                withRequiredArg("wager", "server.commands.cultivation.oath.arg.wager.desc", ArgTypes.INTEGER);

        private SwearWithWagerCmd() {
            // Only a description is passed, because this variant is reached through SwearCmd's
            // addUsageVariant rather than registered under its own name.
            super("server.commands.cultivation.oath.swear.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The wager is passed through unchecked here. Any rejection comes back from
            // OathManager.offer as a Result and is reported by sendError.
            offer(playerRef, playerArg.get(context), typeArg.get(context), wagerArg.get(context));
        }
    }

    /** Shared by both swear forms. Checks run target, then type, then the manager's rules. */
    private static void offer(@Nonnull PlayerRef self, @Nullable PlayerRef target, @Nullable String rawType, int wager) {
        // The target must be online and valid, not just resolved, because the received-offer
        // message goes to them at the end.
        if (target == null || !target.isValid()) {
            self.sendMessage(Text.of("server.cultivation.oath.playerMsg.targetOffline"));
            return;
        }
        // The type is parsed only after the target passes, so an offline target is reported even
        // when the type is also unknown. String.valueOf keeps a null raw type printable in the
        // message.
        OathType type = OathType.fromId(rawType);
        if (type == null) {
            self.sendMessage(Text.of("server.cultivation.oath.playerMsg.unknownType").param("type", String.valueOf(rawType)));
            return;
        }
        // The manager receives the wager as typed. Neither player is messaged until it returns
        // SUCCESS.
        OathManager.Result result = OathManager.offer(self.getUuid(), target.getUuid(), type, wager);
        if (result != OathManager.Result.SUCCESS) {
            sendError(self, result);
            return;
        }
        // Messages show a stake only for a wagered duel; offering any other type with a wager of
        // 50 still displays 0.
        int stake = type == OathType.WAGERED_DUEL ? wager : 0;
        self.sendMessage(Text.of("server.cultivation.oath.playerMsg.offerSent")
                .param("oath", Text.of(type.getTranslationKey()))
                .param("player", target.getUsername())
                .param("wager", String.valueOf(stake)));
        // The expiry is read from the oath config at send time and rounded to whole seconds. Only
        // the target's message carries it.
        target.sendMessage(Text.of("server.cultivation.oath.playerMsg.offerReceived")
                .param("oath", Text.of(type.getTranslationKey()))
                .param("player", self.getUsername())
                .param("wager", String.valueOf(stake))
                .param("seconds", String.valueOf(Math.round(Cultivation.getOathConfig().get().getOathOfferExpirySeconds()))));
    }

    private static final class AcceptCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.cultivation.oath.arg.player.desc", ArgTypes.PLAYER_REF);

        private AcceptCmd() {
            super("accept", "server.commands.cultivation.oath.accept.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Unlike swear, only null is rejected, so an offer from a player who has since gone
            // offline can still be accepted. The offerer is messaged only if still valid.
            PlayerRef offerer = playerArg.get(context);
            if (offerer == null) {
                playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.targetOffline"));
                return;
            }
            // The type is read from the offer before accepting, since accepting consumes it.
            OathType type = null;
            // If several listed offers come from the same offerer, the type of the last one is
            // kept.
            for (OathManager.PendingOffer offer : OathManager.getOffersFor(playerRef.getUuid())) {
                if (offer.offerer().equals(offerer.getUuid())) type = offer.type();
            }
            OathManager.Result result = OathManager.accept(playerRef.getUuid(), offerer.getUuid());
            // A SUCCESS with no type seen beforehand is reported as NO_OFFER, because the sworn
            // messages cannot name the oath without it.
            if (result != OathManager.Result.SUCCESS || type == null) {
                sendError(playerRef, result == OathManager.Result.SUCCESS ? OathManager.Result.NO_OFFER : result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.sworn")
                    .param("oath", Text.of(type.getTranslationKey()))
                    .param("player", offerer.getUsername()));
            if (offerer.isValid()) {
                offerer.sendMessage(Text.of("server.cultivation.oath.playerMsg.swornByTarget")
                        .param("oath", Text.of(type.getTranslationKey()))
                        .param("player", playerRef.getUsername()));
            }
        }
    }

    private static final class DeclineCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.cultivation.oath.arg.player.desc", ArgTypes.PLAYER_REF);

        private DeclineCmd() {
            super("decline", "server.commands.cultivation.oath.decline.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // As with accept, a resolved but disconnected offerer is allowed, so their offer can
            // still be declined.
            PlayerRef offerer = playerArg.get(context);
            if (offerer == null) {
                playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.targetOffline"));
                return;
            }
            // Only the manager's Result decides whether the offer existed; both confirmation lines
            // wait for SUCCESS.
            OathManager.Result result = OathManager.decline(playerRef.getUuid(), offerer.getUuid());
            if (result != OathManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.declined")
                    .param("player", offerer.getUsername()));
            if (offerer.isValid()) {
                offerer.sendMessage(Text.of("server.cultivation.oath.playerMsg.declinedByTarget")
                        .param("player", playerRef.getUsername()));
            }
        }
    }

    /**
     * {@code renounce <player> <type>}: walking away from an oath that binds you breaks it; from
     * one that binds only the other party, it releases them cleanly. The other party may be named
     * by their online name or their UUID, so an oath with someone offline can be renounced too.
     */
    private static final class RenounceCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> playerArg =
                withRequiredArg("player", "server.commands.cultivation.oath.arg.offlinePlayer.desc", ArgTypes.STRING);
        private final RequiredArg<String> typeArg =
                withRequiredArg("type", "server.commands.cultivation.oath.arg.type.desc", ArgTypes.STRING);

        private RenounceCmd() {
            super("renounce", "server.commands.cultivation.oath.renounce.desc");
            addAliases("release");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The type is checked before the player argument is resolved, so a bad type is
            // reported even when the player cannot be found.
            String rawType = typeArg.get(context);
            OathType type = OathType.fromId(rawType);
            if (type == null) {
                playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.unknownType").param("type", String.valueOf(rawType)));
                return;
            }
            UUID self = playerRef.getUuid();
            // An unresolvable name or UUID gives null. That is reported as NO_OATH rather than as
            // an offline player.
            UUID other = resolvePlayer(playerArg.get(context));
            Oath oath = other == null ? null : OathManager.findActiveOath(self, other, type);
            if (oath == null) {
                sendError(playerRef, OathManager.Result.NO_OATH);
                return;
            }
            if (oath.binds(self)) {
                // The breach reports its own cost to the caller and tells the other party.
                OathManager.breach(oath, self);
            } else {
                // An oath that binds only the other party is dissolved using the same self, other
                // and type that found it. This command itself sends no confirmation on either
                // branch.
                OathManager.dissolveActiveOath(self, other, type);
            }
        }
    }

    /** An online player's UUID by name, or a UUID typed out; null when neither matches. */
    @Nullable
    private static UUID resolvePlayer(@Nullable String raw) {
        // Blank or missing input resolves to nothing without scanning players.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        // Online names win: each valid player's name is compared case-insensitively with the
        // trimmed text, and the first match is returned before any UUID parsing.
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player != null && player.isValid() && player.getUsername().equalsIgnoreCase(trimmed)) {
                return player.getUuid();
            }
        }
        try {
            // Text that matches no online name is tried as a UUID. UUID.fromString throws
            // IllegalArgumentException on malformed text, which becomes null here.
            return UUID.fromString(trimmed);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    @Nonnull
    private static String nameOf(@Nonnull UUID uuid) {
        // Offline or stale players are shown by their UUID string, so list lines always carry some
        // identifier.
        PlayerRef player = Universe.get().getPlayer(uuid);
        return player != null && player.isValid() ? player.getUsername() : uuid.toString();
    }

    /** Maps a failure to its message. SUCCESS sends nothing. */
    private static void sendError(@Nonnull PlayerRef playerRef, @Nonnull OathManager.Result result) {
        // As a switch expression without a default, it must name each OathManager.Result constant,
        // so a new constant does not compile until it gets a key here. SUCCESS maps to null and
        // sends nothing.
        String key = switch (result) {
            case SUCCESS -> null;
            case DISABLED -> "server.cultivation.oath.playerMsg.disabled";
            case TYPE_DISABLED -> "server.cultivation.oath.playerMsg.typeDisabled";
            case SELF -> "server.cultivation.oath.playerMsg.self";
            case NO_OFFER -> "server.cultivation.oath.playerMsg.noOffer";
            case ALREADY_SWORN -> "server.cultivation.oath.playerMsg.alreadySworn";
            case NOT_SAME_SECT -> "server.cultivation.oath.playerMsg.notSameSect";
            case INVALID_WAGER -> "server.cultivation.oath.playerMsg.invalidWager";
            case WAGER_TOO_HIGH -> "server.cultivation.oath.playerMsg.wagerTooHigh";
            case BLOCKED -> "server.cultivation.oath.playerMsg.blocked";
            case DUEL_UNAVAILABLE -> "server.cultivation.oath.playerMsg.duelUnavailable";
            case NO_OATH -> "server.cultivation.oath.playerMsg.noOath";
        };
        if (key != null) {
            playerRef.sendMessage(Text.of(key));
        }
    }
}
