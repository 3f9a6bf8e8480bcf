package plugin.siren.Utils.Campaign;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Code-defined catalogue of campaigns, keyed by id and kept in registration order.
 */
public final class CampaignRegistry
{

    /**
     * LinkedHashMap keeps first-registration order; replacing an existing id keeps its original
     * position.
     */
    private static final Map<String, Campaign> REGISTRY = new LinkedHashMap<>();

    private CampaignRegistry() {}

    /**
     * Registers a campaign. A duplicate id replaces the previous entry and is logged.
     *
     * @param campaign the campaign to store ({@code null} or blank id is rejected)
     * @return {@code campaign}, or {@code null} when rejected
     */
    public static synchronized Campaign register(@Nullable Campaign campaign)
    {
        // Rejected campaigns are not logged; callers see only the null return.
        if (campaign == null || campaign.getId() == null || campaign.getId().isBlank())
        {
            return null;
        }
        Campaign previous = REGISTRY.put(campaign.getId(), campaign);
        if (previous != null)
        {
            Cultivation.LOGGER.atInfo().log(
                "Campaign '%s' was replaced by a later registration.", campaign.getId()
            );
        }
        return campaign;
    }

    /**
     * @param campaignId the campaign's stable id (may be {@code null})
     * @return the registered campaign, or {@code null}
     */
    public static synchronized @Nullable Campaign get(@Nullable String campaignId)
    {
        if (campaignId == null) return null;
        return REGISTRY.get(campaignId);
    }

    /** True when a campaign with this id has been registered. */
    public static synchronized boolean isRegistered(@Nullable String campaignId)
    {
        return campaignId != null && REGISTRY.containsKey(campaignId);
    }

    /** Snapshot of every registered campaign, in registration order. */
    public static synchronized @Nonnull List<Campaign> all()
    {
        // A copy is returned, so callers can iterate it while other threads register.
        return new ArrayList<>(REGISTRY.values());
    }

    public static synchronized int size()
    {
        return REGISTRY.size();
    }

    /** Ids of every registered campaign. */
    public static synchronized @Nonnull Collection<String> ids()
    {
        return new ArrayList<>(REGISTRY.keySet());
    }

    /**
     * Empties the registry.
     */
    public static synchronized void clearAll()
    {
        // Stored player progress for cleared ids is kept; the manager skips campaigns it cannot
        // find.
        REGISTRY.clear();
    }
}
