package plugin.siren.Utils.Land;

import javax.annotation.Nonnull;

/**
 * One kind of thing a player may or may not do on claimed land. Each action owns one bit of a
 * {@link LandPermissions} mask, taken from its declaration order, so the order is part of the
 * saved format: append new actions at the end, never reorder or remove one.
 */
public enum LandAction {
    /** Breaking blocks, and chipping at them before they break. */
    BREAK_BLOCKS("server.cultivation.land.action.breakBlocks", "server.cultivation.land.denied.breakBlocks"),
    /** Placing blocks. */
    PLACE_BLOCKS("server.cultivation.land.action.placeBlocks", "server.cultivation.land.denied.placeBlocks"),
    /** Using blocks: doors, chests, benches and the like. */
    USE_BLOCKS("server.cultivation.land.action.useBlocks", "server.cultivation.land.denied.useBlocks"),
    /** Hurting the creatures that stand on the claim. */
    HURT_CREATURES("server.cultivation.land.action.hurtCreatures", "server.cultivation.land.denied.hurtCreatures");

    private final String translationKey;
    private final String deniedKey;

    LandAction(@Nonnull String translationKey, @Nonnull String deniedKey) {
        this.translationKey = translationKey;
        this.deniedKey = deniedKey;
    }

    /** The action's display name. */
    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }

    /** The refusal line; it takes the claim wording as its {@code claim} parameter. */
    @Nonnull
    public String getDeniedKey() {
        return deniedKey;
    }

    /** This action's bit in a {@link LandPermissions} mask. */
    public int bit() {
        return 1 << ordinal();
    }
}
