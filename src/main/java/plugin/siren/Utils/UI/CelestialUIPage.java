/*
 * Renders the celestial events page: a status line and an effect line for the running event, then
 * one row per event type. The status line shows either the running event, a disabled notice, or
 * the wait until the next event. build appends the document, binds the refresh button and calls
 * refresh. handleDataEvent answers any event by running refresh into a new command builder and
 * sending the result. refresh reads everything from CelestialManager and the celestial config on
 * each call, so the page keeps no state of its own.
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.Utils.Celestial.CelestialEventType;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Config.CelestialConfig;
import plugin.siren.Utils.Text;

/**
 * Celestial events page: the event running now (with its time left and what it does to the
 * viewer) or the wait until the next one, and one row per known event type with its share of the
 * natural rolls and its length.
 */
public class CelestialUIPage extends InteractiveCustomUIPage<CelestialUIPage.CelestialEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/CelestialPage.ui";
    private static final String ROW_PATH = "Pages/Cultivation/CelestialEventRow.ui";
    /**
     * Default colour for the running event's name when the palette has no accent.
     */
    private static final String ACCENT_COLOR = "#D9A63E";

    public CelestialUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, CelestialEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                EventData.of(CelestialEventData.KEY_ACTION, CelestialEventData.ACTION_REFRESH));
        refresh(commandBuilder, store, ref, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref, @Nullable CultivationPalette palette) {
        CelestialConfig config = Cultivation.getCelestialConfig().get();
        // Null when no event is running.
        CelestialEventType active = CelestialManager.active();

        Message status;
        // A running event is checked before the enabled flag, so an event still running after the
        // feature is turned off keeps showing its timer.
        if (active != null) {
            status = Text.of("server.customUI.cultivation.celestial.active")
                    .param("event", Text.of(active.nameKey()).color(
                            CultivationPalette.hex(palette, CultivationPalette.Semantic.ACCENT, ACCENT_COLOR)))
                    .param("minutes", minutesCeil(CelestialManager.activeRemainingMillis()));
        } else if (!config.isCelestialEnabled()) {
            status = Text.of("server.customUI.cultivation.celestial.disabled");
        } else {
            status = Text.of("server.customUI.cultivation.celestial.idle")
                    .param("minutes", minutesCeil(CelestialManager.nextEventInMillis()));
        }
        commandBuilder.set("#StatusLabel.TextSpans", status);

        // Only a running event can have an effect line, and effectLine still returns null for ids
        // it does not list.
        Message effect = active == null ? null : effectLine(active, config, store, ref);
        commandBuilder.set("#EffectLabel.Visible", effect != null);
        if (effect != null) {
            commandBuilder.set("#EffectLabel.TextSpans", effect);
        }

        // Sorted by id so the rows keep their order between refreshes.
        List<CelestialEventType> types = new ArrayList<>(CelestialManager.allTypes());
        types.sort(Comparator.comparing(CelestialEventType::id));
        // Sums only enabled types with positive weight, the same test each row uses to decide
        // whether it shows a share.
        float totalWeight = 0f;
        for (CelestialEventType type : types) {
            if (type.enabled() && type.weight() > 0f) {
                totalWeight += type.weight();
            }
        }
        commandBuilder.clear("#EventList");
        String rowDocument = CultivationAPI.document(palette, ROW_PATH);
        for (int i = 0; i < types.size(); i++) {
            CelestialEventType type = types.get(i);
            String row = "#EventList[" + i + "]";
            commandBuilder.append("#EventList", rowDocument);
            commandBuilder.set(row + " #EventName.TextSpans", Text.of(type.nameKey()));
            // The float duration is rounded to whole minutes, e.g. 12.6 reads 13.
            commandBuilder.set(row + " #EventDuration.TextSpans", Text.of("server.customUI.cultivation.celestial.duration")
                    .param("minutes", Math.round(type.durationMinutes())));
            // totalWeight above zero keeps the share's division from dividing by zero.
            boolean rolls = type.enabled() && type.weight() > 0f && totalWeight > 0f;
            // The share of natural rolls, e.g. weights 3 of a total 8 read 38 percent. Types that
            // never roll on their own (the boss omen, disabled ones) say so instead.
            commandBuilder.set(row + " #EventChance.TextSpans", rolls
                    ? Text.of("server.customUI.cultivation.celestial.chance")
                            .param("percent", Math.round(100f * type.weight() / totalWeight))
                    : Text.of("server.customUI.cultivation.celestial.noRoll"));
            // Exactly the row whose id equals the running event's id shows the badge.
            commandBuilder.set(row + " #ActiveBadge.Visible", active != null && active.id().equals(type.id()));
        }
    }

    /** What the running event means for the viewer; null for an event with no effect of its own. */
    @Nullable
    private static Message effectLine(@Nonnull CelestialEventType active, @Nonnull CelestialConfig config,
                                      @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // Matches the id against the type constants; an unlisted id yields null and the label is
        // hidden.
        return switch (active.id()) {
            case CelestialEventType.SPIRIT_TIDE_ID -> Text.of("server.customUI.cultivation.celestial.effect.spiritTide")
                    .param("multiplier", String.format("%.1f", CelestialManager.veinRegenMultiplier()));
            case CelestialEventType.METEOR_SHOWER_ID -> Text.of("server.customUI.cultivation.celestial.effect.meteorShower")
                    .param("percent", Math.round(config.getMeteorShowerSiteDensityPercent()));
            case CelestialEventType.BLOOD_MOON_ID -> {
                // The multiplier depends on the viewer's path, so two viewers can see different
                // percentages.
                CultivationPath path = CultivationAPI.getPath(store, ref);
                // The viewer's own multiplier, e.g. 1.25 reads +25 percent and 0.85 reads -15.
                int percent = Math.round((CelestialManager.pathCombatMultiplier(path) - 1f) * 100f);
                yield Text.of("server.customUI.cultivation.celestial.effect.bloodMoon")
                        .param("percent", (percent > 0 ? "+" : "") + percent);
            }
            case CelestialEventType.STARFALL_CONVERGENCE_ID -> Text.of("server.customUI.cultivation.celestial.effect.starfallConvergence")
                    .param("multiplier", String.format("%.1f", CelestialManager.enlightenmentChanceMultiplier()));
            default -> null;
        };
    }

    /** Whole minutes, rounded up, so 30 s left reads 1. */
    private static long minutesCeil(long millis) {
        // A negative remaining time is clamped and reads 0.
        return (Math.max(0L, millis) + 59_999L) / 60_000L;
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull CelestialEventData data) {
        // Refresh is the only action.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        refresh(commandBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        // No event builder is passed because refresh adds no bindings.
        sendUpdate(commandBuilder, null, false);
    }

    /**
     * Decodes only Action, which handleDataEvent never reads.
     */
    public static class CelestialEventData {
        static final String KEY_ACTION = "Action";
        static final String ACTION_REFRESH = "refresh";

        public static final BuilderCodec<CelestialEventData> CODEC = BuilderCodec.builder(CelestialEventData.class, CelestialEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .build();

        private String action;
    }
}
