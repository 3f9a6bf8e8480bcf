/*
 * Renders the viewer's cave abode, herb field, seclusion terms and sect spring into a custom page,
 * and carries out the page's buttons. build loads the layout, adds the navigation bar when the
 * viewer is valid, binds five buttons and then calls refresh. Each later click arrives in
 * handleDataEvent, which runs one action, records its outcome through setStatus and then pushes a
 * fresh refresh. The page instance keeps two pieces of state between events, the status line and
 * the abandon arm, and refresh reads both. Everything else is reread from DwellingManager,
 * FieldsManager, SectManager and the live config on each refresh.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Alchemy.AlchemyManager;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Fields.FieldPlot;
import plugin.siren.Utils.Fields.FieldsManager;
import plugin.siren.Utils.Fields.HerbVariety;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * The cave abode page: where the abode stands and on what vein, how long its upkeep lasts, the
 * meditation bonus it gives, the Qi waiting to be collected, the herb field and its resonance,
 * seclusion, and the sect's spring. Collecting Qi, harvesting the field and abandoning the abode
 * (arm, then confirm) happen here; founding and paying upkeep are done with the command, standing
 * on the chunk and holding the stones.
 */
public class AbodeUIPage extends InteractiveCustomUIPage<AbodeUIPage.AbodeEventData> {
    /**
     * Layout file, passed through CultivationAPI.document with the viewer's palette; every
     * selector set below must exist in it.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/AbodePage.ui";

    /**
     * Fallback colours passed to CultivationPalette.hex when the palette gives none; fallbackHex
     * maps POSITIVE and NEGATIVE to the first two and any other semantic to MUTED_COLOR.
     */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";

    /**
     * Status line kept across events. Only setStatus changes it, so a plain refresh leaves the
     * last outcome showing; it starts empty and muted.
     */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;
    /** Two-click abandon: armed by the first click, cleared by any other event. */
    private boolean abandonArmed;

    /**
     * Each event payload from the client is decoded into an AbodeEventData through its CODEC.
     */
    public AbodeUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, AbodeEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The palette is fetched once and shared by the document, the navigation bar and refresh,
        // so all three use the same colours.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
        if (viewer != null && viewer.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, viewer, CultivationNav.MISC, palette);
        }
        // Each binding sends its action string under KEY_ACTION, and handleDataEvent switches on
        // that string.
        bind(eventBuilder, "#RefreshButton", AbodeEventData.ACTION_REFRESH);
        bind(eventBuilder, "#CollectButton", AbodeEventData.ACTION_COLLECT);
        bind(eventBuilder, "#HarvestButton", AbodeEventData.ACTION_HARVEST);
        bind(eventBuilder, "#AbandonButton", AbodeEventData.ACTION_ABANDON);
        bind(eventBuilder, "#ConfirmAbandonButton", AbodeEventData.ACTION_CONFIRM_ABANDON);
        refresh(commandBuilder, viewer, palette);
    }

    /**
     * Returns without setting anything for a missing or invalid viewer. The status label is set
     * before the enabled check so an outcome still shows while dwellings are off.
     */
    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nullable PlayerRef viewer,
                         @Nullable CultivationPalette palette) {
        if (viewer == null || !viewer.isValid()) {
            return;
        }
        commandBuilder.set("#StatusLabel.TextSpans",
                statusMessage.color(CultivationPalette.hex(palette, statusSemantic, fallbackHex(statusSemantic))));
        // With dwellings disabled the abode, no-abode and spring panels are hidden and the method
        // stops early, so the field, seclusion and spring sections are not rebuilt.
        boolean enabled = DwellingManager.isEnabled();
        commandBuilder.set("#DisabledLabel.Visible", !enabled);
        if (!enabled) {
            commandBuilder.set("#DisabledLabel.TextSpans", Text.of("server.commands.cultivation.abode.playerMsg.disabled"));
            commandBuilder.set("#AbodePanel.Visible", false);
            commandBuilder.set("#NoAbodePanel.Visible", false);
            commandBuilder.set("#SpringLabel.Visible", false);
            return;
        }
        UUID self = viewer.getUuid();
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        // Exactly one of the two panels is visible, chosen by whether the viewer owns a personal
        // abode.
        Dwelling abode = DwellingManager.getPersonal(self);
        commandBuilder.set("#AbodePanel.Visible", abode != null);
        commandBuilder.set("#NoAbodePanel.Visible", abode == null);
        if (abode == null) {
            commandBuilder.set("#NoAbodeLabel.TextSpans", Text.of("server.customUI.cultivation.abode.none"));
        } else {
            // One timestamp drives the sustained check, the upkeep text and the field resonance,
            // so all three describe the same instant.
            long now = System.currentTimeMillis();
            // sustained only picks the upkeep colour; the wording comes from upkeepWords.
            boolean sustained = DwellingManager.isSustained(abode, now);
            commandBuilder.set("#LocationLabel.TextSpans", Text.of("server.customUI.cultivation.abode.location")
                    .param("world", abode.getWorld()).param("x", abode.getChunkX()).param("z", abode.getChunkZ())
                    .param("vein", Text.of(veinKey(abode.getVeinTier()))));
            commandBuilder.set("#UpkeepLabel.TextSpans", upkeepWords(abode, now)
                    .color(sustained
                            ? CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, POSITIVE_COLOR)
                            : CultivationPalette.hex(palette, CultivationPalette.Semantic.NEGATIVE, NEGATIVE_COLOR)));
            commandBuilder.set("#RegenLabel.TextSpans", Text.of("server.customUI.cultivation.abode.regen")
                    .param("multiplier", DwellingManager.getVeinMultiplier(abode)));
            // The pool is read here for display; taking it happens in collect through
            // DwellingManager.collect.
            float pool = DwellingManager.peekQiPool(abode);
            // Pool and cap are truncated to whole numbers, so a pool of 12.9 shows as 12.
            commandBuilder.set("#QiPoolLabel.TextSpans", Text.of("server.customUI.cultivation.abode.qiPool")
                    .param("qi", (int) pool)
                    .param("cap", (int) config.getAbodeQiPoolCap()));
            // The button needs at least one whole Qi: a pool of 0.7 would display as 0, and the
            // button stays hidden.
            commandBuilder.set("#CollectButton.Visible", pool >= 1f);
            commandBuilder.set("#TrustedLabel.TextSpans", Text.of("server.customUI.cultivation.abode.trusted")
                    .param("count", abode.getTrustedUuids().size()));
            // The two abandon buttons swap places, so only Confirm shows while armed.
            // handleDataEvent clears the arm on any other event, which brings Abandon back.
            commandBuilder.set("#AbandonButton.Visible", !abandonArmed);
            commandBuilder.set("#ConfirmAbandonButton.Visible", abandonArmed);
            // The field is built only for an existing abode, because its growth rate is taken from
            // that abode.
            buildField(commandBuilder, self, abode, now);
        }
        // The seclusion line comes from config alone and shows whether or not the viewer has an
        // abode.
        commandBuilder.set("#SeclusionLabel.TextSpans", config.isSeclusionEnabled()
                ? Text.of("server.customUI.cultivation.abode.seclusion")
                        .param("qi", config.getSeclusionQiPerHour())
                        .param("hours", config.getSeclusionMaxHours())
                : Text.of("server.customUI.cultivation.abode.seclusionOff"));
        buildSpring(commandBuilder, self);
    }

    /**
     * The field section is visible whenever fields are enabled. Harvest needs at least one banked
     * unit, so a plot banked at 0.8 shows no button.
     */
    private static void buildField(@Nonnull UICommandBuilder commandBuilder, @Nonnull UUID self,
                                   @Nonnull Dwelling abode, long now) {
        FieldPlot plot = FieldsManager.isEnabled() ? FieldsManager.getPersonal(self) : null;
        commandBuilder.set("#FieldSection.Visible", FieldsManager.isEnabled());
        commandBuilder.set("#HarvestButton.Visible", plot != null && plot.getBankedProgress() >= 1f);
        if (!FieldsManager.isEnabled()) return;
        if (plot == null) {
            commandBuilder.set("#FieldLabel.TextSpans", Text.of("server.customUI.cultivation.abode.fieldNone"));
            commandBuilder.set("#ResonanceLabel.Visible", false);
            return;
        }
        // Locale.ROOT keeps a dot as the decimal separator. Banked shows one decimal, cap none and
        // rate two, so 3.25 banked reads as 3.3.
        commandBuilder.set("#FieldLabel.TextSpans", Text.of("server.customUI.cultivation.abode.field")
                .param("variety", Text.of(HerbVariety.forPlot(plot.getVariety()).getNameKey()))
                .param("banked", String.format(Locale.ROOT, "%.1f", plot.getBankedProgress()))
                .param("cap", String.format(Locale.ROOT, "%.0f", FieldsManager.getPoolCap()))
                .param("rate", String.format(Locale.ROOT, "%.2f", FieldsManager.getRatePerHour(abode))));
        commandBuilder.set("#ResonanceLabel.Visible", true);
        // Maps the plot's resonance state at the shared timestamp to its text key.
        commandBuilder.set("#ResonanceLabel.TextSpans", Text.of(switch (FieldsManager.resonanceStateOf(plot, now)) {
            case RESONANT -> "server.cultivation.fields.resonance.resonant";
            case AMBIENT -> "server.cultivation.fields.resonance.ambient";
            case STILL -> "server.cultivation.fields.resonance.still";
        }));
    }

    /**
     * Hidden for a viewer outside any sect. Inside one, shows either the no-spring line naming the
     * sect, or the spring's chunk and its upkeep text.
     */
    private static void buildSpring(@Nonnull UICommandBuilder commandBuilder, @Nonnull UUID self) {
        Sect sect = SectManager.getSectOf(self);
        Dwelling spring = sect == null ? null : DwellingManager.getSectSpring(sect.getName());
        commandBuilder.set("#SpringLabel.Visible", sect != null);
        if (sect == null) return;
        commandBuilder.set("#SpringLabel.TextSpans", spring == null
                ? Text.of("server.customUI.cultivation.abode.springNone").param("sect", sect.getName())
                : Text.of("server.customUI.cultivation.abode.spring")
                        .param("sect", sect.getName())
                        .param("x", spring.getChunkX()).param("z", spring.getChunkZ())
                        .param("upkeep", upkeepWords(spring, System.currentTimeMillis())));
    }

    /**
     * Navigation events are handed to CultivationNav.open and return without refreshing this page.
     * For every other event the arm is saved and then cleared before the switch, so any action
     * except Abandon disarms it. A null action is treated as refresh.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull AbodeEventData data) {
        PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
        if (viewer == null || !viewer.isValid()) {
            return;
        }
        if (data.nav != null) {
            CultivationNav.open(store, ref, viewer, data.nav);
            return;
        }
        boolean wasArmed = abandonArmed;
        abandonArmed = false;
        String action = data.action == null ? AbodeEventData.ACTION_REFRESH : data.action;
        switch (action) {
            case AbodeEventData.ACTION_COLLECT -> collect(store, ref, viewer);
            case AbodeEventData.ACTION_HARVEST -> harvest(store, ref, viewer);
            case AbodeEventData.ACTION_ABANDON -> {
                abandonArmed = true;
                setStatus(Text.of("server.customUI.cultivation.abode.status.abandonHint"),
                        CultivationPalette.Semantic.NEGATIVE);
            }
            case AbodeEventData.ACTION_CONFIRM_ABANDON -> {
                // wasArmed requires the event just before this one to have been Abandon, so a lone
                // confirm does nothing. A result other than SUCCESS sends no message and leaves
                // the status unchanged.
                if (wasArmed && DwellingManager.abandon(viewer.getUuid()) == DwellingManager.Result.SUCCESS) {
                    viewer.sendMessage(Text.of("server.commands.cultivation.abode.playerMsg.abandoned"));
                    setStatus(Text.of("server.commands.cultivation.abode.playerMsg.abandoned"),
                            CultivationPalette.Semantic.NEUTRAL);
                }
            }
            default -> {
                // Refresh only rebuilds.
            }
        }
        // Every handled action, including a failed one, ends in a full refresh, so the status, the
        // buttons and the pools reflect the new state.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, viewer, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * Qi is taken only when the player has a cultivation component; without one the pool stays
     * untouched and the player is told there is nothing to collect. The message reports the amount
     * addQi actually credited, truncated, which can differ from the amount taken.
     */
    private void collect(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef viewer) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        int qi = cultivation == null ? 0 : DwellingManager.collect(viewer.getUuid());
        if (qi <= 0) {
            setStatus(Text.of("server.commands.cultivation.abode.playerMsg.nothingToCollect"),
                    CultivationPalette.Semantic.NEGATIVE);
            return;
        }
        float credited = CultivationManager.addQi(store, ref, cultivation, qi, viewer);
        Message message = Text.of("server.commands.cultivation.abode.playerMsg.collected")
                .param("qi", String.valueOf((int) credited));
        viewer.sendMessage(message);
        setStatus(message, CultivationPalette.Semantic.POSITIVE);
    }

    /**
     * The unchecked warning comes from the raw ComponentType array. The harvest is stamped with
     * its quality and offered to hotbar and storage together; anything that does not fit goes back
     * to the field through returnHerbs.
     */
    @SuppressWarnings("unchecked")
    private void harvest(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef viewer) {
        FieldsManager.HarvestResult harvest = FieldsManager.harvest(viewer.getUuid());
        if (harvest == null) {
            setStatus(Text.of("server.commands.cultivation.abode.field.playerMsg.nothingToHarvest"),
                    CultivationPalette.Semantic.NEGATIVE);
            return;
        }
        ItemStack herbs = AlchemyManager.stampHerbQuality(new ItemStack(harvest.itemId(), harvest.count()),
                harvest.quality());
        ItemStack left = InventoryComponent.getCombined(store, ref, new ComponentType[]{
                        InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType()})
                .addItemStack(herbs).getRemainder();
        // Example: a harvest of 10 with 3 left over reports 7 landed, sends an inventory-full note
        // for 3 and returns 3 to the field. A null remainder counts as all 10 landed.
        int landed = harvest.count() - (left == null ? 0 : left.getQuantity());
        Message message = Text.of("server.commands.cultivation.abode.field.playerMsg.harvested")
                .param("count", landed)
                .param("quality", Math.round(harvest.quality() * 100f));
        viewer.sendMessage(message);
        if (left != null && left.getQuantity() > 0) {
            viewer.sendMessage(Text.of("server.commands.cultivation.abode.field.playerMsg.inventoryFull")
                    .param("count", left.getQuantity()));
            FieldsManager.returnHerbs(viewer.getUuid(), left.getQuantity());
        }
        setStatus(message, CultivationPalette.Semantic.POSITIVE);
    }

    // ---- Helpers -------------------------------------------------------------------------------

    private static void bind(@Nonnull UIEventBuilder eventBuilder, @Nonnull String selector, @Nonnull String action) {
        // Each button carries an EventData with a single Action entry; the Nav field is not set by
        // these bindings.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector,
                new EventData().append(AbodeEventData.KEY_ACTION, action));
    }

    /** "paid for N hours", or "lapsed", or "needs none" while upkeep is off. */
    @Nonnull
    private static Message upkeepWords(@Nonnull Dwelling dwelling, long now) {
        // Config is read on every call, so an upkeep toggle shows on the next refresh.
        if (!Cultivation.getDwellingConfig().get().isUpkeepEnabled()) {
            return Text.of("server.commands.cultivation.abode.upkeep.off");
        }
        // Hours are truncated: 5,400,000 ms left (1.5 h) shows 1. Any positive remainder under an
        // hour shows 0 hours rather than lapsed.
        long left = dwelling.getUpkeepUntilMillis() - now;
        return left <= 0L
                ? Text.of("server.commands.cultivation.abode.upkeep.lapsed")
                : Text.of("server.commands.cultivation.abode.upkeep.hours").param("hours", left / 3_600_000L);
    }

    /**
     * Tier 2 or above reads as dragon, 1 as rich, and 0 or any negative tier as normal.
     */
    @Nonnull
    private static String veinKey(int tier) {
        return tier >= 2 ? "server.cultivation.sect.vein.dragon"
                : tier == 1 ? "server.cultivation.sect.vein.rich" : "server.cultivation.sect.vein.normal";
    }

    /**
     * Only stores the outcome; it appears on the next refresh, which handleDataEvent always runs.
     */
    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        statusMessage = message;
        statusSemantic = semantic;
    }

    /**
     * NEUTRAL, MUTED and any other semantic share MUTED_COLOR.
     */
    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        return switch (semantic) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> NEGATIVE_COLOR;
            default -> MUTED_COLOR;
        };
    }

    /** Event payload. */
    public static class AbodeEventData {
        /**
         * Key used both by bind and by the CODEC field, so the two must stay the same.
         */
        static final String KEY_ACTION = "Action";

        /**
         * These strings must match the EventData appended in build, since handleDataEvent compares
         * against them.
         */
        static final String ACTION_REFRESH = "refresh";
        static final String ACTION_COLLECT = "collect";
        static final String ACTION_HARVEST = "harvest";
        static final String ACTION_ABANDON = "abandon";
        static final String ACTION_CONFIRM_ABANDON = "confirmAbandon";

        /**
         * Decodes the two optional string fields; a field absent from an event keeps its null
         * default.
         */
        public static final BuilderCodec<AbodeEventData> CODEC = BuilderCodec.builder(
                AbodeEventData.class, AbodeEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (data, value) -> data.action = value, data -> data.action)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING),
                        (data, value) -> data.nav = value, data -> data.nav)
                .build();

        /**
         * Null is read as refresh by handleDataEvent.
         */
        private String action;
        /**
         * When non-null, navigation takes precedence over action.
         */
        private String nav;
    }
}
