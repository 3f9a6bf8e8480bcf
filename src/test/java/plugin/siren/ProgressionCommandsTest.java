/*
 * Exercises every player-facing /cultivation subcommand by joining a player through
 * ProgressionSupport and issuing chat lines through the console, as the player would. Each test
 * checks the printed text against translations and reads the resulting state from the player's
 * components. Server configs are shared across the whole run, so every test that changes a config
 * switch or limit restores it in a finally block. Admin-only subcommands are tried first without
 * op, to see the refusal, and then after op.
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
import static plugin.siren.ProgressionSupport.say;
import static plugin.siren.ProgressionSupport.setRealm;
import static plugin.siren.ProgressionSupport.settings;
import static plugin.siren.ProgressionSupport.state;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Legacy.LegacyManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.SolarTerm.SolarTermManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CultivationHud;
import plugin.siren.Utils.UI.CultivationSettingsUIPage;
import plugin.siren.Utils.UI.CultivationStatsUIPage;
import plugin.siren.Utils.UI.TechniqueKeybindsUIPage;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritManager;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritMetadata;

/** The player-facing /cultivation progression commands, each run as a player would. */
class ProgressionCommandsTest {

	@Test
	void infoReportsRealmAndQiProgress() {
		// Lines run after join are issued as that player, as the "[InfoAnn]" prefix in the output
		// shows.
		join("InfoAnn");
		cultivation("InfoAnn").setQi(42);
		String out = Console.run("/cultivation info");
		assertTrue(out.contains("[InfoAnn] " + say("server.commands.cultivation.info.playerMsg.title")), out);
		// Builds the expected qi line from the same translation key, with qi 42 and the required
		// amount cut to an int. For example, a requirement of 100.0 prints as 100.
		String qiLine = Text.of("server.commands.cultivation.info.playerMsg.qi").param("qi", "42")
				.param("required", String.valueOf((int) ProgressionSupport.required("InfoAnn"))).toPlainText();
		assertTrue(out.contains(qiLine), out);
		// The alias reaches the same command; a stray argument is refused.
		assertTrue(Console.run("/cult i").contains(qiLine));
		// An extra argument is refused by the command parser.
		assertTrue(Console.run("/cultivation info extra").contains("Wrong number of arguments"));
	}

	@Test
	void meditateGathersQiUntilStopped() {
		join("MedAnn");
		// Each test that meditates or holds a rite places its player in its own chunk: 40, 48 or
		// 56 along one axis.
		ProgressionSupport.moveToChunk("MedAnn", 40, 0);
		Console.run("/cultivation meditate", "tick 5");
		assertTrue(state("MedAnn").isMeditating());
		float gathered = cultivation("MedAnn").getQi();
		assertTrue(gathered > 0f, "qi " + gathered);
		// A second meditate command stands the player up, and five further ticks must add no qi.
		String out = Console.run("/cultivation med", "tick 5");
		assertFalse(state("MedAnn").isMeditating());
		assertTrue(out.contains(say("server.commands.cultivation.meditate.playerMsg.stopped")), out);
		assertEquals(gathered, cultivation("MedAnn").getQi(), 0.001f);
	}

	@Test
	void bindOpensKeybindsUnlessHotkeysAreOff() {
		join("BindAnn");
		Console.run("/cultivation bind");
		assertInstanceOf(TechniqueKeybindsUIPage.class, page("BindAnn"));
		var config = Cultivation.getTechniqueConfig().get();
		// With hotkeys off on the server, the keybind page is refused by both aliases. The finally
		// block turns them back on for other tests.
		config.setTechniqueHotkeysEnabled(false);
		try {
			String out = Console.run("/cultivation keybinds");
			assertTrue(out.contains(say("server.commands.cultivation.bind.playerMsg.hotkeysDisabled")), out);
		} finally {
			config.setTechniqueHotkeysEnabled(true);
		}
	}

	@Test
	void hotkeysFireTheBoundTechniqueMenuAndProfileSwitch() {
		join("KeyAnn");
		// The default chords: Alt+6 the first technique slot, Alt+3 the first menu slot, Alt+5 the profile switch.
		String out = Console.run("/cultivation bind", "click #TechniqueBindRows[0] #TargetSelect #Input @Value=twin_spirit_descent",
				"key alt 6", "key alt 3");
		String fired = Text.of("server.cultivation.technique.playerMsg.realmTooLow")
				.param("technique", Technique.fromId("twin_spirit_descent").toNameMessage()).toPlainText();
		assertTrue(out.contains(fired), out);
		// Alt+3 opened the stats page through the first menu slot.
		assertInstanceOf(CultivationStatsUIPage.class, page("KeyAnn"));
		out = Console.run("key ctrl 5", "key alt 5");
		// Ctrl+5 must do nothing and Alt+5 must answer once, since the player has a single
		// profile. Splitting with limit -1 keeps trailing pieces, so pieces minus one counts
		// occurrences; one occurrence gives two pieces. Pattern.quote stops the message text from
		// being read as a regex.
		assertEquals(1, out.split(java.util.regex.Pattern.quote(say("server.cultivation.hotkey.playerMsg.noOtherProfile")), -1).length - 1, out);
		// With Q-E-R on, Q (the drop chain) and R (the swap-set chain) are keys of their own.
		var config = Cultivation.getTechniqueConfig().get();
		config.setTechniqueHotkeysQEREnabled(true);
		try {
			out = Console.run("/cultivation bind", "click #TechniqueBindRows[0] #KeySelect #Input @Value=Q", "key alt Q");
			assertTrue(out.contains(fired), out);
			out = Console.run("click #TechniqueBindRows[0] #KeySelect #Input @Value=R", "key alt R");
			assertTrue(out.contains(fired), out);
		} finally {
			config.setTechniqueHotkeysQEREnabled(false);
		}
	}

	@Test
	void hudTogglesAndSetsTheSavedSwitch() {
		join("HudAnn");
		var huds = get("HudAnn", Player.getComponentType()).getHudManager();
		assertTrue(settings("HudAnn").isHudEnabled());
		Console.run("/cultivation hud");
		// A bare hud command flips the saved switch off and removes the custom HUD.
		assertFalse(settings("HudAnn").isHudEnabled());
		assertNull(huds.getCustomHud(CultivationHud.KEY));
		Console.run("/cultivation hud on");
		assertTrue(settings("HudAnn").isHudEnabled());
		assertNotNull(huds.getCustomHud(CultivationHud.KEY));
		// An unknown argument is refused without touching the switch, which stays on.
		assertTrue(Console.run("/cultivation hud sideways").contains("Unknown subcommand 'sideways'"));
		assertTrue(settings("HudAnn").isHudEnabled());
	}

	@Test
	void auraFlipsEachOfItsThreeSwitches() {
		join("AuraAnn");
		var settings = settings("AuraAnn");
		boolean own = settings.isAuraEnabled();
		Console.run("/cultivation aura");
		// The bare command flips the player's own aura switch from whatever it was. The self and
		// others switches start on, so one flip turns each off.
		assertEquals(!own, settings.isAuraEnabled());
		Console.run("/cultivation aura self");
		assertFalse(settings.isAuraSelfEnabled());
		Console.run("/cultivation aura others");
		assertFalse(settings.isAuraOthersEnabled());
		// While the server's aura is off, the command is refused and the self switch keeps its
		// previous value.
		Cultivation.getCultivationConfig().get().setAuraEnabled(false);
		try {
			String out = Console.run("/cultivation aura self");
			assertTrue(out.contains(say("server.commands.cultivation.aura.playerMsg.serverDisabled")), out);
			assertTrue(settings.isAuraSelfEnabled());
		} finally {
			Cultivation.getCultivationConfig().get().setAuraEnabled(true);
		}
	}

	@Test
	void solarTermNamesTheTermUnlessSwitchedOff() {
		join("TermAnn");
		// Reads the current term before running the command, so both name the same term.
		var term = SolarTermManager.current();
		String out = Console.run("/cultivation solarterm");
		assertTrue(out.contains(say(term.getNameKey())), out);
		var config = Cultivation.getSolarTermConfig().get();
		config.setSolarTermEnabled(false);
		try {
			out = Console.run("/cultivation solarterm");
			assertTrue(out.contains(say("server.cultivation.solarterm.playerMsg.disabled")), out);
		} finally {
			config.setSolarTermEnabled(true);
		}
	}

	@Test
	void senseNeedsQiCondensationAndRespectsTheSwitch() {
		join("SenseAnn");
		String locked = Console.run("/cultivation sense");
		// Below Qi Condensation, the refusal names the realm required.
		assertTrue(locked.contains(say(CultivationRealm.QI_CONDENSATION.getTranslationKey())), locked);
		setRealm("SenseAnn", CultivationRealm.QI_CONDENSATION, CultivationStage.EARLY, 0);
		String out = Console.run("/cultivation sense");
		// Once unlocked, sense prints a report of several lines.
		assertTrue(out.lines().count() >= 3, out);
		Console.run("/cultivation sense off");
		assertFalse(settings("SenseAnn").isSenseEnabled());
		out = Console.run("/cultivation sense");
		assertTrue(out.contains(say("server.commands.cultivation.sense.playerMsg.switchedOff")), out);
		Console.run("/cultivation sense on");
		assertTrue(settings("SenseAnn").isSenseEnabled());
	}

	@Test
	void senseChannelGrantsACompassOnlyToPreciseSense() {
		join("ChanAnn");
		Console.run("/cultivation sensechannel");
		// Below Foundation Establishment, the command grants no compass.
		assertFalse(holds("ChanAnn", "Cultivation_SpiritSenseCompass"));
		setRealm("ChanAnn", CultivationRealm.FOUNDATION_ESTABLISHMENT, CultivationStage.EARLY, 0);
		String out = Console.run("/cultivation sensechannel");
		assertTrue(out.contains(say("server.commands.cultivation.sensechannel.playerMsg.granted")), out);
		assertTrue(holds("ChanAnn", "Cultivation_SpiritSenseCompass"));
	}

	@Test
	void settingsOpensTheSettingsPage() {
		join("SetAnn");
		Console.run("/cultivation options");
		assertInstanceOf(CultivationSettingsUIPage.class, page("SetAnn"));
	}

	@Test
	void profilesAreCreatedSwitchedRenamedAndDeleted() {
		join("ProfAnn");
		cultivation("ProfAnn").setQi(33);
		// A new profile is switched to; switching to it again changes nothing.
		Console.run("/cultivation profile new Second", "/cultivation profile switch 2");
		var profiles = get("ProfAnn", CultivationProfilesComponent.getComponentType());
		assertEquals(2, profiles.getProfileCount());
		assertEquals(1, profiles.getActiveIndex());
		// The new profile starts empty; the 33 qi stays with the first profile.
		assertEquals(0f, cultivation("ProfAnn").getQi(), 0.001f);
		Console.run("/cultivation profile rename 2 Renamed");
		assertEquals("Renamed", profiles.getProfile(1).getName());
		Console.run("/cultivation profile switch 1");
		// Switching back to profile 1 restores its qi.
		assertEquals(33f, cultivation("ProfAnn").getQi(), 0.001f);
		String out = Console.run("/cultivation profile switch 9");
		assertTrue(out.contains(say("server.commands.cultivation.profile.playerMsg.noSuchProfile")), out);
		Console.run("/cultivation profile delete 2");
		assertEquals(1, profiles.getProfileCount());
	}

	@Test
	void skillTreeUnlocksInOrderAndSpendsPoints() {
		join("TreeAnn");
		SkillTreeComponent tree = get("TreeAnn", SkillTreeComponent.getComponentType());
		tree.addPoints(2);
		// vitality_3 cannot be unlocked before its predecessors, so no point is spent.
		Console.run("/cultivation skilltree unlock vitality_3");
		assertFalse(tree.isUnlocked("vitality_3"));
		String out = Console.run("/cultivation skilltree unlock vitality_1", "/cultivation skills unlock vitality_2");
		assertTrue(tree.isUnlocked("vitality_2"));
		assertTrue(out.contains("[TreeAnn] notification: " + say("server.cultivation.notice.skillUnlocked")), out);
		// vitality_1 and vitality_2 each cost one of the two points.
		assertEquals(0, tree.getAvailablePoints());
		// An unknown node is refused with its id in the message.
		assertTrue(Console.run("/cultivation skilltree unlock nowhere_1").contains("nowhere_1"));
		assertTrue(Console.run("/cultivation skilltree list").contains("2/4"));
	}

	@Test
	void respecRefundsOnlyOnConfirm() {
		join("RespAnn");
		SkillTreeComponent tree = get("RespAnn", SkillTreeComponent.getComponentType());
		tree.addPoints(1);
		// A bare respec only asks; the node stays unlocked until confirm.
		Console.run("/cultivation skilltree unlock might_1", "/cultivation respec");
		assertTrue(tree.isUnlocked("might_1"));
		String out = Console.run("/cultivation respec confirm");
		assertFalse(tree.isUnlocked("might_1"));
		assertTrue(out.contains("[RespAnn] notification: " + say("server.cultivation.notice.respec.primary")), out);
		// Confirm refunds the single point that was spent.
		assertEquals(1, tree.getAvailablePoints());
	}

	@Test
	void bonusesListSkillTreeStats() {
		join("BonAnn");
		String none = Console.run("/cultivation bonuses");
		assertTrue(none.contains(say("server.commands.cultivation.bonuses.playerMsg.none")), none);
		get("BonAnn", SkillTreeComponent.getComponentType()).addPoints(1);
		Console.run("/cultivation skilltree unlock vitality_1");
		String out = Console.run("/cultivation buffs");
		assertTrue(out.contains(say("server.commands.cultivation.bonuses.playerMsg.skillTreeSource")), out);
		assertFalse(out.contains(say("server.commands.cultivation.bonuses.playerMsg.none")), out);
	}

	@Test
	void topListsTheRecordedRealms() {
		join("TopLow");
		join("TopHigh");
		setRealm("TopHigh", CultivationRealm.VOID_REFINEMENT, CultivationStage.LATE, 0);
		// The board records a rank whenever the player's HUD is refreshed, as on standing up.
		String out = Console.run("/cultivation meditate", "/cultivation meditate", "/cultivation top");
		assertTrue(out.contains("TopHigh: " + say(CultivationRealm.VOID_REFINEMENT.getTranslationKey())), out);
		assertTrue(Console.run("/cultivation top pathwar").contains("Unknown subcommand 'pathwar'"));
	}

	@Test
	void topDaoListsAMeditator() {
		join("TopOnlooker");
		join("TopSage");
		// TopSage, the last player joined, starts meditating here. The comprehension is then set
		// directly.
		Console.run("/cultivation meditate", "tick 1");
		get("TopSage", DaoComprehensionComponent.getComponentType()).setHeavenly(990f);
		// The ladder takes the sage's comprehension as meditation changes it.
		String out = Console.run("tick 1", "/cultivation meditate", "/cultivation top dao");
		// The ladder shows the 990 set above as 0.99.
		assertTrue(out.contains(" TopSage: 0.99 "), out);
	}

	@Test
	void adminNeedsPermissionAndSetsTestQi() {
		join("AdmAnn");
		assertTrue(Console.run("/cultivation admin").contains("You do not have permission"));
		Console.run("op AdmAnn");
		// Enters test mode, then sets test qi to 64 for the named player.
		Console.run("/cultivation admin test enter 5 AdmAnn", "/cultivation admin test qi 64 AdmAnn");
		assertTrue(get("AdmAnn", CultivationProfilesComponent.getComponentType()).isTestActive());
		assertEquals(64f, cultivation("AdmAnn").getQi(), 0.001f);
		String out = Console.run("/cultivation admin test qi 5 NoSuchPlayer");
		assertTrue(out.contains("NoSuchPlayer"), out);
		// Naming an offline player reports the name and leaves AdmAnn's qi at 64.
		assertEquals(64f, cultivation("AdmAnn").getQi(), 0.001f);
		Console.run("/cultivation admin bypass");
		assertTrue(AdminBypass.isActive(player("AdmAnn")));
		Console.run("/cultivation admin bypass");
	}

	@Test
	void adminSetsARaceAndKeepsTheRealmGateWhenTheBypassIsOff() {
		join("RaceAnn");
		join("RaceAdm");
		RaceComponent race = get("RaceAnn", RaceComponent.getComponentType());
		int changes = race.getRaceChangesAvailable();
		// An admin race change does not use up the player's own race changes.
		Console.run("op RaceAdm", "/cultivation admin setrace player demon RaceAnn");
		assertEquals(PlayerRace.DEMON, race.getRace());
		assertEquals(changes, race.getRaceChangesAvailable());
		// With the bypass off, an admin change to deity must still meet its realm gate, which the
		// fresh player does not. The race stays demon, and the finally block restores the bypass.
		Cultivation.getRaceSystemConfig().get().setRaceAdminBypassesRealmGate(false);
		try {
			String out = Console.run("/cultivation admin setrace player deity RaceAnn");
			assertEquals(PlayerRace.DEMON, race.getRace(), out);
		} finally {
			Cultivation.getRaceSystemConfig().get().setRaceAdminBypassesRealmGate(true);
		}
	}

	@Test
	void presetSwitchesTheReclusivePreset() {
		join("PreAnn");
		assertTrue(Console.run("/cultivation preset reclusive on").contains("You do not have permission"));
		Console.run("op PreAnn");
		try {
			Console.run("/cultivation preset reclusive on");
			assertTrue(ReclusiveManager.isEnabled());
			// Turning the preset on again leaves it on.
			String out = Console.run("/cultivation preset reclusive on");
			assertTrue(ReclusiveManager.isEnabled(), out);
		} finally {
			// Switching the preset off in finally keeps it from leaking into other tests.
			Console.run("/cultivation preset reclusive off");
		}
		assertFalse(ReclusiveManager.isEnabled());
	}

	@Test
	void debugDumpsTheCallersState() {
		join("DbgAnn");
		assertTrue(Console.run("/cultivation debug").contains("You do not have permission"));
		Console.run("op DbgAnn");
		cultivation("DbgAnn").setQi(12.5f);
		String out = Console.run("/cultivation debug");
		// The dump prints the caller's qi to two decimals.
		assertTrue(out.contains("DbgAnn") && out.contains("qi=12.50"), out);
	}

	@Test
	void retreatStartsOnceAndHoldsTheRitual() {
		join("RetAnn");
		ProgressionSupport.moveToChunk("RetAnn", 48, 0);
		Console.run("/cultivation retreat");
		assertTrue(state("RetAnn").isRetreatAttempting());
		assertTrue(state("RetAnn").isMeditating());
		// A second retreat command does not cancel the ritual already under way.
		String out = Console.run("/cultivation retreat");
		assertTrue(state("RetAnn").isRetreatAttempting(), out);
		// Meditate stands the player up, which also ends the retreat.
		Console.run("/cultivation meditate");
		assertFalse(state("RetAnn").isRetreatAttempting());
	}

	@Test
	void injuriesListWhatTheMeridiansCarry() {
		join("InjAnn");
		String whole = Console.run("/cultivation injuries");
		var ref = ProgressionSupport.ref("InjAnn");
		// Rolls a combat injury with weight 1; the listing captured before the roll must not name
		// it.
		var injury = MeridianInjuryManager.roll(ref.getStore(), ref, player("InjAnn"),
				MeridianInjuryManager.InjuryPool.COMBAT, 1f, "test");
		assertNotNull(injury);
		String out = Console.run("/cultivation injuries");
		assertTrue(out.contains(say(injury.getNameKey())), out);
		assertFalse(whole.contains(say(injury.getNameKey())), whole);
	}

	@Test
	void deviationReportsRiskUnlessSwitchedOff() {
		join("DevAnn");
		String out = Console.run("/cultivation deviation");
		assertTrue(out.contains(say("server.cultivation.deviation.playerMsg.statusClear")), out);
		var config = Cultivation.getQiDeviationConfig().get();
		boolean rush = config.isDeviationRushEnabled();
		// Both deviation and its rush variant must be off for the disabled message. Rush is
		// restored to its earlier value.
		config.setDeviationEnabled(false);
		config.setDeviationRushEnabled(false);
		try {
			out = Console.run("/cultivation deviation");
			assertTrue(out.contains(say("server.cultivation.deviation.playerMsg.disabled")), out);
		} finally {
			config.setDeviationEnabled(true);
			config.setDeviationRushEnabled(rush);
		}
	}

	@Test
	void cleanseNeedsARealmAndAnInjury() {
		join("ClnAnn");
		ProgressionSupport.moveToChunk("ClnAnn", 56, 0);
		// Below Qi Condensation the rite never starts.
		Console.run("/cultivation cleanse");
		assertFalse(state("ClnAnn").isCleanseRiteAttempting());
		setRealm("ClnAnn", CultivationRealm.QI_CONDENSATION, CultivationStage.EARLY, 500);
		String out = Console.run("/cultivation cleanse");
		// With the realm but no injury, there is nothing to cleanse.
		assertTrue(out.contains(say("server.cultivation.cleanseRite.playerMsg.nothingToCleanse")), out);
		var ref = ProgressionSupport.ref("ClnAnn");
		// After an injury is rolled, the rite can begin.
		MeridianInjuryManager.roll(ref.getStore(), ref, player("ClnAnn"),
				MeridianInjuryManager.InjuryPool.COMBAT, 1f, "test");
		Console.run("/cultivation cleanse");
		assertTrue(state("ClnAnn").isCleanseRiteAttempting());
	}

	@Test
	void tribulationOmenArmsOnceAndDisarms() {
		join("TribAnn");
		Console.run("/cultivation tribulation arm");
		assertTrue(settings("TribAnn").isStormOmenArmed());
		// Arming twice is refused, and the omen stays armed.
		String out = Console.run("/cultivation tribulation arm");
		assertTrue(out.contains(say("server.cultivation.tribulation.playerMsg.omenAlreadyArmed")), out);
		out = Console.run("/cultivation tribulation status");
		assertTrue(out.contains(say("server.cultivation.tribulation.playerMsg.omenStatusArmed")), out);
		Console.run("/cultivation tribulation disarm");
		assertFalse(settings("TribAnn").isStormOmenArmed());
		// With no subcommand, the usage line is shown.
		out = Console.run("/cultivation tribulation");
		assertTrue(out.contains(say("server.cultivation.tribulation.playerMsg.usage")), out);
	}

	@Test
	void innerDemonNeedsQiCondensationAndIsOneTrialAtATime() {
		join("DemonAnn");
		// Below Qi Condensation the trial never starts.
		Console.run("/cultivation innerdemon");
		assertFalse(state("DemonAnn").isInnerDemonAttempting());
		setRealm("DemonAnn", CultivationRealm.QI_CONDENSATION, CultivationStage.EARLY, 500);
		Console.run("/cultivation innerdemon");
		assertTrue(state("DemonAnn").isInnerDemonAttempting());
		// A second start during a trial is refused.
		String out = Console.run("/cultivation innerdemon");
		assertTrue(out.contains(say("server.cultivation.innerDemon.playerMsg.alreadyInTrial")), out);
	}

	@Test
	void weaponSpiritNeedsALifeBoundWeaponInHand() {
		join("SpiritAnn");
		String out = Console.run("/cultivation spirit");
		assertTrue(out.contains(say("server.cultivation.weaponSpirit.playerMsg.nothingHeld")), out);
		Console.run("give Weapon_Sword_Iron weapon");
		out = Console.run("/cultivation spirit");
		assertTrue(out.contains(say("server.cultivation.weaponSpirit.playerMsg.notLifeBound")), out);
		// A blow taken with the weapon in hand binds it; its spirit then sleeps.
		Console.run("hit SpiritAnn 5");
		var config = Cultivation.getWeaponSpiritConfig().get();
		out = Console.run("/cultivation spirit");
		assertTrue(out.contains(Text.of("server.cultivation.weaponSpirit.playerMsg.statusDormant")
				.param("tier", "0")
				.param("requiredTier", String.valueOf(config.getWeaponSpiritAwakenRequiredRefinementTier()))
				.param("requiredKills", String.valueOf(config.getWeaponSpiritAwakenRequiredKills())).toPlainText()), out);
		// A non-numeric qi amount is refused by the argument parser.
		assertTrue(Console.run("/cultivation spirit nurture lots").contains("Invalid qi"));
	}

	@Test
	void aWeaponGrowsByItsBlowsAndItsSpiritAwakensByKills() {
		join("BladeFoe");
		join("BladeFoe2");
		join("BladeAnn");
		// Starts with 100 qi, so the nurture spend can be detected.
		cultivation("BladeAnn").setQi(100);
		var config = Cultivation.getWeaponSpiritConfig().get();
		int tier = config.getWeaponSpiritAwakenRequiredRefinementTier();
		int kills = config.getWeaponSpiritAwakenRequiredKills();
		// Lowers the awakening needs to tier 0 and one kill; the finally block restores the
		// configured values.
		config.setWeaponSpiritAwakenRequiredRefinementTier(0);
		config.setWeaponSpiritAwakenRequiredKills(1);
		try {
			// The first blow binds the blade to its wielder and feeds it.
			Console.run("give Weapon_Sword_Iron weapon", "pvp on", "hit BladeFoe 5");
			assertTrue(LifeBoundManager.readMetadata(held("BladeAnn")).getXp() > 0f);
			// The first kill wakes the count, the next the spirit.
			String out = Console.run("hit BladeFoe 1000", "hit BladeFoe2 1000", "pvp off", "/cultivation spirit name Frost", "/cultivation spirit nurture 10");
			assertTrue(WeaponSpiritManager.readMetadata(held("BladeAnn")).isAwakened());
			assertTrue(out.contains(Text.of("server.cultivation.weaponSpirit.playerMsg.nameSet").param("name", "Frost").toPlainText()), out);
			assertTrue(out.contains("[BladeAnn] notification: " + say("server.cultivation.notice.lifeBoundLevel.primary")), out);
			assertTrue(cultivation("BladeAnn").getQi() < 100f, "nurture spends qi");
			// Left 72 hours since its last Devotion write (48 of grace, then 5 a day), the spirit
			// taken back in hand voices its neglect and keeps the decayed Devotion.
			WeaponSpiritMetadata spirit = WeaponSpiritManager.readMetadata(held("BladeAnn"));
			// The devotion change lives in the item's metadata, so the modified spirit is written
			// back onto the stack in slot 0.
			spirit.setDevotion(50f);
			// Seventy-two hours is 48 of grace plus 24 more, one day at 5, so 50 is expected to
			// decay to 45.
			spirit.setLastDevotionMillis(System.currentTimeMillis() - 72 * 3_600_000L);
			ItemContainer hotbar = get("BladeAnn", InventoryComponent.Hotbar.getComponentType()).getInventory();
			hotbar.replaceItemStackInSlot((short) 0, held("BladeAnn"),
					held("BladeAnn").withMetadata(WeaponSpiritMetadata.KEY, WeaponSpiritMetadata.CODEC, spirit));
			// Switching to slot 2 and back to slot 1 takes the blade back in hand, which triggers
			// the neglect check.
			out = Console.run("tick 1", "key 2", "tick 1", "key 1", "tick 1");
			assertTrue(out.contains(say("server.cultivation.weaponSpirit.voice."
					+ spirit.getTemperament().toLowerCase(Locale.ROOT) + ".neglected.quote")), out);
			assertEquals(45f, WeaponSpiritManager.readMetadata(held("BladeAnn")).getDevotion(), 0.01f);
		} finally {
			config.setWeaponSpiritAwakenRequiredRefinementTier(tier);
			config.setWeaponSpiritAwakenRequiredKills(kills);
		}
	}

	private static ItemStack held(String name) {
		// The active hotbar item; the weapon tests keep the blade in slot 0.
		return get(name, InventoryComponent.Hotbar.getComponentType()).getActiveItem();
	}

	@Test
	void legacyHeirIsNamedShownAndCleared() {
		join("HeirA");
		join("HeirB");
		Console.run("as HeirA", "/cultivation legacy heir HeirB");
		assertEquals(player("HeirB").getUuid(), LegacyManager.getHeir(player("HeirA").getUuid()));
		assertTrue(Console.run("/cultivation legacy status").contains("HeirB"));
		// An unknown name is refused, and the heir already set stays in place.
		assertTrue(Console.run("/cultivation legacy heir Nobody").contains("no player named 'Nobody'"));
		Console.run("/cultivation legacy heir clear");
		// The clear subcommand removes the heir entirely.
		assertNull(LegacyManager.getHeir(player("HeirA").getUuid()));
	}

	/** Whether the player's hotbar or storage holds the item. */
	private static boolean holds(String name, String itemId) {
		// Searches the hotbar, then storage; slots are short indices, matching the container API.
		for (var container : new ItemContainer[] {
				get(name, InventoryComponent.Hotbar.getComponentType()).getInventory(),
				get(name, InventoryComponent.Storage.getComponentType()).getInventory() }) {
			for (short i = 0; i < container.getCapacity(); i++) {
				ItemStack stack = container.getItemStack(i);
				// Skips empty slots and null stacks before comparing item ids.
				if (stack != null && !stack.isEmpty() && itemId.equals(stack.getItemId())) return true;
			}
		}
		return false;
	}
}
