/*
 * Drives the spirit-beast features end to end through the GroundSupport console helpers. Each test
 * joins its own named players, and most move them to a separate far-off x coordinate so their
 * beasts, pens and dens stay apart. The tests then issue commands, item uses and ticks with `as`,
 * and read the player's components back to check the result. The booted server and the live config
 * objects are shared by every test. Most tests that flip a config setting restore it in a finally
 * block, so later tests see the defaults.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.GroundSupport.as;
import static plugin.siren.GroundSupport.say;
import static plugin.siren.GroundSupport.cultivation;
import static plugin.siren.GroundSupport.get;
import static plugin.siren.GroundSupport.held;
import static plugin.siren.GroundSupport.hold;
import static plugin.siren.GroundSupport.join;
import static plugin.siren.GroundSupport.moveTo;
import static plugin.siren.GroundSupport.player;
import static plugin.siren.GroundSupport.position;
import static plugin.siren.GroundSupport.ref;
import static plugin.siren.GroundSupport.refused;
import static plugin.siren.GroundSupport.spawn;
import static plugin.siren.GroundSupport.store;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.Map;

import org.joml.Vector3d;
import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

import plugin.siren.API.BeastEvents;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.BreedingRitualComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.ECS.Systems.BeastBreedingSystem;
import plugin.siren.Utils.Beast.BeastFlightManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastPenManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Beast.SpiritDen;
import plugin.siren.Utils.Beast.SpiritDenManager;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BreedingConfig;
import plugin.siren.Utils.Expedition.ExpeditionManager;

/** Spirit beasts: the /cultivation beast commands, the beast interactions, dens and the beast systems. */
class BeastsTest {

	/**
	 * Looks the component up again on every call. The tests call this after each command rather
	 * than keeping the old value, so each check sees the component as it stands now.
	 */
	private static SpiritBeastComponent beast(String name) {
		return get(name, SpiritBeastComponent.getComponentType());
	}

	/** Binds a species to the player the way a tame would (set-up for the commands under test). */
	private static void bind(String name, String species) {
		// Asserted, so a refused bind fails the test here at set-up rather than surfacing later as
		// a confusing command failure.
		assertTrue(BeastManager.bind(store(), ref(name), BeastRegistry.get(species), BeastEvents.BindSource.TAME));
	}

	private static BeastConfig config() {
		// Returns the live config object, so setters on it change the running server's behaviour
		// at once; that is why tests put the old value back.
		return Cultivation.getBeastConfig().get();
	}

	@Test
	void hatchingAnEggBindsABeastAndSpendsTheEgg() {
		join("BstHatch");
		// The player held a single egg, so a successful hatch leaves the hand empty.
		as("BstHatch", "use CultivationHatchBeastEgg Cultivation_SpiritBeastEgg");
		assertTrue(beast("BstHatch").hasBeast());
		assertNull(held("BstHatch"));
		// A second egg is refused while a beast is bound, and kept.
		String species = beast("BstHatch").getSpeciesRoleId();
		as("BstHatch", "use CultivationHatchBeastEgg Cultivation_SpiritBeastEgg");
		assertEquals(species, beast("BstHatch").getSpeciesRoleId());
		assertEquals("Cultivation_SpiritBeastEgg", held("BstHatch").getItemId());
	}

	@Test
	void tamingBindsOnlyAWeakenedCreatureNearby() {
		join("BstTamer");
		// At x 200_000 no creature is near yet, so the first tame attempt finds no target.
		moveTo("BstTamer", 200_000, 64, 0);
		String far = as("BstTamer", "use CultivationTameBeast Cultivation_BeastTamingTalisman");
		assertTrue(far.contains(say("server.cultivation.beast.tame.playerMsg.noTarget")), far);
		spawn("Tortoise", 200_001, 64, 0);
		// Slain by its own blow, so the tamer's fists gain nothing from it.
		String corpse = as("BstTamer", "hit npc:Tortoise 100000 npc:Tortoise", "use CultivationTameBeast Cultivation_BeastTamingTalisman");
		assertTrue(corpse.contains(say("server.cultivation.beast.tame.playerMsg.noTarget")), "a slain creature is no tame: " + corpse);

		// The ref is kept so the test can later check that the tamed body is removed from the
		// store.
		Ref<EntityStore> tortoise = spawn("Tortoise", 200_002, 64, 0);
		as("BstTamer", "use CultivationTameBeast Cultivation_BeastTamingTalisman");
		assertFalse(beast("BstTamer").hasBeast(), "a creature at full health resists");
		assertEquals("Cultivation_BeastTamingTalisman", held("BstTamer").getItemId(), "the refused talisman is kept");

		// A 90-point blow weakens the tortoise; only after this can a tame bind it.
		as("BstTamer", "hit npc:Tortoise 90");
		// Allows up to 40 uses so a tame that does not take on a given use gets more tries. The
		// loop stops as soon as a beast is bound.
		for (int attempt = 0; attempt < 40 && !beast("BstTamer").hasBeast(); attempt++) {
			as("BstTamer", "use CultivationTameBeast Cultivation_BeastTamingTalisman");
		}
		assertEquals("Tortoise", beast("BstTamer").getSpeciesRoleId());
		assertFalse(tortoise.isValid(), "the tamed creature leaves the world");
	}

	@Test
	void summonAndDismissBringTheBeastOutAndPutItAway() {
		join("BstSummoner");
		moveTo("BstSummoner", 201_000, 64, 0);
		// A player with no bound beast gets the "none" message instead of a summon.
		String none = as("BstSummoner", "/cultivation beast summon");
		assertTrue(none.contains(say("server.cultivation.beast.playerMsg.none")), none);

		bind("BstSummoner", "Wolf_Black");
		as("BstSummoner", "/cultivation beast summon");
		Ref<EntityStore> body = beast("BstSummoner").getBeastRef();
		assertTrue(beast("BstSummoner").isSummoned());
		// The body's owner component must point back at the summoner; refs are compared by their
		// store index.
		assertEquals(ref("BstSummoner").getIndex(),
				body.getStore().getComponent(body, BeastOwnerComponent.getComponentType()).getOwnerRef().getIndex());
		String status = as("BstSummoner", "/cultivation beast");
		// The bare status command shows the translated species name of the bound beast.
		assertTrue(status.contains(say(BeastRegistry.get("Wolf_Black").getTranslationKey())), status);

		as("BstSummoner", "/cultivation beast dismiss");
		assertFalse(beast("BstSummoner").isSummoned());
		assertFalse(body.isValid());
		// A second dismiss has nothing out to put away, so it answers with notSummoned.
		String again = as("BstSummoner", "/cultivation beast dismiss");
		assertTrue(again.contains(say("server.cultivation.beast.playerMsg.notSummoned")), again);
	}

	@Test
	void releaseLetsTheBeastGo() {
		join("BstReleaser");
		moveTo("BstReleaser", 202_000, 64, 0);
		bind("BstReleaser", "Fox");
		// Release on a summoned beast clears both the binding and the summoned flag.
		as("BstReleaser", "/cultivation beast summon", "/cultivation beast release");
		assertFalse(beast("BstReleaser").hasBeast());
		assertFalse(beast("BstReleaser").isSummoned());
	}

	@Test
	void feedingTakesOneSpiritCoreForXpAndRefusesAnythingElse() {
		join("BstFeeder");
		bind("BstFeeder", "Fox");
		// Spirit stones are not beast food: feeding leaves the XP at 0 and all three stones in
		// hand.
		hold("BstFeeder", "Cultivation_SpiritStone", 3);
		as("BstFeeder", "/cultivation beast feed");
		assertEquals(0f, beast("BstFeeder").getXp());
		assertEquals(3, held("BstFeeder").getQuantity());

		hold("BstFeeder", "Cultivation_SpiritCore", 3);
		as("BstFeeder", "/cultivation beast feed");
		// Expected XP is the qi value of one spirit core times the beast XP per qi point. Only one
		// core of the three is eaten, leaving 2.
		float xp = Cultivation.getSpiritCoreConfig().get().getSpiritCoreQiValue() * config().getBeastXpPerQiItemPoint();
		assertEquals(xp, beast("BstFeeder").getXp(), 0.01f);
		assertEquals(2, held("BstFeeder").getQuantity());

		// A beast at the peak of the last realm cannot advance, so its fed XP is kept, not spent.
		config().setBeastRealmCappedByOwner(false);
		try {
			SpiritBeastComponent peak = beast("BstFeeder");
			// The last enum value is the highest realm, and PEAK its last stage, so no further
			// level exists.
			peak.setRealm(CultivationRealm.values()[CultivationRealm.values().length - 1]);
			peak.setStage(CultivationStage.PEAK);
			// One XP short of the threshold, so a beast that could advance would level up on this
			// feed. The tolerance before*1e-6 allows for float rounding on a large value.
			float before = BeastManager.getXpRequiredForNext(peak) - 1f;
			peak.setXp(before);
			as("BstFeeder", "/cultivation beast feed");
			assertEquals(before + xp, beast("BstFeeder").getXp(), before * 1e-6f);
		} finally {
			config().setBeastRealmCappedByOwner(true);
		}
	}

	@Test
	void evolutionCostsQiAndStartsTheRitualOnceTheBeastIsReady() {
		join("BstEvolver");
		// The owner is put at realm index 5, so the owner's own realm should not be what blocks
		// the beast.
		cultivation("BstEvolver").setRealm(CultivationRealm.values()[5]);
		bind("BstEvolver", "Wolf_Black");
		// The newly bound beast is still below the realm evolution needs, so the ritual flag stays
		// off.
		as("BstEvolver", "/cultivation beast evolve");
		assertFalse(get("BstEvolver", CultivationStateComponent.getComponentType()).isBeastEvolutionAttempting(),
				"a beast short of its evolve realm cannot begin");

		// Raising the beast to realm index 3 lets the next refusal come from the owner's qi of
		// 100.
		beast("BstEvolver").setRealm(CultivationRealm.values()[3]);
		cultivation("BstEvolver").setQi(100);
		as("BstEvolver", "/cultivation beast evolve");
		assertFalse(get("BstEvolver", CultivationStateComponent.getComponentType()).isBeastEvolutionAttempting());

		cultivation("BstEvolver").setQi(5000);
		as("BstEvolver", "/cultivation beast evolve");
		assertTrue(get("BstEvolver", CultivationStateComponent.getComponentType()).isBeastEvolutionAttempting());
		// The evolution cost is taken exactly once: with 5000 qi, the balance left is 5000 minus
		// the configured cost.
		assertEquals(5000 - config().getEvolutionQiCost(), cultivation("BstEvolver").getQi(), 0.01f);
	}

	@Test
	void mountingAFlyingBeastSpawnsItsRideableBodyAndGrantsFlight() {
		join("BstRider");
		moveTo("BstRider", 203_000, 64, 0);
		// The owner sits at realm index 5 while the freshly bound vulture is below its mount
		// realm, so the first mount is refused.
		cultivation("BstRider").setRealm(CultivationRealm.values()[5]);
		bind("BstRider", "Vulture");
		as("BstRider", "/cultivation beast mount");
		assertFalse(beast("BstRider").isSummoned(), "a beast below its mount realm cannot carry anyone");

		// At realm index 4 the vulture can carry its owner. One tick lets the mount body spawn and
		// flight be granted.
		beast("BstRider").setRealm(CultivationRealm.values()[4]);
		as("BstRider", "/cultivation beast mount", "tick 1");
		assertTrue(beast("BstRider").isMountBody());
		assertTrue(BeastFlightManager.isFlying(store(), ref("BstRider")));

		// Off the mount's back, the flight ends.
		moveTo("BstRider", 203_010, 64, 0);
		Console.run("tick 1");
		assertFalse(BeastFlightManager.isFlying(store(), ref("BstRider")));
	}

	@Test
	void anExpeditionTakesTheBeastAwayUntilItReturns() {
		join("BstSender");
		bind("BstSender", "Deer_Stag");
		// An unknown expedition type is echoed back in the message and sends nothing.
		String unknown = as("BstSender", "/cultivation beast expedition send nowhere");
		assertTrue(unknown.contains(say("server.cultivation.beast.expedition.playerMsg.unknownType", "type", "nowhere")), unknown);
		assertFalse(ExpeditionManager.isAway(player("BstSender").getUuid()));

		as("BstSender", "/cultivation beast expedition send forage");
		assertTrue(ExpeditionManager.isAway(player("BstSender").getUuid()));
		// Summon and claim come straight after the send with no ticks between, so the trip cannot
		// have finished yet.
		as("BstSender", "/cultivation beast summon", "/cultivation beast expedition claim");
		assertFalse(beast("BstSender").isSummoned(), "an absent beast cannot be called");
		assertTrue(ExpeditionManager.isAway(player("BstSender").getUuid()), "an unfinished trip cannot be claimed");
	}

	@Test
	void breedingInThePenLaysAnIncubatingEgg() {
		join("BstBreederA", "BstBreederB");
		moveTo("BstBreederA", 204_000, 64, 0);
		moveTo("BstBreederB", 204_001, 64, 0);
		bind("BstBreederA", "Wolf_Black");
		bind("BstBreederB", "Hyena");
		// B's beast is out first, so A's offer only fails because A has no pen.
		as("BstBreederB", "/cultivation beast summon");
		String noPen = as("BstBreederA", "/cultivation beast summon", "/cultivation beast breed offer BstBreederB");
		assertTrue(noPen.contains(say("server.cultivation.beast.breed.playerMsg.noPen")), noPen);

		// Placing the pen spends the pen item and registers it, after which the offer can stand.
		as("BstBreederA", "use CultivationPlaceBeastPen Cultivation_BeastPen",
				"/cultivation beast breed offer BstBreederB");
		cultivation("BstBreederA").setQi(0);
		as("BstBreederB", "/cultivation beast breed accept BstBreederA");
		BreedingRitualComponent ritual = get("BstBreederA", BreedingRitualComponent.getComponentType());
		assertTrue(ritual == null || !ritual.isActive(), "an offerer without qi cannot start");

		// With enough qi, a fresh offer and acceptance follow, and this time the ritual component
		// on the offerer turns active.
		cultivation("BstBreederA").setQi(5000);
		as("BstBreederA", "/cultivation beast breed offer BstBreederB");
		as("BstBreederB", "/cultivation beast breed accept BstBreederA");
		assertTrue(get("BstBreederA", BreedingRitualComponent.getComponentType()).isActive());

		BreedingConfig breeding = Cultivation.getBreedingConfig().get();
		// Ticks two seconds past the configured ritual length, so the ritual is surely over when
		// checked.
		Console.run("tick " + (breeding.getBreedingRitualDurationSeconds() + 2));
		assertFalse(get("BstBreederA", BreedingRitualComponent.getComponentType()).isActive());
		InventoryComponent.Hotbar hotbar = get("BstBreederA", InventoryComponent.Hotbar.getComponentType());
		// -1 marks "no egg found". The scan keeps the last hotbar slot holding the bred egg item.
		byte eggSlot = -1;
		for (byte slot = 0; slot < InventoryComponent.Hotbar.CAPACITY; slot++) {
			ItemStack stack = hotbar.getInventory().getItemStack(slot);
			if (stack != null && BeastBreedingSystem.EGG_ITEM_ID.equals(stack.getItemId())) eggSlot = slot;
		}
		assertTrue(eggSlot >= 0, "the egg goes to the offerer");
		ItemStack egg = hotbar.getInventory().getItemStack(eggSlot);
		// The bred egg carries its species in item metadata, read as a string.
		assertNotNull(egg.getFromMetadataOrNull(BeastBreedingSystem.EGG_SPECIES_KEY, Codec.STRING));

		// Hatching the bred egg waits for its incubation.
		as("BstBreederA", "/cultivation beast release");
		// Hotbar keys are numbered from 1 while slots start at 0; an egg in slot 2 is selected
		// with "key 3". The use then applies to that held egg.
		String incubating = as("BstBreederA", "key " + (eggSlot + 1), "use CultivationHatchBeastEgg");
		assertFalse(beast("BstBreederA").hasBeast(), incubating);
		assertTrue(incubating.contains("The egg is still warming"), incubating);
	}

	@Test
	void aBeastArtStrikesANearbyEnemyThenCoolsDown() {
		join("BstArtist");
		moveTo("BstArtist", 205_000, 64, 0);
		bind("BstArtist", "Wolf_Black");
		String list = as("BstArtist", "/cultivation beast art");
		// The art listing shows each art's id in parentheses; the black wolf has rending_claw.
		assertTrue(list.contains("(rending_claw)"), list);
		String unsummoned = as("BstArtist", "/cultivation beast art use rending_claw");
		assertTrue(unsummoned.contains(say("server.cultivation.beast.playerMsg.notSummoned")), unsummoned);
		// With owner-commanded arts off, the command refuses. The setting is restored on the very
		// next line instead of in a finally block.
		config().setBeastArtsOwnerCommanded(false);
		String off = as("BstArtist", "/cultivation beast art use rending_claw");
		config().setBeastArtsOwnerCommanded(true);
		assertTrue(off.contains("Ordering beast arts is turned off on this server."), off);

		// The hyena stands two blocks from the player, near enough for the summoned wolf's art to
		// reach it.
		Ref<EntityStore> hyena = spawn("Hyena", 205_002, 64, 0);
		as("BstArtist", "/cultivation beast summon", "/cultivation beast art use rending_claw");
		// Read after the art fired, so a positive remaining cooldown shows the art was actually
		// used.
		long now = System.currentTimeMillis();
		assertTrue(beast("BstArtist").getArtCooldownRemainingMillis("rending_claw", now) > 0);
		// Health below 100 shows the claw landed on the hyena.
		assertTrue(hyena.getStore().getComponent(hyena, EntityStatMap.getComponentType())
				.get(DefaultEntityStatTypes.getHealth()).get() < 100f);
		// An art the beast does not know gets the unknown message, which names the beast.
		String unknown = as("BstArtist", "/cultivation beast art use ember_maw");
		assertTrue(unknown.contains(say("server.cultivation.beast.art.playerMsg.unknown", "beast", BeastManager.nameOf(beast("BstArtist")))), unknown);
	}

	@Test
	void aBeastPenIsSetThenMoved() {
		join("BstPenner");
		moveTo("BstPenner", 206_000, 64, 0);
		// Placing the pen spends the held pen item.
		as("BstPenner", "use CultivationPlaceBeastPen Cultivation_BeastPen");
		assertNull(held("BstPenner"), "the pen item is spent");
		// The pen registered for the player's UUID in world "default" covers the spot where they
		// stood.
		assertTrue(BeastPenManager.getPen(player("BstPenner").getUuid()).contains("default", 206_000, 64, 0, 1f));
		moveTo("BstPenner", 206_100, 64, 0);
		// A second placement from 100 blocks away moves the pen there rather than adding another.
		as("BstPenner", "use CultivationPlaceBeastPen Cultivation_BeastPen");
		assertTrue(BeastPenManager.getPen(player("BstPenner").getUuid()).contains("default", 206_100, 64, 0, 1f));
	}

	@Test
	void aDenHearthRegistersForItsKeeperAndIsGuarded() {
		join("BstKeeper", "BstNeighbour");
		moveTo("BstKeeper", 207_000, 64, 0);
		moveTo("BstNeighbour", 207_010, 64, 0);
		// The hearth goes two blocks east of the keeper; `at` carries the same coordinates for the
		// place, blast and break lines.
		Vector3i hearth = new Vector3i(207_002, 64, 0);
		String at = " 207002 64 0";
		// `refused` is true when the action was turned down, so false here means the hearth was
		// placed.
		assertFalse(refused("BstKeeper", "place Cultivation_SpiritDenHearth" + at));
		SpiritDen den = SpiritDenManager.getDenAt("default", hearth.x, hearth.y, hearth.z);
		// The den stores its keeper as the UUID's string form.
		assertEquals(player("BstKeeper").getUuid().toString(), den.getOwnerUuid());
		String status = as("BstKeeper", "/cultivation beast den status");
		// A den with nothing around it appraises at 0.
		assertTrue(status.contains(say("server.cultivation.beast.den.playerMsg.statusScore", "score", "0")), status);

		// One den a keeper, and never too near another.
		assertTrue(refused("BstKeeper", "place Cultivation_SpiritDenHearth 207500 64 0"));
		// The neighbour's hearth ten blocks from the first is refused for being too near.
		assertTrue(refused("BstNeighbour", "place Cultivation_SpiritDenHearth 207012 64 0"));
		// No blast breaks it; only the keeper may break it, and only the keeper may abandon it.
		assertTrue(refused("BstNeighbour", "blast" + at));
		assertTrue(refused("BstNeighbour", "break" + at));
		as("BstNeighbour", "/cultivation beast den abandon");
		// The neighbour's abandon must leave the keeper's den registered.
		assertNotNull(SpiritDenManager.getDenAt("default", hearth.x, hearth.y, hearth.z));
		as("BstKeeper", "/cultivation beast den abandon");
		assertNull(SpiritDenManager.getDenAt("default", hearth.x, hearth.y, hearth.z));
	}

	@Test
	void aStockedDenBroodsAndItsKeeperClaimsTheDenling() {
		// The two brood timings are saved first so the finally block can put them back.
		BeastConfig cfg = config();
		float minutes = cfg.getDenBroodMinutes();
		float minimum = cfg.getDenBroodMinutesMinimum();
		// Registers a plain test block type in the block asset map so it can be placed as
		// offerings around the hearth. It is not removed afterwards.
		BlockType.getAssetMap().put("BstRock", new BlockType("BstRock", "Rock", null, Map.of()));
		try {
			// With both brood times at zero the den can brood within the ticks run below.
			cfg.setDenBroodMinutes(0f);
			cfg.setDenBroodMinutesMinimum(0f);
			join("BstDenKeeper", "BstDenStranger");
			// The .5 offsets stand the keeper at the middle of the block.
			moveTo("BstDenKeeper", 208_000.5, 64, 0.5);
			moveTo("BstDenStranger", 208_003, 64, 0);
			Vector3i hearth = new Vector3i(208_000, 63, 0);
			// The block at y 63 is broken first so the hearth can go in its place.
			as("BstDenKeeper", "break 208000 63 0", "place Cultivation_SpiritDenHearth 208000 63 0");
			String bare = as("BstDenKeeper", "use CultivationInspectSpiritDen");
			// The inspect message reports the current score, 0, against the configured minimum.
			assertTrue(bare.contains(say("server.cultivation.beast.den.playerMsg.tooBare", "score", "0", "required", String.valueOf(cfg.getDenMinOfferingScore()))), bare);

			// x offset is i mod 3 and z offset i div 3: i=1..6 gives (1,0), (2,0), (0,1), (1,1),
			// (2,1), (0,2). That is six rocks one level above the hearth.
			for (int i = 1; i <= 6; i++) as("BstDenKeeper", "place BstRock " + (hearth.x + i % 3) + " 64 " + (hearth.z + i / 3));
			// Gives the den time to appraise its offerings and start a brood.
			Console.run("tick 91");
			SpiritDen den = SpiritDenManager.getDenAt("default", hearth.x, hearth.y, hearth.z);
			// The six rocks appraise to a score of 12.
			assertEquals(12, den.getAppraisalScore());
			assertTrue(den.hasBrood());

			// The hearth's companion spawner keeps the nestling standing on it.
			Ref<EntityStore> denling = NPCPlugin.get().getSpawnedNpcs().stream()
					.filter(r -> position(r).distance(hearth.x + 0.5, hearth.y + 1, hearth.z + 0.5) < 0.1).findFirst().orElseThrow();
			String claim = "talk CultivationClaimDenling npc:Cultivation_SpiritDenNestling";
			// Only the den's keeper may claim; the stranger's talk is refused.
			assertTrue(as("BstDenStranger", claim).contains("(refused)"));
			assertFalse(as("BstDenKeeper", claim).contains("(refused)"));
			assertTrue(beast("BstDenKeeper").hasBeast());
			assertFalse(denling.isValid(), "the claimed denling leaves");
			assertFalse(den.hasBrood());
		} finally {
			cfg.setDenBroodMinutes(minutes);
			cfg.setDenBroodMinutesMinimum(minimum);
		}
	}

	@Test
	void aStrayBeastIsPulledBackToItsOwner() {
		join("BstWalker");
		moveTo("BstWalker", 209_000, 64, 0);
		bind("BstWalker", "Wolf_Black");
		as("BstWalker", "/cultivation beast summon");
		// A 100-block walk leaves the wolf far behind. After two ticks it must be back within the
		// configured leash distance.
		moveTo("BstWalker", 209_100, 64, 0);
		Console.run("tick 2");
		Vector3d body = position(beast("BstWalker").getBeastRef());
		assertTrue(body.distance(position(ref("BstWalker"))) <= config().getLeashDistance(), body.toString());
	}

	@Test
	void aFamiliarStaysWhereItIsAndIsDismissedWhenItsOwnerRoamsOff() {
		join("BstFamiliarOwner");
		moveTo("BstFamiliarOwner", 211_000, 64, 0);
		bind("BstFamiliarOwner", "Raven");
		as("BstFamiliarOwner", "/cultivation beast summon");
		Ref<EntityStore> familiar = beast("BstFamiliarOwner").getBeastRef();
		// After a 40-block move, the raven keeps its spot within half a block and stays summoned.
		moveTo("BstFamiliarOwner", 211_040, 64, 0);
		Console.run("tick 2");
		assertEquals(211_000, position(familiar).x, 0.5, "a familiar is never leashed");
		assertTrue(beast("BstFamiliarOwner").isSummoned());
		// Going ten blocks past the station radius from where the familiar stands makes the next
		// ticks dismiss it.
		moveTo("BstFamiliarOwner", 211_000 + config().getFamiliarStationRadiusBlocks() + 10, 64, 0);
		Console.run("tick 2");
		assertFalse(beast("BstFamiliarOwner").isSummoned());
	}

	@Test
	void aSummonedGuardianAddsToItsOwnersBlowsAndIsNeverHitByThem() {
		join("BstFighter");
		moveTo("BstFighter", 210_000, 64, 0);
		bind("BstFighter", "Wolf_White");
		Ref<EntityStore> target = spawn("Boar", 210_002, 64, 0);
		// Baseline: with no guardian out, a 10-point hit takes exactly 10 health from the boar.
		assertEquals(10f, struck("BstFighter", target, "hit npc:Boar 10"), 0.001f);

		as("BstFighter", "/cultivation beast summon");
		// The bonus percent is the configured base times the species power. If that product were
		// 10, a 10-point hit would take 11.
		float bonus = config().getGuardianDamagePercentBase() * BeastRegistry.get("Wolf_White").getPower();
		assertEquals(10f * (1f + bonus / 100f), struck("BstFighter", target, "hit npc:Boar 10"), 0.001f);
		// A hit aimed at the owner's own beast takes no health from it at all.
		assertEquals(0f, struck("BstFighter", beast("BstFighter").getBeastRef(), "hit npc:Wolf_White 10"), "the owner cannot hurt their beast");
	}

	@Test
	void aGuardianAnswersACreatureThatStrikesItsOwner() {
		join("BstWarded");
		moveTo("BstWarded", 212_000, 64, 0);
		bind("BstWarded", "Wolf_Black");
		as("BstWarded", "/cultivation beast summon");
		Ref<EntityStore> bear = spawn("Bear_Polar", 212_002, 64, 0);
		// The bear is the attacker and the warded player the target; the guardian's answer shows
		// as lost health on the bear.
		as("BstWarded", "hit BstWarded 5 npc:Bear_Polar");
		assertTrue(bear.getStore().getComponent(bear, EntityStatMap.getComponentType())
				.get(DefaultEntityStatTypes.getHealth()).get() < 100f);
	}

	@Test
	void aWardenWhoseClawCannotReachTheEnemyHardensItsOwnerInstead() {
		join("BstHardened");
		moveTo("BstHardened", 214_000, 64, 0);
		bind("BstHardened", "Bear_Grizzly");
		as("BstHardened", "/cultivation beast summon");
		// The hyena stands nine blocks off, out of claw reach. After one tick the grizzly's stone
		// hide on its owner must be above zero.
		spawn("Hyena", 214_009, 64, 0);
		Console.run("tick 1");
		assertTrue(beast("BstHardened").getStoneHidePercent(System.currentTimeMillis()) > 0f);
	}

	/** The health {@code target} lost to the player's {@code hit} line. */
	private static float struck(String attacker, Ref<EntityStore> target, String hit) {
		// The same stat map is read before and after the hit, so the difference is the health this
		// one hit removed; 0 means it did no damage.
		EntityStatMap stats = target.getStore().getComponent(target, EntityStatMap.getComponentType());
		float before = stats.get(DefaultEntityStatTypes.getHealth()).get();
		as(attacker, hit);
		return before - stats.get(DefaultEntityStatTypes.getHealth()).get();
	}

	@Test
	void withBeastsSwitchedOffEveryBeastJobSaysSo() {
		join("BstOff");
		bind("BstOff", "Fox");
		config().setBeastsEnabled(false);
		try {
			// Of the four lines, status, summon and egg hatch give the beast-disabled message,
			// while the den command gives its own den message.
			String out = as("BstOff", "/cultivation beast", "/cultivation beast summon",
					"use CultivationHatchBeastEgg Cultivation_SpiritBeastEgg", "/cultivation beast den");
			// Splitting on the quoted message with limit -1 keeps trailing empty pieces, so the
			// number of pieces minus one counts its occurrences, here 3.
			assertEquals(3, out.split(java.util.regex.Pattern.quote(say("server.cultivation.beast.playerMsg.disabled")), -1).length - 1, out);
			assertTrue(out.contains(say("server.cultivation.beast.den.playerMsg.disabled")), out);
			assertFalse(beast("BstOff").isSummoned());
		} finally {
			config().setBeastsEnabled(true);
		}
	}
}
