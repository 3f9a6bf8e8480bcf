/*
 * Handles the bounty command in two ways, chosen by who sent it. A non-player sender gets plain
 * lines: a header with the count of posted bounties, then one line per bounty built from
 * BountyManager's id, description and reward text. That path stops early with a notice when
 * bounties are disabled. A player gets the board page instead: the sender's entity reference is
 * checked at once, while the component reads and the page opening run as a task on the world's
 * executor. The returned future completes when that task has run.
 */
package plugin.siren.Commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Bounty.Bounty;
import plugin.siren.Utils.Bounty.BountyManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.BountyUIPage;

/**
 * {@code /bounty} — the bounty board. Players open the board page, where bounties are taken up and
 * claimed; the console gets the current posting as plain lines.
 */
public class BountyCmd extends AbstractCommand {

    /**
     * Registers under the name bounty with a localization key for its description, and requires
     * the cultivation.bounty permission.
     */
    public BountyCmd() {
        super("bounty", "server.commands.bounty.desc");
        requirePermission("cultivation.bounty");
        setPermissionGroups("hytale:None");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        // Non-player senders cannot be shown a page, so they get the posting as text.
        if (!ctx.isPlayer()) {
            // Only this text path checks whether bounties are enabled; a player reaches the page
            // either way.
            if (!BountyManager.isEnabled()) {
                ctx.sendMessage(Text.of("server.cultivation.bounty.playerMsg.disabled"));
                return CompletableFuture.completedFuture(null);
            }
            List<Bounty> posted = BountyManager.getPostedBounties();
            // The header is sent before the loop, so an empty posting still prints a header with a
            // count of 0.
            ctx.sendMessage(Text.of("server.commands.bounty.playerMsg.header").param("count", posted.size()));
            for (Bounty bounty : posted) {
                ctx.sendMessage(Text.of("server.commands.bounty.playerMsg.entry")
                        .param("id", bounty.getId())
                        .param("bounty", BountyManager.describe(bounty))
                        .param("reward", BountyManager.describeReward(bounty)));
            }
            return CompletableFuture.completedFuture(null);
        }

        Ref<EntityStore> ref = ctx.senderAsPlayerRef();
        // A missing or invalid reference returns an already-completed future, and nothing opens.
        if (ref == null || !ref.isValid()) return CompletableFuture.completedFuture(null);
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // The page opens on the world's executor, as for /tide.
        return CompletableFuture.runAsync(() -> {
            // Components are read inside the task, on the world's executor; a missing or invalid
            // one ends the task without a message.
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef == null || !playerRef.isValid()) return;
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            player.getPageManager().openCustomPage(ref, store, new BountyUIPage(playerRef));
        }, world);
    }
}
