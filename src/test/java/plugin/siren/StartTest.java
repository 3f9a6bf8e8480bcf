/*
 * Integration tests drive a console-run server through scripted lines and restarts. They check
 * that a boot writes its config files, registers commands and answers in English, and that saved
 * components survive leaving and rejoining. They also check that held duel stakes and edited
 * config values survive Console.restart. The two restart tests have the highest Order values, so
 * they run after the tests without an Order value, with the duel stake test before the config edit
 * test.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import plugin.siren.ECS.Components.CultivationComponent;

// The restart comes last: systems keep the component types of the boot they were built in.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

	@Test
	void bootWritesConfigsAndAnswersInEnglish() {
		// Each argument is one console line: join adds the player and as makes them the sender of
		// the slash commands that follow.
		String out = Console.run("join Starter", "as Starter", "/cultivation info");
		assertTrue(Files.exists(Console.dataDirectory().resolve("Config.json")));
		assertTrue(Files.exists(Console.dataDirectory().resolve("Cultivation/BreakthroughConfig.json")));
		assertTrue(Files.exists(Console.dataDirectory().resolve("Society/BountyConfig.json")));
		assertNotNull(CommandManager.get().getCommand("sect"));
		assertTrue(out.contains("[Starter] Realm: Body Refinement (Early)"), out);
	}

	@Test
	@Order(Integer.MAX_VALUE - 1)
	void aDuelStakeHeldAcrossARestartWaitsToBeClaimed() {
		Console.run("join StakeA", "join StakeB");
		Cultivation.getDaoDuelConfig().get().setDaoDuelRequiresChosenElement(false);
		// Both players put 5 stones at stake and the challenge is accepted, so the restart lands
		// while the stake is held and must be claimed afterwards.
		Console.run("as StakeA", "give Cultivation_SpiritStone 5", "/cultivation duel challenge StakeB 0 5",
				"as StakeB", "give Cultivation_SpiritStone 5", "/cultivation duel accept StakeA 5");
		Console.restart();
		String out = Console.run("join StakeA", "as StakeA", "/cultivation duel claim");
		assertTrue(out.contains("[StakeA] Claimed 1 held duel stakes"), out);
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void editedConfigTakesEffectAfterRestart() throws Exception {
		Path config = Console.dataDirectory().resolve("Config.json");
		// The replace only matches the exact written text, including the space after the colon, or
		// the file stays unchanged and the assertion fails.
		Files.writeString(config, Files.readString(config).replace("\"Base-Qi-Requirement\": 175.0", "\"Base-Qi-Requirement\": 200.0"));
		Console.restart();
		String out = Console.run("join Editor", "as Editor", "/cultivation info");
		assertTrue(out.contains("[Editor] Qi: 0 / 200"), out);
	}

	@Test
	void leavingAndRejoiningKeepsSavedComponents() {
		Console.run("join Returner");
		PlayerRef player = Universe.get().getPlayerByUsername("Returner");
		CultivationComponent cultivation = player.getReference().getStore()
				.getComponent(player.getReference(), CultivationComponent.getComponentType());
		// Setting Qi directly on the live component means only saving on leave and loading on join
		// can bring 42 back.
		cultivation.setQi(42);
		Console.run("leave Returner", "join Returner");
		// The player is looked up again so the value is read from the entity created by the
		// rejoin.
		player = Universe.get().getPlayerByUsername("Returner");
		assertEquals(42, player.getReference().getStore()
				.getComponent(player.getReference(), CultivationComponent.getComponentType()).getQi(), 0.001);
	}
}
