/*
 * Shows the player's latest spirit sense sweep as a grid of chunk cells with side labels, and
 * redraws it on request. build appends the page, the nav bar and the refresh binding once, then
 * calls refresh. refresh fills the grid and labels from the sense stage, the sweep stored under
 * the viewer's UUID and the player's cultivation state. It clears #Grid and appends one row per
 * north-south offset and one cell per east-west offset, addressing each through running row and
 * column counters. handleDataEvent either opens another page by nav key or reruns refresh and
 * sends commands alone, since refresh adds no bindings.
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

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.SpiritSenseSnapshot;
import plugin.siren.Utils.SpiritSenseStage;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Text;

/**
 * The Spirit Sense page: the player's latest sense sweep drawn as a grid of chunks, north at the
 * top, their own chunk in the middle. Each cell's glyph shows the vein's tier in its colour and
 * its tooltip how full it is - as a feeling for a vague sense, in exact Qi once the sense is
 * precise. Beside the grid: the sense stage and reach, the vein underfoot, and a hidden cache when
 * one is sensed. Refresh redraws from the newest sweep.
 */
public class SpiritSenseUIPage extends InteractiveCustomUIPage<SpiritSenseUIPage.SenseEventData> {

    /**
     * Each document path is passed through CultivationAPI.document with the worn palette before it
     * is appended.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/SpiritSensePage.ui";
    private static final String ROW_PATH = "Pages/Cultivation/SpiritSenseRow.ui";
    private static final String CELL_PATH = "Pages/Cultivation/SpiritSenseCell.ui";
    private static final String GRID = "#Grid";

    /**
     * Fixed cell colours by tier; the turbid colour replaces the tier colour for evil-aligned
     * cells, and the dragon colour is also the treasure label's fallback.
     */
    private static final String ORDINARY_COLOUR = "#8FA8B8";
    private static final String RICH_COLOUR = "#6BD8F0";
    private static final String DRAGON_COLOUR = "#F0C44F";
    private static final String TURBID_COLOUR = "#A87AE0";

    public SpiritSenseUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, SenseEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, CultivationNav.SENSE, palette);
        }
        // Bound only here, once per build; refresh never adds bindings, so the refresh path can
        // send commands without an event builder.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                new EventData().append(SenseEventData.KEY_ACTION, SenseEventData.ACTION_REFRESH));
        refresh(commandBuilder, store, ref, navPlayerRef, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef viewer,
                         @Nullable CultivationPalette palette) {
        // Clearing resets row numbering to 0, so the #Grid[n] selectors built below match the rows
        // just appended.
        commandBuilder.clear(GRID);
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // The stage is LOCKED when there is no cultivation component or spirit sense is disabled;
        // otherwise SpiritSenseRange.stageOf decides it.
        SpiritSenseStage stage = cultivation == null || !config.isSpiritSenseEnabled() ? SpiritSenseStage.LOCKED
                : SpiritSenseRange.stageOf(store, ref, cultivation, config);
        commandBuilder.set("#StageLabel.TextSpans", Text.of("server.customUI.cultivation.sense.stage")
                .param("stage", Text.of(stage.getTranslationKey())));

        // The sweep is looked up by the viewer's UUID; without a player ref there is no sweep.
        SpiritSenseSnapshot.Sweep sweep = viewer == null ? null : SpiritSenseSnapshot.get(viewer.getUuid());
        // The grid is drawn only when the stage is unlocked and a sweep exists; otherwise the
        // empty label says which one is missing and the here and treasure labels are hidden.
        boolean shown = stage.isUnlocked() && sweep != null;
        commandBuilder.set("#EmptyLabel.Visible", !shown);
        if (!shown) {
            commandBuilder.set("#EmptyLabel.TextSpans", Text.of(stage.isUnlocked()
                    ? "server.customUI.cultivation.sense.noSweep"
                    : "server.customUI.cultivation.sense.locked"));
            commandBuilder.set("#HereLabel.Visible", false);
            commandBuilder.set("#TreasureLabel.Visible", false);
            return;
        }

        // The reach is the grid's width in chunks, e.g. radius 3 gives 7. The age is whole
        // seconds, truncated, so 2.9 s shows as 2, and it is floored at 0 when the stamp is ahead
        // of the clock.
        commandBuilder.set("#RangeLabel.TextSpans", Text.of("server.customUI.cultivation.sense.range")
                .param("chunks", sweep.radius() * 2 + 1)
                .param("seconds", Math.max(0L, (System.currentTimeMillis() - sweep.takenAtMillis()) / 1000L)));

        // Rows run north to south, cells west to east, so row 0 is the top of the grid.
        String rowDocument = CultivationAPI.document(palette, ROW_PATH);
        String cellDocument = CultivationAPI.document(palette, CELL_PATH);
        int row = 0;
        int rich = 0;
        int dragon = 0;
        for (int dz = -sweep.radius(); dz <= sweep.radius(); dz++) {
            commandBuilder.append(GRID, rowDocument);
            String rowSelector = GRID + "[" + row++ + "] #Cells";
            int column = 0;
            for (int dx = -sweep.radius(); dx <= sweep.radius(); dx++) {
                SpiritSenseSnapshot.Cell cell = sweep.cellAt(sweep.centerChunkX() + dx, sweep.centerChunkZ() + dz);
                // Every position gets a cell, even when cellAt returns null, so the columns stay
                // aligned; a null cell is simply left blank and uncounted.
                commandBuilder.append(rowSelector, cellDocument);
                String cellSelector = rowSelector + "[" + column++ + "]";
                if (cell == null) continue;
                // The counts include the centre chunk; ordinary tiers are not counted.
                if (cell.tier() == SpiritVeinComponent.TIER_DRAGON) dragon++;
                else if (cell.tier() == SpiritVeinComponent.TIER_RICH) rich++;
                // The player's own chunk gets its own glyph whatever its tier, but still takes the
                // tier or turbid colour.
                boolean centre = dx == 0 && dz == 0;
                commandBuilder.set(cellSelector + " #Glyph.TextSpans",
                        Message.raw(centre ? "\u25C9" : glyph(cell.tier())).color(colourOf(cell)));
                commandBuilder.set(cellSelector + ".TooltipText", describe(cell, sweep.precise(), centre));
            }
        }

        // The underfoot reading is the centre chunk of the sweep; when it is missing, both the
        // here and regen labels are hidden.
        SpiritSenseSnapshot.Cell here = sweep.cellAt(sweep.centerChunkX(), sweep.centerChunkZ());
        commandBuilder.set("#HereLabel.Visible", here != null);
        if (here != null) {
            commandBuilder.set("#HereLabel.TextSpans", describe(here, sweep.precise(), true));
        }
        commandBuilder.set("#CountLabel.TextSpans", Text.of("server.customUI.cultivation.sense.counts")
                .param("rich", rich)
                .param("dragon", dragon));
        // The regen rate is shown only for a precise sense, formatted with Locale.ROOT to two
        // decimals so the separator is always a point, e.g. 0.5 becomes "0.50".
        commandBuilder.set("#RegenLabel.Visible", here != null && sweep.precise());
        if (here != null) {
            if (sweep.precise()) {
                commandBuilder.set("#RegenLabel.TextSpans", Text.of("server.customUI.cultivation.sense.regen")
                        .param("regen", String.format(Locale.ROOT, "%.2f",
                                SpiritVeinManager.regenPerSecond(here.tier()))));
            }
        }

        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // The treasure line needs the state component and an active sensed treasure. It picks
        // vault or cache wording, gives the distance in chunks and a compass point from
        // directionKey, and uses the palette accent or the dragon colour.
        boolean treasure = state != null && state.isSenseTreasureActive();
        commandBuilder.set("#TreasureLabel.Visible", treasure);
        if (treasure) {
            commandBuilder.set("#TreasureLabel.TextSpans", Text.of(state.isSenseTreasureVault()
                            ? "server.customUI.cultivation.sense.treasureVault"
                            : "server.customUI.cultivation.sense.treasureCache")
                    .param("distance", state.getSenseTreasureDistanceChunks())
                    .param("direction", Text.of(directionKey(state.getSenseTreasureDirectionDegrees())))
                    .color(CultivationPalette.hex(palette, CultivationPalette.Semantic.ACCENT, DRAGON_COLOUR)));
        }
    }

    /** A cell's line: its tier, then its fullness as a feeling or in exact Qi. */
    @Nonnull
    private static Message describe(@Nonnull SpiritSenseSnapshot.Cell cell, boolean precise, boolean here) {
        // The precise form rounds Qi and max Qi to whole numbers and turns the ratio into a
        // percent, e.g. 0.456 gives 46; the vague form gives only the quality band.
        Message text = precise
                ? Text.of("server.customUI.cultivation.sense.cellPrecise")
                        .param("qi", Math.round(cell.qi()))
                        .param("maxQi", Math.round(cell.maxQi()))
                        .param("percent", Math.round(cell.ratio() * 100f))
                : Text.of("server.customUI.cultivation.sense.cellVague")
                        .param("quality", Text.of(qualityKey(cell.ratio())));
        // The tier and clarity parameters are added to either form; for the player's own chunk the
        // whole reading is wrapped in the "here" text.
        text = text.param("tier", Text.of(tierKey(cell.tier())))
                .param("turbid", Text.of(cell.evilAligned()
                        ? "server.customUI.cultivation.sense.turbid"
                        : "server.customUI.cultivation.sense.clear"));
        return here ? Text.of("server.customUI.cultivation.sense.here").param("reading", text) : text;
    }

    @Nonnull
    private static String glyph(int tier) {
        return switch (tier) {
            case SpiritVeinComponent.TIER_DRAGON -> "\u2605";
            case SpiritVeinComponent.TIER_RICH -> "\u25C6";
            default -> "\u00B7";
        };
    }

    @Nonnull
    private static String colourOf(@Nonnull SpiritSenseSnapshot.Cell cell) {
        // Evil alignment is checked first, so the turbid colour wins over any tier colour.
        if (cell.evilAligned()) return TURBID_COLOUR;
        return switch (cell.tier()) {
            case SpiritVeinComponent.TIER_DRAGON -> DRAGON_COLOUR;
            case SpiritVeinComponent.TIER_RICH -> RICH_COLOUR;
            default -> ORDINARY_COLOUR;
        };
    }

    /** The HUD's tier wording: 1 rich, 2 dragon, otherwise ordinary. */
    @Nonnull
    private static String tierKey(int tier) {
        return switch (tier) {
            case SpiritVeinComponent.TIER_RICH -> "server.customUI.cultivation.hud.sense.tier.rich";
            case SpiritVeinComponent.TIER_DRAGON -> "server.customUI.cultivation.hud.sense.tier.dragon";
            default -> "server.customUI.cultivation.hud.sense.tier.normal";
        };
    }

    /** The HUD's quality bands for how full a vein feels. */
    @Nonnull
    private static String qualityKey(float ratio) {
        // Each band's lower bound is inclusive: 0.15 reads thin and 0.85 overflowing, and any
        // ratio above 1 is also overflowing.
        if (ratio < 0.15f) return "server.customUI.cultivation.hud.sense.quality.barren";
        if (ratio < 0.35f) return "server.customUI.cultivation.hud.sense.quality.thin";
        if (ratio < 0.6f) return "server.customUI.cultivation.hud.sense.quality.steady";
        if (ratio < 0.85f) return "server.customUI.cultivation.hud.sense.quality.ample";
        return "server.customUI.cultivation.hud.sense.quality.overflowing";
    }

    /** One of eight compass points for a bearing in degrees clockwise from north. */
    @Nonnull
    private static String directionKey(float degrees) {
        String[] points = {"north", "northEast", "east", "southEast", "south", "southWest", "west", "northWest"};
        // Rounding degrees/45 picks the nearest of the eight points and floorMod wraps it into
        // range: 350 gives 7.78, rounded to 8, which wraps to north; -100 gives -2, which wraps to
        // 6, west; 22.5 rounds up to northEast.
        int index = Math.floorMod(Math.round(degrees / 45f), points.length);
        return "server.customUI.cultivation.sense.direction." + points[index];
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull SenseEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // A nav event only opens the requested page; nothing is redrawn here.
        if (data.nav != null) {
            if (playerRef != null) {
                CultivationNav.open(store, ref, playerRef, data.nav);
            }
            return;
        }
        // Any other action is ignored without a redraw.
        if (SenseEventData.ACTION_REFRESH.equals(data.action)) {
            UICommandBuilder commandBuilder = new UICommandBuilder();
            refresh(commandBuilder, store, ref, playerRef, CultivationAPI.getPalette(store, ref));
            // Only commands are sent; the bindings from build are not resent.
            sendUpdate(commandBuilder, false);
        }
    }

    /** Event payload: the nav key or the refresh action. */
    public static class SenseEventData {
        static final String KEY_ACTION = "Action";
        static final String ACTION_REFRESH = "refresh";

        /**
         * Both fields are optional and stay null when absent; handleDataEvent checks nav first,
         * then the action.
         */
        public static final BuilderCodec<SenseEventData> CODEC = BuilderCodec.builder(
                        SenseEventData.class, SenseEventData::new)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING),
                        (data, value) -> data.nav = value, data -> data.nav)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (data, value) -> data.action = value, data -> data.action)
                .build();

        private String nav;
        private String action;
    }
}
