/*
 * Builds the dismissable Way page from DaoComprehensionConfig and the viewer's optional
 * DaoComprehensionComponent. It shows a Heavenly Dao section scaled by its current fraction, then
 * slot and cooldown labels and one row per registered Personal Dao. Rows whose Way is manifested
 * or past its threshold get an action button bound to an event carrying Action and Way.
 * handleDataEvent routes nav clicks away; otherwise it runs setAside or manifest through
 * DaoComprehensionManager, messages the player and rebuilds the page.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Text;

/**
 * The Way page: the Heavenly Dao's progress and what it does at its current fraction, then one row
 * per Personal Dao with its comprehension, whether it is manifested, how it is comprehended and
 * what it does, and a button to set a manifested Way aside or manifest a dormant one.
 */
public class DaoComprehensionUIPage extends InteractiveCustomUIPage<DaoComprehensionUIPage.WayEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/DaoComprehensionPage.ui";
    private static final String ROW_PATH = "Pages/Cultivation/PersonalDaoRow.ui";
    /**
     * Prefix of every translation key on this page; keys are formed by appending, as in KEY +
     * "slots".
     */
    private static final String KEY = "server.customUI.cultivation.way.";
    /**
     * Row container and indexed selector prefix; its visibility also doubles as the Personal Dao
     * on/off switch.
     */
    private static final String ROWS = "#WayRows";

    public DaoComprehensionUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, WayEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, CultivationNav.WAY, palette);
        }

        // Config is read once per build, and its enabled flags decide which sections appear.
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        // The component may be absent; every read below then falls back to 0, false or zero used
        // slots.
        DaoComprehensionComponent comprehension = DaoComprehensionManager.getIfPresent(store, ref);

        // Heavenly Dao: its progress, and each of its double edges at the current fraction.
        commandBuilder.set("#HeavenlySection.Visible", config.isHeavenlyDaoEnabled());
        if (config.isHeavenlyDaoEnabled()) {
            // The label shows the raw amount rounded, while the bar and the effects use the
            // fraction reported by getHeavenlyFraction.
            float heavenly = comprehension == null ? 0f : comprehension.getHeavenly();
            float fraction = DaoComprehensionManager.getHeavenlyFraction(store, ref);
            commandBuilder.set("#HeavenlyLabel.TextSpans", Text.of(KEY + "heavenly")
                    .param("amount", Math.round(heavenly))
                    .param("max", Math.round(config.getHeavenlyDaoMax())));
            commandBuilder.set("#HeavenlyBar.Value", fraction);
            // Effects scale linearly with the fraction. At 0.5 with a 40 percent Qi bonus at max,
            // Qi shows 20; with a 3.0 enlightenment multiplier at max it shows 1 + 0.5 × 2 = 2.00,
            // formatted with Locale.ROOT so the decimal point does not follow the server locale.
            commandBuilder.set("#HeavenlyEffectsLabel.TextSpans", Text.of(KEY + "heavenlyEffects")
                    .param("qi", Math.round(fraction * config.getHeavenlyDaoQiGainPercentAtMax()))
                    .param("enlightenment", String.format(Locale.ROOT, "%.2f",
                            1f + fraction * (config.getHeavenlyDaoEnlightenmentChanceMultiplierAtMax() - 1f)))
                    .param("tribulation", Math.round(fraction * config.getHeavenlyDaoTribulationDamagePercentAtMax())));
        }

        boolean personal = config.isPersonalDaoEnabled();
        // The disabled notice and the row list are toggled opposite to each other; with Personal
        // Daos off, building stops before slots, cooldown or rows.
        commandBuilder.set("#PersonalDisabledLabel.Visible", !personal);
        commandBuilder.set(ROWS + ".Visible", personal);
        if (!personal) {
            return;
        }
        int used = comprehension == null ? 0 : comprehension.getManifestedKeys().size();
        commandBuilder.set("#SlotsLabel.TextSpans", Text.of(KEY + "slots")
                .param("used", used)
                .param("max", config.getPersonalDaoMaxManifested()));
        // Remaining set-aside cooldown in milliseconds; a passed deadline or a missing component
        // gives 0 or less, which hides the label.
        long cooldownLeft = comprehension == null ? 0L : comprehension.getSetAsideCooldownUntilMillis() - System.currentTimeMillis();
        commandBuilder.set("#CooldownLabel.Visible", cooldownLeft > 0L);
        if (cooldownLeft > 0L) {
            commandBuilder.set("#CooldownLabel.TextSpans", Text.of(KEY + "cooldown")
                    .param("minutes", Math.max(1L, cooldownLeft / 60_000L)));
        }

        String rowDocument = CultivationAPI.document(palette, ROW_PATH);
        int index = 0;
        for (PersonalDao dao : DaoComprehensionManager.getPersonalDaos()) {
            String key = dao.getKey();
            // The selector takes the index before it advances and is only used after the append on
            // the next line has added the row at that position.
            String row = ROWS + "[" + index++ + "]";
            commandBuilder.append(ROWS, rowDocument);
            float amount = comprehension == null ? 0f : comprehension.getPersonalComprehension(key);
            boolean manifested = comprehension != null && comprehension.isManifested(key);
            boolean setAside = comprehension != null && comprehension.isSetAside(key);
            commandBuilder.set(row + " #NameLabel.TextSpans", dao.getName());
            commandBuilder.set(row + " #ComprehensionLabel.TextSpans", Text.of(KEY + "comprehension")
                    .param("amount", Math.round(amount))
                    .param("max", Math.round(dao.getMaxComprehension()))
                    .param("threshold", Math.round(dao.getManifestThreshold())));
            // The bar fills as amount over maximum, capped at 1, so 150 of 100 shows full.
            commandBuilder.set(row + " #ComprehensionBar.Value", Math.min(1f, amount / dao.getMaxComprehension()));
            // Precedence is manifested, then set aside, then ready when comprehension meets the
            // threshold, then dormant; a Way both set aside and past its threshold reads as set
            // aside.
            commandBuilder.set(row + " #StateLabel.TextSpans", Text.of(KEY + "state."
                    + (manifested ? "manifested" : setAside ? "setAside" : amount >= dao.getManifestThreshold() ? "ready" : "dormant")));
            commandBuilder.set(row + " #HowToLabel.TextSpans", dao.getHowToComprehend());
            // The effect receives the raw ratio, not the capped bar value, so comprehension above
            // the maximum passes a value over 1.
            commandBuilder.set(row + " #EffectLabel.TextSpans", dao.getEffect(amount / dao.getMaxComprehension()));

            // A manifested Way can be set aside; a Way past its threshold can be manifested; a
            // Way below it has nothing to press.
            boolean canAct = manifested || amount >= dao.getManifestThreshold();
            commandBuilder.set(row + " #ActionButton.Visible", canAct);
            if (canAct) {
                // A manifested Way binds the set-aside action and any other shown button binds
                // manifest, including a set-aside Way past its threshold; the Way's key travels
                // with the action so handleDataEvent can look it up.
                commandBuilder.set(row + " #ActionButton.Text", Text.of(manifested ? KEY + "setAside" : KEY + "manifest"));
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #ActionButton",
                        new EventData()
                                .append(WayEventData.KEY_ACTION, manifested ? WayEventData.ACTION_SET_ASIDE : WayEventData.ACTION_MANIFEST)
                                .append(WayEventData.KEY_WAY, key));
            }
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull WayEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Nav events are handled first and end handling, so a nav click never triggers a Way
        // action even if other fields are present.
        if (data.nav != null) {
            if (playerRef != null) {
                CultivationNav.open(store, ref, playerRef, data.nav);
            }
            return;
        }
        // Way actions need a valid player plus both Action and Way; a key that getPersonalDao
        // cannot resolve is dropped without a message.
        if (playerRef == null || !playerRef.isValid() || data.action == null || data.way == null) {
            return;
        }
        PersonalDao dao = DaoComprehensionManager.getPersonalDao(data.way);
        if (dao == null) {
            return;
        }
        DaoComprehensionManager.ChangeResult result;
        if (WayEventData.ACTION_SET_ASIDE.equals(data.action)) {
            result = DaoComprehensionManager.setAside(store, ref, playerRef, dao.getKey());
            // Only a successful set-aside sends a confirmation from this page; a successful
            // manifest sends none here.
            if (result == DaoComprehensionManager.ChangeResult.SUCCESS) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.way.playerMsg.setAside").param("dao", dao.getName()));
            }
        } else if (WayEventData.ACTION_MANIFEST.equals(data.action)) {
            result = DaoComprehensionManager.manifest(store, ref, playerRef, dao.getKey());
        } else {
            // An unrecognised action returns before rebuild, leaving the page unchanged.
            return;
        }
        if (result != DaoComprehensionManager.ChangeResult.SUCCESS) {
            // Refusals use a key ending in the ChangeResult constant's name lower-cased with
            // Locale.ROOT, so the key does not depend on the server locale.
            playerRef.sendMessage(Text.of("server.customUI.cultivation.way.refused." + result.name().toLowerCase(Locale.ROOT))
                    .param("dao", dao.getName()));
        }
        // The page is rebuilt after every recognised action, successful or refused, so the slots,
        // cooldown and buttons show the new state.
        rebuild();
    }

    public static class WayEventData {

        /**
         * Field names shared by the event bindings in build and the codec below; the two action
         * values are matched with equals in handleDataEvent.
         */
        static final String KEY_ACTION = "Action";
        static final String KEY_WAY = "Way";
        static final String ACTION_SET_ASIDE = "setAside";
        static final String ACTION_MANIFEST = "manifest";

        /** A field missing from an event stays null. */
        public static final BuilderCodec<WayEventData> CODEC = BuilderCodec
                .builder(WayEventData.class, WayEventData::new)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING), (e, s) -> e.nav = s, e -> e.nav)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .addField(new KeyedCodec<>(KEY_WAY, Codec.STRING), (e, s) -> e.way = s, e -> e.way)
                .build();

        private String nav;
        private String action;
        private String way;
    }
}
