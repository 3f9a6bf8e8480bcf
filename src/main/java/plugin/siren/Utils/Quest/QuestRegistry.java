package plugin.siren.Utils.Quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Code-defined catalogue of quest chains, keyed by id and kept in registration order.
 */
public final class QuestRegistry {

    private static final Map<String, QuestChain> REGISTRY = new LinkedHashMap<>();

    private QuestRegistry() {
    }

    /**
     * Registers a chain. A duplicate id replaces the earlier chain, keeping its position, and is
     * logged; progress players hold on the id then follows the new definition.
     */
    public static synchronized void register(@Nonnull QuestChain chain) {
        QuestChain previous = REGISTRY.put(chain.getId(), chain);
        if (previous != null) {
            Cultivation.LOGGER.atInfo().log("Quest chain '%s' was replaced by a later registration.", chain.getId());
        }
    }

    /** The chain with this id, or null for a null or unknown id. */
    @Nullable
    public static synchronized QuestChain get(@Nullable String chainId) {
        return chainId == null ? null : REGISTRY.get(chainId);
    }

    /** Every registered chain in registration order, as a copy. */
    @Nonnull
    public static synchronized List<QuestChain> all() {
        return new ArrayList<>(REGISTRY.values());
    }

    public static synchronized int size() {
        return REGISTRY.size();
    }
}
