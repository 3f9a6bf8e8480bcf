/*
 * Drives the plugin's social and quest features end to end through a scripted console: each test
 * joins players under its own name prefix, issues commands as them with "as NAME", and checks both
 * the text the console returns and the state held by the static managers for parties, oaths,
 * duels, rivals, quests and tournaments. The private helpers turn a player name into its entity
 * reference and components, move players, count spirit stones, find quest-giver and rival NPCs,
 * and run NPC actions by role. Tests that change shared config or static scheduling fields keep
 * the old values and put them back in finally blocks, so the changes do not carry into later
 * tests. Time is advanced with "tick N", and where the code reads the wall clock, by resetting
 * static timestamps through reflection.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.WorldEventsSupport.setField;
import static plugin.siren.WorldEventsSupport.setStaticLong;
import static plugin.siren.WorldEventsSupport.staticField;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.QuestGiverComponent;
import plugin.siren.ECS.Components.RivalCultivatorComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Campaign.CampaignManager;
import plugin.siren.Utils.Campaign.CampaignRegistry;
import plugin.siren.Utils.Config.DungeonConfig;
import plugin.siren.Utils.Config.RivalConfig;
import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentConfig;
import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentManager;
import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentPhase;
import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentPumpSystem;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceGraph;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceManager;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Faction.FactionId;
import plugin.siren.Utils.Faction.FactionManager;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Oath.OathManager;
import plugin.siren.Utils.Oath.OathType;
import plugin.siren.Utils.Party.PartyManager;
import plugin.siren.Utils.Quest.BuiltInQuestChains;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Quest.QuestProgress;
import plugin.siren.Utils.Rival.RivalEncounter;
import plugin.siren.Utils.Rival.RivalManager;
import plugin.siren.Utils.Rival.RivalNemesisManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.UI.CultivationCodexUIPage;
import plugin.siren.Utils.UI.DaoInheritanceUIPage;
import plugin.siren.Utils.UI.DungeonHud;
import plugin.siren.Utils.UI.FactionStandingUIPage;
import plugin.siren.Utils.UI.QuestLogUIPage;
import plugin.siren.Utils.UI.WanderingOfferUIPage;

/**
 * Social and quest jobs: factions, oaths, parties, partners, master and disciple, Dao
 * inheritance, duels, rivals and nemeses, the campaign, the codex, dungeons and quests, the NPC
 * actions of quest givers and rivals, and the tick systems behind them.
 */
class SocialQuestsTest {

	// --- helpers --------------------------------------------------------------------------

	private static PlayerRef player(String name) {
		// Every helper below resolves names through this username lookup, so a test's players must
		// already have joined with the console's join command before any helper is called for
		// them.
		return Universe.get().getPlayerByUsername(name);
	}

	private static Ref<EntityStore> ref(String name) {
		return player(name).getReference();
	}

	private static CultivationComponent cultivation(String name) {
		Ref<EntityStore> ref = ref(name);
		// Reads the cultivation component from the store that owns the player's reference. Tests
		// change it directly (realm, qi) to set up a precondition without going through a command.
		return ref.getStore().getComponent(ref, CultivationComponent.getComponentType());
	}

	private static UUID uuid(String name) {
		return player(name).getUuid();
	}

	private static CustomUIPage page(String name) {
		Ref<EntityStore> ref = ref(name);
		// The custom page currently open for the player, read from the Player component's page
		// manager. Tests assert its class to show that a command, click or item use opened the
		// expected screen.
		return ref.getStore().getComponent(ref, Player.getComponentType()).getPageManager().getCustomPage();
	}

	private static void moveTo(String name, Vector3d position) {
		// Only the three coordinates are passed on, so callers may hand in another entity's
		// position vector and this method leaves that vector untouched.
		Console.tp(name, position.x, position.y, position.z);
	}

	private static Vector3d positionOf(Ref<EntityStore> ref) {
		// Callers that add an offset first copy the result into a new Vector3d, so the add never
		// acts on the vector returned here.
		return ref.getStore().getComponent(ref, TransformComponent.getComponentType()).getPosition();
	}

	private static int spiritStones(String name) {
		Ref<EntityStore> ref = ref(name);
		// Combines the hotbar and storage sections only and matches on item id, so stones held
		// anywhere else are not counted. The dungeon test compares the value before and after a
		// boss kill, and the insight purchase expects it to fall to 0.
		return InventoryComponent.getCombined(ref.getStore(), ref, InventoryComponent.Hotbar.getComponentType(),
				InventoryComponent.Storage.getComponentType()).countItemStacks(s -> "Cultivation_SpiritStone".equals(s.getItemId()));
	}

	/** The hermit the quest schedule placed for {@code chainId}, after ticking long enough to place it. */
	private static Ref<EntityStore> giverOf(String chainId) {
		// The three ticks run before the search, so the quest schedule has had its chance to place
		// its hermits.
		Console.run("tick 3");
		// orElseThrow turns a missing hermit into an exception that fails the calling test before
		// any dialog step runs.
		return NPCPlugin.get().getSpawnedNpcs().stream().filter(npc -> {
			QuestGiverComponent giver = npc.getStore().getComponent(npc, QuestGiverComponent.getComponentType());
			// Both the chain id and the world name must match, so a giver for the same chain in
			// another world, such as a dungeon instance, is ignored. NPCs without a
			// QuestGiverComponent give null and are skipped.
			return giver != null && chainId.equals(giver.getChainId())
					&& "default".equals(npc.getStore().getExternalData().getWorld().getName());
		}).findFirst().orElseThrow();
	}

	private static QuestProgress quest(String name, String chainId) {
		Ref<EntityStore> ref = ref(name);
		// Tests read null as "never accepted"; that is how they show a refused accept, as in the
		// from-afar and below-the-realm checks.
		return QuestManager.getProgress(ref.getStore(), ref, chainId);
	}

	/** {@code talk ACTION npc:ROLE} as the player, ROLE being {@code npc}'s; false when the action refused. */
	private static boolean runNpcAction(String action, Ref<EntityStore> npc, String playerName) {
		// Only the role name reaches the console, not this reference, so the NPC acted on is
		// whichever one the console resolves for that role.
		String role = npc.getStore().getComponent(npc, NPCEntity.getComponentType()).getRoleName();
		// Both commands go in one run so the talk is issued as the named player. The result is
		// true unless the output contains the refused marker, so an empty output also counts as
		// success.
		return !Console.run("as " + playerName, "talk " + action + " npc:" + role).contains("(refused)");
	}

	/** Makes the rival schedule of world {@code default} due now, so its next check spawns a rival. */
	private static void rivalDueNow() {
		// Reads the private static map of per-world due times by reflection. A due time of 0 lies
		// before any wall-clock reading, so the schedule's next check treats world default as due.
		Map<String, Long> due = staticField(RivalManager.class, "NEXT_SPAWN_DUE_MILLIS");
		due.put("default", 0L);
	}

	private static Ref<EntityStore> newestRival() {
		// Keeps only NPCs that carry a RivalCultivatorComponent and still map to an encounter, so
		// rivals whose encounter was already resolved are left out.
		List<Ref<EntityStore>> rivals = NPCPlugin.get().getSpawnedNpcs().stream()
				.filter(npc -> npc.getStore().getComponent(npc, RivalCultivatorComponent.getComponentType()) != null
						&& RivalManager.getEncounterForNpc(npc.getStore(), npc) != null)
				.toList();
		// The last element in the order getSpawnedNpcs yields is taken as the newest. The result
		// is null when there is none, and that null is what ends the clearing loop in spawnRival.
		return rivals.isEmpty() ? null : rivals.get(rivals.size() - 1);
	}

	/**
	 * Spawns a roaming rival through the rival schedule. The stand-in world keeps only seven chunks
	 * loaded around each player, so the spawn ring is narrowed to one chunk for the duration.
	 */
	private static Ref<EntityStore> spawnRival() {
		// All four settings are saved before any change, so the finally block can put each one
		// back even when the spawn assertion fails.
		RivalConfig config = Cultivation.getRivalConfig().get();
		int min = config.getRivalSpawnAnchorMinRadiusChunks();
		int max = config.getRivalSpawnAnchorMaxRadiusChunks();
		int cap = config.getRivalMaxConcurrentPerWorld();
		float nemesisReturn = config.getRivalNemesisReturnChance();
		// With min and max both set to 1, a single spawn distance remains, which keeps the anchor
		// within the chunks loaded around the player.
		config.setRivalSpawnAnchorMinRadiusChunks(1);
		config.setRivalSpawnAnchorMaxRadiusChunks(1);
		// A cap of 100 keeps the per-world limit from blocking this spawn, whatever number of
		// rivals the world already holds.
		config.setRivalMaxConcurrentPerWorld(100);
		// A returning nemesis brings no offers, so none may take this spawn.
		config.setRivalNemesisReturnChance(0f);
		try {
			// Earlier rivals leave first, so the console's "hit npc:ROLE" finds this one.
			for (Ref<EntityStore> old = newestRival(); old != null; old = newestRival()) {
				// Each old encounter is resolved as despawned before its entity is removed. The
				// loop asks newestRival again after every removal and stops only when no rival
				// with an encounter is left.
				RivalManager.resolveNoContest(RivalManager.getEncounterForNpc(old.getStore(), old), RivalEncounter.Result.DESPAWNED);
				old.getStore().removeEntity(old, RemoveReason.REMOVE);
			}
			// The due time is reset first, then ten ticks give the schedule its check, which
			// spawns the rival.
			rivalDueNow();
			Console.run("tick 10");
			Ref<EntityStore> rival = newestRival();
			// Fails with a message instead of returning null, so every caller can use the returned
			// rival directly.
			assertNotNull(rival, "the rival schedule spawned no rival");
			return rival;
		} finally {
			config.setRivalSpawnAnchorMinRadiusChunks(min);
			config.setRivalSpawnAnchorMaxRadiusChunks(max);
			config.setRivalMaxConcurrentPerWorld(cap);
			config.setRivalNemesisReturnChance(nemesisReturn);
		}
	}

	// --- one test per job -----------------------------------------------------------------

	@Test
	void factionOpensTheStandingPageAndRefreshes() {
		// The join, the page command and the refresh click all run as the same player in one call.
		// The captured output holds the page's UI updates, and the check reads the row at index 2
		// of the faction list.
		String out = Console.run("join SqFaction", "as SqFaction", "/cultivation faction", "click #RefreshButton");
		assertInstanceOf(FactionStandingUIPage.class, page("SqFaction"));
		assertTrue(out.contains("#FactionList[2] #FactionName.TextSpans = \"Jade Caravan\""), out);
	}

	@Test
	void oathIsSwornOnAcceptAndAnUnknownTypeOffersNothing() {
		// An unknown oath type must leave the target with no pending offer of any kind, not just
		// none of that type.
		Console.run("join SqOathA", "join SqOathB", "as SqOathA", "/cultivation oath swear SqOathB bogus");
		assertTrue(OathManager.getOffersFor(uuid("SqOathB")).isEmpty());
		// The valid swear is followed by the target's accept. The line checked is the swearer's
		// own confirmation, which shows a wager of 0 because no wager was given.
		String offered = Console.run("/cultivation oath swear SqOathB non_aggression", "as SqOathB", "/cultivation oath accept SqOathA");
		assertTrue(offered.contains("[SqOathA] You offered SqOathB the Oath of Non-Aggression (wager 0)."), offered);
		assertNotNull(OathManager.findActiveOath(uuid("SqOathA"), uuid("SqOathB"), OathType.NON_AGGRESSION));
		// The renounce runs as SqOathB, the last player set by "as", naming SqOathA. Afterwards
		// the pair has no active oath of that type.
		Console.run("/cultivation oath renounce SqOathA non_aggression");
		assertNull(OathManager.findActiveOath(uuid("SqOathA"), uuid("SqOathB"), OathType.NON_AGGRESSION));
	}

	@Test
	void aHitOnASwornTruceBreaksIt() {
		// PvP is switched on only for the hit and off again straight after. SqTruceB's 5-damage
		// hit on SqTruceA, made while their non-aggression oath stands, is enough to end that
		// oath.
		Console.run("join SqTruceA", "join SqTruceB", "as SqTruceA", "/cultivation oath swear SqTruceB non_aggression",
				"as SqTruceB", "/cultivation oath accept SqTruceA", "pvp on", "hit SqTruceA 5", "pvp off");
		assertNull(OathManager.findActiveOath(uuid("SqTruceA"), uuid("SqTruceB"), OathType.NON_AGGRESSION));
	}

	@Test
	void partyInviteAcceptAndDeclineAndDisband() {
		// SqPartyB tries to accept before any invite exists, which must join nothing. Then A
		// creates a party and invites both players, B accepts and C declines.
		Console.run("join SqPartyA", "join SqPartyB", "join SqPartyC", "as SqPartyB", "/cultivation party accept SqPartyA",
				"as SqPartyA", "/cultivation party create", "/cultivation party invite SqPartyB", "/cultivation party invite SqPartyC",
				"as SqPartyB", "/cultivation party accept SqPartyA", "as SqPartyC", "/cultivation party decline SqPartyA");
		// Two members, the leader A and B. C's decline leaves C outside any party.
		assertEquals(2, PartyManager.getParty(uuid("SqPartyA")).size());
		assertNull(PartyManager.getParty(uuid("SqPartyC")));
		// Leadership passes to B, and the new leader's disband clears the party for every member,
		// so A is left without one as well.
		Console.run("as SqPartyA", "/cultivation party promote SqPartyB", "as SqPartyB", "/cultivation party disband");
		assertNull(PartyManager.getParty(uuid("SqPartyA")));
	}

	@Test
	void partnerWithoutTheMarriageModSaysSo() {
		String out = Console.run("join SqPartner", "as SqPartner", "/cultivation partner");
		assertTrue(out.contains("[SqPartner] Partnered Cultivation needs the Marriage mod"), out);
	}

	@Test
	void masterDiscipleAcceptBondsAndDeclineDropsTheOffer() {
		Console.run("join SqMaster", "join SqDiscA", "join SqDiscB");
		// Set directly so the master qualifies to take disciples. The offers to A and B are then
		// pending at the same time.
		cultivation("SqMaster").setRealm(CultivationRealm.GOLDEN_CORE_FORMATION);
		// SqDiscB declines and then tries to accept the same master. That accept must fail because
		// the decline dropped the offer.
		Console.run("as SqMaster", "/cultivation md offer SqDiscA", "/cultivation md offer SqDiscB",
				"as SqDiscA", "/cultivation md accept SqMaster", "as SqDiscB", "/cultivation md decline SqMaster",
				"/cultivation md accept SqMaster");
		assertEquals(uuid("SqMaster"), MasterDiscipleManager.getMasterOf(uuid("SqDiscA")));
		assertNull(MasterDiscipleManager.getMasterOf(uuid("SqDiscB")));
	}

	@Test
	void masterTeachesAKnownTechniqueToAnEligibleDisciple() {
		Console.run("join SqTeacher", "join SqPupil");
		cultivation("SqTeacher").setRealm(CultivationRealm.GOLDEN_CORE_FORMATION);
		cultivation("SqPupil").setRealm(CultivationRealm.QI_CONDENSATION);
		// The teacher is opped only so it can grant itself cloud_step with the admin command,
		// which means it knows the technique before teaching the pupil it has just bonded with.
		Console.run("op SqTeacher", "as SqTeacher", "/cultivation admin granttechnique cloud_step", "/cultivation md offer SqPupil",
				"as SqPupil", "/cultivation md accept SqTeacher", "as SqTeacher", "/cultivation md teach SqPupil cloud_step",
				"tick 0");
		Ref<EntityStore> pupil = ref("SqPupil");
		assertTrue(TechniqueManager.getOrCreate(pupil.getStore(), pupil).hasLearned("cloud_step"));
		// A positive cooldown for this pair shows the teach was recorded as well as the technique
		// being learned.
		assertTrue(MasterDiscipleManager.getTeachCooldownRemainingSeconds(uuid("SqTeacher"), uuid("SqPupil")) > 0);
	}

	@Test
	void inheritanceHeirConfirmsAndTheTreeListsTheBenefactor() {
		// The first confirm comes before any heir is named and must be refused. Two house names
		// are tried, and the later single-word name is the one the assertion expects the house to
		// keep.
		String out = Console.run("join SqBenef", "join SqHeir", "as SqHeir", "/cultivation inheritance house confirm SqBenef",
				"as SqBenef", "/cultivation legacy heir SqHeir", "/cultivation inheritance house name Azure Peak",
				"/cultivation inheritance house name AzurePeak",
				"as SqHeir", "/cultivation inheritance house confirm SqBenef", "/cultivation inheritance tree");
		assertTrue(out.contains("[SqHeir] That player has not named you their heir."), out);
		// The heir edge is looked up by the benefactor's UUID, not the heir's.
		assertTrue(DaoInheritanceManager.isHeirEdgeConfirmed(uuid("SqBenef")));
		assertEquals("AzurePeak", DaoInheritanceGraph.currentHouseNameOf(uuid("SqBenef")));
		assertTrue(out.contains("[SqHeir] Benefactors (1): SqBenef"), out);
	}

	@Test
	void duelFlowDeclineAcceptAndDeathPaysTheWager() {
		Console.run("join SqDuelA", "join SqDuelB");
		// Both start at 50 qi so the 10 wager can be paid and the loser's total is exact: 50 - 10
		// = 40.
		cultivation("SqDuelA").setQi(50);
		cultivation("SqDuelB").setQi(50);
		// The decline removes the challenge, so the accept that follows finds nothing and no duel
		// starts.
		Console.run("as SqDuelA", "/cultivation duel challenge SqDuelB 10", "as SqDuelB", "/cultivation duel decline SqDuelA",
				"/cultivation duel accept SqDuelA");
		assertNull(DuelManager.getDuel(uuid("SqDuelB")));
		Console.run("as SqDuelA", "/cultivation duel challenge SqDuelB 10", "as SqDuelB", "/cultivation duel accept SqDuelA");
		assertEquals(uuid("SqDuelA"), DuelManager.getDuel(uuid("SqDuelB")).opponent());
		// A 1000-damage hit is lethal. After tick 0 neither side is in a duel, and the wager of 10
		// has moved from B to A.
		Console.run("as SqDuelA", "hit SqDuelB 1000", "tick 0");
		assertNull(DuelManager.getDuel(uuid("SqDuelA")));
		// The winner may also earn a kill reward on top of the wager, depending on both elements.
		assertTrue(cultivation("SqDuelA").getQi() >= 60);
		assertEquals(40, cultivation("SqDuelB").getQi(), 0.001);
	}

	@Test
	void campaignStartsItsFirstChapterAndReportsIt() {
		// "continue" before any start reports that nothing is under way. Then come a start, a
		// status report and a second start, which must be refused.
		String out = Console.run("join SqCampaign", "as SqCampaign", "/cultivation campaign continue",
				"/cultivation campaign start", "/cultivation campaign", "/cultivation campaign start");
		Ref<EntityStore> ref = ref("SqCampaign");
		// The first registered campaign is the one started, so progress for its id must exist.
		assertNotNull(CampaignManager.getProgress(ref.getStore(), ref, CampaignRegistry.all().get(0).getId()));
		assertTrue(out.contains("[SqCampaign] You have no campaign under way."), out);
		assertTrue(out.contains("[SqCampaign] Roots of Ruin: chapter 1/5"), out);
		assertTrue(out.contains("[SqCampaign] You are already on Roots of Ruin."), out);
	}

	@Test
	void codexCommandAndCodexBookOpenTheCodexAndCategoriesSwitch() {
		String out = Console.run("join SqCodex", "as SqCodex", "/cultivation codex", "click #CategoryList[2]");
		assertInstanceOf(CultivationCodexUIPage.class, page("SqCodex"));
		// After category index 2 is clicked its button is disabled, which marks it as the selected
		// category.
		assertTrue(out.contains("#CategoryList[2].Disabled = true"), out);
		// The Bounties row index is read from the output by regex and reused in the next click, so
		// no row position is hard-coded.
		Matcher bounties = Pattern.compile("#EntryList\\[(\\d+)] #EntryButton\\.Text = \"Bounties\"").matcher(out);
		assertTrue(bounties.find(), out);
		String entry = Console.run("click #EntryList[" + bounties.group(1) + "] #EntryButton");
		assertTrue(entry.contains("#StatLabel.TextSpans = \"Count asked\"") && entry.contains("#StatLabel.TextSpans = \"Qi per unit counted\""), entry);
		// The same lookup is used for the Dao Duels entry after switching to category index 1.
		Matcher duels = Pattern.compile("#EntryList\\[(\\d+)] #EntryButton\\.Text = \"Dao Duels\"").matcher(Console.run("click #CategoryList[1]"));
		assertTrue(duels.find());
		// The default stake cap, 0, means uncapped.
		assertTrue(Console.run("click #EntryList[" + duels.group(1) + "] #EntryButton").contains("#StatValue.TextSpans = \"uncapped\""));
		Ref<EntityStore> ref = ref("SqCodex");
		// Closing the page first means the final assertion can pass only if using the codex item
		// opens the page again.
		ref.getStore().getComponent(ref, Player.getComponentType()).getPageManager().closeCustomPage();
		Console.run("use CultivationOpenCodex");
		assertInstanceOf(CultivationCodexUIPage.class, page("SqCodex"));
	}

	@Test
	void inheritancePageIsInTheMenuNav() {
		String out = Console.run("join SqNav", "as SqNav", "/cultivation codex");
		// The nav button's index is found by its text and then clicked to switch to the
		// inheritance page.
		Matcher button = Pattern.compile("#NavButtons\\[(\\d+)]\\.Text = \"Inheritance\"").matcher(out);
		assertTrue(button.find(), out);
		Console.run("click #NavButtons[" + button.group(1) + "]");
		assertInstanceOf(DaoInheritanceUIPage.class, page("SqNav"));
	}

	@Test
	void dungeonRunFromEntryToBossKillPaysTheParty() {
		Console.server();
		// The entrance world is saved here and restored in finally, because the run points it at
		// default partway through.
		DungeonConfig config = Cultivation.getDungeonConfig().get();
		String entrance = config.getEntranceWorld();
		String out;
		try {
			// The first enter is refused because there is no party. After a party is created, an
			// unknown id is refused, and the real id is refused while the configured entrance
			// world does not resolve. These are the three messages checked at the end.
			out = Console.run("join SqDungeon", "as SqDungeon", "/cultivation dungeon enter sunkenFoundry",
					"/cultivation party create", "/cultivation dungeon enter nowhere", "/cultivation dungeon enter sunkenFoundry");
			config.setEntranceWorld("default");
			// With the entrance now set to default, the player stands at that world's origin
			// before entering.
			moveTo("SqDungeon", new Vector3d(0, 64, 0));
			// Stone count taken before the run, to compare with the count after the boss kill.
			int stones = spiritStones("SqDungeon");
			out += Console.run("/cultivation dungeon enter sunkenFoundry", "tick 3");
			// Three ticks let the run move the player into its instance world, whose name starts
			// with "dungeon-".
			assertTrue(player("SqDungeon").getWorld().getName().startsWith("dungeon-"));
			// Leaving and joining again gives a new connection. The following tick lets the
			// dungeon HUD be bound to it.
			out += Console.run("leave SqDungeon", "join SqDungeon", "tick 1");
			Ref<EntityStore> back = ref("SqDungeon");
			assertEquals(player("SqDungeon"), back.getStore().getComponent(back, Player.getComponentType()).getHudManager()
					.getCustomHud(DungeonHud.KEY).getPlayerRef(), "a reconnected member's HUD goes to the new connection");
			// 7000 damage kills the warden. The two ticks let the run finish and pay the party in
			// spirit stones.
			out += Console.run("hit npc:Cultivation_Dungeon_FoundryWarden 7000", "tick 2");
			assertTrue(spiritStones("SqDungeon") > stones, out);
		} finally {
			config.setEntranceWorld(entrance);
		}
		// These messages come from the three refused entries made before the entrance world was
		// set.
		assertTrue(out.contains("[SqDungeon] You need a party to enter The Sunken Foundry."), out);
		assertTrue(out.contains("[SqDungeon] Unknown dungeon."), out);
		assertTrue(out.contains("[SqDungeon] Dungeons are not open on this server: the dungeon entrance world is not set or not found."), out);
	}

	@Test
	void questCommandSummarisesAndLogOpensThePage() {
		Console.run("join SqQuest", "as SqQuest", "/cultivation campaign start");
		// "/quest" prints the summary, "/quest log" opens the log page, and "/quest bogus" is
		// rejected as an unknown subcommand.
		String out = Console.run("/quest", "/quest log", "/quest bogus");
		// The campaign started above supplies the first chapter, which "/quest" reports as step 1
		// of 3.
		assertTrue(out.contains("[SqQuest] Chapter 1: The Elder's Errand: step 1/3 (in progress)"), out);
		assertInstanceOf(QuestLogUIPage.class, page("SqQuest"));
		assertTrue(out.contains("Unknown subcommand 'bogus'"), out);
	}

	@Test
	void questDialogAcceptHandInAndSpeakCompleteTheHerbBasket() {
		Ref<EntityStore> hermit = giverOf(BuiltInQuestChains.CHAIN_HERB_BASKET);
		Console.run("join SqHerb", "as SqHerb");
		// Standing on the hermit lets the dialog open, and the action must not be refused.
		moveTo("SqHerb", positionOf(hermit));
		assertTrue(runNpcAction("CultivationQuestDialog", hermit, "SqHerb"));
		// From 100 blocks east, the accept click in the still-open dialog must not accept the
		// quest.
		moveTo("SqHerb", new Vector3d(positionOf(hermit)).add(100, 0, 0));
		Console.run("click #AcceptButton");
		assertNull(quest("SqHerb", BuiltInQuestChains.CHAIN_HERB_BASKET), "accepted from afar");
		moveTo("SqHerb", positionOf(hermit));
		runNpcAction("CultivationQuestDialog", hermit, "SqHerb");
		// Back at the hermit the quest is accepted, but a hand-in with no herbs leaves it at step
		// index 0.
		Console.run("click #AcceptButton", "click #HandInButton");
		assertEquals(0, quest("SqHerb", BuiltInQuestChains.CHAIN_HERB_BASKET).getStepIndex());
		// Ten herbs make the hand-in go through. Qi is recorded before the speak click that
		// finishes the chain, so the gain can be checked.
		Console.run("give Cultivation_SpiritHerb 10", "click #HandInButton");
		float qi = cultivation("SqHerb").getQi();
		Console.run("click #SpeakButton");
		assertEquals(QuestProgress.STATE_COMPLETED, quest("SqHerb", BuiltInQuestChains.CHAIN_HERB_BASKET).getState());
		assertTrue(cultivation("SqHerb").getQi() > qi);
		Ref<EntityStore> ref = ref("SqHerb");
		// Finishing the chain also raises standing with the Jade Caravan above 0.
		assertTrue(FactionManager.getStanding(ref.getStore(), ref, FactionId.JADE_CARAVAN) > 0);
	}

	@Test
	void aRewardThatDidNotFitIsClaimedFromTheDialog() {
		Ref<EntityStore> hermit = giverOf(BuiltInQuestChains.CHAIN_HERB_BASKET);
		// setField returns the previous value, which is kept in odds and put back in finally. A
		// chance of 1 makes the hermit's manual reward certain, so the full-inventory path is
		// always taken.
		Object odds = setField(Cultivation.getQuestConfig().get(), "HermitManualChance", 1f);
		try {
			Console.run("join SqClaim", "as SqClaim");
			moveTo("SqClaim", positionOf(hermit));
			runNpcAction("CultivationQuestDialog", hermit, "SqClaim");
			// The manual finds no room in a full inventory and stays owed.
			Console.run("click #AcceptButton", "give Cultivation_SpiritHerb 10", "click #HandInButton",
					"give Cultivation_SpiritStone 10000", "click #SpeakButton");
			assertEquals(QuestProgress.STATE_AWAITING_REWARD, quest("SqClaim", BuiltInQuestChains.CHAIN_HERB_BASKET).getState());
			// Hatching an egg in hand frees a slot; the dialog's claim pays the manual.
			Console.run("use CultivationHatchBeastEgg Cultivation_SpiritBeastEgg", "click #ClaimButton");
			assertEquals(QuestProgress.STATE_COMPLETED, quest("SqClaim", BuiltInQuestChains.CHAIN_HERB_BASKET).getState());
		} finally {
			setField(Cultivation.getQuestConfig().get(), "HermitManualChance", odds);
		}
	}

	@Test
	void riddleDialogSpeaksChoosesTheRightAnswerAndPaysInFull() {
		Ref<EntityStore> hermit = giverOf(BuiltInQuestChains.CHAIN_RIDDLE);
		Console.run("join SqRiddle", "as SqRiddle");
		// Sets the realm third in enum declaration order before the riddle is accepted.
		cultivation("SqRiddle").setRealm(CultivationRealm.values()[2]);
		moveTo("SqRiddle", positionOf(hermit));
		runNpcAction("CultivationQuestDialog", hermit, "SqRiddle");
		float qi = cultivation("SqRiddle").getQi();
		// Accept, speak to hear the riddle, pick the choice at index 1, then speak again to finish
		// the chain.
		Console.run("click #AcceptButton", "click #SpeakButton", "click #ChoiceList[1]", "click #SpeakButton");
		assertEquals(QuestProgress.STATE_COMPLETED, quest("SqRiddle", BuiltInQuestChains.CHAIN_RIDDLE).getState());
		// The full reward (qi bonuses on top), not the half a wrong answer earns.
		assertTrue(cultivation("SqRiddle").getQi() - qi > 0.75f * Cultivation.getQuestConfig().get().getHermitRiddleRewardQi());
	}

	@Test
	void questKillsCountOnlyTheHuntedRole() {
		Ref<EntityStore> hermit = giverOf(BuiltInQuestChains.CHAIN_HUNT);
		Console.run("join SqHunter", "as SqHunter");
		moveTo("SqHunter", positionOf(hermit));
		runNpcAction("CultivationQuestDialog", hermit, "SqHunter");
		Console.run("click #AcceptButton");
		// The first accept comes before the realm is raised, so it is refused and no progress
		// exists.
		assertNull(quest("SqHunter", BuiltInQuestChains.CHAIN_HUNT), "accepted below the realm");
		cultivation("SqHunter").setRealm(CultivationRealm.QI_CONDENSATION);
		Console.run("click #AcceptButton");
		// A wolf and a bear are both killed, yet the progress must be exactly 1, so only one of
		// the two roles counts as the hunted one.
		Console.run("spawn Wolf_Grey", "spawn Bear_Brown", "hit npc:Wolf_Grey 5000", "hit npc:Bear_Brown 5000", "tick 0");
		assertEquals(1, quest("SqHunter", BuiltInQuestChains.CHAIN_HUNT).getStepProgress());
	}

	@Test
	void wanderingRivalOfferSparAndKillPaysQi() {
		Console.run("join SqRivalWin", "as SqRivalWin");
		Ref<EntityStore> rival = spawnRival();
		moveTo("SqRivalWin", positionOf(rival));
		// The rival's wandering-offer action must go through and open the offer page.
		assertTrue(runNpcAction("CultivationOpenWanderingOffer", rival, "SqRivalWin"));
		assertInstanceOf(WanderingOfferUIPage.class, page("SqRivalWin"));
		// Choosing spar commits the encounter, so a later challenge action on the same rival must
		// be refused.
		Console.run("click #SparButton");
		assertFalse(runNpcAction("CultivationChallengeRival", rival, "SqRivalWin"), "challenged twice");
		float qi = cultivation("SqRivalWin").getQi();
		Console.run("hit npc:Cultivation_RivalCultivator 5000", "tick 0");
		// The assertion allows the qi gain to exceed the configured rival reward, but never to
		// fall short of it.
		assertTrue(cultivation("SqRivalWin").getQi() >= qi + Cultivation.getRivalConfig().get().getRivalRewardQi());
		assertNull(RivalManager.getEncounterForNpc(rival.getStore(), rival));
	}

	@Test
	void fleeingAChallengedRivalBearsANemesis() {
		// Both queries run before any rival exists: no nemesis, and zero wins.
		String out = Console.run("join SqFleer", "as SqFleer", "/cultivation rival nemesis", "/cultivation rival");
		Ref<EntityStore> rival = spawnRival();
		moveTo("SqFleer", positionOf(rival));
		assertTrue(runNpcAction("CultivationChallengeRival", rival, "SqFleer"));
		// The player moves 200 blocks away from the challenged rival, and ten ticks let the
		// encounter check see the flight.
		moveTo("SqFleer", new Vector3d(positionOf(rival)).add(200, 0, 0));
		out += Console.run("tick 10", "/cultivation rival nemesis");
		// The active nemesis is looked up by the player's UUID string.
		assertNotNull(RivalNemesisManager.getActive(uuid("SqFleer").toString()));
		assertTrue(out.contains("[SqFleer] You have no nemesis."), out);
		assertTrue(out.contains("[SqFleer] Your wins: 0."), out);
	}

	@Test
	void aChallengedRivalThatSlaysItsChallengerMovesOn() {
		Console.run("join SqRivalLoss", "as SqRivalLoss");
		Ref<EntityStore> rival = spawnRival();
		moveTo("SqRivalLoss", positionOf(rival));
		assertTrue(runNpcAction("CultivationChallengeRival", rival, "SqRivalLoss"));
		// The rival lands a 100000-damage hit on its challenger, which the output reports as a
		// loss.
		String out = Console.run("hit SqRivalLoss 100000 npc:Cultivation_RivalCultivator");
		assertTrue(out.contains("[SqRivalLoss] Your rival has bested you."), out);
		// The winning rival's entity is removed, and the challenger no longer has an active
		// encounter.
		assertFalse(rival.isValid(), "the victorious rival moves on");
		assertNull(RivalManager.getActiveEncounterByChallenger(uuid("SqRivalLoss")));
	}

	@Test
	void daoDuelTournamentRunsFromRegistrationToAChampion() {
		// The tournament config sits in a private static Config read by reflection. Its values are
		// changed in place and restored in finally.
		com.hypixel.hytale.server.core.util.Config<DaoDuelTournamentConfig> file = staticField(DaoDuelTournamentManager.class, "configFile");
		DaoDuelTournamentConfig config = file.get();
		int min = config.getDaoDuelTournamentMinEntrants();
		boolean needsElement = Cultivation.getDaoDuelConfig().get().isDaoDuelRequiresChosenElement();
		// Two entrants are enough to start, and the chosen-element requirement is switched off so
		// the new players can register.
		config.setDaoDuelTournamentMinEntrants(2);
		Cultivation.getDaoDuelConfig().get().setDaoDuelRequiresChosenElement(false);
		try {
			Console.run("join SqCupA", "join SqCupB", "as SqCupA", "/cultivation duel opentournament");
			// Without op rights, the open command must leave the phase at IDLE.
			assertEquals(DaoDuelTournamentPhase.IDLE, DaoDuelTournamentManager.getPhase(), "opened without admin rights");
			Console.run("op SqCupA", "/cultivation duel opentournament", "/cultivation duel tournament register", "as SqCupB",
					"/cultivation duel tournament register");
			// The registration window and the pump's once-a-second throttle run on the wall clock,
			// which tick does not move: each is made due instead of waited for.
			setStaticLong(DaoDuelTournamentManager.class, "registrationClosesAtMillis", 0L);
			setStaticLong(DaoDuelTournamentPumpSystem.class, "lastPumpMillis", 0L);
			Console.run("tick 10");
			// With two entrants the bracket goes straight to the final.
			assertEquals(DaoDuelTournamentPhase.FINALS, DaoDuelTournamentManager.getPhase());
			setStaticLong(DaoDuelTournamentPumpSystem.class, "lastPumpMillis", 0L);
			// The yield runs as SqCupB, the player still active from the registrations, so SqCupA
			// takes the final.
			Console.run("tick 10", "/cultivation duel yield");
			setStaticLong(DaoDuelTournamentPumpSystem.class, "lastPumpMillis", 0L);
			Console.run("tick 10");
			assertEquals(DaoDuelTournamentPhase.COMPLETE, DaoDuelTournamentManager.getPhase());
			var history = DaoDuelTournamentManager.getChampionHistory();
			// The newest champion is the last entry of the history array.
			assertEquals(uuid("SqCupA").toString(), history[history.length - 1].getUuid());
		} finally {
			config.setDaoDuelTournamentMinEntrants(min);
			Cultivation.getDaoDuelConfig().get().setDaoDuelRequiresChosenElement(needsElement);
		}
	}

	@Test
	void daoDuelTournamentGivesTheSurvivorLeftUnpairedAByeToTheFinal() {
		List<String> names = List.of("SqOddA", "SqOddB", "SqOddC", "SqOddD", "SqOddE", "SqOddF");
		// All six players join before the tournament opens. The order in which they register then
		// decides the pairings.
		names.forEach(name -> Console.run("join " + name));
		boolean needsElement = Cultivation.getDaoDuelConfig().get().isDaoDuelRequiresChosenElement();
		Cultivation.getDaoDuelConfig().get().setDaoDuelRequiresChosenElement(false);
		try {
			Console.run("op SqOddA", "as SqOddA", "/cultivation duel opentournament");
			names.forEach(name -> Console.run("as " + name, "/cultivation duel tournament register"));
			// Six entrants in signup order: A and B have byes, C meets D and E meets F.
			setStaticLong(DaoDuelTournamentManager.class, "registrationClosesAtMillis", 0L);
			setStaticLong(DaoDuelTournamentPumpSystem.class, "lastPumpMillis", 0L);
			// This pump closes registration and builds the first round.
			Console.run("tick 10");
			setStaticLong(DaoDuelTournamentPumpSystem.class, "lastPumpMillis", 0L);
			// C yields to D; E and F both leave, so both go out and A, B and D remain.
			Console.run("tick 10", "as SqOddC", "/cultivation duel yield", "leave SqOddE", "leave SqOddF");
			setStaticLong(DaoDuelTournamentPumpSystem.class, "lastPumpMillis", 0L);
			// This pump settles round one: C is out by yield, and E and F are out by leaving.
			Console.run("tick 10");
			setStaticLong(DaoDuelTournamentPumpSystem.class, "lastPumpMillis", 0L);
			// With A, B and D left, one pair plays and one player is unpaired. B yields to D, and
			// A, the unpaired survivor, goes through.
			Console.run("tick 10", "as SqOddB", "/cultivation duel yield");
			setStaticLong(DaoDuelTournamentPumpSystem.class, "lastPumpMillis", 0L);
			Console.run("tick 10");
			assertEquals(DaoDuelTournamentPhase.FINALS, DaoDuelTournamentManager.getPhase(), "D meets A in the final");
		} finally {
			// As at a restart, the bracket in flight is called off and the tournament is idle again.
			DaoDuelTournamentManager.init(staticField(DaoDuelTournamentManager.class, "configFile"),
					staticField(DaoDuelTournamentManager.class, "dataFile"));
			Cultivation.getDaoDuelConfig().get().setDaoDuelRequiresChosenElement(needsElement);
		}
	}

	// --- rules the jobs rest on -----------------------------------------------------------

	@Test
	void partyRefusals() {
		// SqFullA leaves while in no party, creates a party twice, then invites itself, which
		// gives three refusals.
		String out = Console.run("join SqFullA", "join SqFullB", "join SqFullC", "join SqFullD", "join SqFullE",
				"as SqFullA", "/cultivation party leave", "/cultivation party create", "/cultivation party create",
				"/cultivation party invite SqFullA");
		// Each of the four others is invited and accepts in turn. The assertions expect the party
		// to reach the configured maximum before SqFullE accepts.
		for (String member : List.of("SqFullB", "SqFullC", "SqFullD", "SqFullE")) {
			out += Console.run("as SqFullA", "/cultivation party invite " + member, "as " + member,
					"/cultivation party accept SqFullA");
		}
		// A kick by a non-leader, then a kick naming a player who is not in the party.
		out += Console.run("as SqFullB", "/cultivation party kick SqFullC", "as SqFullA", "/cultivation party kick Nobody");
		assertEquals(Cultivation.getPartyConfig().get().getPartyMaxSize(), PartyManager.getParty(uuid("SqFullA")).size());
		assertNull(PartyManager.getParty(uuid("SqFullE")));
		assertTrue(out.contains("[SqFullA] You are not in a party."), out);
		assertTrue(out.contains("[SqFullA] You are already in a party."), out);
		assertTrue(out.contains("[SqFullA] You cannot do that to yourself."), out);
		assertTrue(out.contains("[SqFullB] Only the party leader can do that."), out);
		assertTrue(out.contains("[SqFullA] That player is not in your party."), out);
	}

	@Test
	void oathRefusals() {
		// A self oath, a wager far too high, a sect oath with no shared sect, and a master_teach
		// offer that B then accepts, only to be refused at accept time.
		String out = Console.run("join SqVowA", "join SqVowB", "as SqVowA", "/cultivation oath swear SqVowA non_aggression",
				"/cultivation oath swear SqVowB wagered_duel 99999999", "/cultivation oath swear SqVowB sect_loyalty",
				"/cultivation oath swear SqVowB master_teach", "as SqVowB", "/cultivation oath accept SqVowA");
		assertTrue(out.contains("[SqVowA] You cannot swear an oath with yourself."), out);
		assertTrue(out.contains("[SqVowA] That wager is too high."), out);
		assertTrue(out.contains("[SqVowA] A sect loyalty oath needs you both in the same sect."), out);
		assertTrue(out.contains("[SqVowB] You cannot swear that oath right now."), out);
		assertNull(OathManager.findActiveOath(uuid("SqVowA"), uuid("SqVowB"), OathType.MASTER_TEACH));
	}

	@Test
	void masterDiscipleRulesGapCycleAndDissolveCooldown() {
		Console.run("join SqElder", "join SqYoung", "join SqPeer");
		cultivation("SqElder").setRealm(CultivationRealm.FOUNDATION_ESTABLISHMENT);
		cultivation("SqYoung").setRealm(CultivationRealm.QI_CONDENSATION);
		// SqPeer offers to itself and then to SqYoung, and SqYoung accepts that offer. SqElder's
		// offer is then accepted across a one-realm gap.
		String out = Console.run("as SqPeer", "/cultivation md offer SqPeer", "/cultivation md offer SqYoung",
				"as SqYoung", "/cultivation md accept SqPeer",
				"as SqElder", "/cultivation md offer SqYoung", "as SqYoung", "/cultivation md accept SqElder");
		// Foundation Establishment over Qi Condensation is a gap of one realm, too small for a
		// bond.
		assertNull(MasterDiscipleManager.getMasterOf(uuid("SqYoung")), "bonded across a realm gap of 1");
		cultivation("SqElder").setRealm(CultivationRealm.GOLDEN_CORE_FORMATION);
		// At Golden Core the bond forms. SqYoung's offer to SqElder is refused as a cycle, and
		// SqElder dissolves the bond and offers again at once, which the cooldown refuses.
		out += Console.run("as SqElder", "/cultivation md offer SqYoung", "as SqYoung", "/cultivation md accept SqElder",
				"/cultivation md offer SqElder", "as SqElder", "/cultivation md dissolve SqYoung", "/cultivation md offer SqYoung");
		assertNull(MasterDiscipleManager.getMasterOf(uuid("SqYoung")));
		assertTrue(out.contains("[SqPeer] You cannot be your own master."), out);
		assertTrue(out.contains("[SqYoung] A master must stand well above their disciple's realm."), out);
		assertTrue(out.contains("[SqYoung] That would make you your own master's master."), out);
		assertTrue(out.contains("[SqElder] That bond was dissolved too recently."), out);
	}

	@Test
	void duelRefusals() {
		Console.run("join SqFoeA", "join SqFoeB", "join SqFoeC");
		// A self duel, a negative wager, a wager too high, and a yield outside any duel. Then a
		// valid challenge with no wager is accepted by B, and C's challenge to the now-busy A is
		// refused.
		String out = Console.run("as SqFoeA", "/cultivation duel challenge SqFoeA", "/cultivation duel challenge SqFoeB -5",
				"/cultivation duel challenge SqFoeB 99999999", "/cultivation duel yield", "/cultivation duel challenge SqFoeB",
				"as SqFoeB", "/cultivation duel accept SqFoeA", "as SqFoeC", "/cultivation duel challenge SqFoeA");
		assertTrue(out.contains("[SqFoeA] You cannot duel yourself."), out);
		assertTrue(out.contains("[SqFoeA] That wager is not valid."), out);
		assertTrue(out.contains("[SqFoeA] That wager is too high."), out);
		assertTrue(out.contains("[SqFoeA] You are not in a duel."), out);
		assertTrue(out.contains("[SqFoeC] That player is already in a duel."), out);
		// B yields, which ends the duel and leaves A with none.
		Console.run("as SqFoeB", "/cultivation duel yield");
		assertNull(DuelManager.getDuel(uuid("SqFoeA")));
	}

	@Test
	void inheritanceConfirmCooldownAndHouseRivalry() {
		// B declares a rivalry before it has a house. After A names B as heir, the same
		// declaration is refused as a house rivalling itself. A confirm followed at once by an
		// unconfirm hits the cooldown, and the unconfirm naming not-a-uuid gives the not-confirmed
		// reply.
		String out = Console.run("join SqHouseA", "join SqHouseB", "as SqHouseA", "/cultivation inheritance house name Lotus",
				"as SqHouseB", "/cultivation inheritance house rival declare Lotus", "as SqHouseA",
				"/cultivation legacy heir SqHouseB", "as SqHouseB", "/cultivation inheritance house rival declare Lotus",
				"/cultivation inheritance house confirm SqHouseA", "/cultivation inheritance house unconfirm SqHouseA",
				"/cultivation inheritance house unconfirm offline not-a-uuid");
		// Still confirmed, because the unconfirm inside the cooldown changed nothing.
		assertTrue(DaoInheritanceManager.isHeirEdgeConfirmed(uuid("SqHouseA")), "unconfirmed inside the cooldown");
		assertTrue(out.contains("[SqHouseB] You have no house yet."), out);
		assertTrue(out.contains("[SqHouseB] A house cannot rival itself."), out);
		assertTrue(out.contains("[SqHouseB] You changed your benefactors too recently."), out);
		assertTrue(out.contains("[SqHouseB] That benefactor is not confirmed."), out);
	}

	@Test
	void dungeonRefusesANonLeaderAndAPartyOutsideTheEntrance() {
		DungeonConfig config = Cultivation.getDungeonConfig().get();
		String entrance = config.getEntranceWorld();
		config.setEntranceWorld("default");
		try {
			// B, a member and not the leader, tries to enter and is refused.
			String out = Console.run("join SqDelveA", "join SqDelveB", "as SqDelveA", "/cultivation party create",
					"/cultivation party invite SqDelveB", "as SqDelveB", "/cultivation party accept SqDelveA",
					"/cultivation dungeon enter emberWastes");
			// The leader stands at the origin and the member hundreds of blocks away, so the
			// nearness rule refuses the leader's entry.
			moveTo("SqDelveA", new Vector3d(0, 64, 0));
			moveTo("SqDelveB", new Vector3d(500, 64, 500));
			out += Console.run("as SqDelveA", "/cultivation dungeon enter emberWastes");
			assertTrue(out.contains("[SqDelveB] Only the party leader can lead the way into The Ember Wastes."), out);
			assertTrue(out.contains("[SqDelveA] Every party member must be near you to enter The Ember Wastes."), out);
			// The refused entry leaves the leader in world default.
			assertEquals("default", player("SqDelveA").getWorld().getName());
		} finally {
			config.setEntranceWorld(entrance);
		}
	}

	@Test
	void wanderingOfferPurchaseNeedsSpiritStones() {
		RivalConfig config = Cultivation.getRivalConfig().get();
		float insight = config.getRivalOfferInsightChance();
		// A chance of 1 makes every spawned rival's offer include the insight purchase.
		config.setRivalOfferInsightChance(1f);
		try {
			Console.run("join SqBuyer", "as SqBuyer");
			Ref<EntityStore> rival = spawnRival();
			moveTo("SqBuyer", positionOf(rival));
			runNpcAction("CultivationOpenWanderingOffer", rival, "SqBuyer");
			float qi = cultivation("SqBuyer").getQi();
			Console.run("click #InsightButton");
			// With no stones the purchase fails and qi is unchanged.
			assertEquals(qi, cultivation("SqBuyer").getQi(), 0.001);
			// Giving exactly the price lets the purchase succeed, which adds the insight qi and
			// spends every stone, so the count falls to 0.
			Console.run("give Cultivation_SpiritStone " + config.getRivalOfferInsightPriceStones(), "click #InsightButton");
			assertEquals(qi + config.getRivalOfferInsightQi(), cultivation("SqBuyer").getQi(), 0.001);
			assertEquals(0, spiritStones("SqBuyer"));
		} finally {
			config.setRivalOfferInsightChance(insight);
		}
	}
}
