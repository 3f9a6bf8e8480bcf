package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of story campaigns: a player moving from one chapter to another, and finishing a campaign.
 * A chapter index of -1 as {@code previousChapterIndex} marks a fresh start.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class CampaignEvents {

    private static final List<Consumer<PreCampaignChapterAdvanceEvent>> PRE_CAMPAIGN_CHAPTER_ADVANCE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<CampaignChapterAdvanceEvent>> CAMPAIGN_CHAPTER_ADVANCE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<CampaignCompleteEvent>> CAMPAIGN_COMPLETE = new CopyOnWriteArrayList<>();

    private CampaignEvents() {
    }

    /**
     * A player is about to move from chapter {@code previousChapterIndex} to
     * {@code newChapterIndex} of campaign {@code campaignId}; nothing is stored yet.
     */
    public static final class PreCampaignChapterAdvanceEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String campaignId;
        private final int previousChapterIndex;
        private final int newChapterIndex;

        public PreCampaignChapterAdvanceEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                              @Nonnull String campaignId, int previousChapterIndex,
                                              int newChapterIndex) {
            this.ref = ref;
            this.player = player;
            this.campaignId = campaignId;
            this.previousChapterIndex = previousChapterIndex;
            this.newChapterIndex = newChapterIndex;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nullable
        public PlayerRef player() {
            return player;
        }

        @Nonnull
        public String campaignId() {
            return campaignId;
        }

        public int previousChapterIndex() {
            return previousChapterIndex;
        }

        public int newChapterIndex() {
            return newChapterIndex;
        }
    }

    /**
     * A player moved from chapter {@code previousChapterIndex} to {@code newChapterIndex}; the
     * progress is already stored.
     */
    public record CampaignChapterAdvanceEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                              @Nonnull String campaignId, int previousChapterIndex,
                                              int newChapterIndex) {
    }

    /** A player finished the last chapter of campaign {@code campaignId}. */
    public record CampaignCompleteEvent(@Nonnull Ref<EntityStore> ref, @Nullable PlayerRef player,
                                        @Nonnull String campaignId) {
    }

    public static void onPreCampaignChapterAdvance(@Nonnull Consumer<PreCampaignChapterAdvanceEvent> listener) {
        PRE_CAMPAIGN_CHAPTER_ADVANCE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreCampaignChapterAdvance(@Nonnull PreCampaignChapterAdvanceEvent event) {
        dispatch(PRE_CAMPAIGN_CHAPTER_ADVANCE, event);
        return !event.isCancelled();
    }

    public static void onCampaignChapterAdvance(@Nonnull Consumer<CampaignChapterAdvanceEvent> listener) {
        CAMPAIGN_CHAPTER_ADVANCE.add(listener);
    }

    public static void fireCampaignChapterAdvance(@Nonnull CampaignChapterAdvanceEvent event) {
        dispatch(CAMPAIGN_CHAPTER_ADVANCE, event);
    }

    public static void onCampaignComplete(@Nonnull Consumer<CampaignCompleteEvent> listener) {
        CAMPAIGN_COMPLETE.add(listener);
    }

    public static void fireCampaignComplete(@Nonnull CampaignCompleteEvent event) {
        dispatch(CAMPAIGN_COMPLETE, event);
    }
}
