package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.console.ConsoleServer;
import com.hypixel.hytale.server.core.universe.Universe;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The console start with its start option installing the three optional plugins and the example
 * add-on: partners, placeholders, the Endless Leveling hand-over and the add-on's use of the API.
 */
class OptionalPluginsTest {

	@BeforeAll
	static void installThePlugins() {
		System.setProperty(ConsoleServer.PLUGINS_PROPERTY,
				"Siren:Marriage,HelpChat:PlaceholderAPI,Airijko:EndlessLevelingCore,Siren:CultivationExample");
		Console.server();
	}

	@Test
	void spousesMeditatingSideBySideCultivateTogether() {
		String out = Console.run("join OptWed", "join OptSpouse", "marry OptWed OptSpouse", "/cultivation meditate",
				"as OptWed", "/cultivation meditate", "tick 2", "/cultivation partner");
		assertTrue(out.contains("[OptWed] You and OptSpouse cultivate together. Your qi flows as one."), out);
		assertTrue(out.contains("[OptWed] Your spouse: OptSpouse"), out);
	}

	@Test
	void placeholdersAnswerThroughPlaceholderAPI() {
		String out = Console.run("join OptPapi", "papi %cultivation_realm% / %cultivation_qi%");
		assertTrue(out.contains("[PlaceholderAPI] Body Refinement / 0"), out);
	}

	@Test
	void endlessLevelingTakesTheHandOverWhileThePlayerIsOnline() {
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
