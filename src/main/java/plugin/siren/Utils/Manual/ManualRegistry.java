package plugin.siren.Utils.Manual;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.ManualConfig;

/**
 * The manual table loaded from {@link ManualConfig}: every known manual by item id, the lookups by
 * item and technique, and the weighted random drop.
 */
public final class ManualRegistry {

    /** The technique id that marks a manual teaching a random comprehensible art. */
    public static final String RANDOM_TECHNIQUE = "random";

    /**
     * One manual: its item, what it teaches and its drop weight. A blank technique id teaches
     * none; {@link #RANDOM_TECHNIQUE} teaches a random art; the skill node is used only when no
     * technique is taught.
     */
    public record Manual(@Nonnull String itemId, @Nonnull String techniqueId, @Nonnull String skillNodeId,
                         float weight) {

        /** Whether reading it teaches a technique (a named or a random one). */
        public boolean teachesTechnique() {
            return !techniqueId.isEmpty();
        }

        /** Whether the technique is drawn at random when read. */
        public boolean teachesRandomTechnique() {
            return RANDOM_TECHNIQUE.equalsIgnoreCase(techniqueId);
        }

        /** Whether reading it grants a skill-tree node instead of a technique. */
        public boolean teachesSkillNode() {
            return !teachesTechnique() && !skillNodeId.isEmpty();
        }
    }

    /** Keyed by lower-cased item id; rebuilt whole by {@link #loadFromConfig}. */
    private static final Map<String, Manual> BY_ITEM = new ConcurrentHashMap<>();

    private ManualRegistry() {}

    /** Replaces the table with the configured manuals. Entries without an item id are skipped; a repeated id keeps the later entry. */
    public static void loadFromConfig(@Nullable ManualConfig.ManualEntry[] entries) {
        BY_ITEM.clear();
        if (entries == null) return;
        for (ManualConfig.ManualEntry entry : entries) {
            if (entry == null || entry.getItemId().isEmpty()) continue;
            BY_ITEM.put(entry.getItemId().toLowerCase(Locale.ROOT), new Manual(entry.getItemId(),
                    entry.getTechniqueId(), entry.getSkillNodeId(), entry.getDropWeight()));
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d cultivation manual(s).", BY_ITEM.size());
    }

    /** The manual with this item id (ignoring case), or null. */
    @Nullable
    public static Manual byItemId(@Nullable String itemId) {
        if (itemId == null || itemId.isBlank()) return null;
        return BY_ITEM.get(itemId.trim().toLowerCase(Locale.ROOT));
    }

    /** The first manual teaching exactly this technique id (ignoring case), or null. Random-art manuals never match. */
    @Nullable
    public static Manual byTechniqueId(@Nullable String techniqueId) {
        if (techniqueId == null || techniqueId.isBlank()) return null;
        for (Manual manual : BY_ITEM.values()) {
            if (!manual.teachesRandomTechnique() && manual.techniqueId().equalsIgnoreCase(techniqueId.trim())) {
                return manual;
            }
        }
        return null;
    }

    /** A snapshot of every manual. */
    @Nonnull
    public static Collection<Manual> all() {
        return new ArrayList<>(BY_ITEM.values());
    }

    /** A weighted random manual item id from the whole table, or null when no manual carries weight. */
    @Nullable
    public static String rollDrop() {
        return rollDrop(manual -> true);
    }

    /**
     * A weighted random manual item id among those {@code eligible} accepts, or null when none of
     * them carries weight. Example: weights 3, 1 give the first 75% of the time.
     */
    @Nullable
    public static String rollDrop(@Nonnull Predicate<Manual> eligible) {
        List<Manual> pool = new ArrayList<>();
        float total = 0f;
        for (Manual manual : BY_ITEM.values()) {
            if (manual.weight() <= 0f || !eligible.test(manual)) continue;
            pool.add(manual);
            total += manual.weight();
        }
        if (pool.isEmpty() || total <= 0f) return null;
        float pick = ThreadLocalRandom.current().nextFloat() * total;
        for (Manual manual : pool) {
            pick -= manual.weight();
            if (pick < 0f) return manual.itemId();
        }
        // Float rounding can leave the pick a hair above the last band; the last manual takes it.
        return pool.get(pool.size() - 1).itemId();
    }
}
