/*
 * Drives the plugin as an outside mod, a server owner and a host would, through the in-process
 * console, HTTP servers on the loopback address, and a few fresh JVMs. A one-time setup starts the
 * console server, tees every logger byte into the shared LOG buffer, and points the plugin's
 * remote base property at a local HTTP server; the teardown undoes all three. Tests then issue
 * console lines and assert on the returned text, on component values, or on LOG. Listeners
 * registered here are never removed, so each one filters on a username only its own test uses.
 * Registries the plugin keeps for the whole run are unregistered in finally blocks.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.console.ConsoleServer;
import com.hypixel.hytale.server.console.OutsideServers;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationBonus;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.CultivationMenuPage;
import plugin.siren.API.CultivationModifierSource;
import plugin.siren.API.CultivationTitle;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Update.BuildIntegrity;
import plugin.siren.Utils.Update.Remote;
import plugin.siren.Utils.Update.UpdateChecker;
import plugin.siren.Utils.Update.WebStoreBenefits;

/**
 * What another mod, the server owner and the host do with the plugin: the public API (registries,
 * listeners, vetoes), config files, the web store, update, build and compatibility checks against
 * the outside-server stand-in, chat titles, the optional bridges, the leaderboard, disconnects and
 * shutdown.
 */
class PlatformTest {

	/**
	 * Holds everything the logger has printed since setup, so tests can wait for a line.
	 * StringBuffer is synchronized because background checks may append while a test thread polls
	 * it.
	 */
	private static final StringBuffer LOG = new StringBuffer();
	/**
	 * The registry key of the store benefit the tests query; the package id that a paid answer
	 * names must resolve to it.
	 */
	private static final String STORE_BENEFIT = "cultivation:store:test-benefits";
	private static PrintStream stdout;
	private static HttpServer outside;
	/**
	 * A small jar-named file whose bytes the outside server lists as the build published for
	 * 1.0.0.
	 */
	private static Path publishedBuild;

	@BeforeAll
	static void startOutsideServers() throws IOException {
		// Starts the console server before the logger is redirected and before any test runs a
		// console line.
		Console.server();
		stdout = System.out;
		// Replaces the logger output with a stream that echoes to the real stdout and also appends
		// the decoded text to LOG; autoflush is on, so lines reach LOG without waiting.
		HytaleLogger.setOutput(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				// Routes single bytes through the array overload, so both the echo and the capture
				// happen in one place.
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				stdout.write(b, off, len);
				LOG.append(new String(b, off, len, StandardCharsets.UTF_8));
			}
		}, true, StandardCharsets.UTF_8));
		// Writes the literal text "published" to a fresh temp directory; the build-integrity tests
		// compare installed jars against these bytes.
		publishedBuild = Files.writeString(Files.createTempDirectory("builds").resolve("published.jar"), "published");
		// Port 0 lets the OS choose a free port, read back later by base(). The later assertions
		// expect this server to report 9.9.9 as the newest version and to publish the hash of
		// publishedBuild for version 1.0.0.
		outside = OutsideServers.start(0, "9.9.9", Map.of("1.0.0", publishedBuild));
		// Every remote request the plugin makes goes to this base until a test overrides the
		// property.
		System.setProperty(Remote.BASE_PROPERTY, base(outside));
	}

	@AfterAll
	static void stopOutsideServers() {
		// Clears the property before stopping the server, so nothing later resolves a base whose
		// port is closed.
		System.clearProperty(Remote.BASE_PROPERTY);
		outside.stop(0);
		HytaleLogger.setOutput(stdout);
	}

	// ------------------------------------------------------------------ public API

	@Test
	void listenerSeesThePlayerMeditate() {
		// Only listener calls for ApiListener are recorded; the list preserves their order.
		List<String> seen = new ArrayList<>();
		CultivationEvents.onMeditationStart(event -> {
			if (event.player().getUsername().equals("ApiListener")) seen.add("start");
		});
		CultivationEvents.onQiGain(event -> {
			// The player null check covers qi gains that carry no player.
			if (event.player() != null && event.player().getUsername().equals("ApiListener")) seen.add("qi");
		});
		Console.run("join ApiListener", "as ApiListener", "/cultivation meditate", "tick 2");
		// The start event must come before any qi gain; two ticks give meditation time to credit
		// qi.
		assertEquals("start", seen.get(0), seen.toString());
		assertTrue(seen.contains("qi"), seen.toString());
		assertTrue(component("ApiListener", CultivationComponent.getComponentType()).getQi() > 0f);
	}

	@Test
	void vetoedPreEventRefusesTheJob() {
		// Setting cancelled on the pre-event should stop meditation from starting at all. Both the
		// state flag and the missing chat line are checked.
		CultivationEvents.onPreMeditationStart(event -> {
			if (event.player().getUsername().equals("ApiVetoed")) event.setCancelled(true);
		});
		String out = Console.run("join ApiVetoed", "as ApiVetoed", "/cultivation meditate", "tick 2");
		assertFalse(component("ApiVetoed", CultivationStateComponent.getComponentType()).isMeditating());
		assertFalse(out.contains("begin to meditate"), out);
	}

	@Test
	void preEventListenerSetsTheQiCredited() {
		int[] gains = {0};
		CultivationEvents.onPreQiGain(event -> {
			// Overrides every gain for this player to 7, so the credited total must be exactly 7
			// times the number of gain events. For example, three events give 21.
			if (event.player() != null && event.player().getUsername().equals("ApiAmount")) event.setAmount(7f);
		});
		CultivationEvents.onQiGain(event -> {
			if (event.player() != null && event.player().getUsername().equals("ApiAmount")) gains[0]++;
		});
		Console.run("join ApiAmount", "as ApiAmount", "/cultivation meditate", "tick 3");
		assertTrue(gains[0] > 0);
		assertEquals(7f * gains[0], component("ApiAmount", CultivationComponent.getComponentType()).getQi(), 0.001f);
	}

	@Test
	void throwingListenerIsSkippedAndTheJobStillRuns() {
		boolean[] laterRan = {false};
		CultivationEvents.onMeditationStart(event -> {
			// This listener throws; the second one is registered after it, so it proves dispatch
			// continues past the failure.
			if (event.player().getUsername().equals("ApiThrower")) throw new IllegalStateException("addon bug");
		});
		CultivationEvents.onMeditationStart(event -> laterRan[0] |= event.player().getUsername().equals("ApiThrower"));
		String out = Console.run("join ApiThrower", "as ApiThrower", "/cultivation meditate");
		assertTrue(out.contains("[ApiThrower] You sit down and begin to meditate."), out);
		assertTrue(laterRan[0]);
	}

	@Test
	void modifierSourceShowsInBonusesAndScalesQiGain() {
		// The map is concurrent because gains may be dispatched off the test thread. putIfAbsent
		// keeps only each player's first gain, so later ticks cannot change the comparison.
		Map<String, Float> firstGain = new java.util.concurrent.ConcurrentHashMap<>();
		CultivationEvents.onQiGain(event -> {
			if (event.player() != null) firstGain.putIfAbsent(event.player().getUsername(), event.amount());
		});
		CultivationAPI.registerModifierSource("platform:blessing", new CultivationModifierSource() {
			@Override
			public float qiGainMultiplier(ComponentAccessor<EntityStore> accessor, Ref<EntityStore> ref) {
				// Triples qi gain for ApiBlessed only. The bonus below reports +200%, matching 1 +
				// 2 = 3.
				return blessed(accessor, ref) ? 3f : 1f;
			}

			@Override
			public List<CultivationBonus> bonuses(ComponentAccessor<EntityStore> accessor, Ref<EntityStore> ref) {
				return blessed(accessor, ref) ? List.of(CultivationAPI.newBonus("platform.blessing",
						CultivationAPI.BonusStats.QI_GAIN_PERCENT, 200f, true)) : List.of();
			}

			private boolean blessed(ComponentAccessor<EntityStore> accessor, Ref<EntityStore> ref) {
				PlayerRef player = accessor.getComponent(ref, PlayerRef.getComponentType());
				return player != null && player.getUsername().equals("ApiBlessed");
			}
		});
		try {
			String out = Console.run("join ApiBlessed", "join ApiPlain", "as ApiBlessed", "/cultivation bonuses",
					"/cultivation meditate", "as ApiPlain", "/cultivation meditate", "tick 2");
			assertTrue(out.contains("[ApiBlessed] Qi Gain: +200% (platform.blessing)"), out);
			// Both players meditate on the same ticks, so the blessed first gain must be three
			// times the plain one. For example, 2.0 becomes 6.0.
			assertEquals(3f * firstGain.get("ApiPlain"), firstGain.get("ApiBlessed"), 0.001f);
		} finally {
			// Removing the source keeps its multiplier out of every other test in this JVM.
			CultivationAPI.unregisterModifierSource("platform:blessing");
		}
	}

	@Test
	void registeredMenuPageJoinsTheNavBarAndOpens() {
		// A sort order of 10_000 places the page after the built-in buttons. The visibility
		// predicate admits only ApiNavigator.
		CultivationAPI.registerMenuPage(CultivationMenuPage.builder("platform:ledger").label("platform.ledger.label")
				.sortOrder(10_000).visible(player -> player.getUsername().equals("ApiNavigator"))
				.onOpen((store, ref, player) -> player.sendMessage(Message.raw("ledger opened"))).build());
		String out = Console.run("join ApiNavigator", "as ApiNavigator", "/cultivation codex",
				"click #NavButtons[0] Nav=platform:ledger");
		// The label key appears verbatim in the page markup that the console prints.
		assertTrue(out.contains(".Text = \"platform.ledger.label\""), out);
		assertTrue(out.contains("[ApiNavigator] ledger opened"), out);
		// A page the bar hides is not opened because its key is sent.
		out = Console.run("join ApiStranger", "as ApiStranger", "/cultivation codex", "click #NavButtons[0] Nav=platform:ledger");
		assertFalse(out.contains("platform.ledger.label") || out.contains("ledger opened"), out);
	}

	// ------------------------------------------------------------------ chat titles

	@Test
	void chatLineCarriesTheWornTitle() {
		// The title is visible to names beginning with "Chatter". Only ChatterTitled selects it,
		// so ChatterPlain's chat line must stay bare.
		CultivationAPI.registerTitle(CultivationTitle.builder("platform:herald").name(() -> Message.raw("Herald"))
				.visible(player -> player.getUsername().startsWith("Chatter")).build());
		String out = Console.run("join ChatterTitled", "as ChatterTitled", "/cultivation race",
				"click #TitleList[1] #Card #SelectButton Title=platform:herald", "join ChatterPlain");
		assertTrue(out.contains("You now bear the title Herald."), out);
		out = Console.run("as ChatterTitled", "chat hello", "as ChatterPlain", "chat hello");
		assertTrue(out.contains("[Chat] ChatterTitled: [Herald] hello"), out);
		assertTrue(out.contains("[Chat] ChatterPlain: hello"), out);
	}

	// ------------------------------------------------------------------ web store, update, build, compatibility

	@Test
	void storeListsBenefitsAsTheStoreAnswered() {
		// The outside server reports no purchases for this player, so the recheck ends with "No
		// new purchases were found".
		Console.run("join StoreUnpaid", "as StoreUnpaid", "/cultivation store recheck");
		PlayerRef player = Universe.get().getPlayerByUsername("StoreUnpaid");
		// The recheck completes asynchronously; await polls the player's messages for up to a
		// minute.
		assertTrue(await(() -> player.getReceivedMessages().contains("No new purchases were found.")));
		String out = Console.run("/cultivation store", "/cultivation store recheck");
		assertTrue(out.contains(": not owned"), out);
		// The second recheck right after the first is expected to be held back by a cooldown. The
		// store page shows that zero minutes have passed and when another check is possible.
		assertTrue(out.contains("Your purchases were last checked 0 minute(s) ago."), out);
		assertTrue(out.contains("You can check your purchases again in"), out);
		assertFalse(WebStoreBenefits.owns(player.getUuid(), CultivationAPI.getStoreBenefit(STORE_BENEFIT)));
	}

	@Test
	void onlyAPaidAnswerGrantsTheBenefitAndItsTitle() throws Exception {
		// A one-off loopback server that answers every purchase query with the package id that
		// maps to STORE_BENEFIT.
		HttpServer paid = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		paid.createContext("/api/purchases/", exchange -> {
			byte[] body = "{\"packages\":[\"cultivation-test-benefits\"]}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			// Listing the exchange in try-with-resources closes it after the body is written,
			// which ends the response.
			try (exchange; OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		paid.start();
		// Only the join below looks up purchases against the paying server; the finally block puts
		// the base back before any later request.
		System.setProperty(Remote.BASE_PROPERTY, base(paid));
		try {
			Console.run("join StorePaid");
			PlayerRef player = Universe.get().getPlayerByUsername("StorePaid");
			assertTrue(await(() -> WebStoreBenefits.owns(player.getUuid(), CultivationAPI.getStoreBenefit(STORE_BENEFIT))));
		} finally {
			System.setProperty(Remote.BASE_PROPERTY, base(outside));
			paid.stop(0);
		}
		String wear = "click #TitleList[1] #Card #SelectButton Title=" + STORE_BENEFIT;
		String out = Console.run("as StorePaid", "/cultivation store", "/cultivation race", wear);
		assertTrue(out.contains(": owned"), out);
		assertTrue(out.contains("You now bear the title"), out);
		// Looking up again against the restored outside server, which reports no purchases, should
		// withdraw the benefit. The worn title then no longer prefixes chat.
		WebStoreBenefits.lookUp(Universe.get().getPlayerByUsername("StorePaid"), false).join();
		assertTrue(Console.run("chat lapsed").contains("[Chat] StorePaid: lapsed"));
		out = Console.run("join StoreNotPaid", "as StoreNotPaid", "/cultivation race", wear);
		// A player who never paid cannot select the store title by sending its key.
		assertTrue(out.contains("You have not earned that title."), out);
		Path dir = Files.createDirectories(Files.createTempDirectory("store").resolve("Data"));
		// Both saved rows claim the package. One was checked at epoch 0, the other at
		// Long.MAX_VALUE, far in the future. A fresh server reading this file must still show
		// neither player as owning it.
		String row = "{\"Uuid\": \"%s\", \"Packages\": [\"cultivation-test-benefits\"], \"CheckedAtMillis\": %d}";
		Files.writeString(dir.resolve("WebStoreData.json"), "{\"Owners\": [" + row.formatted(Universe.uuidOf("StoreNever"), 0L)
				+ ", " + row.formatted(Universe.uuidOf("StoreAhead"), Long.MAX_VALUE) + "]}");
		// dir is the Data folder, so its parent is handed over as the data directory.
		out = startInOwnProcess(ConsoleServer.class, dir.getParent(), "join StoreNever", "join StoreAhead", "as StoreNever",
				"/cultivation store", "as StoreAhead", "/cultivation store", "quit");
		assertTrue(out.contains(": not owned") && !out.contains(": owned"), out);
	}

	@Test
	void editedStoreSwitchIsReadThroughTheConfigLoadPath() throws IOException {
		Path file = Console.dataDirectory().resolve("WebStoreConfig.json");
		String original = Files.readString(file);
		// Flips the switch in the file on disk so the value is read through the real config load
		// path rather than set in memory.
		Files.writeString(file, original.replace("\"Web-Store-Enabled\": true", "\"Web-Store-Enabled\": false"));
		try {
			Cultivation.getWebStoreConfig().load().join();
			String out = Console.run("join StoreOff", "as StoreOff", "/cultivation store");
			assertTrue(out.contains("[StoreOff] The web store is switched off on this server."), out);
		} finally {
			// Restoring the text and reloading keeps the store enabled for the other tests, even
			// if an assertion fails.
			Files.writeString(file, original);
			Cultivation.getWebStoreConfig().load().join();
		}
	}

	@Test
	void newerVersionIsLoggedAndToldToJoiningAdminsOnly() {
		CultivationAPI.registerUpdateCheck("PlatformAddon", "Platform Addon", "1.0.0",
				"https://addon.example/api/get/version/platform-addon.json", "https://addon.example/download");
		// Starts the checker after registration so the addon is included; the outside server
		// answers 9.9.9 against the local 1.0.0.
		UpdateChecker.start();
		assertTrue(awaitLog("Platform Addon 9.9.9 is available (this server runs 1.0.0)"), LOG.toString());
		Console.run("op UpdateAdmin", "join UpdateAdmin", "join UpdatePlayer");
		PlayerRef admin = Universe.get().getPlayerByUsername("UpdateAdmin");
		String told = "An update for Platform Addon is available: 1.0.0 -> 9.9.9. Download: https://addon.example/download";
		// Only the opped player is told on join, and the message carries both versions and the
		// download link.
		assertTrue(admin.getReceivedMessages().contains(told), admin.getReceivedMessages().toString());
		assertFalse(Universe.get().getPlayerByUsername("UpdatePlayer").getReceivedMessages().contains(told));
		// Turns checking off, then makes the next scheduled run point at a host that cannot
		// resolve. If the switch were ignored, that run would log a failure.
		Cultivation.getUpdateConfig().get().setUpdateCheckEnabled(false);
		System.setProperty(Remote.BASE_PROPERTY, "http://no such host");
		// Records the current log length so only output produced by the advanced schedule is
		// inspected.
		int mark = LOG.length();
		// Advancing the scheduled executor by one configured interval runs the next check without
		// waiting in real time.
		HytaleServer.SCHEDULED_EXECUTOR.advance(Cultivation.getUpdateConfig().get().getUpdateCheckIntervalHours(), TimeUnit.HOURS);
		System.setProperty(Remote.BASE_PROPERTY, base(outside));
		Cultivation.getUpdateConfig().get().setUpdateCheckEnabled(true);
		assertFalse(LOG.substring(mark).contains("Could not check for Platform Addon updates"), "the switch is off");
	}

	@Test
	void buildIsVerifiedOnlyWhenItsHashIsPublishedForItsVersion() throws IOException {
		String manifest = "https://addon.example/api/get/build/platform.json";
		// Same version as the published build but with different bytes, so its hash cannot match.
		Path patched = Files.writeString(publishedBuild.resolveSibling("patched.jar"), "patched");
		CultivationAPI.registerBuildCheck("PlatformGood", "Platform Good", "1.0.0", publishedBuild, manifest);
		CultivationAPI.registerBuildCheck("PlatformPatched", "Platform Patched", "1.0.0", patched, manifest);
		// Version 2.0.0 has no published entry, whatever its bytes.
		CultivationAPI.registerBuildCheck("PlatformUnlisted", "Platform Unlisted", "2.0.0", publishedBuild, manifest);
		BuildIntegrity.start();
		assertTrue(awaitLog("Platform Good 1.0.0 verified against the published build."), LOG.toString());
		assertTrue(awaitLog("Platform Patched 1.0.0 does NOT match the published build"), LOG.toString());
		assertTrue(awaitLog("Platform Unlisted 2.0.0 is not a published build"), LOG.toString());
	}

	@Test
	void installedJarIsVerifiedAgainstTheBuildManifest() throws Exception {
		// The console gives the plugin the jar beside its class directory: here a copy of the published
		// build beside a copy of the classes.
		Path dir = Files.createTempDirectory("installed");
		// The directory the plugin's classes were loaded from; the test assumes a class directory
		// rather than a jar.
		Path classes = Path.of(Cultivation.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path copy = dir.resolve("classes");
		try (Stream<Path> files = Files.walk(classes)) {
			// Files.walk yields each directory before its contents, so Files.copy creates
			// directories before copying the files inside them.
			for (Path file : files.toList()) Files.copy(file, copy.resolve(classes.relativize(file).toString()));
		}
		Files.copy(publishedBuild, dir.resolve("cultivation-1.0.0.jar"));
		// The child JVM gets the test class path with the copied class directory substituted for
		// the original, so the plugin finds cultivation-1.0.0.jar beside its classes.
		String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.map(entry -> Path.of(entry).equals(classes) ? copy.toString() : entry)
				.collect(Collectors.joining(File.pathSeparator));
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-D" + Remote.BASE_PROPERTY + "=" + base(outside), "-cp", classPath, ConsoleServer.class.getName(),
				dir.resolve("data").toString()).redirectErrorStream(true).start();
		try {
			BufferedReader out = process.inputReader(StandardCharsets.UTF_8);
			// Reads child output on another thread and stops at the first verification line. get
			// fails the test with a timeout after 60 seconds instead of blocking forever.
			assertTrue(CompletableFuture.supplyAsync(() -> out.lines().anyMatch(
					line -> line.contains("Cultivation 1.0.0 verified against the published build."))).get(60, TimeUnit.SECONDS));
		} finally {
			// Destroying the child in finally ends a server that would otherwise keep running.
			process.destroy();
		}
	}

	@Test
	void integrationOutsideItsSupportedRangeIsReported() throws Exception {
		// Installs Marriage 1.5.0 beside the plugin; the plugin's stated range is at least 2.0.0,
		// so a mismatch must be logged.
		String out = startWithPlugins(ConsoleServer.class, Files.createTempDirectory("console"), "Siren:Marriage@1.5.0", "quit");
		assertTrue(out.contains("Siren:Marriage 1.5.0 is installed, but Cultivation 1.0.0 supports >=2.0.0"), out);
	}

	// ------------------------------------------------------------------ optional bridges

	@Test
	void absentBridgesLeaveTheirFeaturesOff() {
		// With no Marriage mod and no PlaceholderAPI present, partnering explains what it needs,
		// and the placeholder is echoed back unresolved.
		String out = Console.run("join BridgeAlone", "as BridgeAlone", "/cultivation partner", "papi %cultivation_realm%");
		assertTrue(out.contains("[BridgeAlone] Partnered Cultivation needs the Marriage mod"), out);
		assertTrue(out.contains("[PlaceholderAPI] %cultivation_realm%"), out);
	}

	// ------------------------------------------------------------------ leaderboard, disconnect, shutdown

	@Test
	void topRanksByAscensionsThenLevel() {
		Console.run("join TopFirst", "join TopSecond", "join TopThird");
		// Ascensions rank first: 1001 at the lowest realm beats 1000 at realm index 3. Between
		// equal ascensions, realm index 3 beats index 1.
		rank("TopFirst", 1001, CultivationRealm.values()[0]);
		rank("TopSecond", 1000, CultivationRealm.values()[3]);
		rank("TopThird", 1000, CultivationRealm.values()[1]);
		// Each player leaves and rejoins after the values are set; the expected ranking relies on
		// the board seeing them then.
		String out = Console.run("leave TopFirst", "join TopFirst", "leave TopSecond", "join TopSecond",
				"leave TopThird", "join TopThird", "as TopThird", "/cultivation top", "/cultivation top sideways");
		assertTrue(out.contains("#1 TopFirst: "), out);
		assertTrue(out.contains("#2 TopSecond: "), out);
		assertTrue(out.contains("#3 TopThird: "), out);
		assertTrue(out.contains("Unknown subcommand 'sideways' of /cultivation top"), out);
	}

	@Test
	void leavingWhileMeditatingInTheAbodeStartsSeclusion() {
		Console.run("join Recluse", "join Wanderer");
		PlayerRef recluse = Universe.get().getPlayerByUsername("Recluse");
		// Only Recluse founds an abode at these far coordinates before meditating. Wanderer
		// meditates with no abode, so only Recluse should enter seclusion on leaving.
		String out = Console.run("as Recluse", "tp 4000.5 64 -4000.5", "/cultivation abode found", "/cultivation meditate",
				"as Wanderer", "/cultivation meditate", "leave Recluse", "leave Wanderer", "join Recluse", "join Wanderer");
		assertTrue(recluse.getReceivedMessages().stream().anyMatch(line -> line.startsWith("You founded your cave abode")), out);
		// No time passes between leaving and rejoining, so the settled seclusion reads 0.0 h.
		assertTrue(out.contains("[Recluse] Your 0.0 h of seclusion settled into"), out);
		assertFalse(out.contains("[Wanderer] Your 0.0 h of seclusion"), out);
	}

	@Test
	void quitShutsDownAndWritesTheLeaderboard() throws Exception {
		Path dir = Files.createTempDirectory("quit");
		// Runs in a fresh JVM so quit really shuts the server down without ending this test run.
		String out = startInOwnProcess(ConsoleServer.class, dir, "join Quitter", "as Quitter", "/cultivation meditate", "tick 3", "quit");
		assertTrue(out.contains("Cultivation has successfully shutdown."), out);
		// Shutdown must persist the leaderboard with the player who meditated.
		assertTrue(Files.readString(dir.resolve("Data/LeaderboardData.json")).contains("\"Username\": \"Quitter\""));
	}

	// ------------------------------------------------------------------ helpers

	private static <T extends Component<EntityStore>> T component(String name, ComponentType<EntityStore, T> type) {
		PlayerRef player = Universe.get().getPlayerByUsername(name);
		// Reads a component straight from the entity store of an online player; the player must
		// have joined.
		return player.getReference().getStore().getComponent(player.getReference(), type);
	}

	private static void rank(String name, int ascensions, CultivationRealm realm) {
		component(name, AscensionComponent.getComponentType()).setAscensionCount(ascensions);
		component(name, CultivationComponent.getComponentType()).setRealm(realm);
	}

	private static String base(HttpServer server) {
		// Uses the port the server actually bound, which matters when it was created on port 0.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static boolean awaitLog(String text) {
		return await(() -> LOG.indexOf(text) >= 0);
	}

	private static boolean await(BooleanSupplier condition) {
		// Polls every 20 ms up to 3000 times, about 60 seconds, and stops as soon as the condition
		// holds.
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and reports failure rather than waiting further.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		// Checks once more so a condition that became true during the last sleep still counts.
		return condition.getAsBoolean();
	}

	private static String startInOwnProcess(Class<?> main, String... lines) throws Exception {
		return startInOwnProcess(main, Files.createTempDirectory("console"), lines);
	}

	/** Runs the console start in its own JVM (a fresh server) on {@code dir} and returns what it printed. */
	private static String startInOwnProcess(Class<?> main, Path dir, String... lines) throws Exception {
		return startWithPlugins(main, dir, "", lines);
	}

	/** As above, with the start option installing {@code plugins} beside the plugin. */
	private static String startWithPlugins(Class<?> main, Path dir, String plugins, String... lines) throws Exception {
		// The child gets the same class path and remote base as this JVM. An empty plugins value
		// installs nothing extra, and stderr is merged into the captured text.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-D" + Remote.BASE_PROPERTY + "=" + base(outside), "-D" + ConsoleServer.PLUGINS_PROPERTY + "=" + plugins,
				"-cp", System.getProperty("java.class.path"), main.getName(), dir.toString()).redirectErrorStream(true).start();
		try (OutputStream in = process.getOutputStream()) {
			// Sends every line at once, then closes stdin, so the console sees end of input after
			// the last line.
			in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		// Reading all output before waitFor keeps a full pipe from blocking the child; the read
		// ends when the child closes its output.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out;
	}
}
