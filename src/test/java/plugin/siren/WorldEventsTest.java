/*
 * Exercises the world-event systems end to end by sending commands through Console.run, advancing
 * the server with "tick N" and then reading state back from the static managers. Each test joins
 * its own player at its own coordinates, and most of them op that player before running admin
 * commands. The managers and the configs returned by Cultivation are shared across tests, so a
 * value set in one test stays set for the next. Some tests therefore restore values or stop their
 * tide in a finally block, and the boss test first sends every other player offline.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.ProgressionSupport.health;
import static plugin.siren.WorldEventsSupport.count;
import static plugin.siren.WorldEventsSupport.cultivation;
import static plugin.siren.WorldEventsSupport.get;
import static plugin.siren.WorldEventsSupport.inside;
import static plugin.siren.WorldEventsSupport.joinAt;
import static plugin.siren.WorldEventsSupport.makeDue;
import static plugin.siren.WorldEventsSupport.messages;
import static plugin.siren.WorldEventsSupport.npcRoles;
import static plugin.siren.WorldEventsSupport.op;
import static plugin.siren.WorldEventsSupport.page;
import static plugin.siren.WorldEventsSupport.player;
import static plugin.siren.WorldEventsSupport.say;
import static plugin.siren.WorldEventsSupport.setRealm;
import static plugin.siren.WorldEventsSupport.setStaticLong;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.List;

import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.TideBeastComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Boss.WorldBossEncounter;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.Bounty.Bounty;
import plugin.siren.Utils.Bounty.BountyAcceptance;
import plugin.siren.Utils.Bounty.BountyManager;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Config.RiftConfig;
import plugin.siren.Utils.Config.TideConfig;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Rift.VoidRiftManager;
import plugin.siren.Utils.Season.SeasonManager;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.Tide.TideAssault;
import plugin.siren.Utils.Treasure.TreasureCacheManager;
import plugin.siren.Utils.Treasure.TreasureTier;
import plugin.siren.Utils.UI.CelestialUIPage;
import plugin.siren.Utils.UI.TideUIPage;

/** Beast tides, world bosses, celestial events, rifts, the bounty board, treasure and seasons. */
class WorldEventsTest {

	// ---- beast tides

	@Test
	void adminTideOnAnAbodeRaisesItsBeaconAndWavesUntilStopped() {
		// The player is not op yet, so the first trigger must be refused; the output is also
		// passed as the assertion message.
		joinAt("TideAdmin", 40, 0);
		String refused = Console.run("/tide trigger abode TideAdmin");
		assertTrue(refused.contains("do not have permission"), refused);
		op("TideAdmin");
		// The abode must be founded before a tide can target it, and Console.run runs its commands
		// in the order given.
		Console.run("/cultivation abode found", "/tide trigger abode TideAdmin");
		// Takes the first active assault, so the test expects no other tide to be running when it
		// starts.
		TideAssault tide = BeastTideManager.activeAssaults().get(0);
		assertEquals(TideAssault.Kind.CAVE_ABODE, tide.getTarget().kind());
		assertEquals(TideAssault.Phase.WARNING, tide.getPhase());
		// The assertions need the warning phase to be over within 190 ticks and the first wave to
		// be index 1 once the assault begins.
		Console.run("tick 190");
		assertEquals(TideAssault.Phase.ASSAULT, tide.getPhase());
		assertEquals(1, tide.getCurrentWaveIndex());
		// The predicate accepts every NPC role near the player, so this only checks that the
		// beacon is among them.
		assertTrue(npcRoles("TideAdmin", r -> true).contains("Cultivation_TideBeacon"));
		// With Tide-Lethal off a tide beast's blow leaves its victim standing.
		String beast = npcRoles("TideAdmin", r -> r.getStore().getComponent(r, TideBeastComponent.getComponentType()) != null).get(0);
		// Here the NPC is the attacker and the player the target, the reverse of the "hit npc:ROLE
		// damage" form used further down.
		Console.run("hit TideAdmin 100000 npc:" + beast);
		assertTrue(health("TideAdmin") > 0f);
		Console.run("/tide");
		// Run by the player, /tide opens the tide page. Run as "console /tide", it returns text,
		// which is checked next against the statusEntry line built with phase ASSAULT and wave 1.
		assertTrue(page("TideAdmin") instanceof TideUIPage);
		assertTrue(Console.run("console /tide").contains(Text.of("server.commands.tide.playerMsg.statusEntry")
				.param("target", tide.getDisplayName()).param("phase", "ASSAULT").param("wave", "1")
				.param("waveCount", String.valueOf(tide.getWaveCount())).toPlainText()));
		// Stopping takes effect over the following ticks, so the list is checked only after the
		// three ticks.
		Console.run("/tide stop", "tick 3");
		assertTrue(BeastTideManager.activeAssaults().isEmpty());
		// A second stop with no tide running reports nothingToStop instead of failing.
		assertTrue(Console.run("/tide stop").contains(say("server.commands.tide.playerMsg.nothingToStop")));
	}

	@Test
	void breakingTheBeaconHoldsTheAbode() {
		joinAt("TideHolder", 44, 0);
		op("TideHolder");
		// With a resolution delay of zero, a won tide is removed within the next couple of ticks.
		Cultivation.getTideConfig().get().setResolutionDelaySeconds(0f);
		// The 181 ticks carry the tide past its warning, so the beacon exists by the time it is
		// hit.
		Console.run("/cultivation abode found", "/tide trigger abode TideHolder", "tick 181");
		TideAssault tide = BeastTideManager.activeAssaults().get(0);
		// The result is WON straight after the hit, with no tick in between; only removing the
		// assault waits for the ticks below.
		Console.run("hit npc:Cultivation_TideBeacon 1000");
		assertEquals(TideAssault.Result.WON, tide.getResult());
		Console.run("tick 2");
		assertTrue(BeastTideManager.activeAssaults().isEmpty());
		assertTrue(messages("TideHolder").contains(say("server.cultivation.tide.playerMsg.abodeHeld")));
	}

	@Test
	void breakingTheBeaconHoldsTheSectHallAndPaysContribution() {
		joinAt("TideWarden", 0, 6001);
		op("TideWarden");
		Cultivation.getTideConfig().get().setResolutionDelaySeconds(0f);
		GroundSupport.sectWithHall("TideWarden", "Floodwall", 6001);
		Console.run("/tide trigger sect Floodwall", "tick 181");
		// The returned text combines the hit and the two ticks, so the reward broadcast can come
		// from either one.
		String won = Console.run("hit npc:Cultivation_TideBeacon 1000", "tick 2");
		int reward = Cultivation.getTideConfig().get().getWinContributionReward();
		// The expected sentence is built from the configured reward, so it follows any change to
		// that setting.
		assertTrue(won.contains("Every member earned " + reward + " sect contribution"), won);
	}

	@Test
	void tideBeastsHeldOffByADefenderBreachOnceHeWalksAway() {
		joinAt("TideGuard", 52, 0);
		op("TideGuard");
		// The finally block stops the tide even when an assertion fails, so it does not stay
		// active into other tests.
		try {
			Console.run("/cultivation abode found", "/tide trigger abode TideGuard", "tick 201");
			// The assault is chosen by display name, not by position, and orElseThrow fails the
			// test if no tide carries that name.
			TideAssault tide = BeastTideManager.activeAssaults().stream()
					.filter(a -> a.getDisplayName().equals("TideGuard")).findFirst().orElseThrow();
			// No breaches yet while the player still stands at the join point.
			assertEquals(0, tide.getBreachCount());
			// After the teleport and 30 ticks, at least one breach must be counted.
			Console.run("tp " + (52 * 32 + 216.5) + " 64 16.5", "tick 30");
			assertTrue(tide.getBreachCount() > 0);
		} finally {
			Console.run("/tide stop", "tick 3");
		}
	}

	@Test
	void aLostSectTideSuppressesTheHallAndCostsContribution() {
		joinAt("TideSect", 48, 0);
		op("TideSect");
		// This is the live shared config, so the setters below change how the running manager
		// behaves.
		TideConfig config = Cultivation.getTideConfig().get();
		// A warning of zero and an integrity of one let the tide start at once and be lost within
		// the 90 ticks below.
		config.setWarningDurationMinutes(0f);
		config.setAssaultIntegrityMax(1f);
		config.setResolutionDelaySeconds(0f);
		try {
			Console.run("/sect create Ebbtide");
			// The hall stands away from every player, so nobody holds the beasts off.
			SectManager.claimHall(player("TideSect").getUuid(), "default", -40, 40, 3);
			// An unknown sect name makes the trigger fail with triggerFailed.
			assertTrue(Console.run("/tide trigger sect NoSuchSect").contains(say("server.commands.tide.playerMsg.triggerFailed")));
			String lost = Console.run("/tide trigger sect Ebbtide", "tick 90");
			assertTrue(BeastTideManager.activeAssaults().isEmpty());
			assertTrue(lost.contains("The tide cost every member up to "), lost);
			// Suppression lowers the hall's tier 3 by the configured steps; with 1 step, for
			// example, the effective tier is 2.
			assertEquals(3 - config.getSuppressionTierSteps(), BeastTideManager.getEffectiveHallVeinTier("Ebbtide", 3));
			// The suppression must still have time left right after the loss.
			assertTrue(BeastTideManager.suppressionRemainingMillis("Ebbtide") > 0L);
		} finally {
			// Sets warning and integrity back to 3 and 100, so later tides do not start with the
			// shortened values.
			config.setWarningDurationMinutes(3f);
			config.setAssaultIntegrityMax(100f);
			Console.run("/tide stop", "tick 3");
		}
	}

	// ---- world bosses and celestial events

	@Test
	void calamityBeastOmenThenFightThenSpoils() {
		joinAt("BossSlayer", 0, 40);
		// The beast rises beside a random online player, and an earlier test's player may stand
		// where no spawn is allowed (inside an open secret realm): the slayer stays alone online.
		for (PlayerRef other : Universe.get().getPlayers()) {
			// Every online player except the slayer is sent offline by name.
			if (!other.getUsername().equals("BossSlayer")) Console.run("leave " + other.getUsername());
		}
		op("BossSlayer");
		// Before the start, a stop reports nothingToStop, which shows that no encounter is
		// running.
		assertTrue(Console.run("/boss stop").contains(say("server.commands.boss.playerMsg.nothingToStop")));
		// Starting puts the encounter in OMEN and makes beast_omen the active celestial event.
		Console.run("/boss start");
		WorldBossEncounter boss = WorldBossManager.getCurrent();
		assertEquals(WorldBossEncounter.Phase.OMEN, boss.getPhase());
		assertEquals("beast_omen", CelestialManager.active().id());
		// A second start while an encounter exists is refused with startFailed.
		assertTrue(Console.run("/boss start").contains(say("server.commands.boss.playerMsg.startFailed")));
		// The omen ends (here by an admin) and the beast appears.
		Console.run("/celestial end", "tick 3");
		// Three ticks after the omen ends, the encounter is ACTIVE and its NPC is present.
		assertEquals(WorldBossEncounter.Phase.ACTIVE, boss.getPhase());
		assertTrue(boss.isBossSpawned());
		// With Boss-Lethal off the boss's blow leaves its victim standing.
		Cultivation.getWorldBossConfig().get().setBossLethal(false);
		// The boss is the attacker here; lethality is switched back on right after the hit, before
		// any assertion can fail.
		Console.run("hit BossSlayer 100000 npc:" + boss.getRoleId());
		Cultivation.getWorldBossConfig().get().setBossLethal(true);
		assertTrue(health("BossSlayer") > 0f);
		// A single tick after the kill, the encounter is cleared, marked WON and its stones are
		// paid out.
		Console.run("hit npc:" + boss.getRoleId() + " 100000", "tick 1");
		assertNull(WorldBossManager.getCurrent());
		assertEquals(WorldBossEncounter.Result.WON, boss.getResult());
		assertTrue(count("BossSlayer", "Cultivation_SpiritStone") > 0);
	}

	@Test
	void adminCelestialEventsStartReplaceAndEnd() {
		joinAt("SkyAdmin", 4, 40);
		op("SkyAdmin");
		// The refusal repeats the unknown name back through the event parameter.
		assertTrue(Console.run("/celestial start nope").contains(
				Text.of("server.commands.celestial.playerMsg.unknownEvent").param("event", "nope").toPlainText()));
		Console.run("/celestial start blood_moon");
		assertEquals("blood_moon", CelestialManager.active().id());
		// The boss omen only starts through /boss start.
		Console.run("/celestial start beast_omen");
		// The active event is still blood_moon, so the beast_omen request was ignored.
		assertEquals("blood_moon", CelestialManager.active().id());
		// Starting a different ordinary event replaces the running one instead of being refused.
		Console.run("/celestial start meteor_shower");
		assertEquals("meteor_shower", CelestialManager.active().id());
		// Opening /celestial and clicking refresh must leave the celestial page open.
		Console.run("/celestial", "click #RefreshButton");
		assertTrue(page("SkyAdmin") instanceof CelestialUIPage);
		// Minutes come from the remaining millis by integer division; 179,999 ms, for example,
		// gives 2.
		assertTrue(Console.run("console /celestial").contains(Text.of("server.commands.celestial.playerMsg.statusActive")
				.param("event", Text.of("server.cultivation.celestial.name.meteorShower"))
				.param("minutes", String.valueOf(CelestialManager.activeRemainingMillis() / 60_000L)).toPlainText()));
		Console.run("/celestial end");
		// Ending clears the active event, and a second end reports nothingToEnd.
		assertNull(CelestialManager.active());
		assertTrue(Console.run("/celestial end").contains(say("server.commands.celestial.playerMsg.nothingToEnd")));
	}

	@Test
	void theScheduleStartsAnEventWhoseSkyCoversPlayersUntilItEnds() {
		joinAt("SkyWatcher", 8, 40);
		// makeDue sets the named static timestamp so that the schedule is due at once; 11 ticks
		// then start an event.
		makeDue(CelestialManager.class, "nextEventAtMillis");
		Console.run("tick 11");
		assertNotNull(CelestialManager.active());
		// The index comes from the weather asset map by the active event's weather id, and the
		// player's tracker must carry it as its override.
		int sky = Weather.getAssetMap().getIndex(CelestialManager.activeWeatherId());
		WeatherTracker tracker = get("SkyWatcher", WeatherTracker.getComponentType());
		assertEquals(sky, tracker.getOverrideWeatherIndex());
		assertTrue(CelestialManager.isWearing(player("SkyWatcher").getUuid()));
		// Op is needed only for the /celestial end command that follows.
		op("SkyWatcher");
		Console.run("/celestial end", "tick 2");
		// Once the event ends, the override goes back to NO_WEATHER and the player no longer
		// counts as wearing its sky.
		assertEquals(WeatherTracker.NO_WEATHER, tracker.getOverrideWeatherIndex());
		assertFalse(CelestialManager.isWearing(player("SkyWatcher").getUuid()));
	}

	// ---- void rifts

	@Test
	void aScheduledRiftRunsItsWavesAndIsSealedByKillingTheWarden() {
		joinAt("RiftSealer", -40, -40);
		RiftConfig config = Cultivation.getRiftConfig().get();
		// With three waves the indexes run 0 to 2, and the Warden is checked at index 2.
		config.setRiftWaveCount(3);
		// The anchor is any eligible player and the spot is random; a roll near another test's
		// protected land places nothing, so roll again.
		for (int i = 0; i < 30 && VoidRiftManager.getActiveForWorld("default").isEmpty(); i++) {
			makeDue(VoidRiftManager.class, "nextAutoCheckAtMillis");
			Console.run("tick 2");
		}
		VoidRiftManager.RiftInstance rift = VoidRiftManager.getActiveForWorld("default").get(0);
		// After 40 ticks the rift is still at wave 0; after 80 more it has reached wave 2.
		Console.run("tick 40");
		assertEquals(0, rift.getCurrentWaveIndex());
		// Each wave's beacon is replaced by the next one's, up to the Warden.
		Console.run("tick 80");
		assertEquals(2, rift.getCurrentWaveIndex());
		assertNotNull(rift.getWardenRef());
		// With Rift-Lethal off the Warden's blow leaves its victim standing.
		config.setRiftLethal(false);
		// The Warden is the attacker here, the same reversed hit form used for the tide and the
		// boss.
		Console.run("hit RiftSealer 100000 npc:" + config.getRiftWardenRoleId());
		config.setRiftLethal(true);
		assertTrue(health("RiftSealer") > 0f);
		// Qi is read before the kill so that the payout can be measured as a difference.
		float qi = cultivation("RiftSealer").getQi();
		Console.run("hit npc:" + config.getRiftWardenRoleId() + " 100000", "tick 2");
		assertTrue(VoidRiftManager.getActiveForWorld("default").isEmpty());
		assertTrue(count("RiftSealer", "Cultivation_SpiritStone") > 0);
		// The spoils pay Rift-Reward-Qi-Per-Currency qi for each stone with the stones.
		float paid = (count("RiftSealer", "Cultivation_SpiritStone") - 1) * config.getRiftRewardQiPerCurrency();
		assertTrue(cultivation("RiftSealer").getQi() - qi >= paid, cultivation("RiftSealer").getQi() + " from " + qi);
	}

	// ---- bounty board

	@Test
	void aRealmHuntBountyIsTakenCountedAndClaimed() {
		joinAt("Hunter", 40, -40);
		setRealm("Hunter", CultivationRealm.FOUNDATION_ESTABLISHMENT, CultivationStage.EARLY);
		// The 31 ticks let the board post its first bounties.
		Console.run("tick 31");
		assertFalse(BountyManager.getPostedBounties().isEmpty());
		assertTrue(Console.run("console /bounty").contains(Text.of("server.commands.bounty.playerMsg.header")
				.param("count", BountyManager.getPostedBounties().size()).toPlainText()));
		// Repost (as the rotation does once due) until a realm hunt is on the board.
		long now = System.currentTimeMillis();
		// Each try asks for a rotation i × 100 hours after the start time, so every later try is
		// further in the future, for at most 99 tries.
		for (int i = 1; i < 100 && BountyManager.getPostedBounties().stream().noneMatch(b -> b.getTypeId().equals("realm_hunt")); i++) {
			BountyManager.rotateIfDue(now + i * 100L * 3_600_000L);
		}
		List<Bounty> posted = BountyManager.getPostedBounties();
		int row = 0;
		// The bounty's index in the posted list is used as the row of #PostedList in the UI.
		while (!posted.get(row).getTypeId().equals("realm_hunt")) {
			row++;
		}
		Bounty bounty = posted.get(row);
		Console.run("/bounty", "click #PostedList[" + row + "] #AcceptButton");
		assertEquals(1, BountyManager.getContracts(player("Hunter").getUuid()).size());

		// Minimum and maximum are both 14, which fixes the beast count, and the raised per-world
		// cap lets this realm open.
		Cultivation.getSecretRealmConfig().get().setBeastCountMin(14);
		Cultivation.getSecretRealmConfig().get().setBeastCountMax(14);
		Cultivation.getSecretRealmConfig().get().setMaxConcurrentPerWorld(20);
		// Using the fragment opens a realm that getOpenSite then finds at the player's
		// coordinates.
		Console.run("use CultivationOpenSecretRealm Cultivation_SecretRealmFragment", "tick 10");
		SecretRealmSite site = SecretRealmManager.getOpenSite("default", 40, -40);
		// Each kill picks the first NPC inside the site whose role does not contain "Hermit"; if
		// none is left, orElseThrow fails the test.
		for (int kill = 0; kill < bounty.getTargetCount(); kill++) {
			String role = npcRoles("Hunter", r -> inside(site, r)).stream()
					.filter(n -> !n.contains("Hermit")).findFirst().orElseThrow();
			Console.run("hit npc:" + role + " 100000");
		}
		BountyAcceptance contract = BountyManager.getContracts(player("Hunter").getUuid()).get(0);
		// Enough kills mark the contract as completed, but it is not claimed until the button is
		// clicked.
		assertTrue(contract.getCompletedMillis() > 0L);
		float qi = cultivation("Hunter").getQi();
		// Claiming stamps the claimed time and must raise the player's qi above the value read
		// just before.
		Console.run("/bounty", "click #ContractList[0] #ClaimButton");
		assertTrue(contract.getClaimedMillis() > 0L);
		assertTrue(cultivation("Hunter").getQi() > qi);
	}

	@Test
	void theBoardHoldsAtMostThreeContractsAPlayer() {
		joinAt("Greedy", 44, -40);
		Console.run("tick 31", "/bounty");
		// Four rows are accepted, but the player ends up holding only three contracts.
		for (int row = 0; row < 4; row++) {
			Console.run("click #PostedList[" + row + "] #AcceptButton");
		}
		assertEquals(3, BountyManager.getContracts(player("Greedy").getUuid()).size());
		// Row 0 was already accepted, so accepting it again returns ALREADY_TAKEN; an id that is
		// not on the board returns UNKNOWN.
		assertEquals(BountyManager.AcceptResult.ALREADY_TAKEN,
				BountyManager.accept(player("Greedy").getUuid(), BountyManager.getPostedBounties().get(0).getId()));
		assertEquals(BountyManager.AcceptResult.UNKNOWN, BountyManager.accept(player("Greedy").getUuid(), "bnope"));
	}

	// ---- treasure schedule and seasons

	@Test
	void theTreasureScheduleBuriesCachesInTheWorld() {
		joinAt("Digger", 48, -40);
		Console.run("tick 31");
		// The schedule may bury either tier, so the two counts are added and any cache passes.
		assertTrue(TreasureCacheManager.countUnclaimedInWorld("default", TreasureTier.CACHE)
				+ TreasureCacheManager.countUnclaimedInWorld("default", TreasureTier.VAULT) > 0);
	}

	@Test
	void anExpiredSeasonClosesAndTheNextOpens() {
		joinAt("Seasoned", 52, -40);
		int season = SeasonManager.currentSeasonId();
		// A start of 0 reads as "never opened"; 1 ms after the epoch is long past any length.
		setStaticLong(SeasonManager.class, "seasonStartMillis", 1L);
		// When the season check runs, the id goes up by one and the closing message names the old
		// season.
		Console.run("tick 301");
		assertEquals(season + 1, SeasonManager.currentSeasonId());
		assertTrue(messages("Seasoned").contains(Text.of("server.cultivation.season.playerMsg.seasonClosed")
				.param("season", String.valueOf(season)).toPlainText()));
	}
}
