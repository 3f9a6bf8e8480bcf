/*
 * A delayed tick system visits every entity with a CultivationComponent and decides each time
 * whether the sheet should be up, from the config flag and whether the player's inventory page is
 * open. When it should be up and none exists, tick builds one SheetHud from three inputs: a
 * palette-themed UI document, an anchor from sheetAnchor and a map of text lines from sheetValues.
 * SheetHud.build appends the document, places its root and writes each line's text spans. The only
 * state kept between ticks is the HUD registered under KEY in the player's HUD manager: if it is
 * there the sheet is up, and if not it has to be built.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.HudPosition;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Shows the cultivation sheet beside the inventory: while a player has their inventory open, a
 * read-only panel with their realm, Qi, level, skill points, body tempering, race, dao root, sect
 * and techniques sits on the side opposite their corner HUD. The panel is built once each time the
 * inventory opens and removed when it closes; switching Inventory-Hud-Enabled off removes it from
 * anyone who has it up on the next tick.
 */
public class CultivationInventoryHudSystem extends DelayedEntitySystem<EntityStore> {

    /** HUD id of the sheet. */
    private static final String KEY = "plugin.siren:cultivation_inventory_hud";
    /**
     * UI document the sheet is built from; CultivationAPI.document themes it with the player's
     * palette before SheetHud appends it.
     */
    private static final String DOCUMENT_PATH = "Hud/Cultivation/CultivationInventoryHud.ui";
    /**
     * Selector of the sheet's root element. build sets its Anchor and puts it in front of every
     * value key, so " #Realm" becomes "#CultivationInventoryHud #Realm".
     */
    private static final String ROOT = "#CultivationInventoryHud";
    /**
     * Height passed to HudPosition.toAnchor when the sheet is placed in its corner.
     */
    private static final int SHEET_HEIGHT = 300;

    /**
     * Serves both as the query and as the type tick reads the cultivation data with.
     */
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    /**
     * intervalSec goes to DelayedEntitySystem and sets how often tick runs, so it also bounds how
     * late the sheet appears after the inventory opens or disappears after it closes.
     */
    public CultivationInventoryHudSystem(float intervalSec,
                                         ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Entities that have cultivation but are not players are dropped in tick, because they
        // have no Player or PlayerRef component.
        return Query.and(cultivationComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;
        // Both components are read through the command buffer; an entity missing either, or with
        // an invalid PlayerRef, is skipped without any HUD change.
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) return;

        // Both conditions must hold, and the config is read on every tick; if either is false the
        // branch below tears the sheet down.
        boolean wanted = Cultivation.getCultivationConfig().get().isInventoryHudEnabled()
                && player.getPageManager().isInventoryOpen();
        CustomUIHud current = player.getHudManager().getCustomHud(KEY);
        if (!wanted) {
            if (current != null) {
                // Removal is sent only when a sheet exists, so a closed inventory with no sheet
                // costs just the lookup above.
                player.getHudManager().removeCustomHud(playerRef, KEY);
            }
            return;
        }
        // Already up for this opening: the sheet is not redrawn while the inventory stays open.
        if (current != null) return;

        CultivationComponent cultivation = chunk.getComponent(index, cultivationComponentType);
        // If this is null, nothing is registered and current stays null, so the next tick tries
        // again.
        if (cultivation == null) return;
        CultivationPalette palette = CultivationAPI.getPalette(commandBuffer, ref);
        // Every value is gathered now and held by SheetHud, so the sheet shows a snapshot taken on
        // the tick the open inventory was first seen.
        player.getHudManager().addCustomHud(playerRef, new SheetHud(playerRef,
                CultivationAPI.document(palette, DOCUMENT_PATH), sheetAnchor(commandBuffer, ref),
                sheetValues(commandBuffer, ref, playerRef, cultivation)));
    }

    /** Mirrors the corner HUD's position left to right, so the two never overlap. */
    @Nonnull
    private static Anchor sheetAnchor(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref) {
        // A player without a settings component counts as TOP_RIGHT, so their sheet goes to
        // TOP_LEFT.
        CultivationSettingsComponent settings = commandBuffer.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        HudPosition corner = settings == null ? HudPosition.TOP_RIGHT : settings.getHudPosition();
        // Only the horizontal side flips and the vertical side stays, e.g. BOTTOM_LEFT gives
        // BOTTOM_RIGHT. As a switch expression with no default it must cover every constant, so a
        // new HudPosition will not compile until it has a mirror here.
        HudPosition opposite = switch (corner) {
            case TOP_LEFT -> HudPosition.TOP_RIGHT;
            case TOP_RIGHT -> HudPosition.TOP_LEFT;
            case BOTTOM_LEFT -> HudPosition.BOTTOM_RIGHT;
            case BOTTOM_RIGHT -> HudPosition.BOTTOM_LEFT;
        };
        return opposite.toAnchor(SHEET_HEIGHT);
    }

    /** The sheet's lines, keyed by the element they fill. */
    @Nonnull
    private static Map<String, Message> sheetValues(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                    @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                                                    @Nonnull CultivationComponent cultivation) {
        // LinkedHashMap keeps insertion order, so build writes the lines in the order they are put
        // here. Each key starts with a space because build joins it straight after ROOT to make a
        // descendant selector.
        Map<String, Message> values = new LinkedHashMap<>();
        values.put(" #Realm", Text.of("server.customUI.cultivation.inventoryHud.realm")
                .param("realm", CultivationManager.getRankLabel(commandBuffer, ref, cultivation))
                .param("stage", CultivationManager.getSubRankLabel(commandBuffer, ref, cultivation)));
        // At max level the Qi line drops its numbers. Otherwise both values are cast to int, which
        // truncates, e.g. 123.9 of 500.0 shows as 123 and 500.
        values.put(" #Qi", CultivationManager.isMaxLevel(commandBuffer, ref, cultivation)
                ? Text.of("server.customUI.cultivation.inventoryHud.qiMax")
                : Text.of("server.customUI.cultivation.inventoryHud.qi")
                        .param("qi", (int) CultivationManager.getQi(commandBuffer, ref, cultivation))
                        .param("required", (int) CultivationManager.getQiRequiredForNext(commandBuffer, ref, cultivation)));
        // Purity is rounded to the nearest whole percent, e.g. 66.5 shows as 67.
        values.put(" #Level", Text.of("server.customUI.cultivation.inventoryHud.level")
                .param("level", CultivationManager.getGlobalLevel(commandBuffer, ref, cultivation))
                .param("purity", Math.round(CultivationManager.getCurrentQiPurityPercent(cultivation))));

        // Without a skill tree the line shows 0 points and 0 unlocked nodes.
        SkillTreeComponent skills = commandBuffer.getComponent(ref, SkillTreeComponent.getComponentType());
        values.put(" #SkillPoints", Text.of("server.customUI.cultivation.inventoryHud.skillPoints")
                .param("points", skills == null ? 0 : skills.getAvailablePoints())
                .param("nodes", skills == null ? 0 : skills.getUnlockedNodeIds().size()));

        // Without a tempering component the line shows level 1, not 0.
        BodyTemperingComponent tempering = commandBuffer.getComponent(ref, BodyTemperingComponent.getComponentType());
        values.put(" #BodyTempering", Text.of("server.customUI.cultivation.inventoryHud.bodyTempering")
                .param("level", tempering == null ? 1 : tempering.getLevel()));

        RaceComponent race = commandBuffer.getComponent(ref, RaceComponent.getComponentType());
        // A missing race component and a component with no race both fall back to the shared
        // "none" text.
        PlayerRace playerRace = race == null ? null : race.getRace();
        values.put(" #Race", Text.of("server.customUI.cultivation.inventoryHud.race")
                .param("race", playerRace == null
                        ? Text.of("server.customUI.cultivation.inventoryHud.none") : playerRace.toMessage()));

        DaoComponent dao = commandBuffer.getComponent(ref, DaoComponent.getComponentType());
        // Same fallback as race when there is no dao component or no element has been chosen.
        DaoElement element = dao == null ? null : dao.getChosenElement();
        values.put(" #Dao", Text.of("server.customUI.cultivation.inventoryHud.dao")
                .param("element", element == null
                        ? Text.of("server.customUI.cultivation.inventoryHud.none") : Text.of(element.getTranslationKey())));

        // The sect is looked up by the player's UUID in SectManager, not on the entity; its name
        // is shown raw, untranslated.
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        values.put(" #Sect", Text.of("server.customUI.cultivation.inventoryHud.sect")
                .param("sect", sect == null
                        ? Text.of("server.customUI.cultivation.inventoryHud.none") : Message.raw(sect.getName())));

        TechniqueComponent techniques = commandBuffer.getComponent(ref, TechniqueComponent.getComponentType());
        // Shows how many technique ids are learned, or 0 without the component.
        values.put(" #Techniques", Text.of("server.customUI.cultivation.inventoryHud.techniques")
                .param("count", techniques == null ? 0 : techniques.getLearnedTechniqueIds().size()));
        return values;
    }

    /** The sheet itself: built from values taken when the inventory opened. */
    private static final class SheetHud extends CustomUIHud {
        /**
         * Already themed with the palette in tick; build appends it unchanged.
         */
        private final String document;
        private final Anchor anchor;
        private final Map<String, Message> values;

        private SheetHud(@Nonnull PlayerRef playerRef, @Nonnull String document, @Nonnull Anchor anchor,
                         @Nonnull Map<String, Message> values) {
            // KEY ties this instance to the getCustomHud lookup and removeCustomHud call in tick.
            super(playerRef, KEY);
            this.document = document;
            this.anchor = anchor;
            this.values = values;
        }

        @Override
        protected void build(@Nonnull UICommandBuilder commandBuilder) {
            // The document goes in first so the root element exists before its Anchor and text
            // spans are set.
            commandBuilder.append(document);
            commandBuilder.setObject(ROOT + ".Anchor", anchor);
            for (Map.Entry<String, Message> value : values.entrySet()) {
                // Each entry sets one element's TextSpans, e.g. key " #Qi" targets
                // "#CultivationInventoryHud #Qi".
                commandBuilder.set(ROOT + value.getKey() + ".TextSpans", value.getValue());
            }
        }
    }
}
