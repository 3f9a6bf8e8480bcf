package plugin.siren.ECS.Technique;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The modifier half of a hotkey chord. The server cannot see the modifier keys themselves, only
 * the movement state each one drives: ALT walks, CTRL crouches and SHIFT sprints. NONE switches a
 * bind off; a chord on NONE never fires.
 */
public enum HotkeyModifier {
    ALT("server.cultivation.hotkey.modifier.alt"),
    CTRL("server.cultivation.hotkey.modifier.ctrl"),
    SHIFT("server.cultivation.hotkey.modifier.shift"),
    NONE("server.cultivation.hotkey.modifier.none");

    private final String translationKey;

    HotkeyModifier(String translationKey) {
        this.translationKey = translationKey;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }

    /** A disabled modifier leaves its bind unbound. */
    public boolean isDisabled() {
        return this == NONE;
    }

    /**
     * Matches the constant name, trimmed and ignoring case. An unknown or blank name gives ALT,
     * the default modifier of every bind.
     */
    @Nonnull
    public static HotkeyModifier fromName(@Nullable String name) {
        if (name == null || name.isBlank()) {
            return ALT;
        }
        for (HotkeyModifier modifier : values()) {
            if (modifier.name().equalsIgnoreCase(name.trim())) {
                return modifier;
            }
        }
        return ALT;
    }
}
