package plugin.siren.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import plugin.siren.Utils.Config.SpiritVeinConfig;

/**
 * Items that strengthen meditation while held: item id to the multiplier applied to the Qi drawn
 * from the veins. Filled from the spirit vein config at startup.
 */
public final class QiAbsorptionItemRegistry {

    private static final Map<String, Float> MULTIPLIERS = new ConcurrentHashMap<>();

    private QiAbsorptionItemRegistry() {
    }

    /**
     * Replaces the registry with the configured entries. Entries without an item id, or with a
     * multiplier that is negative or not a number, are skipped; a repeated id keeps the last entry.
     */
    public static void loadFromConfig(@Nullable SpiritVeinConfig.QiAbsorptionItemModifier[] modifiers) {
        MULTIPLIERS.clear();
        if (modifiers == null) {
            return;
        }
        for (SpiritVeinConfig.QiAbsorptionItemModifier modifier : modifiers) {
            if (modifier == null) continue;
            String itemId = modifier.getItemId();
            float multiplier = modifier.getMultiplier();
            if (itemId == null || itemId.isBlank() || Float.isNaN(multiplier) || multiplier < 0f) {
                continue;
            }
            MULTIPLIERS.put(itemId.trim(), multiplier);
        }
    }

    /** The multiplier of {@code itemId}, or 1 for an item that is not listed. */
    public static float getMultiplier(@Nullable String itemId) {
        if (itemId == null) {
            return 1f;
        }
        Float multiplier = MULTIPLIERS.get(itemId);
        return multiplier == null ? 1f : multiplier;
    }
}
