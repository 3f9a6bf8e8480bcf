package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Text;

/**
 * A cosmetic title a player can wear. Whether it is earned is decided live by its unlock check, so
 * a title stays earned exactly as long as its condition holds. Registered with
 * {@link CultivationAPI#registerTitle}; equipped through the Identity page.
 */
public final class CultivationTitle {

    /** Decides whether the player has earned the title. */
    @FunctionalInterface
    public interface UnlockCheck {
        boolean isUnlocked(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef);
    }

    private final String key;
    private final Supplier<Message> name;
    private final String sectionKey;
    private final UnlockCheck unlocked;
    private final Supplier<Message> hint;
    private final Predicate<PlayerRef> visible;

    private CultivationTitle(@Nonnull Builder builder) {
        this.key = builder.key;
        this.name = builder.name;
        this.sectionKey = builder.sectionKey;
        this.unlocked = builder.unlocked;
        this.hint = builder.hint;
        this.visible = builder.visible;
    }

    @Nonnull
    public static Builder builder(@Nonnull String key) {
        return new Builder(key);
    }

    /** The title's id, e.g. "cultivation:realm:nascent_soul"; saved as the equipped title. */
    @Nonnull
    public String getKey() {
        return key;
    }

    @Nonnull
    public Message getName() {
        return name.get();
    }

    /** Translation key of the group the title is listed under, or null. */
    @Nullable
    public String getSectionKey() {
        return sectionKey;
    }

    /** How to earn the title, shown while it is locked; null when it has no hint. */
    @Nullable
    public Message getHint() {
        return hint == null ? null : hint.get();
    }

    /**
     * Whether the player has earned the title. A check that throws is logged and counts as not
     * earned.
     */
    public boolean isUnlockedFor(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 @Nonnull PlayerRef playerRef) {
        try {
            return unlocked.isUnlocked(store, ref, playerRef);
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "Cultivation title '%s' threw while checking whether it is unlocked - treating it as locked.", key);
            return false;
        }
    }

    /** Whether the title is listed for this player at all. A check that throws hides it. */
    public boolean isVisibleTo(@Nonnull PlayerRef playerRef) {
        try {
            return visible.test(playerRef);
        } catch (Throwable throwable) {
            return false;
        }
    }

    public static final class Builder {
        private final String key;
        private Supplier<Message> name;
        private String sectionKey;
        private UnlockCheck unlocked = (store, ref, playerRef) -> true;
        private Supplier<Message> hint;
        private Predicate<PlayerRef> visible = playerRef -> true;

        private Builder(@Nonnull String key) {
            this.key = Objects.requireNonNull(key, "key");
        }

        /** The name as a translation key. */
        @Nonnull
        public Builder name(@Nonnull String nameKey) {
            this.name = () -> Text.of(nameKey);
            return this;
        }

        /** The name built on each read, for names with parameters. */
        @Nonnull
        public Builder name(@Nonnull Supplier<Message> name) {
            this.name = name;
            return this;
        }

        @Nonnull
        public Builder section(@Nonnull String sectionKey) {
            this.sectionKey = sectionKey;
            return this;
        }

        @Nonnull
        public Builder unlocked(@Nonnull UnlockCheck unlocked) {
            this.unlocked = unlocked;
            return this;
        }

        /** The hint as a translation key. */
        @Nonnull
        public Builder hint(@Nonnull String hintKey) {
            this.hint = () -> Text.of(hintKey);
            return this;
        }

        /** The hint built on each read, for hints with parameters. */
        @Nonnull
        public Builder hint(@Nonnull Supplier<Message> hint) {
            this.hint = hint;
            return this;
        }

        /** Limits who sees the title in the lists. Everyone by default. */
        @Nonnull
        public Builder visible(@Nonnull Predicate<PlayerRef> visible) {
            this.visible = visible;
            return this;
        }

        /** A title without a name shows its key; one without an unlock check is always unlocked. */
        @Nonnull
        public CultivationTitle build() {
            if (name == null) {
                String raw = key;
                name = () -> Message.raw(raw);
            }
            return new CultivationTitle(this);
        }
    }
}
