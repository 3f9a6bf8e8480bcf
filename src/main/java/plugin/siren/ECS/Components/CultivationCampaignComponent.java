package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Campaign.CampaignProgress;

/**
 * A player's campaign journal: one {@link CampaignProgress} per campaign started, finished ones
 * included.
 */
public class CultivationCampaignComponent implements Component<EntityStore> {

    public static final BuilderCodec<CultivationCampaignComponent> CODEC = BuilderCodec.builder(CultivationCampaignComponent.class, CultivationCampaignComponent::new)
            .append(new KeyedCodec<>("Campaigns", ArrayCodec.ofBuilderCodec(CampaignProgress.CODEC, CampaignProgress[]::new), false),
                    (comp, value) -> comp.setCampaignsArray(value),
                    comp -> comp.getCampaignsArray()).add()
            .build();

    private final List<CampaignProgress> campaigns = new ArrayList<>();

    public CultivationCampaignComponent() {
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        // Deep copy through the codec fields, since the progress records are mutable.
        CultivationCampaignComponent copy = new CultivationCampaignComponent();
        for (CampaignProgress progress : campaigns) {
            CampaignProgress twin = new CampaignProgress();
            twin.setCampaignId(progress.getCampaignId());
            twin.setState(progress.getState());
            twin.setCurrentChapterIndex(progress.getCurrentChapterIndex());
            twin.setStartedMillis(progress.getStartedMillis());
            twin.setCompletedMillis(progress.getCompletedMillis());
            copy.campaigns.add(twin);
        }
        return copy;
    }

    /** Every started campaign, in start order, as a read-only view. */
    @Nonnull
    public List<CampaignProgress> getCampaigns() {
        return Collections.unmodifiableList(campaigns);
    }

    /** The progress on {@code campaignId}, or null when it was never started. */
    @Nullable
    public CampaignProgress getCampaign(@Nonnull String campaignId) {
        for (CampaignProgress progress : campaigns) {
            if (campaignId.equals(progress.getCampaignId())) {
                return progress;
            }
        }
        return null;
    }

    public boolean hasCampaign(@Nonnull String campaignId) {
        return getCampaign(campaignId) != null;
    }

    /** Adds a progress record; false when that campaign is already held or the id is blank. */
    public boolean addCampaign(@Nonnull CampaignProgress progress) {
        String id = progress.getCampaignId();
        if (id == null || id.isEmpty() || hasCampaign(id)) {
            return false;
        }
        campaigns.add(progress);
        return true;
    }

    @Nullable
    private CampaignProgress[] getCampaignsArray() {
        return campaigns.isEmpty() ? null : campaigns.toArray(new CampaignProgress[0]);
    }

    private void setCampaignsArray(@Nullable CampaignProgress[] value) {
        campaigns.clear();
        if (value == null) {
            return;
        }
        for (CampaignProgress progress : value) {
            // addCampaign drops blank ids and keeps the first of a repeated id.
            if (progress != null) {
                addCampaign(progress);
            }
        }
    }
}
