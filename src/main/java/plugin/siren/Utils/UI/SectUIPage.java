/*
 * Runs the sect page: it shows either the list of sects open to a player with no sect, or the
 * viewer's own sect, and it turns button clicks into SectManager calls. build appends the page
 * document, the nav bar and the four fixed button bindings, then calls refresh, which picks
 * buildNoSect or buildSect depending on whether SectManager reports a sect for the viewer. Each
 * section builder clears its container, appends one row document per entry and addresses rows by
 * their running index. Clicks come back as SectEventData decoded by CODEC into handleDataEvent,
 * which dispatches on the action string and records a status message in instance fields. It then
 * calls sendRefresh to rebuild the dynamic content and send it as an update. The status message
 * and the leaveArmed flag live on the page instance, so they carry over from one event to the
 * next.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.API.SectBanner;
import plugin.siren.Commands.Sect.SectMessages;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.SectBuildingType;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Legacy.LegacyData;
import plugin.siren.Utils.Sect.Alliance;
import plugin.siren.Utils.Sect.AllianceManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectBuilding;
import plugin.siren.Utils.Sect.SectLegacyHallManager;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * The sect page. A player with no sect sees every sect with a join or apply button and any
 * invitation waiting for them. A member sees their sect: its standing and hall, the roster (with
 * promote, demote and expel buttons for those they outrank), waiting applications for managers, the
 * buildings, a map of the land around the hall, its allies and its legacy hall, and a two-click
 * leave button.
 */
public class SectUIPage extends InteractiveCustomUIPage<SectUIPage.SectEventData> {
    /**
     * Paths of UI documents, each resolved through CultivationAPI.document with the viewer's
     * palette before it is appended; the row templates are appended once per list entry.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/SectPage.ui";
    private static final String MEMBER_ROW_PATH = "Pages/Cultivation/SectMemberRow.ui";
    private static final String REQUEST_ROW_PATH = "Pages/Cultivation/SectRequestRow.ui";
    private static final String BUILDING_ROW_PATH = "Pages/Cultivation/SectBuildingRow.ui";
    private static final String LIST_ROW_PATH = "Pages/Cultivation/SectListRow.ui";
    private static final String LEGACY_ROW_PATH = "Pages/Cultivation/SectLegacyHallRow.ui";
    private static final String TERRITORY_ROW_PATH = "Pages/Cultivation/SectTerritoryRow.ui";
    /**
     * One of these three cell documents is appended for each territory cell, chosen by who holds
     * that chunk.
     */
    private static final String CELL_HELD_PATH = "Pages/Cultivation/SectTerritoryCellHeld.ui";
    private static final String CELL_FREE_PATH = "Pages/Cultivation/SectTerritoryCellFree.ui";
    private static final String CELL_BLOCKED_PATH = "Pages/Cultivation/SectTerritoryCellBlocked.ui";

    /**
     * Fallback colours passed to CultivationPalette.hex alongside a semantic; fallbackHex maps a
     * semantic to one of them.
     */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";

    /** Chunks shown on each side of the hall in the land map: a 7 x 7 grid. */
    private static final int TERRITORY_RADIUS = 3;
    /** Legacy entries shown, newest first. */
    private static final int MAX_LEGACY_ROWS = 8;

    /**
     * Status line shown at the top of every rebuild. It starts empty and muted, and only setStatus
     * replaces it, so a message stays on screen across later refreshes until another action sets a
     * new one.
     */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;
    /** Two-click leave: armed by the first click, cleared by any other event. */
    private boolean leaveArmed;

    /**
     * Opened with the CanDismiss lifetime; SectEventData.CODEC decodes every event payload the
     * client sends back.
     */
    public SectUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, SectEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The palette is fetched once and passed down, so the page document, every row document
        // and every colour in this build use the same palette.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        // The viewer may be missing or invalid. In that case the nav bar is skipped and refresh
        // returns at once, leaving only the static document and the fixed bindings.
        PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
        if (viewer != null && viewer.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, viewer, CultivationNav.MISC, palette);
        }
        // These four buttons are bound only here, not in refresh, so the rebuilds that sendRefresh
        // sends do not bind them again.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                new EventData().append(SectEventData.KEY_ACTION, SectEventData.ACTION_REFRESH));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#LeaveButton",
                new EventData().append(SectEventData.KEY_ACTION, SectEventData.ACTION_LEAVE));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ConfirmLeaveButton",
                new EventData().append(SectEventData.KEY_ACTION, SectEventData.ACTION_CONFIRM_LEAVE));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#AcceptInviteButton",
                new EventData().append(SectEventData.KEY_ACTION, SectEventData.ACTION_ACCEPT_INVITE));
        refresh(commandBuilder, eventBuilder, viewer, palette);
    }

    /**
     * Shared by build and sendRefresh; it writes the status label and then fills whichever panel
     * applies. A null or invalid viewer leaves the builders untouched.
     */
    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                         @Nullable PlayerRef viewer, @Nullable CultivationPalette palette) {
        if (viewer == null || !viewer.isValid()) {
            return;
        }
        // The status colour comes from the palette for the stored semantic, with fallbackHex as
        // the default, so NEUTRAL shows in the muted colour.
        commandBuilder.set("#StatusLabel.TextSpans",
                statusMessage.color(CultivationPalette.hex(palette, statusSemantic, fallbackHex(statusSemantic))));
        boolean enabled = SectManager.isEnabled();
        commandBuilder.set("#DisabledLabel.Visible", !enabled);
        // With the sect system disabled, both panels are hidden and nothing else is built, so no
        // row bindings exist on this page.
        if (!enabled) {
            commandBuilder.set("#DisabledLabel.TextSpans", Text.of("server.customUI.cultivation.sect.disabled"));
            commandBuilder.set("#SectPanel.Visible", false);
            commandBuilder.set("#NoSectPanel.Visible", false);
            return;
        }
        // Membership alone decides which of the two panels is visible; exactly one is shown.
        Sect sect = SectManager.getSectOf(viewer.getUuid());
        commandBuilder.set("#SectPanel.Visible", sect != null);
        commandBuilder.set("#NoSectPanel.Visible", sect == null);
        if (sect == null) {
            buildNoSect(commandBuilder, eventBuilder, viewer, palette);
        } else {
            buildSect(commandBuilder, eventBuilder, viewer, sect, palette);
        }
    }

    // ---- Without a sect ------------------------------------------------------------

    private void buildNoSect(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                             @Nonnull PlayerRef viewer, @Nullable CultivationPalette palette) {
        // An invitation waiting for the viewer shows its row; the Accept button bound in build
        // acts on whatever invite is pending at click time.
        Sect invite = SectManager.getPendingInvite(viewer.getUuid());
        commandBuilder.set("#InviteRow.Visible", invite != null);
        if (invite != null) {
            commandBuilder.set("#InviteLabel.TextSpans", Text.of("server.customUI.cultivation.sect.inviteWaiting")
                    .param("sect", invite.getName()));
        }
        List<Sect> sects = SectManager.getAll();
        // Clearing first makes the appended rows start at index 0, so the selector built from
        // index names the row just appended rather than a stale one.
        commandBuilder.clear("#SectList");
        commandBuilder.set("#SectListEmptyLabel.Visible", sects.isEmpty());
        // The row document is resolved once and reused for every row.
        String rowDocument = CultivationAPI.document(palette, LIST_ROW_PATH);
        int index = 0;
        for (Sect sect : sects) {
            commandBuilder.append("#SectList", rowDocument);
            // Rows are addressed by position, so index must advance exactly once per append, as it
            // does at the end of the loop.
            String row = "#SectList[" + index + "]";
            commandBuilder.set(row + " #Name.Text", displayName(sect));
            // Shows the member count against the configured maximum, plus the sect level. For
            // example, 5 members with a maximum of 20 at level 3 fills members=5, max=20, level=3.
            commandBuilder.set(row + " #Members.TextSpans", Text.of("server.customUI.cultivation.sect.listMembers")
                    .param("members", sect.getMemberUuids().size())
                    .param("max", Cultivation.getSectConfig().get().getSectMaxMembers())
                    .param("level", sect.getLevel()));
            commandBuilder.set(row + " #Policy.TextSpans", Text.of(policyKey(sect.getJoinPolicy())));
            // OPEN sects are joined outright, REQUEST sects applied to; INVITE sects offer neither.
            Sect.JoinPolicy policy = sect.getJoinPolicy();
            commandBuilder.set(row + " #JoinButton.Visible", policy == Sect.JoinPolicy.OPEN);
            commandBuilder.set(row + " #RequestButton.Visible", policy == Sect.JoinPolicy.REQUEST);
            // Both buttons are bound on every row whatever their visibility. The target is the
            // sect name, which handleDataEvent passes to SectManager.join or requestJoin.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #JoinButton",
                    new EventData().append(SectEventData.KEY_ACTION, SectEventData.ACTION_JOIN)
                            .append(SectEventData.KEY_TARGET, sect.getName()));
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #RequestButton",
                    new EventData().append(SectEventData.KEY_ACTION, SectEventData.ACTION_REQUEST)
                            .append(SectEventData.KEY_TARGET, sect.getName()));
            index++;
        }
    }

    // ---- With a sect ---------------------------------------------------------------------

    private void buildSect(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                           @Nonnull PlayerRef viewer, @Nonnull Sect sect, @Nullable CultivationPalette palette) {
        // The viewer's UUID drives rank, contribution, qi bonus, taught technique and the leave
        // rule below.
        UUID self = viewer.getUuid();
        commandBuilder.set("#SectName.Text", displayName(sect));
        // An empty motto hides the label; the text is still set.
        commandBuilder.set("#Motto.Visible", !sect.getMotto().isEmpty());
        commandBuilder.set("#Motto.Text", sect.getMotto());
        // XP and the threshold for the next level are truncated to int for display. At level 3,
        // next is SectManager.xpForLevel(4).
        commandBuilder.set("#LevelLabel.TextSpans", Text.of("server.customUI.cultivation.sect.level")
                .param("level", sect.getLevel())
                .param("xp", (int) sect.getXp())
                .param("next", (int) SectManager.xpForLevel(sect.getLevel() + 1)));
        commandBuilder.set("#RankLabel.TextSpans", Text.of("server.customUI.cultivation.sect.yourRank")
                .param("rank", Text.of(sect.rankOf(self).getTranslationKey()))
                .param("contribution", sect.getContribution(self)));
        commandBuilder.set("#PolicyLabel.TextSpans", Text.of("server.customUI.cultivation.sect.policy")
                .param("policy", Text.of(policyKey(sect.getJoinPolicy()))));
        // With a hall, the label shows its world, its chunk coordinates and the vein label from
        // the effective tier; without one, it shows the forming text.
        commandBuilder.set("#HallLabel.TextSpans", sect.hasHall()
                ? Text.of("server.customUI.cultivation.sect.hall")
                        .param("world", sect.getHallWorld())
                        .param("x", sect.getHallChunkX()).param("z", sect.getHallChunkZ())
                        .param("vein", Text.of(veinKey(SectManager.getEffectiveHallVeinTier(sect))))
                : Text.of("server.customUI.cultivation.sect.forming"));
        commandBuilder.set("#QiBonusLabel.TextSpans", Text.of("server.customUI.cultivation.sect.qiBonus")
                .param("percent", SectManager.getQiBonusPercent(self)));
        DaoElement dao = sect.getDao();
        commandBuilder.set("#DaoLabel.TextSpans", dao == null
                ? Text.of("server.customUI.cultivation.sect.daoNone")
                : Text.of("server.customUI.cultivation.sect.dao").param("element", Text.of(dao.getTranslationKey())));
        SectBanner banner = CultivationAPI.getSectBanner(sect.getBannerId());
        commandBuilder.set("#BannerLabel.TextSpans", banner == null
                ? Text.of("server.customUI.cultivation.sect.bannerNone")
                : Text.of("server.customUI.cultivation.sect.banner").param("banner", banner.getName()));
        // The inscription label shows only when a taught id exists and Technique.fromId resolves
        // it to a technique.
        String taught = SectManager.getTaughtTechnique(self);
        Technique inscribed = taught == null ? null : Technique.fromId(taught);
        commandBuilder.set("#InscriptionLabel.Visible", inscribed != null);
        if (inscribed != null) {
            commandBuilder.set("#InscriptionLabel.TextSpans", Text.of("server.customUI.cultivation.sect.inscription")
                    .param("technique", inscribed.toNameMessage()));
        }
        // Only whether a spring exists for this sect name matters here; no spring details are
        // shown.
        commandBuilder.set("#SpringLabel.TextSpans", DwellingManager.getSectSpring(sect.getName()) == null
                ? Text.of("server.customUI.cultivation.sect.springNone")
                : Text.of("server.customUI.cultivation.sect.spring"));
        // Each sub-builder sets its own section, list and visibility, so their order does not
        // matter for correctness.
        buildAllies(commandBuilder, sect);
        buildMembers(commandBuilder, eventBuilder, sect, self, palette);
        buildRequests(commandBuilder, eventBuilder, sect, self, palette);
        buildBuildings(commandBuilder, sect, palette);
        buildTerritory(commandBuilder, sect, palette);
        buildLegacy(commandBuilder, sect, palette);
        // The leader cannot leave, only hand over or disband.
        boolean canLeave = !sect.isLeader(self);
        // A non-leader sees exactly one of Leave or Confirm, chosen by leaveArmed; a leader sees
        // neither.
        commandBuilder.set("#LeaveButton.Visible", canLeave && !leaveArmed);
        commandBuilder.set("#ConfirmLeaveButton.Visible", canLeave && leaveArmed);
    }

    private static void buildAllies(@Nonnull UICommandBuilder commandBuilder, @Nonnull Sect sect) {
        // Each alliance contributes the name of the other side, joined with commas; with no
        // alliances, the none text is shown instead.
        List<String> allies = new ArrayList<>();
        for (Alliance alliance : AllianceManager.getAlliancesFor(sect)) {
            allies.add(alliance.otherSide(sect.getName()));
        }
        commandBuilder.set("#AlliesLabel.TextSpans", allies.isEmpty()
                ? Text.of("server.customUI.cultivation.sect.alliesNone")
                : Text.of("server.customUI.cultivation.sect.allies").param("sects", String.join(", ", allies)));
    }

    private static void buildMembers(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                     @Nonnull Sect sect, @Nonnull UUID self, @Nullable CultivationPalette palette) {
        // Member ids are stored as strings. Any that fail to parse are skipped, so the count and
        // the roster cover only the parsed members.
        List<UUID> members = new ArrayList<>();
        for (String raw : sect.getMemberUuids()) {
            UUID uuid = parse(raw);
            if (uuid != null) members.add(uuid);
        }
        // Highest rank first, then by name.
        members.sort((a, b) -> {
            // Comparing b before a sorts higher rank ordinals first. Ties fall back to a
            // case-insensitive name compare, and each compare can go through nameOf's online and
            // leaderboard lookups.
            int byRank = Integer.compare(sect.rankOf(b).ordinal(), sect.rankOf(a).ordinal());
            return byRank != 0 ? byRank : nameOf(a).compareToIgnoreCase(nameOf(b));
        });
        // This count is of the parsed members, while the browse list counts the raw member
        // strings.
        commandBuilder.set("#MemberCount.TextSpans", Text.of("server.customUI.cultivation.sect.memberCount")
                .param("members", members.size())
                .param("max", Cultivation.getSectConfig().get().getSectMaxMembers()));
        commandBuilder.clear("#MemberList");
        String rowDocument = CultivationAPI.document(palette, MEMBER_ROW_PATH);
        // The viewer's management right and rank are read once and used for every row.
        boolean manager = sect.canManage(self);
        Sect.Rank selfRank = sect.rankOf(self);
        int index = 0;
        for (UUID member : members) {
            commandBuilder.append("#MemberList", rowDocument);
            String row = "#MemberList[" + index + "]";
            Sect.Rank rank = sect.rankOf(member);
            // Online members are named in the positive colour, offline ones in the muted colour.
            PlayerRef online = Universe.get().getPlayer(member);
            commandBuilder.set(row + " #Name.TextSpans", Message.raw(nameOf(member)).color(online != null
                    ? CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, POSITIVE_COLOR)
                    : CultivationPalette.hex(palette, CultivationPalette.Semantic.MUTED, MUTED_COLOR)));
            commandBuilder.set(row + " #Rank.TextSpans", Text.of(rank.getTranslationKey()));
            commandBuilder.set(row + " #Contribution.Text", String.valueOf(sect.getContribution(member)));
            // Only managers act, and only on members below their own rank.
            boolean outranked = manager && rank.ordinal() < selfRank.ordinal();
            // Promote needs the target to be outranked, never shows on an ELDER, and for a viewer
            // who is not the leader shows only on OUTER members. So a non-leader manager cannot
            // raise anyone above the lowest step, while the leader can promote any outranked
            // member who is not an ELDER.
            commandBuilder.set(row + " #PromoteButton.Visible", outranked && rank != Sect.Rank.ELDER
                    && (rank == Sect.Rank.OUTER || sect.isLeader(self)));
            // Demote needs the target to be outranked and is hidden for OUTER members.
            commandBuilder.set(row + " #DemoteButton.Visible", outranked && rank != Sect.Rank.OUTER);
            commandBuilder.set(row + " #KickButton.Visible", outranked);
            // All three buttons are bound on every row, visible or not, with the member UUID as a
            // string target that handleDataEvent parses back.
            bindTarget(eventBuilder, row + " #PromoteButton", SectEventData.ACTION_PROMOTE, member.toString());
            bindTarget(eventBuilder, row + " #DemoteButton", SectEventData.ACTION_DEMOTE, member.toString());
            bindTarget(eventBuilder, row + " #KickButton", SectEventData.ACTION_KICK, member.toString());
            index++;
        }
    }

    private static void buildRequests(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                      @Nonnull Sect sect, @Nonnull UUID self, @Nullable CultivationPalette palette) {
        // Applications are shown to those who can answer them.
        boolean shown = sect.canManage(self) && !sect.getJoinRequestUuids().isEmpty();
        commandBuilder.set("#RequestsSection.Visible", shown);
        // The list is cleared before the early return, so rows from an earlier refresh disappear
        // when the section is hidden.
        commandBuilder.clear("#RequestList");
        if (!shown) return;
        String rowDocument = CultivationAPI.document(palette, REQUEST_ROW_PATH);
        int index = 0;
        for (String raw : sect.getJoinRequestUuids()) {
            UUID applicant = parse(raw);
            // A malformed applicant id is skipped without appending a row or advancing index,
            // which keeps the selectors aligned.
            if (applicant == null) continue;
            commandBuilder.append("#RequestList", rowDocument);
            String row = "#RequestList[" + index + "]";
            commandBuilder.set(row + " #Name.Text", nameOf(applicant));
            bindTarget(eventBuilder, row + " #AcceptButton", SectEventData.ACTION_ACCEPT_REQUEST, applicant.toString());
            bindTarget(eventBuilder, row + " #RejectButton", SectEventData.ACTION_REJECT_REQUEST, applicant.toString());
            index++;
        }
    }

    private static void buildBuildings(@Nonnull UICommandBuilder commandBuilder, @Nonnull Sect sect,
                                       @Nullable CultivationPalette palette) {
        // Shows buildings used against building slots, and chunks held against the chunk
        // allowance, all as reported by SectManager.
        commandBuilder.set("#BuildingCount.TextSpans", Text.of("server.customUI.cultivation.sect.buildingCount")
                .param("used", sect.getBuildings().size())
                .param("slots", SectManager.getBuildingSlots(sect))
                .param("chunks", SectManager.getHeldChunkCount(sect))
                .param("allowance", SectManager.getChunkAllowance(sect)));
        commandBuilder.clear("#BuildingList");
        commandBuilder.set("#BuildingsEmptyLabel.Visible", sect.getBuildings().isEmpty());
        String rowDocument = CultivationAPI.document(palette, BUILDING_ROW_PATH);
        int index = 0;
        for (SectBuilding building : sect.getBuildings()) {
            commandBuilder.append("#BuildingList", rowDocument);
            String row = "#BuildingList[" + index + "]";
            // When no building type matches, the raw type id is shown as the name and the
            // multiplier is left blank.
            SectBuildingType type = SectManager.findBuildingType(building.getTypeId());
            commandBuilder.set(row + " #Name.TextSpans", type == null
                    ? Message.raw(building.getTypeId()) : Text.of(type.getTranslationKey()));
            commandBuilder.set(row + " #Location.TextSpans", Text.of("server.customUI.cultivation.sect.buildingLocation")
                    .param("x", building.getChunkX()).param("z", building.getChunkZ()));
            commandBuilder.set(row + " #Multiplier.Text", type == null ? "" : "x" + type.getMeditationMultiplier());
            commandBuilder.set(row + " #Dao.TextSpans", Text.of(building.isDaoEnabled()
                    ? "server.customUI.cultivation.sect.buildingDaoOn"
                    : "server.customUI.cultivation.sect.buildingDaoOff"));
            index++;
        }
    }

    /**
     * The land around the hall: held chunks (the hall and buildings), free chunks, and chunks a
     * sect or dwelling already holds. Rows run north to south, cells west to east.
     */
    private static void buildTerritory(@Nonnull UICommandBuilder commandBuilder, @Nonnull Sect sect,
                                       @Nullable CultivationPalette palette) {
        // The grid is cleared before the hall check, so a sect that has lost its hall shows no
        // leftover cells.
        commandBuilder.clear("#TerritoryGrid");
        commandBuilder.set("#TerritorySection.Visible", sect.hasHall());
        if (!sect.hasHall()) return;
        String world = sect.getHallWorld();
        String rowDocument = CultivationAPI.document(palette, TERRITORY_ROW_PATH);
        String held = CultivationAPI.document(palette, CELL_HELD_PATH);
        String free = CultivationAPI.document(palette, CELL_FREE_PATH);
        String blocked = CultivationAPI.document(palette, CELL_BLOCKED_PATH);
        int rowIndex = 0;
        // The outer loop over dz gives the rows and the inner loop over dx gives the cells, each
        // running from -3 to 3. That makes 7 rows of 7, or 49 cells. With the hall at chunk (10,
        // -4), the first cell is (7, -7) and the last is (13, -1).
        for (int dz = -TERRITORY_RADIUS; dz <= TERRITORY_RADIUS; dz++) {
            commandBuilder.append("#TerritoryGrid", rowDocument);
            // Cells go into the #Cells container of the row just appended; rowIndex names that
            // row.
            String row = "#TerritoryGrid[" + rowIndex + "] #Cells";
            int cellIndex = 0;
            for (int dx = -TERRITORY_RADIUS; dx <= TERRITORY_RADIUS; dx++) {
                int chunkX = sect.getHallChunkX() + dx;
                int chunkZ = sect.getHallChunkZ() + dz;
                // The cell selector matches the cell about to be appended, since cellIndex counts
                // appends within this row; it is used only to label held cells.
                String cell = row + "[" + cellIndex + "]";
                // The sect's own holding is tested first, so its chunks are drawn as held before
                // the test for other holders runs.
                if (SectManager.holdsChunk(sect, world, chunkX, chunkZ)) {
                    commandBuilder.append(row, held);
                    // A held chunk with no building gets the H label. For a building, the type id
                    // must be non-empty, because substring(0, 1) needs at least one character.
                    SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
                    // The hall is marked H; a building by the first letter of its type.
                    commandBuilder.set(cell + " #Label.Text", building == null ? "H"
                            : building.getTypeId().substring(0, 1).toUpperCase(Locale.ROOT));
                } else if (SectManager.getSectHolding(world, chunkX, chunkZ) != null
                        || DwellingManager.getDwellingAt(world, chunkX, chunkZ) != null) {
                    commandBuilder.append(row, blocked);
                } else {
                    commandBuilder.append(row, free);
                }
                cellIndex++;
            }
            rowIndex++;
        }
    }

    private static void buildLegacy(@Nonnull UICommandBuilder commandBuilder, @Nonnull Sect sect,
                                    @Nullable CultivationPalette palette) {
        // The page shows the history in the order historyFor returns it; an empty history hides
        // the whole section.
        List<LegacyData.LegacyHistoryEntry> history = SectLegacyHallManager.historyFor(sect.getName());
        commandBuilder.set("#LegacySection.Visible", !history.isEmpty());
        commandBuilder.clear("#LegacyList");
        String rowDocument = CultivationAPI.document(palette, LEGACY_ROW_PATH);
        int index = 0;
        for (LegacyData.LegacyHistoryEntry entry : history) {
            // Stops after MAX_LEGACY_ROWS rows, so at most 8 of the entries are shown.
            if (index >= MAX_LEGACY_ROWS) break;
            commandBuilder.append("#LegacyList", rowDocument);
            String row = "#LegacyList[" + index + "]";
            commandBuilder.set(row + " #Name.Text", entry.getBenefactorUsername());
            // The retiring realm is looked up by ordinal; an ordinal with no realm shows "?".
            CultivationRealm realm = CultivationRealm.get(entry.getRetiringRealmOrdinal());
            commandBuilder.set(row + " #Realm.TextSpans", realm == null
                    ? Message.raw("?") : Text.of(realm.getTranslationKey()));
            index++;
        }
    }

    // ---- Events ------------------------------------------------------------------------------

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull SectEventData data) {
        // Events from a missing or invalid viewer are dropped without a rebuild.
        PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
        if (viewer == null || !viewer.isValid()) {
            return;
        }
        // Navigation returns before leaveArmed is reset, so switching pages neither disarms the
        // leave button nor rebuilds this page.
        if (data.nav != null) {
            CultivationNav.open(store, ref, viewer, data.nav);
            return;
        }
        UUID self = viewer.getUuid();
        // A payload with no action is treated as a plain refresh.
        String action = data.action == null ? SectEventData.ACTION_REFRESH : data.action;
        // The armed state is captured before the reset below, because the confirm branch must know
        // whether the event just before it was Leave.
        boolean wasArmed = leaveArmed;
        // Any event other than the confirm disarms the leave button.
        leaveArmed = false;
        switch (action) {
            case SectEventData.ACTION_JOIN -> {
                // A missing target does nothing. On failure, apply sends the error and sets the
                // failed status, so only success sets the joined status.
                if (data.target != null && apply(viewer, SectManager.join(self, data.target))) {
                    setStatus(Text.of("server.customUI.cultivation.sect.status.joined").param("sect", data.target),
                            CultivationPalette.Semantic.POSITIVE);
                }
            }
            case SectEventData.ACTION_REQUEST -> {
                if (data.target != null && apply(viewer, SectManager.requestJoin(self, data.target))) {
                    setStatus(Text.of("server.customUI.cultivation.sect.status.requested").param("sect", data.target),
                            CultivationPalette.Semantic.POSITIVE);
                }
            }
            case SectEventData.ACTION_ACCEPT_INVITE -> {
                // The invite is read again at click time. If it has expired or been withdrawn, the
                // viewer gets the NOT_INVITED error rather than a join attempt.
                Sect invite = SectManager.getPendingInvite(self);
                if (invite == null) {
                    apply(viewer, SectManager.Result.NOT_INVITED);
                } else if (apply(viewer, SectManager.join(self, invite.getName()))) {
                    setStatus(Text.of("server.customUI.cultivation.sect.status.joined").param("sect", invite.getName()),
                            CultivationPalette.Semantic.POSITIVE);
                }
            }
            case SectEventData.ACTION_PROMOTE, SectEventData.ACTION_DEMOTE, SectEventData.ACTION_KICK,
                 SectEventData.ACTION_ACCEPT_REQUEST, SectEventData.ACTION_REJECT_REQUEST -> {
                // A missing or malformed target is ignored without any status change, but the page
                // is still rebuilt below.
                UUID target = data.target == null ? null : parse(data.target);
                if (target != null) {
                    actOnMember(viewer, action, target);
                }
            }
            case SectEventData.ACTION_LEAVE -> {
                // Arming only takes effect for the next event. Leave, then Refresh, then Confirm
                // finds wasArmed false and does nothing.
                leaveArmed = true;
                setStatus(Text.of("server.customUI.cultivation.sect.status.leaveHint"), CultivationPalette.Semantic.NEGATIVE);
            }
            case SectEventData.ACTION_CONFIRM_LEAVE -> {
                // The sect is read before leaving so that its name and the broadcast audience
                // remain available after membership is gone.
                Sect sect = SectManager.getSectOf(self);
                if (wasArmed && sect != null && apply(viewer, SectManager.leave(self))) {
                    setStatus(Text.of("server.customUI.cultivation.sect.status.left").param("sect", sect.getName()),
                            CultivationPalette.Semantic.NEUTRAL);
                    SectManager.broadcast(sect, Text.of("server.commands.sect.playerMsg.memberLeft")
                            .param("player", viewer.getUsername()));
                }
            }
            default -> {
                // Refresh only rebuilds.
            }
        }
        // Every action except navigation ends here, so a success, a failure or a no-op all show
        // the current state and status.
        sendRefresh(viewer, CultivationAPI.getPalette(store, ref));
    }

    /**
     * Called only for the five member actions, with a parsed target UUID.
     */
    private void actOnMember(@Nonnull PlayerRef viewer, @Nonnull String action, @Nonnull UUID target) {
        UUID self = viewer.getUuid();
        SectManager.Result result = switch (action) {
            case SectEventData.ACTION_PROMOTE -> SectManager.promote(self, target);
            case SectEventData.ACTION_DEMOTE -> SectManager.demote(self, target);
            case SectEventData.ACTION_KICK -> SectManager.kick(self, target);
            case SectEventData.ACTION_ACCEPT_REQUEST -> SectManager.acceptRequest(self, target);
            // The default arm handles REJECT_REQUEST, the only one of the five that is not listed
            // above it.
            default -> SectManager.rejectRequest(self, target);
        };
        // The name is resolved once, for both the error message and the status text.
        String name = nameOf(target);
        // The name is passed so that an ALREADY_IN_SECT result is reported as being about the
        // target player.
        if (!apply(viewer, result, name)) return;
        // The sect is read after the action succeeds, so a promote or demote shows the target's
        // new rank. If the viewer no longer has a sect, OUTER is shown.
        Sect sect = SectManager.getSectOf(self);
        Message status = switch (action) {
            case SectEventData.ACTION_KICK -> Text.of("server.customUI.cultivation.sect.status.kicked").param("player", name);
            case SectEventData.ACTION_ACCEPT_REQUEST -> Text.of("server.customUI.cultivation.sect.status.accepted").param("player", name);
            case SectEventData.ACTION_REJECT_REQUEST -> Text.of("server.customUI.cultivation.sect.status.rejected").param("player", name);
            default -> Text.of("server.customUI.cultivation.sect.status.rankChanged").param("player", name)
                    .param("rank", Text.of(sect == null ? Sect.Rank.OUTER.getTranslationKey()
                            : sect.rankOf(target).getTranslationKey()));
        };
        setStatus(status, CultivationPalette.Semantic.POSITIVE);
        // Only an accepted application tells the whole sect; kicks, rank changes and rejections
        // only update the viewer's status.
        if (sect != null && SectEventData.ACTION_ACCEPT_REQUEST.equals(action)) {
            SectManager.broadcast(sect, Text.of("server.commands.sect.playerMsg.memberJoined")
                    .param("player", name).param("sect", sect.getName()));
        }
    }

    /** On failure, shows and sends the result's message; true on SUCCESS. */
    private boolean apply(@Nonnull PlayerRef viewer, @Nonnull SectManager.Result result) {
        return apply(viewer, result, null);
    }

    /** As above; for an act on {@code other} (when named), ALREADY_IN_SECT means that player is in a sect. */
    private boolean apply(@Nonnull PlayerRef viewer, @Nonnull SectManager.Result result, @Nullable String other) {
        // Only SUCCESS counts. Any other result both sends the error through SectMessages and
        // replaces the status with the generic failed text.
        if (result == SectManager.Result.SUCCESS) return true;
        SectMessages.sendError(viewer, result, other);
        setStatus(Text.of("server.customUI.cultivation.sect.status.failed"), CultivationPalette.Semantic.NEGATIVE);
        return false;
    }

    /**
     * This only stores the message and semantic; they reach the screen on the next refresh.
     */
    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        statusMessage = message;
        statusSemantic = semantic;
    }

    /**
     * Fresh builders carry only what refresh writes, so the static bindings from build are not
     * added again.
     */
    private void sendRefresh(@Nonnull PlayerRef viewer, @Nullable CultivationPalette palette) {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, viewer, palette);
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    // ---- Helpers -------------------------------------------------------------------------------

    private static void bindTarget(@Nonnull UIEventBuilder eventBuilder, @Nonnull String selector,
                                   @Nonnull String action, @Nonnull String target) {
        // Every payload from a bound row carries both the action and a target string.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector,
                new EventData().append(SectEventData.KEY_ACTION, action).append(SectEventData.KEY_TARGET, target));
    }

    @Nonnull
    private static String displayName(@Nonnull Sect sect) {
        // With an abbreviation "AB" and the name "Azure", this gives "[AB] Azure"; without one, it
        // gives just the name.
        return sect.hasAbbreviation() ? "[" + sect.getAbbreviation() + "] " + sect.getName() : sect.getName();
    }

    @Nonnull
    private static String policyKey(@Nonnull Sect.JoinPolicy policy) {
        // The enum name is lowercased into the key, so OPEN gives
        // "server.commands.sect.policy.open".
        return "server.commands.sect.policy." + policy.name().toLowerCase(Locale.ROOT);
    }

    @Nonnull
    private static String veinKey(int tier) {
        // A tier of 2 or more is dragon, exactly 1 is rich, and anything else, including 0 or a
        // negative tier, is normal.
        return tier >= 2 ? "server.cultivation.sect.vein.dragon"
                : tier == 1 ? "server.cultivation.sect.vein.rich" : "server.cultivation.sect.vein.normal";
    }

    @Nonnull
    private static String nameOf(@Nonnull UUID uuid) {
        // The online username is used first, then the leaderboard username. Failing both, the
        // first 8 characters of the UUID string are shown.
        PlayerRef online = Universe.get().getPlayer(uuid);
        if (online != null) return online.getUsername();
        CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(uuid);
        return entry != null ? entry.username() : uuid.toString().substring(0, 8);
    }

    @Nullable
    private static UUID parse(@Nonnull String raw) {
        // Returns null for a string UUID.fromString rejects, and callers skip those entries.
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        // Anything other than POSITIVE or NEGATIVE, such as NEUTRAL or MUTED, falls back to the
        // muted colour.
        return switch (semantic) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> NEGATIVE_COLOR;
            default -> MUTED_COLOR;
        };
    }

    /** Event payload. */
    public static class SectEventData {
        /**
         * Wire keys for the payload fields; the row bindings and CODEC must use the same keys.
         */
        static final String KEY_ACTION = "Action";
        static final String KEY_TARGET = "Target";

        /**
         * These strings must match the EventData appended in build and the row builders, since
         * handleDataEvent compares against them.
         */
        static final String ACTION_REFRESH = "refresh";
        static final String ACTION_JOIN = "join";
        static final String ACTION_REQUEST = "request";
        static final String ACTION_ACCEPT_INVITE = "acceptInvite";
        static final String ACTION_PROMOTE = "promote";
        static final String ACTION_DEMOTE = "demote";
        static final String ACTION_KICK = "kick";
        static final String ACTION_ACCEPT_REQUEST = "acceptRequest";
        static final String ACTION_REJECT_REQUEST = "rejectRequest";
        static final String ACTION_LEAVE = "leave";
        static final String ACTION_CONFIRM_LEAVE = "confirmLeave";

        /**
         * Decodes three string fields: action, target, and the nav key shared with CultivationNav.
         * handleDataEvent treats each of them as possibly null.
         */
        public static final BuilderCodec<SectEventData> CODEC = BuilderCodec.builder(
                SectEventData.class, SectEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (data, value) -> data.action = value, data -> data.action)
                .addField(new KeyedCodec<>(KEY_TARGET, Codec.STRING),
                        (data, value) -> data.target = value, data -> data.target)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING),
                        (data, value) -> data.nav = value, data -> data.nav)
                .build();

        /**
         * Filled only by CODEC, and read directly by the enclosing page through these private
         * fields.
         */
        private String action;
        private String target;
        private String nav;
    }
}
