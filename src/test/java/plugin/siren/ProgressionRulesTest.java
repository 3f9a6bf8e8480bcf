/*
 * Tests the limits, costs, cooldowns and refusals of the progression commands: the profile cap,
 * skill-point spending, a lost inner demon trial, switched-off features, the rush risk of qi
 * deviation, and legacy and admin guards. Commands go through Console.run, and the output is
 * compared with localized text built with Text.of or say, so the checks follow the message keys
 * rather than fixed wording. Switched-off features are switched back on in a finally block,
 * because those configs are shared.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.ProgressionSupport.cultivation;
import static plugin.siren.ProgressionSupport.get;
import static plugin.siren.ProgressionSupport.join;
import static plugin.siren.ProgressionSupport.player;
import static plugin.siren.ProgressionSupport.say;
import static plugin.siren.ProgressionSupport.setRealm;
import static plugin.siren.ProgressionSupport.state;

import org.junit.jupiter.api.Test;

import plugin.siren.API.CultivationAPI;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.InnerDemon.InnerDemonManager;
import plugin.siren.Utils.Legacy.LegacyManager;
import plugin.siren.Utils.Text;

/** The limits, costs, cooldowns and refusals the progression jobs rest on. */
class ProgressionRulesTest {

	@Test
	void profilesStopAtTheLimitAndTheActiveOneStays() {
		join("LimitAnn");
		int max = CultivationAPI.getMaxProfiles();
		// The loop starts at 1 because a joined player already has one profile; with max 3 it adds
		// two, leaving 3 profiles and active index 2.
		for (int i = 1; i < max; i++) Console.run("/cultivation profile new");
		var profiles = get("LimitAnn", CultivationProfilesComponent.getComponentType());
		assertEquals(max, profiles.getProfileCount());
		// A new profile is switched to at once.
		assertEquals(max - 1, profiles.getActiveIndex());
		String out = Console.run("/cultivation profile new");
		assertTrue(out.contains(Text.of("server.commands.cultivation.profile.playerMsg.full").param("max", max).toPlainText()), out);
		assertEquals(max, profiles.getProfileCount());
		// The number max names the last profile, which after the loop is the active one; the
		// delete is refused and the count stays at max.
		out = Console.run("/cultivation profile delete " + max);
		assertTrue(out.contains(say("server.commands.cultivation.profile.playerMsg.cannotDelete")), out);
		assertEquals(max, profiles.getProfileCount());
	}

	@Test
	void skillNodesCostPointsInOrder() {
		join("CostAnn");
		SkillTreeComponent tree = get("CostAnn", SkillTreeComponent.getComponentType());
		tree.addPoints(1);
		// The single point goes to spirit_1, so spirit_2 stays locked. Unlocking spirit_1 a second
		// time must not change the available points.
		Console.run("/cultivation skilltree unlock spirit_1");
		String out = Console.run("/cultivation skilltree unlock spirit_2");
		assertFalse(tree.isUnlocked("spirit_2"), out);
		assertEquals(0, tree.getAvailablePoints());
		assertEquals(1, tree.getSpentPoints());
		out = Console.run("/cultivation skilltree unlock spirit_1");
		assertEquals(0, tree.getAvailablePoints(), out);
	}

	@Test
	void aLostInnerDemonTrialCostsQiAndStartsACooldown() {
		join("LostAnn");
		ProgressionSupport.moveToChunk("LostAnn", 120, 0);
		setRealm("LostAnn", CultivationRealm.QI_CONDENSATION, CultivationStage.EARLY, 500);
		var config = Cultivation.getInnerDemonConfig().get();
		// The tick count is the trial duration plus two seconds, truncated to an int, so the trial
		// runs out; afterwards the player is no longer attempting, has less than 500 qi, and has a
		// cooldown.
		Console.run("/cultivation innerdemon", "tick " + (int) (config.getInnerDemonDurationSeconds() + 2));
		assertFalse(state("LostAnn").isInnerDemonAttempting());
		assertTrue(cultivation("LostAnn").getQi() < 500f, "qi " + cultivation("LostAnn").getQi());
		assertTrue(InnerDemonManager.cooldownRemainingSeconds(player("LostAnn").getUuid()) > 0f);
		// This attempt falls inside the cooldown, so no trial starts.
		Console.run("/cultivation innerdemon");
		assertFalse(state("LostAnn").isInnerDemonAttempting());
	}

	@Test
	void switchedOffFeaturesRefuseToStart() {
		join("OffAnn");
		setRealm("OffAnn", CultivationRealm.QI_CONDENSATION, CultivationStage.EARLY, 500);
		var demon = Cultivation.getInnerDemonConfig().get();
		var cleanse = Cultivation.getCleanseRiteConfig().get();
		var spirit = Cultivation.getWeaponSpiritConfig().get();
		demon.setInnerDemonEnabled(false);
		cleanse.setCleanseEnabled(false);
		spirit.setWeaponSpiritEnabled(false);
		try {
			// All three commands run in one call, so the combined output must hold all three
			// disabled messages.
			String out = Console.run("/cultivation innerdemon", "/cultivation cleanse", "/cultivation spirit");
			assertFalse(state("OffAnn").isInnerDemonAttempting());
			assertTrue(out.contains(say("server.cultivation.innerDemon.playerMsg.disabled")), out);
			assertTrue(out.contains(say("server.cultivation.cleanseRite.playerMsg.disabled")), out);
			assertTrue(out.contains(say("server.cultivation.weaponSpirit.playerMsg.disabled")), out);
		} finally {
			demon.setInnerDemonEnabled(true);
			cleanse.setCleanseEnabled(true);
			spirit.setWeaponSpiritEnabled(true);
		}
	}

	@Test
	void aSteadyFoundationRemovesTheRushRisk() {
		join("RushAnn");
		// The rush threshold is the qi required for the next rank times the configured fraction;
		// for example, 200 required and 0.5 give 100.
		float needed = ProgressionSupport.required("RushAnn")
				* Cultivation.getQiDeviationConfig().get().getDeviationRushEarnedQiFraction();
		cultivation("RushAnn").setMeditatedQiSinceRankUp(0f);
		String shaky = Console.run("/cultivation deviation");
		// With no meditated qi, the steady status line (stability 100, chance 0) must not appear.
		assertFalse(shaky.contains(rushStatus(100, 0, 0, needed)), shaky);
		cultivation("RushAnn").setMeditatedQiSinceRankUp(needed);
		String steady = Console.run("/cultivation deviation");
		assertTrue(steady.contains(rushStatus(100, 0, needed, needed)), steady);
	}

	/**
	 * The meditated and needed values are rounded to ints here, matching the expected message.
	 */
	private static String rushStatus(int stability, int chance, float meditated, float needed) {
		return Text.of("server.cultivation.deviation.playerMsg.rushStatus").param("stability", stability)
				.param("chance", chance).param("meditated", Math.round(meditated)).param("needed", Math.round(needed))
				.toPlainText();
	}

	@Test
	void nobodyIsTheirOwnHeirAndTestResetNeedsATestProfile() {
		join("SelfAnn");
		// Naming yourself as heir is refused, and no heir is stored.
		String out = Console.run("/cultivation legacy heir SelfAnn");
		assertTrue(out.contains(say("server.cultivation.legacy.playerMsg.cannotDesignateSelf")), out);
		assertNull(LegacyManager.getHeir(player("SelfAnn").getUuid()));
		Console.run("op SelfAnn");
		// Qi 9 is a marker: a test reset without an active test profile is refused and must leave
		// the qi at 9.
		cultivation("SelfAnn").setQi(9);
		out = Console.run("/cultivation admin test reset SelfAnn");
		assertTrue(out.contains(Text.of("server.commands.cultivation.admin.test.playerMsg.noActiveTest")
				.param("player", "SelfAnn").toPlainText()), out);
		assertEquals(9f, cultivation("SelfAnn").getQi(), 0.001f);
	}
}
