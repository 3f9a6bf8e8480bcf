/*
 * Describes one section of a player identity view: it has an id and a label, fills an
 * IdentitySectionContext in build, may react to named actions with an optional value, can be
 * hidden per player, and sorts by an order value that defaults to 1000.
 */
package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IdentitySection {

    int SORT_DEFAULT = 1000;

    @Nonnull
    String getId();

    @Nonnull
    Message getLabel();

    void build(@Nonnull IdentitySectionContext context);

    default void handleAction(@Nonnull IdentitySectionContext context, @Nonnull String action, @Nullable String value) {
    }

    default boolean isVisible(@Nonnull PlayerRef playerRef) {
        return true;
    }

    default int getSortOrder() {
        return SORT_DEFAULT;
    }

    @FunctionalInterface
    interface ActionHandler {
        void handle(@Nonnull IdentitySectionContext context, @Nonnull String action, @Nullable String value);
    }
}
