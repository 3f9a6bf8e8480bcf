package plugin.siren.ECS.Technique;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The keys a technique or menu hotkey can sit on. The server never sees key presses, only what a
 * key does: 1 to 9 switch the hotbar slot, while Q, E and R start the drop, use and swap-set
 * interactions. There is no 0 (see TechniqueConfig's Description-Technique-Hotkeys).
 */
public enum HotkeyKey {
    KEY_1("1", 0),
    KEY_2("2", 1),
    KEY_3("3", 2),
    KEY_4("4", 3),
    KEY_5("5", 4),
    KEY_6("6", 5),
    KEY_7("7", 6),
    KEY_8("8", 7),
    KEY_9("9", 8),
    Q("Q", -1),
    E("E", -1),
    R("R", -1);

    private final String label;
    /** The hotbar slot the key selects, or -1 for the three letter keys. */
    private final int hotbarSlot;

    HotkeyKey(String label, int hotbarSlot) {
        this.label = label;
        this.hotbarSlot = hotbarSlot;
    }

    /** What the key reads as on a keyboard, e.g. "7" or "Q". */
    @Nonnull
    public String getLabel() {
        return label;
    }

    /** Q, E and R; only usable while Technique-Hotkeys-Q-E-R-Enabled is on. */
    public boolean isLetterKey() {
        return hotbarSlot < 0;
    }

    /** The number key that selects hotbar {@code slot} (0-8), or null for any other slot. */
    @Nullable
    public static HotkeyKey forHotbarSlot(int slot) {
        for (HotkeyKey key : values()) {
            if (key.hotbarSlot >= 0 && key.hotbarSlot == slot) {
                return key;
            }
        }
        return null;
    }

    /**
     * Matches the constant name or the key label, trimmed and ignoring case ("KEY_7", "7" and
     * "q" all resolve); anything else gives {@code fallback}.
     */
    public static HotkeyKey fromName(@Nullable String name, HotkeyKey fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        String trimmed = name.trim();
        for (HotkeyKey key : values()) {
            if (key.name().equalsIgnoreCase(trimmed) || key.label.equalsIgnoreCase(trimmed)) {
                return key;
            }
        }
        return fallback;
    }
}
