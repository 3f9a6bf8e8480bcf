package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Text;

/**
 * One line of the bonuses view: which source grants it, which stat it touches
 * ({@link CultivationAPI.BonusStats}), by how much, and whether it helps or hinders. Built with
 * {@link CultivationAPI#newBonus}.
 */
public final class CultivationBonus {

    private final String sourceKey;
    private final String stat;
    private final float value;
    private final boolean positive;

    CultivationBonus(@Nonnull String sourceKey, @Nonnull String stat, float value, boolean positive) {
        this.sourceKey = sourceKey;
        this.stat = stat;
        this.value = value;
        this.positive = positive;
    }

    /** Translation key naming where the bonus comes from, e.g. "server.cultivation.ascension.bonus.source". */
    @Nonnull
    public String getSourceKey() {
        return sourceKey;
    }

    @Nonnull
    public Message getSource() {
        return Text.of(sourceKey);
    }

    /** The stat id, one of {@link CultivationAPI.BonusStats} or an addon's own. */
    @Nonnull
    public String getStat() {
        return stat;
    }

    /** Translation key of the stat's label: "server.customUI.cultivation.bonuses.stat." + stat id. */
    @Nonnull
    public String getStatLabelKey() {
        return "server.customUI.cultivation.bonuses.stat." + stat;
    }

    /** The magnitude, in the stat's unit (a percent for the built-in stats). */
    public float getValue() {
        return value;
    }

    /** True when the bonus helps the cultivator, false for a penalty. */
    public boolean isPositive() {
        return positive;
    }

    /** The value with its sign and at most one decimal, e.g. "+15%" or "+2.5%". */
    @Nonnull
    public String formatValue() {
        float rounded = Math.round(value * 10f) / 10f;
        String number = rounded == Math.rint(rounded)
                ? String.valueOf((int) rounded)
                : String.valueOf(rounded);
        String suffix = stat.endsWith("Percent") ? "%" : "";
        return (rounded >= 0 ? "+" : "") + number + suffix;
    }
}
