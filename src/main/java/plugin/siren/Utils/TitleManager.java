package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.ECS.Components.CultivationSettingsComponent;

/**
 * Equipping cultivation titles and showing them next to player names. The equipped title is kept
 * by id in the player's settings; only a title the player has earned can be equipped.
 */
public final class TitleManager {

    public enum Result {
        /** The title is now equipped. */
        SUCCESS,
        /** No title is equipped any more. */
        CLEARED,
        /** The title exists but the player has not earned it (or may not see it). */
        NOT_EARNED,
        /** No title is registered under the id. */
        NOT_FOUND,
        /** The player has no settings component to store the choice in. */
        NO_SETTINGS
    }

    /**
     * Static helpers only, never instantiated.
     */
    private TitleManager() {
    }

    /**
     * Equips {@code titleId}, or clears the equipped title when it is null or empty. The unlock
     * check runs now, so a title can only be put on while its condition holds.
     */
    @Nonnull
    public static Result equip(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nullable String titleId) {
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            return Result.NO_SETTINGS;
        }
        if (titleId == null || titleId.isEmpty()) {
            settings.setTitleId(null);
            return Result.CLEARED;
        }
        CultivationTitle title = CultivationAPI.getTitle(titleId);
        if (title == null) {
            return Result.NOT_FOUND;
        }
        if (!title.isVisibleTo(playerRef) || !title.isUnlockedFor(store, ref, playerRef)) {
            return Result.NOT_EARNED;
        }
        settings.setTitleId(title.getKey());
        return Result.SUCCESS;
    }

    /**
     * The player's name with their title, e.g. "[Nascent Soul] Tester" through the
     * "server.customUI.cultivation.title.nameWithTitle" key. A null, empty or unregistered title id
     * gives the bare name.
     */
    @Nonnull
    public static Message nameWithTitle(@Nullable String titleId, @Nonnull String username) {
        CultivationTitle title = titleId == null || titleId.isEmpty() ? null : CultivationAPI.getTitle(titleId);
        if (title == null) {
            return Message.raw(username);
        }
        return Text.of("server.customUI.cultivation.title.nameWithTitle")
                .param("title", title.getName())
                .param("name", username);
    }
}
