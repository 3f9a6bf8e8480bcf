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

import plugin.siren.Utils.Quest.QuestProgress;

/**
 * A player's quest log: one {@link QuestProgress} per quest chain ever taken, finished ones
 * included, in the order they were taken.
 */
public class CultivationQuestComponent implements Component<EntityStore> {

    public static final BuilderCodec<CultivationQuestComponent> CODEC = BuilderCodec.builder(CultivationQuestComponent.class, CultivationQuestComponent::new)
            .append(new KeyedCodec<>("Chains", ArrayCodec.ofBuilderCodec(QuestProgress.CODEC, QuestProgress[]::new), false),
                    (comp, value) -> comp.setChainsArray(value),
                    comp -> comp.getChainsArray()).add()
            .build();

    private final List<QuestProgress> chains = new ArrayList<>();

    public CultivationQuestComponent() {
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        // Deep copy: the progress records are mutable.
        CultivationQuestComponent copy = new CultivationQuestComponent();
        for (QuestProgress progress : chains) {
            copy.chains.add(progress.copy());
        }
        return copy;
    }

    /** Every held chain, oldest first, as a read-only view. */
    @Nonnull
    public List<QuestProgress> getChains() {
        return Collections.unmodifiableList(chains);
    }

    /** The progress on {@code chainId}, or null when the chain was never taken. */
    @Nullable
    public QuestProgress getChain(@Nonnull String chainId) {
        for (QuestProgress progress : chains) {
            if (chainId.equals(progress.getChainId())) {
                return progress;
            }
        }
        return null;
    }

    /** Adds a progress record; false when the chain is already held. */
    public boolean addChain(@Nonnull QuestProgress progress) {
        if (getChain(progress.getChainId()) != null) {
            return false;
        }
        chains.add(progress);
        return true;
    }

    @Nullable
    private QuestProgress[] getChainsArray() {
        // An empty log is saved as null, which setChainsArray reads back as empty.
        return chains.isEmpty() ? null : chains.toArray(new QuestProgress[0]);
    }

    private void setChainsArray(@Nullable QuestProgress[] value) {
        chains.clear();
        if (value == null) {
            return;
        }
        for (QuestProgress progress : value) {
            // Records without a chain id cannot be addressed, and a repeated id keeps the first.
            if (progress != null && progress.getChainId() != null && !progress.getChainId().isEmpty()) {
                addChain(progress);
            }
        }
    }
}
