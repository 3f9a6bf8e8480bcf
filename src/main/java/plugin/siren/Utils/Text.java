package plugin.siren.Utils;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns the plugin's message keys into {@link Message}s. Every player-facing line goes through
 * {@link #of}, so parameters are added on the returned message with {@code param(...)}.
 */
public final class Text {

    /**
     * Static helpers only, never instantiated.
     */
    private Text() {
    }

    /**
     * A translation message for {@code key}. A string that is not shaped like a translation key
     * (dot-separated segments of letters, digits, {@code _} and {@code -}, e.g. a raw pill effect
     * name) is shown as raw text instead, and a null or blank string gives an empty message.
     */
    @Nonnull
    public static Message of(@Nullable String key) {
        if (key == null || key.isBlank()) {
            return Message.empty();
        }
        return isTranslationKey(key) ? Message.translation(key) : Message.raw(key);
    }

    /**
     * Whether {@code key} looks like a translation key: at least two non-empty segments joined by
     * dots, with no spaces. For example "server.cultivation.x" and "items.Foo.name" qualify,
     * "qi_boost" and "Hello there." do not.
     */
    static boolean isTranslationKey(@Nonnull String key) {
        String[] segments = key.split("\\.", -1);
        if (segments.length < 2) {
            return false;
        }
        for (String segment : segments) {
            if (segment.isEmpty()) {
                return false;
            }
            for (int i = 0; i < segment.length(); i++) {
                char c = segment.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '_' && c != '-') {
                    return false;
                }
            }
        }
        return true;
    }
}
