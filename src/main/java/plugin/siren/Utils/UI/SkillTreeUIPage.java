/*
 * Renders the cultivation skill tree as a wheel of positioned elements and handles clicks on it.
 * build appends the page document and the nav bar, then calls refresh. refresh clears #Tree and
 * appends the medallion, then each branch's halo, nodes and keystone. It addresses every element
 * by a running child index, so the appends and that counter must stay in step. handleDataEvent
 * sends a nav key to another page, a node id to SkillTreeManager.unlockNode, or a respec action
 * through the two-click respecArmed flag, then rebuilds with refresh and pushes the result with
 * sendUpdate. The status text and its colour are kept in fields, so they survive from one rebuild
 * to the next.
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
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.SkillTree.SkillNode;
import plugin.siren.ECS.SkillTree.SkillTreeBranch;
import plugin.siren.ECS.SkillTree.SkillTreeRegistry;
import plugin.siren.ECS.SkillTree.SkillTreeStat;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.CultivationNotices;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.Text;

/**
 * The passive skill tree, drawn as a wheel: the medallion in the middle holds the unspent points,
 * the nine branches radiate from it with their nodes walked outward, and each keystone sits
 * between the two branches it joins. Every branch has a halo in its own colour (the palette's, or
 * the default) with one pip per node held. Nodes the player can buy are buttons; clicking one
 * unlocks it through {@link SkillTreeManager#unlockNode}. A respec button (two clicks) refunds
 * every bought node when respecs are enabled.
 */
public class SkillTreeUIPage extends InteractiveCustomUIPage<SkillTreeUIPage.SkillTreeEventData> {

    /**
     * Every path is passed through CultivationAPI.document together with the worn palette before
     * it is appended.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/SkillTreePage.ui";
    private static final String MEDALLION_PATH = "Pages/Cultivation/SkillTreeCenterMedallion.ui";
    private static final String HALO_PATH = "Pages/Cultivation/SkillTreeHalo.ui";
    private static final String NODE_AVAILABLE_PATH = "Pages/Cultivation/SkillTreeNodeAvailable.ui";
    private static final String NODE_LOCKED_PATH = "Pages/Cultivation/SkillTreeNodeLocked.ui";
    private static final String NODE_UNLOCKED_PATH = "Pages/Cultivation/SkillTreeNodeUnlocked.ui";
    private static final String PIP_ACTIVE_PATH = "Pages/Cultivation/SkillTreePipActive.ui";
    private static final String PIP_LOCKED_PATH = "Pages/Cultivation/SkillTreePipLocked.ui";

    /**
     * The medallion, halos and nodes are all appended into this container and addressed as
     * #Tree[n], in the order they were appended.
     */
    private static final String TREE = "#Tree";

    /** The wheel's geometry, in UI units: the canvas is square and the centre is its middle. */
    private static final int CENTRE = 400;
    /**
     * Sizes are full widths and heights; place centres them, so the 96-wide medallion at CENTRE
     * 400 gets left and top 352.
     */
    private static final int MEDALLION_SIZE = 96;
    private static final int NODE_SIZE = 44;
    /**
     * A node of tier t stands at radius FIRST_RING_RADIUS + RING_SPACING * (t - 1), so tier 1 is
     * at 90 and tier 3 at 194.
     */
    private static final int FIRST_RING_RADIUS = 90;
    private static final int RING_SPACING = 52;
    /**
     * The halo radius is the radius of tier BRANCH_DEPTH + 1 plus 42 more; with a depth of 4 that
     * would be 90 + 208 + 42 = 340.
     */
    private static final int HALO_RADIUS = FIRST_RING_RADIUS + RING_SPACING * SkillTreeRegistry.BRANCH_DEPTH + 42;
    private static final int HALO_WIDTH = 120;
    private static final int HALO_HEIGHT = 40;

    /** Branch colours of the default theme, used when the worn palette sets no halo. */
    private static final Map<SkillTreeBranch, Integer> DEFAULT_HALOS = new EnumMap<>(SkillTreeBranch.class);

    static {
        DEFAULT_HALOS.put(SkillTreeBranch.VITALITY, 0xE8604F);
        DEFAULT_HALOS.put(SkillTreeBranch.RESILIENCE, 0x4FC9A8);
        DEFAULT_HALOS.put(SkillTreeBranch.MIGHT, 0xF09A3E);
        DEFAULT_HALOS.put(SkillTreeBranch.WARDING, 0x6FA8E8);
        DEFAULT_HALOS.put(SkillTreeBranch.INSIGHT, 0xE8C85A);
        DEFAULT_HALOS.put(SkillTreeBranch.HARMONY, 0x7DDB8A);
        DEFAULT_HALOS.put(SkillTreeBranch.SWIFTNESS, 0x5AD8E8);
        DEFAULT_HALOS.put(SkillTreeBranch.ENDURANCE, 0xC8A870);
        DEFAULT_HALOS.put(SkillTreeBranch.SPIRIT, 0xB08AF0);
    }

    /**
     * Both fields are set only through setStatus in handleDataEvent and are painted into
     * #StatusLabel on every refresh; until the first event the status is empty and muted.
     */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;
    /** Two-click respec: armed by the first click, consumed by the next event. */
    private boolean respecArmed;

    public SkillTreeUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, SkillTreeEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        // The page layout is appended first, because the nav, label and tree selectors set below
        // all live inside it.
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // The nav bar is built only for a valid player ref, but the tree is drawn either way.
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, CultivationNav.SKILLTREE, palette);
        }
        refresh(commandBuilder, eventBuilder, store, ref, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette) {
        // The status colour is the palette's colour for the stored semantic, with a fixed hex as
        // the fallback.
        commandBuilder.set("#StatusLabel.TextSpans", statusMessage.color(
                CultivationPalette.hex(palette, statusSemantic, "#A8B8C8")));
        // Clearing first restarts child numbering at 0, so each #Tree[n] built below names the
        // element just appended rather than a child left over from the previous draw.
        commandBuilder.clear(TREE);

        SkillTreeComponent skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
        // Without the component the tree stays empty, the points label shows a notice and respec
        // is hidden.
        if (skills == null) {
            commandBuilder.set("#PointsLabel.Text", Text.of("server.customUI.cultivation.skillTree.noComponent"));
            commandBuilder.set("#RespecButton.Visible", false);
            return;
        }
        // The bypass flag is handed to canUnlock through appendNode, so it can change which nodes
        // are drawn as buyable and bound.
        boolean bypassing = AdminBypass.isActive(store, ref);
        // This is the index of the next #Tree child; it is bumped once per append, both here and
        // through the value appendNode returns.
        int child = 0;

        // The medallion first, so it is child 0 of the tree.
        commandBuilder.append(TREE, CultivationAPI.document(palette, MEDALLION_PATH));
        String medallion = TREE + "[" + child++ + "]";
        place(commandBuilder, medallion, CENTRE, CENTRE, MEDALLION_SIZE, MEDALLION_SIZE);
        commandBuilder.set(medallion + " #Points.Text", String.valueOf(skills.getAvailablePoints()));

        String pipActive = CultivationAPI.document(palette, PIP_ACTIVE_PATH);
        String pipLocked = CultivationAPI.document(palette, PIP_LOCKED_PATH);
        // For each branch the appends run halo, then the branch nodes, then the keystone, and
        // child follows that exact order.
        for (SkillTreeBranch branch : SkillTreeBranch.values()) {
            String colour = haloHex(palette, branch);
            double angle = branchAngle(branch);

            // The halo at the rim, with one pip per branch node (lit when held).
            commandBuilder.append(TREE, CultivationAPI.document(palette, HALO_PATH));
            String halo = TREE + "[" + child++ + "]";
            place(commandBuilder, halo, x(angle, HALO_RADIUS), y(angle, HALO_RADIUS), HALO_WIDTH, HALO_HEIGHT);
            commandBuilder.set(halo + " #Name.TextSpans", Text.of(branch.getTranslationKey()).color(colour));
            List<SkillNode> nodes = SkillTreeRegistry.ofBranch(branch);
            for (SkillNode node : nodes) {
                // Pips go into the halo's own #Pips container, one per registry node of the
                // branch, so they take no #Tree index.
                commandBuilder.append(halo + " #Pips", skills.isUnlocked(node.id()) ? pipActive : pipLocked);
            }
            for (SkillNode node : nodes) {
                // A node's ring depends only on its tier, so the nodes of one branch lie along the
                // branch's ray at successive radii.
                int radius = FIRST_RING_RADIUS + RING_SPACING * (node.tier() - 1);
                child = appendNode(commandBuilder, eventBuilder, palette, skills, bypassing, node, colour,
                        x(angle, radius), y(angle, radius), child);
            }
            SkillNode keystone = SkillTreeRegistry.keystoneAfter(branch);
            // When keystoneAfter returns null nothing more is appended for this branch. Otherwise
            // the keystone is turned half a branch step past this branch's angle, toward the next
            // ordinal's ray: with nine branches that is 20 degrees of a 40-degree step.
            if (keystone != null) {
                // Halfway round to the next branch, one ring past the outermost node.
                double between = angle + Math.PI / SkillTreeBranch.values().length;
                int radius = FIRST_RING_RADIUS + RING_SPACING * (keystone.tier() - 1);
                child = appendNode(commandBuilder, eventBuilder, palette, skills, bypassing, keystone, colour,
                        x(between, radius), y(between, radius), child);
            }
        }

        // The same available count as the medallion, plus the spent count.
        commandBuilder.set("#PointsLabel.TextSpans", Text.of("server.customUI.cultivation.skillTree.points")
                .param("available", skills.getAvailablePoints())
                .param("spent", skills.getSpentPoints()));
        commandBuilder.set("#TotalsLabel.TextSpans", totals(skills));

        // Respec is offered only when the config enables it and at least one point is spent;
        // otherwise the button is hidden and unbound.
        boolean respec = Cultivation.getSkillTreeConfig().get().isRespecEnabled() && skills.getSpentPoints() > 0;
        commandBuilder.set("#RespecButton.Visible", respec);
        if (respec) {
            // The label and the bound action both follow respecArmed, so after the first click the
            // same button shows the confirm text and sends ACTION_CONFIRM_RESPEC.
            commandBuilder.set("#RespecButton.Text", Text.of(respecArmed
                    ? "server.customUI.cultivation.skillTree.respecConfirm"
                    : "server.customUI.cultivation.skillTree.respec"));
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RespecButton",
                    new EventData().append(SkillTreeEventData.KEY_ACTION, respecArmed
                            ? SkillTreeEventData.ACTION_CONFIRM_RESPEC : SkillTreeEventData.ACTION_RESPEC));
        }
    }

    /**
     * Appends one node in the document for its state and returns the next child index. Only a node
     * the player could buy now is bound.
     */
    private static int appendNode(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                  @Nullable CultivationPalette palette, @Nonnull SkillTreeComponent skills,
                                  boolean bypassing, @Nonnull SkillNode node, @Nonnull String colour,
                                  int centreX, int centreY, int child) {
        // A bought node is never also available, so each node maps to exactly one of the three
        // node documents.
        boolean unlocked = skills.isUnlocked(node.id());
        boolean available = !unlocked && SkillTreeManager.canUnlock(skills, node, bypassing);
        String document = unlocked ? NODE_UNLOCKED_PATH : available ? NODE_AVAILABLE_PATH : NODE_LOCKED_PATH;
        commandBuilder.append(TREE, CultivationAPI.document(palette, document));
        String selector = TREE + "[" + child + "]";
        place(commandBuilder, selector, centreX, centreY, NODE_SIZE, NODE_SIZE);
        // Keystones get a fixed symbol and other nodes their tier numeral. Bought and buyable
        // nodes take the branch colour; locked ones take the palette's muted colour or a grey
        // fallback.
        commandBuilder.set(selector + " #Icon.TextSpans", Message.raw(node.isKeystone() ? "\u25C6" : roman(node.tier()))
                .color(unlocked || available ? colour : CultivationPalette.hex(palette, CultivationPalette.Semantic.MUTED, "#6B6B6B")));
        commandBuilder.set(selector + ".TooltipText", tooltip(node, unlocked, available, skills));
        // Only a buyable node gets an Activating binding, carrying its id under KEY_NODE, so
        // clicks on bought or locked nodes send no event.
        if (available) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector,
                    new EventData().append(SkillTreeEventData.KEY_NODE, node.id()));
        }
        // Returning the next index lets refresh keep one counter across its own appends and these.
        return child + 1;
    }

    /** Name, bonuses, cost and what still stands in the way. */
    @Nonnull
    private static Message tooltip(@Nonnull SkillNode node, boolean unlocked, boolean available,
                                   @Nonnull SkillTreeComponent skills) {
        // The tooltip is the name, then one line per stat bonus, then one state line.
        Message text = nodeName(node);
        for (SkillNode.StatBonus bonus : node.bonuses()) {
            text = Message.join(text, Message.raw("\n"), Text.of("server.customUI.cultivation.skillTree.bonus")
                    .param("stat", Text.of(bonus.stat().getTranslationKey()))
                    .param("value", bonus.stat().format(bonus.amount())));
        }
        // The first matching case wins: bought (with granted or unlocked wording), buyable, short
        // of points, otherwise a missing prerequisite. Every state key gets the cost parameter.
        String stateKey;
        if (unlocked) {
            stateKey = skills.isGranted(node.id())
                    ? "server.customUI.cultivation.skillTree.granted"
                    : "server.customUI.cultivation.skillTree.unlocked";
        } else if (available) {
            stateKey = "server.customUI.cultivation.skillTree.available";
        } else if (!skills.hasPoints(node.pointCost())) {
            stateKey = "server.customUI.cultivation.skillTree.needPoints";
        } else {
            stateKey = node.isKeystone()
                    ? "server.customUI.cultivation.skillTree.needBothBranches"
                    : "server.customUI.cultivation.skillTree.needPrevious";
        }
        return Message.join(text, Message.raw("\n"), Text.of(stateKey).param("cost", node.pointCost()));
    }

    /** "Vitality II", or "Keystone: Vitality & Resilience". */
    @Nonnull
    public static Message nodeName(@Nonnull SkillNode node) {
        // A keystone is named after its own branch and branch.next(), the two branches it joins.
        if (node.isKeystone()) {
            return Text.of("server.customUI.cultivation.skillTree.keystoneName")
                    .param("first", Text.of(node.branch().getTranslationKey()))
                    .param("second", Text.of(node.branch().next().getTranslationKey()));
        }
        return Text.of("server.customUI.cultivation.skillTree.nodeName")
                .param("branch", Text.of(node.branch().getTranslationKey()))
                .param("tier", roman(node.tier()));
    }

    /** Every stat the tree currently grants, one per line. */
    @Nonnull
    private static Message totals(@Nonnull SkillTreeComponent skills) {
        // Stays null until the first line, so the lines are joined without a leading newline.
        Message text = null;
        for (Map.Entry<SkillTreeStat, Float> total : SkillTreeManager.sumAllStats(skills).entrySet()) {
            // Stats that sum to exactly zero are left out; if every sum is zero, or there are
            // none, the noBonuses text is returned.
            if (total.getValue() == 0f) continue;
            Message line = Text.of("server.customUI.cultivation.skillTree.bonus")
                    .param("stat", Text.of(total.getKey().getTranslationKey()))
                    .param("value", total.getKey().format(total.getValue()));
            text = text == null ? line : Message.join(text, Message.raw("\n"), line);
        }
        return text == null ? Text.of("server.customUI.cultivation.skillTree.noBonuses") : text;
    }

    /** Centres an element of the given size on (x, y) of the canvas. */
    private static void place(@Nonnull UICommandBuilder commandBuilder, @Nonnull String selector,
                              int centreX, int centreY, int width, int height) {
        Anchor anchor = new Anchor();
        // Integer division halves the size, so an odd size such as 45 gives 22 and the element
        // sits half a unit off centre.
        anchor.setLeft(Value.of(centreX - width / 2));
        anchor.setTop(Value.of(centreY - height / 2));
        anchor.setWidth(Value.of(width));
        anchor.setHeight(Value.of(height));
        commandBuilder.setObject(selector + ".Anchor", anchor);
    }

    /** Branches share the circle evenly, the first pointing straight up. */
    private static double branchAngle(@Nonnull SkillTreeBranch branch) {
        // Ordinal 0 sits at -π/2 and each later ordinal turns by an equal step. For ordinal 0 at
        // radius 90, x gives 400 and y gives 310, i.e. straight above the centre.
        return -Math.PI / 2 + branch.ordinal() * (2 * Math.PI / SkillTreeBranch.values().length);
    }

    private static int x(double angle, int radius) {
        return CENTRE + (int) Math.round(Math.cos(angle) * radius);
    }

    private static int y(double angle, int radius) {
        // The sine is added to the top coordinate, which grows downward, so negative sines land
        // above the centre; both coordinates are rounded to whole units.
        return CENTRE + (int) Math.round(Math.sin(angle) * radius);
    }

    @Nonnull
    private static String haloHex(@Nullable CultivationPalette palette, @Nonnull SkillTreeBranch branch) {
        Integer rgb = palette == null ? null : palette.getHalo(branch);
        // The palette's halo is used when present, else the default map entry; "%06X" writes six
        // uppercase hex digits with leading zeros.
        return String.format("#%06X", rgb != null ? rgb : DEFAULT_HALOS.get(branch));
    }

    @Nonnull
    private static String roman(int tier) {
        // Tiers 1 to 5 become numerals; any other tier, such as 6 or 0, is written in decimal.
        return switch (tier) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(tier);
        };
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull SkillTreeEventData data) {
        // A nav event only switches page; it neither redraws nor touches respecArmed.
        if (data.nav != null) {
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
            return;
        }
        SkillTreeComponent skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
        // Without the component the event is dropped with no redraw.
        if (skills == null) {
            return;
        }
        // The armed state is captured before clearing, so a confirm counts only when the previous
        // handled event was the arming click; any other handled event, a node click included,
        // disarms it.
        boolean wasArmed = respecArmed;
        respecArmed = false;

        if (data.node != null) {
            SkillTreeManager.UnlockResult result = SkillTreeManager.unlockNode(store, ref, skills, data.node);
            // The lookup only serves the status text; an id the registry does not know is shown
            // raw.
            SkillNode node = SkillTreeRegistry.get(data.node);
            Message name = node == null ? Message.raw(data.node) : nodeName(node);
            switch (result) {
                case SUCCESS -> setStatus(Text.of("server.customUI.cultivation.skillTree.statusUnlocked")
                        .param("node", name), CultivationPalette.Semantic.POSITIVE);
                case INSUFFICIENT_POINTS -> setStatus(Text.of("server.customUI.cultivation.skillTree.statusNoPoints")
                        .param("node", name), CultivationPalette.Semantic.NEGATIVE);
                case PREREQUISITE_MISSING -> setStatus(Text.of("server.customUI.cultivation.skillTree.statusBlocked")
                        .param("node", name), CultivationPalette.Semantic.NEGATIVE);
                // These results clear the status line rather than report anything.
                case ALREADY_UNLOCKED, UNKNOWN_NODE -> setStatus(Message.empty(), CultivationPalette.Semantic.MUTED);
            }
        } else if (SkillTreeEventData.ACTION_RESPEC.equals(data.action)) {
            // The first click arms the respec and reports how many points it would refund; the
            // next event decides.
            respecArmed = true;
            setStatus(Text.of("server.customUI.cultivation.skillTree.respecArmed")
                    .param("points", skills.getSpentPoints()), CultivationPalette.Semantic.NEUTRAL);
        } else if (SkillTreeEventData.ACTION_CONFIRM_RESPEC.equals(data.action) && wasArmed
                && Cultivation.getSkillTreeConfig().get().isRespecEnabled()) {
            // This runs only when the previous event armed it and the config still enables respec
            // at click time. respec returns the refunded points, and applyModifiers is then called
            // with the emptied component.
            int refunded = skills.respec();
            SkillTreeManager.applyModifiers(store, ref, skills);
            setStatus(Text.of("server.customUI.cultivation.skillTree.respecDone").param("points", refunded),
                    CultivationPalette.Semantic.POSITIVE);
            CultivationNotices.sendNotification(playerRef, Text.of("server.cultivation.notice.respec.primary"),
                    Text.of("server.cultivation.notice.respec.secondary").param("points", refunded));
        } else {
            // Any other payload, including a confirm that was not armed, changes nothing and skips
            // the redraw.
            return;
        }

        // Fresh builders hold the full rebuild: refresh clears and redraws #Tree and re-binds the
        // nodes and the respec button before sendUpdate pushes it.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        this.statusMessage = message;
        this.statusSemantic = semantic;
    }

    /** Event payload: the nav key, a node to unlock, or a respec action. */
    public static class SkillTreeEventData {
        /**
         * The binding code above writes these keys and the codec below reads them; action values
         * are matched with equals.
         */
        static final String KEY_NODE = "Node";
        static final String KEY_ACTION = "Action";
        static final String ACTION_RESPEC = "respec";
        static final String ACTION_CONFIRM_RESPEC = "confirmRespec";

        /**
         * Each field is optional: an event fills one of nav, node or action and leaves the others
         * null, which is how handleDataEvent tells them apart.
         */
        public static final BuilderCodec<SkillTreeEventData> CODEC = BuilderCodec.builder(
                        SkillTreeEventData.class, SkillTreeEventData::new)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING),
                        (data, value) -> data.nav = value, data -> data.nav)
                .addField(new KeyedCodec<>(KEY_NODE, Codec.STRING),
                        (data, value) -> data.node = value, data -> data.node)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (data, value) -> data.action = value, data -> data.action)
                .build();

        private String nav;
        private String node;
        private String action;
    }
}
