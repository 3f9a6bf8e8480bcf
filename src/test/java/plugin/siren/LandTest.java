/*
 * Drives the land features through console lines run as joined players, then checks the managers'
 * stored state or the printed output. Each test joins its own players and moves them with
 * moveToChunk to chunks of its own, mostly in row 7000 at columns of 7000 and up, so founded
 * abodes, halls and formations of different tests do not meet. Commands, page clicks and block
 * lines go through GroundSupport.as, and replies are compared with GroundSupport.say, so
 * assertions follow the language file's wording. Tests that change static state (config flags, the
 * hall-of-fame foundation) put it back in a finally block, because the config objects and the
 * foundation manager are static and other tests read them.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.GroundSupport.as;
import static plugin.siren.GroundSupport.say;
import static plugin.siren.GroundSupport.message;
import static plugin.siren.GroundSupport.cultivation;
import static plugin.siren.GroundSupport.get;
import static plugin.siren.GroundSupport.hold;
import static plugin.siren.GroundSupport.held;
import static plugin.siren.GroundSupport.join;
import static plugin.siren.GroundSupport.moveToChunk;
import static plugin.siren.GroundSupport.player;
import static plugin.siren.GroundSupport.refused;
import static plugin.siren.GroundSupport.sectWithHall;
import static plugin.siren.WorldEventsSupport.count;
import static plugin.siren.WorldEventsSupport.staticField;
import static plugin.siren.GroundSupport.spawn;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Fields.FieldPlot;
import plugin.siren.Utils.Fields.FieldsManager;
import plugin.siren.Utils.Fields.HerbVariety;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.Forage.SpiritHerbScatterManager;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.HallOfFame.HallOfFameFoundationManager;
import plugin.siren.Utils.Land.LandAction;
import plugin.siren.Utils.Land.LandProtectionManager;

/** Land: /land and its page, the land guards, /cultivation abode, formations and the hall-of-fame foundation. */
class LandTest {

	/**
	 * Resolves the name through Universe on each call; the UUID is the key the dwelling, field and
	 * formation managers use.
	 */
	private static UUID uuid(String name) {
		return player(name).getUuid();
	}

	/** Fills every hotbar and storage slot, so nothing more fits. */
	private static void fillBags(String name) {
		// Both the hotbar and the storage inventory get one Rock_Stone in every slot, so an item
		// of any other kind, such as a harvested herb, has no free slot left.
		for (var bag : List.of(get(name, InventoryComponent.Hotbar.getComponentType()).getInventory(),
				get(name, InventoryComponent.Storage.getComponentType()).getInventory())) {
			for (short slot = 0; slot < bag.getCapacity(); slot++) bag.setItemStackForSlot(slot, new ItemStack("Rock_Stone", 1));
		}
	}

	/**
	 * Null when the player holds no personal dwelling, which is what the tests assert after an
	 * abandon.
	 */
	private static Dwelling abode(String name) {
		return DwellingManager.getPersonal(uuid(name));
	}

	/**
	 * Covers the three replies of /land: unclaimed ground gives the unclaimed message; the owner
	 * gets the page opened plus a standingOn line naming the dwelling claim; a visitor who is not
	 * trusted is told they may do nothing.
	 */
	@Test
	void landNamesTheClaimUnderfootAndOpensItsPage() {
		join("LdOwner", "LdVisitor");
		moveToChunk("LdOwner", 7000, 7000);
		String unclaimed = as("LdOwner", "/land");
		// Each printed player line starts with the player's name in brackets, so matching the
		// prefix ties the message to the right player.
		assertTrue(unclaimed.contains("[LdOwner] " + say("server.cultivation.land.playerMsg.unclaimed")), unclaimed);
		as("LdOwner", "/cultivation abode found");
		String owner = as("LdOwner", "/land");
		assertTrue(owner.contains("[LdOwner] page LandProtectionUIPage: opened"), owner);
		// The claim parameter is itself a Message built with message(), so say() nests it the same
		// way the reply does.
		assertTrue(owner.contains("[LdOwner] " + say("server.cultivation.land.playerMsg.standingOn", "claim", message("server.cultivation.land.claim.dwelling", "owner", "LdOwner"))), owner);
		moveToChunk("LdVisitor", 7000, 7000);
		String visitor = as("LdVisitor", "/land");
		assertTrue(visitor.contains("[LdVisitor] " + say("server.cultivation.land.playerMsg.youMayNothing")), visitor);
	}

	/**
	 * Outsiders start without BREAK_BLOCKS; one click on the outsiders toggle of the first rule
	 * row grants it, and the remove button on the first guest row drops LdGuest, the only guest
	 * trusted here.
	 */
	@Test
	void theLandPageTogglesWhatOutsidersMayDoAndDropsAGuest() {
		join("LdManager", "LdGuest");
		moveToChunk("LdManager", 7002, 7000);
		as("LdManager", "/cultivation abode found", "/cultivation abode trust LdGuest", "/land");
		assertFalse(abode("LdManager").getOutsiderPermissions().allows(LandAction.BREAK_BLOCKS));
		as("LdManager", "click #RuleList[0] #OutsidersToggle");
		assertTrue(abode("LdManager").getOutsiderPermissions().allows(LandAction.BREAK_BLOCKS));
		as("LdManager", "click #GuestList[0] #RemoveButton");
		assertFalse(abode("LdManager").isTrusted(uuid("LdGuest")));
	}

	@Test
	void theLandGuardsRefuseOutsidersAndLetTheOwnerAndGuestsWork() {
		join("LdKeeper", "LdStranger");
		moveToChunk("LdKeeper", 7004, 7000);
		moveToChunk("LdStranger", 7004, 7000);
		as("LdKeeper", "/cultivation abode found");
		// The spot is four blocks into chunk (7004, 7000) at y 63, inside the claim founded from
		// that chunk, where both players stand.
		Vector3i spot = new Vector3i(ChunkUtil.minBlock(7004) + 4, 63, ChunkUtil.minBlock(7000) + 4);
		String xyz = spot.x + " " + spot.y + " " + spot.z;
		String broke = as("LdStranger", "break " + xyz);
		// A refused break also names whose claim it is, using the dwelling claim text with the
		// owner's name.
		assertTrue(broke.contains(" (cancelled)") && broke.contains(say("server.cultivation.land.claim.dwelling", "owner", "LdKeeper")), broke);
		assertTrue(refused("LdStranger", "place Rock_Stone " + spot.x + " 64 " + spot.z));
		assertTrue(refused("LdStranger", "useblock " + xyz));
		assertTrue(refused("LdStranger", "blast " + xyz));
		// The Hyena is spawned on the claim so the hit line has a target; hurting a creature there
		// is refused to outsiders like block work.
		spawn("Hyena", spot.x, 64, spot.z);
		assertTrue(refused("LdStranger", "hit npc:Hyena 5"), "outsiders may not hurt creatures on the claim");

		// The owner's break goes through and empties y 63, so after trusting the stranger the
		// check uses y 62, where a block is still there to break.
		assertFalse(refused("LdKeeper", "break " + xyz));
		as("LdKeeper", "/cultivation abode trust LdStranger");
		assertFalse(refused("LdStranger", "break " + spot.x + " 62 " + spot.z));
	}

	/**
	 * A second found while the abode exists changes nothing, and founding again from chunk 7008
	 * leaves it at 7006. A second abandon, with no abode left, prints noAbode.
	 */
	@Test
	void anAbodeIsFoundedOnceAndAbandoned() {
		join("LdHermit");
		moveToChunk("LdHermit", 7006, 7000);
		as("LdHermit", "/cultivation abode found", "/cultivation abode found");
		assertEquals(7006, abode("LdHermit").getChunkX());
		moveToChunk("LdHermit", 7008, 7000);
		as("LdHermit", "/cultivation abode found");
		assertEquals(7006, abode("LdHermit").getChunkX(), "one abode a cultivator");
		as("LdHermit", "/cultivation abode abandon");
		assertNull(abode("LdHermit"));
		String none = as("LdHermit", "/cultivation abode abandon");
		assertTrue(none.contains(say("server.commands.cultivation.abode.playerMsg.noAbode")), none);
	}

	/**
	 * A held item that is not a spirit stone (the blade) is refused and the paid-until time stays
	 * the same; two held spirit stones extend it and are all used up, leaving the hand empty.
	 */
	@Test
	void upkeepIsPaidFromTheHeldStonesAndTheQiPoolIsCollected() {
		join("LdTenant");
		moveToChunk("LdTenant", 7010, 7000);
		as("LdTenant", "/cultivation abode found");
		long paidUntil = abode("LdTenant").getUpkeepUntilMillis();
		hold("LdTenant", "Cultivation_SpiritBlade", 1);
		as("LdTenant", "/cultivation abode deposit");
		assertEquals(paidUntil, abode("LdTenant").getUpkeepUntilMillis());
		hold("LdTenant", "Cultivation_SpiritStone", 2);
		as("LdTenant", "/cultivation abode deposit");
		assertTrue(abode("LdTenant").getUpkeepUntilMillis() > paidUntil);
		assertNull(held("LdTenant"));

		// With an empty pool collect prints nothingToCollect; once the pool is written as 40,
		// collect moves it into the player's qi and leaves less than 1 behind.
		String nothing = as("LdTenant", "/cultivation abode collect");
		assertTrue(nothing.contains(say("server.commands.cultivation.abode.playerMsg.nothingToCollect")), nothing);
		abode("LdTenant").setQiPool(40f);
		float before = cultivation("LdTenant").getQi();
		as("LdTenant", "/cultivation abode collect");
		assertTrue(cultivation("LdTenant").getQi() > before);
		assertTrue(abode("LdTenant").getQiPool() < 1f);
	}

	@Test
	void theHerbFieldIsPlantedOnceAndHarvestedWhenGrown() {
		join("LdFarmer");
		moveToChunk("LdFarmer", 7012, 7000);
		// Planting before founding an abode, or naming an unknown variety, leaves no plot; with no
		// variety named, the plant line creates one.
		String noAbode = as("LdFarmer", "/cultivation abode field plant");
		assertNull(FieldsManager.getPersonal(uuid("LdFarmer")), noAbode);
		as("LdFarmer", "/cultivation abode found", "/cultivation abode field plant bogus");
		assertNull(FieldsManager.getPersonal(uuid("LdFarmer")), "an unknown variety plants nothing");
		as("LdFarmer", "/cultivation abode field plant");
		FieldPlot plot = FieldsManager.getPersonal(uuid("LdFarmer"));
		assertNotNull(plot);
		String early = as("LdFarmer", "/cultivation abode field harvest");
		assertTrue(early.contains(say("server.commands.cultivation.abode.field.playerMsg.nothingToHarvest")), early);
		// Progress is written directly rather than waited for; after one harvest less than 1 is
		// left, so whole units are taken out and the herbs go to the held slot.
		plot.setBankedProgress(3f);
		as("LdFarmer", "/cultivation abode field harvest");
		assertTrue(plot.getBankedProgress() < 1f);
		assertNotNull(held("LdFarmer"), "the herbs land in the hand");
		// With every slot taken, a harvest of 2 banked units removes nothing, so the progress
		// stays at 2 or more.
		fillBags("LdFarmer");
		plot.setBankedProgress(2f);
		String full = as("LdFarmer", "/cultivation abode field harvest");
		assertTrue(plot.getBankedProgress() >= 2f, "herbs with no room stay in the field: " + full);
	}

	/**
	 * The plot's resonance sample time starts at 0; running tick for the configured weather sample
	 * interval plus one, while the owner still stands on the abode chunk, sets it above 0.
	 */
	@Test
	void theFieldSamplesTheWeatherWhileItsOwnerStandsAtTheAbode() {
		join("LdGardener");
		moveToChunk("LdGardener", 7014, 7000);
		as("LdGardener", "/cultivation abode found", "/cultivation abode field plant");
		FieldPlot plot = FieldsManager.getPersonal(uuid("LdGardener"));
		assertEquals(0L, plot.getResonanceSampleMillis());
		Console.run("tick " + (Cultivation.getDwellingConfig().get().getFieldWeatherSampleIntervalSeconds() + 1));
		assertTrue(plot.getResonanceSampleMillis() > 0L);
	}

	/**
	 * sectWithHall puts the hall on the first rich chunk of row 7020 counting from 0. Founding a
	 * spring three chunks east in x is refused; chunk (cx, 7021), next to the hall in z, is
	 * accepted.
	 */
	@Test
	void aSectSpringIsFoundedBesideTheHallAndAbandoned() {
		join("LdSpringLeader");
		int cx = sectWithHall("LdSpringLeader", "LdSprings", 7020);
		moveToChunk("LdSpringLeader", cx + 3, 7020);
		as("LdSpringLeader", "/cultivation abode spring found");
		assertNull(DwellingManager.getSectSpring("LdSprings"), "a spring must border the hall");
		moveToChunk("LdSpringLeader", cx, 7021);
		as("LdSpringLeader", "/cultivation abode spring found");
		Dwelling spring = DwellingManager.getSectSpring("LdSprings");
		assertEquals(7021, spring.getChunkZ());
		// The spring's upkeep is paid the same way as an abode's, here from one held spirit stone,
		// and abandoning removes the spring.
		long paidUntil = spring.getUpkeepUntilMillis();
		hold("LdSpringLeader", "Cultivation_SpiritStone", 1);
		as("LdSpringLeader", "/cultivation abode spring deposit");
		assertTrue(spring.getUpkeepUntilMillis() > paidUntil);
		as("LdSpringLeader", "/cultivation abode spring abandon");
		assertNull(DwellingManager.getSectSpring("LdSprings"));
	}

	/**
	 * The page buttons act like the commands: Collect moves the pool into qi, Harvest leaves the
	 * herbs in the field when the bags are full, and abandoning takes a press on AbandonButton and
	 * then ConfirmAbandonButton.
	 */
	@Test
	void theAbodePageCollectsAndAbandonsOnTheSecondPress() {
		join("LdPageOwner");
		moveToChunk("LdPageOwner", 7016, 7000);
		as("LdPageOwner", "/cultivation abode found", "/cultivation abode");
		abode("LdPageOwner").setQiPool(30f);
		float before = cultivation("LdPageOwner").getQi();
		as("LdPageOwner", "click #CollectButton");
		assertTrue(cultivation("LdPageOwner").getQi() > before);
		as("LdPageOwner", "/cultivation abode field plant");
		FieldPlot plot = FieldsManager.getPersonal(uuid("LdPageOwner"));
		plot.setBankedProgress(2f);
		fillBags("LdPageOwner");
		as("LdPageOwner", "/cultivation abode", "click #HarvestButton");
		assertTrue(plot.getBankedProgress() >= 2f, "herbs with no room stay in the field");
		as("LdPageOwner", "click #AbandonButton");
		assertNotNull(abode("LdPageOwner"), "the first press only arms the button");
		as("LdPageOwner", "click #ConfirmAbandonButton");
		assertNull(abode("LdPageOwner"));
	}

	/**
	 * The use line gives the interaction, the item and a FormationType parameter. Formations are
	 * listed by the controller's UUID with an empty second argument; a second use of the flag at
	 * the same place takes the formation down, leaving none.
	 */
	@Test
	void aFormationFlagPlacesItsTypeAndAReuseTakesItDown() {
		join("LdArrayMaster");
		moveToChunk("LdArrayMaster", 7030, 7000);
		as("LdArrayMaster", "use CultivationPlaceFormation Cultivation_MountainGuardingFlag FormationType=\"WARDING\"");
		var placed = FormationManager.getFormationsControlledBy(uuid("LdArrayMaster"), "");
		assertEquals(1, placed.size());
		assertEquals(FormationType.WARDING, placed.get(0).getType());
		assertEquals(7030, placed.get(0).getChunkX());
		as("LdArrayMaster", "use CultivationPlaceFormation Cultivation_MountainGuardingFlag FormationType=\"WARDING\"");
		assertTrue(FormationManager.getFormationsControlledBy(uuid("LdArrayMaster"), "").isEmpty());
	}

	/**
	 * Placing the gathering array eye as a block sets a QI_GATHERING altar covering the eye's own
	 * position.
	 */
	@Test
	void anArrayEyePlacedAsABlockSetsAnAltar() {
		join("LdAltarist");
		moveToChunk("LdAltarist", 7404, 7000);
		int x = ChunkUtil.minBlock(7404) + 4, z = ChunkUtil.minBlock(7000) + 4;
		String out = as("LdAltarist", "place Cultivation_ArrayEye_Gathering " + x + " 64 " + z);
		assertFalse(out.contains("(cancelled)"), out);
		assertEquals(FormationType.QI_GATHERING, FormationManager.getAltarCovering("default", x, 64, z).getType());
	}

	/**
	 * The eye stands at (x, 64, z), the heart at x+3, and anchor stones at x-3 and z+3; with these
	 * three around it the altar reads tier 2.
	 */
	@Test
	void anchorsSetAroundAnArrayEyeRaiseTheAltarsTier() {
		join("LdAnchorer");
		moveToChunk("LdAnchorer", 7420, 7000);
		int x = ChunkUtil.minBlock(7420) + 4, z = ChunkUtil.minBlock(7000) + 4;
		as("LdAnchorer", "place Cultivation_ArrayEye_Gathering " + x + " 64 " + z, "place Cultivation_ArrayHeart " + (x + 3) + " 64 " + z,
				"place Cultivation_AnchorStone_Azure " + (x - 3) + " 64 " + z, "place Cultivation_AnchorStone_Vermilion " + x + " 64 " + (z + 3));
		assertEquals(2, FormationManager.getAltarCovering("default", x, 64, z).getTier());
	}

	/**
	 * The raider's break of the eye and blast of the heart are both printed as cancelled at their
	 * coordinates, together with altarDisturbDenied; the owner's own break of the heart goes
	 * through and the altar falls to tier 0.
	 */
	@Test
	void aLiveAltarsEyeAndAnchorsStandAgainstOutsidersAndBlasts() {
		join("LdKeeper", "LdRaider");
		moveToChunk("LdKeeper", 7440, 7000);
		int x = ChunkUtil.minBlock(7440) + 4, z = ChunkUtil.minBlock(7000) + 4;
		as("LdKeeper", "place Cultivation_ArrayEye_Warding " + x + " 64 " + z, "place Cultivation_ArrayHeart " + (x + 3) + " 64 " + z);
		moveToChunk("LdRaider", 7440, 7000);
		String raid = as("LdRaider", "break " + x + " 64 " + z, "blast " + (x + 3) + " 64 " + z);
		assertTrue(raid.contains(" at " + x + " 64 " + z + " (cancelled)") && raid.contains(" at " + (x + 3) + " 64 " + z + " (cancelled)"), raid);
		assertTrue(raid.contains("[LdRaider] " + say("server.cultivation.formation.playerMsg.altarDisturbDenied")), raid);
		as("LdKeeper", "break " + (x + 3) + " 64 " + z);
		assertEquals(0, FormationManager.getAltarCovering("default", x, 64, z).getTier(), "the owner's break of the heart lowers the altar");
	}

	/**
	 * First check: no formation may be placed on another player's abode chunk. Second check: the
	 * loop runs max+1 times at chunks 8 apart from 7042, so only the last placement goes past the
	 * limit; with a max of 3, chunks 7042, 7050, 7058 and 7066 are tried and 3 formations stand.
	 */
	@Test
	void formationsStopAtTheLimitAndNeverOnWardedGround() {
		join("LdLimited", "LdWarded");
		moveToChunk("LdWarded", 7040, 7000);
		as("LdWarded", "/cultivation abode found");
		moveToChunk("LdLimited", 7040, 7000);
		as("LdLimited", "use CultivationPlaceFormation Cultivation_SpiritGatheringFlag");
		assertTrue(FormationManager.getFormationsControlledBy(uuid("LdLimited"), "").isEmpty(), "another's abode is warded");
		int max = Cultivation.getFormationConfig().get().getMaxFormationsPerController();
		for (int i = 0; i <= max; i++) {
			moveToChunk("LdLimited", 7042 + 8 * i, 7000);
			as("LdLimited", "use CultivationPlaceFormation Cultivation_SpiritGatheringFlag");
		}
		assertEquals(max, FormationManager.getFormationsControlledBy(uuid("LdLimited"), "").size());
	}

	/**
	 * Dispersing takes two presses: after the first press the formation still stands, and after
	 * the confirm press none is left.
	 */
	@Test
	void theFormationsPageDispersesOnTheSecondPress() {
		join("LdDisperser");
		moveToChunk("LdDisperser", 7100, 7000);
		as("LdDisperser", "use CultivationPlaceFormation Cultivation_SpiritGatheringFlag", "/cultivation formations",
				"click #ArrayList[0] #DisperseButton");
		assertEquals(1, FormationManager.getFormationsControlledBy(uuid("LdDisperser"), "").size());
		as("LdDisperser", "click #ArrayList[0] #ConfirmDisperseButton");
		assertTrue(FormationManager.getFormationsControlledBy(uuid("LdDisperser"), "").isEmpty());
	}

	/**
	 * The foundation manager is static, so it is cleared before the test and again in finally,
	 * leaving no foundation behind for later tests.
	 */
	@Test
	void theHallOfFameFoundationIsPlacedOnceOnFreeGround() {
		join("LdBuilder", "LdLandlord");
		HallOfFameFoundationManager.clear();
		try {
			moveToChunk("LdLandlord", 7200, 7000);
			as("LdLandlord", "/cultivation abode found");
			moveToChunk("LdBuilder", 7200, 7000);
			as("LdBuilder", "use CultivationPlaceHallOfFameFoundation Cultivation_HallOfFameFoundation");
			// On the landlord's abode chunk the placement is refused; ten chunks away it succeeds
			// and spends the held item, while a second use with a foundation already placed keeps
			// the item in the hand.
			assertFalse(HallOfFameFoundationManager.isPlaced(), "not on another's claim");
			moveToChunk("LdBuilder", 7210, 7000);
			as("LdBuilder", "use CultivationPlaceHallOfFameFoundation Cultivation_HallOfFameFoundation");
			assertTrue(HallOfFameFoundationManager.isPlaced());
			assertNull(held("LdBuilder"), "the foundation item is spent");
			String again = as("LdBuilder", "use CultivationPlaceHallOfFameFoundation Cultivation_HallOfFameFoundation");
			assertEquals("Cultivation_HallOfFameFoundation", held("LdBuilder").getItemId(), again);
			as("LdBuilder", "tick 300");
			// After ticking, the manager's static LIVE map holds the marker refs; they are copied
			// into a list so they can still be checked once the clear has emptied the map.
			Map<String, Ref<EntityStore>> live = staticField(HallOfFameFoundationManager.class, "LIVE");
			List<Ref<EntityStore>> markers = List.copyOf(live.values());
			assertFalse(markers.isEmpty(), "the markers stand on the foundation");
			// The admin clear needs op; one tick after it the foundation is gone and every copied
			// marker ref is no longer valid.
			String cleared = as("LdBuilder", "op LdBuilder", "/cultivation admin halloffame clear", "tick 1");
			assertFalse(HallOfFameFoundationManager.isPlaced(), cleared);
			assertTrue(markers.stream().noneMatch(Ref::isValid), "the markers go with the foundation");
		} finally {
			HallOfFameFoundationManager.clear();
		}
	}

	/**
	 * Block breaks only train the fist after it has struck, so the punchbag is hit first; the
	 * bare-handed break then adds exactly getXpForBlockBroken to the same component object.
	 */
	@Test
	void bareHandedBreaksTrainTheFistOnceItHasStruck() {
		join("LdBrawler");
		moveToChunk("LdBrawler", 7400, 7000);
		as("LdBrawler", "spawn LdPunchbag", "hit npc:LdPunchbag 1");
		FistComponent fist = get("LdBrawler", FistComponent.getComponentType());
		float xp = fist.getXp();
		as("LdBrawler", "break " + (ChunkUtil.minBlock(7400) + 4) + " 63 " + (ChunkUtil.minBlock(7000) + 4));
		assertEquals(xp + FistManager.getXpForBlockBroken(), fist.getXp(), 0.001f);
	}

	/**
	 * The wild bush block for SUNPETAL is placed and broken; the second break finds no block, and
	 * the player ends with exactly one SUNPETAL item.
	 */
	@Test
	void breakingAWildHerbBushHarvestsItsHerb() {
		join("LdForager");
		moveToChunk("LdForager", 7402, 7000);
		String at = (ChunkUtil.minBlock(7402) + 4) + " 64 " + (ChunkUtil.minBlock(7000) + 4);
		String out = as("LdForager", "place " + SpiritHerbScatterManager.wildBlockIdFor(HerbVariety.SUNPETAL) + " " + at,
				"break " + at, "break " + at);
		assertTrue(out.contains("no block at " + at), out);
		assertEquals(1, count("LdForager", HerbVariety.SUNPETAL.getItemId()));
	}

	/**
	 * Both feature flags are switched off on the shared config objects and switched back on in
	 * finally. Each command then prints its disabled message, and no abode or formation is made.
	 */
	@Test
	void withAbodesAndFormationsSwitchedOffTheirJobsSaySo() {
		join("LdOff");
		moveToChunk("LdOff", 7300, 7000);
		DwellingConfig dwellings = Cultivation.getDwellingConfig().get();
		FormationConfig formations = Cultivation.getFormationConfig().get();
		dwellings.setDwellingsEnabled(false);
		formations.setFormationsEnabled(false);
		try {
			String out = as("LdOff", "/cultivation abode", "/cultivation abode found", "/cultivation formations",
					"use CultivationPlaceFormation Cultivation_SpiritGatheringFlag");
			assertNull(abode("LdOff"));
			assertTrue(FormationManager.getFormationsControlledBy(uuid("LdOff"), "").isEmpty());
			assertTrue(out.contains("[LdOff] " + say("server.commands.cultivation.abode.playerMsg.disabled")), out);
			assertTrue(out.contains("[LdOff] " + say("server.cultivation.formation.playerMsg.disabled")), out);
		} finally {
			dwellings.setDwellingsEnabled(true);
			formations.setFormationsEnabled(true);
		}
	}

	@Test
	void landProtectionChecksTheClaimOfTheBlockNotOfTheChunkCorner() {
		join("LdEdge");
		moveToChunk("LdEdge", -7001, 7000);
		as("LdEdge", "/cultivation abode found");
		// inside is the last block column of chunk -7001 and inside+1 the first column of the next
		// chunk, so at a negative chunk index the claim check has to map the block's own x to its
		// chunk to get both answers right.
		int inside = ChunkUtil.minBlock(-7001) + 31;
		assertTrue(LandProtectionManager.isClaimed("default", inside, ChunkUtil.minBlock(7000)));
		assertFalse(LandProtectionManager.isClaimed("default", inside + 1, ChunkUtil.minBlock(7000)));
	}
}
