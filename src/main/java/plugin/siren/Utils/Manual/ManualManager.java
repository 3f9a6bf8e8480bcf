package plugin.siren.Utils.Manual;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Text;

/**
 * Hands out manual items: a direct award, and the chance rolls every manual source uses (a random
 * manual from the table, or one drawn from what a slain cultivator knew).
 */
public final class ManualManager {

    private ManualManager() {}

    /** Whether manuals are enabled at all. */
    public static boolean isEnabled() {
        return Cultivation.getManualConfig().get().isManualsEnabled();
    }

    /**
     * Puts one {@code manualItemId} into the player's hotbar, spilling into storage. Any item id is
     * accepted, known to the table or not. Returns false when there is no room; then nothing is
     * given.
     */
    public static boolean award(@Nonnull ComponentAccessor<EntityStore> accessor,
                                @Nonnull Ref<EntityStore> ref,
                                @Nullable String manualItemId) {
        if (manualItemId == null || manualItemId.isBlank()) return false;
        ItemStack manual = new ItemStack(manualItemId.trim(), 1);
        // A single item either fits whole or not at all, so a remainder means nothing was placed.
        return InventoryComponent.give(accessor, ref, manual) == null;
    }

    /**
     * Rolls {@code chance} (0..1) for a random manual from the table and awards it, telling the
     * player with {@code messageKey} (its {@code manual} param is the manual's name). Returns
     * whether a manual was awarded. Nothing is rolled while manuals are disabled.
     */
    public static boolean rollAndAward(@Nonnull ComponentAccessor<EntityStore> accessor,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nullable PlayerRef playerRef,
                                       float chance,
                                       @Nonnull String messageKey) {
        if (!isEnabled() || !(ThreadLocalRandom.current().nextFloat() < chance)) return false;
        return awardAndTell(accessor, ref, playerRef, ManualRegistry.rollDrop(), messageKey);
    }

    /**
     * Like {@link #rollAndAward}, but the manual is drawn only from those teaching one of
     * {@code learnedTechniques} or granting one of {@code unlockedNodes} - what a slain cultivator
     * knew. Returns false when none of that knowledge has a manual.
     */
    public static boolean rollAndAwardFromKnowledge(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                    @Nonnull Ref<EntityStore> ref,
                                                    @Nullable PlayerRef playerRef,
                                                    float chance,
                                                    @Nonnull Set<String> learnedTechniques,
                                                    @Nonnull Set<String> unlockedNodes,
                                                    @Nonnull String messageKey) {
        if (!isEnabled() || !(ThreadLocalRandom.current().nextFloat() < chance)) return false;
        String manualId = ManualRegistry.rollDrop(manual -> manual.teachesSkillNode()
                ? containsIgnoreCase(unlockedNodes, manual.skillNodeId())
                : manual.teachesTechnique() && !manual.teachesRandomTechnique()
                        && containsIgnoreCase(learnedTechniques, manual.techniqueId()));
        return awardAndTell(accessor, ref, playerRef, manualId, messageKey);
    }

    private static boolean awardAndTell(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nullable PlayerRef playerRef,
                                        @Nullable String manualId,
                                        @Nonnull String messageKey) {
        if (manualId == null || !award(accessor, ref, manualId)) return false;
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of(messageKey).param("manual", manualName(manualId)));
        }
        return true;
    }

    /** The manual item's display name, or its raw id when the item asset is unknown. */
    @Nonnull
    public static Message manualName(@Nonnull String manualId) {
        Item item = Item.getAssetMap().getAsset(manualId);
        return item != null ? item.getTranslationMessage() : Message.raw(manualId);
    }

    private static boolean containsIgnoreCase(@Nonnull Set<String> values, @Nonnull String wanted) {
        for (String value : values) {
            if (value != null && value.equalsIgnoreCase(wanted)) return true;
        }
        return false;
    }
}
