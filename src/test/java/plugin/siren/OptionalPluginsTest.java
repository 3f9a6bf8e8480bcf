/*
 * Starts the console server once with the marriage, placeholder, Endless Leveling and example
 * add-on plugins installed, then checks each integration through console output. The plugins
 * property must be set before Console.server() runs in the BeforeAll method, so every test here
 * runs against that server. Tests use GroundSupport and ProgressionSupport to set realms, bind
 * beasts and place players, and match printed lines by their bracketed player or plugin prefix.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.console.ConsoleServer;
import com.hypixel.hytale.server.core.universe.Universe;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.API.BeastEvents;
import plugin.siren.ECS.Components.SpiritPactComponent;
import plugin.siren.ECS.Components.TechniqueBuffComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Partner.TwinPactManager;

/**
 * The console start with its start option installing the three optional plugins and the example
 * add-on: partners, placeholders, the Endless Leveling hand-over and the add-on's use of the API.
 */
class OptionalPluginsTest {

	@BeforeAll
	static void installThePlugins() {
		// Each entry is an owner:name pair; it is set before Console.server() so the server
		// started next reads it.
		System.setProperty(ConsoleServer.PLUGINS_PROPERTY,
				"Siren:Marriage,HelpChat:PlaceholderAPI,Airijko:EndlessLevelingCore,Siren:CultivationExample");
		Console.server();
	}

	@Test
	void spousesMeditatingSideBySideCultivateTogether() {
		// After joining, the current player is OptSpouse, so the first meditate is the spouse's;
		// OptWed then meditates, and after two ticks the shared cultivation line appears and
		// /cultivation partner names the spouse.
		String out = Console.run("join OptWed", "join OptSpouse", "marry OptWed OptSpouse", "/cultivation meditate",
				"as OptWed", "/cultivation meditate", "tick 2", "/cultivation partner");
		assertTrue(out.contains("[OptWed] You and OptSpouse cultivate together. Your qi flows as one."), out);
		assertTrue(out.contains("[OptWed] Your spouse: OptSpouse"), out);
	}

	/**
	 * All three are raised to early Nascent Soul with the fire dao and stood at x 5000. The rite
	 * is refused for the unmarried loner, for the spouse moved 30 blocks off, and while dao fusion
	 * is off in the partner config; at 2 blocks apart with it on, it fuses, and both spouses get
	 * the iron body and qi infusion buffs.
	 */
	@Test
	void daoFusionRiteBuffsBothSpousesOnlyWhenTheyPerformItTogether() {
		GroundSupport.join("OptFused", "OptLoner", "OptFuser");
		Console.run("marry OptFuser OptFused");
		for (String name : new String[] {"OptFuser", "OptFused", "OptLoner"}) {
			ProgressionSupport.setRealm(name, CultivationRealm.NASCENT_SOUL, CultivationStage.EARLY, 1000f);
			GroundSupport.as(name, "/cultivation dao choose fire");
			GroundSupport.moveTo(name, 5000, 64, 0);
		}
		String refused = GroundSupport.say("server.cultivation.technique.dao_fusion_rite.playerMsg.gateRefused");
		String lone = GroundSupport.as("OptLoner", "/cultivation technique use dao_fusion_rite");
		assertTrue(lone.contains("[OptLoner] " + refused), lone);
		GroundSupport.moveTo("OptFuser", 5030, 64, 0);
		String far = GroundSupport.as("OptFuser", "/cultivation technique use dao_fusion_rite");
		assertTrue(far.contains("[OptFuser] " + refused), far);
		GroundSupport.moveTo("OptFuser", 5002, 64, 0);
		// The flag is turned back on right after the use line and before the assertion, so a
		// failed assertion still leaves it on.
		Cultivation.getPartnerConfig().get().setDaoFusionEnabled(false);
		String off = GroundSupport.as("OptFuser", "/cultivation technique use dao_fusion_rite");
		Cultivation.getPartnerConfig().get().setDaoFusionEnabled(true);
		assertTrue(off.contains("[OptFuser] " + refused), off);

		String out = GroundSupport.as("OptFuser", "/cultivation technique use dao_fusion_rite");
		assertTrue(out.contains("[OptFused] OptFuser's Fire fuses with your Fire"), out);
		for (String name : new String[] {"OptFuser", "OptFused"}) {
			TechniqueBuffComponent buffs = GroundSupport.get(name, TechniqueBuffComponent.getComponentType());
			long now = System.currentTimeMillis();
			assertTrue(buffs.isIronBodyActive(now) && buffs.isQiInfusionActive(now), name + " is buffed");
		}
	}

	/**
	 * Both spouses get a tamed Fox and meditate side by side; with the learn time set to 10
	 * seconds, 300 ticks fill the pact's reservoir to 40 or more.
	 */
	@Test
	void twinPactFillsWithBeastsRestingAndItsDescentSparesTheCouplesBeasts() {
		GroundSupport.join("OptPactA", "OptPactB");
		Console.run("marry OptPactA OptPactB");
		for (String name : new String[] {"OptPactA", "OptPactB"}) {
			ProgressionSupport.setRealm(name, CultivationRealm.NASCENT_SOUL, CultivationStage.EARLY, 0f);
			BeastManager.bind(GroundSupport.store(), GroundSupport.ref(name), BeastRegistry.get("Fox"), BeastEvents.BindSource.TAME);
			GroundSupport.moveTo(name, 5100, 64, 0);
			GroundSupport.as(name, "/cultivation meditate");
		}
		Cultivation.getPartnerConfig().get().setTwinPactDepthSecondsToLearn(10f);
		Console.run("tick 300");
		SpiritPactComponent pact = GroundSupport.get("OptPactA", SpiritPactComponent.getComponentType());
		assertTrue(TwinPactManager.currentReservoir(pact) >= 40f, "the pact fills with both beasts resting");

		// Meditation is toggled off and the beasts are summoned; one Boar is spawned beside them,
		// and the descent reports exactly one hit, so the couple's beasts are not among the
		// targets struck.
		for (String name : new String[] {"OptPactA", "OptPactB"}) {
			GroundSupport.as(name, "/cultivation meditate", "/cultivation beast summon");
		}
		GroundSupport.spawn("Boar", 5101, 64, 1);
		String out = GroundSupport.as("OptPactA", "/cultivation technique use twin_spirit_descent");
		assertTrue(out.contains(GroundSupport.say("server.cultivation.technique.twin_spirit_descent.playerMsg.hit", "hits", "1")), out);
	}

	@Test
	void placeholdersAnswerThroughPlaceholderAPI() {
		// For a fresh player the realm placeholder answers Body Refinement and the qi placeholder
		// answers 0.
		String out = Console.run("join OptPapi", "papi %cultivation_realm% / %cultivation_qi%");
		assertTrue(out.contains("[PlaceholderAPI] Body Refinement / 0"), out);
	}

	@Test
	void endlessLevelingTakesTheHandOverWhileThePlayerIsOnline() {
		// Joining hands the player's health over to Endless Leveling, and leaving clears that
		// entry, both logged against the player's UUID.
		String out = Console.run("join OptLevel", "leave OptLevel");
		assertTrue(out.contains("[EndlessLeveling] " + Universe.uuidOf("OptLevel") + " cultivation/health"), out);
		assertTrue(out.contains("[EndlessLeveling] " + Universe.uuidOf("OptLevel") + " cultivation cleared"), out);
	}

	@Test
	void endlessLevelingSectionShowsOnTheAdminPage() {
		String out = Console.run("join OptAdmin", "op OptAdmin", "/cultivation admin");
		assertTrue(out.contains("\"Endless Leveling\""), out);
	}

	@Test
	void exampleAddOnHearsTheMeditationAndReadsTheRealm() {
		String out = Console.run("join OptAddon", "/cultivation meditate");
		assertTrue(out.contains("[CultivationExample] OptAddon began to meditate; realm BODY_REFINEMENT"), out);
	}
}
