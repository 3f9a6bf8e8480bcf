/*
 * Builds the shared navigation bar for the cultivation menu pages and routes its clicks.
 * registerBuiltinPages registers each built-in page with CultivationAPI, giving it a label key, a
 * sort order and a factory that makes a fresh page instance for the player; a permission or a
 * visibility predicate can further limit who sees it. Each page's build() calls build() here,
 * which appends one button per registered page the player can see, disables the current page's
 * button and binds the others to send the page key under KEY_NAV. The page's event handler then
 * passes that key to open(), which looks the page up and rechecks visibility before opening it.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationMenuPage;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.SpiritSenseRange;

public final class CultivationNav {

    private static final String NAV_BAR_PATH = "Pages/Cultivation/CultivationNavBar.ui";
    private static final String NAV_BUTTON_PATH = "Pages/Cultivation/CultivationNavButton.ui";
    private static final String BUTTON_LIST = "#NavButtons";

    /**
     * Event data key shared by the bar's button bindings and each page's event codec; both must
     * use this same string or clicks decode with no target.
     */
    public static final String KEY_NAV = "Nav";

    public static final String ADMIN_PERMISSION = "cultivation.admin";

    /**
     * Page keys name registered menu pages, are compared with the current argument of build() and
     * form the label key's suffix unless a different label key is registered.
     */
    public static final String OVERVIEW = "overview";
    public static final String SETTINGS = "settings";

    public static final String RACE = "race";
    public static final String SKILLTREE = "skilltree";

    public static final String BONUSES = "bonuses";
    public static final String DAO = "dao";
    public static final String WAY = "way";

    public static final String PROFILES = "profiles";
    public static final String KEYBINDS = "keybinds";

    public static final String RANKINGS = "rankings";
    public static final String CODEX = "codex";
    public static final String SENSE = "sense";
    public static final String TITLES = "titles";
    public static final String MISC = "misc";

    public static final String ADMIN = "admin";
    public static final String INFO = "info";

    private CultivationNav() {
    }

    /**
     * RACE and DAO register with label keys identity and spiritualroot, so their buttons read
     * server.customUI.cultivation.nav.identity and server.customUI.cultivation.nav.spiritualroot
     * while their page keys stay race and dao; ADMIN alone carries a permission and SENSE alone a
     * visibility predicate.
     */
    public static void registerBuiltinPages() {
        register(OVERVIEW, 100, null, CultivationStatsUIPage::new);
        register(SETTINGS, 200, null, CultivationSettingsUIPage::new);

        register(RACE, 300, "identity", null, null, IdentityUIPage::new);
        register(SKILLTREE, 400, null, SkillTreeUIPage::new);

        // The spiritual root's own page.
        register(DAO, 600, "spiritualroot", null, null, DaoUIPage::new);
        register(WAY, 700, null, DaoComprehensionUIPage::new);

        register(CODEX, 800, null, CultivationCodexUIPage::new);
        registerGated(SENSE, 850, CultivationNav::hasSpiritSense, SpiritSenseUIPage::new);

        register(MISC, 900, null, MiscUIPage::new);

        register(ADMIN, 9000, ADMIN_PERMISSION, CultivationAdminUIPage::new);
        register(INFO, 9100, null, CultivationInfoUIPage::new);
    }

    // The label key is the page key.
    private static void register(
            @Nonnull String key,
            int sortOrder,
            @Nullable String permission,
            @Nonnull Function<PlayerRef, CustomUIPage> factory) {
        register(key, sortOrder, key, permission, null, factory);
    }

    // Shown to, and openable by, only the players the predicate accepts.
    private static void registerGated(
            @Nonnull String key,
            int sortOrder,
            @Nonnull Predicate<PlayerRef> visible,
            @Nonnull Function<PlayerRef, CustomUIPage> factory) {
        register(key, sortOrder, key, null, visible, factory);
    }

    /**
     * Every registration funnels through this overload; the open callback applies factory on each
     * open, so every open builds a new page object for that player and shows it through
     * CultivationAPI.openMenuPage. Permission and predicate are set only when non-null, leaving
     * the builder's own defaults otherwise.
     */
    private static void register(
            @Nonnull String key,
            int sortOrder,
            @Nonnull String labelKey,
            @Nullable String permission,
            @Nullable Predicate<PlayerRef> visible,
            @Nonnull Function<PlayerRef, CustomUIPage> factory) {
        CultivationMenuPage.Builder builder = CultivationMenuPage.builder(key)
                .label("server.customUI.cultivation.nav." + labelKey)
                .sortOrder(sortOrder)
                .onOpen((store, ref, playerRef) ->
                        CultivationAPI.openMenuPage(store, ref, factory.apply(playerRef)));
        if (permission != null) {
            builder.permission(permission);
        }
        if (visible != null) {
            builder.visible(visible);
        }
        CultivationAPI.registerMenuPage(builder.build());
    }

    // True when spirit sense is enabled and the player's own stage has it unlocked.
    private static boolean hasSpiritSense(@Nonnull PlayerRef playerRef) {
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        if (!config.isSpiritSenseEnabled()) {
            return false;
        }
        // A player whose entity reference is missing or no longer valid has no stage to read, so
        // the page is hidden.
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return false;
        }

        Store<EntityStore> store = ref.getStore();
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return false;
        }

        // The stage is resolved by SpiritSenseRange with the same config already read above.
        return SpiritSenseRange.stageOf(store, ref, cultivation, config).isUnlocked();
    }

    /** Appends the bar and sets its buttons. Call from every page's build(). */
    public static void build(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull PlayerRef playerRef,
            @Nonnull String current) {
        build(commandBuilder, eventBuilder, playerRef, current, null);
    }

    /** Appends the bar and sets its buttons. Call from every page's build(). */
    public static void build(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull PlayerRef playerRef,
            @Nonnull String current,
            @Nullable CultivationPalette palette) {

        // The bar is appended into the page's #NavBar element, so every page document that calls
        // this needs one.
        commandBuilder.append("#NavBar", CultivationAPI.document(palette, NAV_BAR_PATH));

        // Resolved once and reused for every button appended below.
        String buttonDocument = CultivationAPI.document(palette, NAV_BUTTON_PATH);

        // index counts only the buttons actually appended, so it stays aligned with the children
        // of #NavButtons when pages are skipped; if the second page is hidden, the third page's
        // button is #NavButtons[1].
        int index = 0;
        for (CultivationMenuPage page : CultivationAPI.getMenuPages()) {
            if (!isVisibleTo(page, playerRef)) {
                continue;
            }

            String selector = BUTTON_LIST + "[" + index + "]";
            index++;
            commandBuilder.append(BUTTON_LIST, buttonDocument);
            UiText.setText(commandBuilder, selector + ".Text", label(page));

            // Disabled rather than styled: the button tells you where you are, and does nothing.
            if (page.getKey().equals(current)) {
                commandBuilder.set(selector + ".Disabled", true);
            } else {
                // Clicking any other button sends the page key under Nav to the open page's
                // handleDataEvent, which passes it on to open().
                eventBuilder.addEventBinding(
                        CustomUIEventBindingType.Activating,
                        selector,
                        EventData.of(KEY_NAV, page.getKey()));
            }
        }
    }

    /** Opens the menu page {@code target} if the player may see it. Call from the page's nav handler. */
    public static void open(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nullable String target) {
        // A null target is what a page receives for an event that carries no Nav field.
        if (target == null || !playerRef.isValid()) {
            return;
        }

        CultivationMenuPage page = CultivationAPI.getMenuPage(target);
        // Visibility is checked again because the key arrives as event data, and the player's
        // permission or spirit sense stage may have changed since the bar was built.
        if (page == null || !isVisibleTo(page, playerRef)) {
            return;
        }

        // A page that throws while opening is logged, not propagated into the event handler.
        try {
            page.open(store, ref, playerRef);
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "Cultivation menu page '%s' threw while opening - the player's menu was left as it was.",
                    target);
        }
    }

    // Getting a label runs the page's code; if it throws, the page's id is shown instead.
    @Nonnull
    private static Message label(@Nonnull CultivationMenuPage page) {
        try {
            return page.getLabel();
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "Cultivation menu page '%s' threw while resolving its label - showing its id instead.",
                    page.getKey());
            // Message.raw shows the key text as is, for example overview, without localisation.
            return Message.raw(page.getKey());
        }
    }

    // Fails closed: a page whose visibility check throws is hidden.
    private static boolean isVisibleTo(@Nonnull CultivationMenuPage page, @Nonnull PlayerRef playerRef) {
        try {
            return page.isVisibleTo(playerRef);
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "Cultivation menu page '%s' threw while deciding whether to show itself - hiding it.",
                    page.getKey());
            return false;
        }
    }

    /** Opens {@code page} for the entity's player, if it has one. */
    public static void openCustomPage(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull CustomUIPage page) {
        // Entities with no Player component are skipped without opening anything.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }

        player.getPageManager().openCustomPage(ref, store, page);
    }

}
