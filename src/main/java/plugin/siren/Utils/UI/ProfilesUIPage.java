/*
 * Lists the player's cultivator profiles as cards and carries out create, switch, rename and
 * two-step delete on them through ProfileManager. build loads the document, the navigation bar and
 * the New button binding, then calls refresh, which reads the profiles component and redraws every
 * card with its realm, status and bound buttons. handleDataEvent decodes each action, passes it to
 * ProfileManager, stores a status message and sends a full refresh. armedDeleteIndex carries the
 * first delete click into the next event, and the next event always clears it.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/**
 * The Profiles page, reached from the settings page: one card per cultivator profile with its
 * realm, and buttons to switch to it, rename it to the name typed at the top, or delete it (two
 * clicks). "New" saves the current cultivator and starts a fresh one with the typed name. The
 * active profile cannot be deleted; a test profile shows the minutes it has left.
 */
public class ProfilesUIPage extends InteractiveCustomUIPage<ProfilesUIPage.ProfilesEventData> {

    /**
     * CARD_LIST is the container cleared and filled on each refresh; its children are addressed as
     * #ProfileList[i].
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/ProfilesPage.ui";
    private static final String CARD_PATH = "Pages/Cultivation/ProfileCard.ui";
    private static final String CARD_LIST = "#ProfileList";

    /**
     * The status is kept between events and repainted by every refresh, so a message stays until
     * the next action replaces it.
     */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;

    /** Two-click delete: the profile index waiting for its confirming click, or -1. */
    private int armedDeleteIndex = -1;

    public ProfilesUIPage(@Nonnull PlayerRef playerRef) {
        // ProfilesEventData.CODEC decodes each client event for handleDataEvent.
        super(playerRef, CustomPageLifetime.CanDismiss, ProfilesEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            // The nav bar is drawn only for a valid PlayerRef; the rest of the page is filled
            // either way.
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, CultivationNav.PROFILES, palette);
        }
        // The typed name travels with the New button's event.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NewProfileButton",
                new EventData().append(ProfilesEventData.KEY_ACTION, ProfilesEventData.ACTION_NEW)
                        .append(ProfilesEventData.KEY_NAME, "#NameInput.Value"));
        // refresh draws the cards and their bindings, while build adds the document, nav bar and
        // New button only once.
        refresh(commandBuilder, eventBuilder, store, ref, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette) {
        // The same fallback colour is used for every semantic, for when the palette gives no hex.
        commandBuilder.set("#StatusLabel.TextSpans", statusMessage.color(
                CultivationPalette.hex(palette, statusSemantic, "#A8B8C8")));

        // getOrCreate is used so that a player with no profile data still gets a component to
        // list.
        CultivationProfilesComponent profiles = ProfileManager.getOrCreate(store, ref);
        commandBuilder.set("#CountLabel.TextSpans", Text.of("server.customUI.cultivation.profiles.count")
                .param("count", profiles.getRealProfileCount())
                .param("max", CultivationAPI.getMaxProfiles()));
        // New is disabled once the real profile count reaches the maximum. With a maximum of 3 and
        // 3 real profiles, 3 >= 3 disables it.
        commandBuilder.set("#NewProfileButton.Disabled",
                profiles.getRealProfileCount() >= CultivationAPI.getMaxProfiles());

        // Cleared first so the indexed selectors line up with the children on every refresh.
        commandBuilder.clear(CARD_LIST);
        String cardDocument = CultivationAPI.document(palette, CARD_PATH);
        // One timestamp is used for all cards, so the test countdowns agree with each other.
        long now = System.currentTimeMillis();
        for (int i = 0; i < profiles.getProfileCount(); i++) {
            CultivationProfilesComponent.Profile profile = profiles.getProfile(i);
            if (profile == null) continue;
            boolean active = i == profiles.getActiveIndex();
            commandBuilder.append(CARD_LIST, cardDocument);
            // The selector and the event index both use the profile's own index i, so an event
            // names a profile and not a display position.
            String card = CARD_LIST + "[" + i + "]";
            commandBuilder.set(card + " #Name.Text", profile.getName());
            commandBuilder.set(card + " #Realm.TextSpans", realmOf(store, ref, profile, active));
            // Remaining minutes round down and never go below zero. For example, 150,000 ms left
            // gives 2, and an expiry in the past gives 0.
            commandBuilder.set(card + " #Status.TextSpans", profile.isTest()
                    ? Text.of("server.customUI.cultivation.profiles.testStatus")
                            .param("minutes", Math.max(0L, (profile.getExpiresAtMillis() - now) / 60_000L))
                    : Text.of(active ? "server.customUI.cultivation.profiles.active"
                            : "server.customUI.cultivation.profiles.stored"));

            // The active card's Switch button is disabled and gets no binding, so it cannot send a
            // switch to itself.
            commandBuilder.set(card + " #SwitchButton.Disabled", active);
            if (!active) {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, card + " #SwitchButton",
                        actionFor(ProfilesEventData.ACTION_SWITCH, i));
            }
            // Rename is bound on every card, including the active one, and carries the same typed
            // name as New.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, card + " #RenameButton",
                    actionFor(ProfilesEventData.ACTION_RENAME, i).append(ProfilesEventData.KEY_NAME, "#NameInput.Value"));
            // The live profile (and a test, which expires on its own) cannot be deleted here.
            boolean deletable = !active && !profile.isTest();
            commandBuilder.set(card + " #DeleteButton.Disabled", !deletable);
            // The armed card shows the confirm label, and its button sends confirmDelete in place
            // of delete, so the second click goes down a different branch.
            commandBuilder.set(card + " #DeleteButton.Text", Text.of(armedDeleteIndex == i
                    ? "server.customUI.cultivation.profiles.confirmDelete"
                    : "server.customUI.cultivation.profiles.delete"));
            if (deletable) {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, card + " #DeleteButton",
                        actionFor(armedDeleteIndex == i ? ProfilesEventData.ACTION_CONFIRM_DELETE
                                : ProfilesEventData.ACTION_DELETE, i));
            }
        }
    }

    @Nonnull
    private static EventData actionFor(@Nonnull String action, int index) {
        // The index goes out as a decimal string and comes back through parseIndex.
        return new EventData().append(ProfilesEventData.KEY_ACTION, action)
                .append(ProfilesEventData.KEY_INDEX, String.valueOf(index));
    }

    /** Live realm for the active profile, stored realm for the others, "fresh" when never played. */
    @Nonnull
    private static Message realmOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull CultivationProfilesComponent.Profile profile, boolean active) {
        // Only the active profile reads the live component; others use the copy stored on the
        // profile.
        CultivationComponent live = active ? store.getComponent(ref, CultivationComponent.getComponentType()) : null;
        if (live != null) {
            return Text.of("server.customUI.cultivation.profiles.realm")
                    .param("realm", CultivationManager.getRankLabel(store, ref, live))
                    .param("stage", CultivationManager.getSubRankLabel(store, ref, live));
        }
        CultivationComponent stored = profile.getCultivation();
        // A profile with no stored cultivation has never been played, so it gets the fresh label
        // in place of a realm.
        if (stored == null) {
            return Text.of("server.customUI.cultivation.profiles.fresh");
        }
        return Text.of("server.customUI.cultivation.profiles.realm")
                .param("realm", Text.of(stored.getStoredRealm().getTranslationKey()))
                .param("stage", Text.of(stored.getStage().getTranslationKey()));
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull ProfilesEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        // Navigation returns before the armed delete is cleared, so leaving the page does not
        // disarm it here.
        if (data.nav != null) {
            CultivationNav.open(store, ref, playerRef, data.nav);
            return;
        }
        if (data.action == null) {
            return;
        }
        // A missing or non-numeric index becomes -1, and the actions then get -1 to deal with.
        int index = parseIndex(data.index);
        // Any action other than the confirming click disarms a pending delete.
        int armed = armedDeleteIndex;
        // The armed index is cleared before the switch. Only the confirmDelete branch compares
        // against the saved copy, and only the delete branch sets it again.
        armedDeleteIndex = -1;
        CultivationProfilesComponent profiles = ProfileManager.getOrCreate(store, ref);
        CultivationProfilesComponent.Profile target = profiles.getProfile(index);
        // targetName is the name before the action; create and rename replace it with the name
        // afterwards.
        String targetName = target == null ? "" : target.getName();

        ProfileManager.Result result;
        String successKey;
        switch (data.action) {
            case ProfilesEventData.ACTION_NEW -> {
                result = ProfileManager.createAndSwitch(store, ref, playerRef, data.name);
                // The new profile's name is read after createAndSwitch, from the active profile.
                CultivationProfilesComponent.Profile created = profiles.getActiveProfile();
                targetName = created == null ? "" : created.getName();
                successKey = "server.customUI.cultivation.profiles.created";
            }
            case ProfilesEventData.ACTION_SWITCH -> {
                result = ProfileManager.switchTo(store, ref, playerRef, index);
                successKey = "server.customUI.cultivation.profiles.switched";
            }
            case ProfilesEventData.ACTION_RENAME -> {
                // The name is read again after the rename, so the status shows the name as the
                // profile now has it.
                result = ProfileManager.rename(store, ref, index, data.name);
                CultivationProfilesComponent.Profile renamed = profiles.getProfile(index);
                targetName = renamed == null ? "" : renamed.getName();
                successKey = "server.customUI.cultivation.profiles.renamed";
            }
            case ProfilesEventData.ACTION_DELETE -> {
                // First click only arms the card.
                if (target != null) {
                    armedDeleteIndex = index;
                    setStatus(Text.of("server.customUI.cultivation.profiles.deleteArmed").param("name", targetName),
                            CultivationPalette.Semantic.NEUTRAL);
                }
                sendRefresh(store, ref);
                return;
            }
            case ProfilesEventData.ACTION_CONFIRM_DELETE -> {
                // A confirm that does not match the armed index, for example after another action
                // cleared it to -1, only redraws; the card goes back to its plain Delete label.
                if (armed != index) {
                    sendRefresh(store, ref);
                    return;
                }
                result = ProfileManager.delete(store, ref, index);
                successKey = "server.customUI.cultivation.profiles.deleted";
            }
            default -> {
                // An unknown action returns without a refresh, though any armed delete was already
                // cleared above.
                return;
            }
        }

        // On failure, the message key is the shared command prefix plus resultKey's suffix. For
        // example, FULL gives "...playerMsg.full", with max passed in.
        if (result == ProfileManager.Result.SUCCESS) {
            setStatus(Text.of(successKey).param("name", targetName), CultivationPalette.Semantic.POSITIVE);
        } else {
            setStatus(Text.of("server.commands.cultivation.profile.playerMsg." + resultKey(result))
                    .param("max", CultivationAPI.getMaxProfiles()), CultivationPalette.Semantic.NEGATIVE);
        }
        sendRefresh(store, ref);
    }

    /**
     * Only the state is stored here; sendRefresh or the next refresh shows it.
     */
    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        this.statusMessage = message;
        this.statusSemantic = semantic;
    }

    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // Fresh builders carry a full refresh as an update to the open page.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /** The result's message suffix, shared with /cultivation profile. */
    @Nonnull
    private static String resultKey(@Nonnull ProfileManager.Result result) {
        // This switch expression on an enum has no default branch, so it compiles only while every
        // ProfileManager.Result constant has a case.
        return switch (result) {
            case SUCCESS -> "success";
            case FULL -> "full";
            case NO_SUCH_PROFILE -> "noSuchProfile";
            case ALREADY_ACTIVE -> "alreadyActive";
            case CANNOT_DELETE -> "cannotDelete";
            case PROVIDER_ACTIVE -> "providerActive";
            case NOT_READY -> "notReady";
            case NOT_TEST_PROFILE -> "notTestProfile";
            case DURATION_REQUIRED -> "durationRequired";
            case BLOCKED -> "blocked";
        };
    }

    private static int parseIndex(@Nullable String raw) {
        // Surrounding whitespace is trimmed before parsing, so " 2 " reads as 2; null or other
        // text gives -1.
        if (raw == null) return -1;
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Event payload: the nav key, or an action with the card index and the typed name. */
    public static class ProfilesEventData {
        static final String KEY_ACTION = "Action";
        static final String KEY_INDEX = "Index";
        /**
         * The "@" key is paired with the selector #NameInput.Value, so the event carries the typed
         * name and not that literal text.
         */
        static final String KEY_NAME = "@Name";

        /**
         * These action strings are both what actionFor and build send and what handleDataEvent
         * switches on.
         */
        static final String ACTION_NEW = "new";
        static final String ACTION_SWITCH = "switch";
        static final String ACTION_RENAME = "rename";
        static final String ACTION_DELETE = "delete";
        static final String ACTION_CONFIRM_DELETE = "confirmDelete";

        /**
         * Every field is a string; the index is parsed later by parseIndex, and fields missing
         * from an event stay null.
         */
        public static final BuilderCodec<ProfilesEventData> CODEC = BuilderCodec.builder(
                        ProfilesEventData.class, ProfilesEventData::new)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING),
                        (data, value) -> data.nav = value, data -> data.nav)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (data, value) -> data.action = value, data -> data.action)
                .addField(new KeyedCodec<>(KEY_INDEX, Codec.STRING),
                        (data, value) -> data.index = value, data -> data.index)
                .addField(new KeyedCodec<>(KEY_NAME, Codec.STRING),
                        (data, value) -> data.name = value, data -> data.name)
                .build();

        private String nav;
        /**
         * A null action with no nav is ignored by handleDataEvent.
         */
        private String action;
        private String index;
        private String name;
    }
}
