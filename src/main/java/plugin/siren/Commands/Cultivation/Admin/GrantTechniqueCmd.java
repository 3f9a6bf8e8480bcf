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

import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;

/**
 * {@code granttechnique <technique>} — teaches a technique to the caller; the
 * {@code player} subcommand targets another player.
 *
 * <p>{@code <technique>} is a technique id parsed with {@link Technique#fromId}; an unknown
 * id is rejected up front. It can also be the literal {@code all}, which grants every
 * technique {@link TechniqueUnlockManager#getComprehensible} returns for the target.</p>
 */
public class GrantTechniqueCmd extends AbstractCommand {

    /** Magic keyword: grant every comprehensible technique. */
    private static final String ALL = "all";

    public GrantTechniqueCmd() {
        super("granttechnique", "server.commands.cultivation.admin.granttechnique.desc");
        addSubCommand(new PlayerVariant());
        requirePermission("cultivation.admin");
    }

    private final RequiredArg<String> techniqueArg = withRequiredArg(
            "technique", "server.commands.cultivation.admin.granttechnique.arg.technique.desc", ArgTypes.STRING);

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // The callback receives the resolved entity store, ref and player plus whether the caller
        // targeted themselves; the technique argument is read from the same context.
        return AdminTarget.onSelf(context, (c, store, ref, target, self) ->
                apply(c, store, ref, target, self, techniqueArg.get(c)));
    }

    /** {@code granttechnique player <player> <technique>} — targets another player. */
    private static final class PlayerVariant extends AbstractCommand {
        /**
         * Each subcommand registers its own arguments, so the player variant declares its own
         * technique argument.
         */
        private final RequiredArg<String> techniqueArg = withRequiredArg(
                "technique", "server.commands.cultivation.admin.granttechnique.arg.technique.desc", ArgTypes.STRING);
        private final RequiredArg<PlayerRef> playerArg = withRequiredArg(
                "player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        private PlayerVariant() {
            super("player", "server.commands.cultivation.admin.granttechnique.player.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[0]);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            return AdminTarget.onPlayer(context, playerArg.get(context), (c, store, ref, target, self) ->
                    apply(c, store, ref, target, self, techniqueArg.get(c)));
        }
    }

    /**
     * Grants the named technique (or all comprehensible ones) to the target and reports
     * the result to the target and, when targeting someone else, to the caller.
     */
    private static void apply(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef target,
                              boolean targetingSelf, @Nonnull String id) {
        // "all" → grant every comprehensible technique and count the ones that took.
        if (ALL.equalsIgnoreCase(id.trim())) {
            int granted = 0;
            // Walks an array taken before any grant, so grants made inside the loop cannot change
            // the sequence being iterated.
            for (Technique technique : TechniqueUnlockManager.getComprehensible(store, ref).toArray(Technique[]::new)) {
                // Only grants that return true are counted; techniques not granted are skipped, so
                // the count can be 0.
                if (TechniqueUnlockManager.grant(store, ref, target, technique, null)) {
                    granted++;
                }
            }
            target.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.techniquesGranted")
                    .param("count", String.valueOf(granted)));
            // A self-target already got the message above, so the caller is only sent a
            // confirmation when it is someone else.
            if (!targetingSelf) {
                context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.techniquesGrantConfirm")
                        .param("player", target.getUsername())
                        .param("count", String.valueOf(granted)));
            }
            return;
        }

        // "all" is matched case-insensitively after trimming, but a specific id reaches fromId
        // untrimmed.
        Technique technique = Technique.fromId(id);
        if (technique == null) {
            // Reject unknown ids up front.
            context.sendMessage(Text.of("server.cultivation.technique.playerMsg.unknown"));
            return;
        }
        // Flagged so the target's notice says "taught".
        if (!TechniqueUnlockManager.grantSanctioned(store, ref, target, technique,
                "server.cultivation.technique.playerMsg.taught")) {
            // Not granted: the target already knows it.
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.techniqueAlreadyKnown")
                    .param("player", target.getUsername())
                    .param("technique", technique.toNameMessage()));
            return;
        }
        // Success sends nothing to the target from here; the caller gets a confirmation only when
        // targeting another player.
        if (!targetingSelf) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.techniqueGrantConfirm")
                    .param("player", target.getUsername())
                    .param("technique", technique.toNameMessage()));
        }
    }
}
