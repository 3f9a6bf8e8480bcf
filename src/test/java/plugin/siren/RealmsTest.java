/*
 * Tests the late-game systems by running console commands for players placed with joinAt and then
 * reading their components, world names and the static managers' state. Which world a player is in
 * is read by name, "default" being where everyone joins, and each world-changing command is
 * followed by a couple of ticks so the transfer completes. Secret realms are opened with a
 * fragment at the player's spot, and the depths, the dream trial and admission checks all build on
 * such an open realm. Several tests lower config timings so rituals and trials finish within a few
 * dozen ticks. After all tests the Sea of Consciousness save folders they created are deleted.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.WorldEventsSupport.count;
import static plugin.siren.WorldEventsSupport.cultivation;
import static plugin.siren.WorldEventsSupport.get;
import static plugin.siren.WorldEventsSupport.inside;
import static plugin.siren.WorldEventsSupport.joinAt;
import static plugin.siren.WorldEventsSupport.messages;
import static plugin.siren.WorldEventsSupport.npcRoles;
import static plugin.siren.WorldEventsSupport.player;
import static plugin.siren.WorldEventsSupport.say;
import static plugin.siren.WorldEventsSupport.setField;
import static plugin.siren.WorldEventsSupport.setRealm;
import static plugin.siren.WorldEventsSupport.staticField;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DepthsBeastComponent;
import plugin.siren.ECS.Components.ReincarnationComponent;
import plugin.siren.ECS.Components.SecretRealmStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.DepthsConfig;
import plugin.siren.Utils.Depths.DepthsManager;
import plugin.siren.Utils.Depths.DepthsRun;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Reincarnation.ReincarnationLedger;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Treasure.TreasureCacheManager;
import plugin.siren.Utils.Treasure.TreasureTier;
import plugin.siren.Utils.Tribulation.TribulationStormManager;

/** Ascension, reincarnation, the Heavenly Realm, the Sea, secret realms and what opens inside them, and treasure. */
class RealmsTest {

	/**
	 * Console line that uses one secret realm fragment from the current player's hand.
	 */
	private static final String FRAGMENT = "use CultivationOpenSecretRealm Cultivation_SecretRealmFragment";

	/** The Sea of Consciousness saves under the working directory; take away what these tests made there. */
	@AfterAll
	static void removeSeaSaves() throws IOException {
		// The path is relative to the working directory, matching where the Sea saves are written
		// during the tests.
		Path root = Path.of("PlayerData");
		Path seas = root.resolve("Siren_Cultivation").resolve("SeaWorlds");
		// Only SeaFarer enters the Sea here; a new test that enters it needs its player added to
		// this list.
		for (String name : List.of("SeaFarer")) {
			Path save = seas.resolve(player(name).getUuid().toString());
			if (Files.exists(save)) {
				try (Stream<Path> walk = Files.walk(save)) {
					// Reverse order puts each file and subfolder before the folder holding it, so
					// every folder is already empty when it is deleted.
					for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
						Files.delete(p);
					}
				}
			}
		}
		// Folders are checked from the deepest up, so removing the emptied SeaWorlds folder can
		// leave its parent empty in turn; any folder still holding other files is kept.
		for (Path dir : List.of(seas, seas.getParent(), root)) {
			if (Files.isDirectory(dir)) {
				try (Stream<Path> left = Files.list(dir)) {
					if (left.findAny().isEmpty()) {
						Files.delete(dir);
					}
				}
			}
		}
	}

	private static String worldOf(String name) {
		// The world is read through the player's entity store, so it reflects where the entity
		// lives after a transfer.
		return player(name).getReference().getStore().getExternalData().getWorld().getName();
	}

	private static void openRealmHere() {
		// The per-world cap is raised to 20 so realms opened by earlier tests cannot stop this one
		// from opening.
		Cultivation.getSecretRealmConfig().get().setMaxConcurrentPerWorld(20);
		// Two ticks give the fragment's realm time to open before the caller looks for it.
		Console.run(FRAGMENT, "tick 2");
	}

	// ---- ascension and reincarnation

	@Test
	void ascensionBeginsOnlyAtThePeak() {
		joinAt("Ascender", 100, 0);
		// All three subcommands are tried before the player is ready; each answer is checked in
		// the chat messages below.
		Console.run("/ascend begin", "/ascend legacy self", "/ascend legacy sect");
		AscensionComponent ascension = get("Ascender", AscensionComponent.getComponentType());
		assertFalse(ascension.isAttempting());
		assertTrue(messages("Ascender").contains(say("server.cultivation.ascension.playerMsg.notReady")));
		assertTrue(messages("Ascender").contains(say("server.cultivation.ascension.playerMsg.legacyDisabled")));
		assertTrue(messages("Ascender").contains("You are not in a sect, so you cannot leave your legacy to one."));
		setRealm("Ascender", CultivationRealm.VOID_REFINEMENT, CultivationStage.PEAK);
		// Prestige does not start an attempt, even at the Void Refinement peak.
		Console.run("/ascend prestige");
		assertFalse(ascension.isAttempting());
		// Opening the ascension page and pressing its begin button is what starts the attempt.
		Console.run("/ascend", "click #BeginButton");
		assertTrue(ascension.isAttempting());
		assertTrue(Console.run("/ascend begin").contains(say("server.cultivation.ascension.playerMsg.alreadyAttempting")));
	}

	@Test
	void aFinishedReincarnationDropsRealmsAndStartsTheCooldown() {
		joinAt("Reborn", 104, 0);
		// A 30 second base keeps the ritual short enough to finish within the 35 ticks below.
		Cultivation.getReincarnationConfig().get().setReincarnationBaseSeconds(30f);
		Console.run("/reincarnate begin");
		assertFalse(get("Reborn", ReincarnationComponent.getComponentType()).isAttempting());
		assertTrue(Console.run("/reincarnate status").contains(Text.of("server.cultivation.reincarnation.playerMsg.statusRealmTooLow")
				.param("realm", Text.of(CultivationRealm.NASCENT_SOUL.getTranslationKey())).toPlainText()));
		setRealm("Reborn", CultivationRealm.NASCENT_SOUL, CultivationStage.EARLY);
		// The ritual is started from the page and then needs the player meditating to progress.
		Console.run("/reincarnate", "click #BeginButton", "/cultivation meditate", "tick 35");
		// A finished reincarnation drops the Nascent Soul player back to Qi Condensation.
		assertEquals(CultivationRealm.QI_CONDENSATION, cultivation("Reborn").getRealm());
		assertEquals(1, ReincarnationLedger.get(player("Reborn").getUuid()).reincarnationCount());
		setRealm("Reborn", CultivationRealm.NASCENT_SOUL, CultivationStage.EARLY);
		// Back at Nascent Soul, a new begin straight away is refused by the cooldown.
		Console.run("/reincarnate begin");
		assertFalse(get("Reborn", ReincarnationComponent.getComponentType()).isAttempting());
	}

	@Test
	void aRitualStormDarkensTheSkyAndLiftsAfterward() {
		joinAt("StormSitter", 108, 0);
		Cultivation.getReincarnationConfig().get().setReincarnationBaseSeconds(30f);
		setRealm("StormSitter", CultivationRealm.NASCENT_SOUL, CultivationStage.EARLY);
		// Five ticks into the ritual the storm must already be worn and the weather overridden.
		Console.run("/reincarnate begin", "/cultivation meditate", "tick 5");
		WeatherTracker tracker = get("StormSitter", WeatherTracker.getComponentType());
		assertTrue(TribulationStormManager.isWearing(player("StormSitter").getUuid()));
		assertTrue(tracker.getOverrideWeatherIndex() != WeatherTracker.NO_WEATHER);
		// Forty more ticks outlast the 30 second ritual, after which the storm is gone and the
		// override cleared.
		Console.run("tick 40");
		assertFalse(TribulationStormManager.isWearing(player("StormSitter").getUuid()));
		assertEquals(WeatherTracker.NO_WEATHER, tracker.getOverrideWeatherIndex());
	}

	// ---- the Heavenly Realm and the Sea of Consciousness

	@Test
	void onlyTheAscendedRiseToHeavenAndComeBack() {
		joinAt("Heavenward", 112, 0);
		setRealm("Heavenward", CultivationRealm.VOID_REFINEMENT, CultivationStage.PEAK);
		// Even at the Void Refinement peak the player stays in "default" without true ascension.
		Console.run("/cultivation heaven", "tick 2");
		assertEquals("default", worldOf("Heavenward"));
		get("Heavenward", AscensionComponent.getComponentType()).setTrueAscension(true);
		Console.run("/cultivation heaven", "tick 2");
		assertTrue(HeavenlyRealmManager.isHeavenlyWorld(worldOf("Heavenward")));
		Console.run("/cultivation heaven leave", "tick 2");
		assertEquals("default", worldOf("Heavenward"));
		// Leaving while already back in "default" gives the not-there message.
		assertTrue(Console.run("/cultivation heaven leave").contains(say("server.cultivation.heaven.playerMsg.notThere")));
	}

	@Test
	void theSeaOpensAtQiCondensationAndItsPageLeadsOut() {
		joinAt("SeaFarer", 116, 0);
		// At the starting realm the Sea refuses, so the player stays in "default".
		Console.run("/cultivation sea enter", "tick 2");
		assertEquals("default", worldOf("SeaFarer"));
		setRealm("SeaFarer", CultivationRealm.QI_CONDENSATION, CultivationStage.EARLY);
		Console.run("/cultivation sea enter", "tick 2");
		assertTrue(SeaOfConsciousnessManager.isSeaWorld(worldOf("SeaFarer")));
		// The Sea page's leave button is the way out checked here.
		Console.run("/cultivation sea", "click #LeaveButton", "tick 2");
		assertEquals("default", worldOf("SeaFarer"));
		// The way back leads where the player stood, through the instance exit rather than a fallback.
		assertEquals(116 * 32 + 16.5, get("SeaFarer", TransformComponent.getComponentType()).getPosition().x, 0.01);
		assertFalse(messages("SeaFarer").contains(say("server.cultivation.sea.playerMsg.exitFailedFallback")));
	}

	// ---- secret realms

	@Test
	void aFragmentOpensARealmWhereThePlayerStandsOnlyOnce() {
		joinAt("Shatterer", 120, 20);
		Cultivation.getSecretRealmConfig().get().setMaxConcurrentPerWorld(20);
		// No ticks are run, so the realm opens and the fragment is spent during the use itself.
		Console.run(FRAGMENT);
		assertEquals(0, count("Shatterer", "Cultivation_SecretRealmFragment"));
		// The open site is looked up with the same coordinates the player joined at.
		assertNotNull(SecretRealmManager.getOpenSite("default", 120, 20));
		String realms = Console.run("/cultivation realms");
		// The header's count is compared with all sites the manager holds, including those opened
		// by other tests.
		assertTrue(realms.contains(Text.of("server.cultivation.secretRealm.realms.header")
				.param("count", SecretRealmManager.getSites().size()).toPlainText()), realms);
		// Inside a realm the fragment refuses and is kept.
		Console.run(FRAGMENT);
		// The refused fragment goes back to the hand, so the count returns to 1.
		assertEquals(1, count("Shatterer", "Cultivation_SecretRealmFragment"));
		assertTrue(messages("Shatterer").contains(say("server.cultivation.secretRealm.playerMsg.fragmentInsideRealm")));
	}

	@Test
	void aRealmWelcomesTheQualifiedAndCastsOutTheWeak() {
		joinAt("Weakling", 120, 40);
		joinAt("Qualified", 120, 40);
		setRealm("Qualified", CultivationRealm.FOUNDATION_ESTABLISHMENT, CultivationStage.EARLY);
		// With no grace period the unqualified player is put out at once; the default of 10 is
		// restored afterwards.
		Cultivation.getSecretRealmConfig().get().setGraceSeconds(0f);
		try {
			openRealmHere();
			SecretRealmSite site = SecretRealmManager.getOpenSite("default", 120, 40);
			// Three ticks let the realm admit the qualified player and remove the weak one.
			Console.run("tick 3");
			assertTrue(get("Qualified", SecretRealmStateComponent.getComponentType()).isAdmitted());
			assertTrue(inside(site, player("Qualified").getReference()));
			assertFalse(inside(site, player("Weakling").getReference()));
		} finally {
			Cultivation.getSecretRealmConfig().get().setGraceSeconds(10f);
		}
	}

	@Test
	void theScheduleStirsARealmNearAPlayer() {
		joinAt("Stargazer", 120, 60);
		int before = SecretRealmManager.getSites().size();
		// The scheduler's private due-times map is reached through reflection.
		Map<String, Long> due = staticField(SecretRealmManager.class, "NEXT_SCHEDULED_DUE");
		// A due time of 0 for the default world's secret realm entry makes it due at once.
		due.put("default|SECRET_REALM", 0L);
		Console.run("tick 11");
		// Exactly one new site appears, however many earlier tests left behind.
		assertEquals(before + 1, SecretRealmManager.getSites().size());
	}

	@Test
	void theDepthsAreClearedFloorByFloorAndLeftWithTheFinds() {
		joinAt("Delver", 140, 0);
		Console.run("/cultivation depths");
		// Below Foundation Establishment the depths command starts no run.
		assertFalse(DepthsManager.hasActiveRun(player("Delver").getUuid()));
		setRealm("Delver", CultivationRealm.FOUNDATION_ESTABLISHMENT, CultivationStage.EARLY);
		// Qualified but outside a secret realm, the player is told so.
		assertTrue(Console.run("/cultivation depths").contains(say("server.cultivation.depths.playerMsg.notInRealm")));
		openRealmHere();
		// Every fallen beast sets a forging material aside, so each find is told by its name.
		DepthsConfig depths = Cultivation.getDepthsConfig().get();
		// Both escrow chances at 1 and a single escrow item make every kill set aside a Common
		// Forging Material, so the find line can be matched by that name.
		setField(depths, "DepthsEscrowChanceBase", 1f);
		setField(depths, "DepthsEscrowChanceMax", 1f);
		setField(depths, "DepthsEscrowItemIds", "Cultivation_ForgingMaterial_Common");
		Console.run("/cultivation depths", "tick 3");
		DepthsRun run = DepthsManager.getActiveRun(player("Delver").getUuid());
		assertEquals(DepthsRun.Phase.IN_FLOOR, run.getPhase());
		// Each pass hits the first remaining depths beast with damage large enough to kill it;
		// three kills clear the floor.
		for (int kill = 0; kill < 3; kill++) {
			String beast = npcRoles("Delver", r -> r.getStore().getComponent(r, DepthsBeastComponent.getComponentType()) != null).get(0);
			Console.run("hit npc:" + beast + " 100000");
		}
		// Two ticks let the cleared floor report its finds and move the run to choosing.
		String found = Console.run("tick 2");
		assertTrue(found.contains("[Delver] Found: Common Forging Material ("), found);
		assertEquals(DepthsRun.Phase.CHOOSING, run.getPhase());
		float qi = cultivation("Delver").getQi();
		// Extracting ends the run, returns the player to "default", pays out qi and starts the
		// cooldown.
		Console.run("click #ExtractButton", "tick 2");
		assertFalse(DepthsManager.hasActiveRun(player("Delver").getUuid()));
		assertEquals("default", worldOf("Delver"));
		assertTrue(cultivation("Delver").getQi() > qi);
		assertTrue(DepthsManager.cooldownRemainingSeconds(player("Delver").getUuid()) > 0f);
	}

	@Test
	void theHollowMirrorAnswersInsideARealmAndRewardsAHeldReflection() {
		joinAt("Dreamer", 140, 20);
		Console.run("/cultivation dreamtrial");
		CultivationStateComponent state = get("Dreamer", CultivationStateComponent.getComponentType());
		// Below Foundation Establishment no trial starts.
		assertFalse(state.isDreamTrialAttempting());
		setRealm("Dreamer", CultivationRealm.FOUNDATION_ESTABLISHMENT, CultivationStage.EARLY);
		// Qualified but with no realm open here, there is no mirror to answer.
		assertTrue(Console.run("/cultivation dreamtrial").contains(say("server.cultivation.dreamTrial.playerMsg.noMirror")));
		// A 20 second trial is over within the 22 ticks run below.
		Cultivation.getDreamTrialConfig().get().setDreamTrialDurationSeconds(20f);
		openRealmHere();
		Console.run("/cultivation dreamtrial");
		assertTrue(state.isDreamTrialAttempting());
		float qi = cultivation("Dreamer").getQi();
		Console.run("tick 22");
		assertFalse(state.isDreamTrialAttempting());
		assertTrue(cultivation("Dreamer").getQi() > qi);
		// Straight after a completed trial another one does not start.
		Console.run("/cultivation dreamtrial");
		assertFalse(state.isDreamTrialAttempting());
	}

	// ---- treasure

	@Test
	void aCacheIsClaimedOnceAndAVaultIsEnteredAndLeft() {
		joinAt("Looter", 140, 40);
		Vector3d at = get("Looter", TransformComponent.getComponentType()).getPosition();
		// The cache is placed one block east and south of the player at height 63.
		TreasureCacheManager.place("default", (int) at.x + 1, 63, (int) at.z + 1, TreasureTier.CACHE);
		Console.run("/cultivation treasure claim");
		// The low-realm player's claim fails and leaves the cache unclaimed.
		assertNotNull(TreasureCacheManager.findNearestUnclaimed("default", 140, 40, 0));
		setRealm("Looter", CultivationRealm.FOUNDATION_ESTABLISHMENT, CultivationStage.EARLY);
		float qi = cultivation("Looter").getQi();
		float manualChance = Cultivation.getTreasureConfig().get().getCacheRewardManualChance();
		// The manual chance is forced to 1 for this one claim and restored right after.
		Cultivation.getTreasureConfig().get().setCacheRewardManualChance(1f);
		String found = Console.run("/cultivation treasure claim");
		Cultivation.getTreasureConfig().get().setCacheRewardManualChance(manualChance);
		// The manual's name must be resolved text, with no raw item key left in the message.
		assertTrue(found.contains("The cache held a technique manual: ") && !found.contains("server.items."), found);
		assertTrue(cultivation("Looter").getQi() > qi);
		// After the claim no unclaimed cache remains near the spot, and a second claim finds none.
		assertNull(TreasureCacheManager.findNearestUnclaimed("default", 140, 40, 0));
		assertTrue(Console.run("/cultivation treasure claim").contains(say("server.cultivation.treasure.playerMsg.noneNearby")));
		// A vault is placed on the same spot to test entering and leaving its world.
		TreasureCacheManager.place("default", (int) at.x + 1, 63, (int) at.z + 1, TreasureTier.VAULT);
		Console.run("/cultivation treasure enter", "tick 2");
		assertTrue(TreasureCacheManager.isVaultWorld(worldOf("Looter")));
		Console.run("/cultivation treasure leave", "tick 2");
		assertEquals("default", worldOf("Looter"));
	}
}
