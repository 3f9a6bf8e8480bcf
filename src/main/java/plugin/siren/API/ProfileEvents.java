package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import plugin.siren.ECS.Components.CultivationProfilesComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of cultivation profiles, the separate cultivators a player can keep and switch between:
 * creating, switching, deleting and the expiry of the throw-away test profile.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class ProfileEvents {

    private static final List<Consumer<PreProfileCreateEvent>> PRE_PROFILE_CREATE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ProfileCreateEvent>> PROFILE_CREATE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreProfileSwitchEvent>> PRE_PROFILE_SWITCH = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ProfileSwitchEvent>> PROFILE_SWITCH = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreProfileDeleteEvent>> PRE_PROFILE_DELETE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ProfileDeleteEvent>> PROFILE_DELETE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<ProfileExpireEvent>> PROFILE_EXPIRE = new CopyOnWriteArrayList<>();

    private ProfileEvents() {
    }

    /** A player is about to create a fresh profile; nothing has changed yet. */
    public static final class PreProfileCreateEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;

        public PreProfileCreateEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player) {
            this.ref = ref;
            this.player = player;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }
    }

    /** A player created {@code profile}, which is now active. */
    public record ProfileCreateEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                     @Nonnull CultivationProfilesComponent.Profile profile) {
    }

    /**
     * A player is about to switch from profile {@code from} to {@code to}; nothing is saved yet.
     */
    public static final class PreProfileSwitchEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final CultivationProfilesComponent.Profile from;
        private final CultivationProfilesComponent.Profile to;

        public PreProfileSwitchEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                     @Nullable CultivationProfilesComponent.Profile from,
                                     @Nonnull CultivationProfilesComponent.Profile to) {
            this.ref = ref;
            this.player = player;
            this.from = from;
            this.to = to;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        @Nullable
        public CultivationProfilesComponent.Profile from() {
            return from;
        }

        @Nonnull
        public CultivationProfilesComponent.Profile to() {
            return to;
        }
    }

    /** A player switched from profile {@code from} to {@code to}; the new profile is applied. */
    public record ProfileSwitchEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                     @Nullable CultivationProfilesComponent.Profile from,
                                     @Nonnull CultivationProfilesComponent.Profile to) {
    }

    /** A player is about to delete {@code profile}. */
    public static final class PreProfileDeleteEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final CultivationProfilesComponent.Profile profile;

        public PreProfileDeleteEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                     @Nonnull CultivationProfilesComponent.Profile profile) {
            this.ref = ref;
            this.player = player;
            this.profile = profile;
        }

        @Nonnull
        public Ref<EntityStore> ref() {
            return ref;
        }

        @Nonnull
        public PlayerRef player() {
            return player;
        }

        @Nonnull
        public CultivationProfilesComponent.Profile profile() {
            return profile;
        }
    }

    /** A player deleted {@code profile}. */
    public record ProfileDeleteEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                     @Nonnull CultivationProfilesComponent.Profile profile) {
    }

    /**
     * A player's test profile {@code profile} expired and was removed; {@code wasActive} when the
     * player was inside it and was moved back to a real profile.
     */
    public record ProfileExpireEvent(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                                     @Nonnull CultivationProfilesComponent.Profile profile, boolean wasActive) {
    }

    public static void onPreProfileCreate(@Nonnull Consumer<PreProfileCreateEvent> listener) {
        PRE_PROFILE_CREATE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreProfileCreate(@Nonnull PreProfileCreateEvent event) {
        dispatch(PRE_PROFILE_CREATE, event);
        return !event.isCancelled();
    }

    public static void onProfileCreate(@Nonnull Consumer<ProfileCreateEvent> listener) {
        PROFILE_CREATE.add(listener);
    }

    public static void fireProfileCreate(@Nonnull ProfileCreateEvent event) {
        dispatch(PROFILE_CREATE, event);
    }

    public static void onPreProfileSwitch(@Nonnull Consumer<PreProfileSwitchEvent> listener) {
        PRE_PROFILE_SWITCH.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreProfileSwitch(@Nonnull PreProfileSwitchEvent event) {
        dispatch(PRE_PROFILE_SWITCH, event);
        return !event.isCancelled();
    }

    public static void onProfileSwitch(@Nonnull Consumer<ProfileSwitchEvent> listener) {
        PROFILE_SWITCH.add(listener);
    }

    public static void fireProfileSwitch(@Nonnull ProfileSwitchEvent event) {
        dispatch(PROFILE_SWITCH, event);
    }

    public static void onPreProfileDelete(@Nonnull Consumer<PreProfileDeleteEvent> listener) {
        PRE_PROFILE_DELETE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreProfileDelete(@Nonnull PreProfileDeleteEvent event) {
        dispatch(PRE_PROFILE_DELETE, event);
        return !event.isCancelled();
    }

    public static void onProfileDelete(@Nonnull Consumer<ProfileDeleteEvent> listener) {
        PROFILE_DELETE.add(listener);
    }

    public static void fireProfileDelete(@Nonnull ProfileDeleteEvent event) {
        dispatch(PROFILE_DELETE, event);
    }

    public static void onProfileExpire(@Nonnull Consumer<ProfileExpireEvent> listener) {
        PROFILE_EXPIRE.add(listener);
    }

    public static void fireProfileExpire(@Nonnull ProfileExpireEvent event) {
        dispatch(PROFILE_EXPIRE, event);
    }
}
