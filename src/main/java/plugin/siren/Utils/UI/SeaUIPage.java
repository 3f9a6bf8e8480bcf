/*
 * Shows whether the player can use their Sea of Consciousness, the radius they may roam there and
 * how many of its landmarks are carved. It also offers buttons to enter or leave. build binds the
 * enter, leave and refresh buttons once, then calls refresh. refresh works out one State from the
 * current world, the Sea config and the player's realm, writes the labels and sets which button
 * shows or is enabled. handleDataEvent closes the page before passing an entry or exit request to
 * SeaOfConsciousnessManager, and any other action just reruns refresh.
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
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SeaComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Systems.SeaBoundarySystem;
import plugin.siren.Utils.Config.SeaOfConsciousnessConfig;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Text;

/**
 * Sea of Consciousness page: whether the viewer's Sea is open to them, how far they may roam in it
 * and how many of its landmarks have been carved, with buttons to enter it or leave it.
 */
public class SeaUIPage extends InteractiveCustomUIPage<SeaUIPage.SeaEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/SeaPage.ui";

    /** The page's states, from the feature switch down to standing inside one's own Sea. */
    private enum State {
        /**
         * These are checked from INSIDE down to READY in refresh, and the first one that matches
         * wins.
         */
        DISABLED,
        LOCKED,
        READY,
        INSIDE
    }

    public SeaUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, SeaEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        // The bindings are added only here. refresh never touches them, so later updates keep the
        // same three bindings.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#EnterButton",
                EventData.of(SeaEventData.KEY_ACTION, SeaEventData.ACTION_ENTER));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#LeaveButton",
                EventData.of(SeaEventData.KEY_ACTION, SeaEventData.ACTION_LEAVE));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                EventData.of(SeaEventData.KEY_ACTION, SeaEventData.ACTION_REFRESH));
        refresh(commandBuilder, store, ref);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // Without a cultivation component nothing is written, and the page keeps the document's
        // default labels and buttons.
        if (cultivation == null) {
            return;
        }
        SeaOfConsciousnessConfig config = Cultivation.getSeaOfConsciousnessConfig().get();
        World world = store.getExternalData().getWorld();
        CultivationRealm required = CultivationRealm.fromName(config.getSeaUnlockRealm());

        State state;
        // A player already standing in a Sea world is INSIDE even with the feature off or below
        // the unlock realm. DISABLED takes precedence over LOCKED, so a low-realm player sees the
        // disabled state while the switch is off.
        if (world != null && SeaOfConsciousnessManager.isSeaWorld(world.getName())) {
            // Leaving is never gated, so the state inside a Sea ignores the switch.
            state = State.INSIDE;
        } else if (!config.isEnabled()) {
            state = State.DISABLED;
        } else if (required != null && cultivation.getRealm().ordinal() < required.ordinal()) {
            state = State.LOCKED;
        } else {
            state = State.READY;
        }

        Message stateLine = switch (state) {
            case DISABLED -> Text.of("server.customUI.cultivation.sea.state.disabled");
            // required is non-null here, because LOCKED is reached only after the required != null
            // check.
            case LOCKED -> Text.of("server.customUI.cultivation.sea.state.locked")
                    .param("realm", Text.of(required.getTranslationKey()));
            case READY -> Text.of("server.customUI.cultivation.sea.state.ready");
            case INSIDE -> Text.of("server.customUI.cultivation.sea.state.inside");
        };
        commandBuilder.set("#StateLabel.TextSpans", stateLine);

        // The radius the boundary system enforces for this player right now.
        long radius = Math.round(SeaBoundarySystem.explorableRadiusBlocks(store, ref, config));
        commandBuilder.set("#RadiusLabel.TextSpans", Text.of("server.customUI.cultivation.sea.radius")
                .param("blocks", radius));

        // One landmark per realm stage from the unlock realm up; carved ones are counted from the
        // player's mask.
        SeaComponent sea = store.getComponent(ref, SeaComponent.getComponentType());
        // With no unlock realm, the count starts at QI_CONDENSATION. For example, with eight
        // realms and a first ordinal of 2, the total is 6 and ordinals 2 to 7 are checked. A
        // missing SeaComponent counts as zero carved.
        int first = required != null ? required.ordinal() : CultivationRealm.QI_CONDENSATION.ordinal();
        int total = Math.max(0, CultivationRealm.values().length - first);
        int carved = 0;
        for (int ordinal = first; ordinal < CultivationRealm.values().length; ordinal++) {
            if (sea != null && sea.isStageCarved(ordinal)) {
                carved++;
            }
        }
        commandBuilder.set("#LandmarkLabel.TextSpans", Text.of("server.customUI.cultivation.sea.landmarks")
                .param("carved", carved)
                .param("total", total));

        // Outside a Sea the enter button always shows but is enabled only when READY, so a
        // disabled or locked player sees it greyed out. Inside a Sea only the leave button shows.
        commandBuilder.set("#EnterButton.Visible", state != State.INSIDE);
        commandBuilder.set("#EnterButton.Disabled", state != State.READY);
        commandBuilder.set("#LeaveButton.Visible", state == State.INSIDE);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull SeaEventData data) {
        // A payload with no action is ignored, with no refresh.
        if (data.action == null) {
            return;
        }
        // Entering or leaving moves the player away, so the page is closed first; the manager
        // reports any refusal in chat.
        if (SeaEventData.ACTION_ENTER.equals(data.action)) {
            close();
            SeaOfConsciousnessManager.requestEntry(ref, store);
            return;
        }
        if (SeaEventData.ACTION_LEAVE.equals(data.action)) {
            close();
            SeaOfConsciousnessManager.requestExit(ref, store);
            return;
        }
        UICommandBuilder commandBuilder = new UICommandBuilder();
        refresh(commandBuilder, store, ref);
        // Only labels and buttons change, so no event builder is passed.
        sendUpdate(commandBuilder, null, false);
    }

    public static class SeaEventData {
        static final String KEY_ACTION = "Action";
        static final String ACTION_ENTER = "enter";
        static final String ACTION_LEAVE = "leave";
        static final String ACTION_REFRESH = "refresh";

        public static final BuilderCodec<SeaEventData> CODEC = BuilderCodec.builder(SeaEventData.class, SeaEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .build();

        private String action;
    }
}
