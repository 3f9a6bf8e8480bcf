/*
 * Holds a codex tab as three immutable values (an id, a title translation key and a sort order),
 * built only through the static factory since the constructor is private. CultivationAPI keys
 * registered categories by this id, so registering a second category with the same id replaces the
 * first in place.
 */
package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Text;

/**
 * A tab of the cultivation codex. Entries name their category by id; categories are listed by
 * sort order.
 */
public final class CodexCategory {

    private final String id;
    private final String titleKey;
    private final int sortOrder;

    private CodexCategory(@Nonnull String id, @Nonnull String titleKey, int sortOrder) {
        this.id = id;
        this.titleKey = titleKey;
        this.sortOrder = sortOrder;
    }

    @Nonnull
    public static CodexCategory of(@Nonnull String id, @Nonnull String titleKey, int sortOrder) {
        return new CodexCategory(id, titleKey, sortOrder);
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getTitleKey() {
        return titleKey;
    }

    @Nonnull
    public Message getTitle() {
        // The title is built from the key through Text.of on each call rather than stored.
        return Text.of(titleKey);
    }

    public int getSortOrder() {
        return sortOrder;
    }
}
