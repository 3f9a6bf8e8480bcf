package plugin.siren.Utils.Journal;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.BeastEvents;
import plugin.siren.API.CampaignEvents;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.DuelEvents;
import plugin.siren.API.QuestEvents;
import plugin.siren.API.RivalEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationJournalComponent;
import plugin.siren.Utils.Campaign.Campaign;
import plugin.siren.Utils.Campaign.CampaignRegistry;
import plugin.siren.Utils.Quest.QuestChain;
import plugin.siren.Utils.Quest.QuestRegistry;

/**
 * Writes the milestones of a cultivator's path into their journal as they happen: breakthroughs,
 * ascensions, reincarnations, Qi deviations that cost a stage, bound beasts, finished quest chains
 * and campaigns, defeated rivals and won or lost duels. Players without a journal (not yet joined
 * once) are skipped.
 */
public final class JournalHooks {

    private static final String KIND_BREAKTHROUGH = "breakthrough";
    private static final String KIND_ASCENSION = "ascension";
    private static final String KIND_REINCARNATION = "reincarnation";
    private static final String KIND_DEVIATION = "deviation";
    private static final String KIND_BEAST_BOUND = "beastBound";
    private static final String KIND_QUEST_COMPLETE = "questComplete";
    private static final String KIND_CAMPAIGN_COMPLETE = "campaignComplete";
    private static final String KIND_RIVAL_DEFEATED = "rivalDefeated";
    private static final String KIND_DUEL_WON = "duelWon";
    private static final String KIND_DUEL_LOST = "duelLost";

    private static boolean registered;

    private JournalHooks() {
    }

    /** Subscribes every journal hook. Registered once. */
    public static synchronized void registerHooks() {
        if (registered) {
            return;
        }
        registered = true;
        CultivationEvents.onBreakthrough(event ->
                record(event.ref(), KIND_BREAKTHROUGH, event.realm().getTranslationKey(), ""));
        CultivationEvents.onAscension(event ->
                record(event.ref(), KIND_ASCENSION, "", String.valueOf(event.ascensionCount())));
        CultivationEvents.onReincarnation(event ->
                record(event.ref(), KIND_REINCARNATION, event.toRealm().getTranslationKey(), ""));
        CultivationEvents.onQiDeviation(event -> {
            // Only a deviation that cost a stage is a milestone; a mere Qi loss is not.
            if (event.demoted()) {
                record(event.ref(), KIND_DEVIATION, "", String.valueOf(Math.round(event.qiLoss())));
            }
        });
        BeastEvents.onBeastBind(event ->
                record(event.ref(), KIND_BEAST_BOUND, "", event.species().getRoleId().replace('_', ' ')));
        QuestEvents.onQuestComplete(event -> {
            QuestChain chain = QuestRegistry.get(event.chainId());
            record(event.ref(), KIND_QUEST_COMPLETE, chain == null ? "" : chain.getNameKey(), event.chainId());
        });
        CampaignEvents.onCampaignComplete(event -> {
            Campaign campaign = CampaignRegistry.get(event.campaignId());
            record(event.ref(), KIND_CAMPAIGN_COMPLETE, campaign == null ? "" : campaign.getNameKey(), event.campaignId());
        });
        RivalEvents.onRivalDefeated(event ->
                record(refOf(event.winner()), KIND_RIVAL_DEFEATED, "", String.valueOf(Math.round(event.qiReward()))));
        DuelEvents.onDuelEnd(event -> {
            record(refOf(event.winner()), KIND_DUEL_WON, "", nameOf(event.loser()));
            record(refOf(event.loser()), KIND_DUEL_LOST, "", nameOf(event.winner()));
        });
        Cultivation.LOGGER.atInfo().log("Journal hooks registered.");
    }

    private static void record(@Nullable Ref<EntityStore> ref, @Nonnull String kind, @Nonnull String detailKey,
                               @Nonnull String detailText) {
        if (ref == null || !ref.isValid()) {
            return;
        }
        CultivationJournalComponent journal = ref.getStore().getComponent(ref,
                CultivationJournalComponent.getComponentType());
        if (journal != null) {
            journal.addEntry(kind, detailKey, detailText);
        }
    }

    /** The entity of an online player, or null when they are offline. */
    @Nullable
    private static Ref<EntityStore> refOf(@Nonnull UUID uuid) {
        PlayerRef player = Universe.get().getPlayer(uuid);
        return player == null || !player.isValid() ? null : player.getReference();
    }

    /** The username of an online player, or the UUID when they are offline. */
    @Nonnull
    private static String nameOf(@Nonnull UUID uuid) {
        PlayerRef player = Universe.get().getPlayer(uuid);
        return player == null ? uuid.toString() : player.getUsername();
    }
}
