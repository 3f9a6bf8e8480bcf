package plugin.siren.Utils.Fields;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;

/**
 * Herb varieties: one per wuxing element, plus the {@link #BASE base} {@code ""} variety, the plain
 * spirit herb with no element and no favored effect. The base is the default for any code path that
 * doesn't name a variety and for a plot persisted without one.
 */
public enum HerbVariety {
    /** The base spirit herb: no element, no favored effect. */
    BASE("", "Cultivation_SpiritHerb", null, null, "server.cultivation.fields.variety.base.name"),
    SUNPETAL("sunpetal", "Cultivation_SunpetalHerb", DaoElement.FIRE, "qigain", "server.cultivation.fields.variety.sunpetal.name"),
    MISTCAP("mistcap", "Cultivation_MistcapHerb", DaoElement.WATER, "clearmind", "server.cultivation.fields.variety.mistcap.name"),
    BRAMBLEWORT("bramblewort", "Cultivation_BramblewortHerb", DaoElement.WOOD, "ritualspeed", "server.cultivation.fields.variety.bramblewort.name"),
    IRONLEAF("ironleaf", "Cultivation_IronleafHerb", DaoElement.METAL, "tribulationshield", "server.cultivation.fields.variety.ironleaf.name"),
    LOAMROOT("loamroot", "Cultivation_LoamrootHerb", DaoElement.EARTH, "mending", "server.cultivation.fields.variety.loamroot.name");

    /**
     * Persisted in FieldPlot.variety. Changing an id makes existing plots load as BASE without any
     * error.
     */
    private final String id;
    private final String itemId;
    @Nullable
    private final DaoElement element;
    @Nullable
    private final String favoredEffect;
    private final String nameKey;

    HerbVariety(String id, String itemId, @Nullable DaoElement element, @Nullable String favoredEffect, String nameKey) {
        this.id = id;
        this.itemId = itemId;
        this.element = element;
        this.favoredEffect = favoredEffect;
        this.nameKey = nameKey;
    }

    /** The id a field plot persists this variety under; {@code ""} is the base herb. */
    @Nonnull
    public String getId() {
        return id;
    }

    /** The herb item this variety yields. */
    @Nonnull
    public String getItemId() {
        return itemId;
    }

    /** The element whose weather/season favors this variety, or {@code null} for the base herb. */
    @Nullable
    public DaoElement getElement() {
        return element;
    }

    /** The effect id this variety favors, or {@code null}. */
    @Nullable
    public String getFavoredEffect() {
        return favoredEffect;
    }

    /** The translation key of this variety's display name. */
    @Nonnull
    public String getNameKey() {
        return nameKey;
    }

    /**
     * The translation key for this variety's effect line —
     * {@code server.cultivation.fields.effect.<effect-id-or-none>}.
     */
    @Nonnull
    public String getEffectTranslationKey() {
        // Example: SUNPETAL gives server.cultivation.fields.effect.qigain, and BASE gives
        // server.cultivation.fields.effect.none.
        return "server.cultivation.fields.effect."
                + (favoredEffect == null ? "none" : favoredEffect);
    }

    /** True when {@code effectKey} is this variety's favored effect, ignoring case. */
    public boolean favors(@Nullable String effectKey) {
        // BASE favors nothing, because its favored effect is null.
        return favoredEffect != null && effectKey != null && favoredEffect.equalsIgnoreCase(effectKey);
    }

    /**
     * The variety a persisted plot id names. Blank or unknown ids fall back to {@link #BASE} rather
     * than throwing.
     */
    @Nonnull
    public static HerbVariety forPlot(@Nullable String persisted) {
        if (persisted == null || persisted.isBlank()) {
            return BASE;
        }
        // Surrounding spaces and case are ignored. Only an unknown id falls through to BASE, which
        // is also the result for blank input.
        String trimmed = persisted.trim();
        for (HerbVariety variety : values()) {
            if (variety.id.equalsIgnoreCase(trimmed)) {
                return variety;
            }
        }
        return BASE;
    }

    /** The variety that yields {@code itemId}, or {@code null} when none does. */
    @Nullable
    public static HerbVariety forItemId(@Nullable String itemId) {
        if (itemId == null) {
            return null;
        }
        for (HerbVariety variety : values()) {
            // Unlike the id lookups, this match is exact and case-sensitive.
            if (variety.itemId.equals(itemId)) {
                return variety;
            }
        }
        return null;
    }

    /**
     * Parses a variety argument: a variety id or enum name, matched case-insensitively.
     * {@link #BASE} itself can't be named.
     *
     * @return the matched variety, or {@code null} for a blank or unknown argument
     */
    @Nullable
    public static HerbVariety fromCommandArg(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        for (HerbVariety variety : values()) {
            // BASE is skipped, so "base" or a blank argument returns null and never plants the
            // plain herb through this path.
            if (variety == BASE) {
                continue;
            }
            // Example: "sunpetal", " SunPetal " and "SUNPETAL" all return SUNPETAL.
            if (variety.id.equalsIgnoreCase(trimmed) || variety.name().equalsIgnoreCase(trimmed)) {
                return variety;
            }
        }
        return null;
    }

    /** Every variety. */
    @Nonnull
    public static HerbVariety[] all() {
        // values() returns a new array on each call, so callers may modify the result.
        return values();
    }
}
