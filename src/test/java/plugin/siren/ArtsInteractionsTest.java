/*
 * Drives the item interactions, pages, tick systems and market of the arts through the console,
 * and checks inventories, components and console text. It reuses the join, lookup, learn, count
 * and move helpers from ArtsAndCraftsTest and boots the console server once before any test runs.
 * Tests that need time to pass either age a component's stored wall-clock value or call a system's
 * own step with a later clock, because the console's tick does not move the wall clock. Shared
 * configs, and the merchant config file, are changed inside try blocks and restored in finally
 * blocks, so a failed assertion cannot leave them changed for later tests.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.ArtsAndCraftsTest.count;
import static plugin.siren.ArtsAndCraftsTest.cultivator;
import static plugin.siren.ArtsAndCraftsTest.get;
import static plugin.siren.ArtsAndCraftsTest.learn;
import static plugin.siren.ArtsAndCraftsTest.moveBy;
import static plugin.siren.ArtsAndCraftsTest.ref;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.NourishmentComponent;
import plugin.siren.ECS.Components.TechniqueBuffComponent;
import plugin.siren.ECS.Components.TechniqueChargeComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Components.TechniqueMasteryComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.ForageConfig;
import plugin.siren.Utils.Config.MarketConfig;
import plugin.siren.Utils.Forage.SpiritForageManager;
import plugin.siren.Utils.Market.AuctionManager;

/**
 * The item interactions, pages and tick systems of the arts, and the market, from the console.
 */
class ArtsInteractionsTest {

	@BeforeAll
	static void boot() {
		Console.server();
	}

	@Test
	void marketSellBuyAndClaim() {
		MarketConfig config = Cultivation.getMarketConfig().get();
		config.setMarketAuctionEnabled(true);
		try {
			cultivator("Seller", CultivationRealm.BODY_REFINEMENT, 0f);
			// Listing takes the whole stack of 4 herbs out of the seller's hands into the listing.
			String listed = Console.run("as Seller", "give Cultivation_SpiritHerb 4", "/cultivation market sell 20");
			assertTrue(listed.contains("Listed 4 x Spirit Herb for 20"), listed);
			assertEquals(0, count("Seller", "Cultivation_SpiritHerb"));
			cultivator("Buyer", CultivationRealm.BODY_REFINEMENT, 0f);
			// The buyer is given 30 stones and pays the price of 20, leaving the 10 checked below.
			Console.run("as Buyer", "give Cultivation_SpiritStone 30", "/cultivation market", "click #ListingList[0] #BuyButton");
			assertEquals(4, count("Buyer", "Cultivation_SpiritHerb"));
			assertEquals(10, count("Buyer", "Cultivation_SpiritStone"));
			Console.run("as Seller", "/cultivation market claim");
			// The seller gets 19 of the 20 paid, so one stone is held back when the sale is
			// claimed.
			assertEquals(19, count("Seller", "Cultivation_SpiritStone"));
			// A second claim finds nothing left, because the first claim took out all that was
			// owed.
			assertTrue(Console.run("/cultivation market claim").contains("You have nothing to claim."));
		} finally {
			config.setMarketAuctionEnabled(false);
		}
	}

	@Test
	void marketRefusesBadPricesEmptyHandsTooManyListingsAndWhenOff() {
		cultivator("Hawker", CultivationRealm.BODY_REFINEMENT, 0f);
		// Runs before the market is switched on, so this sale is refused and the herb stays in the
		// inventory.
		Console.run("as Hawker", "give Cultivation_SpiritHerb 1", "/cultivation market sell 5");
		assertEquals(1, count("Hawker", "Cultivation_SpiritHerb"));
		MarketConfig config = Cultivation.getMarketConfig().get();
		config.setMarketAuctionEnabled(true);
		try {
			assertTrue(Console.run("/cultivation market sell 0").contains("That price is not valid."));
			assertTrue(Console.run("/cultivation market sell 2000000").contains("The price may be at most"));
			int max = config.getMarketAuctionMaxListingsPerPlayer();
			// Each pass lists the herb in hand and then gives a new one, so after max passes the
			// player holds max listings and still one herb.
			for (int i = 0; i < max; i++) {
				Console.run("/cultivation market sell 5", "give Cultivation_SpiritHerb 1");
			}
			String out = Console.run("/cultivation market sell 5");
			// The listing past the limit is refused, and the herb from the last pass stays in the
			// inventory.
			assertTrue(out.contains("You may have at most " + max + " listings."), out);
			assertEquals(1, count("Hawker", "Cultivation_SpiritHerb"));
			Console.run("/cultivation market", "click #ListingList[0] #WithdrawButton");
			// Withdrawing the first listing from the page leaves max − 1 active listings for the
			// player.
			assertEquals(max - 1, AuctionManager.countActiveListingsBy(Universe.get().getPlayerByUsername("Hawker").getUuid()));
		} finally {
			config.setMarketAuctionEnabled(false);
		}
		// Once the market is off again, selling is refused with the disabled message.
		assertTrue(Console.run("/cultivation market sell 5").contains("The market is disabled on this server."));
	}

	@Test
	void activateTechniqueItemCastsItsArt() {
		CultivationComponent cultivation = cultivator("Caster", CultivationRealm.FOUNDATION_ESTABLISHMENT, 100f);
		learn("Caster", "iron_body");
		// The item names the art by its display name, and the cast takes iron_body's 25 qi: 100
		// becomes 75.
		Console.run("as Caster", "use CultivationActivateTechnique Cultivation_IronBodyCharm Technique=\"Iron Body\"");
		assertEquals(75f, cultivation.getQi(), 0.01f);
		assertTrue(get("Caster", TechniqueBuffComponent.getComponentType()).isIronBodyActive(System.currentTimeMillis()));
		String out = Console.run("use CultivationActivateTechnique Cultivation_IronBodyCharm Technique=nothing");
		assertTrue(out.contains("Unknown technique."), out);
		// An unknown art name casts nothing and spends no qi.
		assertEquals(75f, cultivation.getQi(), 0.01f);
	}

	@Test
	void nourishmentGrantsItsBuffAndIsEaten() {
		cultivator("Eater", CultivationRealm.BODY_REFINEMENT, 0f);
		String out = Console.run("as Eater",
				"use CultivationConsumeNourishment Cultivation_Dish_EmberRootStew Effect=damagetaken Raw=false");
		assertTrue(out.contains("The meal nourishes you"), out);
		// The dish is eaten, and its damage-taken buff equals the configured dish multiplier.
		assertEquals(0, count("Eater", "Cultivation_Dish_EmberRootStew"));
		NourishmentComponent nourishment = get("Eater", NourishmentComponent.getComponentType());
		assertEquals(Cultivation.getHearthConfig().get().getDishDamageTakenMultiplier(),
				nourishment.getActiveDamageTakenMultiplier(System.currentTimeMillis()), 0.0001f);
		Console.run("use CultivationConsumeNourishment Cultivation_OddRoot Effect=glow");
		// An unknown effect leaves the item uneaten, so it is still in the inventory.
		assertEquals(1, count("Eater", "Cultivation_OddRoot"));
	}

	@Test
	void wakingBellOutsideTheSeaOnlyChimes() {
		cultivator("Sleeper", CultivationRealm.BODY_REFINEMENT, 0f);
		String out = Console.run("as Sleeper", "use CultivationConsumeWakingBell Cultivation_WakingBell");
		assertTrue(out.contains("You are already awake."), out);
		// Outside the sea the bell only chimes and is not used up.
		assertEquals(1, count("Sleeper", "Cultivation_WakingBell"));
	}

	@Test
	void talismanUseAppliesItsEffectAndSpendsTheTalisman() {
		cultivator("Warder", CultivationRealm.FOUNDATION_ESTABLISHMENT, 0f);
		String out = Console.run("as Warder", "use CultivationUseTalisman Cultivation_BarrierTalisman Effect=barrier");
		assertTrue(out.contains("A barrier rises around you"), out);
		assertTrue(get("Warder", TechniqueBuffComponent.getComponentType()).getQiBarrierRemaining() > 0f);
		assertEquals(0, count("Warder", "Cultivation_BarrierTalisman"));
		Console.run("use CultivationUseTalisman Cultivation_BarrierTalisman Effect=curse");
		// An unknown talisman effect leaves the talisman unspent, so one remains after this use.
		assertEquals(1, count("Warder", "Cultivation_BarrierTalisman"));
	}

	@Test
	void manualTeachesItsArtOnlyToTheEligible() {
		CultivationComponent cultivation = cultivator("Reader", CultivationRealm.BODY_REFINEMENT, 0f);
		String low = Console.run("as Reader", "use CultivationReadManual Cultivation_Manual_IronBody");
		// Below Foundation Establishment the manual teaches nothing and is kept.
		assertTrue(low.contains("Iron Body is beyond your reach for now."), low);
		assertEquals(1, count("Reader", "Cultivation_Manual_IronBody"));
		cultivation.setRealm(CultivationRealm.FOUNDATION_ESTABLISHMENT);
		String read = Console.run("use CultivationReadManual Cultivation_Manual_IronBody");
		assertTrue(read.contains("You studied the manual and learned Iron Body."), read);
		assertTrue(get("Reader", TechniqueComponent.getComponentType()).hasLearned("iron_body"));
		assertEquals(0, count("Reader", "Cultivation_Manual_IronBody"));
		// A manual of a known art counts toward its next mastery stage and is used up.
		Console.run("use CultivationReadManual Cultivation_Manual_IronBody");
		// The second read counts toward the art's next mastery stage: one manual recorded.
		assertEquals(1, get("Reader", TechniqueMasteryComponent.getComponentType()).getOrCreate("iron_body").getManuals());
		assertEquals(0, count("Reader", "Cultivation_Manual_IronBody"));
		// An item that is no manual of any art gets the unreadable message.
		assertTrue(Console.run("use CultivationReadManual Cultivation_Pebble").contains("The writing in this manual is beyond you."));
		String node = Console.run("use CultivationReadManual Cultivation_Manual_IronSinew");
		// A manual for a path node opens that node instead of teaching an art.
		assertTrue(node.contains("The manual opens a new path: Resilience I."), node);
	}

	@Test
	void keybindsPageBindsOnlyKnownArts() {
		cultivator("Binder", CultivationRealm.FOUNDATION_ESTABLISHMENT, 0f);
		learn("Binder", "iron_body");
		String page = Console.run("as Binder", "/cultivation bind");
		assertTrue(page.contains("page TechniqueKeybindsUIPage: opened"), page);
		String pactGate = GroundSupport.say("server.cultivation.technique.pact.status.gateRefused");
		assertTrue(page.contains("#StatusLabel.TextSpans = \"" + pactGate + "\""), page);
		// Row 1 targets cloud_step, which Binder has not learned, so that bind stays empty; row 0
		// gets iron_body and then its key.
		Console.run("click #TechniqueBindRows[0] #TargetSelect #Input @Value=iron_body",
				"click #TechniqueBindRows[1] #TargetSelect #Input @Value=cloud_step",
				"click #TechniqueBindRows[0] #KeySelect #Input @Value=KEY_2");
		TechniqueComponent techniques = get("Binder", TechniqueComponent.getComponentType());
		assertEquals("iron_body", techniques.getBindTechnique(0));
		assertEquals("KEY_2", techniques.getBindKey(0).name());
		assertNull(techniques.getBindTechnique(1));
	}

	@Test
	void cloudStepEndsWhenItsTimeRunsOut() {
		cultivator("Drifter", CultivationRealm.QI_CONDENSATION, 100f);
		learn("Drifter", "cloud_step");
		Console.run("as Drifter", "/cultivation technique use cloud_step");
		TechniqueBuffComponent buffs = get("Drifter", TechniqueBuffComponent.getComponentType());
		assertTrue(buffs.isCloudStepActive(System.currentTimeMillis()));
		// The buff runs on the wall clock, which the console's tick does not move: age it instead.
		buffs.activateCloudStep(System.currentTimeMillis() - 1L, buffs.getCloudStepSpeedMultiplier());
		String out = Console.run("tick 1");
		assertTrue(out.contains("Cloud Step fades."), out);
		// When the buff fades its speed multiplier goes back to 1.
		assertEquals(1f, buffs.getCloudStepSpeedMultiplier(), 0.0001f);
	}

	@Test
	void chargedArtReleasesOnSecondUseAndScattersWhenTheCasterMoves() {
		CultivationComponent cultivation = cultivator("Charger", CultivationRealm.FOUNDATION_ESTABLISHMENT, 500f);
		learn("Charger", "meridian_opening_art");
		String started = Console.run("as Charger", "/cultivation technique use meridian_opening_art");
		assertTrue(started.contains("Charging Meridian-Opening Art"), started);
		TechniqueChargeComponent charge = get("Charger", TechniqueChargeComponent.getComponentType());
		assertTrue(charge.isCharging("meridian_opening_art"));
		// The second use of a charging art releases the charge rather than starting another.
		Console.run("/cultivation technique use meridian_opening_art");
		assertFalse(charge.isCharging());
		get("Charger", TechniqueComponent.getComponentType()).setLastUsedMillis("meridian_opening_art", 0L);
		cultivation.setQi(500f);
		Console.run("/cultivation technique use meridian_opening_art");
		// The teleport moves the player 5 blocks, and the following tick sees the move and
		// scatters the charge.
		String moved = moveBy("Charger", 5) + Console.run("tick 1");
		assertTrue(moved.contains("You moved and lost your charge."), moved);
		assertFalse(charge.isCharging());
	}

	@Test
	void merchantVisitsAndDepartsOnSchedule() throws Exception {
		cultivator("Customer", CultivationRealm.BODY_REFINEMENT, 0f);
		// The schedule reads the wall clock, which the console's tick does not move, so the owner's
		// file gets a visit interval of a few milliseconds (below what the setter allows).
		Path file = Console.dataDirectory().resolve("Society/MarketConfig.json");
		String original = Files.readString(file);
		Files.writeString(file, original.replace("\"Market-Merchant-Enabled\": false", "\"Market-Merchant-Enabled\": true")
				.replaceAll("\"Market-Merchant-Visit-Interval-Hours\": [0-9.]+", "\"Market-Merchant-Visit-Interval-Hours\": 0.00001"));
		// The config is reloaded so the edited file takes effect.
		Cultivation.getMarketConfig().load();
		try {
			String arrived = Console.run("as Customer", "tick 60");
			Thread.sleep(60L);
			arrived += Console.run("tick 60");
			assertTrue(arrived.contains("[Customer] A wandering merchant has arrived"), arrived);
			List<Ref<EntityStore>> npcs = NPCPlugin.get().getSpawnedNpcs();
			// The merchant is the last NPC spawned, so it is taken from the end of the list.
			Ref<EntityStore> merchant = npcs.get(npcs.size() - 1);
			Cultivation.getMarketConfig().get().setMarketMerchantEnabled(false);
			String departed = Console.run("tick 60");
			assertTrue(departed.contains("[Customer] The wandering merchant has moved on."), departed);
			// Its departure also removes the merchant entity, so its reference is no longer valid.
			assertFalse(merchant.isValid());
		} finally {
			// The original file is written back and reloaded so later tests see the owner's
			// settings.
			Files.writeString(file, original);
			Cultivation.getMarketConfig().load();
		}
	}

	@Test
	void aShapeshiftedBodyCannotWorkBlocks() {
		cultivator("Tiger", CultivationRealm.FOUNDATION_ESTABLISHMENT, 500f);
		learn("Tiger", "white_tiger_body");
		String out = Console.run("as Tiger", "tp 90000 64 90000", "break 90001 63 90001", "/cultivation technique use white_tiger_body",
				"break 90001 63 90002", "place Rock_Stone 90001 64 90003", "useblock 90001 63 90004");
		// Splitting with limit -1 keeps trailing empty parts, so parts minus one equals the number
		// of " (cancelled)" marks; the break before the tiger body is not cancelled, while the
		// break, place and block use after it are, which gives 3.
		assertEquals(3, out.split(" \\(cancelled\\)", -1).length - 1, out);
	}

	@Test
	void spiritForagePlantsNearAPlayerWhenDue() {
		ForageConfig config = Cultivation.getForageConfig().get();
		int min = config.getSpiritForageSpawnRadiusMinChunks();
		int max = config.getSpiritForageSpawnRadiusMaxChunks();
		World world = Universe.get().addWorld("forage-grove");
		Universe.get().joinPlayer("Forager", world);
		// Min and max radius are both set to 2 chunks so the planting lands at a fixed distance
		// from the player.
		config.setSpiritForageSpawnRadiusMinChunks(2);
		config.setSpiritForageSpawnRadiusMaxChunks(2);
		try {
			SpiritForageManager.clearAll();
			Console.run("as Forager", "tick 20");
			// The schedule reads the wall clock, which the console's tick does not move: run the
			// system's own step a day later.
			Ref<EntityStore> forager = ref("Forager");
			// 86,400,000 ms is 24 hours past now.
			SpiritForageManager.tick(forager.getStore(), world, System.currentTimeMillis() + 86_400_000L);
			var at = get("Forager", com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType())
					.getPosition();
			int found = 0;
			// A step of 0.0005 rad gives about 12,566 samples on a circle of radius 64 blocks,
			// 0.032 blocks apart, so every block column on that ring is read.
			for (double angle = 0; angle < Math.PI * 2; angle += 0.0005) {
				int x = (int) Math.floor(at.x + Math.cos(angle) * 64);
				int z = (int) Math.floor(at.z + Math.sin(angle) * 64);
				Integer y = ChunkGeometry.groundHeightAt(world, x, z);
				String id = y == null ? null : ChunkGeometry.blockIdAt(world, x, y, z);
				// The first block found is checked against the forage kinds, but every hit is
				// counted, and the same block may be counted more than once.
				if (id != null && id.startsWith("Cultivation_") && found++ == 0) {
					assertTrue(List.of("Cultivation_DewrootBerryBush", "Cultivation_EmberCapGrowth",
							"Cultivation_MoonpetalGreensPatch", "Cultivation_WildYamVine").contains(id), id);
				}
			}
			assertTrue(found > 0);
		} finally {
			// The radii are restored, the player leaves and the world is removed, so later tests
			// see neither.
			config.setSpiritForageSpawnRadiusMinChunks(min);
			config.setSpiritForageSpawnRadiusMaxChunks(max);
			Console.run("leave Forager");
			Universe.get().removeWorld("forage-grove");
		}
	}
}
