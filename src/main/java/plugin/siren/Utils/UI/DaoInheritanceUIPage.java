/*
 * Builds a cultivation-menu page that shows the viewing player's inheritance house and
 * comprehension bonus, their direct master, heir, disciple and benefactor links, their connected
 * web and their rival houses. build appends the page document and the shared nav bar. When the
 * inheritance feature is enabled, it fills each card in turn from DaoInheritanceGraph,
 * DaoInheritanceManager and DaoInheritanceRivalryManager lookups keyed by the player's UUID. The
 * list cards share one name-row document, appended once per entry and then addressed by index.
 * handleDataEvent only reacts to a nav value, which it passes to CultivationNav, and register adds
 * the page to the cultivation menu.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationMenuPage;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceGraph;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceManager;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceRivalryManager;
import plugin.siren.Utils.Text;

public class DaoInheritanceUIPage extends InteractiveCustomUIPage<DaoInheritanceUIPage.DaoInheritanceEventData> {
    private static final String DOCUMENT_PATH = "Pages/Cultivation/DaoInheritancePage.ui";
    private static final String NAME_ROW_DOCUMENT_PATH = "Pages/Cultivation/DaoInheritanceNameRow.ui";

    // Caps on rows per list.
    private static final int MAX_RELATION_ROWS = 20;
    /**
     * The web list allows twice as many rows as the other lists. Its count label still reports the
     * uncapped total, so the label can exceed the number of rows shown.
     */
    private static final int MAX_WEB_ROWS = 40;
    private static final int MAX_RIVAL_ROWS = 20;

    /**
     * Serves both as the key the page is registered under and as the id handed to
     * CultivationNav.build when this page draws the nav bar.
     */
    public static final String NAV_ID = "daoinheritance";

    public DaoInheritanceUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, DaoInheritanceEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        // The palette is resolved once and reused for the page document, the nav bar and the
        // name-row document, so every part is drawn in the same palette variant.
        var palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());

        // Without a valid PlayerRef only the bare page document is sent, with no nav bar and no
        // cards.
        if (playerRef != null && playerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, playerRef, NAV_ID, palette);

            // When the feature is off, only the house label is overwritten with the disabled
            // message, and every other card keeps whatever the document defines.
            if (!DaoInheritanceManager.isEnabled()) {
                commandBuilder.set("#HouseNameLabel.TextSpans",
                        Text.of("server.customUI.cultivation.daoInheritance.disabled"));
                return;
            }

            UUID self = playerRef.getUuid();
            // Resolved once here and passed to all three list cards rather than looked up per row.
            String nameRowDoc = CultivationAPI.document(palette, NAME_ROW_DOCUMENT_PATH);
            buildHouseAndTransparency(commandBuilder, self);
            buildRelationsCard(commandBuilder, nameRowDoc, self);
            buildWebCard(commandBuilder, nameRowDoc, self);
            buildRivalryCard(commandBuilder, nameRowDoc, self);
        }
    }

    private void buildHouseAndTransparency(@Nonnull UICommandBuilder commandBuilder, @Nonnull UUID self) {
        // A null house name means the player belongs to no house, and the "none" text is shown
        // instead of a named one.
        String houseName = DaoInheritanceGraph.currentHouseNameOf(self);
        commandBuilder.set("#HouseNameLabel.TextSpans", houseName != null
                ? Text.of("server.customUI.cultivation.daoInheritance.house.named").param("name", houseName)
                : Text.of("server.customUI.cultivation.daoInheritance.house.none"));

        // The bonus shown is the multiplier's excess over 1 as a rounded percentage. A multiplier
        // of 1.25 gives "25", 1.0 gives "0", and a multiplier below 1 would give a negative value.
        float multiplier = DaoInheritanceManager.getComprehensionMultiplier(self);
        float combined = DaoInheritanceManager.computeTreeCombinedScoreLive(self);
        commandBuilder.set("#TransparencyLabel.TextSpans",
                Text.of("server.customUI.cultivation.daoInheritance.transparency")
                        .param("combined", formatScore(combined))
                        .param("bonus", String.valueOf(Math.round((multiplier - 1.0f) * 100f))));
    }

    private void buildRelationsCard(@Nonnull UICommandBuilder commandBuilder,
                                    @Nonnull String nameRowDoc,
                                    @Nonnull UUID self) {
        // One lookup supplies all four relation fields (master, heir, disciples, benefactors), so
        // the card reflects a single read of the graph.
        var edges = DaoInheritanceGraph.getDirectEdges(self);

        commandBuilder.set("#MasterLabel.TextSpans", edges.master() != null
                ? Text.of("server.customUI.cultivation.daoInheritance.relations.master").param("name", nameOf(edges.master()))
                : Text.of("server.customUI.cultivation.daoInheritance.relations.noMaster"));

        UUID heir = edges.heir();
        commandBuilder.set("#HeirLabel.TextSpans", heir != null
                ? Text.of("server.customUI.cultivation.daoInheritance.relations.heir").param("name", nameOf(heir))
                : Text.of("server.customUI.cultivation.daoInheritance.relations.noHeir"));

        // At most 20 rows are drawn, but the empty-label check below uses the whole list, so the
        // label hides as soon as there is any disciple.
        appendNameRows(commandBuilder, "#DiscipleList", nameRowDoc, edges.disciples(), MAX_RELATION_ROWS);
        commandBuilder.set("#NoDisciplesLabel.Visible", edges.disciples().isEmpty());

        appendNameRows(commandBuilder, "#BenefactorList", nameRowDoc, edges.benefactors(), MAX_RELATION_ROWS);
        commandBuilder.set("#NoBenefactorsLabel.Visible", edges.benefactors().isEmpty());
    }

    private void buildWebCard(@Nonnull UICommandBuilder commandBuilder,
                              @Nonnull String nameRowDoc,
                              @Nonnull UUID self) {
        // Exclude the viewing player from the web list.
        Set<UUID> web = DaoInheritanceGraph.getConnectedMembers(self, false);
        // The result is copied into a List because appendNameRows takes one. The capacity is the
        // set size, since a set holds self at most once and so at most one entry is dropped.
        List<UUID> others = new ArrayList<>(web.size());
        for (UUID u : web) {
            if (!u.equals(self)) others.add(u);
        }

        // The count is the size of the filtered list, not the number of rows drawn. With 55 other
        // members the label says 55 while only 40 rows appear.
        commandBuilder.set("#WebCountLabel.TextSpans",
                Text.of("server.customUI.cultivation.daoInheritance.web.count")
                        .param("count", others.size()));

        appendNameRows(commandBuilder, "#WebList", nameRowDoc, others, MAX_WEB_ROWS);
        commandBuilder.set("#WebEmptyLabel.Visible", others.isEmpty());
    }

    private void buildRivalryCard(@Nonnull UICommandBuilder commandBuilder,
                                  @Nonnull String nameRowDoc,
                                  @Nonnull UUID self) {
        // Rival entries are house names, so they are written straight into the rows instead of
        // going through nameOf.
        List<String> rivals = DaoInheritanceRivalryManager.listRivalHouseNamesFor(self);
        int i = 0;
        for (String name : rivals) {
            // Stops after 20 rows, while NoRivalsLabel below still depends on the full list.
            if (i >= MAX_RIVAL_ROWS) break;
            commandBuilder.append("#RivalList", nameRowDoc);
            commandBuilder.set("#RivalList[" + i + "] #Name.Text", name);
            i++;
        }
        commandBuilder.set("#NoRivalsLabel.Visible", rivals.isEmpty());
    }

    /** Appends one name-row per UUID up to {@code cap}. The list selector is
     *  the per-section list id (e.g. {@code #DiscipleList}). */
    private static void appendNameRows(@Nonnull UICommandBuilder commandBuilder,
                                       @Nonnull String listSelector,
                                       @Nonnull String nameRowDoc,
                                       @Nonnull List<UUID> uuids,
                                       int cap) {
        int i = 0;
        for (UUID u : uuids) {
            if (i >= cap) break;
            // The append must come first so that the child at index i exists before its Name text
            // is set. Because rows are only ever appended in order, index i always points at the
            // row just added.
            commandBuilder.append(listSelector, nameRowDoc);
            commandBuilder.set(listSelector + "[" + i + "] #Name.Text", nameOf(u));
            i++;
        }
    }

    @Nonnull
    private static String nameOf(@Nonnull UUID uuid) {
        // Falls back to the UUID string when the player is not found or not valid, so offline
        // members appear as raw UUIDs.
        PlayerRef p = Universe.get().getPlayer(uuid);
        return (p != null && p.isValid()) ? p.getUsername() : uuid.toString();
    }

    @Nonnull
    private static String formatScore(float score) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale is. For
        // example, 3.14159 becomes "3.14".
        return String.format(Locale.ROOT, "%.2f", score);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull DaoInheritanceEventData data) {
        // Events without a Nav value are ignored; this page has no other interactions.
        if (data.nav == null) return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // The nav id from the event goes to CultivationNav.open, which decides which page to show
        // next.
        if (playerRef != null) CultivationNav.open(store, ref, playerRef, data.nav);
    }

    public static void register() {
        // Registers under NAV_ID with sort order 960, one step from the mastery rankings page's
        // 950. The open callback builds a fresh page for the requesting player each time.
        CultivationAPI.registerMenuPage(CultivationMenuPage.builder(NAV_ID)
                .label("server.customUI.cultivation.nav.daoinheritance")
                .sortOrder(960)
                .onOpen((store, ref, playerRef) ->
                        CultivationAPI.openMenuPage(store, ref, new DaoInheritanceUIPage(playerRef)))
                .build());
    }

    /**
     * The event payload decoded by CODEC has a single string field keyed "Nav". nav stays null
     * when an event carries no such value, which handleDataEvent checks for.
     */
    public static class DaoInheritanceEventData {
        public static final BuilderCodec<DaoInheritanceEventData> CODEC = BuilderCodec.builder(
                DaoInheritanceEventData.class, DaoInheritanceEventData::new
        ).addField(new KeyedCodec<>("Nav", Codec.STRING),
                (o, v) -> o.nav = v, o -> o.nav).build();

        private String nav;
    }
}
