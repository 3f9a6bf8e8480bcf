package plugin.siren.ECS.SkillTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The fixed layout of the passive skill tree: nine branches of {@link #BRANCH_DEPTH} nodes each,
 * walked outward from the centre, plus one keystone between every pair of neighbouring branches
 * that needs the outermost node of both. Node ids are "{branch}_{tier}" for branch nodes and
 * "{branch}_{next branch}" for keystones, e.g. "vitality_2" and "vitality_resilience".
 */
public final class SkillTreeRegistry {

    /** Nodes per branch, not counting the keystones. */
    public static final int BRANCH_DEPTH = 4;

    /** Tier shown for keystones, one ring beyond the outermost branch node. */
    private static final int KEYSTONE_TIER = BRANCH_DEPTH + 1;

    /** Point cost by tier, index 0 for tier 1. */
    private static final int[] TIER_COSTS = {1, 1, 2, 2};

    private static final int KEYSTONE_COST = 3;

    /**
     * Registration order is display order: every branch walked outward, branch by branch, then the
     * keystones clockwise.
     */
    private static final Map<String, SkillNode> NODES = new LinkedHashMap<>();

    static {
        Map<SkillTreeBranch, float[]> amounts = new EnumMap<>(SkillTreeBranch.class);
        Map<SkillTreeBranch, SkillTreeStat> stats = new EnumMap<>(SkillTreeBranch.class);
        branch(stats, amounts, SkillTreeBranch.VITALITY, SkillTreeStat.HEALTH, 10f, 15f, 20f, 25f);
        branch(stats, amounts, SkillTreeBranch.RESILIENCE, SkillTreeStat.DAMAGE_REDUCTION_PERCENT, 2f, 3f, 4f, 5f);
        branch(stats, amounts, SkillTreeBranch.MIGHT, SkillTreeStat.DAMAGE_PERCENT, 3f, 4f, 5f, 6f);
        branch(stats, amounts, SkillTreeBranch.WARDING, SkillTreeStat.MANA, 10f, 15f, 20f, 25f);
        branch(stats, amounts, SkillTreeBranch.INSIGHT, SkillTreeStat.QI_GAIN_PERCENT, 3f, 4f, 5f, 6f);
        branch(stats, amounts, SkillTreeBranch.HARMONY, SkillTreeStat.QI_COST_REDUCTION_PERCENT, 2f, 3f, 4f, 5f);
        branch(stats, amounts, SkillTreeBranch.SWIFTNESS, SkillTreeStat.MOVE_SPEED_PERCENT, 2f, 3f, 3f, 4f);
        branch(stats, amounts, SkillTreeBranch.ENDURANCE, SkillTreeStat.STAMINA, 10f, 15f, 20f, 25f);
        branch(stats, amounts, SkillTreeBranch.SPIRIT, SkillTreeStat.RITUAL_SPEED_PERCENT, 2f, 3f, 4f, 5f);

        for (SkillTreeBranch branch : SkillTreeBranch.values()) {
            String previous = null;
            for (int tier = 1; tier <= BRANCH_DEPTH; tier++) {
                String id = branch.getId() + "_" + tier;
                register(new SkillNode(id, branch, tier, TIER_COSTS[tier - 1], previous, null,
                        List.of(new SkillNode.StatBonus(stats.get(branch), amounts.get(branch)[tier - 1]))));
                previous = id;
            }
        }

        // Keystones carry both neighbours' stats, plus the rarer stats no branch line grants.
        keystone(SkillTreeBranch.VITALITY,
                bonus(SkillTreeStat.HEALTH, 30f), bonus(SkillTreeStat.DAMAGE_REDUCTION_PERCENT, 3f));
        keystone(SkillTreeBranch.RESILIENCE,
                bonus(SkillTreeStat.DAMAGE_REDUCTION_PERCENT, 3f), bonus(SkillTreeStat.DAMAGE_PERCENT, 4f));
        keystone(SkillTreeBranch.MIGHT,
                bonus(SkillTreeStat.DAMAGE_PERCENT, 4f), bonus(SkillTreeStat.LIFEBOUND_XP_GAIN_PERCENT, 15f));
        keystone(SkillTreeBranch.WARDING,
                bonus(SkillTreeStat.MANA, 30f), bonus(SkillTreeStat.QI_GAIN_PERCENT, 5f));
        keystone(SkillTreeBranch.INSIGHT,
                bonus(SkillTreeStat.QI_GAIN_PERCENT, 5f), bonus(SkillTreeStat.VEIN_DRAIN_RADIUS, 1f));
        keystone(SkillTreeBranch.HARMONY,
                bonus(SkillTreeStat.QI_COST_REDUCTION_PERCENT, 3f), bonus(SkillTreeStat.MOVE_SPEED_PERCENT, 3f));
        keystone(SkillTreeBranch.SWIFTNESS,
                bonus(SkillTreeStat.MOVE_SPEED_PERCENT, 3f), bonus(SkillTreeStat.STAMINA, 20f));
        keystone(SkillTreeBranch.ENDURANCE,
                bonus(SkillTreeStat.BREATH, 20f), bonus(SkillTreeStat.RITUAL_SPEED_PERCENT, 5f));
        keystone(SkillTreeBranch.SPIRIT,
                bonus(SkillTreeStat.RITUAL_SPEED_PERCENT, 5f), bonus(SkillTreeStat.HEALTH, 20f));
    }

    private SkillTreeRegistry() {
    }

    private static void branch(Map<SkillTreeBranch, SkillTreeStat> stats, Map<SkillTreeBranch, float[]> amounts,
                               SkillTreeBranch branch, SkillTreeStat stat, float... perTier) {
        stats.put(branch, stat);
        amounts.put(branch, perTier);
    }

    private static SkillNode.StatBonus bonus(SkillTreeStat stat, float amount) {
        return new SkillNode.StatBonus(stat, amount);
    }

    /** The keystone between {@code first} and the next branch clockwise. */
    private static void keystone(SkillTreeBranch first, SkillNode.StatBonus... bonuses) {
        SkillTreeBranch second = first.next();
        register(new SkillNode(first.getId() + "_" + second.getId(), first, KEYSTONE_TIER, KEYSTONE_COST,
                first.getId() + "_" + BRANCH_DEPTH, second.getId() + "_" + BRANCH_DEPTH, List.of(bonuses)));
    }

    private static void register(SkillNode node) {
        NODES.put(node.id(), node);
    }

    /** The node with this id, or null for an unknown or null id. */
    @Nullable
    public static SkillNode get(@Nullable String id) {
        return id == null ? null : NODES.get(id);
    }

    /** Every node, in display order. */
    @Nonnull
    public static Collection<SkillNode> all() {
        return Collections.unmodifiableCollection(NODES.values());
    }

    /** The branch's own nodes from the centre outward, keystones excluded. */
    @Nonnull
    public static List<SkillNode> ofBranch(@Nonnull SkillTreeBranch branch) {
        List<SkillNode> nodes = new ArrayList<>(BRANCH_DEPTH);
        for (SkillNode node : NODES.values()) {
            if (node.branch() == branch && !node.isKeystone()) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** The keystone that joins {@code branch} to the next branch clockwise. */
    @Nullable
    public static SkillNode keystoneAfter(@Nonnull SkillTreeBranch branch) {
        return NODES.get(branch.getId() + "_" + branch.next().getId());
    }

    /** The node required before {@code node}, or null for a root node. */
    @Nullable
    public static SkillNode getPrerequisite(@Nonnull SkillNode node) {
        return get(node.prerequisiteId());
    }

    /** The second node a keystone requires, or null for every other node. */
    @Nullable
    public static SkillNode getSecondPrerequisite(@Nonnull SkillNode node) {
        return get(node.secondPrerequisiteId());
    }
}
