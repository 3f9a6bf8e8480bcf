package plugin.siren.Utils.Beast;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Catalog of {@link BeastSpecies} entries, keyed by lower-cased role id.
 * {@link #loadFromConfig(BeastSpecies[])} wipes the old set before
 * registering the new one.
 *
 * <p>Hatching only rolls species with a positive {@link BeastSpecies#getEggWeight()}.
 * Taming only accepts roleIds that appear in the registry.
 */
public final class BeastRegistry {

    /**
     * Insertion order is kept, so all() and the weighted roll walk species in registration order.
     * For a given random value, the cumulative pick in rollWeighted depends on that order.
     */
    private static final Map<String, BeastSpecies> BY_ROLE_ID = new LinkedHashMap<>();

    private BeastRegistry() {
    }

    public static synchronized void loadFromConfig(@Nullable BeastSpecies[] species) {
        // Cleared first so species dropped from the new config disappear. If the array repeats a
        // role id, the later entry overwrites the earlier one.
        BY_ROLE_ID.clear();
        if (species != null) {
            for (BeastSpecies s : species) register(s);
        }
         Cultivation.LOGGER.atInfo().log("Loaded %d spirit beast species.", BY_ROLE_ID.size());
    }

    public static synchronized void register(@Nullable BeastSpecies species) {
        // Null species, null ids and blank ids are skipped silently rather than rejected.
        if (species == null || species.getRoleId() == null || species.getRoleId().isBlank()) return;
        // Keys are lower-cased with Locale.ROOT so lookups ignore case and do not shift with the
        // server's default locale.
        BY_ROLE_ID.put(species.getRoleId().toLowerCase(java.util.Locale.ROOT), species);
    }

    @Nullable
    public static synchronized BeastSpecies get(@Nullable String roleId) {
        if (roleId == null) return null;
        return BY_ROLE_ID.get(roleId.toLowerCase(java.util.Locale.ROOT));
    }

    public static boolean isTameable(@Nullable String roleId) {
        return get(roleId) != null;
    }

    public static synchronized List<BeastSpecies> all() {
        // Returns a copy, so callers can neither modify the registry nor be hit by a reload
        // mid-iteration.
        return new ArrayList<>(BY_ROLE_ID.values());
    }

    /**
     * Rolls a species for a fresh egg given the player's realm. Species with
     * a minimum realm above {@code realmOrdinal} are excluded from the candidate
     * pool; entries with a non-positive weight are filtered before rolling.
     *
     * @return the chosen species, or {@code null} if no species is eligible.
     */
    @Nullable
    public static BeastSpecies rollEgg(int realmOrdinal) {
        return rollWeighted(realmOrdinal, null);
    }

    /**
     * Rolls a species for a fresh egg weighted by both realm eligibility and
     * the den's offering tally. Each candidate's weight is multiplied by
     * {@code 1 + bias × score} where {@code score} is the den's offering
     * score for that species' {@link BeastSpecies#getElement()}
     * and {@code bias} is {@link BeastConfig#getDenElementBiasPerOfferingScore()}.
     *
     * <p>Pass {@code null} for {@code elementScores} to skip biasing — same
     * behaviour as {@link #rollEgg(int)}.
     */
    @Nullable
    public static BeastSpecies rollWeighted(int realmOrdinal,
                                            @Nullable Map<DaoElement, Integer> elementScores) {
        // A null map and an empty map both mean unbiased, and the config is only read when biasing
        // applies.
        boolean biased = elementScores != null && !elementScores.isEmpty();
        float bias = biased
                ? plugin.siren.Cultivation.getBeastConfig().get().getDenElementBiasPerOfferingScore()
                : 0f;
        List<BeastSpecies> pool = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        float total = 0f;
        for (BeastSpecies s : all()) {
            if (s.getEggWeight() <= 0f) continue;
            if (s.getMinRealm() > realmOrdinal) continue;
            float w = s.getEggWeight();
            if (biased) {
                int score = elementScores.getOrDefault(s.getElement(), 0);
                // Example: egg weight 0.4, bias 0.1, score 5 gives 0.4 × (1 + 0.5) = 0.6. A
                // missing element counts as score 0, which leaves the weight unchanged.
                w *= 1f + bias * score;
            }
            pool.add(s);
            weights.add(w);
            total += w;
        }
        // Null when no species passes the filters or the summed weight is not positive.
        if (pool.isEmpty() || total <= 0f) return null;
        // Cumulative walk. Example: weights 1 and 3 give total 4. A roll of 2.5 leaves 1.5 after
        // the first weight and -1.5 after the second, so the second species is picked.
        float roll = ThreadLocalRandom.current().nextFloat() * total;
        for (int i = 0; i < pool.size(); i++) {
            roll -= weights.get(i);
            if (roll <= 0f) return pool.get(i);
        }
        // Float rounding can leave the roll just above zero after the last subtraction, so the
        // last candidate is the fallback.
        return pool.get(pool.size() - 1);
    }

    @Nullable
    public static BeastSpecies speciesOf(@Nonnull String beastRoleId) {
        return get(beastRoleId);
    }
}
