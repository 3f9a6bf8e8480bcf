package plugin.siren.Utils.Quest;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import plugin.siren.API.CultivationEvents;
import plugin.siren.API.QuestEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationQuestComponent;
import plugin.siren.Utils.Campaign.Campaign;
import plugin.siren.Utils.Campaign.CampaignManager;
import plugin.siren.Utils.Campaign.CampaignRegistry;
import plugin.siren.Utils.Config.QuestConfig;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.QuestUiText;

/**
 * The quest lifecycle: taking a chain, working its steps (hand-ins, kills, conversations and
 * choices), and paying its rewards.
 *
 * <p>A chain whose last step is done waits in {@link QuestProgress#STATE_AWAITING_REWARD} until
 * every reward has paid; only then is it completed and a {@link QuestEvents.QuestCompleteEvent}
 * fired, which is what advances the campaign and grants the per-chain faction standing.
 */
public final class QuestManager {

    /** Outcome of taking a chain. */
    public enum Result {
        SUCCESS,
        /** Quests are disabled or not initialised. */
        DISABLED,
        UNKNOWN_CHAIN,
        /** The target has no quest component. */
        NO_COMPONENT,
        ALREADY_ACTIVE,
        ALREADY_COMPLETED,
        /** The target has not reached the chain's minimum realm. */
        REALM_TOO_LOW
    }

    /** Outcome of an action taken with a chain's giver. */
    public enum GiverResult {
        SUCCESS,
        DISABLED,
        /** The chain is not held, or no longer active. */
        NOT_ACTIVE,
        /** The current step is not the one the action finishes. */
        WRONG_STEP,
        /** A hand-in was tried without carrying everything the step wants. */
        MISSING_ITEMS,
        /** A choice index outside the step's options. */
        BAD_OPTION
    }

    /**
     * Picks the ground spot where a missing quest giver settles near {@code anchor}, or null when
     * no spot can be found. {@link QuestGiverManager#SITE_ROLLER} is the stock one.
     */
    @FunctionalInterface
    public interface SiteRoller {
        @Nullable
        Vector3d roll(@Nonnull Store<EntityStore> store, @Nonnull World world, @Nonnull Vector3dc anchor);
    }

    /** Null until init receives a resolved type; while null every lookup returns null. */
    @Nullable
    private static volatile ComponentType<EntityStore, CultivationQuestComponent> componentType;
    @Nullable
    private static volatile Config<QuestConfig> configFile;
    @Nullable
    private static volatile SiteRoller siteRoller;
    private static boolean hooksRegistered;

    private QuestManager() {
    }

    public static void init(@Nullable ComponentType<EntityStore, CultivationQuestComponent> type,
                            @Nullable Config<QuestConfig> file) {
        componentType = type;
        configFile = file;
        Cultivation.LOGGER.atInfo().log("Quest system initialised (component %s).",
                type != null ? "available" : "MISSING");
    }

    /** True when the feature and its data store are both available; the flag is read each call. */
    public static boolean isEnabled() {
        Config<QuestConfig> file = configFile;
        return componentType != null && file != null && file.get().isQuestEnabled();
    }

    /** The live config, or a fresh default when the file never initialised. */
    @Nonnull
    public static QuestConfig config() {
        Config<QuestConfig> file = configFile;
        return file != null ? file.get() : new QuestConfig();
    }

    /** Replaces the giver site roller; null leaves missing givers unplaced. */
    public static void setSiteRoller(@Nullable SiteRoller roller) {
        siteRoller = roller;
    }

    /** A spot for a giver near {@code anchor} from the installed roller, or null. */
    @Nullable
    static Vector3d rollSite(@Nonnull Store<EntityStore> store, @Nonnull World world, @Nonnull Vector3dc anchor) {
        SiteRoller roller = siteRoller;
        return roller == null ? null : roller.roll(store, world, anchor);
    }

    // ----- Lookups ----------------------------------------------------------

    /** The player's quest log without creating it, or null. */
    @Nullable
    public static CultivationQuestComponent getIfPresent(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                         @Nonnull Ref<EntityStore> ref) {
        ComponentType<EntityStore, CultivationQuestComponent> type = componentType;
        return type == null ? null : accessor.getComponent(ref, type);
    }

    /** The player's progress on one chain, or null when never taken. */
    @Nullable
    public static QuestProgress getProgress(@Nonnull ComponentAccessor<EntityStore> accessor,
                                            @Nonnull Ref<EntityStore> ref, @Nullable String chainId) {
        CultivationQuestComponent quests = getIfPresent(accessor, ref);
        return quests == null || chainId == null ? null : quests.getChain(chainId);
    }

    /** True once the chain is completed, rewards and all. */
    public static boolean hasCompleted(@Nonnull ComponentAccessor<EntityStore> accessor,
                                       @Nonnull Ref<EntityStore> ref, @Nullable String chainId) {
        QuestProgress progress = getProgress(accessor, ref, chainId);
        return progress != null && progress.getState() == QuestProgress.STATE_COMPLETED;
    }

    /** The chains still under way (active or awaiting their reward), oldest first. */
    @Nonnull
    public static List<QuestProgress> getActive(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                @Nonnull Ref<EntityStore> ref) {
        List<QuestProgress> active = new ArrayList<>();
        CultivationQuestComponent quests = getIfPresent(accessor, ref);
        if (quests == null) {
            return active;
        }
        for (QuestProgress progress : quests.getChains()) {
            if (progress.isOpen()) {
                active.add(progress);
            }
        }
        return active;
    }

    // ----- Taking a chain ----------------------------------------------------

    /** What {@link #accept} would answer for {@code chain}, without taking it. */
    @Nonnull
    public static Result canAccept(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull QuestChain chain) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        CultivationQuestComponent quests = getIfPresent(accessor, ref);
        if (quests == null) {
            return Result.NO_COMPONENT;
        }
        QuestProgress existing = quests.getChain(chain.getId());
        if (existing != null) {
            return existing.getState() == QuestProgress.STATE_COMPLETED ? Result.ALREADY_COMPLETED : Result.ALREADY_ACTIVE;
        }
        return realmOrdinalOf(accessor, ref) < chain.getMinRealmOrdinal() ? Result.REALM_TOO_LOW : Result.SUCCESS;
    }

    /**
     * Takes chain {@code chainId} for the player and tells them its first objective. Chains are
     * taken once: a held or finished chain is refused.
     */
    @Nonnull
    public static Result accept(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                @Nullable String chainId) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        QuestChain chain = QuestRegistry.get(chainId);
        if (chain == null) {
            return Result.UNKNOWN_CHAIN;
        }
        Result check = canAccept(accessor, ref, chain);
        if (check != Result.SUCCESS) {
            return check;
        }
        CultivationQuestComponent quests = getIfPresent(accessor, ref);
        if (quests == null || !quests.addChain(new QuestProgress(chain.getId(), System.currentTimeMillis()))) {
            return Result.ALREADY_ACTIVE;
        }
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null && playerRef.isValid()) {
            QuestStep first = chain.getStep(0);
            playerRef.sendMessage(Text.of("server.cultivation.quest.playerMsg.accepted")
                    .param("chain", Text.of(chain.getNameKey()))
                    .param("objective", first == null ? Text.of("server.cultivation.quest.step.none")
                            : QuestUiText.stepSummary(first)));
        }
        return Result.SUCCESS;
    }

    // ----- Working the steps -------------------------------------------------

    /**
     * Hands the current {@link QuestStep.TurnInItems} step's items to the giver: everything is
     * checked first, and nothing is taken unless all of it is carried (hotbar and storage).
     */
    @Nonnull
    public static GiverResult handIn(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull String chainId) {
        ActiveStep active = activeStep(accessor, ref, chainId);
        if (active.result != GiverResult.SUCCESS) {
            return active.result;
        }
        if (!(active.step instanceof QuestStep.TurnInItems turnIn)) {
            return GiverResult.WRONG_STEP;
        }
        ItemContainer carried = InventoryComponent.getCombined(accessor, ref,
                new ComponentType[]{InventoryComponent.Hotbar.getComponentType(),
                        InventoryComponent.Storage.getComponentType()});
        for (QuestStep.ItemRequirement requirement : turnIn.items()) {
            int have = carried.countItemStacks(s -> requirement.itemId().equals(s.getItemId()));
            if (have < requirement.amount()) {
                return GiverResult.MISSING_ITEMS;
            }
        }
        for (QuestStep.ItemRequirement requirement : turnIn.items()) {
            carried.removeItemStack(new ItemStack(requirement.itemId(), requirement.amount()));
        }
        completeStep(accessor, ref, active.chain, active.progress);
        return GiverResult.SUCCESS;
    }

    /** Holds the conversation the current {@link QuestStep.Speak} step asks for. */
    @Nonnull
    public static GiverResult speak(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull String chainId) {
        ActiveStep active = activeStep(accessor, ref, chainId);
        if (active.result != GiverResult.SUCCESS) {
            return active.result;
        }
        if (!(active.step instanceof QuestStep.Speak)) {
            return GiverResult.WRONG_STEP;
        }
        completeStep(accessor, ref, active.chain, active.progress);
        return GiverResult.SUCCESS;
    }

    /** Picks option {@code optionIndex} (0-based) of the current {@link QuestStep.DialogChoiceStep}. */
    @Nonnull
    public static GiverResult choose(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull String chainId, int optionIndex) {
        ActiveStep active = activeStep(accessor, ref, chainId);
        if (active.result != GiverResult.SUCCESS) {
            return active.result;
        }
        if (!(active.step instanceof QuestStep.DialogChoiceStep choice)) {
            return GiverResult.WRONG_STEP;
        }
        if (optionIndex < 0 || optionIndex >= choice.optionKeys().size()) {
            return GiverResult.BAD_OPTION;
        }
        // Stored before the step moves on, so anything reacting to the completion sees the choice.
        active.progress.setChoiceIndex(optionIndex);
        completeStep(accessor, ref, active.chain, active.progress);
        return GiverResult.SUCCESS;
    }

    /**
     * Credits a slain creature of {@code roleName} to every active chain of the killer whose
     * current step is a matching {@link QuestStep.SlayRolePrefix}.
     */
    public static void creditKill(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull String roleName) {
        if (!isEnabled()) {
            return;
        }
        CultivationQuestComponent quests = getIfPresent(accessor, ref);
        if (quests == null) {
            return;
        }
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        // A snapshot: completing a step can complete the chain, whose listeners may take new chains.
        for (QuestProgress progress : new ArrayList<>(quests.getChains())) {
            if (progress.getState() != QuestProgress.STATE_ACTIVE) {
                continue;
            }
            QuestChain chain = QuestRegistry.get(progress.getChainId());
            QuestStep step = chain == null ? null : chain.getStep(progress.getStepIndex());
            if (!(step instanceof QuestStep.SlayRolePrefix slay) || !slay.matches(roleName)) {
                continue;
            }
            int target = slay.target();
            int now = Math.min(target, progress.getStepProgress() + 1);
            progress.setStepProgress(now);
            if (now >= target) {
                completeStep(accessor, ref, chain, progress);
            } else if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.quest.playerMsg.slayProgress")
                        .param("chain", Text.of(chain.getNameKey()))
                        .param("progress", now)
                        .param("target", target));
            }
        }
    }

    /** The chain, its progress and current step, or the reason the step cannot be worked. */
    private record ActiveStep(@Nonnull GiverResult result, @Nullable QuestChain chain,
                              @Nullable QuestProgress progress, @Nullable QuestStep step) {
    }

    @Nonnull
    private static ActiveStep activeStep(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> ref, @Nonnull String chainId) {
        if (!isEnabled()) {
            return new ActiveStep(GiverResult.DISABLED, null, null, null);
        }
        QuestChain chain = QuestRegistry.get(chainId);
        QuestProgress progress = getProgress(accessor, ref, chainId);
        if (chain == null || progress == null || progress.getState() != QuestProgress.STATE_ACTIVE) {
            return new ActiveStep(GiverResult.NOT_ACTIVE, chain, progress, null);
        }
        QuestStep step = chain.getStep(progress.getStepIndex());
        return new ActiveStep(step == null ? GiverResult.WRONG_STEP : GiverResult.SUCCESS, chain, progress, step);
    }

    /** Moves past the current step; after the last one the chain turns to paying its rewards. */
    private static void completeStep(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull QuestChain chain, @Nonnull QuestProgress progress) {
        int next = progress.getStepIndex() + 1;
        progress.setStepIndex(next);
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        QuestStep nextStep = chain.getStep(next);
        if (nextStep != null) {
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.quest.playerMsg.stepComplete")
                        .param("chain", Text.of(chain.getNameKey()))
                        .param("objective", QuestUiText.stepSummary(nextStep)));
            }
            return;
        }
        progress.setState(QuestProgress.STATE_AWAITING_REWARD);
        payRewards(accessor, ref, playerRef, chain, progress);
    }

    // ----- Rewards -----------------------------------------------------------

    /**
     * Pays what is still owed on one chain awaiting its reward. Returns true when the chain is
     * now completed.
     */
    public static boolean claimRewards(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                       @Nonnull String chainId) {
        if (!isEnabled()) {
            return false;
        }
        QuestChain chain = QuestRegistry.get(chainId);
        QuestProgress progress = getProgress(accessor, ref, chainId);
        if (chain == null || progress == null || progress.getState() != QuestProgress.STATE_AWAITING_REWARD) {
            return false;
        }
        return payRewards(accessor, ref, accessor.getComponent(ref, PlayerRef.getComponentType()), chain, progress);
    }

    /** Retries every chain of the player still awaiting its reward; run on join. */
    public static void retryAllRewards(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        if (!isEnabled()) {
            return;
        }
        CultivationQuestComponent quests = getIfPresent(accessor, ref);
        if (quests == null) {
            return;
        }
        for (QuestProgress progress : new ArrayList<>(quests.getChains())) {
            if (progress.getState() == QuestProgress.STATE_AWAITING_REWARD) {
                claimRewards(accessor, ref, progress.getChainId());
            }
        }
    }

    private static boolean payRewards(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                      @Nullable PlayerRef playerRef, @Nonnull QuestChain chain,
                                      @Nonnull QuestProgress progress) {
        boolean allPaid = true;
        for (QuestReward reward : chain.getRewards()) {
            if (progress.isRewardPaid(reward.maskBit())) {
                continue;
            }
            boolean paid;
            try {
                paid = reward.grant(accessor, ref, playerRef);
            } catch (Throwable t) {
                // A throwing reward is treated as unpaid, so the rest still pay and it is retried.
                Cultivation.LOGGER.atWarning().withCause(t).log(
                        "A reward of quest chain '%s' threw; it stays owed.", chain.getId());
                paid = false;
            }
            if (paid) {
                progress.markRewardPaid(reward.maskBit());
            } else {
                allPaid = false;
            }
        }
        if (!allPaid) {
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.quest.playerMsg.rewardPending")
                        .param("chain", Text.of(chain.getNameKey())));
            }
            return false;
        }
        progress.setState(QuestProgress.STATE_COMPLETED);
        progress.setCompletedMillis(System.currentTimeMillis());
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.quest.playerMsg.completed")
                    .param("chain", Text.of(chain.getNameKey())));
        }
        // Fired last, once the chain reads as completed, so the campaign sees it finished.
        QuestEvents.fireQuestComplete(new QuestEvents.QuestCompleteEvent(ref, chain.getId()));
        return true;
    }

    // ----- Hooks ---------------------------------------------------------------

    /**
     * On each breakthrough, opens any campaign chapter the player was held at by its realm gate,
     * and tells them how many giver-offered chains their new realm has opened. Registered once.
     */
    public static synchronized void registerHooks() {
        if (hooksRegistered) {
            return;
        }
        hooksRegistered = true;
        CultivationEvents.onBreakthrough(QuestManager::onBreakthrough);
        Cultivation.LOGGER.atInfo().log("Quest hooks registered (%d chain(s)).", QuestRegistry.size());
    }

    private static void onBreakthrough(@Nonnull CultivationEvents.BreakthroughEvent event) {
        if (!isEnabled()) {
            return;
        }
        Ref<EntityStore> ref = event.ref();
        if (!ref.isValid()) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        int reached = event.realm().ordinal();
        // Deferred to the world's next task, since a breakthrough may be reported from inside a
        // system while the store must not spawn the chapter's character.
        world.execute(() -> {
            if (!ref.isValid()) {
                return;
            }
            for (Campaign campaign : CampaignRegistry.all()) {
                CampaignManager.tryUnlockCurrentChapter(store, ref, campaign.getId());
            }
            int opened = 0;
            for (QuestChain chain : QuestRegistry.all()) {
                // Only chains gated at exactly the new realm are news; lower ones were open before.
                if (chain.isOfferedByGiver() && chain.getMinRealmOrdinal() == reached
                        && canAccept(store, ref, chain) == Result.SUCCESS) {
                    opened++;
                }
            }
            PlayerRef playerRef = event.player();
            if (opened > 0 && playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.quest.playerMsg.newChainsOpen")
                        .param("count", opened));
            }
        });
    }

    private static int realmOrdinalOf(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        // A player without cultivation counts as realm 0, like the campaign's gate.
        return cultivation == null ? 0 : cultivation.getRealm().ordinal();
    }
}
