/*
 * The /ascend command opens the Ascension page when used alone, while its begin and prestige
 * subcommands both call one static begin helper that differs only by a prestige flag. The helper
 * fetches the sender's cultivation component and hands everything to AscensionManager, which runs
 * the actual checks and work. The legacy subcommand is its own class, registered alongside. The
 * root, begin and prestige commands each require the same permission node.
 */
package plugin.siren.Commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Ascension.AscendLegacyCmd;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.AscensionUIPage;

/**
 * {@code /ascend} — opens the Ascension page. {@code begin} starts a peak Ascension,
 * {@code prestige} a prestige one, and {@code legacy sect|self} a legacy one; every precondition
 * is checked and explained by {@link AscensionManager}.
 */
public class AscendCmd extends AbstractPlayerCommand {

    public AscendCmd() {
        super("ascend", "server.commands.ascend.desc");
        addSubCommand(new BeginCmd());
        addSubCommand(new PrestigeCmd());
        addSubCommand(new AscendLegacyCmd());
        requirePermission("cultivation.ascend");
        // BeginCmd and PrestigeCmd repeat this permission and group pair, so changing who may
        // ascend means editing all three places.
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Without a Player component there is no page manager to open the page on, so the command
        // ends silently, whereas begin tells the sender when its component is missing.
        if (player == null) {
            return;
        }
        player.getPageManager().openCustomPage(ref, store, new AscensionUIPage(playerRef));
    }

    /** Starts a peak ({@code prestige} false) or prestige Ascension for the sender. */
    private static void begin(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef, boolean prestige) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // Without cultivation data the manager has nothing to act on, so the sender gets the
        // noComponent message and AscensionManager is never called.
        if (cultivation == null) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.noComponent"));
            return;
        }
        // The prestige flag passes through unchanged: BeginCmd sends false for a peak Ascension
        // and PrestigeCmd sends true.
        AscensionManager.begin(store, ref, cultivation, playerRef, prestige);
    }

    /** {@code /ascend begin}. */
    private static final class BeginCmd extends AbstractPlayerCommand {
        private BeginCmd() {
            super("begin", "server.commands.ascend.begin.desc");
            requirePermission("cultivation.ascend");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            begin(store, ref, playerRef, false);
        }
    }

    /** {@code /ascend prestige}. */
    private static final class PrestigeCmd extends AbstractPlayerCommand {
        private PrestigeCmd() {
            super("prestige", "server.commands.ascend.prestige.desc");
            requirePermission("cultivation.ascend");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The same path as /ascend begin, except prestige is true.
            begin(store, ref, playerRef, true);
        }
    }
}
