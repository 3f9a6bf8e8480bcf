package plugin.siren.ECS.SkillTree;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One node of the passive skill tree.
 *
 * @param id                   stable id, stored on the player when the node is unlocked
 * @param branch               the branch the node belongs to (a keystone belongs to the first of
 *                             its two branches)
 * @param tier                 distance from the centre, 1 for the innermost ring
 * @param pointCost            skill points spent to unlock it
 * @param prerequisiteId       node that must be unlocked first, or null for a root node
 * @param secondPrerequisiteId a second required node (keystones only), or null
 * @param bonuses              what the node grants once unlocked
 */
public record SkillNode(@Nonnull String id,
                        @Nonnull SkillTreeBranch branch,
                        int tier,
                        int pointCost,
                        @Nullable String prerequisiteId,
                        @Nullable String secondPrerequisiteId,
                        @Nonnull List<StatBonus> bonuses) {

    public SkillNode {
        bonuses = List.copyOf(bonuses);
    }

    /** A keystone joins two neighbouring branches and needs both of their outer nodes. */
    public boolean isKeystone() {
        return secondPrerequisiteId != null;
    }

    /** A flat or percent amount added to one stat. */
    public record StatBonus(@Nonnull SkillTreeStat stat, float amount) {
    }
}
