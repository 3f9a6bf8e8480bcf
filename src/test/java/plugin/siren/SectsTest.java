/*
 * Exercises the sect features by running /sect commands as named players through GroundSupport.as
 * and checking the Sect objects held by SectManager, the alliance and war managers, and the saved
 * sect data file. Sects and their state stay in those managers across tests, so every test uses
 * its own player and sect names, and tests with halls use their own chunk row from 5001 to 5009.
 * Halls come from sectWithHall, which returns the hall's chunk column; buildings, territory,
 * sieges and beacons are placed relative to it. Tests that relax war or tournament limits, toggle
 * admin bypass or start sieges undo these in finally blocks so later tests start from the
 * defaults.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.GroundSupport.as;
import static plugin.siren.GroundSupport.cultivation;
import static plugin.siren.GroundSupport.say;
import static plugin.siren.GroundSupport.message;
import static plugin.siren.GroundSupport.held;
import static plugin.siren.GroundSupport.hold;
import static plugin.siren.GroundSupport.join;
import static plugin.siren.GroundSupport.moveToChunk;
import static plugin.siren.GroundSupport.plainChunk;
import static plugin.siren.GroundSupport.player;
import static plugin.siren.GroundSupport.refused;
import static plugin.siren.GroundSupport.sectWithHall;
import static plugin.siren.WorldEventsSupport.setStaticLong;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.EffectRecord;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import plugin.siren.API.SectRelationKind;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.TournamentConfig;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Land.LandAction;
import plugin.siren.Utils.Legacy.LegacyData;
import plugin.siren.Utils.Legacy.LegacyManager;
import plugin.siren.Utils.Land.LandProtectionManager;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Sect.AllianceManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Tournament.TournamentPumpSystem;
import plugin.siren.Utils.War.Siege;
import plugin.siren.Utils.War.SiegeBannerManager;
import plugin.siren.Utils.War.WarManager;

/** Sects: /sect and its subcommands, the sect page, and the hall, territory and siege-banner systems. */
class SectsTest {

	private static Sect sectOf(String name) {
		// Returns null when the player belongs to no sect.
		return SectManager.getSectOf(player(name).getUuid());
	}

	private static UUID uuid(String name) {
		return player(name).getUuid();
	}

	@Test
	void foundingASectMakesItsLeaderAndListsIt() {
		join("SxFounder");
		// A name of "!" is refused, so no sect exists; the output is kept as the failure message.
		String refused = as("SxFounder", "/sect create !");
		assertNull(sectOf("SxFounder"), refused);
		as("SxFounder", "/sect create SxLotus");
		assertTrue(sectOf("SxFounder").isLeader(uuid("SxFounder")));
		// Three commands in one run, so the output holds the info, the list and the unknown-sect
		// reply.
		String out = as("SxFounder", "/sect info", "/sect list", "/sect info SxNowhere");
		assertTrue(out.contains("[SxFounder] SxLotus"), out);
				assertTrue(out.contains(say("server.commands.sect.playerMsg.noSuchSect")), out);
	}

	@Test
	void anInvitedPlayerJoinsAndTheLeaderManagesTheirRank() {
		join("SxLeader", "SxDisciple");
		as("SxLeader", "/sect create SxRanks");
		as("SxDisciple", "/sect join SxRanks");
		// A fresh sect takes new members only by invitation.
		assertNull(sectOf("SxDisciple"), "joining an invite-only sect needs an invitation");
		as("SxLeader", "/sect invite SxDisciple");
		as("SxDisciple", "/sect join SxRanks");
		Sect sect = sectOf("SxLeader");
		assertTrue(sect.isMember(uuid("SxDisciple")));
		String again = as("SxLeader", "/sect invite SxDisciple");
		// Inviting someone already in the sect gives the other-in-sect message naming them.
		assertTrue(again.contains(say("server.commands.sect.playerMsg.otherInSect", "player", "SxDisciple")), again);
		as("SxLeader", "/sect promote SxDisciple");
		assertEquals(Sect.Rank.INNER, sect.rankOf(uuid("SxDisciple")));
		as("SxLeader", "/sect demote SxDisciple");
		assertEquals(Sect.Rank.OUTER, sect.rankOf(uuid("SxDisciple")));
		// The kick is ignored because only the leader may expel the leader.
		as("SxDisciple", "/sect kick SxLeader");
		assertTrue(sect.isMember(uuid("SxLeader")), "a disciple cannot expel the leader");
		as("SxLeader", "/sect transfer SxDisciple");
		assertTrue(sect.isLeader(uuid("SxDisciple")));
		// After the transfer the new leader can remove the old one.
		as("SxDisciple", "/sect kick SxLeader");
		assertFalse(sect.isMember(uuid("SxLeader")));
		as("SxDisciple", "/sect disband");
		// Disbanding removes the sect from the lookup by name.
		assertNull(SectManager.getByName("SxRanks"));
	}

	@Test
	void applicationsAreTurnedDownOrAccepted() {
		join("SxWarden", "SxApplicant");
		// The policy is switched to requests so applicants can ask instead of waiting for an
		// invite.
		as("SxWarden", "/sect create SxGate", "/sect policy request");
		assertEquals(Sect.JoinPolicy.REQUEST, sectOf("SxWarden").getJoinPolicy());
		as("SxApplicant", "/sect request SxGate");
		assertTrue(sectOf("SxWarden").hasJoinRequest(uuid("SxApplicant")));
		as("SxWarden", "/sect reject SxApplicant");
		assertFalse(sectOf("SxWarden").hasJoinRequest(uuid("SxApplicant")));
		// After the rejection there is no request left to accept.
		String none = as("SxWarden", "/sect accept SxApplicant");
		assertTrue(none.contains(say("server.commands.sect.playerMsg.noSuchRequest")), none);
		as("SxApplicant", "/sect request SxGate");
		as("SxWarden", "/sect accept SxApplicant");
		assertTrue(sectOf("SxWarden").isMember(uuid("SxApplicant")));
		as("SxApplicant", "/sect leave");
		assertNull(sectOf("SxApplicant"));
		// A request saved from before the applicant founded a sect of their own.
		as("SxApplicant", "/sect create SxElsewhere");
		// The request is added directly because the applicant now leads SxElsewhere and could not
		// file one through the command.
		sectOf("SxWarden").addJoinRequest(uuid("SxApplicant"));
		// RequestList[0] is this request, the only one the sect holds; accepting it from the page
		// is refused because the applicant is already in a sect.
		String taken = as("SxWarden", "/sect", "click #RequestList[0] #AcceptButton");
		assertTrue(taken.contains(say("server.commands.sect.playerMsg.otherInSect", "player", "SxApplicant")), taken);
	}

	@Test
	void theLeaderSetsTheSectsNameTagMottoDaoBannerAndPolicy() {
		join("SxStyler");
		// The rename comes last so every earlier command applies to the same sect, which sectOf
		// then finds by its leader.
		as("SxStyler", "/sect create SxStyle", "/sect tag SXS", "/sect motto Rise", "/sect dao fire",
				"/sect banner jade_lotus", "/sect policy open", "/sect rename SxRestyled");
		Sect sect = sectOf("SxStyler");
		assertEquals("SxRestyled", sect.getName());
		assertEquals("SXS", sect.getAbbreviation());
		assertEquals("Rise", sect.getMotto());
		assertEquals(DaoElement.FIRE, sect.getDao());
		assertEquals("jade_lotus", sect.getBannerId());
		assertEquals(Sect.JoinPolicy.OPEN, sect.getJoinPolicy());
		// Each invalid input is refused and leaves the value as it was, while "dao none" clears
		// the dao.
		String out = as("SxStyler", "/sect policy sometimes", "/sect dao nonsense", "/sect banner nope", "/sect dao none");
		assertTrue(out.contains(say("server.commands.sect.playerMsg.unknownPolicy", "input", "sometimes")), out);
		assertTrue(out.contains(say("server.commands.sect.playerMsg.unknownDao", "input", "nonsense")), out);
		assertTrue(out.contains(say("server.commands.sect.banner.playerMsg.unknown", "input", "nope")), out);
		assertEquals(Sect.JoinPolicy.OPEN, sect.getJoinPolicy());
		assertNull(sect.getDao());
	}

	@Test
	void aHallNeedsARichVeinAndCanBeReleased() {
		join("SxClaimer");
		// plainChunk picks an ordinary column in row 5001, where a claim must not make a hall.
		moveToChunk("SxClaimer", plainChunk(0, 5001), 5001);
		as("SxClaimer", "/sect create SxHall", "/sect claim");
		assertFalse(sectOf("SxClaimer").hasHall(), "an ordinary vein holds no hall");
		as("SxClaimer", "/sect disband");
		// The failed sect is disbanded so sectWithHall can found a sect of the same name on a rich
		// vein.
		int cx = sectWithHall("SxClaimer", "SxHall", 5001);
		Sect sect = sectOf("SxClaimer");
		assertEquals(cx, sect.getHallChunkX());
		assertEquals(sect, SectManager.getSectHolding("default", cx, 5001));
		// Another rich column, searched from three columns east of the hall.
		int next = GroundSupport.richChunk(cx + 3, 5001);
		moveToChunk("SxClaimer", next, 5001);
		as("SxClaimer", "/sect claim");
		// Claiming again moves the hall rather than adding a second one.
		assertEquals(next, sect.getHallChunkX(), "the hall moves");
		as("SxClaimer", "/sect unclaim");
		assertFalse(sect.hasHall());
	}

	@Test
	void buildingsRiseOnChunksBorderingTheSectsLand() {
		join("SxBuilder");
		int cx = sectWithHall("SxBuilder", "SxBuilds", 5002);
		// Level 5 is set directly so the building is not held back by sect level.
		sectOf("SxBuilder").setLevel(5);
		moveToChunk("SxBuilder", cx + 3, 5002);
		// Three columns away does not border the hall chunk, so nothing is built.
		as("SxBuilder", "/sect building claim scripture_hall");
		assertTrue(sectOf("SxBuilder").getBuildings().isEmpty(), "a building must touch the sect's land");
		moveToChunk("SxBuilder", cx + 1, 5002);
		String unknown = as("SxBuilder", "/sect building claim palace");
		assertTrue(unknown.contains(say("server.commands.sect.playerMsg.unknownBuilding")), unknown);
		// The hall's eastern neighbour borders the sect's land; the test expects the building's
		// dao to be off after the building dao command.
		String raised = as("SxBuilder", "/sect building claim scripture_hall", "/sect building dao");
		assertTrue(raised.contains("A new building was raised at chunk " + (cx + 1) + ", 5002: Scripture Hall."), raised);
		Sect sect = sectOf("SxBuilder");
		assertEquals("scripture_hall", sect.getBuildingAt("default", cx + 1, 5002).getTypeId());
		assertFalse(sect.getBuildingAt("default", cx + 1, 5002).isDaoEnabled());
		// Removal applies to the building the player is standing on.
		as("SxBuilder", "/sect building remove");
		assertTrue(sect.getBuildings().isEmpty());
	}

	@Test
	void inscribingTheHallSpendsAHeldTechniqueManual() {
		join("SxScribe");
		sectWithHall("SxScribe", "SxScribes", 5003);
		// Only a manual with a fixed technique is chosen, so the inscribed technique id can be
		// compared with it.
		ManualRegistry.Manual manual = ManualRegistry.all().stream()
				.filter(m -> m.teachesTechnique() && !m.teachesRandomTechnique()).findFirst().orElseThrow();
		hold("SxScribe", "Cultivation_SpiritStone", 1);
		// A held spirit stone is not a manual, so nothing is inscribed.
		as("SxScribe", "/sect inscribe");
		assertFalse(sectOf("SxScribe").hasInscription());
		hold("SxScribe", manual.itemId(), 1);
		as("SxScribe", "/sect inscribe");
		assertTrue(manual.techniqueId().equalsIgnoreCase(sectOf("SxScribe").getInscribedTechnique()));
		// The manual is consumed from the hand once inscribed.
		assertNull(held("SxScribe"));
	}

	@Test
	void donatingTheHeldStonesBuysContributionAndThePavilionSellsForIt() {
		join("SxDonor");
		as("SxDonor", "/sect create SxPavilion");
		hold("SxDonor", "Cultivation_SpiritBlade", 1);
		// A held blade buys no contribution.
		as("SxDonor", "/sect donate");
		assertEquals(0, sectOf("SxDonor").getContribution(uuid("SxDonor")));
		hold("SxDonor", "Cultivation_SpiritStone", 10);
		// The whole held stack is donated, leaving the hand empty.
		as("SxDonor", "/sect donate");
		int balance = sectOf("SxDonor").getContribution(uuid("SxDonor"));
		assertTrue(balance > 0);
		assertNull(held("SxDonor"));

		// The same offer with 0 where the valid one below has 2 is refused; the next number, 5, is
		// what buying costs.
		String invalid = as("SxDonor", "/sect pavilion add pills item Cultivation_SpiritStone 0 5 outer");
		assertTrue(invalid.contains(say("server.commands.sect.playerMsg.invalidOffer")), invalid);
		as("SxDonor", "/sect pavilion add pills item Cultivation_SpiritStone 2 5 outer",
				"/sect pavilion disable pills", "/sect pavilion buy pills");
		assertEquals(balance, sectOf("SxDonor").getContribution(uuid("SxDonor")), "a withdrawn offer is not sold");
		as("SxDonor", "/sect pavilion enable pills", "/sect pavilion buy pills");
		// Buying takes exactly the 5 contribution price.
		assertEquals(balance - 5, sectOf("SxDonor").getContribution(uuid("SxDonor")));
		assertEquals("Cultivation_SpiritStone", held("SxDonor").getItemId());
		// The "-" stands in the item position of an offer that sells a right instead of an item.
		as("SxDonor", "/sect pavilion add ins right_inscribe - 1 5 outer");
		String right = as("SxDonor", "/sect pavilion buy ins");
		assertTrue(right.contains("You bought the right to inscribe the sect hall for 5 contribution."), right);
		as("SxDonor", "/sect pavilion remove pills");
		assertNull(sectOf("SxDonor").getPavilionOffer("pills"));
	}

	@Test
	void aTrustedOutsiderMayBuildOnTheSectsHall() {
		join("SxHost", "SxGuest");
		int cx = sectWithHall("SxHost", "SxTrust", 5004);
		// A block three in from the hall chunk's corner on both axes, well inside the hall's land.
		int x = ChunkUtil.minBlock(cx) + 3;
		int z = ChunkUtil.minBlock(5004) + 3;
		// A non-null answer from the land check means the action is denied.
		assertNotNull(LandProtectionManager.check("default", x, z, player("SxGuest"), LandAction.BREAK_BLOCKS));
		as("SxHost", "/sect trust SxGuest");
		assertNull(LandProtectionManager.check("default", x, z, player("SxGuest"), LandAction.BREAK_BLOCKS));
		// Trusting an unknown name after the untrust changes nothing for the guest.
		as("SxHost", "/sect untrust SxGuest", "/sect trust Nobody");
		assertNotNull(LandProtectionManager.check("default", x, z, player("SxGuest"), LandAction.BREAK_BLOCKS));
	}

	@Test
	void aTournamentNeedsEnoughMembersOnlineAndTakesItsResultsFromTheDuelQueue() throws Exception {
		join("SxChampion");
		String out = as("SxChampion", "/sect create SxArena", "/sect tournament");
		// With only the founder in the sect the default minimum of entrants is not met.
		assertTrue(out.contains(say("server.commands.sect.tournament.playerMsg.notEnoughEntrants")), out);
		join("SxRunnerUp");
		as("SxChampion", "/sect invite SxRunnerUp");
		as("SxRunnerUp", "/sect join SxArena");
		TournamentConfig config = Cultivation.getTournamentConfig().get();
		int min = config.getTournamentMinEntrants();
		// The minimum is lowered to the sect's two members and restored in the finally block.
		config.setTournamentMinEntrants(2);
		try {
			// A plain duel fought before the bracket does not decide its match.
			as("SxRunnerUp", "/cultivation duel challenge SxChampion");
			// This duel is fought before the bracket exists; its result must not be taken as the
			// tournament match.
			as("SxChampion", "/cultivation duel accept SxRunnerUp", "/cultivation duel yield");
			// The pump's once-a-second throttle runs on the wall clock, which tick does not move.
			as("SxChampion", "/sect tournament");
			// Clearing the last pump time lets the next tick run the pump at once; without it the
			// wall-clock throttle could skip it.
			setStaticLong(TournamentPumpSystem.class, "lastPumpMillis", 0L);
			// The runner-up yields the bracket match the pump started.
			as("SxRunnerUp", "tick 30", "/cultivation duel yield");
			setStaticLong(TournamentPumpSystem.class, "lastPumpMillis", 0L);
			out = Console.run("tick 30");
			assertTrue(out.contains("[SxChampion] SxChampion is crowned sect champion"), out);
			// The duel outcome queue is empty once the tournament has read its result.
			assertNull(DuelManager.pollOutcome());
			// The saved data holds the champion's uuid followed by the champion prize as
			// contribution.
			assertTrue(Files.readString(Console.dataDirectory().resolve("Data/SectsData.json"))
					.contains(uuid("SxChampion") + ":" + config.getTournamentChampionContribution()), "the prize is saved");
		} finally {
			config.setTournamentMinEntrants(min);
		}
	}

	@Test
	void aSurvivorLeftUnpairedAfterADoubleEliminationMovesOnToTheNextRound() {
		List<String> names = List.of("SxOddA", "SxOddB", "SxOddC", "SxOddD", "SxOddE", "SxOddF");
		names.forEach(GroundSupport::join);
		as("SxOddA", "/sect create SxOddArena");
		for (String name : names.subList(1, names.size())) {
			as("SxOddA", "/sect invite " + name);
			as(name, "/sect join SxOddArena");
		}
		// Six entrants: two byes and two first-round matches, started by the pump.
		as("SxOddA", "/sect tournament");
		setStaticLong(TournamentPumpSystem.class, "lastPumpMillis", 0L);
		Console.run("tick 30");
		List<String> fighting = names.stream().filter(name -> DuelManager.getDuel(uuid(name)) != null).toList();
		assertEquals(4, fighting.size(), fighting.toString());
		String yielder = fighting.get(0);
		UUID opponent = DuelManager.getDuel(uuid(yielder)).opponent();
		// The yielder's opponent wins the first match.
		as(yielder, "/cultivation duel yield");
		// The other pair both leave, so their match eliminates both and three survivors remain.
		fighting.stream().filter(name -> !name.equals(yielder) && !uuid(name).equals(opponent))
				.forEach(name -> Console.run("leave " + name));
		setStaticLong(TournamentPumpSystem.class, "lastPumpMillis", 0L);
		Console.run("tick 30");
		// Only players still online and in a duel are searched, so this finds one of the two
		// fighting in the second round.
		String loser = names.stream().filter(name -> player(name) != null && DuelManager.getDuel(uuid(name)) != null)
				.findFirst().orElseThrow();
		as(loser, "/cultivation duel yield");
		setStaticLong(TournamentPumpSystem.class, "lastPumpMillis", 0L);
		String out = Console.run("tick 30");
		// The survivor left unpaired moves on to the next round, so yielding here does not crown a
		// champion yet.
		assertFalse(out.contains("is crowned sect champion"), out);
	}

	@Test
	void missionsListTakeTheirItemFromTheHandAndCountSlainBeasts() throws Exception {
		join("SxGatherer");
		as("SxGatherer", "/sect create SxMissions");
		String board = as("SxGatherer", "/sect mission");
		// The board lists each mission by its id in brackets.
		assertTrue(board.contains("(gather_spirit_stones)"), board);
		hold("SxGatherer", "Cultivation_SpiritStone", 5);
		// The deposit takes the 5 held stones for the gather mission; the slay mission takes no
		// items.
		as("SxGatherer", "/sect mission deposit gather_spirit_stones", "/sect mission deposit slay_spirit_beasts");
		assertEquals(5, sectOf("SxGatherer").getMissionProgress(uuid("SxGatherer"), "gather_spirit_stones").getProgress());
		// Progress is saved as uuid, mission id, progress, and a trailing 0.
		assertTrue(Files.readString(Console.dataDirectory().resolve("Data/SectsData.json"))
				.contains(uuid("SxGatherer") + ":gather_spirit_stones:5:0"), "the progress is saved");
		assertNull(held("SxGatherer"));
		// Fifteen more stones bring the gather progress to 20.
		hold("SxGatherer", "Cultivation_SpiritStone", 15);
		as("SxGatherer", "/sect mission deposit gather_spirit_stones");
		assertTrue(Files.readString(Console.dataDirectory().resolve("Data/SectsData.json"))
				.contains(uuid("SxGatherer") + ":30"), "the paid contribution is saved");
		// Killing a spawned Fox and running a zero-length tick counts one slain beast.
		as("SxGatherer", "spawn Fox", "hit npc:Fox 5000", "tick 0");
		assertEquals(1, sectOf("SxGatherer").getMissionProgress(uuid("SxGatherer"), "slay_spirit_beasts").getProgress());
	}

	@Test
	void aProposedAllianceIsAcceptedThenBroken() {
		join("SxAllyA", "SxAllyB");
		as("SxAllyA", "/sect create SxAllyOne");
		as("SxAllyB", "/sect create SxAllyTwo");
		String bad = as("SxAllyA", "/sect ally propose SxAllyTwo marriage");
		// "marriage" is not a relation kind, so the proposal is refused.
		assertTrue(bad.contains(say("server.commands.sect.ally.playerMsg.invalidKind", "input", "marriage")), bad);
		as("SxAllyA", "/sect ally propose SxAllyTwo alliance");
		// A declined alliance leaves the sects unallied.
		as("SxAllyB", "/sect ally decline SxAllyOne");
		assertFalse(AllianceManager.areAllied("SxAllyOne", "SxAllyTwo"));
		as("SxAllyA", "/sect ally propose SxAllyTwo trade");
		as("SxAllyB", "/sect ally accept SxAllyOne");
		// The accepted proposal sets the relation to the kind that was proposed, here trade.
		assertEquals(SectRelationKind.TRADE, AllianceManager.relationOf("SxAllyOne", "SxAllyTwo"));
		String list = as("SxAllyB", "/sect ally list");
		// The list names the other sect and the kind's display name, "Trade Pact".
		assertTrue(list.contains(say("server.commands.sect.ally.playerMsg.listEntry", "sect", "SxAllyOne", "kind", "Trade Pact")), list);
		as("SxAllyA", "/sect ally break SxAllyTwo");
		assertNull(AllianceManager.relationOf("SxAllyOne", "SxAllyTwo"));
	}

	@Test
	void aRivalryIsDeclaredAndCannotBeWithdrawnAtOnce() {
		join("SxRivalA", "SxRivalB");
		as("SxRivalA", "/sect create SxRivalOne");
		as("SxRivalB", "/sect create SxRivalTwo");
		String unknown = as("SxRivalA", "/sect rival declare SxNobody");
		assertTrue(unknown.contains(say("server.commands.sect.playerMsg.noSuchSect")), unknown);
		as("SxRivalA", "/sect rival declare SxRivalTwo");
		// Withdrawing straight after declaring is refused by the cooldown.
		String early = as("SxRivalA", "/sect rival withdraw SxRivalTwo");
		assertTrue(early.contains(say("server.commands.sect.rival.playerMsg.withdrawOnCooldown")), early);
		// A rivalry declared by one side is not mutual until the other declares back.
		assertFalse(AllianceManager.isMutualRivalry("SxRivalOne", "SxRivalTwo"));
		as("SxRivalB", "/sect rival declare SxRivalOne");
		assertTrue(AllianceManager.isMutualRivalry("SxRivalOne", "SxRivalTwo"));
	}

	@Test
	void warIsDeclaredOnlyOnAnEligibleSectWithAHall() throws Exception {
		join("SxAttacker", "SxDefender");
		sectWithHall("SxDefender", "SxBastion", 5005);
		as("SxAttacker", "/sect create SxHorde");
		// The defender declaring on SxHorde is refused because the target has no hall.
		String noHall = as("SxDefender", "/sect war declare SxHorde");
		assertTrue(noHall.contains(say("server.cultivation.war.playerMsg.noHall")), noHall);
		// Under the default thresholds the lone attacker's sect may not declare war.
		String ineligible = as("SxAttacker", "/sect war declare SxBastion");
		assertTrue(ineligible.contains(say("server.cultivation.war.playerMsg.ineligible")), ineligible);
		assertNull(WarManager.getSiegeInvolving(sectOf("SxAttacker")));

		WarConfig war = Cultivation.getWarConfig().get();
		int members = war.getWarMinMemberCount();
		int level = war.getWarMinSectLevel();
		float settling = war.getWarHallMinSettlingDays();
		// Member count, sect level and hall settling time are lowered so the two lone sects
		// qualify; the old values come back in the finally block.
		war.setWarMinMemberCount(1);
		war.setWarMinSectLevel(0);
		war.setWarHallMinSettlingDays(0f);
		try {
			// A sect scores its members' ranks as they stood when they last joined.
			cultivation("SxAttacker").setStage(CultivationStage.MIDDLE);
			cultivation("SxDefender").setStage(CultivationStage.MIDDLE);
			// Rejoining refreshes the stage snapshot the sect scores, so both sides count as
			// MIDDLE.
			Console.run("leave SxAttacker", "join SxAttacker", "leave SxDefender", "join SxDefender");
			hold("SxAttacker", "Cultivation_SpiritStone", 64);
			as("SxAttacker", "/sect donate");
			// The expected balance after declaring is the donated contribution minus the
			// declaration cost.
			int left = sectOf("SxAttacker").getContribution(uuid("SxAttacker")) - war.getWarDeclarationCostContribution();
			as("SxAttacker", "/sect war declare SxBastion");
			assertTrue(Files.readString(Console.dataDirectory().resolve("Data/SectsData.json"))
					.contains(uuid("SxAttacker") + ":" + left), "the declaration cost is saved");
			// Switching wars off calls the siege off and refunds the declaration cost, so the full
			// balance is saved again.
			war.setWarsEnabled(false);
			assertNull(WarManager.getSiegeInvolving(sectOf("SxDefender")));
			assertTrue(Files.readString(Console.dataDirectory().resolve("Data/SectsData.json"))
					.contains(uuid("SxAttacker") + ":" + (left + war.getWarDeclarationCostContribution())),
					"the refund of a siege called off is saved");
		} finally {
			war.setWarsEnabled(true);
			war.setWarMinMemberCount(members);
			war.setWarMinSectLevel(level);
			war.setWarHallMinSettlingDays(settling);
			// The siege is aborted here too so no siege is left over for the conquest below.
			WarManager.abort("SxBastion");
		}

		// Admin bypass is toggled on for the conquest and toggled off again in the finally block.
		AdminBypass.toggle(uuid("SxAttacker"));
		try {
			as("SxAttacker", "/sect war conquer SxBastion");
			Siege siege = WarManager.getSiegeInvolving(sectOf("SxAttacker"));
			assertEquals(Siege.SiegeType.CONQUEST, siege.getType());
			assertEquals(Siege.Phase.DECLARED, siege.getPhase());
			String status = as("SxDefender", "/sect war status");
			assertTrue(status.contains(say("server.cultivation.war.playerMsg.statusTypeConquest")), status);
		} finally {
			AdminBypass.toggle(uuid("SxAttacker"));
			WarManager.abort("SxBastion");
		}
	}

	@Test
	void siegeBannersRiseOnlyNearTheBesiegedHallDuringTheContest() {
		join("SxBannerA", "SxBannerB", "SxBannerD");
		WarConfig war = Cultivation.getWarConfig().get();
		float notice = war.getWarNoticeSeconds();
		int cx = sectWithHall("SxBannerD", "SxKeep", 5006);
		as("SxBannerA", "/sect create SxRaiders", "/sect invite SxBannerB");
		as("SxBannerB", "/sect join SxRaiders");
		int x = ChunkUtil.minBlock(cx) + 5;
		int z = ChunkUtil.minBlock(5006) + 5;
		String banner = "place " + SiegeBannerManager.ITEM_ID + " ";
		// Without a siege the banner placement is refused.
		assertTrue(refused("SxBannerA", banner + x + " 64 " + z), "no banner without a siege");
		AdminBypass.toggle(uuid("SxBannerA"));
		try {
			// A zero notice time moves a declared siege into its contest within three ticks.
			war.setWarNoticeSeconds(0f);
			as("SxBannerA", "/sect war declare SxKeep");
			Console.run("tick 3");
			assertEquals(Siege.Phase.CONTEST, WarManager.getSiegeInvolving(sectOf("SxBannerA")).getPhase());
			moveToChunk("SxBannerA", cx, 5006);
			// Five chunks east of the hall block is too far from the besieged hall for a banner.
			assertTrue(refused("SxBannerA", banner + (x + 32 * 5) + " 64 " + z), "too far from the hall");
			assertFalse(refused("SxBannerA", banner + x + " 64 " + z));
			assertEquals(1, SiegeBannerManager.countForDefender("SxKeep"));
			// When the defender breaks the banner it no longer counts.
			as("SxBannerD", "break " + x + " 64 " + z);
			assertEquals(0, SiegeBannerManager.countForDefender("SxKeep"));
		} finally {
			war.setWarNoticeSeconds(notice);
			AdminBypass.toggle(uuid("SxBannerA"));
			WarManager.abort("SxKeep");
		}
	}

	@Test
	void aSiegeHeldToItsTargetSuppressesTheHallAndShieldsTheDefender() {
		join("SxSiegeA", "SxSiegeB", "SxSiegeD");
		WarConfig war = Cultivation.getWarConfig().get();
		float notice = war.getWarNoticeSeconds();
		float hold = war.getWarRequiredHoldSeconds();
		int cx = sectWithHall("SxSiegeD", "SxWall", 5009);
		as("SxSiegeA", "/sect create SxBreakers", "/sect invite SxSiegeB");
		as("SxSiegeB", "/sect join SxBreakers");
		AdminBypass.toggle(uuid("SxSiegeA"));
		try {
			war.setWarNoticeSeconds(0f);
			// With no notice and no hold time, the attacker standing in the hall chunk suppresses
			// the hall within three ticks.
			war.setWarRequiredHoldSeconds(0f);
			as("SxSiegeA", "/sect war declare SxWall");
			moveToChunk("SxSiegeA", cx, 5009);
			String won = Console.run("tick 3");
			assertTrue(won.contains("[SxSiegeA] Your sect has suppressed the hall of SxWall"), won);
			assertTrue(won.contains("[SxSiegeD] SxBreakers has suppressed your sect's hall"), won);
			String status = as("SxSiegeD", "/sect war status");
			// After suppression the defender's status shows the time before it can be besieged
			// again.
			assertTrue(status.contains("cannot be besieged again for "), status);
		} finally {
			war.setWarNoticeSeconds(notice);
			war.setWarRequiredHoldSeconds(hold);
			AdminBypass.toggle(uuid("SxSiegeA"));
		}
	}

	@Test
	void theLibraryTakesFundingForAnEligibleTechnique() {
		join("SxLibrarian");
		as("SxLibrarian", "/sect create SxLibrary");
		Sect sect = sectOf("SxLibrarian");
		sect.setLevel(5);
		// Level 5 and 100 contribution are set directly so the library can be used and funded.
		sect.addContribution(uuid("SxLibrarian"), 100);
		String refused = as("SxLibrarian", "/sect library choose no_such_art");
		assertTrue(refused.contains(say("server.cultivation.sect.library.playerMsg.notEligible")), refused);
		as("SxLibrarian", "/sect library choose qi_barrier", "/sect library fund 40");
		assertEquals("qi_barrier", sect.getLibrarySubject());
		assertEquals(40, sect.getLibraryFunding());
		// Funding 40 takes it from the funder's 100, leaving 60.
		assertEquals(60, sect.getContribution(uuid("SxLibrarian")));
		String paused = as("SxLibrarian", "/sect library");
		// Without a hall the compilation stays paused.
		assertTrue(paused.contains("Compilation is paused: it needs a sect hall"), paused);
		String redeem = as("SxLibrarian", "/sect library redeem");
		assertTrue(redeem.contains("[SxLibrarian] "), redeem);
	}

	@Test
	void theSectPageJoinsAcceptsAndLeavesFromItsButtons() {
		join("SxPageLeader", "SxPageVisitor");
		as("SxPageLeader", "/sect create SxPages", "/sect policy request");
		String page = as("SxPageVisitor", "/sect");
		// The sect's row index is read from the page text because other tests' sects also appear
		// in the list.
		java.util.regex.Matcher row = java.util.regex.Pattern.compile("#SectList\\[(\\d+)] #Name.Text = \"SxPages\"").matcher(page);
		assertTrue(row.find(), page);
		as("SxPageVisitor", "click #SectList[" + row.group(1) + "] #RequestButton");
		assertTrue(sectOf("SxPageLeader").hasJoinRequest(uuid("SxPageVisitor")));
		as("SxPageLeader", "/sect", "click #RequestList[0] #AcceptButton");
		assertTrue(sectOf("SxPageLeader").isMember(uuid("SxPageVisitor")));
		as("SxPageVisitor", "/sect", "click #LeaveButton");
		// The first press only arms leaving; the confirm button completes it.
		assertNotNull(sectOf("SxPageVisitor"), "the first press only arms the button");
		as("SxPageVisitor", "click #ConfirmLeaveButton");
		assertNull(sectOf("SxPageVisitor"));
	}

	@Test
	void steppingOntoAndOffSectLandIsAnnounced() {
		join("SxHomeowner", "SxWanderer");
		int cx = sectWithHall("SxHomeowner", "SxBorders", 5007);
		moveToChunk("SxWanderer", cx, 5007);
		// One tick after stepping onto the hall chunk the entry notice names the sect and the
		// hall.
		String enter = Console.run("tick 1");
		assertTrue(enter.contains("[SxWanderer] " + say("server.cultivation.sect.territory.enter", "sect", "SxBorders", "place", message("server.cultivation.sect.territory.hall"))), enter);
		// Four columns east of the hall lies outside the sect's land, so the next tick announces
		// leaving.
		moveToChunk("SxWanderer", cx + 4, 5007);
		String leave = Console.run("tick 1");
		assertTrue(leave.contains("[SxWanderer] " + say("server.cultivation.sect.territory.leave", "sect", "SxBorders")), leave);
	}

	@Test
	void aClaimedHallRaisesItsBeacon() {
		join("SxBeacon");
		int cx = sectWithHall("SxBeacon", "SxBeacon", 5008);
		// Clearing the record means only effects from the ticks below are checked.
		EffectRecord.clear();
		// One tick past the beacon interval guarantees at least one beacon pulse.
		Console.run("tick " + (Cultivation.getSectConfig().get().getSectHallBeaconIntervalSeconds() + 1));
		// The beacon is expected at the hall chunk's centre: if minBlock gives 160, the text
		// sought is "at 176.5".
		String at = String.format("at %.1f", ChunkUtil.minBlock(cx) + 16.5);
		assertTrue(EffectRecord.getRecorded().stream()
				.anyMatch(e -> e.contains("Cultivation_SectHallBeacon") && e.contains(at)), EffectRecord.getRecorded().toString());
		assertFalse(EffectRecord.getRecorded().stream().anyMatch(e -> e.contains("Cultivation_LegacyHallBeacon") && e.contains(at)));

		// A hall whose sect remembers a retired elder also shows the legacy aura.
		LegacyManager.mutateAndPersist(data -> {
			LegacyData.LegacyHistoryEntry[] old = data.getLegacyHistory();
			// The history array is copied one longer and the new entry placed in the last slot,
			// after all existing ones.
			LegacyData.LegacyHistoryEntry[] updated = java.util.Arrays.copyOf(old, old.length + 1);
			updated[old.length] = new LegacyData.LegacyHistoryEntry(uuid("SxBeacon"), "SxBeacon", "SxBeacon", 5, null,
					System.currentTimeMillis());
			data.setLegacyHistory(updated);
			return true;
		});
		Console.run("tick " + (Cultivation.getSectConfig().get().getSectHallBeaconIntervalSeconds() + 1));
		assertTrue(EffectRecord.getRecorded().stream()
				.anyMatch(e -> e.contains("Cultivation_LegacyHallBeacon") && e.contains(at)), EffectRecord.getRecorded().toString());
	}

	@Test
	void withSectsSwitchedOffTheSectJobsSaySo() {
		join("SxOff");
		SectConfig config = Cultivation.getSectConfig().get();
		config.setSectsEnabled(false);
		// Switching sects off must make every sect command answer with the disabled message.
		try {
			String out = as("SxOff", "/sect", "/sect create SxNever", "/sect list", "/sect building", "/sect banner",
					"/sect pavilion", "/sect tournament");
			assertNull(sectOf("SxOff"));
			// Splitting with a limit of -1 keeps trailing empty pieces, so pieces minus one is the
			// number of disabled messages, one for each of the seven commands.
			assertEquals(7, out.split(java.util.regex.Pattern.quote(say("server.commands.sect.playerMsg.disabled")), -1).length - 1, out);
		} finally {
			config.setSectsEnabled(true);
		}
	}
}
