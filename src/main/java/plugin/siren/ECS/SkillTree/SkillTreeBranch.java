package plugin.siren.ECS.SkillTree;

import javax.annotation.Nonnull;

/**
 * The nine branches that radiate from the centre of the passive skill tree, in clockwise order.
 * Neighbouring branches (the last wraps round to the first) share a keystone node that needs the
 * outermost node of both. Palettes may tint each branch with its own halo colour.
 */
public enum SkillTreeBranch {
    VITALITY("vitality"),
    RESILIENCE("resilience"),
    MIGHT("might"),
    WARDING("warding"),
    INSIGHT("insight"),
    HARMONY("harmony"),
    SWIFTNESS("swiftness"),
    ENDURANCE("endurance"),
    SPIRIT("spirit");

    private static final SkillTreeBranch[] VALUES = values();

    private final String id;

    SkillTreeBranch(String id) {
        this.id = id;
    }

    /** Lower-case id, used as the prefix of the branch's node ids. */
    @Nonnull
    public String getId() {
        return id;
    }

    /** Translation key of the branch name, e.g. "server.cultivation.skillTree.branch.vitality". */
    @Nonnull
    public String getTranslationKey() {
        return "server.cultivation.skillTree.branch." + id;
    }

    /** The next branch clockwise; the last branch is followed by the first. */
    @Nonnull
    public SkillTreeBranch next() {
        return VALUES[(ordinal() + 1) % VALUES.length];
    }
}
