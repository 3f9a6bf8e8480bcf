/*
 * Drives a cultivator's arts through the console and checks the player components they change:
 * techniques (listing, info, casting, refusals, fusion), the chosen Dao element and its page,
 * counter hits in PvP, and the personal Ways with their manifest and set-aside rules. The static
 * helpers at the top are also imported by ArtsInteractionsTest. Each test first calls cultivator
 * to join a player under its own name, then issues commands through Console.run and checks the
 * returned text or the live components. A test that switches a server config off turns it back on
 * in a finally block, since the config objects outlive the test.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.TechniqueManager;

/**
 * The arts of a cultivator from the console: techniques, the spiritual root and the Ways. Each
 * test joins its own players.
 */
class ArtsAndCraftsTest {

	/**
	 * Looks the player up by username each time, so the name must already have joined through
	 * cultivator or the console.
	 */
	static Ref<EntityStore> ref(String name) {
		return Universe.get().getPlayerByUsername(name).getReference();
	}

	/**
	 * Reads the component straight from the player's store, so the result is the live object:
	 * later commands change it in place, and a test can hold it and assert on it afterwards.
	 */
	static <T extends Component<EntityStore>> T get(String name, ComponentType<EntityStore, T> type) {
		Ref<EntityStore> ref = ref(name);
		return ref.getStore().getComponent(ref, type);
	}

	/** Joins {@code name} at {@code realm} with {@code qi}. */
	static CultivationComponent cultivator(String name, CultivationRealm realm, float qi) {
		// The join must come first: the component read on the next line exists only once the
		// player is in the world.
		Console.run("join " + name);
		CultivationComponent cultivation = get(name, CultivationComponent.getComponentType());
		cultivation.setRealm(realm);
		cultivation.setQi(qi);
		return cultivation;
	}

	static void learn(String name, String techniqueId) {
		Ref<EntityStore> ref = ref(name);
		TechniqueManager.getOrCreate(ref.getStore(), ref).learn(techniqueId);
	}

	/**
	 * Counts across hotbar and storage only, so items anywhere else are not seen; the tests
	 * compare the result with item amounts, as in 4 herbs giving 4.
	 */
	static int count(String name, String itemId) {
		Ref<EntityStore> ref = ref(name);
		return InventoryComponent.getCombined(ref.getStore(), ref, new ComponentType[]{
				InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType()})
				.countItemStacks(stack -> itemId.equals(stack.getItemId()));
	}

	/**
	 * Moves along x only and keeps y and z, so a call with dx 5 puts the player 5 blocks east of
	 * where they stood; the console's teleport text is returned so callers can join it to later
	 * output.
	 */
	static String moveBy(String name, double dx) {
		Vector3d at = get(name, TransformComponent.getComponentType()).getPosition();
		return Console.tp(name, at.x + dx, at.y, at.z);
	}

	@Test
	void techniqueListInfoAndUse() {
		CultivationComponent cultivation = cultivator("ArtUser", CultivationRealm.FOUNDATION_ESTABLISHMENT, 100f);
		learn("ArtUser", "iron_body");
		String list = Console.run("as ArtUser", "/cultivation technique");
		assertTrue(list.contains("Iron Body (iron_body)"), list);
		// The pact art is listed for a player who has not learned it, with an entry status that
		// carries the gate-refusal text.
		assertTrue(list.contains("(twin_spirit_descent): Entry - "
				+ GroundSupport.say("server.cultivation.technique.pact.status.gateRefused")), list);
		String info = Console.run("/cultivation technique info iron_body");
		assertTrue(info.contains("Cost: 25 qi, cooldown 20 s"), info);
		Console.run("/cultivation technique use iron_body");
		// The info line above reports a cost of 25, so one cast takes the 100 qi given at join
		// down to 75.
		assertEquals(75f, cultivation.getQi(), 0.01f);
	}

	@Test
	void techniqueUseRefusesUnknownUnlearnedPoorAndCoolingArts() {
		CultivationComponent cultivation = cultivator("ArtRefused", CultivationRealm.FOUNDATION_ESTABLISHMENT, 10f);
		Console.run("as ArtRefused");
		assertTrue(Console.run("/cultivation technique use nope").contains("Unknown technique: nope"));
		assertTrue(Console.run("/cultivation technique use iron_body").contains("You have not learned Iron Body."));
		learn("ArtRefused", "iron_body");
		// With 10 qi against a cost of 25 the cast is refused and nothing is spent, so qi stays at
		// 10.
		Console.run("/cultivation technique use iron_body");
		assertEquals(10f, cultivation.getQi(), 0.01f);
		cultivation.setQi(60f);
		// The first cast takes 60 down to 35; the second falls inside the 20 s cooldown and is
		// refused, so qi stays at 35.
		Console.run("/cultivation technique use iron_body", "/cultivation technique use iron_body");
		assertEquals(35f, cultivation.getQi(), 0.01f);
		// A learned art is still listed after the realm drops below the one it was learned at.
		cultivation.setRealm(CultivationRealm.BODY_REFINEMENT);
		assertTrue(Console.run("/cultivation technique").contains("Iron Body (iron_body)"));
	}

	@Test
	void techniqueFusionsListAndFuseNeedsBothParents() {
		cultivator("ArtFuser", CultivationRealm.NASCENT_SOUL, 500f);
		Console.run("as ArtFuser");
		String fusions = Console.run("/cultivation technique fusions");
		assertTrue(fusions.contains("diamond_sovereign_ward: Iron Body + Qi Barrier"), fusions);
		String fuse = Console.run("/cultivation technique fuse diamond_sovereign_ward");
		// Neither parent art has been learned, so the fusion is refused; the fuse output is only
		// used as the failure message.
		assertFalse(get("ArtFuser", TechniqueComponent.getComponentType()).hasLearned("diamond_sovereign_ward"), fuse);
		assertTrue(Console.run("/cultivation technique fuse nothing").contains("nothing"));
		// Neither the refused fusion nor the unknown one spends any qi, so the 500 given at join
		// is untouched.
		assertEquals(500f, get("ArtFuser", CultivationComponent.getComponentType()).getQi(), 0.01f);
	}

	@Test
	void daoChooseAndInfo() {
		cultivator("RootChooser", CultivationRealm.FOUNDATION_ESTABLISHMENT, 500f);
		Console.run("as RootChooser", "/cultivation dao choose fire");
		DaoComponent dao = get("RootChooser", DaoComponent.getComponentType());
		assertEquals(DaoElement.FIRE, dao.getChosenElement());
		assertTrue(Console.run("/cultivation dao choose bogus").contains("Unknown element: bogus"));
		// A bad element name leaves the earlier choice in place rather than clearing it.
		assertEquals(DaoElement.FIRE, dao.getChosenElement());
		String info = Console.run("/cultivation dao info");
		assertTrue(info.contains("Fire"), info);
	}

	@Test
	void daoRootIsRefusedBelowItsRealm() {
		cultivator("RootTooLow", CultivationRealm.BODY_REFINEMENT, 500f);
		String out = Console.run("as RootTooLow", "/cultivation dao choose water");
		assertTrue(out.contains("Your realm is too low to choose an element."), out);
		DaoComponent dao = get("RootTooLow", DaoComponent.getComponentType());
		// The refusal may leave the player with no DaoComponent at all, so a missing component
		// counts the same as no element chosen.
		assertNull(dao == null ? null : dao.getChosenElement());
	}

	@Test
	void aCounterHitOpensAPunishWindowTheNextHitConsumes() {
		cultivator("RootMetal", CultivationRealm.FOUNDATION_ESTABLISHMENT, 500f);
		cultivator("RootFire", CultivationRealm.FOUNDATION_ESTABLISHMENT, 500f);
		// Fire is chosen for RootFire, which is the acting player when pvp is turned on and the
		// hits are dealt.
		Console.run("as RootMetal", "/cultivation dao choose metal", "as RootFire", "/cultivation dao choose fire", "pvp on");
		float before = ProgressionSupport.health("RootMetal");
		Console.run("hit RootMetal 10");
		float first = before - ProgressionSupport.health("RootMetal");
		Console.run("hit RootMetal 10", "pvp off");
		// The second blow's damage is the total lost minus the first blow's share, measured
		// against the health before the first hit.
		float second = before - first - ProgressionSupport.health("RootMetal");
		// Fire overcomes Metal: the first blow opens the window, the second takes its bonus.
		float bonus = Cultivation.getCombatDepthConfig().get().getPunishWindowCounterHitBonusPercent();
		// For example, with a bonus of 50 percent and a first blow of 8, the second must deal 8 ×
		// 1.5 = 12.
		assertEquals(first * (1f + bonus / 100f), second, 0.01f);
	}

	@Test
	void daoPageChoosesTheClickedElement() {
		cultivator("RootClicker", CultivationRealm.FOUNDATION_ESTABLISHMENT, 500f);
		String page = Console.run("as RootClicker", "/cultivation dao");
		assertTrue(page.contains("page DaoUIPage: opened"), page);
		assertTrue(page.contains("#MutantLockedLabel.Text = \"The Shadow ring of mutant roots is closed on this server.\""), page);
		// The third classic row on the page is water, so clicking index 2 sets that element.
		Console.run("click #ClassicRow[2]");
		assertEquals(DaoElement.WATER, get("RootClicker", DaoComponent.getComponentType()).getChosenElement());
	}

	@Test
	void wayListManifestAndSetAside() {
		cultivator("WayWalker", CultivationRealm.FOUNDATION_ESTABLISHMENT, 0f);
		Console.run("as WayWalker", "/cultivation way list");
		DaoComprehensionComponent ways = get("WayWalker", DaoComprehensionComponent.getComponentType());
		// The Way is given 120 comprehension directly, which is enough to manifest it.
		ways.setPersonalComprehension("sword", 120f);
		// The manifest command accepts the name in any case ("Sword"), while the component is
		// keyed in lower case.
		Console.run("/cultivation way manifest Sword");
		assertTrue(ways.isManifested("sword"));
		String list = Console.run("/cultivation way list");
		assertTrue(list.contains("Way of the Sword (sword): 120/1000"), list);
		Console.run("/cultivation way setaside sword");
		assertFalse(ways.isManifested("sword"));
		assertTrue(ways.isSetAside("sword"));
	}

	@Test
	void wayManifestRefusesBelowThresholdUnknownAndDuringCooldown() {
		cultivator("WayRefused", CultivationRealm.FOUNDATION_ESTABLISHMENT, 0f);
		Console.run("as WayRefused", "/cultivation way list");
		DaoComprehensionComponent ways = get("WayRefused", DaoComprehensionComponent.getComponentType());
		ways.setPersonalComprehension("space", 50f);
		// 50 comprehension is too little to manifest, while 150 further down is enough.
		Console.run("/cultivation way manifest space");
		assertFalse(ways.isManifested("space"));
		assertTrue(Console.run("/cultivation way manifest nowhere").contains("Unknown way: nowhere"));
		ways.setPersonalComprehension("space", 150f);
		ways.setPersonalComprehension("sword", 150f);
		Console.run("/cultivation way manifest space", "/cultivation way setaside space");
		// The cooldown is set 90 min 30 s ahead, so the time left stays between 90 and 91 minutes
		// when the command reads it and the message shows 90 whatever short delay passes.
		ways.setSetAsideCooldownUntilMillis(System.currentTimeMillis() + 90 * 60_000L + 30_000L);
		String cooling = Console.run("/cultivation way manifest sword");
		assertFalse(ways.isManifested("sword"));
		assertTrue(cooling.contains("You can change your ways again in 90 min."), cooling);
	}

	@Test
	void wayPageManifestsFromItsButton() {
		cultivator("WayClicker", CultivationRealm.FOUNDATION_ESTABLISHMENT, 0f);
		Console.run("as WayClicker", "/cultivation way list");
		get("WayClicker", DaoComprehensionComponent.getComponentType()).setPersonalComprehension("slaughter", 200f);
		String page = Console.run("/cultivation way");
		assertTrue(page.contains("page DaoComprehensionUIPage: opened"), page);
		// The second Way row is the one with 200 comprehension, and its action button manifests
		// it.
		Console.run("click #WayRows[1] #ActionButton");
		assertTrue(get("WayClicker", DaoComprehensionComponent.getComponentType()).isManifested("slaughter"));
	}

	@Test
	void artsSwitchedOffAreRefused() {
		CultivationComponent cultivation = cultivator("ArtBanned", CultivationRealm.FOUNDATION_ESTABLISHMENT, 100f);
		learn("ArtBanned", "iron_body");
		Console.run("as ArtBanned", "/cultivation way list");
		get("ArtBanned", DaoComprehensionComponent.getComponentType()).setPersonalComprehension("sword", 150f);
		TechniqueConfig techniques = Cultivation.getTechniqueConfig().get();
		DaoConfig dao = Cultivation.getDaoConfig().get();
		DaoComprehensionConfig ways = Cultivation.getDaoComprehensionConfig().get();
		// All three switches are turned off before the run and back on in finally, so a failed
		// assertion cannot leave them off for later tests.
		techniques.setTechniquesEnabled(false);
		dao.setDaoEnabled(false);
		ways.setPersonalDaoEnabled(false);
		try {
			String out = Console.run("/cultivation technique use iron_body", "/cultivation dao choose fire",
					"/cultivation way manifest sword");
			assertTrue(out.contains("Techniques are disabled on this server."), out);
			assertTrue(out.contains("The Dao system is disabled on this server."), out);
			assertTrue(out.contains("Personal ways are disabled on this server."), out);
		} finally {
			techniques.setTechniquesEnabled(true);
			dao.setDaoEnabled(true);
			ways.setPersonalDaoEnabled(true);
		}
		// No refused command spent qi, chose an element or manifested a Way: the 100 qi from join
		// is unchanged.
		assertEquals(100f, cultivation.getQi(), 0.01f);
		DaoComponent root = get("ArtBanned", DaoComponent.getComponentType());
		assertNull(root == null ? null : root.getChosenElement());
		assertFalse(get("ArtBanned", DaoComprehensionComponent.getComponentType()).isManifested("sword"));
	}
}
