package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of quests: a player finishing a quest chain.
 * <p>
 * Listeners run in the order they registered; one that throws is logged and the rest still run.
 */
public final class QuestEvents {

    private static final List<Consumer<QuestCompleteEvent>> QUEST_COMPLETE = new CopyOnWriteArrayList<>();

    private QuestEvents() {
    }

    /** The player at {@code ref} completed the quest chain {@code chainId}. */
    public record QuestCompleteEvent(@Nonnull Ref<EntityStore> ref, @Nonnull String chainId) {
    }

    public static void onQuestComplete(@Nonnull Consumer<QuestCompleteEvent> listener) {
        QUEST_COMPLETE.add(listener);
    }

    public static void fireQuestComplete(@Nonnull QuestCompleteEvent event) {
        dispatch(QUEST_COMPLETE, event);
    }
}
