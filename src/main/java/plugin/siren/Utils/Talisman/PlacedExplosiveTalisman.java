package plugin.siren.Utils.Talisman;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.TalismanConfig;

/**
 * Identifies the placed explosive talisman item.
 */
public final class PlacedExplosiveTalisman {

	private PlacedExplosiveTalisman() {}

	/** The item-asset id of the placed explosive talisman. */
	public static final String ITEM_ID = "Cultivation_Talisman_Detonation";

	/** Whether the placed explosive talisman is enabled in config. */
	public static boolean isEnabled() {
		return Cultivation.getTalismanConfig().get().isPlacedExplosiveEnabled();
	}

	/** True when {@code itemId} is the placed explosive talisman's item. */
	public static boolean isThisTalisman(@Nonnull String itemId) {
		// Exact, case-sensitive match. ITEM_ID is the receiver, so a null itemId returns false
		// rather than throwing.
		return ITEM_ID.equals(itemId);
	}
}
