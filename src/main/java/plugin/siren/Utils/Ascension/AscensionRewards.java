package plugin.siren.Utils.Ascension;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.Utils.Config.SecretRealmConfig;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Text;

/**
 * What an Ascension brings besides the title: on every completed Ascension a handful of secret
 * realm fragments, and for good afterwards a better chance at the bonus manuals that drop inside
 * secret realms. Tuned by the Ascension-Reward-* keys of {@link SecretRealmConfig}; the master
 * switch turns both off.
 */
public final class AscensionRewards {

    /**
     * Static helpers only, never instantiated.
     */
    private AscensionRewards() {
    }

    /** Whether the player has completed at least one Ascension, peak or prestige. */
    public static boolean hasAscended(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        AscensionComponent ascension = accessor.getComponent(ref, AscensionComponent.getComponentType());
        return ascension != null && (ascension.isTrueAscension() || ascension.getAscensionCount() > 0);
    }

    /**
     * The secret-realm manual chance for a killer: unchanged for one who has not ascended (or with
     * the rewards off), otherwise raised by the configured percent and capped at 1. For example, a
     * 10% chance with a 50% bonus becomes 15%.
     */
    public static float boostManualChance(float baseChance, boolean ascended) {
        SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();
        if (!ascended || !config.isAscensionRewardEnabled()) {
            return baseChance;
        }
        float bonus = Math.max(0f, config.getAscensionRewardManualBonusPercent());
        return Math.min(1f, baseChance * (1f + bonus / 100f));
    }

    /**
     * Grants the fragments of a completed Ascension (each one a certain fragment drop) and tells
     * the player what the Ascension brought. Does nothing with the rewards off.
     */
    public static void onCompleted(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef) {
        SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();
        if (!config.isAscensionRewardEnabled()) {
            return;
        }
        int fragments = Math.max(0, config.getAscensionRewardFragmentCount());
        Store<EntityStore> store = commandBuffer.getStore();
        for (int i = 0; i < fragments; i++) {
            SecretRealmManager.rollFragmentDrop(store, ref, playerRef, 1.0f);
        }
        if (playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.rewards")
                    .param("fragments", String.valueOf(fragments))
                    .param("manualBonus", String.valueOf(Math.round(Math.max(0f, config.getAscensionRewardManualBonusPercent())))));
        }
    }
}
