/*
 * Shows a codex screen with a row of category tabs, the entries of the open tab, and the open
 * entry's body. build appends the base document and the nav bar, then calls refresh. Each click
 * reaches handleDataEvent, which changes categoryId or entryId and runs refresh again into new
 * builders sent with sendUpdate. refresh clears and rebuilds the three lists, and it replaces any
 * stale selection with the first one available. writeBody has the entry fill a CodexPage, then
 * turns each block into one appended UI document.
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
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CodexCategory;
import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Text;

/**
 * The cultivation codex: a tab per {@link CodexCategory}, the entries of the chosen tab, and the
 * chosen entry's page. A page is written fresh each time it is shown, so the numbers it reads
 * from config and from the reader's own state are current.
 */
public class CultivationCodexUIPage extends InteractiveCustomUIPage<CultivationCodexUIPage.CodexEventData> {

    /**
     * Each path is passed through CultivationAPI.document with the viewer's palette before it is
     * appended, so one layout serves every palette.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationCodexPage.ui";
    private static final String CATEGORY_BUTTON_PATH = "Pages/Cultivation/CodexIndexHeading.ui";
    private static final String ENTRY_ROW_PATH = "Pages/Cultivation/CodexIndexEntry.ui";
    private static final String PARAGRAPH_PATH = "Pages/Cultivation/CodexParagraph.ui";
    private static final String HEADING_PATH = "Pages/Cultivation/CodexHeading.ui";
    private static final String NOTE_PATH = "Pages/Cultivation/CodexNote.ui";
    private static final String DIVIDER_PATH = "Pages/Cultivation/CodexDivider.ui";
    private static final String STAT_PATH = "Pages/Cultivation/CodexStat.ui";
    private static final String RECIPE_PATH = "Pages/Cultivation/CodexRecipeRow.ui";

    /**
     * The id of the open tab. It stays null until the constructor or refresh sets it. refresh
     * replaces a null id, or one no longer among the categories, with the first category's id.
     */
    @Nullable
    private String categoryId;
    /**
     * The id of the open entry. It is reset to null on a tab switch, so refresh then picks the
     * first entry of the new tab.
     */
    @Nullable
    private String entryId;

    /** The codex at its first tab and entry. */
    public CultivationCodexUIPage(@Nonnull PlayerRef playerRef) {
        this(playerRef, null);
    }

    /** The codex opened at {@code entryId}, on that entry's tab; an unknown or null id opens the first. */
    public CultivationCodexUIPage(@Nonnull PlayerRef playerRef, @Nullable String entryId) {
        super(playerRef, CustomPageLifetime.CanDismiss, CodexEventData.CODEC);
        // When the lookup returns null, both fields stay null and the first tab and entry are
        // chosen later by refresh. An entry that is found also fixes the tab, so the entry always
        // shows under its own category.
        CodexEntry entry = CultivationAPI.getCodexEntry(entryId);
        if (entry != null) {
            this.entryId = entry.getId();
            this.categoryId = entry.getCategoryId();
        }
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        // The viewer is needed only for the nav bar. The bar is skipped when the PlayerRef
        // component is missing or not valid, but the codex content is still written.
        PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
        if (viewer != null && viewer.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, viewer, CultivationNav.CODEX, palette);
        }
        refresh(commandBuilder, eventBuilder, store, ref, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette) {
        List<CodexCategory> categories = CultivationAPI.getCodexCategories();
        // The lists are cleared because refresh runs again on every event. Without the clear,
        // appended children would pile up and the index selectors below would point at old rows.
        commandBuilder.clear("#CategoryList");
        commandBuilder.clear("#EntryList");
        commandBuilder.clear("#EntryBody");
        // With no categories, only the empty label is shown. The cleared lists and the hidden
        // title are left as they are, and no event bindings are added.
        if (categories.isEmpty()) {
            commandBuilder.set("#EmptyLabel.Visible", true);
            commandBuilder.set("#EmptyLabel.TextSpans", Text.of("server.customUI.cultivation.codex.empty"));
            commandBuilder.set("#EntryTitle.Visible", false);
            return;
        }
        // A tab that is gone (or none yet) falls back to the first.
        if (categoryId == null || categories.stream().noneMatch(c -> c.getId().equals(categoryId))) {
            categoryId = categories.get(0).getId();
        }
        String buttonDocument = CultivationAPI.document(palette, CATEGORY_BUTTON_PATH);
        // Child i exists right after the append, because the list was just cleared. That makes
        // "#CategoryList[i]" address the button this pass created.
        for (int i = 0; i < categories.size(); i++) {
            CodexCategory category = categories.get(i);
            String selector = "#CategoryList[" + i + "]";
            commandBuilder.append("#CategoryList", buttonDocument);
            UiText.setText(commandBuilder, selector + ".Text", category.getTitle());
            // The open tab is disabled rather than bound, like the nav bar's current page.
            if (category.getId().equals(categoryId)) {
                commandBuilder.set(selector + ".Disabled", true);
            } else {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector,
                        EventData.of(CodexEventData.KEY_CATEGORY, category.getId()));
            }
        }

        List<CodexEntry> entries = CultivationAPI.getCodexEntries(categoryId);
        // The empty label and the title always show opposite states. For example, a tab with zero
        // entries shows the label, hides the title, and leaves #EntryList and #EntryBody empty.
        commandBuilder.set("#EmptyLabel.Visible", entries.isEmpty());
        commandBuilder.set("#EntryTitle.Visible", !entries.isEmpty());
        if (entries.isEmpty()) {
            commandBuilder.set("#EmptyLabel.TextSpans", Text.of("server.customUI.cultivation.codex.emptyCategory"));
            return;
        }
        // The same fallback is used for entries. After a tab switch, entryId is null and becomes
        // the id of the tab's first entry.
        if (entryId == null || entries.stream().noneMatch(e -> e.getId().equals(entryId))) {
            entryId = entries.get(0).getId();
        }
        String rowDocument = CultivationAPI.document(palette, ENTRY_ROW_PATH);
        // This starting value is only a default. entryId now matches some entry in the list, so
        // the loop reassigns shown. If two entries share an id, the last match is shown and both
        // buttons are disabled.
        CodexEntry shown = entries.get(0);
        for (int i = 0; i < entries.size(); i++) {
            CodexEntry entry = entries.get(i);
            String row = "#EntryList[" + i + "]";
            commandBuilder.append("#EntryList", rowDocument);
            UiText.setText(commandBuilder, row + " #EntryButton.Text", entry.getTitle());
            Message summary = entry.getSummary();
            // The summary line is hidden for entries whose getSummary returns null, so no empty
            // line is left under the title.
            commandBuilder.set(row + " #EntrySummary.Visible", summary != null);
            if (summary != null) {
                commandBuilder.set(row + " #EntrySummary.TextSpans", summary);
            }
            if (entry.getId().equals(entryId)) {
                shown = entry;
                commandBuilder.set(row + " #EntryButton.Disabled", true);
            } else {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #EntryButton",
                        EventData.of(CodexEventData.KEY_ENTRY, entry.getId()));
            }
        }
        commandBuilder.set("#EntryTitle.TextSpans", shown.getTitle());
        // The body is written only when the PlayerRef component exists. Otherwise #EntryBody stays
        // empty after the clear above, while the title still shows.
        PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
        if (viewer != null) {
            writeBody(commandBuilder, palette, store, ref, viewer, shown);
        }
    }

    /** Writes the entry's blocks under #EntryBody, one appended document per block. */
    private static void writeBody(@Nonnull UICommandBuilder commandBuilder, @Nullable CultivationPalette palette,
                                  @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull PlayerRef viewer, @Nonnull CodexEntry entry) {
        // The CodexPage collects the blocks that the entry writes. The order of blocks decides the
        // order of the children under #EntryBody.
        CodexPage page = new CodexPage(store, ref, viewer);
        try {
            entry.write(page);
        } catch (Throwable throwable) {
            // An entry registered by another mod may throw; the reader sees a note instead.
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "Codex entry '%s' threw while writing its page.", entry.getId());
            // A fresh page drops any blocks the entry added before it threw, so the reader sees
            // only the failure note. Catching Throwable also covers Errors, not just exceptions.
            page = new CodexPage(store, ref, viewer);
            page.note("server.customUI.cultivation.codex.entryFailed");
        }
        List<CodexPage.Block> blocks = page.getBlocks();
        // Each case appends exactly one document to #EntryBody. This keeps child i in step with
        // "#EntryBody[i]". A kind that appended none, or two, would shift every later selector.
        for (int i = 0; i < blocks.size(); i++) {
            CodexPage.Block block = blocks.get(i);
            String selector = "#EntryBody[" + i + "]";
            switch (block.kind()) {
                case PARAGRAPH -> appendText(commandBuilder, palette, PARAGRAPH_PATH, selector, block.text());
                case HEADING -> appendText(commandBuilder, palette, HEADING_PATH, selector, block.text());
                case NOTE -> appendText(commandBuilder, palette, NOTE_PATH, selector, block.text());
                case DIVIDER -> commandBuilder.append("#EntryBody", CultivationAPI.document(palette, DIVIDER_PATH));
                case STAT -> {
                    commandBuilder.append("#EntryBody", CultivationAPI.document(palette, STAT_PATH));
                    commandBuilder.set(selector + " #StatLabel.TextSpans", orEmpty(block.text()));
                    commandBuilder.set(selector + " #StatValue.TextSpans", orEmpty(block.value()));
                }
                case RECIPE -> {
                    // A null item id becomes a string here, so both the asset lookup and the raw
                    // fallback get a non-null value. An id with no registered asset is shown as
                    // its raw text.
                    String itemId = block.itemId() == null ? "" : block.itemId();
                    Item item = Item.getAssetMap().getAsset(itemId);
                    appendText(commandBuilder, palette, RECIPE_PATH, selector,
                            Text.of("server.customUI.cultivation.codex.recipe")
                                    .param("item", item != null ? item.getTranslationMessage() : Message.raw(itemId)));
                }
            }
        }
    }

    /**
     * The caller must pass the selector of the child this call is about to create, that is, the
     * current block index.
     */
    private static void appendText(@Nonnull UICommandBuilder commandBuilder, @Nullable CultivationPalette palette,
                                   @Nonnull String document, @Nonnull String selector, @Nullable Message text) {
        commandBuilder.append("#EntryBody", CultivationAPI.document(palette, document));
        commandBuilder.set(selector + " #BlockText.TextSpans", orEmpty(text));
    }

    @Nonnull
    private static Message orEmpty(@Nullable Message text) {
        // This gives set a non-null Message whenever a block has no text or value.
        return text == null ? Message.empty() : text;
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull CodexEventData data) {
        // Nav wins: it leaves the codex for another page.
        if (data.nav != null) {
            // Without a PlayerRef the nav event is dropped. Nothing is refreshed and the codex
            // stays as it was.
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
            return;
        }
        // If a payload carries both keys, category wins and the entry key is ignored.
        if (data.category != null) {
            categoryId = data.category;
            // A new tab opens at its first entry.
            entryId = null;
        } else if (data.entry != null) {
            // An entry click also moves categoryId to that entry's category. An unknown id changes
            // nothing, but refresh still runs.
            CodexEntry entry = CultivationAPI.getCodexEntry(data.entry);
            if (entry != null) {
                entryId = entry.getId();
                categoryId = entry.getCategoryId();
            }
        }
        // New builders hold only what refresh writes. The base document and the nav bar from build
        // are left in place.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        this.sendUpdate(commandBuilder, eventBuilder, false);
    }

    /** Event payload: a tab, an entry, or a nav-bar page key. */
    public static class CodexEventData {
        /**
         * These keys are shared by the EventData bindings in refresh and by the codec fields
         * below. If the two sides differed, a clicked value would arrive as null.
         */
        static final String KEY_CATEGORY = "Category";
        static final String KEY_ENTRY = "Entry";

        /**
         * Each key decodes into its own string field. A key absent from the payload leaves its
         * field null, and handleDataEvent tests that null to decide what was clicked.
         */
        public static final BuilderCodec<CodexEventData> CODEC =
                BuilderCodec.<CodexEventData>builder(CodexEventData.class, CodexEventData::new)
                        .addField(new KeyedCodec<>(KEY_CATEGORY, Codec.STRING), (e, s) -> e.category = s, e -> e.category)
                        .addField(new KeyedCodec<>(KEY_ENTRY, Codec.STRING), (e, s) -> e.entry = s, e -> e.entry)
                        .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING), (e, s) -> e.nav = s, e -> e.nav)
                        .build();

        /**
         * At most one of these fields is expected per event. Each binding in refresh sends a
         * single key, and the nav bar sends its own key.
         */
        private String category;
        private String entry;
        private String nav;
    }
}
