/*
 * Tests that drive the progression pages and the HUD through console commands and simulated
 * clicks, then check which page is open, the values in its view, and the components a click
 * changed. Each test joins a player under its own name, and the ProgressionSupport helpers look
 * that player up by name. Console.run takes several commands in one call, runs them in order and
 * returns their combined output as text, which some assertions search. A test that changes the
 * shared config restores it in a finally block. The text helper at the end turns view values into
 * plain strings for comparison.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.ProgressionSupport.cultivation;
import static plugin.siren.ProgressionSupport.get;
import static plugin.siren.ProgressionSupport.join;
import static plugin.siren.ProgressionSupport.page;
import static plugin.siren.ProgressionSupport.player;
import static plugin.siren.ProgressionSupport.setRealm;
import static plugin.siren.ProgressionSupport.settings;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.UiView;

import org.junit.jupiter.api.Test;

import plugin.siren.ECS.CultivationDifficulty;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.UI.CultivationAdminUIPage;
import plugin.siren.Utils.UI.CultivationHud;
import plugin.siren.Utils.UI.CultivationInfoUIPage;
import plugin.siren.Utils.UI.CultivationSettingsUIPage;
import plugin.siren.Utils.UI.CultivationStatsUIPage;
import plugin.siren.Utils.UI.IdentityUIPage;
import plugin.siren.Utils.UI.ProfilesUIPage;
import plugin.siren.Utils.UI.SkillTreeUIPage;
import plugin.siren.Utils.UI.SpiritSenseUIPage;

/** The progression pages and the HUD, driven by clicks as a player would. */
class ProgressionPagesTest {

	@Test
	void statsPageShowsTheRealmAndNavigates() {
		join("StatsAnn");
		Console.run("/cultivation");
		assertInstanceOf(CultivationStatsUIPage.class, page("StatsAnn"));
		// Only a "0" somewhere in the Qi label is required, which a freshly joined player is
		// expected to show.
		assertTrue(text(page("StatsAnn").getView(), "#QiLabel.TextSpans").contains("0"));
		ProgressionSupport.clickNav("StatsAnn", "settings");
		assertInstanceOf(CultivationSettingsUIPage.class, page("StatsAnn"));
		// A click on a selector with no bound event does not throw; Console reports it in its
		// output, and that report is what is checked.
		assertTrue(Console.run("click #NoSuchButton").contains("no event bound to #NoSuchButton"));
	}

	@Test
	void settingsPageSavesTheDifficultyAndHudSwitch() {
		join("SetPageAnn");
		// The click carries Difficulty=DIFFICULT as event data, and the settings component is
		// expected to hold that tier afterwards.
		Console.run("/cultivation settings", "click #DifficultySelect #Input @Difficulty=DIFFICULT");
		assertEquals(CultivationDifficulty.DIFFICULT, settings("SetPageAnn").getDifficulty());
		// An unknown tier falls back to the default one.
		Console.run("click #DifficultySelect #Input @Difficulty=NOPE");
		assertEquals(CultivationDifficulty.DEFAULT, settings("SetPageAnn").getDifficulty());
		// Switching the HUD off both saves the flag and removes the custom HUD registered under
		// CultivationHud.KEY, so the lookup below returns null.
		Console.run("click #HudToggle #CheckBox @HudEnabled=false");
		assertFalse(settings("SetPageAnn").isHudEnabled());
		assertEquals(null, get("SetPageAnn", Player.getComponentType()).getHudManager().getCustomHud(CultivationHud.KEY));
	}

	@Test
	void profilesPageCreatesAProfile() {
		join("ProfPageAnn");
		Console.run("/cultivation settings", "click #ProfilesButton");
		assertInstanceOf(ProfilesUIPage.class, page("ProfPageAnn"));
		Console.run("click #NewProfileButton @Name=Alt");
		var profiles = get("ProfPageAnn", CultivationProfilesComponent.getComponentType());
		// Two profiles are expected: the one a joined player already has at index 0, plus "Alt" at
		// index 1.
		assertEquals(2, profiles.getProfileCount());
		assertEquals("Alt", profiles.getProfile(1).getName());
	}

	@Test
	void skillTreePageUnlocksTheClickedNode() {
		join("TreePageAnn");
		SkillTreeComponent tree = get("TreePageAnn", SkillTreeComponent.getComponentType());
		// Exactly one point is granted, so zero available points after the unlock shows that
		// vitality_1 cost one point.
		tree.addPoints(1);
		Console.run("/cultivation skilltree");
		assertInstanceOf(SkillTreeUIPage.class, page("TreePageAnn"));
		// The node is picked by its Node value inside #Tree rather than by a fixed position.
		ProgressionSupport.clickWhere("TreePageAnn", "#Tree", "Node", "vitality_1");
		assertTrue(tree.isUnlocked("vitality_1"));
		assertEquals(0, tree.getAvailablePoints());
	}

	@Test
	void spiritSensePageShowsTheLastSweep() {
		join("SensePageAnn");
		ProgressionSupport.moveToChunk("SensePageAnn", 64, 0);
		setRealm("SensePageAnn", CultivationRealm.FOUNDATION_ESTABLISHMENT, CultivationStage.EARLY, 0);
		// The meditate, tick 10, meditate sequence produces the sweep, and the final command opens
		// the main page so that the nav click below works.
		Console.run("/cultivation meditate", "tick 10", "/cultivation meditate", "/cultivation");
		ProgressionSupport.clickNav("SensePageAnn", "sense");
		assertInstanceOf(SpiritSenseUIPage.class, page("SensePageAnn"));
		// A hidden #EmptyLabel means the sense page found a stored sweep to show.
		assertEquals(false, page("SensePageAnn").getView().getValue("#EmptyLabel.Visible"));
		// The refresh output must mention #Grid, so the click rewrites the grid.
		assertTrue(Console.run("click #RefreshButton").contains("#Grid"));
	}

	@Test
	void adminPageAppliesAConfigValue() {
		join("AdmPageAnn");
		var config = Cultivation.getCultivationConfig().get();
		float base = config.getBaseQiRequirement();
		Console.run("op AdmPageAnn");
		Console.run("/cultivation admin");
		assertInstanceOf(CultivationAdminUIPage.class, page("AdmPageAnn"));
		// The config object is shared, so finally puts the base requirement back even when an
		// assertion fails and keeps the change from reaching other tests.
		try {
			// The non-numeric value "abc" must leave the requirement unchanged, within 0.001.
			Console.run("click #ApplyButton @Value=abc");
			assertEquals(base, config.getBaseQiRequirement(), 0.001f);
			// If base is 10, the value sent is 11.55; the config must then hold 11.55, and the
			// reply must set #FieldValue.Text to the same float string.
			String applied = Console.run("click #ApplyButton @Value=" + (base + 1.55f));
			assertEquals(base + 1.55f, config.getBaseQiRequirement(), 0.001f);
			assertTrue(applied.contains("#FieldValue.Text = \"" + (base + 1.55f) + "\""), applied);
		} finally {
			config.setBaseQiRequirement(base);
		}
	}

	@Test
	void identityPageChangesTheRaceOnce() {
		join("RacePageAnn");
		setRealm("RacePageAnn", CultivationRealm.GOLDEN_CORE_FORMATION, CultivationStage.EARLY, 0);
		Console.run("/cultivation race");
		assertInstanceOf(IdentityUIPage.class, page("RacePageAnn"));
		// The first selection, at index 1, makes the race DEMON, and the later click at index 2
		// leaves it at DEMON, so the choice holds only once.
		Console.run("click #RaceList[1] #SelectButton");
		RaceComponent race = get("RacePageAnn", RaceComponent.getComponentType());
		assertEquals(PlayerRace.DEMON, race.getRace());
		Console.run("click #RaceList[2] #SelectButton");
		assertEquals(PlayerRace.DEMON, race.getRace());
	}

	@Test
	void infoPageShowsTheVersionAndThePreset() {
		join("AboutAnn");
		Console.run("/cultivation");
		ProgressionSupport.clickNav("AboutAnn", "info");
		assertInstanceOf(CultivationInfoUIPage.class, page("AboutAnn"));
		UiView view = page("AboutAnn").getView();
		assertTrue(text(view, "#VersionLabel.TextSpans").contains(Cultivation.getVersion()));
		// The preset label must equal the reclusiveOff message exactly, so the test expects that
		// preset to be off for a joined player.
		assertEquals(ProgressionSupport.say("server.customUI.cultivation.info.reclusiveOff"), text(view, "#PresetLabel.TextSpans"));
	}

	@Test
	void hudFollowsTheQi() {
		join("HudPageAnn");
		// The HUD comes up five seconds after joining.
		Console.run("tick 6");
		var hud = get("HudPageAnn", Player.getComponentType()).getHudManager().getCustomHud(CultivationHud.KEY);
		assertNotNull(hud);
		cultivation("HudPageAnn").setQi(77);
		Console.run("/cultivation hud on");
		// The HUD is fetched again after "hud on", and its label is read from that fresh instance,
		// which must show the new qi of 77.
		hud = get("HudPageAnn", Player.getComponentType()).getHudManager().getCustomHud(CultivationHud.KEY);
		assertTrue(text(hud.getView(), "#CultivationHud #QiLabel.TextSpans").contains("77"));
	}

	@Test
	void theInventorySheetShowsWhileTheInventoryIsOpen() {
		join("SheetAnn");
		get("SheetAnn", BodyTemperingComponent.getComponentType()).setLevel(3);
		// The sheet is expected one tick after the inventory opens, and its realm and tempering
		// lines are found in the command output.
		String out = Console.run("inventory open", "tick 1");
		assertTrue(out.contains("#CultivationInventoryHud #Realm.TextSpans = \"Body Refinement (Early)\""), out);
		assertTrue(out.contains("#CultivationInventoryHud #BodyTempering.TextSpans = \"Body tempering: level 3\""), out);
		// One tick after closing, the inventory HUD must be gone from the HUD manager.
		Console.run("inventory close", "tick 1");
		assertNull(get("SheetAnn", Player.getComponentType()).getHudManager().getCustomHud("plugin.siren:cultivation_inventory_hud"));
	}

	/**
	 * A Message becomes its plain text; any other value goes through String.valueOf, so a missing
	 * value comes back as "null".
	 */
	private static String text(UiView view, String selector) {
		Object value = view.getValue(selector);
		return value instanceof Message message ? message.toPlainText() : String.valueOf(value);
	}
}
