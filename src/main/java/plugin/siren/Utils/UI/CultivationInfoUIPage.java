/*
 * Assembles a dismissable information page from global state: the mod version, one card per
 * registered update check, three integration status lines, the counts of six registries and the
 * reclusive preset state. build appends the page document first and adds the nav bar when the
 * viewer's PlayerRef is valid. It then fills labels and appends cards into #ModList, reading every
 * value at build time, so the page is a snapshot until it is built again. handleDataEvent reacts
 * only to the Nav field decoded by InfoEventData and hands it to CultivationNav.open.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.Text;

/**
 * About page, the last entry of the nav bar: the mod's version, one card per mod that registered
 * an update check (the mod itself and its add-ons), which optional integrations are active, what
 * the registries hold, and whether the Reclusive Cultivator preset is on.
 */
public class CultivationInfoUIPage extends InteractiveCustomUIPage<CultivationInfoUIPage.InfoEventData> {

    /**
     * Root document for the page; it is appended before any label is set, so every id written in
     * build has to exist in it.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationInfoPage.ui";
    private static final String MOD_CARD_PATH = "Pages/Cultivation/InfoModCard.ui";
    /**
     * Both the container the cards are appended into and the prefix of the indexed selectors that
     * address each appended card.
     */
    private static final String MOD_LIST = "#ModList";

    public CultivationInfoUIPage(@Nonnull PlayerRef playerRef) {
        // Client events are decoded through InfoEventData.CODEC, so only the nav field reaches
        // handleDataEvent; CanDismiss lets the player close the page.
        super(playerRef, CustomPageLifetime.CanDismiss, InfoEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        // The viewer's palette is fetched once and reused for the page document, the nav bar, the
        // card document and the two integration colours.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // The nav bar is skipped when the PlayerRef component is absent or no longer valid; the
        // rest of the page still builds without it.
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, CultivationNav.INFO, palette);
        }

        commandBuilder.set("#VersionLabel.TextSpans", Text.of("server.customUI.cultivation.info.version")
                .param("version", Cultivation.getVersion()));

        // One card per registered update check, in registration order, so the mod itself (which
        // registers during start) comes before its add-ons.
        String cardDocument = CultivationAPI.document(palette, MOD_CARD_PATH);
        List<CultivationAPI.UpdateCheck> mods = CultivationAPI.getUpdateChecks();
        int index = 0;
        for (CultivationAPI.UpdateCheck mod : mods) {
            commandBuilder.append(MOD_LIST, cardDocument);
            // index is read before it advances, so each card is addressed right after its own
            // append: with two update checks the cards become #ModList[0] and #ModList[1].
            String card = MOD_LIST + "[" + index++ + "]";
            commandBuilder.set(card + " #Name.Text", mod.displayName());
            commandBuilder.set(card + " #ModId.Text", mod.modId());
            commandBuilder.set(card + " #Version.TextSpans", Text.of("server.customUI.cultivation.info.modVersion")
                    .param("version", mod.version()));
        }
        // The placeholder shows only when no update check is registered, which is exactly when the
        // loop appended no card.
        commandBuilder.set("#NoModsLabel.Visible", mods.isEmpty());

        // Resolved once and shared by all three integration lines: active ones use the positive
        // colour, missing ones the muted colour.
        String positive = CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, "#7DFFC2");
        String muted = CultivationPalette.hex(palette, CultivationPalette.Semantic.MUTED, "#A8B8C8");
        commandBuilder.set("#MarriageLabel.TextSpans", integration("server.customUI.cultivation.info.marriage",
                Cultivation.ifMarriage(), positive, muted));
        commandBuilder.set("#PlaceholderLabel.TextSpans", integration("server.customUI.cultivation.info.placeholderApi",
                Cultivation.ifPlaceholderAPI(), positive, muted));
        commandBuilder.set("#EndlessLevelingLabel.TextSpans", integration("server.customUI.cultivation.info.endlessLeveling",
                Cultivation.ifEndlessLeveling(), positive, muted));

        // Only registry sizes are shown, taken from each list's size() at build time; the contents
        // themselves are not listed.
        commandBuilder.set("#ContentLabel.TextSpans", Text.of("server.customUI.cultivation.info.content")
                .param("pages", CultivationAPI.getMenuPages().size())
                .param("palettes", CultivationAPI.getPalettes().size())
                .param("titles", CultivationAPI.getTitles().size())
                .param("auras", CultivationAPI.getMeditationAuras().size())
                .param("codex", CultivationAPI.getCodexCategories().size())
                .param("sections", CultivationAPI.getAdminConfigSections().size()));

        // ReclusiveManager.isEnabled() takes no player, so the preset line does not vary with the
        // viewer.
        commandBuilder.set("#PresetLabel.TextSpans", Text.of(ReclusiveManager.isEnabled()
                ? "server.customUI.cultivation.info.reclusiveOn"
                : "server.customUI.cultivation.info.reclusiveOff"));
    }

    /** "Name: active" in the positive colour, or "Name: not installed" muted. */
    @Nonnull
    private static Message integration(@Nonnull String nameKey, boolean active, @Nonnull String positive,
                                       @Nonnull String muted) {
        // The outer key decides the wording, the integration's own key is nested as a translated
        // name parameter, and the whole line is coloured by the same active flag.
        return Text.of(active ? "server.customUI.cultivation.info.integrationActive"
                        : "server.customUI.cultivation.info.integrationInactive")
                .param("name", Text.of(nameKey))
                .color(active ? positive : muted);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull InfoEventData data) {
        // An event without a Nav field does nothing; unlike build, the PlayerRef is only checked
        // for presence, not validity, before navigating.
        if (data.nav != null) {
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
        }
    }

    /** Decodes the "Nav" field of the nav bar's button events. */
    public static class InfoEventData {
        /**
         * Binds the CultivationNav.KEY_NAV string to nav in both directions; nav stays null when
         * an event lacks that field, which handleDataEvent treats as no navigation.
         */
        public static final BuilderCodec<InfoEventData> CODEC = BuilderCodec.builder(InfoEventData.class, InfoEventData::new)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING),
                        (eventData, value) -> eventData.nav = value, eventData -> eventData.nav)
                .build();

        private String nav;
    }
}
