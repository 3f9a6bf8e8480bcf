package plugin.siren.Utils.Land;

import javax.annotation.Nonnull;

/**
 * An immutable set of allowed {@link LandAction}s, stored as a bitmask with one bit per action. A
 * set bit means the action is allowed. Bits that name no action are dropped, so {@link #ALL} is
 * exactly the actions that exist and {@code of(~0)} equals it.
 */
public final class LandPermissions {

    /** Every bit that belongs to an action. */
    private static final int ACTION_BITS = actionBits();

    /** Nothing allowed. */
    public static final LandPermissions NONE = new LandPermissions(0);
    /** Every action allowed. */
    public static final LandPermissions ALL = new LandPermissions(ACTION_BITS);

    private final int mask;

    private LandPermissions(int mask) {
        this.mask = mask;
    }

    private static int actionBits() {
        int bits = 0;
        for (LandAction action : LandAction.values()) {
            bits |= action.bit();
        }
        return bits;
    }

    /** The permissions a stored mask describes; bits that name no action are ignored. */
    @Nonnull
    public static LandPermissions of(int mask) {
        int cleaned = mask & ACTION_BITS;
        // The two common masks reuse the shared instances.
        if (cleaned == 0) return NONE;
        if (cleaned == ACTION_BITS) return ALL;
        return new LandPermissions(cleaned);
    }

    /** The bitmask, for storage. */
    public int mask() {
        return mask;
    }

    public boolean allows(@Nonnull LandAction action) {
        return (mask & action.bit()) != 0;
    }

    /** A copy with {@code action} allowed or refused; this set is unchanged. */
    @Nonnull
    public LandPermissions with(@Nonnull LandAction action, boolean allowed) {
        return of(allowed ? (mask | action.bit()) : (mask & ~action.bit()));
    }

    /** True when every action is allowed. */
    public boolean allowsEverything() {
        return mask == ACTION_BITS;
    }

    /** True when no action is allowed. */
    public boolean allowsNothing() {
        return mask == 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LandPermissions that && that.mask == mask;
    }

    @Override
    public int hashCode() {
        return mask;
    }
}
