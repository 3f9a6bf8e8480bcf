package plugin.siren.Utils.Sect;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One row in a sect's pavilion: an {@link Kind#ITEM item} or a
 * {@link Kind#RIGHT_INSCRIBE right inscription}, with a quantity, a cost and a
 * minimum rank.
 * An offer is a pure data object: {@link #encode()} flattens it to one
 * colon-separated line, {@link #decode(String)} parses it back tolerantly.
 *
 * <p>{@link #setEnabled(boolean)} switches the row on or off; a disabled row can't
 * be bought, and {@link #encode()} still persists it.
 */
public final class PavilionOffer {

    /** What kind of reward a pavilion offer binds: an item, or a right inscription. */
    public enum Kind { ITEM, RIGHT_INSCRIBE }

    private final String id;
    private Kind kind;
    private String itemId;
    private int quantity;
    private int cost;
    private Sect.Rank minRank;
    private boolean enabled;

    public PavilionOffer(@Nonnull String id, @Nonnull Kind kind, @Nonnull String itemId,
                         int quantity, int cost, @Nonnull Sect.Rank minRank, boolean enabled) {
        this.id = id;
        this.kind = kind;
        this.itemId = itemId;
        // Quantity is clamped to at least 1 and cost to at least 0, so quantity -3 becomes 1 and
        // cost -5 becomes 0. Decoded offers pass through these same clamps.
        this.quantity = Math.max(1, quantity);
        this.cost = Math.max(0, cost);
        this.minRank = minRank;
        this.enabled = enabled;
    }

    @Nonnull public String getId() { return id; }
    @Nonnull public Kind getKind() { return kind; }
    @Nonnull public String getItemId() { return itemId; }
    public int getQuantity() { return quantity; }
    public int getCost() { return cost; }
    @Nonnull public Sect.Rank getMinRank() { return minRank; }
    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** True when the offer is enabled and the given rank meets its minimum rank. */
    public boolean isAvailableTo(@Nonnull Sect.Rank rank) {
        // This compares ordinals, so a rank declared later in Sect.Rank counts as higher and
        // passes.
        return enabled && rank.ordinal() >= minRank.ordinal();
    }

    /** {@code id:kind:itemId:quantity:cost:minRankName:enabledFlag}, with the flag as {@code 1} or {@code 0}. */
    @Nonnull
    public String encode() {
        // id and itemId are joined without escaping. A ':' inside either one makes more than seven
        // parts, and decode then returns null.
        return id + ":" + kind.name() + ":" + itemId + ":" + quantity
                + ":" + cost + ":" + minRank.name() + ":" + (enabled ? '1' : '0');
    }

    /**
     * Parse one saved line back into an offer. Tolerant: a malformed line
     * returns {@code null}.
     */
    @Nullable
    public static PavilionOffer decode(@Nullable String encoded) {
        if (encoded == null || encoded.isBlank()) return null;
        // The -1 limit keeps trailing empty fields. A line ending in ':' still splits into seven
        // parts, and its empty flag reads as enabled.
        String[] parts = encoded.split(":", -1);
        if (parts.length != 7 || parts[0].isBlank()) return null;
        try {
            Kind kind = Kind.valueOf(parts[1].trim());
            int quantity = Integer.parseInt(parts[3].trim());
            int cost = Integer.parseInt(parts[4].trim());
            Sect.Rank minRank = Sect.Rank.fromName(parts[5].trim());
            // Only "0" disables the offer; an empty or any other flag reads as enabled.
            boolean enabled = !"0".equals(parts[6].trim());
            return new PavilionOffer(parts[0].trim(), kind, parts[2].trim(), quantity, cost, minRank, enabled);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
