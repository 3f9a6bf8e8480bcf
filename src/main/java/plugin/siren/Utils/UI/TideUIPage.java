/*
 * Builds a read-only Beast Tide status page and redraws it when the player asks. build appends the
 * themed document, binds the refresh button and calls refresh. handleDataEvent reruns refresh into
 * a new command builder and sends it as an update. Each refresh reads the tide config and the
 * active assaults again, writes the status line, clears the assault list and refills it through
 * buildRow, then shows or hides the viewer's sect suppression line.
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

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.TideConfig;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.Tide.TideAssault;

/**
 * Beast Tide status page: whether tides are on and when the next natural one may come, one row per
 * running tide (its target, phase, wave, the defence's integrity and the beacon's health), and
 * whether the viewer's own sect hall is still suppressed after an overrun.
 */
public class TideUIPage extends InteractiveCustomUIPage<TideUIPage.TideEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/TidePage.ui";
    private static final String ROW_PATH = "Pages/Cultivation/TideAssaultRow.ui";
    /**
     * Passed with the NEGATIVE palette colour to CultivationPalette.hex for the suppression line.
     */
    private static final String NEGATIVE_COLOR = "#D65C5C";

    /**
     * The page may be dismissed by the player, and posted events are decoded with
     * TideEventData.CODEC.
     */
    public TideUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, TideEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        // Pressing the refresh button posts Action = "refresh", which handleDataEvent answers.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                EventData.of(TideEventData.KEY_ACTION, TideEventData.ACTION_REFRESH));
        refresh(commandBuilder, store, ref, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref, @Nullable CultivationPalette palette) {
        // Read on every refresh, so a config change shows on the next press.
        TideConfig config = Cultivation.getTideConfig().get();
        List<TideAssault> assaults = BeastTideManager.activeAssaults();

        Message status;
        // The disabled message wins even while assaults are still listed below it.
        if (!config.isTideEnabled()) {
            status = Text.of("server.customUI.cultivation.tide.disabled");
        } else if (assaults.isEmpty()) {
            // Whole minutes, rounded up, so a tide due in 30 s reads "1".
            long minutes = (BeastTideManager.nextTideInMillis() + 59_999L) / 60_000L;
            // For example, 60 000 ms gives (60 000 + 59 999) / 60 000 = 1, 60 001 ms gives 2, and
            // 0 ms stays 0.
            status = Text.of("server.customUI.cultivation.tide.idle").param("minutes", minutes);
        } else {
            status = Text.of("server.customUI.cultivation.tide.active").param("count", assaults.size());
        }
        commandBuilder.set("#StatusLabel.TextSpans", status);

        // Cleared first because a refresh sent as an update would otherwise add rows after the old
        // ones, and the "[i]" selectors assume the list starts empty.
        commandBuilder.clear("#AssaultList");
        commandBuilder.set("#EmptyLabel.Visible", assaults.isEmpty());
        String rowDocument = CultivationAPI.document(palette, ROW_PATH);
        for (int i = 0; i < assaults.size(); i++) {
            commandBuilder.append("#AssaultList", rowDocument);
            buildRow(commandBuilder, "#AssaultList[" + i + "]", assaults.get(i), config, palette);
        }

        buildSuppression(commandBuilder, store, ref, palette);
    }

    private static void buildRow(@Nonnull UICommandBuilder commandBuilder, @Nonnull String row,
                                 @Nonnull TideAssault assault, @Nonnull TideConfig config,
                                 @Nullable CultivationPalette palette) {
        // Any kind other than SECT_HALL is labelled as a cave abode.
        String kindKey = assault.getTarget().kind() == TideAssault.Kind.SECT_HALL
                ? "server.customUI.cultivation.tide.kind.sectHall"
                : "server.customUI.cultivation.tide.kind.caveAbode";
        commandBuilder.set(row + " #TargetLabel.TextSpans", Text.of(kindKey).param("name", assault.getDisplayName()));
        commandBuilder.set(row + " #PhaseLabel.TextSpans", Text.of(phaseKey(assault)));
        commandBuilder.set(row + " #WaveLabel.TextSpans", Text.of("server.customUI.cultivation.tide.wave")
                .param("wave", assault.getCurrentWaveIndex())
                .param("waveCount", assault.getWaveCount())
                .param("beasts", assault.getLiveBeastCount()));

        // A floor of 1 keeps the bar's division finite even if the config gives zero or less.
        float integrityMax = Math.max(1f, config.getAssaultIntegrityMax());
        float integrity = assault.getIntegrity();
        commandBuilder.set(row + " #IntegrityLabel.TextSpans", Text.of("server.customUI.cultivation.tide.integrity")
                .param("integrity", Math.round(integrity))
                .param("max", Math.round(integrityMax)));
        // The bar is clamped to 0..1 while the label is not; integrity 150 against a max of 100
        // reads "150/100" with a full bar.
        commandBuilder.set(row + " #IntegrityBar.Value", Math.max(0f, Math.min(1f, integrity / integrityMax)));

        // The beacon line shows only once the beacon has risen.
        boolean beaconUp = assault.getBeaconPosition() != null;
        commandBuilder.set(row + " #BeaconLabel.Visible", beaconUp);
        if (beaconUp) {
            Message beacon = Text.of("server.customUI.cultivation.tide.beacon")
                    .param("health", Math.round(assault.getBeaconHealth()))
                    .param("max", Math.round(Math.max(1f, config.getBeaconMaxHealth())));
            // A beacon at zero health or below is tinted with the positive palette colour, falling
            // back to "#5CD68A".
            commandBuilder.set(row + " #BeaconLabel.TextSpans", assault.getBeaconHealth() <= 0f
                    ? beacon.color(CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, "#5CD68A"))
                    : beacon);
        }
    }

    /** Warning, assault, or the outcome of a resolved tide. */
    @Nonnull
    private static String phaseKey(@Nonnull TideAssault assault) {
        // A result key is used only once the assault is in RESOLUTION with a result set; otherwise
        // the phase key is used.
        TideAssault.Result result = assault.getResult();
        if (assault.getPhase() == TideAssault.Phase.RESOLUTION && result != null) {
            // Locale.ROOT keeps the lower-cased key the same whatever the server's default locale.
            return "server.customUI.cultivation.tide.result." + result.name().toLowerCase(Locale.ROOT);
        }
        return "server.customUI.cultivation.tide.phase." + assault.getPhase().name().toLowerCase(Locale.ROOT);
    }

    /** The viewer's own sect hall suppression, shown only while one is in force. */
    private static void buildSuppression(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref, @Nullable CultivationPalette palette) {
        // With no player or no sect, remaining stays 0 and the label is hidden, so sect is
        // non-null inside the branch below.
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        Sect sect = player == null ? null : SectManager.getSectOf(player.getUuid());
        long remaining = sect == null ? 0L : BeastTideManager.suppressionRemainingMillis(sect.getName());
        commandBuilder.set("#SuppressionLabel.Visible", remaining > 0L);
        if (remaining > 0L) {
            // Minutes are rounded up as in the idle status line, so any time left shows at least
            // 1.
            commandBuilder.set("#SuppressionLabel.TextSpans", Text.of("server.customUI.cultivation.tide.suppressed")
                    .param("sect", sect.getName())
                    .param("minutes", (remaining + 59_999L) / 60_000L)
                    .color(CultivationPalette.hex(palette, CultivationPalette.Semantic.NEGATIVE, NEGATIVE_COLOR)));
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull TideEventData data) {
        // Refresh is the only action; any event re-reads the tides.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        refresh(commandBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        // Unlike build, this sends only a partial update, which is why refresh clears the list
        // before appending rows.
        sendUpdate(commandBuilder, null, false);
    }

    /**
     * The only field is the action, which handleDataEvent does not read.
     */
    public static class TideEventData {
        static final String KEY_ACTION = "Action";
        static final String ACTION_REFRESH = "refresh";

        public static final BuilderCodec<TideEventData> CODEC = BuilderCodec.builder(TideEventData.class, TideEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .build();

        private String action;
    }
}
