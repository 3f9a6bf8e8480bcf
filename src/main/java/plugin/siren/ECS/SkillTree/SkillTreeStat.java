package plugin.siren.ECS.SkillTree;

import javax.annotation.Nonnull;

/**
 * The stats a passive skill node can raise. The four flat pool stats (health, mana, stamina,
 * breath) become keyed stat-map modifiers; the move-speed percent is written to the movement
 * settings; every other stat is multiplied in where it is read, through the
 * {@code SkillTreeManager.get*Multiplier} helpers.
 */
public enum SkillTreeStat {
    HEALTH("health", false),
    MANA("mana", false),
    STAMINA("stamina", false),
    BREATH("breath", false),
    DAMAGE_PERCENT("damagePercent", true),
    DAMAGE_REDUCTION_PERCENT("damageReductionPercent", true),
    MOVE_SPEED_PERCENT("moveSpeedPercent", true),
    QI_GAIN_PERCENT("qiGainPercent", true),
    QI_COST_REDUCTION_PERCENT("qiCostReductionPercent", true),
    RITUAL_SPEED_PERCENT("ritualSpeedPercent", true),
    LIFEBOUND_XP_GAIN_PERCENT("lifeBoundXpGainPercent", true),
    /** Extra chunks along each arm a meditating cultivator draws vein qi from. */
    VEIN_DRAIN_RADIUS("veinDrainRadius", false);

    private final String id;
    private final boolean percent;

    SkillTreeStat(String id, boolean percent) {
        this.id = id;
        this.percent = percent;
    }

    /** Translation key of the stat's label, e.g. "server.cultivation.skillTree.stat.health". */
    @Nonnull
    public String getTranslationKey() {
        return "server.cultivation.skillTree.stat." + id;
    }

    /**
     * The amount as shown next to a node: signed, whole numbers without a decimal, and a "%" for
     * percent stats. For example 15 health gives "+15" and 2.5 damage reduction gives "+2.5%".
     */
    @Nonnull
    public String format(float amount) {
        float rounded = Math.round(amount * 10f) / 10f;
        String number = rounded == Math.rint(rounded)
                ? String.valueOf((int) rounded)
                : String.valueOf(rounded);
        return (rounded >= 0f ? "+" : "") + number + (percent ? "%" : "");
    }
}
