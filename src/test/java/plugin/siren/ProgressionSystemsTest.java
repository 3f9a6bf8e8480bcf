/*
 * Scripts whole play sessions through the test console (join, tick, use, hit, pvp) and then reads
 * the players' cultivation, state, pill, tempering, injury and karma components to check what the
 * systems did. Each test uses its own player names, and the meditating ones stand in their own
 * chunk column so no two share a spirit vein. Ritual tests set the qi to exactly what the next
 * rank needs, so the first ticks of meditation start the ritual. Config switches a test changes
 * are put back in a finally block because the config is reached through static accessors and
 * outlives the test.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.ProgressionSupport.cultivation;
import static plugin.siren.ProgressionSupport.get;
import static plugin.siren.ProgressionSupport.health;
import static plugin.siren.ProgressionSupport.join;
import static plugin.siren.ProgressionSupport.moveToChunk;
import static plugin.siren.ProgressionSupport.player;
import static plugin.siren.ProgressionSupport.required;
import static plugin.siren.ProgressionSupport.say;
import static plugin.siren.ProgressionSupport.setRealm;
import static plugin.siren.ProgressionSupport.state;

import com.hypixel.hytale.server.core.inventory.InventoryComponent;

import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.CultivationAchievements;
import plugin.siren.Utils.CultivationMilestones;
import plugin.siren.Utils.Text;

/** Meditation and rituals over ticks, the two consumables, and combat through hits. */
class ProgressionSystemsTest {

	@Test
	void fullQiAdvancesTheStageWhileMeditating() {
		join("AdvAnn");
		// Chunk column 72 is used by no other test in this class, so the vein's qi is this
		// player's alone.
		moveToChunk("AdvAnn", 72, 0);
		setRealm("AdvAnn", CultivationRealm.BODY_REFINEMENT, CultivationStage.EARLY, 0);
		// Qi equal to the requirement is the least that lets meditation finish the stage, so the
		// stage can only advance through the ritual being tested.
		cultivation("AdvAnn").setQi(required("AdvAnn"));
		var notices = Cultivation.getCultivationConfig().get();
		// Both notice channels are switched off so the output check below can prove neither title
		// nor notification lines are produced.
		notices.setNoticeTitlesEnabled(false);
		notices.setNoticeNotificationsEnabled(false);
		String out;
		try {
			// The switches are restored even if the run throws, so later tests still get their
			// titles and notifications.
			out = Console.run("/cultivation meditate", "tick 60");
		} finally {
			notices.setNoticeTitlesEnabled(true);
			notices.setNoticeNotificationsEnabled(true);
		}
		// EARLY at full qi moves up exactly one stage to MIDDLE.
		assertEquals(CultivationStage.MIDDLE, cultivation("AdvAnn").getStage());
		// The finished ritual ends the meditation.
		assertFalse(state("AdvAnn").isMeditating());
		// With both notice switches off only the chat lines remain.
		assertFalse(out.contains("[AdvAnn] title") || out.contains("[AdvAnn] notification"), out);
	}

	@Test
	void breakthroughCarriesThePeakIntoTheNextRealm() {
		join("BreakNear");
		// BreakNear stands in column 82 and BreakAnn in column 80, two chunks apart, which is the
		// distance the nearby-breakthrough title is checked at.
		moveToChunk("BreakNear", 82, 0);
		join("BreakAnn");
		moveToChunk("BreakAnn", 80, 0);
		setRealm("BreakAnn", CultivationRealm.BODY_REFINEMENT, CultivationStage.PEAK, 0);
		cultivation("BreakAnn").setQi(required("BreakAnn"));
		// Ward charges take the strikes, so no strike leaves a random injury (a cracked dantian
		// would hold the qi below the requirement).
		PillEffectComponent wards = new PillEffectComponent();
		wards.addTribulationShieldCharges(20, 20);
		// The new component is put in place of whatever pill effects the player had, so only the
		// ward charges are active during the tribulation.
		ProgressionSupport.ref("BreakAnn").getStore().putComponent(ProgressionSupport.ref("BreakAnn"),
				PillEffectComponent.getComponentType(), wards);
		// Three ticks are enough for meditation at the peak with full qi to begin the
		// breakthrough, as the next assertion checks.
		Console.run("/cultivation meditate", "tick 3");
		assertTrue(state("BreakAnn").isBreakthroughAttempting());
		// The long run lets the tribulation play out; its output is kept for the nearby player's
		// title check.
		String out = Console.run("tick 300");
		assertEquals(CultivationRealm.QI_CONDENSATION, cultivation("BreakAnn").getRealm());
		// A player two chunks away sees who broke through.
		assertTrue(out.contains("[BreakNear] title: " + Text.of("server.cultivation.notice.breakthrough.nearbyPrimary")
				.param("player", "BreakAnn").toPlainText()), out);
		// The peak of one realm carries over as the EARLY stage of the next.
		assertEquals(CultivationStage.EARLY, cultivation("BreakAnn").getStage());
		// The survived tribulation is counted for the achievements.
		out = Console.run("/cultivation achievements");
		// One survived tribulation shows as the value 1 on the achievements page.
		assertTrue(out.contains(Text.of("server.commands.cultivation.achievements.playerMsg.statLine")
				.param("label", Text.of("server.commands.cultivation.achievements.playerMsg.statTribulations"))
				.param("value", 1).toPlainText()), out);
	}

	@Test
	void standingUpMidBreakthroughFailsIt() {
		join("FailAnn");
		moveToChunk("FailAnn", 88, 0);
		setRealm("FailAnn", CultivationRealm.BODY_REFINEMENT, CultivationStage.PEAK, 0);
		cultivation("FailAnn").setQi(required("FailAnn"));
		// The second meditate command stands the player up while the ritual started by the first
		// is still running.
		String out = Console.run("/cultivation meditate", "tick 3", "/cultivation meditate");
		assertFalse(state("FailAnn").isBreakthroughAttempting());
		assertEquals(CultivationRealm.BODY_REFINEMENT, cultivation("FailAnn").getRealm());
		// A failed breakthrough at PEAK drops the player one stage to LATE and keeps the realm.
		assertEquals(CultivationStage.LATE, cultivation("FailAnn").getStage());
		// The ritual's start is a corner notification, the fall a title.
		assertTrue(out.contains("[FailAnn] notification") && out.contains("[FailAnn] title: "
				+ say("server.cultivation.notice.demotion.primary")), out);
	}

	@Test
	void movingAwayEndsMeditation() {
		join("MoveAnn");
		moveToChunk("MoveAnn", 96, 0);
		// One tick lets meditation take hold before the player moves.
		Console.run("/cultivation meditate", "tick 1");
		// The target x is 96 * 32 + 40 = 3112, while moveToChunk placed the player at 3088.5, a
		// move of 23.5 blocks that the test expects to end meditation.
		Console.run("tp " + (96 * 32 + 40) + " 64 16", "tick 3");
		assertFalse(state("MoveAnn").isMeditating());
	}

	@Test
	void walkingAwayAbandonsTheRetreat() {
		join("WalkAnn");
		moveToChunk("WalkAnn", 100, 0);
		// Same move as in the meditation test, here from 3216.5 to 3240, made while the retreat is
		// running.
		Console.run("/cultivation retreat", "tick 1", "tp " + (100 * 32 + 40) + " 64 16", "tick 3");
		assertFalse(state("WalkAnn").isRetreatAttempting());
	}

	@Test
	void retreatCompletesAndThenCoolsDown() {
		join("SeclAnn");
		moveToChunk("SeclAnn", 104, 0);
		// The run is long enough for the retreat to finish by itself, which leaves some qi gained.
		Console.run("/cultivation retreat", "tick 1810");
		assertFalse(state("SeclAnn").isRetreatAttempting());
		assertTrue(cultivation("SeclAnn").getQi() > 0f);
		// A second retreat straight after the first is refused, so no new attempt starts.
		Console.run("/cultivation retreat");
		assertFalse(state("SeclAnn").isRetreatAttempting());
	}

	@Test
	void milestonesReportTheFirstNascentSoul() {
		join("MileAnn");
		// The milestone hook is called directly; the player's realm is never changed, yet the
		// milestones page reports the first Nascent Soul.
		CultivationMilestones.onRealmReached(CultivationRealm.NASCENT_SOUL, player("MileAnn"));
		String out = Console.run("/cultivation milestones");
		assertTrue(out.contains(Text.of("server.commands.cultivation.milestones.playerMsg.achieved")
				.param("realm", Text.of(CultivationRealm.NASCENT_SOUL.getTranslationKey())).toPlainText()), out);
	}

	@Test
	void achievementsCountEnduredTribulations() {
		join("FeatAnn");
		var ref = ProgressionSupport.ref("FeatAnn");
		// Called twice in a row, so the achievements page must count 2 tribulations.
		CultivationAchievements.onTribulationEndured(ref.getStore(), ref, player("FeatAnn"));
		CultivationAchievements.onTribulationEndured(ref.getStore(), ref, player("FeatAnn"));
		String out = Console.run("/cultivation achievements");
		assertTrue(out.contains(Text.of("server.commands.cultivation.achievements.playerMsg.statLine")
				.param("label", Text.of("server.commands.cultivation.achievements.playerMsg.statTribulations"))
				.param("value", 2).toPlainText()), out);
	}

	@Test
	void spiritCoreGrantsQiButNotDuringARitual() {
		join("CoreAnn");
		Console.run("use CultivationConsumeSpiritCore Cultivation_SpiritCore");
		float base = Cultivation.getSpiritCoreConfig().get().getSpiritCoreQiValue();
		// The first core raises qi at least by the configured core value from whatever the player
		// had after joining.
		assertTrue(cultivation("CoreAnn").getQi() >= base, "qi " + cultivation("CoreAnn").getQi());
		// The used core leaves the hand either empty or with no item at all.
		assertTrue(get("CoreAnn", InventoryComponent.Hotbar.getComponentType()).getActiveItem() == null
				|| get("CoreAnn", InventoryComponent.Hotbar.getComponentType()).getActiveItem().isEmpty());
		// The ritual flag is set by hand and cleared straight after the use, so only that one use
		// sees a ritual in progress.
		state("CoreAnn").setBreakthroughAttempting(true);
		float before = cultivation("CoreAnn").getQi();
		String out = Console.run("use CultivationConsumeSpiritCore Cultivation_SpiritCore");
		state("CoreAnn").setBreakthroughAttempting(false);
		assertTrue(out.contains(say("server.cultivation.playerMsg.spiritCoreBlockedByRitual")), out);
		// Qi must not move while the ritual blocks the core, and the core stays in the hotbar.
		assertEquals(before, cultivation("CoreAnn").getQi(), 0.001f);
		assertEquals("Cultivation_SpiritCore",
				get("CoreAnn", InventoryComponent.Hotbar.getComponentType()).getActiveItem().getItemId());
	}

	@Test
	void qiPillQuickensQiGain() {
		join("PillAnn");
		Console.run("use CultivationConsumePill Cultivation_QiPill");
		PillEffectComponent pills = get("PillAnn", PillEffectComponent.getComponentType());
		assertNotNull(pills);
		// The multiplier is asked for at the current wall-clock time, so the pill's effect is
		// judged by real time, not by ticks.
		assertTrue(pills.getActiveQiMultiplier(System.currentTimeMillis()) > 1f);
		Console.run("use CultivationConsumeSpiritCore Cultivation_SpiritCore");
		float base = Cultivation.getSpiritCoreConfig().get().getSpiritCoreQiValue();
		// With the pill active the core must give more than 10% over its base value, for example
		// more than 110 qi when the core is worth 100.
		assertTrue(cultivation("PillAnn").getQi() > base * 1.1f, "qi " + cultivation("PillAnn").getQi());
	}

	@Test
	void higherRealmsHitHarder() {
		join("LowHitter");
		join("HighHitter");
		join("LowTarget");
		join("HighTarget");
		setRealm("HighHitter", CultivationRealm.GOLDEN_CORE_FORMATION, CultivationStage.EARLY, 0);
		Console.run("as HighHitter", "/cultivation hud on");
		// Both hits deal 10 damage inside one PvP window; only the attacker's realm differs.
		Console.run("pvp on", "as LowHitter", "hit LowTarget 10", "as HighHitter", "hit HighTarget 10", "pvp off");
		// Damage taken is read as 100 minus the remaining health; with 92 and 80 left the low hit
		// took 8 and the high hit 20, which passes.
		float lowTaken = 100f - health("LowTarget");
		float highTaken = 100f - health("HighTarget");
		assertTrue(lowTaken > 0f && highTaken > lowTaken, lowTaken + " vs " + highTaken);
		// Without PvP the hit is cancelled outright.
		assertTrue(Console.run("hit LowTarget 10").contains("(cancelled)"));
	}

	@Test
	void takingBlowsTempersTheBody() {
		join("TemperAnn");
		BodyTemperingComponent tempering = get("TemperAnn", BodyTemperingComponent.getComponentType());
		// The tempering component may not exist before the first blow, which counts as level 0.
		int before = tempering == null ? 0 : tempering.getLevel();
		Console.run("hit TemperAnn 60");
		tempering = get("TemperAnn", BodyTemperingComponent.getComponentType());
		assertTrue(tempering.getLevel() > before, "level " + tempering.getLevel());
	}

	@Test
	void aHeavyBlowFromAnotherCanWoundTheMeridians() {
		join("WoundHitter");
		join("WoundAnn");
		var config = Cultivation.getMeridianConfig().get();
		// The injury chance is forced to 1 through reflection, so whether a wound happens depends
		// only on the size of the hit; the old value is put back in the finally block.
		Object old = WorldEventsSupport.setField(config, "CombatInjuryChance", 1f);
		try {
			// A light hit stays under the share of max health that can wound.
			Console.run("pvp on", "as WoundHitter", "hit WoundAnn 5", "pvp off");
			assertFalse(injured("WoundAnn"));
			// 40 damage is the heavy blow that crosses the share of max health; the light 5 did
			// not.
			Console.run("pvp on", "hit WoundAnn 40", "pvp off");
			assertTrue(injured("WoundAnn"));
		} finally {
			WorldEventsSupport.setField(config, "CombatInjuryChance", old);
		}
	}

	@Test
	void aLandedHitBreaksTheRetreat() {
		join("BrokenAnn");
		moveToChunk("BrokenAnn", 112, 0);
		// Two ticks let the retreat start before the light hit lands.
		Console.run("/cultivation retreat", "tick 2", "hit BrokenAnn 5");
		assertFalse(state("BrokenAnn").isRetreatAttempting());
		// Meditation itself goes on.
		assertTrue(state("BrokenAnn").isMeditating());
	}

	@Test
	void killingAnotherCultivatorStainsTheKiller() {
		join("Killer");
		join("Victim");
		// 1000 damage kills the victim outright, as the health check confirms.
		Console.run("pvp on", "as Killer", "hit Victim 1000", "pvp off");
		assertTrue(health("Victim") <= 0f);
		DaoComponent dao = get("Killer", DaoComponent.getComponentType());
		assertNotNull(dao);
		assertTrue(dao.getKarma() > 0f, "karma " + dao.getKarma());
	}

	/**
	 * Reports a wound if any meridian still has remaining seconds on its injury; all at zero means
	 * unhurt.
	 */
	private static boolean injured(String name) {
		MeridianInjuryComponent injuries = get(name, MeridianInjuryComponent.getComponentType());
		for (MeridianInjury injury : MeridianInjury.values()) {
			if (injuries.getRemainingSeconds(injury) > 0f) return true;
		}
		return false;
	}
}
