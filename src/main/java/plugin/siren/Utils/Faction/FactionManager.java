package plugin.siren.Utils.Faction;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.QuestEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.FactionStandingComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.Utils.Config.FactionConfig;
import plugin.siren.Utils.Text;

/**
 * Reads and changes a player's standing with the factions. Standing lives on the player's
 * {@link FactionStandingComponent}, created on the first gain. Gains with a faction of the
 * opposing path are scaled down and capped as {@link FactionConfig} describes.
 */
public final class FactionManager {

    /** Set once the quest-chain listener is registered, so a second call adds no duplicate. */
    private static boolean questHookRegistered;

    private FactionManager() {
    }

    /** Read from config on every call, so the toggle applies at once. */
    public static boolean isEnabled() {
        return Cultivation.getFactionConfig().get().isFactionEnabled();
    }

    /**
     * The player's standing with {@code faction}; 0 when they have no standing component yet.
     */
    public static float getStanding(@Nonnull ComponentAccessor<EntityStore> accessor,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull FactionId faction) {
        FactionStandingComponent standing = accessor.getComponent(ref, FactionStandingComponent.getComponentType());
        return standing == null ? 0f : standing.getStanding(faction);
    }

    /**
     * Adds {@code amount} standing with {@code faction}. A positive gain with a faction whose path
     * opposes the player's own is multiplied by the opposing-path gain multiplier and never lifts
     * standing above the opposing-path ceiling; standing already above that ceiling is kept. A
     * negative amount is applied as given. The player, when given and online, is told the change
     * and any new tier reached. Does nothing while factions are disabled.
     *
     * @return the standing actually added (0 when nothing changed)
     */
    public static float addStanding(@Nonnull ComponentAccessor<EntityStore> accessor,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull FactionId faction,
                                    float amount,
                                    @Nullable PlayerRef playerRef) {
        if (!isEnabled() || amount == 0f || !ref.isValid()) {
            return 0f;
        }
        FactionConfig config = Cultivation.getFactionConfig().get();
        FactionStandingComponent standing = accessor.getComponent(ref, FactionStandingComponent.getComponentType());
        if (standing == null) {
            standing = new FactionStandingComponent();
            accessor.putComponent(ref, FactionStandingComponent.getComponentType(), standing);
        }
        float before = standing.getStanding(faction);
        float applied = amount;
        if (amount > 0f && opposes(CultivationAPI.getPath(accessor, ref), faction.getPath())) {
            // With a multiplier of 0.5, a 40-point gain becomes 20. The ceiling then holds the
            // result at 0.9 x 1500 = 1350 with the defaults.
            applied = amount * config.getOpposingPathGainMultiplier();
            float ceiling = config.getExaltedThreshold() * config.getOpposingPathExaltedMultiplier();
            applied = Math.max(0f, Math.min(applied, ceiling - before));
        }
        if (applied == 0f) {
            return 0f;
        }
        standing.addStanding(faction, applied);
        float after = standing.getStanding(faction);

        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of(applied > 0f
                            ? "server.cultivation.faction.playerMsg.standingGained"
                            : "server.cultivation.faction.playerMsg.standingLost")
                    .param("faction", Text.of(faction.getTranslationKey()))
                    .param("amount", Math.round(Math.abs(applied)))
                    .param("standing", Math.round(after)));
            FactionTier oldTier = FactionTier.of(before);
            FactionTier newTier = FactionTier.of(after);
            // Only a rise is announced; falling back a tier is visible on the faction page.
            if (newTier.ordinal() > oldTier.ordinal()) {
                playerRef.sendMessage(Text.of("server.cultivation.faction.playerMsg.tierReached")
                        .param("faction", Text.of(faction.getTranslationKey()))
                        .param("tier", Text.of("server.customUI.cultivation.faction.tier."
                                + newTier.name().toLowerCase(Locale.ROOT))));
            }
        }
        return applied;
    }

    /**
     * Grants the per-quest-chain standing with the faction of the player's own path whenever a
     * quest chain is finished. Registered once; later calls do nothing.
     */
    static synchronized void registerQuestHook() {
        if (questHookRegistered) {
            return;
        }
        questHookRegistered = true;
        QuestEvents.onQuestComplete(FactionManager::onQuestComplete);
    }

    private static void onQuestComplete(@Nonnull QuestEvents.QuestCompleteEvent event) {
        if (!isEnabled()) {
            return;
        }
        Ref<EntityStore> ref = event.ref();
        if (!ref.isValid()) {
            return;
        }
        float amount = Cultivation.getFactionConfig().get().getFactionStandingPerQuestChain();
        if (amount <= 0f) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        // A player with no Dao yet has no path and counts as unaligned.
        FactionId faction = FactionId.ofPath(CultivationAPI.getPath(store, ref));
        addStanding(store, ref, faction, amount, store.getComponent(ref, PlayerRef.getComponentType()));
    }

    /** Righteous and Devil oppose each other; an unaligned or unknown path opposes nothing. */
    private static boolean opposes(@Nullable CultivationPath playerPath, @Nonnull CultivationPath factionPath) {
        return (playerPath == CultivationPath.RIGHTEOUS && factionPath == CultivationPath.DEVIL)
                || (playerPath == CultivationPath.DEVIL && factionPath == CultivationPath.RIGHTEOUS);
    }
}
