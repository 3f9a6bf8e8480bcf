package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * A button of the shared navigation bar of the cultivation pages. Registered with
 * {@link CultivationAPI#registerMenuPage}; buttons are listed by sort order and shown to the
 * players that hold the page's permission and pass its visibility check.
 */
public final class CultivationMenuPage {

    /** Opens the page for a player, typically through {@link CultivationAPI#openMenuPage}. */
    @FunctionalInterface
    public interface Opener {
        void open(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef);
    }

    private final String key;
    private final String labelKey;
    private final int sortOrder;
    private final Opener opener;
    private final String permission;
    private final Predicate<PlayerRef> visible;

    private CultivationMenuPage(@Nonnull Builder builder) {
        this.key = builder.key;
        this.labelKey = builder.labelKey;
        this.sortOrder = builder.sortOrder;
        this.opener = builder.opener;
        this.permission = builder.permission;
        this.visible = builder.visible;
    }

    @Nonnull
    public static Builder builder(@Nonnull String key) {
        return new Builder(key);
    }

    /** The page id, also sent back by the nav button. */
    @Nonnull
    public String getKey() {
        return key;
    }

    /** The button label; the key itself when no label was given. */
    @Nonnull
    public Message getLabel() {
        return labelKey != null ? Text.of(labelKey) : Message.raw(key);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /** The permission needed to see the button, or null when none is. */
    @Nullable
    public String getPermission() {
        return permission;
    }

    /** Whether the button is shown to, and the page opened for, {@code playerRef}. */
    public boolean isVisibleTo(@Nonnull PlayerRef playerRef) {
        if (permission != null && !playerRef.hasPermission(permission)) {
            return false;
        }
        return visible.test(playerRef);
    }

    public void open(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        opener.open(store, ref, playerRef);
    }

    public static final class Builder {
        private final String key;
        private String labelKey;
        private int sortOrder;
        private Opener opener;
        private String permission;
        private Predicate<PlayerRef> visible = playerRef -> true;

        private Builder(@Nonnull String key) {
            this.key = Objects.requireNonNull(key, "key");
        }

        @Nonnull
        public Builder label(@Nonnull String labelKey) {
            this.labelKey = labelKey;
            return this;
        }

        @Nonnull
        public Builder sortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        @Nonnull
        public Builder onOpen(@Nonnull Opener opener) {
            this.opener = opener;
            return this;
        }

        @Nonnull
        public Builder permission(@Nonnull String permission) {
            this.permission = permission;
            return this;
        }

        @Nonnull
        public Builder visible(@Nonnull Predicate<PlayerRef> visible) {
            this.visible = visible;
            return this;
        }

        /** Every page needs an opener. */
        @Nonnull
        public CultivationMenuPage build() {
            Objects.requireNonNull(opener, "onOpen");
            return new CultivationMenuPage(this);
        }
    }
}
