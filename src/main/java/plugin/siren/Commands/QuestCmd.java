/*
 * Handles the quest command and its log sub-command. Both reject console senders and invalid
 * player refs. They then schedule their work on the sender's world executor, reached through the
 * entity store. The bare command sends chat lines about the player's active quest chains: name,
 * current step out of total, and whether the reward is waiting. The log sub-command opens the
 * quest log page instead.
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

import plugin.siren.Utils.Quest.QuestChain;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Quest.QuestProgress;
import plugin.siren.Utils.Quest.QuestRegistry;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.QuestLogUIPage;

/**
 * {@code /quest} — your cultivation quest log. A status summary by default and
 * the full quest log UI behind the {@code log} sub-command. Gated on
 * {@code cultivation.quest}.
 */
public class QuestCmd extends AbstractCommand {

    public QuestCmd() {
        super("quest", "server.commands.quest.desc");
        addAliases("quests");
        addSubCommand(new LogCmd());
        requirePermission("cultivation.quest");
        setPermissionGroups("hytale:None");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        // Quests belong to a player entity, so a console sender gets a fixed message and an
        // already-completed future.
        if (!ctx.isPlayer()) {
            ctx.sendMessage(Text.of("server.commands.quest.playerMsg.consoleNoQuests"));
            return CompletableFuture.completedFuture(null);
        }
        Ref<EntityStore> ref = ctx.senderAsPlayerRef();
        if (ref == null || !ref.isValid()) return CompletableFuture.completedFuture(null);
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // The World is used as the executor, so the store reads in sendSummary run as a task on
        // that world rather than on the command's calling thread; the returned future finishes
        // when that task does.
        return CompletableFuture.runAsync(() -> sendSummary(ctx, store, ref), world);
    }

    private static void sendSummary(@Nonnull CommandContext ctx,
                                    @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref) {
        // The enabled check runs inside the world task, so a disabled system still completes the
        // command with a message rather than an error.
        if (!QuestManager.isEnabled()) {
            ctx.sendMessage(Text.of("server.commands.quest.playerMsg.disabled"));
            return;
        }
        List<QuestProgress> active = QuestManager.getActive(store, ref);
        if (active.isEmpty()) {
            ctx.sendMessage(Text.of("server.commands.quest.playerMsg.summaryEmpty"));
            return;
        }
        ctx.sendMessage(Text.of("server.commands.quest.playerMsg.summaryHeader"));
        for (QuestProgress progress : active) {
            // Progress whose chain id is no longer registered is skipped without a line, so the
            // header can be followed by fewer entries than active quests.
            QuestChain chain = QuestRegistry.get(progress.getChainId());
            if (chain == null) continue;
            // State 2 marks a chain waiting for its reward to be claimed.
            boolean awaitingReward = progress.getState() == 2;
            // Step is shown one-based and clamped to the chain length: stepIndex 2 of a 5-step
            // chain shows 3/5, while stepIndex 5 of that chain would give 6 and is capped to 5/5.
            ctx.sendMessage(Text.of("server.commands.quest.playerMsg.summaryEntry")
                    .param("name", Text.of(chain.getNameKey()))
                    .param("step", Math.min(progress.getStepIndex() + 1, chain.getStepCount()))
                    .param("total", chain.getStepCount())
                    .param("status", Text.of(awaitingReward
                            ? "server.commands.quest.playerMsg.statusAwaitingReward"
                            : "server.commands.quest.playerMsg.statusActive")));
        }
    }

    /** {@code /quest log} — opens the {@link QuestLogUIPage}. */
    private static final class LogCmd extends AbstractCommand {
        /**
         * No requirePermission call here; only the parent command declares cultivation.quest.
         */
        private LogCmd() {
            super("log", "server.commands.quest.log.desc");
            setPermissionGroups("hytale:None");
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            if (!ctx.isPlayer()) {
                ctx.sendMessage(Text.of("server.commands.quest.playerMsg.consoleNoQuests"));
                return CompletableFuture.completedFuture(null);
            }
            Ref<EntityStore> ref = ctx.senderAsPlayerRef();
            if (ref == null || !ref.isValid()) return CompletableFuture.completedFuture(null);
            Store<EntityStore> store = ref.getStore();
            World world = store.getExternalData().getWorld();
            return CompletableFuture.runAsync(() -> {
                // PlayerRef and Player are read inside the world task rather than before
                // scheduling, and the task returns quietly if either is missing or the PlayerRef
                // is no longer valid, leaving the future completed with no message.
                PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
                if (playerRef == null || !playerRef.isValid()) return;
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player == null) return;
                player.getPageManager().openCustomPage(ref, store, new QuestLogUIPage(playerRef));
            }, world);
        }
    }
}
