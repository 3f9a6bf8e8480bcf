/*
 * Provides the spirit-beast art command. Bare, it lists the Arts the player's beast knows, each
 * marked ready or on cooldown; use invokes one by name. Both paths check in turn that arts are
 * enabled, that the player has a beast, that its species still resolves and that the player is not
 * away on an expedition. The use path then also requires that commanding arts is allowed and that
 * the beast is summoned, before it resolves the name, checks the cooldown and calls
 * BeastArtManager.perform. All per-beast state these checks read comes from the
 * SpiritBeastComponent returned by BeastManager.getOrCreate.
 */
package plugin.siren.Commands.Cultivation.Beast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Beast.BeastArt;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastArtManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

/** Spirit-beast Arts: {@code art} lists the known Arts, {@code art use <name>} invokes one. */
public class BeastArtCmd extends AbstractPlayerCommand {

    /**
     * Registers the arts alias and the use subcommand; the root command and the subcommand each
     * require the cultivation permission.
     */
    public BeastArtCmd() {
        super("art", "server.commands.cultivation.beast.art.desc");
        this.addAliases("arts");
        this.addSubCommand(new UseCmd());
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Each guard sends its own message and stops; for the away case, the wording comes from
        // ExpeditionManager.describeAway.
        if (!BeastArtManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.disabled"));
            return;
        }
        SpiritBeastComponent comp = BeastManager.getOrCreate(store, ref);
        if (!comp.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
            return;
        }
        BeastSpecies species = BeastManager.getSpecies(comp);
        if (species == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.speciesGone"));
            return;
        }
        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
            return;
        }
        // Listing does not need a summoned beast; only use checks that.
        listArts(playerRef, comp, species);
    }

    /** {@code use <name>} — invoke a known Art by name. */
    private static final class UseCmd extends AbstractPlayerCommand {
        /**
         * The raw name is passed unchanged to resolveKnown, which does the matching against the
         * Arts this beast knows.
         */
        private final RequiredArg<String> nameArg = this.withRequiredArg("name",
            "server.commands.cultivation.beast.art.arg.name.desc", ArgTypes.STRING);

        private UseCmd() {
            super("use", "server.commands.cultivation.beast.art.use.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!BeastArtManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.disabled"));
                return;
            }
            SpiritBeastComponent comp = BeastManager.getOrCreate(store, ref);
            if (!comp.hasBeast()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
                return;
            }
            BeastSpecies species = BeastManager.getSpecies(comp);
            if (species == null) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.speciesGone"));
                return;
            }
            if (ExpeditionManager.isAway(playerRef.getUuid())) {
                playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
                return;
            }
            // The name is read before the command-allowed check, but it is only used once an Art
            // is resolved.
            String requested = this.nameArg.get(commandContext);
            if (!BeastArtManager.isCommandAllowed()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.notCommandable"));
                return;
            }
            if (!comp.isSummoned()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.notSummoned"));
                return;
            }
            // A null result covers both a name that matches no Art and an Art the beast does not
            // know; the reply names the beast.
            BeastArt art = BeastArtManager.resolveKnown(comp, species, requested);
            if (art == null) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.unknown")
                    .param("beast", BeastManager.nameOf(comp)));
                return;
            }
            float left = BeastArtManager.getCooldownRemaining(comp, art);
            // The remaining cooldown is shown rounded and never below 1, so 0.3 seconds left shows
            // as 1 rather than 0, and 2.6 shows as 3.
            if (left > 0f) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.onCooldown")
                    .param("art", art.toNameMessage())
                    .param("seconds", String.valueOf(Math.max(1, Math.round(left)))));
                return;
            }
            // perform is called with true as its last argument; a false return is reported as
            // blocked.
            if (!BeastArtManager.perform(store, ref, comp, art, playerRef, true)) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.blocked"));
            }
        }
    }

    /**
     * Lists the beast's known Arts in the order getKnownArts returns them, under a header naming
     * the beast, or sends a single empty-list message when it knows none.
     */
    private static void listArts(@Nonnull PlayerRef playerRef, @Nonnull SpiritBeastComponent comp, @Nonnull BeastSpecies species) {
        List<BeastArt> arts = BeastArtManager.getKnownArts(comp, species);
        if (arts.isEmpty()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.listEmpty")
                .param("beast", BeastManager.nameOf(comp)));
            return;
        }
        playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.listHeader")
            .param("beast", BeastManager.nameOf(comp)));
        for (BeastArt art : arts) {
            // Each entry shows the Art's display name, its id and a nested status message, using
            // the same rounded, at-least-one-second cooldown display as use.
            float left = BeastArtManager.getCooldownRemaining(comp, art);
            com.hypixel.hytale.server.core.Message status = left > 0f
                ? Text.of("server.cultivation.beast.art.status.cooldown")
                    .param("seconds", String.valueOf(Math.max(1, Math.round(left))))
                : Text.of("server.cultivation.beast.art.status.ready");
            playerRef.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.listEntry")
                .param("art", art.toNameMessage())
                .param("id", art.getId())
                .param("status", status));
        }
    }
}
