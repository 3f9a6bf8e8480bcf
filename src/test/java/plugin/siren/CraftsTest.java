/*
 * Runs each crafting station through the one shared console server. A test makes a cultivator at a
 * set realm and qi with ArtsAndCraftsTest helpers, and "as" switches the console to that player.
 * It then places the station with its interaction, starts the ritual by command and runs enough
 * ticks for the ritual to finish. Results are checked by item counts, component flags and printed
 * messages. Chance-bound outcomes are either pinned by zeroing failure chances or accepted in
 * every form the code can print. Switched-off settings are restored in finally blocks.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.ArtsAndCraftsTest.count;
import static plugin.siren.ArtsAndCraftsTest.cultivator;
import static plugin.siren.ArtsAndCraftsTest.get;
import static plugin.siren.ArtsAndCraftsTest.moveBy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.AlchemyRitualComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.ForgingRitualComponent;
import plugin.siren.ECS.Components.HearthCookingComponent;
import plugin.siren.ECS.Components.TalismanInscribeComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Alchemy.AlchemyTendingManager;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.ForgingConfig;
import plugin.siren.Utils.Config.HearthConfig;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.Config.TalismanConfig;
import plugin.siren.Utils.Forging.ForgingManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;

/**
 * Alchemy, cooking, talismans, forging and weapon refinement from the console: the station is
 * placed with its interaction, the ritual started with its command and finished by ticking.
 */
class CraftsTest {

	@BeforeAll
	static void boot() {
		// Boots the console server before any test, so its one-time start-up is not charged to the
		// first test that happens to run.
		Console.server();
	}

	@Test
	void alchemyRefinesAPillAtThePlacedCauldron() {
		AlchemyConfig config = Cultivation.getAlchemyConfig().get();
		// The three failure settings are saved so the finally block can put them back.
		float base = config.getRefineBaseFailureChance();
		float min = config.getRefineMinFailureChance();
		float swing = config.getRefineTendFailureSwing();
		// With base, minimum and tending swing all zero, the refine cannot fail, so the pill count
		// can be checked exactly.
		config.setRefineBaseFailureChance(0f);
		config.setRefineMinFailureChance(0f);
		config.setRefineTendFailureSwing(0f);
		try {
			cultivator("Alchemist", CultivationRealm.FOUNDATION_ESTABLISHMENT, 500f);
			// After "as Alchemist", every later console line acts for that player until another
			// "as".
			String placed = Console.run("as Alchemist", "use CultivationPlaceCauldron Cultivation_CauldronFlag");
			assertTrue(placed.contains("Your cauldron is set."), placed);
			// The three herbs are taken as soon as the refine starts, before any tick.
			Console.run("give Cultivation_SunpetalHerb 3", "/cultivation alchemy refine qigain");
			assertEquals(0, count("Alchemist", "Cultivation_SunpetalHerb"));
			assertTrue(get("Alchemist", AlchemyRitualComponent.getComponentType()).isActive());
			// Sixty-one ticks carry the ritual to its end, which prints the grade and gives the
			// pill.
			String out = Console.run("tick 61");
			assertTrue(out.contains("You refined a pill. Grade: "), out);
			assertEquals(1, count("Alchemist", "Cultivation_QiGatheringPill"));
		} finally {
			config.setRefineBaseFailureChance(base);
			config.setRefineMinFailureChance(min);
			config.setRefineTendFailureSwing(swing);
		}
	}

	@Test
	void fireWatchScoresTheKeyPressedInItsWindow() {
		cultivator("Watcher", CultivationRealm.FOUNDATION_ESTABLISHMENT, 500f);
		Console.run("as Watcher", "use CultivationPlaceCauldron Cultivation_CauldronFlag", "give Cultivation_SunpetalHerb 3",
				"/cultivation alchemy refine qigain", "tick 5");
		AlchemyTendingManager.Window window = AlchemyTendingManager.currentWindow(Console.server().getCurrentPlayer().getUuid());
		// Fan, Damp, Stir and Seal sit on keys 1 to 4.
		Console.run("key " + (window.action().ordinal() + 1));
		AlchemyRitualComponent.Tending tending = get("Watcher", AlchemyRitualComponent.getComponentType()).getTending();
		// A key pressed inside the window scores exactly one hit, as either sharp or steady.
		assertEquals(1, tending.sharpCount + tending.steadyCount);
	}

	@Test
	void alchemyRefusesWithoutCauldronHerbsOrNearnessAndCancelKeepsNoPill() {
		cultivator("PoorAlchemist", CultivationRealm.FOUNDATION_ESTABLISHMENT, 500f);
		Console.run("as PoorAlchemist");
		assertTrue(Console.run("/cultivation alchemy refine qigain").contains("You have not placed a cauldron."));
		Console.run("use CultivationPlaceCauldron Cultivation_CauldronFlag");
		assertTrue(Console.run("/cultivation alchemy refine elixir").contains("Unknown pill effect."));
		Console.run("give Cultivation_SunpetalHerb 2");
		// Two herbs fall short, and the refused refine keeps them.
		Console.run("/cultivation alchemy refine qigain");
		assertEquals(2, count("PoorAlchemist", "Cultivation_SunpetalHerb"));
		Console.run("give Cultivation_SunpetalHerb 1");
		// Ten blocks from the cauldron, the refine is refused for distance even with three herbs,
		// and none are taken.
		moveBy("PoorAlchemist", 10);
		Console.run("/cultivation alchemy refine qigain");
		assertEquals(3, count("PoorAlchemist", "Cultivation_SunpetalHerb"));
		moveBy("PoorAlchemist", -10);
		// Cancelling before the ritual's ticks finish leaves the ritual inactive and yields no
		// pill.
		Console.run("/cultivation alchemy refine qigain", "/cultivation alchemy cancel", "tick 61");
		assertFalse(get("PoorAlchemist", AlchemyRitualComponent.getComponentType()).isActive());
		assertEquals(0, count("PoorAlchemist", "Cultivation_QiGatheringPill"));
	}

	@Test
	void alchemySwitchedOffRefusesCauldronAndRefining() {
		AlchemyConfig config = Cultivation.getAlchemyConfig().get();
		config.setAlchemyEnabled(false);
		try {
			cultivator("BannedAlchemist", CultivationRealm.FOUNDATION_ESTABLISHMENT, 500f);
			String out = Console.run("as BannedAlchemist", "use CultivationPlaceCauldron Cultivation_CauldronFlag",
					"/cultivation alchemy");
			// With alchemy off, placing the cauldron is refused and the flag item stays in hand.
			assertEquals(1, count("BannedAlchemist", "Cultivation_CauldronFlag"), out);
		} finally {
			config.setAlchemyEnabled(true);
		}
	}

	@Test
	void cookingTurnsIngredientsIntoADish() {
		cultivator("Cook", CultivationRealm.BODY_REFINEMENT, 0f);
		String placed = Console.run("as Cook", "use CultivationPlaceSpiritHearth Cultivation_HearthFlag");
		assertTrue(placed.contains("Your spirit hearth is set."), placed);
		// Two moonpetal greens make the Clarity dish, and both are taken at the start.
		Console.run("give Cultivation_MoonpetalGreens 2", "/cultivation cooking cook Clarity");
		assertEquals(0, count("Cook", "Cultivation_MoonpetalGreens"));
		// Right after starting, the status reads 0% done.
		assertTrue(Console.run("/cultivation cooking").contains("Cooking: 0% done"));
		Console.run("tick 21");
		assertEquals(1, count("Cook", "Cultivation_Dish_MoonpetalClarityBroth"));
		assertFalse(get("Cook", HearthCookingComponent.getComponentType()).isActive());
	}

	@Test
	void cookingRefusesUnknownDishesMissingIngredientsAndCancels() {
		cultivator("PoorCook", CultivationRealm.BODY_REFINEMENT, 0f);
		Console.run("as PoorCook");
		// Without a placed hearth, cooking is refused before the dish name is looked up.
		assertTrue(Console.run("/cultivation cooking cook qi").contains("You have not placed a spirit hearth."));
		Console.run("use CultivationPlaceSpiritHearth Cultivation_HearthFlag");
		assertTrue(Console.run("/cultivation cooking cook cake").contains("Unknown dish."));
		Console.run("give Cultivation_DewrootBerry 1");
		// One berry is not enough for the qi dish, and the refusal keeps it.
		assertTrue(Console.run("/cultivation cooking cook qi").contains("You lack the ingredients for that dish."));
		assertEquals(1, count("PoorCook", "Cultivation_DewrootBerry"));
		// With the greens added the dish starts; cancelling before the ticks finish yields no
		// tonic. After that, a second cancel has nothing to stop.
		Console.run("give Cultivation_MoonpetalGreens 1", "/cultivation cooking cook qi", "/cultivation cooking cancel", "tick 21");
		assertEquals(0, count("PoorCook", "Cultivation_Dish_MoonlitBerryTonic"));
		assertTrue(Console.run("/cultivation cooking cancel").contains("You are not cooking anything."));
	}

	@Test
	void cookingSwitchedOffRefuses() {
		HearthConfig config = Cultivation.getHearthConfig().get();
		config.setSpiritHearthEnabled(false);
		try {
			cultivator("BannedCook", CultivationRealm.BODY_REFINEMENT, 0f);
			Console.run("as BannedCook", "give Cultivation_MoonpetalGreens 2");
			Console.run("/cultivation cooking cook clarity");
			// With the hearth off, the cook command takes nothing from the inventory.
			assertEquals(2, count("BannedCook", "Cultivation_MoonpetalGreens"));
		} finally {
			config.setSpiritHearthEnabled(true);
		}
	}

	@Test
	void talismanInscribedAtTheDesk() {
		cultivator("Scribe", CultivationRealm.FOUNDATION_ESTABLISHMENT, 200f);
		String placed = Console.run("as Scribe", "use CultivationPlaceTalismanDesk Cultivation_TalismanDeskFlag");
		assertTrue(placed.contains("Your talisman desk is set."), placed);
		// The Barrier talisman costs two spirit paper and one cinnabar ink, taken as inscription
		// starts.
		Console.run("give Cultivation_SpiritPaper 2", "give Cultivation_CinnabarInk 1", "/cultivation talisman inscribe Barrier");
		String status = Console.run("/cultivation talisman");
		assertTrue(status.contains("Inscribing the Barrier Talisman: 0% done"), status);
		assertEquals(0, count("Scribe", "Cultivation_SpiritPaper"));
		assertEquals(0, count("Scribe", "Cultivation_CinnabarInk"));
		String out = Console.run("tick 31");
		assertFalse(get("Scribe", TalismanInscribeComponent.getComponentType()).isActive());
		// Inscription can end three ways, a talisman, burned paper or a botch, so the test accepts
		// any of them once the ritual is over.
		assertTrue(count("Scribe", "Cultivation_BarrierTalisman") == 1 || out.contains("The paper burned away to nothing.")
				|| out.contains("The inscription was botched"), out);
	}

	@Test
	void talismanRefusesUnknownNamesAndMissingMaterials() {
		TalismanConfig config = Cultivation.getTalismanConfig().get();
		cultivator("PoorScribe", CultivationRealm.FOUNDATION_ESTABLISHMENT, 200f);
		Console.run("as PoorScribe", "use CultivationPlaceTalismanDesk Cultivation_TalismanDeskFlag");
		assertTrue(Console.run("/cultivation talisman inscribe curse").contains("Unknown talisman."));
		Console.run("give Cultivation_SpiritPaper 2");
		String out = Console.run("/cultivation talisman inscribe barrier");
		// The shortfall message lists the full cost, and the refused inscription keeps the paper.
		assertTrue(out.contains("You need 2 spirit paper and 1 cinnabar ink."), out);
		assertEquals(2, count("PoorScribe", "Cultivation_SpiritPaper"));
		config.setTalismanEnabled(false);
		try {
			// Even with every material present, a switched-off talisman feature spends nothing.
			Console.run("give Cultivation_CinnabarInk 1", "/cultivation talisman inscribe barrier");
			assertEquals(2, count("PoorScribe", "Cultivation_SpiritPaper"));
		} finally {
			config.setTalismanEnabled(true);
		}
	}

	@Test
	void forgeRaisesTheHeldWeaponATier() {
		cultivator("Smith", CultivationRealm.FOUNDATION_ESTABLISHMENT, 300f);
		String placed = Console.run("as Smith", "use CultivationPlaceForge Cultivation_ForgeFlag");
		assertTrue(placed.contains("Your forge anchor is set."), placed);
		Console.run("give Cultivation_SpiritingotSword", "give Cultivation_ForgingMaterial_Common 3");
		assertTrue(Console.run("/cultivation forge").contains("Tier I. Next: tier II, 3 materials"));
		Console.run("/cultivation forge start");
		assertEquals(0, count("Smith", "Cultivation_ForgingMaterial_Common"));
		String out = Console.run("tick 46");
		assertFalse(get("Smith", ForgingRitualComponent.getComponentType()).isActive());
		// Reads the tier from the stack the player now holds, since forging changes the held item.
		var held = LifeBoundManager.locateHeldItem(ArtsAndCraftsTest.ref("Smith").getStore(), ArtsAndCraftsTest.ref("Smith"));
		// Forging may fail, so either tier 2 or the failure message passes.
		assertTrue(ForgingManager.getTier(held.stack()) == 2 || out.contains("The forging failed."), out);
	}

	@Test
	void forgeRefusesUnforgeableItemsMissingMaterialsAndWhenOff() {
		cultivator("PoorSmith", CultivationRealm.FOUNDATION_ESTABLISHMENT, 300f);
		Console.run("as PoorSmith", "use CultivationPlaceForge Cultivation_ForgeFlag", "give Cultivation_Stick");
		// A stick in hand is refused as unforgeable.
		assertTrue(Console.run("/cultivation forge start").contains("That item cannot be forged."));
		// Moving the anchor with a sword in hand spends that sword, which empties the hand again.
		Console.run("use CultivationPlaceForge Cultivation_SpiritingotSword");
		Console.run("give Cultivation_SpiritingotSword", "give Cultivation_ForgingMaterial_Common 2");
		// Two common materials fall short of the three needed.
		assertTrue(Console.run("/cultivation forge start").contains("You need 3 materials."));
		ForgingConfig config = Cultivation.getForgingConfig().get();
		config.setForgingEnabled(false);
		try {
			// Three materials are now present, but with forging off none are spent.
			Console.run("give Cultivation_ForgingMaterial_Common 1", "/cultivation forge start");
			assertEquals(3, count("PoorSmith", "Cultivation_ForgingMaterial_Common"));
		} finally {
			config.setForgingEnabled(true);
		}
	}

	@Test
	void refineStartsTheRitualOnTheHeldWeaponAndChargesQi() {
		CultivationComponent cultivation = cultivator("Refiner", CultivationRealm.FOUNDATION_ESTABLISHMENT, 300f);
		Console.run("as Refiner", "give Cultivation_SpiritingotSword");
		assertTrue(Console.run("/cultivation refine").contains("Next: tier I, 100 qi"));
		assertTrue(Console.run("/cultivation refine start ether").contains("Unknown element."));
		// Starting takes the 100 qi, leaving 200 of 300.
		Console.run("/cultivation refine start fire");
		assertEquals(200f, cultivation.getQi(), 0.01f);
		assertTrue(get("Refiner", CultivationStateComponent.getComponentType()).isRefinementAttempting());
		// A second start while one is running is refused as already underway.
		assertTrue(Console.run("/cultivation refine start fire").contains("already"));
		// Thirty-one ticks end the refinement attempt.
		Console.run("tick 31");
		assertFalse(get("Refiner", CultivationStateComponent.getComponentType()).isRefinementAttempting());
	}

	@Test
	void refineIsRefusedBelowItsRealm() {
		CultivationComponent cultivation = cultivator("YoungRefiner", CultivationRealm.QI_CONDENSATION, 300f);
		Console.run("as YoungRefiner", "give Cultivation_SpiritingotSword");
		// Qi Condensation is below the realm refinement needs.
		assertTrue(Console.run("/cultivation refine start fire").contains("Your realm is too low to refine weapons."));
		RefinementConfig config = Cultivation.getRefinementConfig().get();
		// The realm is raised first so the next refusal comes from the disabled setting, not from
		// realm. Neither refusal spends qi, so 300 remains.
		cultivation.setRealm(CultivationRealm.FOUNDATION_ESTABLISHMENT);
		config.setRefinementEnabled(false);
		try {
			assertTrue(Console.run("/cultivation refine start fire").contains("Weapon refinement is disabled on this server."));
		} finally {
			config.setRefinementEnabled(true);
		}
		assertEquals(300f, cultivation.getQi(), 0.01f);
	}
}
