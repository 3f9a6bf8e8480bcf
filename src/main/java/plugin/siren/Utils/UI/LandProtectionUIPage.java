/*
 * Shows and edits the land rules for one chunk, fixed at construction by world and chunk
 * coordinates. build loads the page document, the navigation bar and a refresh button, then calls
 * refresh, which looks up the claim again each time: a sect holding comes first, else a dwelling.
 * refresh fills the viewer's own access, one row of member and outsider rules per LandAction, and
 * the trusted guest list, binding toggle and remove buttons as it goes. handleDataEvent sends nav
 * events to CultivationNav and the others to toggle or untrust, which set a status message. It
 * then rebuilds everything with refresh and sends it as an update.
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

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Commands.Sect.SectMessages;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Land.LandAction;
import plugin.siren.Utils.Land.LandPermissions;
import plugin.siren.Utils.Land.LandProtectionManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectBuilding;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * The land page for one chunk: whose claim it is, what the viewer may do there, and for each
 * {@link LandAction} whether the claim's own people and outsiders may do it. Whoever manages the
 * claim (a sect's leader or elders, an abode's owner, a spring's sect managers) can flip each rule
 * and strike trusted guests from the list. The page reads the claim afresh on every refresh, so a
 * claim that disappears shows as unclaimed.
 */
public class LandProtectionUIPage extends InteractiveCustomUIPage<LandProtectionUIPage.LandEventData> {
    /**
     * Each document path goes through CultivationAPI.document with the viewer's palette before it
     * is appended, so the UI loaded can vary with the palette.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/LandProtectionPage.ui";
    private static final String ROW_PATH = "Pages/Cultivation/LandProtectionRow.ui";
    private static final String GUEST_ROW_PATH = "Pages/Cultivation/LandGuestRow.ui";

    /**
     * These hex colours are passed to CultivationPalette.hex as fallbacks for the POSITIVE,
     * NEGATIVE and other semantics, through fallbackHex and ruleWord.
     */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";

    /** Rule targets carried in a toggle event, before the action name. */
    private static final String MEMBERS = "members";
    private static final String OUTSIDERS = "outsiders";

    /**
     * Every lookup, whether sect holding, building, dwelling or permission check, uses these three
     * values, so one page instance always describes the same chunk.
     */
    private final String world;
    private final int chunkX;
    private final int chunkZ;

    /**
     * The status survives between refreshes: toggle, untrust and ruleChanged only store it, and
     * the next refresh paints it in its semantic colour.
     */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;

    public LandProtectionUIPage(@Nonnull PlayerRef playerRef, @Nonnull String world, int chunkX, int chunkZ) {
        // LandEventData.CODEC decodes each client event into the payload handed to
        // handleDataEvent.
        super(playerRef, CustomPageLifetime.CanDismiss, LandEventData.CODEC);
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
        // The nav bar needs a valid PlayerRef; without one the page still loads, but refresh
        // returns at once and fills nothing.
        if (viewer != null && viewer.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, viewer, CultivationNav.MISC, palette);
        }
        // No branch in handleDataEvent matches the refresh action, so this event falls through to
        // the shared rebuild and re-reads the claim.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                new EventData().append(LandEventData.KEY_ACTION, LandEventData.ACTION_REFRESH));
        refresh(commandBuilder, eventBuilder, viewer, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                         @Nullable PlayerRef viewer, @Nullable CultivationPalette palette) {
        // With no valid viewer there is no UUID to test permissions against, so nothing is filled
        // in.
        if (viewer == null || !viewer.isValid()) {
            return;
        }
        commandBuilder.set("#StatusLabel.TextSpans",
                statusMessage.color(CultivationPalette.hex(palette, statusSemantic, fallbackHex(statusSemantic))));
        commandBuilder.set("#LocationLabel.TextSpans", Text.of("server.customUI.cultivation.land.location")
                .param("world", world).param("x", chunkX).param("z", chunkZ));

        // A sect holding is looked up first; the dwelling lookup runs only when no sect holds the
        // chunk.
        Sect sect = SectManager.getSectHolding(world, chunkX, chunkZ);
        // As on the chat line, a sect holding hides any dwelling on the same chunk.
        Dwelling dwelling = sect == null ? DwellingManager.getDwellingAt(world, chunkX, chunkZ) : null;
        // From here on, if claimed is true, at least one of sect and dwelling is non-null, and the
        // ternaries below depend on that.
        boolean claimed = sect != null || dwelling != null;
        commandBuilder.set("#ClaimPanel.Visible", claimed);
        commandBuilder.set("#UnclaimedLabel.Visible", !claimed);
        // Both lists are emptied before anything is appended, so the indexed selectors such as
        // #RuleList[0] name this refresh's children and not leftovers from an earlier one.
        commandBuilder.clear("#RuleList");
        commandBuilder.clear("#GuestList");
        // For an unclaimed chunk the lists stay empty and the claim panel stays hidden.
        if (!claimed) {
            commandBuilder.set("#UnclaimedLabel.TextSpans", Text.of("server.cultivation.land.playerMsg.unclaimed"));
            return;
        }
        UUID self = viewer.getUuid();
        // If no building stands on this chunk, building is null and the sect hall's rules apply in
        // its place, both here and in toggle.
        SectBuilding building = sect == null ? null : sect.getBuildingAt(world, chunkX, chunkZ);
        commandBuilder.set("#ClaimLabel.TextSpans", claimWording(sect, building, dwelling));

        // What the viewer may do here, with every rule, trust and bypass applied.
        LandPermissions mine = LandPermissions.NONE;
        // A null result from checkChunk means the action is allowed. For example, if two of three
        // actions pass, mine allows some but not all, and the label reads youMaySome.
        for (LandAction action : LandAction.values()) {
            if (LandProtectionManager.checkChunk(world, chunkX, chunkZ, viewer, action) == null) {
                mine = mine.with(action, true);
            }
        }
        commandBuilder.set("#YouMayLabel.TextSpans", Text.of(mine.allowsEverything()
                ? "server.cultivation.land.playerMsg.youMayAll"
                : mine.allowsNothing() ? "server.cultivation.land.playerMsg.youMayNothing"
                : "server.cultivation.land.playerMsg.youMaySome"));

        // manager decides which toggle and remove buttons are shown. Each change is still passed
        // through the SectManager or DwellingManager call with the viewer's UUID, and the result
        // of that call is what counts.
        boolean manager = sect != null ? sect.canManage(self) : DwellingManager.mayManage(dwelling, self);
        // A personal abode has no members; its owner is allowed everything.
        boolean hasMembers = sect != null || dwelling.isSect();
        // The members and outsiders sets come from the same three sources that toggle reads when
        // it flips a rule, so what is shown and what gets flipped stay in step.
        LandPermissions members = sect != null
                ? (building != null ? building.getMemberPermissions() : sect.getHallMemberPermissions())
                : dwelling.getMemberPermissions();
        LandPermissions outsiders = sect != null
                ? (building != null ? building.getOutsiderPermissions() : sect.getHallOutsiderPermissions())
                : dwelling.getOutsiderPermissions();
        commandBuilder.set("#MembersHeader.Visible", hasMembers);
        commandBuilder.set("#ManageHint.Visible", !manager);

        // The row document is looked up once and appended once for each action.
        String rowDocument = CultivationAPI.document(palette, ROW_PATH);
        int index = 0;
        // index counts appended rows, so the nth LandAction constant is #RuleList[n].
        for (LandAction action : LandAction.values()) {
            commandBuilder.append("#RuleList", rowDocument);
            String row = "#RuleList[" + index + "]";
            commandBuilder.set(row + " #Action.TextSpans", Text.of(action.getTranslationKey()));
            commandBuilder.set(row + " #Members.Visible", hasMembers);
            commandBuilder.set(row + " #Members.TextSpans", ruleWord(members.allows(action), palette));
            commandBuilder.set(row + " #Outsiders.TextSpans", ruleWord(outsiders.allows(action), palette));
            // The member toggle is shown only to managers of a claim that has members; a personal
            // abode shows only the outsider column.
            commandBuilder.set(row + " #MembersToggle.Visible", manager && hasMembers);
            commandBuilder.set(row + " #OutsidersToggle.Visible", manager);
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #MembersToggle",
                    new EventData().append(LandEventData.KEY_ACTION, LandEventData.ACTION_TOGGLE)
                            .append(LandEventData.KEY_TARGET, MEMBERS + ":" + action.name()));
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #OutsidersToggle",
                    new EventData().append(LandEventData.KEY_ACTION, LandEventData.ACTION_TOGGLE)
                            .append(LandEventData.KEY_TARGET, OUTSIDERS + ":" + action.name()));
            index++;
        }

        // Guests are kept as UUID strings, and each one is parsed before it is shown.
        Set<String> guests = sect != null ? sect.getTrustedUuids() : dwelling.getTrustedUuids();
        // The empty label depends on the raw set, before any malformed entries are skipped.
        commandBuilder.set("#GuestsEmptyLabel.Visible", guests.isEmpty());
        String guestDocument = CultivationAPI.document(palette, GUEST_ROW_PATH);
        int guestIndex = 0;
        for (String raw : guests) {
            UUID guest = parse(raw);
            // Skipped entries do not advance guestIndex, so the appended rows stay numbered 0, 1,
            // 2 with no gaps.
            if (guest == null) continue;
            commandBuilder.append("#GuestList", guestDocument);
            String row = "#GuestList[" + guestIndex + "]";
            commandBuilder.set(row + " #Name.Text", nameOf(guest));
            commandBuilder.set(row + " #RemoveButton.Visible", manager);
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #RemoveButton",
                    new EventData().append(LandEventData.KEY_ACTION, LandEventData.ACTION_UNTRUST)
                            .append(LandEventData.KEY_TARGET, guest.toString()));
            guestIndex++;
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull LandEventData data) {
        PlayerRef viewer = store.getComponent(ref, PlayerRef.getComponentType());
        if (viewer == null || !viewer.isValid()) {
            return;
        }
        // A navigation event opens another page and returns, so it does not refresh this page.
        if (data.nav != null) {
            CultivationNav.open(store, ref, viewer, data.nav);
            return;
        }
        // A toggle or untrust without a target changes nothing, but the page is still rebuilt
        // below.
        if (LandEventData.ACTION_TOGGLE.equals(data.action) && data.target != null) {
            toggle(viewer, data.target);
        } else if (LandEventData.ACTION_UNTRUST.equals(data.action) && data.target != null) {
            untrust(viewer, data.target);
        }
        // Fresh builders hold a full refresh, which is sent as an update to the open page, so any
        // status set above shows up at once.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, viewer, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /** Flips one rule, given as {@code members:ACTION} or {@code outsiders:ACTION}. */
    private void toggle(@Nonnull PlayerRef viewer, @Nonnull String target) {
        // sep <= 0 rejects both a missing colon and an empty prefix. Any prefix other than
        // "members" counts as outsiders.
        int sep = target.indexOf(':');
        if (sep <= 0) return;
        boolean forMembers = MEMBERS.equals(target.substring(0, sep));
        LandAction action;
        try {
            // valueOf needs the exact constant name; an unknown name makes the click a no-op.
            action = LandAction.valueOf(target.substring(sep + 1));
        } catch (IllegalArgumentException unknown) {
            return;
        }
        UUID self = viewer.getUuid();
        // The claim is looked up again at click time, so a sect that took the chunk after the page
        // was drawn is the one whose rule gets changed.
        Sect sect = SectManager.getSectHolding(world, chunkX, chunkZ);
        if (sect != null) {
            SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
            // The current value is read before the change, and the requested value is its
            // opposite. For example, if outsiders are currently denied, the call asks for allowed.
            LandPermissions current = forMembers
                    ? (building != null ? building.getMemberPermissions() : sect.getHallMemberPermissions())
                    : (building != null ? building.getOutsiderPermissions() : sect.getHallOutsiderPermissions());
            SectManager.Result result = SectManager.setLandPermission(self, world, chunkX, chunkZ, forMembers,
                    action, !current.allows(action));
            if (result != SectManager.Result.SUCCESS) {
                // The failure goes to chat through SectMessages, with its specific reason, while
                // the page status shows only the generic failed text.
                SectMessages.sendError(viewer, result);
                setStatus(Text.of("server.customUI.cultivation.land.status.failed"), CultivationPalette.Semantic.NEGATIVE);
                return;
            }
            ruleChanged(action, forMembers, !current.allows(action));
            return;
        }
        Dwelling dwelling = DwellingManager.getDwellingAt(world, chunkX, chunkZ);
        // If the claim disappeared since the page was drawn, nothing happens and refresh then
        // shows the chunk as unclaimed.
        if (dwelling == null) return;
        LandPermissions current = forMembers ? dwelling.getMemberPermissions() : dwelling.getOutsiderPermissions();
        DwellingManager.Result result = DwellingManager.setLandPermission(self, dwelling, forMembers, action,
                !current.allows(action));
        if (result != DwellingManager.Result.SUCCESS) {
            // Every dwelling failure, whatever its result, is reported as notYours, both in chat
            // and in the status.
            viewer.sendMessage(Text.of("server.customUI.cultivation.land.status.notYours"));
            setStatus(Text.of("server.customUI.cultivation.land.status.notYours"), CultivationPalette.Semantic.NEGATIVE);
            return;
        }
        ruleChanged(action, forMembers, !current.allows(action));
    }

    private void ruleChanged(@Nonnull LandAction action, boolean forMembers, boolean allowed) {
        // The status names the action and the group by their translation keys and is always shown
        // as POSITIVE, since it is reached only after SUCCESS.
        setStatus(Text.of(allowed ? "server.customUI.cultivation.land.status.allowed"
                                : "server.customUI.cultivation.land.status.denied")
                        .param("action", Text.of(action.getTranslationKey()))
                        .param("who", Text.of(forMembers ? "server.customUI.cultivation.land.members"
                                : "server.customUI.cultivation.land.outsiders")),
                CultivationPalette.Semantic.POSITIVE);
    }

    private void untrust(@Nonnull PlayerRef viewer, @Nonnull String target) {
        UUID guest = parse(target);
        if (guest == null) return;
        UUID self = viewer.getUuid();
        Sect sect = SectManager.getSectHolding(world, chunkX, chunkZ);
        boolean removed;
        if (sect != null) {
            // The sect call gets only the viewer and the guest, not this chunk, while the dwelling
            // call names the dwelling at this chunk.
            SectManager.Result result = SectManager.setTrusted(self, guest, false);
            removed = result == SectManager.Result.SUCCESS;
            if (!removed) SectMessages.sendError(viewer, result);
        } else {
            Dwelling dwelling = DwellingManager.getDwellingAt(world, chunkX, chunkZ);
            // Short-circuit: with no dwelling left, removed is false and the status shows failed.
            removed = dwelling != null
                    && DwellingManager.setTrusted(self, dwelling, guest, false) == DwellingManager.Result.SUCCESS;
        }
        // The removed guest's name is looked up with nameOf, so it falls back in the same way as
        // the guest list.
        setStatus(removed
                        ? Text.of("server.customUI.cultivation.land.status.untrusted").param("player", nameOf(guest))
                        : Text.of("server.customUI.cultivation.land.status.failed"),
                removed ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE);
    }

    /** The claim wording the chat line uses too: hall, building, spring or abode of its owner. */
    @Nonnull
    private static Message claimWording(@Nullable Sect sect, @Nullable SectBuilding building,
                                        @Nullable Dwelling dwelling) {
        // The sect wording is chosen the same way the rules are: a building if one stands here,
        // otherwise the hall.
        if (sect != null) {
            return Text.of(building != null ? "server.cultivation.land.claim.sectBuilding"
                    : "server.cultivation.land.claim.sectHall").param("owner", sect.getName());
        }
        if (dwelling != null && dwelling.isSect()) {
            return Text.of("server.cultivation.land.claim.sectSpring").param("owner", dwelling.getSectName());
        }
        // An owner UUID that does not parse is shown as "?" and not passed to nameOf.
        UUID owner = dwelling == null ? null : parse(dwelling.getOwnerUuid());
        return Text.of("server.cultivation.land.claim.dwelling")
                .param("owner", owner == null ? "?" : nameOf(owner));
    }

    @Nonnull
    private static Message ruleWord(boolean allowed, @Nullable CultivationPalette palette) {
        // The word and its colour both follow the boolean: allowed maps to POSITIVE, denied to
        // NEGATIVE, each with its fallback hex.
        return Text.of(allowed ? "server.customUI.cultivation.land.allowed" : "server.customUI.cultivation.land.denied")
                .color(allowed
                        ? CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, POSITIVE_COLOR)
                        : CultivationPalette.hex(palette, CultivationPalette.Semantic.NEGATIVE, NEGATIVE_COLOR));
    }

    /**
     * Nothing is sent here; callers rely on the refresh in handleDataEvent to show the change.
     */
    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        statusMessage = message;
        statusSemantic = semantic;
    }

    @Nonnull
    private static String nameOf(@Nonnull UUID uuid) {
        // Lookup order is the online player's username, then the leaderboard entry, then the first
        // 8 characters of the UUID string. For example, 123e4567-e89b-12d3-a456-426614174000
        // becomes 123e4567.
        PlayerRef online = Universe.get().getPlayer(uuid);
        if (online != null) return online.getUsername();
        CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(uuid);
        return entry != null ? entry.username() : uuid.toString().substring(0, 8);
    }

    @Nullable
    private static UUID parse(@Nonnull String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        // MUTED and any other semantic without its own case fall to MUTED_COLOR.
        return switch (semantic) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> NEGATIVE_COLOR;
            default -> MUTED_COLOR;
        };
    }

    /** Event payload. */
    public static class LandEventData {
        /**
         * These key names are what the codec reads and what every EventData appended in this class
         * writes.
         */
        static final String KEY_ACTION = "Action";
        static final String KEY_TARGET = "Target";

        /**
         * These strings must match the EventData appended in build and refresh, since
         * handleDataEvent compares against them.
         */
        static final String ACTION_REFRESH = "refresh";
        static final String ACTION_TOGGLE = "toggle";
        static final String ACTION_UNTRUST = "untrust";

        /**
         * Each field is a plain string. handleDataEvent reads a null nav as meaning no navigation,
         * and a null target as meaning no change.
         */
        public static final BuilderCodec<LandEventData> CODEC = BuilderCodec.builder(
                LandEventData.class, LandEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (data, value) -> data.action = value, data -> data.action)
                .addField(new KeyedCodec<>(KEY_TARGET, Codec.STRING),
                        (data, value) -> data.target = value, data -> data.target)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING),
                        (data, value) -> data.nav = value, data -> data.nav)
                .build();

        private String action;
        private String target;
        private String nav;
    }
}
