/*
 * Shows, starts and resumes story campaigns, all read from CampaignRegistry and CampaignManager
 * each time it runs, so the commands hold no state of their own. The bare command checks the
 * enabled switch and the registry, then sends one status block per campaign through sendStatus.
 * That block drills down from campaign to current chapter to each of its quest chains. StartCmd
 * and ContinueCmd call into CampaignManager and turn its Result codes into chat replies. They
 * share report() and realmName() for the wording.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Campaign.Campaign;
import plugin.siren.Utils.Campaign.CampaignManager;
import plugin.siren.Utils.Campaign.CampaignProgress;
import plugin.siren.Utils.Campaign.CampaignRegistry;
import plugin.siren.Utils.Campaign.Chapter;
import plugin.siren.Utils.Quest.QuestChain;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Quest.QuestProgress;
import plugin.siren.Utils.Quest.QuestRegistry;
import plugin.siren.Utils.Quest.QuestStep;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.QuestUiText;

/**
 * {@code /cultivation campaign} - the story campaigns. Bare, it shows where the player stands in
 * each; {@code start} begins the first campaign they have not started, and {@code continue} opens
 * a chapter they were held at by its realm gate once they have grown.
 */
public class CampaignCmd extends AbstractPlayerCommand {

    /**
     * Both subcommands hang off this command, and each repeats the same permission requirement on
     * itself.
     */
    public CampaignCmd() {
        super("campaign", "server.commands.cultivation.campaign.desc");
        addSubCommand(new StartCmd());
        addSubCommand(new ContinueCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // With campaigns switched off, nothing else is read. The player gets only the disabled
        // notice.
        if (!CampaignManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.campaign.playerMsg.disabled"));
            return;
        }
        // An empty registry gets its own reply instead of a bare header.
        List<Campaign> campaigns = CampaignRegistry.all();
        if (campaigns.isEmpty()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.campaign.playerMsg.none"));
            return;
        }
        playerRef.sendMessage(Text.of("server.commands.cultivation.campaign.playerMsg.header"));
        for (Campaign campaign : campaigns) {
            sendStatus(store, ref, playerRef, campaign);
        }
    }

    private static void sendStatus(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef, @Nonnull Campaign campaign) {
        // Null progress means the player has never started this campaign.
        CampaignProgress progress = CampaignManager.getProgress(store, ref, campaign.getId());
        if (progress == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.campaign.playerMsg.statusNotStarted")
                    .param("campaign", Text.of(campaign.getNameKey())));
            return;
        }
        // A completed campaign prints one line and skips all chapter and chain detail.
        if (progress.getState() == CampaignProgress.STATE_COMPLETED) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.campaign.playerMsg.statusCompleted")
                    .param("campaign", Text.of(campaign.getNameKey())));
            return;
        }
        // If the stored index gives no chapter, this campaign sends nothing at all, not even its
        // active line.
        Chapter chapter = campaign.getChapter(progress.getCurrentChapterIndex());
        if (chapter == null) {
            return;
        }
        // The stored chapter index is zero-based, so it is shown plus one. For example, index 0 in
        // a three-chapter campaign reads "1 of 3".
        playerRef.sendMessage(Text.of("server.commands.cultivation.campaign.playerMsg.statusActive")
                .param("campaign", Text.of(campaign.getNameKey()))
                .param("chapter", progress.getCurrentChapterIndex() + 1)
                .param("total", campaign.getChapterCount())
                .param("name", Text.of(chapter.getNameKey())));
        // Becomes true once any of the chapter's chains has both progress and a registry entry. If
        // none does, the chapter is shown as gated.
        boolean begun = false;
        for (String chainId : chapter.getChainIds()) {
            QuestProgress chainProgress = QuestManager.getProgress(store, ref, chainId);
            QuestChain chain = QuestRegistry.get(chainId);
            // Chains with no progress for this player, or missing from QuestRegistry, are skipped
            // and do not count as begun.
            if (chainProgress == null || chain == null) {
                continue;
            }
            begun = true;
            // Only an active chain looks up its current step. Any other state, or a step index
            // that returns no step, falls through to the chain-state line below.
            QuestStep step = chainProgress.getState() == QuestProgress.STATE_ACTIVE
                    ? chain.getStep(chainProgress.getStepIndex()) : null;
            if (step != null) {
                // Shows the step's summary with its progress against its target, such as 3 of 10
                // for a step with target 10.
                playerRef.sendMessage(Text.of("server.commands.cultivation.campaign.playerMsg.statusObjective")
                        .param("objective", QuestUiText.stepSummary(step))
                        .param("progress", chainProgress.getStepProgress())
                        .param("target", step.target()));
            } else {
                playerRef.sendMessage(Text.of("server.commands.cultivation.campaign.playerMsg.statusChainState")
                        .param("chain", Text.of(chain.getNameKey()))
                        .param("status", QuestUiText.stateLabel(chainProgress)));
            }
        }
        // A chapter none of whose chains are held is waiting at its realm gate.
        if (!begun) {
            // The realm named is the chapter's own minimum realm ordinal, turned into a translated
            // name.
            playerRef.sendMessage(Text.of("server.commands.cultivation.campaign.playerMsg.statusGated")
                    .param("realm", realmName(chapter.getMinRealmOrdinal())));
        }
    }

    /** Sends the reply for a lifecycle result; {@code campaign} names it where known. */
    private static void report(@Nonnull PlayerRef playerRef, @Nonnull CampaignManager.Result result,
                               @Nullable Campaign campaign) {
        // A switch expression over the Result enum with no default must cover every constant.
        // Adding a Result value therefore needs a key here before this compiles.
        String key = switch (result) {
            case SUCCESS -> "server.commands.cultivation.campaign.playerMsg.started";
            case DISABLED -> "server.commands.cultivation.campaign.playerMsg.disabled";
            case UNKNOWN_CAMPAIGN -> "server.commands.cultivation.campaign.playerMsg.none";
            case NO_COMPONENT -> "server.commands.cultivation.campaign.playerMsg.noComponent";
            case ALREADY_ACTIVE -> "server.commands.cultivation.campaign.playerMsg.alreadyActive";
            case ALREADY_COMPLETED -> "server.commands.cultivation.campaign.playerMsg.alreadyCompleted";
            case REALM_TOO_LOW -> "server.commands.cultivation.campaign.playerMsg.realmTooLow";
            case VETOED -> "server.commands.cultivation.campaign.playerMsg.vetoed";
            case NOTHING_TO_DO -> "server.commands.cultivation.campaign.playerMsg.nothingToDo";
        };
        // The campaign parameter is always filled. The "unnamed" label stands in when no campaign
        // is known, as on the disabled path in ContinueCmd or with an empty registry in StartCmd.
        Message message = Text.of(key)
                .param("campaign", campaign == null ? Text.of("server.commands.cultivation.campaign.playerMsg.unnamed")
                        : Text.of(campaign.getNameKey()));
        // Only REALM_TOO_LOW adds a realm, taken from chapter 0's minimum realm. If there is no
        // first chapter, ordinal 0 is used. ContinueCmd handles REALM_TOO_LOW itself, so here this
        // case arrives only from StartCmd.
        if (result == CampaignManager.Result.REALM_TOO_LOW && campaign != null) {
            Chapter first = campaign.getChapter(0);
            message = message.param("realm", realmName(first == null ? 0 : first.getMinRealmOrdinal()));
        }
        playerRef.sendMessage(message);
    }

    @Nonnull
    private static Message realmName(int ordinal) {
        // The ordinal goes straight to CultivationRealm.get, and its result is used without a null
        // check.
        CultivationRealm realm = CultivationRealm.get(ordinal);
        return Text.of(realm.getTranslationKey());
    }

    /** {@code /cultivation campaign start} - begins the first registered campaign not yet started. */
    private static final class StartCmd extends AbstractPlayerCommand {
        private StartCmd() {
            super("start", "server.commands.cultivation.campaign.start.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The first campaign in registry order with no progress becomes the target. Campaigns
            // that are active or completed are passed over.
            Campaign target = null;
            for (Campaign campaign : CampaignRegistry.all()) {
                if (CampaignManager.getProgress(store, ref, campaign.getId()) == null) {
                    target = campaign;
                    break;
                }
            }
            // With every campaign started, the first one answers for itself (active or completed).
            if (target == null) {
                List<Campaign> all = CampaignRegistry.all();
                // With an empty registry the target stays null. start() is then called with a null
                // id, and its result is reported under the unnamed label.
                target = all.isEmpty() ? null : all.get(0);
            }
            // Whatever start() returns, including refusals, is passed to report() along with the
            // chosen campaign.
            CampaignManager.Result result = CampaignManager.start(store, ref, target == null ? null : target.getId());
            report(playerRef, result, target);
        }
    }

    /** {@code /cultivation campaign continue} - opens each held-back chapter whose realm gate is now met. */
    private static final class ContinueCmd extends AbstractPlayerCommand {
        private ContinueCmd() {
            super("continue", "server.commands.cultivation.campaign.continue.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Checked once before the loop and reported with no campaign, so the unnamed label
            // fills the campaign slot.
            if (!CampaignManager.isEnabled()) {
                report(playerRef, CampaignManager.Result.DISABLED, null);
                return;
            }
            boolean any = false;
            for (Campaign campaign : CampaignRegistry.all()) {
                CampaignProgress progress = CampaignManager.getProgress(store, ref, campaign.getId());
                // Campaigns not started and completed campaigns are skipped and do not count
                // toward "any". Only those in STATE_ACTIVE are tried.
                if (progress == null || progress.getState() != CampaignProgress.STATE_ACTIVE) {
                    continue;
                }
                any = true;
                // Each active campaign is tried on its own, so one reply is sent per active
                // campaign.
                CampaignManager.Result result = CampaignManager.tryUnlockCurrentChapter(store, ref, campaign.getId());
                if (result == CampaignManager.Result.SUCCESS) {
                    // The chapter index is read from the progress object fetched before the unlock
                    // call. If that index gives no chapter, the campaign's own name is used in the
                    // message.
                    Chapter chapter = campaign.getChapter(progress.getCurrentChapterIndex());
                    playerRef.sendMessage(Text.of("server.commands.cultivation.campaign.playerMsg.chapterOpened")
                            .param("campaign", Text.of(campaign.getNameKey()))
                            .param("name", chapter == null ? Text.of(campaign.getNameKey()) : Text.of(chapter.getNameKey())));
                } else if (result == CampaignManager.Result.REALM_TOO_LOW) {
                    // A gate still unmet reuses the status "gated" line with the current chapter's
                    // minimum realm, or ordinal 0 if there is no chapter.
                    Chapter chapter = campaign.getChapter(progress.getCurrentChapterIndex());
                    playerRef.sendMessage(Text.of("server.commands.cultivation.campaign.playerMsg.statusGated")
                            .param("realm", realmName(chapter == null ? 0 : chapter.getMinRealmOrdinal())));
                } else {
                    // Every other result is worded by report() with this campaign's name.
                    report(playerRef, result, campaign);
                }
            }
            if (!any) {
                // Sent only when no campaign was active, which includes a registry with nothing
                // started.
                playerRef.sendMessage(Text.of("server.commands.cultivation.campaign.playerMsg.nothingActive"));
            }
        }
    }
}
