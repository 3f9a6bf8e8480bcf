/*
 * A dismissable hub page: build appends the palette-styled page document, adds the shared
 * navigation and a weapon spirit card when the viewer's PlayerRef is valid, and binds each
 * launcher button to send a Target string. The client's events are decoded by MiscEventData.CODEC
 * and handled in handleDataEvent. A Nav value takes priority and goes to CultivationNav.open;
 * otherwise Target chooses land entry, heavenly realm entry, or opening another custom page
 * through the player's page manager. The TARGET_* strings are the contract between the button
 * bindings and the switch, so a new launcher needs a constant, a bindLauncher call and a case.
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
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Commands.LandCmd;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmNotices;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritTemperament;

/**
 * The type argument ties the events this page receives to MiscEventData, which the codec passed to
 * the superclass decodes.
 */
public class MiscUIPage extends InteractiveCustomUIPage<MiscUIPage.MiscEventData> {

    /**
     * Combined with the viewer's palette by CultivationAPI.document; the resulting command is
     * appended first in build, before any set calls that target its elements.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/MiscPage.ui";

    public MiscUIPage(@Nonnull PlayerRef playerRef) {
        // CanDismiss lets the player close the page; the codec turns each client event payload
        // into a MiscEventData before handleDataEvent runs.
        super(playerRef, CustomPageLifetime.CanDismiss, MiscEventData.CODEC);
    }

    @Override
    public void build(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull Store<EntityStore> store
    ) {
        // The palette is fetched once and handed both to the document and to the navigation bar,
        // so the two are styled from the same value.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
        // With no valid viewer, the navigation and the weapon spirit card are skipped, but the
        // launcher bindings below are still registered.
        if (viewer != null && viewer.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, viewer, "misc", palette);
            buildWeaponSpiritCard(commandBuilder, store, ref, viewer);
        }

        // Each binding carries only a Target value; the Nav branch in handleDataEvent is not fed
        // by any binding made in this method.
        bindLauncher(eventBuilder, "#OpenRankingsButton", MiscEventData.TARGET_RANKINGS);
        bindLauncher(eventBuilder, "#OpenSectButton", MiscEventData.TARGET_SECT);
        bindLauncher(eventBuilder, "#OpenLandButton", MiscEventData.TARGET_LAND);
        bindLauncher(eventBuilder, "#OpenMarketButton", MiscEventData.TARGET_MARKET);
        bindLauncher(eventBuilder, "#OpenAscensionButton", MiscEventData.TARGET_ASCENSION);
        bindLauncher(eventBuilder, "#OpenCelestialButton", MiscEventData.TARGET_CELESTIAL);
        bindLauncher(eventBuilder, "#OpenTideButton", MiscEventData.TARGET_TIDE);
        bindLauncher(eventBuilder, "#OpenFormationsButton", MiscEventData.TARGET_FORMATIONS);
        bindLauncher(eventBuilder, "#OpenBountyButton", MiscEventData.TARGET_BOUNTY);
        bindLauncher(eventBuilder, "#OpenQuestButton", MiscEventData.TARGET_QUEST);
        bindLauncher(eventBuilder, "#OpenAbodeButton", MiscEventData.TARGET_ABODE);
        bindLauncher(eventBuilder, "#OpenHeavenButton", MiscEventData.TARGET_HEAVEN);
        bindLauncher(eventBuilder, "#OpenSeaButton", MiscEventData.TARGET_SEA);
        bindLauncher(eventBuilder, "#OpenCompassButton", MiscEventData.TARGET_COMPASS);
    }

    private static void buildWeaponSpiritCard(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef viewer
    ) {
        // When no held item is located, stack stays null and is passed to the CultivationAPI
        // getters as is.
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        ItemStack stack = held != null ? held.stack() : null;

        boolean awakened = CultivationAPI.isWeaponSpiritAwakened(stack);
        // These three visibility flags are set before the early return, so a held item without an
        // awakened spirit shows only the empty label.
        commandBuilder.set("#RowWeaponSpirit #WeaponSpiritEmptyLabel.Visible", !awakened);
        commandBuilder.set("#RowWeaponSpirit #WeaponSpiritBody.Visible", awakened);
        commandBuilder.set("#RowWeaponSpirit #WeaponSpiritLevelLabel.Visible", awakened);
        if (!awakened) {
            return;
        }

        // All of these values are read from the held stack, except devotionMax, which takes no
        // argument and is the same for every item.
        int level = CultivationAPI.getWeaponSpiritLevel(stack);
        String name = CultivationAPI.getWeaponSpiritName(stack);
        WeaponSpiritTemperament temperament = CultivationAPI.getWeaponSpiritTemperament(stack);
        float devotion = CultivationAPI.getWeaponSpiritDevotion(stack);
        float devotionMax = CultivationAPI.getWeaponSpiritDevotionMax();
        int nextPerkLevel = CultivationAPI.getWeaponSpiritNextPerkLevel(stack);
        String bondedTechniqueId = CultivationAPI.getWeaponSpiritBondedTechnique(stack);

        // For example, level 4 shows as "Lv.4".
        commandBuilder.set("#RowWeaponSpirit #WeaponSpiritLevelLabel.Text", "Lv." + level);
        // A name that is empty or only whitespace falls back to the translated unnamed text
        // instead of showing a blank label.
        commandBuilder.set(
                "#RowWeaponSpirit #WeaponSpiritNameLabel.TextSpans",
                name.isBlank() ? Text.of("server.cultivation.weaponSpirit.unnamed") : Message.raw(name));
        // A null temperament leaves the label empty rather than hiding it.
        commandBuilder.set(
                "#RowWeaponSpirit #WeaponSpiritTemperamentLabel.TextSpans",
                temperament == null
                        ? Message.raw("")
                        : Text.of("server.customUI.cultivation.misc.weaponSpiritTemperament")
                                .param("temperament", Text.of(temperament.getTranslationKey())));
        // Math.round on a float gives an int, so a devotion of 12.6 out of 100.0 shows as 13 /
        // 100.
        commandBuilder.set(
                "#RowWeaponSpirit #WeaponSpiritDevotionLabel.TextSpans",
                Text.of("server.customUI.cultivation.misc.weaponSpiritDevotion")
                        .param("devotion", Math.round(devotion))
                        .param("devotionMax", Math.round(devotionMax)));
        // The bar takes a fraction capped at 1, and a max of zero or below gives 0 instead of
        // dividing; for example 30 of 100 gives 0.3, and 150 of 100 gives 1.
        commandBuilder.set(
                "#RowWeaponSpirit #WeaponSpiritDevotionBar.Value",
                devotionMax <= 0f ? 0f : Math.min(1f, devotion / devotionMax));
        // A next perk level of zero or below is taken to mean no perks remain, and the
        // all-unlocked text is shown instead.
        commandBuilder.set(
                "#RowWeaponSpirit #WeaponSpiritNextPerkLabel.TextSpans",
                nextPerkLevel > 0
                        ? Text.of("server.customUI.cultivation.misc.weaponSpiritNextPerk")
                                .param("level", nextPerkLevel)
                        : Text.of("server.customUI.cultivation.misc.weaponSpiritAllPerksUnlocked"));
        // A null id skips the lookup; if the id is present but fromId returns null, the
        // no-bonded-art text is shown as well.
        Technique bondedTechnique = bondedTechniqueId != null ? Technique.fromId(bondedTechniqueId) : null;
        commandBuilder.set(
                "#RowWeaponSpirit #WeaponSpiritBondedArtLabel.TextSpans",
                bondedTechnique != null
                        ? Text.of("server.customUI.cultivation.misc.weaponSpiritBondedArt")
                                .param("art", bondedTechnique.toNameMessage())
                        : Text.of("server.customUI.cultivation.misc.weaponSpiritNoBondedArt"));

        // Recent voice lines are looked up by the viewer's UUID, not by the held item.
        List<Message> recent = CultivationAPI.getWeaponSpiritRecentVoiceLines(viewer.getUuid());
        commandBuilder.set("#RowWeaponSpirit #WeaponSpiritVoiceLog.Visible", !recent.isEmpty());
        // Show the last three voice lines, oldest first.
        for (int i = 0; i < 3; i++) {
            // The three slots map to the last three list entries. With 5 lines, slots 1 to 3 show
            // indices 2, 3 and 4. With 2 lines, slot 1 gets index -1 and is hidden, and slots 2
            // and 3 show indices 0 and 1.
            int sourceIndex = recent.size() - 3 + i;
            boolean lineVisible = sourceIndex >= 0;
            String selector = "#RowWeaponSpirit #WeaponSpiritVoiceLine" + (i + 1);
            commandBuilder.set(selector + ".Visible", lineVisible);
            // Every slot's text is written on each build, with an empty message for hidden slots,
            // so a line left over from an earlier build never stays behind.
            commandBuilder.set(
                    selector + ".TextSpans",
                    lineVisible ? recent.get(sourceIndex) : Message.raw(""));
        }
    }

    /**
     * Registers an Activating binding whose payload is {Target: target}, keyed by the same
     * KEY_TARGET the codec reads.
     */
    private static void bindLauncher(
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull String selector,
            @Nonnull String target
    ) {
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                selector,
                EventData.of(MiscEventData.KEY_TARGET, target)
        );
    }

    @Override
    public void handleDataEvent(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull MiscEventData data
    ) {
        // Nav is checked before Target, so an event carrying both only navigates.
        if (data.nav != null) {
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
            return;
        }
        // Events with neither Nav nor Target set do nothing.
        if (data.target == null) {
            return;
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Every Target branch needs a valid PlayerRef, so an invalid one drops the event before
        // any branch runs.
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        // Land and heaven go through their own entry points instead of a page.
        if (MiscEventData.TARGET_LAND.equals(data.target)) {
            World world = store.getExternalData().getWorld();
            // Land opens for the player's current position in the world taken from the store's
            // external data, not as a page.
            LandCmd.openForCurrentPosition(store, ref, playerRef, world);
            return;
        }
        if (MiscEventData.TARGET_HEAVEN.equals(data.target)) {
            World world = store.getExternalData().getWorld();
            // Whether the player is already in a heavenly world is checked by world name; if so,
            // the player gets a notice instead of a new entry request.
            if (HeavenlyRealmManager.isHeavenlyWorld(world.getName())) {
                HeavenlyRealmNotices.alreadyThere(playerRef);
                return;
            }
            HeavenlyRealmManager.requestEntry(ref, store);
            return;
        }
        // The page manager is reached through the Player component, so without it no page can be
        // opened.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }
        // A target string that matches no case falls through silently, leaving the current page
        // open.
        switch (data.target) {
            case MiscEventData.TARGET_RANKINGS:
                player.getPageManager().openCustomPage(ref, store,
                        new CultivationRankingsUIPage(playerRef));
                break;
            case MiscEventData.TARGET_SECT:
                player.getPageManager().openCustomPage(ref, store,
                        new SectUIPage(playerRef));
                break;
            case MiscEventData.TARGET_MARKET:
                player.getPageManager().openCustomPage(ref, store,
                        new MarketUIPage(playerRef));
                break;
            case MiscEventData.TARGET_ASCENSION:
                player.getPageManager().openCustomPage(ref, store,
                        new AscensionUIPage(playerRef));
                break;
            case MiscEventData.TARGET_CELESTIAL:
                player.getPageManager().openCustomPage(ref, store,
                        new CelestialUIPage(playerRef));
                break;
            case MiscEventData.TARGET_TIDE:
                player.getPageManager().openCustomPage(ref, store,
                        new TideUIPage(playerRef));
                break;
            case MiscEventData.TARGET_FORMATIONS:
                player.getPageManager().openCustomPage(ref, store,
                        new FormationsUIPage(playerRef));
                break;
            case MiscEventData.TARGET_BOUNTY:
                player.getPageManager().openCustomPage(ref, store,
                        new BountyUIPage(playerRef));
                break;
            case MiscEventData.TARGET_QUEST:
                player.getPageManager().openCustomPage(ref, store,
                        new QuestLogUIPage(playerRef));
                break;
            case MiscEventData.TARGET_ABODE:
                player.getPageManager().openCustomPage(ref, store,
                        new AbodeUIPage(playerRef));
                break;
            case MiscEventData.TARGET_SEA:
                player.getPageManager().openCustomPage(ref, store,
                        new SeaUIPage(playerRef));
                break;
            case MiscEventData.TARGET_COMPASS:
                player.getPageManager().openCustomPage(ref, store,
                        new CompassUIPage(playerRef));
                break;
        }
    }

    /**
     * Decoded payload of a client event; either field may be null, and handleDataEvent checks both
     * before using them.
     */
    public static class MiscEventData {
        /**
         * Shared by the codec field and by bindLauncher's EventData, so the sent key and the
         * decoded key cannot drift apart.
         */
        static final String KEY_TARGET = "Target";
        /**
         * Each value must match a case in handleDataEvent, or be one of the land and heaven
         * targets handled before the switch.
         */
        static final String TARGET_RANKINGS = "rankings";
        static final String TARGET_SECT = "sect";
        static final String TARGET_LAND = "land";
        static final String TARGET_MARKET = "market";
        static final String TARGET_ASCENSION = "ascension";
        static final String TARGET_CELESTIAL = "celestial";
        static final String TARGET_TIDE = "tide";
        static final String TARGET_FORMATIONS = "formations";
        static final String TARGET_BOUNTY = "bounty";
        static final String TARGET_QUEST = "quest";
        static final String TARGET_ABODE = "abode";
        static final String TARGET_HEAVEN = "heaven";
        static final String TARGET_SEA = "sea";
        static final String TARGET_COMPASS = "compass";

        /**
         * Two string fields, Target and Nav, are decoded by lambdas that assign straight to the
         * private fields; MiscEventData::new supplies the empty instance they fill.
         */
        public static final BuilderCodec<MiscEventData> CODEC =
                BuilderCodec.<MiscEventData>builder(MiscEventData.class, MiscEventData::new)
                        .addField(new KeyedCodec<>(KEY_TARGET, Codec.STRING),
                                (e, s) -> e.target = s, e -> e.target)
                        .addField(new KeyedCodec<>("Nav", Codec.STRING),
                                (e, s) -> e.nav = s, e -> e.nav)
                        .build();

        /**
         * Set only through the codec; the page never assigns these itself.
         */
        private String target;
        private String nav;
    }
}
