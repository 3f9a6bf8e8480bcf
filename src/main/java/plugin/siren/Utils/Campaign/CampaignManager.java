package plugin.siren.Utils.Campaign;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CampaignEvents;
import plugin.siren.API.QuestEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationCampaignComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.NamedCharacterComponent;
import plugin.siren.Utils.Config.CampaignConfig;
import plugin.siren.Utils.Quest.QuestManager;

/**
 * The campaign lifecycle: start, per-chapter quest gating, named-NPC introduction, and
 * completion.
 *
 * <p>A chapter is revealed by granting its quest chains and advances when every one of them
 * completes. Advancement is driven by {@link QuestEvents#onQuestComplete}.
 */
public final class CampaignManager
{

    /** Outcome of a lifecycle request. */
    public enum Result
    {
        SUCCESS,
        /** Feature disabled or not initialised. */
        DISABLED,
        UNKNOWN_CAMPAIGN,
        /** No campaign component could be resolved for the target. */
        NO_COMPONENT,
        /** The player already has an active instance of this campaign. */
        ALREADY_ACTIVE,
        ALREADY_COMPLETED,
        /** The target has not reached the chapter's minimum realm. */
        REALM_TOO_LOW,
        /** A {@link CampaignEvents.PreCampaignChapterAdvanceEvent} listener cancelled the request. */
        VETOED,
        /** Nothing to do (e.g. unlocking an already-introduced chapter); not an error. */
        NOTHING_TO_DO
    }

    /**
     * Null until init receives a resolved type. While null, every lookup returns null and
     * isEnabled is false.
     */
    private static @Nullable ComponentType<EntityStore, CultivationCampaignComponent> componentType;
    private static @Nullable Config<CampaignConfig> configFile;

    private CampaignManager() {}

    /**
     * Stores the campaign component type and config, and initialises the named-NPC registry.
     *
     * @param componentType     the resolved campaign component type ({@code null} disables the feature)
     * @param npcComponentType  the resolved named-NPC marker component type, forwarded to
     *                          {@link NamedCharacterManager}
     * @param configFile         the campaign configuration file ({@code null} treated as disabled)
     */
    public static void init(@Nullable ComponentType<EntityStore, CultivationCampaignComponent> componentType,
                            @Nullable ComponentType<EntityStore, NamedCharacterComponent> npcComponentType,
                            @Nullable Config<CampaignConfig> configFile)
    {
        CampaignManager.componentType = componentType;
        CampaignManager.configFile = configFile;
        NamedCharacterManager.init(npcComponentType);
        Cultivation.LOGGER.atInfo().log(
            "Campaign system initialised (%d campaign(s) registered, component %s).",
            CampaignRegistry.size(), componentType != null ? "available" : "MISSING"
        );
    }

    /** True when the feature and its data store are both available. */
    public static boolean isEnabled()
    {
        // The config is read on every call, so changing the enabled flag takes effect on the next
        // request.
        return componentType != null
            && configFile != null
            && configFile.get().isCampaignEnabled();
    }

    /** The live config, defaulted when the file never initialised. */
    public static @Nonnull CampaignConfig config()
    {
        // Without a file, each call builds a fresh default, so changes to the returned object are
        // not kept.
        return configFile != null ? configFile.get() : new CampaignConfig();
    }

    /** Resolves a player's campaign journal without creating it. {@code null} when absent. */
    public static @Nullable CultivationCampaignComponent getIfPresent(
        @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref)
    {
        if (componentType == null) return null;
        return accessor.getComponent(ref, componentType);
    }

    /** The player's progress on one campaign, or {@code null} when it has not been started. */
    public static @Nullable CampaignProgress getProgress(
        @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
        @Nullable String campaignId)
    {
        CultivationCampaignComponent component = getIfPresent(accessor, ref);
        // A null id and a missing component both read as not started.
        if (component == null || campaignId == null) return null;
        return component.getCampaign(campaignId);
    }

    /** True when the player has finished the campaign. */
    public static boolean hasCompleted(
        @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
        @Nullable String campaignId)
    {
        CampaignProgress progress = getProgress(accessor, ref, campaignId);
        return progress != null && progress.getState() == CampaignProgress.STATE_COMPLETED;
    }

    /** True when {@code chapter} has already been introduced — one of its quest chains is held. */
    private static boolean chapterBegun(
        @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
        @Nonnull Chapter chapter)
    {
        for (String chainId : chapter.getChainIds())
        {
            // Progress on any one chain is enough to count the chapter as begun.
            if (QuestManager.getProgress(accessor, ref, chainId) != null) return true;
        }
        return false;
    }

    // ----- Start ----------------------------------------------------------

    /**
     * Starts a campaign and introduces its first chapter.
     *
     * @param store      entity store
     * @param ref        player entity reference
     * @param campaignId the campaign to start
     * @return the outcome; {@link Result#SUCCESS} when the player begins the campaign
     */
    @Nonnull
    public static Result start(
        @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nullable String campaignId)
    {
        if (!isEnabled()) return Result.DISABLED;

        Campaign campaign = CampaignRegistry.get(campaignId);
        if (campaign == null) return Result.UNKNOWN_CAMPAIGN;

        CultivationCampaignComponent component = getIfPresent(store, ref);
        if (component == null) return Result.NO_COMPONENT;

        // This is checked before the realm gate, so a finished campaign reports ALREADY_COMPLETED
        // even when the player's realm is now too low.
        if (component.hasCampaign(campaign.getId()))
        {
            CampaignProgress existing = component.getCampaign(campaign.getId());
            return existing.getState() == CampaignProgress.STATE_COMPLETED
                ? Result.ALREADY_COMPLETED : Result.ALREADY_ACTIVE;
        }

        // A registered campaign with no chapters cannot be started and reports UNKNOWN_CAMPAIGN.
        Chapter first = campaign.getChapter(0);
        if (first == null) return Result.UNKNOWN_CAMPAIGN;

        int realmOrdinal = realmOrdinalOf(store, ref);
        // Only the first chapter's gate is checked here; later chapters are checked as they are
        // reached.
        if (realmOrdinal < first.getMinRealmOrdinal()) return Result.REALM_TOO_LOW;

        // May be null; beginChapter then passes no owner.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());

        // A listener may cancel the start.
        CampaignEvents.PreCampaignChapterAdvanceEvent pre = new CampaignEvents.PreCampaignChapterAdvanceEvent(
            ref, playerRef, campaign.getId(), -1, 0
        );
        // A previous index of -1 marks a fresh start. The veto comes before any progress is
        // stored, so a cancelled start leaves the journal unchanged.
        if (!CampaignEvents.firePreCampaignChapterAdvance(pre)) return Result.VETOED;

        CampaignProgress progress = new CampaignProgress();
        progress.setCampaignId(campaign.getId());
        progress.setState(CampaignProgress.STATE_ACTIVE);
        progress.setCurrentChapterIndex(0);
        progress.setStartedMillis(System.currentTimeMillis());
        // When the component refuses the entry, no chains are granted and no advance event fires.
        if (!component.addCampaign(progress)) return Result.NOTHING_TO_DO;

        // Progress is stored first, so anything reacting to the grant already finds the campaign
        // active at chapter 0.
        beginChapter(store, ref, campaign, first, playerRef);

        CampaignEvents.fireCampaignChapterAdvance(new CampaignEvents.CampaignChapterAdvanceEvent(
            ref, playerRef, campaign.getId(), -1, 0
        ));

        return Result.SUCCESS;
    }

    /**
     * Introduces the chapter a player is already on without advancing, once they meet its
     * minimum realm. When the chapter has already begun, its owner-scoped boss is spawned again
     * instead.
     */
    @Nonnull
    public static Result tryUnlockCurrentChapter(
        @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nullable String campaignId)
    {
        if (!isEnabled()) return Result.DISABLED;
        Campaign campaign = CampaignRegistry.get(campaignId);
        if (campaign == null) return Result.UNKNOWN_CAMPAIGN;

        CampaignProgress progress = getProgress(store, ref, campaignId);
        // Unstarted and completed campaigns have no current chapter to unlock.
        if (progress == null || progress.getState() != CampaignProgress.STATE_ACTIVE)
        {
            return Result.NOTHING_TO_DO;
        }

        Chapter chapter = campaign.getChapter(progress.getCurrentChapterIndex());
        if (chapter == null) return Result.NOTHING_TO_DO;
        // Holding any chain means the chapter was already introduced. Its quests are not granted
        // again; only the owner-scoped boss is spawned again.
        if (chapterBegun(store, ref, chapter))
        {
            respawnOwnerScopedBossIfMissing(store, ref, campaign, chapter);
            return Result.NOTHING_TO_DO;
        }

        // The realm is read now, so a player held at the gate by advanceChapter passes once they
        // have progressed. No pre-advance event fires because the index does not change.
        int realmOrdinal = realmOrdinalOf(store, ref);
        if (realmOrdinal < chapter.getMinRealmOrdinal()) return Result.REALM_TOO_LOW;

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        beginChapter(store, ref, campaign, chapter, playerRef);
        return Result.SUCCESS;
    }

    // ----- Chapter introduction ------------------------------------------

    /**
     * Grants every quest chain of a chapter, then spawns and introduces its named character.
     */
    private static void beginChapter(
        @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
        @Nonnull Campaign campaign, @Nonnull Chapter chapter, @Nullable PlayerRef playerRef)
    {
        for (String chainId : chapter.getChainIds())
        {
            // All chains are granted at once, before the character spawns.
            QuestManager.accept(store, ref, chainId);
        }

        Chapter.NamedNpcAppearance npc = chapter.getNamedNpc();
        if (npc == null) return;

        // This key identifies the chapter's appearance. E.g. campaign "a" and chapter "b" give
        // "a|b"; respawnOwnerScopedBossIfMissing builds the same key.
        String appearanceId = campaign.getId() + "|" + chapter.getId();

        // The spawned character is tied to the chapter's first quest chain.
        String objectiveChainId = chapter.getChainIds().isEmpty() ? "" : chapter.getChainIds().get(0);
        // Null unless the chapter is owner-scoped and the player ref is present and valid.
        UUID ownerUuid = chapter.isOwnerScopedNpc() && playerRef != null && playerRef.isValid()
            ? playerRef.getUuid() : null;
        // World and coordinates come from suppliers and are read at spawn time.
        NamedCharacterManager.spawnFor(
            store, npc.characterId(), appearanceId, npc.npcRoleId(), objectiveChainId,
            npc.world().get(), npc.x().getAsInt(), npc.y().getAsInt(), npc.z().getAsInt(),
            ownerUuid
        );

        // The player is marked introduced whether or not the character is owner-scoped.
        NamedCharacterManager.markIntroduced(store, ref, npc.characterId(), playerRef);
    }

    /**
     * Spawns a chapter's owner-scoped boss again for its owning player, for a chapter that has
     * already begun.
     */
    private static void respawnOwnerScopedBossIfMissing(
        @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
        @Nonnull Campaign campaign, @Nonnull Chapter chapter)
    {
        Chapter.NamedNpcAppearance npc = chapter.getNamedNpc();
        // Chapters without a named character, or with a shared one, have nothing to spawn per
        // player.
        if (npc == null || !chapter.isOwnerScopedNpc()) return;

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Without a valid player there is no owner UUID to scope the spawn to.
        if (playerRef == null || !playerRef.isValid()) return;

        String appearanceId = campaign.getId() + "|" + chapter.getId();
        String objectiveChainId = chapter.getChainIds().isEmpty() ? "" : chapter.getChainIds().get(0);
        NamedCharacterManager.spawnFor(
            store, npc.characterId(), appearanceId, npc.npcRoleId(), objectiveChainId,
            npc.world().get(), npc.x().getAsInt(), npc.y().getAsInt(), npc.z().getAsInt(),
            playerRef.getUuid()
        );
    }

    // ----- Advancement ----------------------------------------------------

    /** Subscribes campaign advancement to quest completion. */
    public static void registerHooks()
    {
        // Without this subscription, no chapter ever advances past the one granted at start.
        QuestEvents.onQuestComplete(CampaignManager::onQuestComplete);
        Cultivation.LOGGER.atInfo().log(
            "Campaign hooks registered (%d campaign(s)).", CampaignRegistry.size()
        );
    }

    private static void onQuestComplete(@Nonnull QuestEvents.QuestCompleteEvent event)
    {
        if (!isEnabled()) return;

        Ref<EntityStore> ref = event.ref();
        // Events for removed or invalid entities are ignored.
        if (ref == null || !ref.isValid()) return;

        Store<EntityStore> store = ref.getStore();
        if (store == null) return;

        CultivationCampaignComponent component = getIfPresent(store, ref);
        if (component == null) return;

        // Iterate a snapshot of the player's campaigns.
        for (CampaignProgress progress : new ArrayList<>(component.getCampaigns()))
        {
            // Completed campaigns are skipped; their index stays on the last chapter.
            if (progress.getState() != CampaignProgress.STATE_ACTIVE) continue;

            Campaign campaign = CampaignRegistry.get(progress.getCampaignId());
            // Progress for a campaign that is no longer registered, e.g. after clearAll, is left
            // untouched.
            if (campaign == null) continue;

            Chapter current = campaign.getChapter(progress.getCurrentChapterIndex());
            // Only a chain of the current chapter counts. One chain shared by several active
            // campaigns can advance each of them in the same event.
            if (current == null || !current.getChainIds().contains(event.chainId())) continue;

            // A chapter advances only once EVERY chain in it is done.
            boolean allDone = true;
            for (String chainId : current.getChainIds())
            {
                // Every chain is checked, not just the one in the event, since a chapter's chains
                // may finish in any order.
                if (!QuestManager.hasCompleted(store, ref, chainId))
                {
                    allDone = false;
                    break;
                }
            }
            if (!allDone) continue;

            advanceChapter(store, ref, campaign, progress);
        }
    }

    private static void advanceChapter(
        @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
        @Nonnull Campaign campaign, @Nonnull CampaignProgress progress)
    {
        int previous = progress.getCurrentChapterIndex();
        // E.g. finishing index 2 of a three-chapter campaign gives next 3, which equals the count,
        // so the campaign completes.
        int next = previous + 1;

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());

        // Final chapter finished — complete the campaign.
        if (next >= campaign.getChapterCount())
        {
            // Completion is not subject to the pre-advance veto, and the chapter index stays on
            // the last chapter.
            progress.setState(CampaignProgress.STATE_COMPLETED);
            progress.setCompletedMillis(System.currentTimeMillis());
            CampaignEvents.fireCampaignComplete(new CampaignEvents.CampaignCompleteEvent(
                ref, playerRef, campaign.getId()
            ));
            return;
        }

        CampaignEvents.PreCampaignChapterAdvanceEvent pre = new CampaignEvents.PreCampaignChapterAdvanceEvent(
            ref, playerRef, campaign.getId(), previous, next
        );
        // A veto leaves the index and state unchanged and begins nothing.
        if (!CampaignEvents.firePreCampaignChapterAdvance(pre)) return;

        // The index moves before the realm check, so a player below the next chapter's gate is
        // already recorded on it, and tryUnlockCurrentChapter can begin it later.
        progress.setCurrentChapterIndex(next);

        // The advance event below fires whether or not the next chapter was begun.
        Chapter nextChapter = campaign.getChapter(next);
        if (nextChapter != null && realmOrdinalOf(store, ref) >= nextChapter.getMinRealmOrdinal())
        {
            beginChapter(store, ref, campaign, nextChapter, playerRef);
        }
        // otherwise the player is held at the gate until tryUnlockCurrentChapter is called.

        CampaignEvents.fireCampaignChapterAdvance(new CampaignEvents.CampaignChapterAdvanceEvent(
            ref, playerRef, campaign.getId(), previous, next
        ));
    }

    private static int realmOrdinalOf(
        @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref)
    {
        CultivationComponent cultivation = accessor.getComponent(
            ref, CultivationComponent.getComponentType()
        );
        // A player without a cultivation component counts as realm 0, so only chapters with
        // minimum 0 are open to them.
        return cultivation == null ? 0 : cultivation.getRealm().ordinal();
    }
}
