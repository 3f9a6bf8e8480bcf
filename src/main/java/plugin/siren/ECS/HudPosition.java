package plugin.siren.ECS;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;

import javax.annotation.Nullable;

public enum HudPosition {
    TOP_LEFT("Top-Left"),
    TOP_RIGHT("Top-Right"),
    BOTTOM_LEFT("Bottom-Left"),
    BOTTOM_RIGHT("Bottom-Right");

    /**
     * MARGIN is also the lower bound in clampOffset, so the most negative nudge puts the card
     * flush with the screen edge.
     */
    private static final int MARGIN = 20;
    private static final int WIDTH = 360;
    /** Base HUD card height. */
    public static final int BASE_HEIGHT = 76;
    /** Extra height for a block row. */
    public static final int BLOCK_HEIGHT = 34;
    /** Height of a tight one-line row. */
    public static final int TIGHT_LINE_HEIGHT = 17;
    /** Default one-line row height. */
    public static final int LINE_HEIGHT = 21;
    /** Height of the sense grid's precise-Qi detail line. */
    public static final int SENSE_PRECISE_HEIGHT = 30;
    /** Cauldron HUD card height. */
    public static final int CAULDRON_HEIGHT = 68;
    /** Cauldron prompt height. */
    public static final int CAULDRON_PROMPT_HEIGHT = 44;
    private final String displayName;

    /** Step size (in UI units) for one HUD nudge click. */
    public static final int NUDGE_STEP = 20;
    /** Maximum offset (in UI units) for HUD nudging. */
    public static final int MAX_OFFSET = 400;

    HudPosition(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Anchor toAnchor(int height) {
        return toAnchor(height, 0, 0);
    }

    /**
     * Anchor for this corner plus player nudge offsets (positive = inward from the corner).
     */
    public Anchor toAnchor(int height, int offsetX, int offsetY) {
        Anchor anchor = new Anchor();
        anchor.setWidth(Value.of(WIDTH));
        anchor.setHeight(Value.of(height));

        // Offsets are used as given here; clampOffset is the only bound this type applies.
        int x = MARGIN + offsetX;
        int y = MARGIN + offsetY;

        switch (this) {
            case TOP_LEFT -> {
                anchor.setTop(Value.of(y));
                anchor.setLeft(Value.of(x));
            }
            case TOP_RIGHT -> {
                anchor.setTop(Value.of(y));
                anchor.setRight(Value.of(x));
            }
            case BOTTOM_LEFT -> {
                anchor.setBottom(Value.of(y));
                anchor.setLeft(Value.of(x));
            }
            case BOTTOM_RIGHT -> {
                anchor.setBottom(Value.of(y));
                anchor.setRight(Value.of(x));
            }
        }

        return anchor;
    }

    public boolean isBottomAnchored() {
        return this == BOTTOM_LEFT || this == BOTTOM_RIGHT;
    }

    /**
     * Keeps offsets in [-MARGIN, MAX_OFFSET]. Example: -50 becomes -20, giving a position of 20 +
     * -20 = 0. 1000 becomes 400, giving 420.
     */
    public static int clampOffset(int offset) {
        return Math.max(-MARGIN, Math.min(MAX_OFFSET, offset));
    }

    @Nullable
    public static HudPosition fromName(@Nullable String name) {
        if (name == null) {
            return null;
        }

        for (HudPosition position : values()) {
            if (position.name().equalsIgnoreCase(name)) {
                return position;
            }
        }

        return null;
    }
}
